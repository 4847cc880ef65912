package com.syletia.seasons.api;

import java.time.Instant;
import java.util.Optional;

/** A short summary of one season. */
public record SeasonSummary(
        int season,
        /** True for the current season. */
        boolean current,
        Optional<Instant> firstSeen,
        Optional<Instant> lastSeen,
        int players,
        int firsts,
        boolean gallery) {}
