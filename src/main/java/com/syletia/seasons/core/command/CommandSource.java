package com.syletia.seasons.core.command;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.PlayerId;

import java.util.Optional;

/**
 * The caller of a command.
 */
public interface CommandSource {

    /** The calling player, or nothing if the caller is not a player. */
    Optional<PlayerId> player();

    /** Replies to the caller. */
    void reply(Message message);

}
