/*
 * Computes the single Plan for one login in two stages, without touching any state. The first
 * stage looks for a finished season that is not yet archived. It takes the record's seasons, the
 * roster's returning season for a record that never entered one, or, with no record, the init
 * season or roster season of a player who played before. Any such season wins and becomes Archive.
 * Only without one do the new-player, cell and season-entry checks run in order, with Play as the
 * fallback. finished and isBetweenSeasons are public helpers for the same phase rules.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * The pure login decision: given a player's record, whether they've played before, and the
 * season state, exactly one plan applies. Pure so the ordering is testable without a server;
 * {@link LoginService} runs the answer.
 *
 * <pre>
 *   a finished season not yet archived  → Archive     (then entry, unless between seasons)
 *   no record, never played             → NewPlayer
 *   record, between seasons, pending    → ToCell
 *   record, launched season not entered → EnterSeason
 *   otherwise                           → Play
 * </pre>
 */
public final class LoginPlan {

    /**
     * What this login will do. {@code Archive#thenEnter}: enter the current season after the
     * archive, which is only done outside the between-seasons phases.
     */
    public sealed interface Plan
            permits Plan.Archive, Plan.EnterSeason, Plan.ToCell, Plan.NewPlayer, Plan.Play {
        /** Archive the finished {@code season}, then enter the current one if {@code thenEnter}. */
        record Archive(int season, boolean thenEnter) implements Plan {}

        /**
         * Carries the open season that the player enters.
         */
        record EnterSeason(int season) implements Plan {}

        /** Between seasons with a pending destination: to the cell of {@code season}. */
        record ToCell(int season) implements Plan {}

        /** No record and never played before. */
        record NewPlayer(int season) implements Plan {}

        /**
         * Nothing to archive or enter; the caller still runs a follow-up.
         */
        record Play() implements Plan {}
    }

    /**
     * Holds no state and has only static methods, so it is never instantiated.
     */
    private LoginPlan() {}

    /**
     * Decide the login plan for one player: {@code record} is the store entry ({@code
     * Optional.empty()} when none), {@code playedBefore} whether they've played on this server,
     * {@code current} the season state.
     */
    public static Plan decide(
            Optional<PlayerRecord> record,
            boolean playedBefore,
            SeasonState current) {
        // Without roster information, no returning season is considered.
        return decide(record, playedBefore, current, OptionalInt.empty());
    }

    /** {@link #decide} with the roster's season for a returning player. */
    public static Plan decide(
            Optional<PlayerRecord> record,
            boolean playedBefore,
            SeasonState current,
            OptionalInt returning) {
        // open is the current season number, armed means it has launched, and between means
        // archiving or the intermission.
        int open = current.season();
        boolean armed = current.launchedAt().isPresent();
        boolean between = isBetweenSeasons(current.phase());
        // The finished season this player still has to be archived into, if any.
        OptionalInt sweptSeason = OptionalInt.empty();
        if (record.isPresent()) {
            // Example: archivedThrough 2, seasonEntered 2, data for seasons 1 to 4, with current
            // season 4 active. Season 1 and season 2 are already covered by archivedThrough,
            // season 3 is finished, and season 4 is still running, so the result is 3.
            PlayerRecord r = record.get();
            // The highest finished season this record holds data for that is not yet archived.
            sweptSeason = r.seasons()
                    .keySet()
                    .stream()
                    .filter(season -> season > r.archivedThrough())
                    // A player who joined in season 3 has nothing from season 2 to archive.
                    .filter(season -> season >= r.seasonEntered())
                    .filter(season -> finished(season, current))
                    .mapToInt(Integer::intValue)
                    .max();
            // A record that never entered a season falls back to the roster's returning season.
            if (sweptSeason.isEmpty()
                    && r.seasonEntered() == 0
                    && returning.isPresent()
                    && r.archivedThrough() < returning.getAsInt()
                    && finished(returning.getAsInt(), current)) {
                // Taken only for a record that entered no season, whose roster season lies above
                // archivedThrough and is finished.
                sweptSeason = returning;
            }
        } else if (playedBefore && current.initSeason().isPresent()) {
            // No record, but the player played before: the roster season is preferred over the
            // init season, and it is archived only once finished.
            int init = returning.orElse(current.initSeason().get());
            if (finished(init, current)) {
                sweptSeason = OptionalInt.of(init);
            }
        }

        if (sweptSeason.isPresent()) {
            // thenEnter is false between seasons, so the player goes to the cell after archiving
            // instead of entering.
            return new Plan.Archive(sweptSeason.getAsInt(), !between);
        }
        // Reached only when nothing needs archiving.
        if (record.isEmpty() && !playedBefore) {
            return new Plan.NewPlayer(open);
        }
        if (record.isPresent()) {
            PlayerRecord r = record.get();
            // The pending destination's value becomes the cell season.
            if (between && r.pendingDestination().isPresent()) {
                return new Plan.ToCell(r.pendingDestination().getAsInt());
            }
            // For example seasonEntered 3, open 4, launched and active gives EnterSeason(4);
            // before launch the plan stays Play.
            if (!between && armed && r.seasonEntered() < open) {
                return new Plan.EnterSeason(open);
            }
        }
        // Also covers a player with no record who played before and has nothing to archive.
        return new Plan.Play();
    }

    /**
     * Whether {@code season} is over: earlier than the current season, or the current one
     * while between seasons.
     */
    public static boolean finished(int season, SeasonState current) {
        // With season 5 current in Intermission, season 5 counts as finished; with season 5
        // Active, only seasons up to 4 do.
        return season < current.season()
                || (season == current.season() && isBetweenSeasons(current.phase()));
    }

    /** Between seasons: archiving or the intermission. */
    public static boolean isBetweenSeasons(Phase phase) {
        // Only these two phase types count; every other phase is treated as in-season.
        return phase instanceof Phase.Archiving || phase instanceof Phase.Intermission;
    }
}
