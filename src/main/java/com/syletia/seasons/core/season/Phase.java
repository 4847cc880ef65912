package com.syletia.seasons.core.season;

import java.time.Duration;
import java.time.Instant;

/**
 * Where a season stands: being played ({@link Active}), counting down to its end ({@link Countdown}), being archived
 * ({@link Archiving}), or over and waiting for the next launch ({@link Intermission}).
 */
public sealed interface Phase {

    /** The season is being played at the given stage. */
    record Active(Stage stage) implements Phase {
    }

    /** The season is ending; archiving begins at {@code endsAt}, unless the countdown is cancelled first. */
    record Countdown(Stage stageBefore, Instant startedAt, Instant endsAt) implements Phase {
        /** The countdown's full length. */
        public java.time.Duration length() {
            return java.time.Duration.between(startedAt, endsAt);
        }
    }

    /** The season has closed and its players are being archived. */
    record Archiving() implements Phase {
    }

    /** Every archive is settled; the next season's launch ends this phase. */
    record Intermission() implements Phase {
    }
}
