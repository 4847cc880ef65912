/*
 * Holds one season's three leaderboards as unmodifiable lists that keep the given order of
 * entries.
 */
package com.syletia.seasons.api;

import java.util.List;

/** The leaderboards of one season. */
public record Leaderboards(
        int season,
        List<LeaderboardEntry> deaths,
        List<LeaderboardEntry> playTime,
        List<LeaderboardEntry> distance) {

    public Leaderboards {
        deaths = List.copyOf(deaths);
        playTime = List.copyOf(playTime);
        distance = List.copyOf(distance);
    }
}
