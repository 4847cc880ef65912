/*
 * An immutable snapshot of a season's zone progress: the lock switches, the Dragon's death and its
 * time, who reached The End, and the scheduled opens. Each with-method copies the affected
 * collection, changes the copy and builds a new record, leaving the receiver untouched.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/// Everything the zones sequence of a season needs to remember between two ticks, and
/// through a restart.
///
/// `unlocked` keeps the lock switch per zone; `countdowns` maps a zone to the scheduled
/// open of it.
public record ZoneState(
        Map<String, Boolean> unlocked,
        boolean dragonKilled,
        Set<PlayerId> reachedEnd,
        Optional<Instant> dragonKilledAt,
        Map<String, Countdown> countdowns) {

    /// The empty state: no lock switch, the Dragon alive, nobody at The End, no countdown.
    public static final ZoneState NONE = new ZoneState(
            Map.of(), false, Set.of(), Optional.empty(), Map.of());

    /**
     * Map.copyOf and Set.copyOf make every instance unmodifiable and detached from the caller's
     * collections; these copies reject null keys, values and elements with a NullPointerException.
     */
    public ZoneState {
        unlocked = Map.copyOf(unlocked);
        reachedEnd = Set.copyOf(reachedEnd);
        countdowns = Map.copyOf(countdowns);
    }

    /// A scheduled open, counting down from `from` to the open at `at`.
    public record Countdown(Instant from, Instant at) {}

    /// A state with the lock switch of `zone` set.
    public ZoneState with(String zone, boolean open) {
        // A mutable copy is needed because unlocked is unmodifiable; the constructor copies it
        // again, so the new state shares nothing with this one.
        Map<String, Boolean> next = new HashMap<>(unlocked);
        next.put(zone, open);
        return new ZoneState(next, dragonKilled, reachedEnd, dragonKilledAt, countdowns);
    }

    /// A state without any lock switch or countdown.
    public ZoneState withoutSwitches() {
        // Only switches and countdowns are cleared; the Dragon's state and reachedEnd carry over.
        return new ZoneState(Map.of(), dragonKilled, reachedEnd, dragonKilledAt, Map.of());
    }

    /// A state with the Dragon dead from `at` on.
    public ZoneState withDragonKilled(Instant at) {
        return new ZoneState(unlocked, true, reachedEnd, Optional.of(at), countdowns);
    }

    /// A state with `player` counted as having reached The End.
    public ZoneState withReachedEnd(PlayerId player) {
        // Adding a player who is already counted leaves the set unchanged.
        Set<PlayerId> next = new HashSet<>(reachedEnd);
        next.add(player);
        return new ZoneState(unlocked, dragonKilled, next, dragonKilledAt, countdowns);
    }

    /// A state with the countdown to `target` set.
    public ZoneState withCountdown(String target, Countdown countdown) {
        Map<String, Countdown> next = new HashMap<>(countdowns);
        next.put(target, countdown);
        return new ZoneState(unlocked, dragonKilled, reachedEnd, dragonKilledAt, next);
    }

    /// A state without the countdown to `target`.
    public ZoneState withoutCountdown(String target) {
        Map<String, Countdown> next = new HashMap<>(countdowns);
        // Removing a zone that has no countdown yields an equal state.
        next.remove(target);
        return new ZoneState(unlocked, dragonKilled, reachedEnd, dragonKilledAt, next);
    }
}
