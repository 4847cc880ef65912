/*
 * Describes a season's phase, stage, key times, zones and upcoming openings, with decorating state
 * present only while decorating. The shorter constructors let callers leave out trailing fields,
 * and each chains toward the canonical constructor. They fill a missing planned homecoming with
 * Optional.empty(), upcoming with List.of() and decorating with Optional.empty(). zones and
 * upcoming are copied, so they reject null lists and null elements.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** The state of a season: its phase, stage, key times, zones and what is upcoming. */
public record SeasonView(
        int season,
        String phase,
        Optional<String> stage,
        Optional<Instant> plannedEnd,
        Optional<Instant> countdownEndsAt,
        Optional<Instant> launchedAt,
        Optional<Instant> homecomingAt,
        List<ZoneView> zones,
        Optional<Instant> plannedHomecoming,
        List<UpcomingView> upcoming,
        /** The decorating state, present only while decorating. */
        Optional<DecoratingView> decorating) {

    public SeasonView {
        zones = List.copyOf(zones);
        upcoming = List.copyOf(upcoming);
    }

    /** The decorating stage and, when known, when it finishes. */
    public record DecoratingView(String stage, Optional<java.time.Instant> finalAt) {}

    /** A view without decorating state. */
    public SeasonView(
            int season,
            String phase,
            Optional<String> stage,
            Optional<java.time.Instant> plannedEnd,
            Optional<java.time.Instant> countdownEndsAt,
            Optional<java.time.Instant> launchedAt,
            Optional<java.time.Instant> homecomingAt,
            List<ZoneView> zones,
            Optional<java.time.Instant> plannedHomecoming,
            List<UpcomingView> upcoming) {
        // Passes Optional.empty() for decorating, so the ten-argument form never has a decorating
        // state.
        this(season, phase, stage, plannedEnd, countdownEndsAt, launchedAt,
                homecomingAt, zones, plannedHomecoming, upcoming, Optional.empty());
    }

    /**
     * The nine-argument form also leaves out upcoming, passing List.of() and Optional.empty()
     * straight to the canonical constructor.
     */
    public SeasonView(
            int season,
            String phase,
            Optional<String> stage,
            Optional<java.time.Instant> plannedEnd,
            Optional<java.time.Instant> countdownEndsAt,
            Optional<java.time.Instant> launchedAt,
            Optional<java.time.Instant> homecomingAt,
            List<ZoneView> zones,
            Optional<java.time.Instant> plannedHomecoming) {
        this(season, phase, stage, plannedEnd, countdownEndsAt, launchedAt,
                homecomingAt, zones, plannedHomecoming, List.of(), Optional.empty());
    }

    /** A view without a planned homecoming, upcoming list or decorating state. */
    public SeasonView(
            int season,
            String phase,
            Optional<String> stage,
            Optional<java.time.Instant> plannedEnd,
            Optional<java.time.Instant> countdownEndsAt,
            Optional<java.time.Instant> launchedAt,
            Optional<java.time.Instant> homecomingAt,
            List<ZoneView> zones) {
        // Goes through the ten-argument constructor rather than the canonical one.
        // plannedHomecoming and upcoming are filled here and decorating is filled there, so an
        // eight-argument call ends with all three empty.
        this(season, phase, stage, plannedEnd, countdownEndsAt, launchedAt,
                homecomingAt, zones, Optional.empty(), List.of());
    }

    /** One zone: its name, mode, and optional dimension, group, unlock line and opening. */
    public record ZoneView(String name, String mode, Optional<String> dimension,
                           Optional<String> group,
                           Optional<String> afterUnlock,
                           Optional<UpcomingView> opens) {

        /** A zone with only a name and mode. */
        public ZoneView(String name, String mode) {
            // Fills dimension, group, afterUnlock and opens with Optional.empty(); ZoneView has no
            // compact constructor, so nothing is checked.
            this(name, mode, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        }
    }
}
