/*
 * Immutable state of the decorating window, where every change returns a new record instead of
 * altering this one. The canonical constructor copies the lock map and fills a missing first
 * opening from the last opening, so opened keeps the earliest opening across reopenings. Locks are
 * per-player deadlines checked by afterArchive, dropped one at a time by withoutLock and all at
 * once by closed.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The state of the decorating window: whether it is open, when it last opened, per-player lock times, when it first
 * opened and when the final days started.
 * @param openedAt when the window last opened
 * @param open whether the window is open right now
 * @param lockAt per player, the instant until which {@link #afterArchive} holds
 * @param firstOpenedAt when the window first opened; falls back to {@code openedAt} when missing
 * @param finalAt when the final days started, empty until then
 */
public record Decorating(
        Optional<Instant> openedAt, boolean open, Map<PlayerId, Instant> lockAt,
        Optional<Instant> firstOpenedAt, Optional<Instant> finalAt) {

  public static final Decorating NONE = new Decorating(
          Optional.empty(), false, Map.of(), Optional.empty(), Optional.empty());

  public Decorating {
    // Map.copyOf gives an unmodifiable copy and throws on null keys or values.
    lockAt = Map.copyOf(lockAt);
    // A missing first opening falls back to the last opening.
    if (firstOpenedAt.isEmpty()) {
      firstOpenedAt = openedAt;
    }
  }

  /** A state where only the last opening is known and the final days haven't started. */
  public Decorating(Optional<Instant> openedAt, boolean open, Map<PlayerId, Instant> lockAt) {
    this(openedAt, open, lockAt, openedAt, Optional.empty());
  }

  /** Opens the window at {@code now}, keeping the first opening if there was one. */
  public Decorating opened(Instant now) {
    // Opened at T1, closed, then reopened at T2 gives openedAt T2 and firstOpenedAt T1.
    return new Decorating(Optional.of(now), true, lockAt, firstOpenedAt.or(() -> Optional.of(now)), finalAt);
  }

  /** Closes the window and clears every lock. */
  public Decorating closed() {
    return new Decorating(openedAt, false, Map.of(), firstOpenedAt, finalAt);
  }

  /** Closes the window, keeping the locks. */
  public Decorating lockedAtEnd() {
    return new Decorating(openedAt, false, lockAt, firstOpenedAt, finalAt);
  }

  /** Marks the final days as started at {@code now}, unless they already were. */
  public Decorating finalStarted(Instant now) {
    // An existing finalAt is kept, so repeated calls never move the start of the final days.
    return new Decorating(openedAt, open, lockAt, firstOpenedAt, finalAt.or(() -> Optional.of(now)));
  }

  /** Sets a player's lock time to {@code at}. */
  public Decorating withLockAt(PlayerId player, Instant at) {
    // The stored map is unmodifiable, so changes go through a fresh copy.
    var next = new HashMap<>(lockAt);
    next.put(player, at);
    return new Decorating(openedAt, open, next, firstOpenedAt, finalAt);
  }

  /** Whether the player has a lock time that {@code now} hasn't reached yet. */
  public boolean afterArchive(PlayerId player, Instant now) {
    Instant until = lockAt.get(player);
    // A player without an entry is never held, and at the exact lock instant the hold has already
    // ended.
    return until != null && now.isBefore(until);
  }

  /** Drops a player's lock time. */
  public Decorating withoutLock(PlayerId player) {
    var next = new HashMap<>(lockAt);
    next.remove(player);
    return new Decorating(openedAt, open, next, firstOpenedAt, finalAt);
  }

  /** Whether the final days have started. */
  public boolean finalStarted() {
    return finalAt.isPresent();
  }
}
