/*
 * Builds the leaderboards from each player's raw statistics map. Three standing boards are built:
 * deaths, play time converted from ticks to seconds, and total travel converted from centimetres
 * to blocks. measure turns a board name typed by a user into the same kind of per-player value
 * function. Every board is sorted largest first, and hidden players stay on it with a flag.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.LeaderboardEntry;
import com.syletia.seasons.api.Leaderboards;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.core.hall.SeasonCard;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

/**
 * The leaderboard measures, computed from per-player statistics; hidden players stay on the
 * boards, only marked.
 */
public final class Boards
{

    private Boards()
    {
    }

    /**
     * The play_time statistic is divided by this to turn ticks into seconds, so 72000 becomes
     * 3600.
     */
    private static final long TICKS_PER_SECOND = 20L;

    /** Distance statistics count centimetres. */
    private static final long CM_PER_BLOCK = 100L;

    /** The standing boards: deaths, play time in seconds and distance travelled in blocks. */
    public static Leaderboards of(
            final int season,
            final Map<PlayerName, Map<String, Long>> statistics,
            final Set<UUID> hidden)
    {
        // Travel adds every statistic in SeasonCard.TRAVEL before dividing, and integer division
        // truncates: 250 cm in total gives 2 blocks.
        return new Leaderboards(
                season,
                board(statistics, hidden, s -> s.getOrDefault("minecraft:deaths", 0L)),
                board(statistics, hidden, s -> s.getOrDefault("minecraft:play_time", 0L) / TICKS_PER_SECOND),
                board(statistics, hidden, s -> SeasonCard.TRAVEL.stream()
                        .mapToLong(id -> s.getOrDefault(id, 0L))
                        .sum() / CM_PER_BLOCK));
    }

    /** The measure a board is named by; unknown names fall back to play time. */
    public static ToLongFunction<Map<String, Long>> measure(final String by)
    {
        // Matching ignores surrounding spaces and letter case.
        return switch (by.strip().toLowerCase(Locale.ROOT))
        {
            case "deaths" -> s -> s.getOrDefault("minecraft:deaths", 0L);
            // "travelled" and "distance" are two names for the same travel measure.
            case "travelled", "distance" -> s -> SeasonCard.TRAVEL.stream()
                            .mapToLong(id -> s.getOrDefault(id, 0L))
                            .sum() / CM_PER_BLOCK;
            case "mob-kills" -> s -> s.getOrDefault("minecraft:mob_kills", 0L);
            default ->
            {
                String name = by.strip().toLowerCase(Locale.ROOT);
                // A raw minecraft: statistic name, lowercased, is read directly; for example
                // "Minecraft:Jumps" reads minecraft:jumps. Any other unknown name falls back to
                // play time in seconds.
                yield name.startsWith("minecraft:")
                        ? s -> s.getOrDefault(name, 0L)
                        : s -> s.getOrDefault("minecraft:play_time", 0L) / TICKS_PER_SECOND;
            }
        };
    }

    /** One board, largest first, ties broken by name. */
    private static List<LeaderboardEntry> board(
            final Map<PlayerName, Map<String, Long>> statistics,
            final Set<UUID> hidden,
            final ToLongFunction<Map<String, Long>> measure)
    {
        // Negative values are clamped to 0. Ties are ordered by name in plain String order, which
        // is case-sensitive. Hidden players are only flagged, never removed.
        return statistics.entrySet().stream()
                .map(e -> new LeaderboardEntry(
                        e.getKey(),
                        Math.max(0L, measure.applyAsLong(e.getValue())),
                        hidden.contains(e.getKey().id())))
                .sorted(Comparator.comparingLong(LeaderboardEntry::value).reversed()
                        .thenComparing(e -> e.player().name()))
                .toList();
    }

}
