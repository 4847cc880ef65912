package com.syletia.seasons.core.season;

import java.time.Instant;
import java.util.Optional;

/**
 * The season state machine — pure. {@code init} makes a season ACTIVE; ending it starts a countdown (or archives at
 * once), which {@code cancel} can undo; when the countdown elapses it ARCHIVES, and once everyone is archived it is
 * INTERMISSION until the next season's {@code launch} makes it ACTIVE again.
 *
 * <p>{@code Restarted} returns a countdown interrupted by a restart to active play and notes the interruption.
 */
public final class SeasonMachine {

    private SeasonMachine() {
    }

    public static Transition apply(Optional<SeasonState> current, SeasonEvent event, Instant now) {
        if (event instanceof SeasonEvent.Init init) {
            if (current.isPresent()) {
                return new Transition.Refused("init.refused");
            }
            if (init.season() < 1) {
                return new Transition.Refused("init.invalid");
            }
            return new Transition.Changed(SeasonState.init(init.season()));
        }
        if (current.isEmpty()) {
            return new Transition.Refused("season.none");
        }
        final var state = current.get();
        final var phase = state.phase();
        return switch (event) {
            case SeasonEvent.Init init -> throw new AssertionError("handled above");
            case SeasonEvent.ScheduleEnd schedule -> phase instanceof Phase.Active
                    ? new Transition.Changed(state.withPlannedEnd(schedule.at(), now))
                    : new Transition.Refused("schedule.refused");
            case SeasonEvent.End end -> switch (phase) {
                case Phase.Active active -> {
                    final Phase next = end.countdown().isPositive()
                            ? new Phase.Countdown(active.stage(), now, now.plus(end.countdown()))
                            : new Phase.Archiving();
                    // A fresh end clears any recorded countdown interruption.
                    yield new Transition.Changed(state.withPhase(next).withCountdownInterrupted(Optional.empty()));
                }
                case Phase.Countdown ignored -> new Transition.Refused("end.already-ending");
                case Phase.Archiving ignored -> new Transition.Refused("end.already-ending");
                case Phase.Intermission ignored -> new Transition.Refused("end.already-ended");
            };
            case SeasonEvent.Cancel cancel -> switch (phase) {
                case Phase.Countdown countdown -> new Transition.Changed(state.withPhase(new Phase.Active(countdown.stageBefore())));
                case Phase.Archiving ignored -> new Transition.Refused("cancel.too-late");
                case Phase.Active ignored -> new Transition.Refused("cancel.nothing");
                case Phase.Intermission ignored -> new Transition.Refused("cancel.nothing");
            };
            case SeasonEvent.CountdownElapsed ignored -> phase instanceof Phase.Countdown
                    ? new Transition.Changed(state.withPhase(new Phase.Archiving()))
                    : new Transition.Refused("end.not-counting");
            case SeasonEvent.AllArchived ignored -> phase instanceof Phase.Archiving
                    ? new Transition.Changed(state.withPhase(new Phase.Intermission()))
                    : new Transition.Refused("end.not-archiving");
            case SeasonEvent.Launch ignored -> phase instanceof Phase.Intermission
                    ? new Transition.Changed(state.next(now))
                    : new Transition.Refused("launch.refused");
            case SeasonEvent.Homecoming ignored -> phase instanceof Phase.Active active && active.stage() == Stage.FRONTIER
                    ? new Transition.Changed(state.withPhase(new Phase.Active(Stage.OPEN))
                            .withHomecoming(now)
                            .withZones(state.zones().withoutSwitches()))
                    : new Transition.Refused("homecoming.refused");
            // A countdown cut off by a restart goes back to active play, noting when it was interrupted; any other
            // phase passes through unchanged.
            case SeasonEvent.Restarted ignored -> phase instanceof Phase.Countdown countdown
                    ? new Transition.Changed(new SeasonState(
                            state.season(), new Phase.Active(countdown.stageBefore()),
                            state.plannedEnd(), state.plannedEndSetAt(), state.remindersSent(),
                            false, state.launchedAt(), state.homecomingAt(),
                            Optional.of(now), state.initSeason(), state.launchApplied(),
                            state.decorating(), state.firsts(), state.zones(),
                            state.dragon(), state.awards()))
                    : new Transition.Changed(state);
        };
    }
}
