/*
 * Closed set of events passed to listeners registered through SeasonsApi.subscribe. The records
 * are nested in the same file, so the compiler infers them as the only permitted subtypes, and a
 * switch can cover them all without a default. Every event carries the instant it happened through
 * at(). Award is only a payload of SeasonEnded and is not an event. Records holding collections
 * copy them on construction, so a received event cannot be changed through them.
 */
package com.syletia.seasons.api.event;

import com.syletia.seasons.api.PlayerName;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Everything worth telling an integration about, sealed so a
 * {@code switch} over it can be exhaustive.
 */
public sealed interface SeasonsEvent {

    /**
     * Each record implements this through its own at component, so a new event needs an at
     * component.
     */
    Instant at();

    /** A player joined. */
    record PlayerJoined(Instant at, PlayerName player) implements SeasonsEvent {}

    /** A player claimed a season first; {@code key} names it. */
    record SeasonFirst(Instant at, int season, String key, String label, PlayerName player) implements SeasonsEvent {}

    /** The ender dragon was slain, by {@code slayer} when known. */
    record DragonSlain(Instant at, int season, Optional<PlayerName> slayer) implements SeasonsEvent {}

    /** A player entered a zone. */
    record ZoneEntered(Instant at, PlayerName player, String zone) implements SeasonsEvent {}

    /** The season's phase moved. */
    record PhaseChanged(Instant at, int season, String phase, Optional<String> stage) implements SeasonsEvent {}

    /** Homecoming started. */
    record HomecomingStarted(Instant at, int season) implements SeasonsEvent {}

    /** A player's season was archived. */
    record PlayerArchived(Instant at, int season, PlayerName player) implements SeasonsEvent {}

    /** A zone was unlocked. */
    record ZoneUnlocked(Instant at, int season, String zone) implements SeasonsEvent {}

    /** A countdown started; it ends at {@code endsAt}. */
    record CountdownStarted(Instant at, int season, String target, Instant endsAt) implements SeasonsEvent {}

    /** Decorating opened. */
    record DecoratingOpened(Instant at, int season) implements SeasonsEvent {}

    /** A player holds the egg. */
    record EggHeld(Instant at, int season, PlayerName player) implements SeasonsEvent {}

    /** The season ended, with its awards. */
    record SeasonEnded(Instant at, int season, List<Award> awards) implements SeasonsEvent {
        /**
         * Copies the awards so listeners cannot change them; a null list or a null award throws.
         */
        public SeasonEnded {
            awards = List.copyOf(awards);
        }
    }

    /** One end-of-season award and its winners. */
    record Award(String id, String measure, long value, List<PlayerName> winners) {
        /**
         * Copies the winners in their given order; null entries throw.
         */
        public Award {
            winners = List.copyOf(winners);
        }
    }

    /** Recaps are ready for a season. */
    record RecapsReady(Instant at, int season) implements SeasonsEvent {}

    /** The picker opened for a season. */
    record PickerOpened(Instant at, int season) implements SeasonsEvent {}

    /** A picker pin was added. */
    record PinAdded(Instant at, int season, String pin, String name) implements SeasonsEvent {}

    /** A ballot was cast; {@code counts} and {@code ballots} are the new totals. */
    record VoteCast(Instant at, String vote, Map<String, Integer> counts, int ballots) implements SeasonsEvent {
        /**
         * Copies the totals, so the event keeps the counts as they were when the ballot was cast
         * even if the source map changes later; null keys or values throw.
         */
        public VoteCast {
            counts = Map.copyOf(counts);
        }
    }

    /** A vote closed. */
    record VoteClosed(Instant at, String vote, Optional<String> winner, boolean passed) implements SeasonsEvent {}

    /** The picker changed for a season. */
    record PickerChanged(Instant at, int season) implements SeasonsEvent {}
}
