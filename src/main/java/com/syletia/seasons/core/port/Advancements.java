/*
 * Port through which the core reads and rewrites a player's advancement tree. It covers the
 * visible ids, the awarded criteria grouped by advancement id, and snapshots. It can revoke
 * everything, grant again from a map of criterion to completion time, and forget unlocked recipes.
 * The catalogue, biome list, live progress and stored progress are defaults that report nothing,
 * so an empty answer from them can mean the platform gives no answer rather than an empty tree.
 */
package com.syletia.seasons.core.port;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Reads, grants and revokes players' advancements. */
public interface Advancements {

    /** The ids of the visible advancements. */
    List<String> visible();

    /** The criteria the player has been awarded, grouped by advancement id. */
    Map<String, Set<String>> awarded(PlayerId player);

    /** A snapshot of the player's advancement progress, with completion dates when asked for. */
    AdvancementSnapshot snapshot(PlayerId player, boolean dates);

    /** Revokes every awarded advancement (announcing the revocations when asked to). */
    void revokeAll(PlayerId player, boolean toast);

    /** Grants advancements from packed progress: the awarded criteria and their completion times. */
    void award(PlayerId player, Map<String, Map<String, Instant>> awarded);

    /** Forgets the player's unlocked recipes. */
    void forgetRecipes(PlayerId player);

    // ---------------------------------------------------------------- catalogue

    /** The advancement specs the platform knows; empty by default. */
    default List<Spec> catalogue() { return List.of(); }

    /** The biome ids this version knows; empty means the platform cannot say. */
    default List<String> biomes() { return List.of(); }

    /** The tree's current standing: criteria awarded, and advancements done. */
    default Progress progress(PlayerId player) { return new Progress(Map.of(), Set.of()); }

    /** The player's progress as read from the save; empty when the platform cannot read it. */
    default java.util.Optional<Progress> stored(PlayerId player) {
        // Empty, rather than an empty Progress, so that "cannot read the save" stays apart from
        // "nothing stored".
        return java.util.Optional.empty();
    }

    /** One advancement from the catalogue. */
    record Spec(String id, String title, Optional<String> parent, List<String> criteria, boolean hidden) {
        /**
         * List.copyOf makes criteria unmodifiable and throws NullPointerException on a null list
         * or a null element, so a Spec never holds null criteria.
         */
        public Spec { criteria = List.copyOf(criteria); }
    }

    /** Which criteria are met per advancement id, and which are done. */
    record Progress(Map<String, Set<String>> awarded, Set<String> done) {
        public Progress {
            // Both collections become unmodifiable and nulls are rejected; Map.copyOf copies only
            // the outer map, so the inner sets stay whatever the caller passed.
            awarded = Map.copyOf(awarded);
            done = Set.copyOf(done);
        }
    }
}
