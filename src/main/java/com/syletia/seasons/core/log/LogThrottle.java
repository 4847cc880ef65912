package com.syletia.seasons.core.log;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Keeps repeated log lines down, by kind of line.
 *
 * <p>The first line of a kind is admitted at once; later ones are only counted until the window has passed since the
 * last admitted one. The next admitted line then reports how many were skipped in between.
 */
public final class LogThrottle {
    private final Clock clock;
    private final Duration window;
    private final Map<String, Entry> kinds = new HashMap<>();

    /** When a kind was last written, and how many of it were skipped since. */
    private static final class Entry {
        /** The instant it was last written. */
        Instant written;
        /** The repeats skipped since then. */
        int skipped;

        Entry(Instant written) {
            this.written = written;
        }
    }

    /** A throttle admitting each kind at most once per {@code window}, timed by {@code clock}. */
    public LogThrottle(Clock clock, Duration window) {
        this.clock = clock;
        this.window = window;
    }

    /**
     * Whether a line of {@code kind} may be written now: empty if it is to be skipped, otherwise the number of lines of
     * that kind skipped since the last one admitted.
     */
    public synchronized OptionalInt admit(String kind) {
        Instant now = clock.instant();
        Entry entry = this.kinds.get(kind);
        if (entry == null) {
            this.kinds.put(kind, new Entry(now));
            return OptionalInt.of(0);
        }
        if (now.isBefore(entry.written.plus(this.window))) {
            entry.skipped++;
            return OptionalInt.empty();
        }

        int skipped = entry.skipped;
        entry.written = now;
        entry.skipped = 0;

        return OptionalInt.of(skipped);
    }

    /** A note on the skipped count, to be appended to the admitted line; empty when nothing was skipped. */
    public static String repeats(int skipped) {
        return skipped == 0 ? "" : " (" + skipped + " more like it since the last one logged)";
    }
}
