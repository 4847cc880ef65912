package com.syletia.seasons.core.port;

/** A cancellable handle to a repeating scheduled task. */
@FunctionalInterface
public interface ScheduledTask {
    void cancel();
}
