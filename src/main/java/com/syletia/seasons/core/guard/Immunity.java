package com.syletia.seasons.core.guard;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Time-limited immunity per player, kept as the instant it ends. */
public final class Immunity {

    private final Clock clock;
    private final Map<PlayerId, Instant> until = new ConcurrentHashMap<>();

    public Immunity(Clock clock) {
        this.clock = clock;
    }

    public void grant(PlayerId player, Duration length) {
        until.put(player, clock.instant().plus(length));
    }

    public boolean isImmune(PlayerId player) {
        var end = until.get(player);
        if (end == null) {
            return false;
        }
        if (clock.instant().isBefore(end)) {
            return true;
        }
        // Expired: drop the mark purely as a tidy-up. Conditional, because losing this race
        // to a concurrent grant must not erase the fresh mark.
        until.remove(player, end);
        return false;
    }
}
