/*
 * Models the gates that open a zone as a closed set of condition records, each judging a snapshot
 * of Facts through met. Any and All combine other conditions, so a gate is a tree, and met and due
 * both walk it recursively. due turns an unmet gate into a countdown with a start and an end, and
 * firstDate finds a calendar date in the tree.
 */
package com.syletia.seasons.core.zone;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** What opens a zone, read off the facts. */
public sealed interface UnlockCondition
    permits UnlockCondition.Manual,
        UnlockCondition.Homecoming,
        UnlockCondition.At,
        UnlockCondition.After,
        UnlockCondition.DragonKilled,
        UnlockCondition.PlayersReachedEnd,
        UnlockCondition.Any,
        UnlockCondition.All {

  /** What the conditions are checked against. */
  record Facts(
      Instant now,
      Optional<Instant> launchedAt,
      boolean homecoming,
      boolean dragonKilled,
      Optional<Instant> dragonKilledAt,
      int playersReachedEnd) {}

  boolean met(Facts facts);

  /**
   * The moment this gate will open, from what the facts say. Nothing when it is already met or
   * when no moment can be told.
   */
  default Optional<Due> due(Facts facts) {
    // Checking met first means a satisfied gate never counts down, and an Any with a met part
    // never reaches its own branch.
    if (met(facts)) {
      return Optional.empty();
    }
    return switch (this) {
      // A date opens at exactly that date
      case At at -> Optional.of(new Due(Optional.empty(), at.time().toInstant()));
      // With no launch there is nothing to count from, so there is no moment: After one hour with
      // a launch at 10:00 is due at 11:00, counted from 10:00.
      case After after ->
          facts.launchedAt().map(l -> new Due(Optional.of(l), l.plus(after.after())));
      // Counted from the kill, once there is one
      case DragonKilled dragon ->
          facts.dragonKilled()
              ? facts
                  .dragonKilledAt()
                  .map(k -> new Due(Optional.of(k), k.plus(dragon.after())))
              : Optional.empty();
      // The earliest of the parts
      case Any any ->
          any.any().stream()
              .flatMap(c -> c.due(facts).stream())
              .min(Comparator.comparing(Due::at));
      // The latest of the unmet parts, or nothing if any unmet part has no moment
      case All all -> {
        List<Due> waits = new ArrayList<>();
        for (UnlockCondition part : all.all()) {
          // Met parts are skipped because they add no wait.
          if (part.met(facts)) {
            continue;
          }
          Optional<Due> due = part.due(facts);
          // A single unmet part with no moment, such as Manual, leaves the whole gate with no
          // moment, so the loop stops here.
          if (due.isEmpty()) {
            yield Optional.empty();
          }
          waits.add(due.get());
        }
        // The gate opens when its last part does: After 1h from a 10:00 launch and At 12:00 give
        // 12:00. waits is never empty here, since a gate with every part met would have been met.
        yield waits.stream().max(Comparator.comparing(Due::at));
      }
      // No moment to count down to
      case Manual ignored -> Optional.empty();
      case Homecoming ignored -> Optional.empty();
      case PlayersReachedEnd ignored -> Optional.empty();
    };
  }

  /** A wait and the moment it ends: {@code from} absent means the gate is the date {@code at}. */
  record Due(Optional<Instant> from, Instant at) {}

  /** The first date among a gate's clauses; elapses are not dates and are skipped. */
  default Optional<ZonedDateTime> firstDate() {
    return switch (this) {
      case Manual ignored -> Optional.empty();
      case Homecoming ignored -> Optional.empty();
      case At at -> Optional.of(at.time());
      case After ignored -> Optional.empty();
      case DragonKilled ignored -> Optional.empty();
      case PlayersReachedEnd ignored -> Optional.empty();
      // findFirst takes the first date in list order, depth first, which is not necessarily the
      // earliest date.
      case Any any -> any.any().stream().flatMap(c -> c.firstDate().stream()).findFirst();
      case All all -> all.all().stream().flatMap(c -> c.firstDate().stream()).findFirst();
    };
  }

  /** A fixed moment in time. */
  record At(ZonedDateTime time) implements UnlockCondition {
    @Override
    public boolean met(Facts facts) {
      // Met from the exact instant onward, inclusive.
      return !facts.now().isBefore(time.toInstant());
    }
  }

  /** Some time after launch. */
  record After(Duration after) implements UnlockCondition {
    @Override
    public boolean met(Facts facts) {
      // Without a launch time the wait has not begun, so it is never met.
      return facts
          .launchedAt()
          .map(at -> !facts.now().isBefore(at.plus(after)))
          .orElse(false);
    }
  }

  /** Some time after the Ender Dragon is killed. */
  record DragonKilled(Duration after) implements UnlockCondition {
    public DragonKilled {
      // A null wait fails here with a NullPointerException before the check runs.
      if (after.isNegative()) {
        throw new IllegalArgumentException("a wait after the dragon can't be negative");
      }
    }

    /** The default: open the moment the dragon dies. */
    public DragonKilled() {
      this(Duration.ZERO);
    }

    @Override
    public boolean met(Facts facts) {
      // The kill flag decides whether the gate can open at all; the recorded kill time only delays
      // opening by the wait.
      return facts.dragonKilled()
          && facts
              .dragonKilledAt()
              // A kill without a time counts as met
              .map(at -> !facts.now().isBefore(at.plus(after)))
              .orElse(true);
    }
  }

  /** At least this many players have reached the End. */
  record PlayersReachedEnd(int players) implements UnlockCondition {
    @Override
    public boolean met(Facts facts) {
      // A threshold of zero or less is always met.
      return facts.playersReachedEnd() >= players;
    }
  }

  /** Never met by the facts. */
  record Manual() implements UnlockCondition {
    @Override
    public boolean met(Facts facts) {
      return false;
    }
  }

  /** Any one of the sub-conditions. */
  record Any(List<UnlockCondition> any) implements UnlockCondition {
    public Any {
      // The copy is unmodifiable and rejects null elements, so later changes to the caller's list
      // do not reach the gate.
      any = List.copyOf(any);
    }

    @Override
    public boolean met(Facts facts) {
      // An empty Any is never met and has no due.
      return any.stream().anyMatch(c -> c.met(facts));
    }
  }

  /** All of the sub-conditions. */
  record All(List<UnlockCondition> all) implements UnlockCondition {
    public All {
      all = List.copyOf(all);
    }

    @Override
    public boolean met(Facts facts) {
      // An empty All is always met, since allMatch holds on an empty stream.
      return all.stream().allMatch(c -> c.met(facts));
    }
  }

  /** Met once the homecoming fact holds. */
  record Homecoming() implements UnlockCondition {
    @Override
    public boolean met(Facts facts) {
      return facts.homecoming();
    }
  }
}
