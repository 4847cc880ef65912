package com.syletia.seasons.core.command;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.PlayerId;

import java.util.List;
import java.util.Optional;

/**
 * The caller of a command.
 */
public interface CommandSource {

    /** The calling player, or nothing if the caller is not a player. */
    Optional<PlayerId> player();

    /** Replies to the caller. */
    void reply(Message message);

    /** The players a selector such as {@code @a} picks, or nothing where selectors are not understood. */
    default Optional<Selected> select(String selector) {
        return Optional.empty();
    }

    /** Whether the caller is a command block. */
    default boolean commandBlock() {
        return false;
    }

    /** A selector's players, and how many other entities it picked. */
    record Selected(List<PlayerId> players, int others) {}

}
