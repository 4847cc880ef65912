package com.syletia.seasons.core.scenario;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

/** A clock the harness can move forward. */
public final class ScenarioClock extends Clock {
    private final Clock base;
    private final Offset offset;

    public ScenarioClock(Clock base) {
        this(base, new Offset());
    }

    /** Shares {@code offset} with the clock it derives from, so a derived clock obeys the same advance. */
    private ScenarioClock(Clock base, Offset offset) {
        this.base = base;
        this.offset = offset;
    }

    /** Moves simulated time forward; it never runs backwards. */
    public Instant advance(Duration by) {
        if (by.isNegative()) {
            throw new IllegalArgumentException("The scenario clock only moves forward");
        }
        synchronized (offset) {
            offset.value = offset.value.plus(by);
        }
        return instant();
    }

    /** Forgets every advance: the clock reads the base time again. */
    public void reset() {
        offset.value = Duration.ZERO;
    }

    public Duration offset() {
        return offset.value;
    }

    @Override
    public ZoneId getZone() {
        return base.getZone();
    }

    @Override
    public Clock withZone(ZoneId zone) {
        return new ScenarioClock(base.withZone(zone), offset);
    }

    @Override
    public Instant instant() {
        return base.instant().plus(offset.value);
    }

    /** The offset shared by a clock and every clock derived from it. */
    private static final class Offset {
        private volatile Duration value = Duration.ZERO;
    }
}
