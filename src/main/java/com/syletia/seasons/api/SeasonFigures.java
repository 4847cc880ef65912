/*
 * Gathers one season's figures: its span, dragon slayer, firsts, awards, totals and a
 * PlayerFigures record per player. Every collection is copied into an unmodifiable one, and
 * player(id) finds one player's entry by scanning players. PlayerFigures reads figures by key with
 * a zero default and builds copies with changed privacy flags through withPrivacy.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** One season's figures: firsts, awards, totals and every player's figures. */
public record SeasonFigures(
        int season,
        Instant firstSeen,
        Instant lastSeen,
        Optional<PlayerName> slayer,
        Optional<Instant> dragonAt,
        List<FirstClaim> firsts,
        List<Award> awards,
        /** Totals keyed like {@link #FIGURES}. */
        Map<String, Long> totals,
        int ranked,
        List<PlayerFigures> players,
        Instant written) {

    /** Figure keys. */
    public static final List<String> FIGURES = List.of(
            "play-time", "deaths", "mob-kills", "player-kills",
            "travelled", "diamonds", "debris", "placed", "mined",
            "advancements", "furthest", "jumps", "fish", "trades", "bred",
            "damage-dealt");

    public SeasonFigures {
        firsts = List.copyOf(firsts);
        awards = List.copyOf(awards);
        totals = Map.copyOf(totals);
        players = List.copyOf(players);
    }

    /** The figures of the player with the given id, if they played. */
    public Optional<PlayerFigures> player(UUID id) {
        // Returns the first match in list order, so if two entries share an id only the earlier
        // one is found. An empty players list gives Optional.empty().
        return players.stream().filter(p -> p.player().id().equals(id)).findFirst();
    }

    /** One award: its measure, the winning value, and who won it. */
    public record Award(String id, String measure, long value, List<PlayerName> winners) {

        public Award {
            // winners keeps its order and may hold several players.
            winners = List.copyOf(winners);
        }
    }

    /** One player's figures for one season. */
    public record PlayerFigures(
            PlayerName player,
            Instant firstSeen,
            Instant lastSeen,
            long playTime,
            Map<String, Long> figures,
            Map<String, Integer> ranks,
            Optional<String> cell,
            List<PlayerProfile.First> firsts,
            List<String> awards,
            boolean imported,
            boolean leaderboardHidden,
            boolean recapHidden) {

        public PlayerFigures {
            figures = Map.copyOf(figures);
            ranks = Map.copyOf(ranks);
            firsts = List.copyOf(firsts);
            awards = List.copyOf(awards);
        }

        /** One figure by key, 0 when absent. */
        public long figure(String key) {
            // Map.copyOf rules out null values, so a stored key always gives its number. A key
            // never stored, such as "jumps" when figures holds only deaths, gives 0.
            return figures.getOrDefault(key, 0L);
        }

        /** A copy with the given privacy flags. */
        public PlayerFigures withPrivacy(boolean leaderboard, boolean recap) {
            // The arguments become leaderboardHidden and recapHidden. Every other field is passed
            // unchanged, and the compact constructor runs again.
            return new PlayerFigures(player, firstSeen, lastSeen, playTime, figures,
                    ranks, cell, firsts, awards, imported, leaderboard, recap);
        }
    }
}
