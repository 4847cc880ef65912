/*
 * Port over the world's dragon fight: the previously-killed flag, the exit portal, the egg item,
 * an egg resting on the portal, egg guarding and the gateway count. eggOnPortal and removeEgg work
 * as a pair: the first finds where an egg rests, the second takes it away given that position.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.Optional;
import java.util.OptionalInt;

/** The world's dragon fight. */
public interface DragonFight {
    /**
     * Sets whether this world's dragon counts as previously killed.
     *
     * @return whether it was set
     */
    boolean setPreviouslyKilled(boolean killed);

    /**
     * Reads the flag that setPreviouslyKilled writes.
     */
    boolean previouslyKilled();

    /** Where the exit portal stands, if known. */
    Optional<Position> exitPortal();

    /** The dragon egg item. */
    NeutralItem eggItem();

    /** The dragon egg item with the given name and lore. */
    default NeutralItem eggItem(com.syletia.seasons.core.message.Message name,
            com.syletia.seasons.core.message.Message lore) {
        // Name and lore are dropped by default, giving the plain egg item.
        return eggItem();
    }

    /** Where a dragon egg rests on the portal, if one stands there. */
    Optional<Position> eggOnPortal();

    /** Removes the egg from `at`, true when one was there to remove. */
    boolean removeEgg(Position at);

    /** Turns guarding of the egg on or off. */
    void guardEgg(boolean on);

    /** The number of end gateways; empty when the world does not say. */
    default OptionalInt gateways() {
        // Empty means the count is unknown, not that it is zero.
        return OptionalInt.empty();
    }
}
