package com.syletia.seasons.api;

/** One row of a leaderboard; {@code hidden} marks a player who opted out. */
public record LeaderboardEntry(PlayerName player, long value, boolean hidden) {}
