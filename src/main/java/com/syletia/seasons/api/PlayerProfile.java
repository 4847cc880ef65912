/*
 * Gathers one player's history as a list of PlayedSeason records. Each record holds that season's
 * times, cell, awards, firsts and end-of-season statistics, and every collection is copied into an
 * unmodifiable one on construction.
 */
package com.syletia.seasons.api;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Everything the archive remembers of one player, across every season
 * they played.
 */
public record PlayerProfile(
        UUID id,
        String name,
        Optional<String> skin,
        List<PlayedSeason> seasons,
        boolean leaderboardHidden) {

    public PlayerProfile {
        seasons = List.copyOf(seasons);
    }

    /** One season of one player. */
    public record PlayedSeason(
            int season,
            Instant firstSeen,
            Instant lastSeen,
            Duration playTime,
            Optional<String> cell,
            List<String> awards,
            List<First> firsts,
            /** Statistics at season end, by key. */
            Map<String, Long> statistics) {

        /**
         * Map.copyOf throws NullPointerException on a null key or value, so each statistic needs a
         * number; the lists reject nulls the same way.
         */
        public PlayedSeason {
            awards = List.copyOf(awards);
            firsts = List.copyOf(firsts);
            statistics = Map.copyOf(statistics);
        }
    }

    /** A community first the player claimed. */
    public record First(String key, String label, Instant at) {}
}
