package com.syletia.seasons.api;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * One upcoming scheduled step.
 */
public record UpcomingView(
    String kind,
    String target,
    String name,
    String when,
    Optional<Instant> at,
    Optional<Instant> from,
    Optional<Duration> after,
    int players) {}
