/*
 * Holds one tick's snapshot; the compact constructors copy every map, list and set, so a snapshot
 * cannot change after it is built. Map.copyOf and the like reject null keys and values, so callers
 * must pass none.
 */
package com.syletia.seasons.core.reach;

import com.syletia.seasons.api.SeasonView;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/// What placeholders and contexts read, made whole by [Reach] on each tick.
public record SeasonFacts(
        Instant at,
        Optional<SeasonView> season,
        Map<String, Optional<Instant>> zones,
        Map<String, String> firsts,
        Map<UUID, Player> players,
        Map<String, Board> boards) {

    public SeasonFacts {
        zones = Map.copyOf(zones);
        firsts = Map.copyOf(firsts);
        players = Map.copyOf(players);
        boards = Map.copyOf(boards);
    }

    /// The facts before the first tick.
    public static final SeasonFacts NONE =
            new SeasonFacts(Instant.EPOCH, Optional.empty(), Map.of(), Map.of(), Map.of(), Map.of());

    /// What is known of one online player.
    public record Player(Optional<String> cell, Set<String> zones, boolean hidden) {
        public Player {
            zones = Set.copyOf(zones);
        }
    }

    /// One measure's board: the visible standings in order, and everyone by id.
    public record Board(List<Ranked> shown, Map<UUID, Ranked> everyone) {
        public Board {
            shown = List.copyOf(shown);
            everyone = Map.copyOf(everyone);
        }
    }

    /**
     * rank is 0 for hidden standings; text is the formatted value that placeholders show.
     */
    public record Ranked(String name, long value, int rank, String text, boolean hidden) {}

    /// The season's phase, or "setup" when there is no season.
    public String phase() {
        // Readers such as contexts and placeholders use this so that having no season always means
        // "setup".
        return season.map(SeasonView::phase).orElse("setup");
    }
}
