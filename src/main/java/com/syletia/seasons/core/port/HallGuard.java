/*
 * Port through which the core asks the hall's rules about protected blocks, link blocks, block
 * changes, vehicle moves, overflowing items and ongoing exchanges. The port is also told when a
 * chunk's entities load. NONE and the defaults answer permissively, so a platform without hall
 * rules blocks nothing.
 */
package com.syletia.seasons.core.port;

import java.util.List;
import java.util.function.Consumer;

/** The hall's own rules about what may happen inside it. */
public interface HallGuard {

    /** A hall with no rules: protects nothing and allows everything. */
    HallGuard NONE = new HallGuard() {
        // No block is protected.
        @Override public boolean protects(Position block) { return false; }
        // Every change is allowed, including an empty list.
        @Override public boolean allows(List<Position> passengers) { return true; }
        // Load notices are ignored.
        @Override public void entitiesLoaded(String dimension, int chunkX, int chunkZ) { }
    };

    /** Whether the block is protected by the hall. */
    boolean protects(Position at);

    /** Whether the block holds a link. */
    default boolean holdsLink(Position at) { return false; }

    /** Whether changes to all the given blocks are allowed. */
    boolean allows(List<Position> passengers);

    /**
     * Offers the guard an item that did not fit; true when the guard takes it over,
     * reporting the outcome to `caught`.
     */
    default boolean overflow(PlayerId by, NeutralItem item, java.util.function.Consumer<Boolean> caught) {
        // Declines every item and never calls caught.
        return false;
    }

    /** Called when a chunk's entities have been loaded. */
    void entitiesLoaded(String dimension, int chunkX, int chunkZ);

    /** Whether a vehicle carrying `aboard` may move from `from` to `to`. */
    default boolean vehicleMayMove(List<PlayerId> aboard, Position from, Position to) { return true; }

    /** Whether the player is in the middle of an exchange. */
    default boolean exchanging(PlayerId by) { return false; }
}
