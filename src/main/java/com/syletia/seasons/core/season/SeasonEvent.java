package com.syletia.seasons.core.season;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

/** Something that happens to the season, fed to {@link SeasonMachine}. */
public sealed interface SeasonEvent
        permits SeasonEvent.Init, SeasonEvent.ScheduleEnd, SeasonEvent.End, SeasonEvent.Cancel,
                SeasonEvent.CountdownElapsed, SeasonEvent.AllArchived, SeasonEvent.Launch,
                SeasonEvent.Homecoming, SeasonEvent.Restarted {

    /** /season init — the first season begins with the given number. */
    record Init(int season) implements SeasonEvent {
    }

    /** /season schedule end — set the planned end (empty clears it); refused outside ACTIVE. */
    record ScheduleEnd(Optional<ZonedDateTime> at) implements SeasonEvent {
    }

    /**
     * /season end — close the season. {@code countdown} is how long until archiving starts: a zero or negative
     * countdown archives immediately.
     */
    record End(Duration countdown) implements SeasonEvent {
    }

    /** /season cancel — cancel a running countdown. */
    record Cancel() implements SeasonEvent {
    }

    /** The countdown reached its end — archiving begins. */
    record CountdownElapsed() implements SeasonEvent {
    }

    /** Every player of this season is archived — the intermission begins. */
    record AllArchived() implements SeasonEvent {
    }

    /** /season launch — the next season goes live. */
    record Launch() implements SeasonEvent {
    }

    /** /season homecoming — the frontier stage ends: the season opens and zone switches are dropped. */
    record Homecoming() implements SeasonEvent {
    }

    /** The server started — a countdown interrupted by the restart returns the season to active play. */
    record Restarted() implements SeasonEvent {
    }
}
