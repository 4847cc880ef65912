/*
 * Port for a player's statistics as string-keyed long counts: general statistics, the counts
 * season records read, and what was last stored. Typed per-item statistics come through typed and
 * storedTyped, which throw unless overridden, so a caller checks the TYPED_STATISTICS capability
 * before calling either of them. The DIAMONDS_MINED family gives those derived counts keys in the
 * seasons namespace.
 */
package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A player's statistics, as numbers the core can read without a server behind them.
 * The typed numbers are optional, so a reader checks the capability rather than a
 * caller crashing.
 */
public interface Statistics {

    /** The player's general statistics, by key. */
    Map<String, Long> general(PlayerId player);

    /** The counts the season's records read, by key. */
    Map<String, Long> counts(PlayerId player);

    /** The statistics last stored for the player, if readable. */
    default Optional<Map<String, Long>> stored(PlayerId player) {
        // Empty means unreadable, which is distinct from an empty map of no statistics.
        return Optional.empty();
    }

    // --------------------------------------------- the typed statistics

    /** The stat kinds the typed blocks carry. */
    List<String> TYPED_KINDS = List.of("mined", "crafted", "used", "broken", "picked_up",
            "dropped", "killed", "killed_by");

    /** The counts a record reads off a typed statistic, as seasons's own keys. */
    String DIAMONDS_MINED = "seasons:diamonds_mined";
    /**
     * Like DIAMONDS_MINED, this is a key in the seasons namespace for a count read off a typed
     * statistic.
     */
    String DEBRIS_MINED = "seasons:ancient_debris_mined";
    String BLOCKS_PLACED = "seasons:blocks_placed";
    String BLOCKS_MINED = "seasons:blocks_mined";

    /**
     * How many of `item` the player did `kind` to. Throws where typed statistics are
     * unsupported, so the caller gates on the capability first rather than catching.
     */
    default long typed(PlayerId player, String kind, String item) {
        // The default throws for any input, so a platform without typed statistics needs no
        // override here.
        throw new UnsupportedOperationException("typed");
    }

    /**
     * The stored typed statistics. Throws where typed statistics are unsupported, so
     * the caller gates on the capability first.
     */
    default Optional<Map<String, Long>> storedTyped(PlayerId player) {
        // Throws rather than returning empty, which keeps "unsupported" apart from the empty
        // Optional that an overriding platform may return.
        throw new UnsupportedOperationException("storedTyped");
    }
}
