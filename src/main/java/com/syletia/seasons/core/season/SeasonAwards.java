package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The awards of a season, as of {@code at}. Each award lists its winners: empty when nobody won it, one for a lone
 * winner, and several when players stood level — {@code value} is the measure the winners share.
 *
 * <p>{@code counted} is the set of players the awards were counted over; {@code pending} holds an award that does not
 * yet stand.
 */
public record SeasonAwards(
        int season, Instant at, List<Award> awards, Set<PlayerId> counted, Optional<Pending> pending) {

    public SeasonAwards {
        awards = List.copyOf(awards);
        counted = Set.copyOf(counted);
    }

    /** A record with nobody counted and nothing pending. */
    public SeasonAwards(int season, Instant at, List<Award> awards) {
        this(season, at, awards, Set.of(), Optional.empty());
    }

    /** A pending award: whether it is the first, the players it concerns, and whether it has been announced. */
    public record Pending(boolean first, Set<PlayerId> players, boolean announced) {

        public Pending {
            players = Set.copyOf(players);
        }
    }

    /** One award: what was measured, the measure itself, and the winners it named — empty when nobody won it. */
    public record Award(String id, String measure, long value, List<Winner> winners) {

        public Award {
            winners = List.copyOf(winners);
        }

        /** Whether {@code player} stood among this award's winners. */
        public boolean wonBy(PlayerId player) {
            return winners.stream().anyMatch(w -> w.player().equals(player));
        }
    }

    /** One winner and the name shown for them. */
    public record Winner(PlayerId player, String name) {
    }

    /** The awards {@code player} won. */
    public List<Award> wonBy(PlayerId player) {
        return awards.stream().filter(a -> a.wonBy(player)).toList();
    }

    /** The awards with at least one winner, in their listed order. */
    public List<Award> given() {
        return awards.stream().filter(a -> !a.winners().isEmpty()).toList();
    }

    /** The record with its pending slot changed: set it to park an award, empty to stand one. */
    public SeasonAwards withPending(Optional<Pending> next) {
        return new SeasonAwards(season, at, awards, counted, next);
    }

    /** The record with its counted set replaced. */
    public SeasonAwards withCounted(Set<PlayerId> next) {
        return new SeasonAwards(season, at, awards, next, pending);
    }
}
