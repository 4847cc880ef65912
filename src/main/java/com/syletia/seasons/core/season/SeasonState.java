/*
 * An immutable snapshot of one season's saved state, from its phase and planned end to its firsts,
 * zones, dragon and awards. The factories build a state from scratch: start for a plain active
 * season, init for the admin-created one, and next for the following season's launch. Each
 * with-method returns a new record that differs in only the named fields, so holders swap whole
 * values rather than change one in place. The compact constructor copies the three collections, so
 * later changes to a caller's list or set never reach the record.
 */
package com.syletia.seasons.core.season;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * season.json's live state.
 *
 * @param plannedEndSetAt      when the planned end was last set
 * @param remindersSent        reminder offsets already announced, so each fires once
 * @param autoEndStarted       whether auto-end already started this season
 * @param launchedAt           when the season launched; empty on a first-ever start
 * @param countdownInterrupted when a restart interrupted a running end countdown
 * @param initSeason           the season admin init started from
 */
public record SeasonState(
        int season,
        Phase phase,
        Optional<ZonedDateTime> plannedEnd,
        Optional<Instant> plannedEndSetAt,
        Set<Duration> remindersSent,
        boolean autoEndStarted,
        Optional<Instant> launchedAt,
        Optional<Instant> homecomingAt,
        Optional<Instant> countdownInterrupted,
        Optional<Integer> initSeason,
        boolean launchApplied,
        Decorating decorating,
        List<SeasonFirst> firsts,
        ZoneState zones,
        DragonState dragon,
        List<SeasonAwards> awards) {

    /**
     * Set.copyOf and List.copyOf return unmodifiable copies and throw on null elements, so a null
     * reminder, first or award fails here; Set.copyOf also drops duplicate offsets.
     */
    public SeasonState {
        remindersSent = Set.copyOf(remindersSent);
        firsts = List.copyOf(firsts);
        awards = List.copyOf(awards);
    }

    /**
     * A fresh active season. Without a launch moment there is no launch to apply, so it counts as applied.
     */
    public static SeasonState start(int season, Stage stage, Optional<Instant> launchedAt) {
        // launchApplied is derived from the launch moment: an empty launchedAt gives true, and a
        // present one gives false until withLaunchApplied is called.
        return new SeasonState(
                season,
                new Phase.Active(stage),
                Optional.empty(), Optional.empty(), Set.of(), false, launchedAt, Optional.empty(),
                Optional.empty(), Optional.empty(),
                launchedAt.isEmpty(),
                Decorating.NONE, List.of(),
                ZoneState.NONE, DragonState.NONE, List.of());
    }

    /** The state created by admin init: open, with initSeason set and the launch applied. */
    public static SeasonState init(int season) {
        // Only the phase is taken from start, which gives Active with the OPEN stage; every other
        // field is set explicitly below.
        SeasonState started = start(season, Stage.OPEN, Optional.empty());
        // initSeason is set to the same number as season, so init(5) records 5 in both fields,
        // with no launch moment and the launch already counted as applied.
        return new SeasonState(
                season,
                started.phase(),
                Optional.empty(), Optional.empty(), Set.of(), false, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.of(season),
                true,
                Decorating.NONE, List.of(),
                ZoneState.NONE, DragonState.NONE, List.of());
    }

    /** The next season's launch: carries initSeason, firsts and awards, resets the rest. */
    public SeasonState next(Instant launchedAt) {
        // Builds the following number, so a state for season 3 yields season 4, Active in the
        // FRONTIER stage.
        SeasonState started = start(season + 1, Stage.FRONTIER, Optional.of(launchedAt));
        // Only initSeason, firsts and awards survive; the planned end, sent reminders, auto-end
        // flag, homecoming, interrupted countdown, decorating, zones and dragon all start over,
        // and launchApplied is false because a launch moment is present.
        return new SeasonState(
                started.season(),
                started.phase(),
                Optional.empty(), Optional.empty(), Set.of(), false, Optional.of(launchedAt), Optional.empty(),
                Optional.empty(), initSeason,
                false,
                Decorating.NONE,
                firsts,
                ZoneState.NONE, DragonState.NONE,
                awards);
    }

    public SeasonState withLaunchApplied() {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, true,
                decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withPhase(Phase next) {
        return new SeasonState(season, next, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied,
                decorating, firsts, zones, dragon, awards);
    }

    /** Setting or clearing the plan resets the sent reminders and the auto-end flag. */
    public SeasonState withPlannedEnd(Optional<ZonedDateTime> end, Instant now) {
        // plannedEndSetAt follows end: setting an end stamps it with now, and clearing it empties
        // both. Either way the sent reminders and autoEndStarted are reset, so every reminder can
        // fire again for the new plan.
        return new SeasonState(season, phase, end, end.map(e -> now), Set.of(), false,
                launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied,
                decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withRemindersSent(Set<Duration> sent) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, sent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied,
                decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withAutoEndStarted() {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                true, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied,
                decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withHomecoming(Instant at) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, Optional.of(at), countdownInterrupted, initSeason,
                launchApplied, decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withCountdownInterrupted(Optional<Instant> at) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, at, initSeason, launchApplied, decorating, firsts, zones, dragon, awards);
    }

    public SeasonState withDecorating(Decorating next) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied, next, firsts, zones, dragon, awards);
    }

    public SeasonState withZones(ZoneState next) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied, decorating, firsts, next, dragon, awards);
    }

    public SeasonState withDragon(DragonState next) {
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied, decorating, firsts, zones, next, awards);
    }

    public Optional<SeasonAwards> awards(int season) {
        // Returns the first matching entry in list order, or empty when that season has no awards.
        return awards.stream().filter(a -> a.season() == season).findFirst();
    }

    /** Replaces any awards of the same season. */
    public SeasonState withAwards(SeasonAwards worked) {
        List<SeasonAwards> next = new ArrayList<>(awards);
        // Every entry of the same season is dropped before the new one is appended, so afterwards
        // the list holds exactly one entry for that season, now at the end.
        next.removeIf(a -> a.season() == worked.season());
        next.add(worked);
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied, decorating, firsts, zones, dragon, next);
    }

    public Optional<SeasonFirst> first(String key) {
        // Only firsts of the record's own current season count here; when a key was added twice,
        // the earlier entry is returned.
        return firsts.stream().filter(f -> f.season() == season && f.key().equals(key)).findFirst();
    }

    public List<SeasonFirst> firsts(int season) {
        // The parameter shadows the field, so this filters by the season passed in, not the
        // current one.
        return firsts.stream().filter(f -> f.season() == season).toList();
    }

    /** Appends a first. */
    public SeasonState withFirst(SeasonFirst first) {
        List<SeasonFirst> next = new ArrayList<>(firsts);
        // No duplicate check is made: appending a first with an existing season and key keeps both
        // entries.
        next.add(first);
        return new SeasonState(season, phase, plannedEnd, plannedEndSetAt, remindersSent,
                autoEndStarted, launchedAt, homecomingAt, countdownInterrupted, initSeason, launchApplied, decorating, next, zones, dragon, awards);
    }
}
