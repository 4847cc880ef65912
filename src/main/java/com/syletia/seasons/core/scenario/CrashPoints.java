package com.syletia.seasons.core.scenario;

import com.syletia.seasons.core.port.PlayerId;

/**
 * The simulation seam for Seasons' own working set: in production it does nothing, in a simulated
 * server it can halt at an armed point.
 */
@FunctionalInterface
public interface CrashPoints {
    /** Production's implementation: every point is a no-op. */
    CrashPoints NONE = (point, player) -> {};

    /** The server is down once this reports {@code true}: nothing may persist after it. */
    default boolean halted() {
        return false;
    }

    /** Reached {@code point} while working for {@code player}. */
    void reached(CrashPoint point, PlayerId player);
}
