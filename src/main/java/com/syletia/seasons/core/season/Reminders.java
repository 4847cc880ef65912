package com.syletia.seasons.core.season;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The reminders a planned end is due: every configured lead whose time has come and that was not yet sent, answered
 * once with the nearest of them. Pure, so it can be called on every tick.
 */
public final class Reminders {

    private Reminders() {
    }

    /**
     * The reminder owed at {@code now}, if any: the chosen lead and the {@code remindersSent} set with every due
     * threshold added — so a long outage answers once, at the nearest lead, not with a stack of replays. Empty when no
     * plan stands, the end has passed, or every owed threshold is already out.
     */
    public static Optional<Due> due(SeasonState s, List<Duration> remindersBefore, Instant now) {
        if (!(s.phase() instanceof Phase.Active)) {
            return Optional.empty();
        }
        if (s.plannedEnd().isEmpty() || s.plannedEndSetAt().isEmpty()) {
            return Optional.empty();
        }
        final var plannedEnd = s.plannedEnd().get();
        final var endAt = plannedEnd.toInstant();
        final var setAt = s.plannedEndSetAt().get();
        if (!now.isBefore(endAt)) {
            return Optional.empty();
        }
        Duration nearest = null;
        final var sent = new HashSet<>(s.remindersSent());
        for (final var lead : remindersBefore) {
            final var at = endAt.minus(lead);
            if (!s.remindersSent().contains(lead) && at.isAfter(setAt) && !now.isBefore(at)) {
                sent.add(lead);
                if (nearest == null || lead.compareTo(nearest) < 0) {
                    nearest = lead;
                }
            }
        }
        return nearest == null ? Optional.empty() : Optional.of(new Due(nearest, plannedEnd, sent));
    }

    /**
     * When the auto-end should start, if it is owed at all: at the planned end, or five minutes after the server
     * started when the planned end is already past. Empty when it has started or no end is planned.
     */
    public static Optional<Instant> autoEndAt(SeasonState s, Instant serverStarted) {
        if (s.autoEndStarted() || s.plannedEnd().isEmpty()) {
            return Optional.empty();
        }
        final var endAt = s.plannedEnd().get().toInstant();
        return Optional.of(endAt.isAfter(serverStarted) ? endAt : serverStarted.plus(Duration.ofMinutes(5)));
    }

    /** A reminder due now: the lead shown, the plan it counts down to, and the set to persist before delivering. */
    public record Due(Duration before, ZonedDateTime plannedEnd, Set<Duration> sent) {
    }
}
