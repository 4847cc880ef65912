/*
 * Lists what is still to come in a running season, one row per event, for showing to players or
 * admins. The main method reads the phase, zone countdowns, locked zones and decorating settings
 * and builds rows in a fixed order: the end, the homecoming, each locked region, the decorating
 * window, then the final. Each unlock rule is first reduced to a How, which is a kind of timing
 * plus whichever date, duration or player count that timing needs. The How is then widened into a
 * Moment. A second method then moves the rows with a known date to the front, earliest first.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.season.ZoneState;

import java.time.Duration;
import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The moments coming up in a running season — its end, the homecoming,
 * locked zones, the decorating window and the final — worked out from the
 * season state and the rules.
 */
public final class Upcoming {
  private Upcoming() {}

  /** What a moment changes. */
  public enum Kind {
    END,
    HOMECOMING,
    ZONE,
    DECORATING,
    FINAL
  }

  /** How a moment comes about, as far as the rule knows it. */
  public enum When {
    /** A date — certain, carries {@link Moment#at()}. */
    AT,
    /** A scheduled opening, counting down from {@link Moment#from()}. */
    COUNTDOWN,
    /** After the dragon is killed, waiting out {@link Moment#after()}. */
    DRAGON,
    /** Once {@link Moment#players()} players have reached the end. */
    PLAYERS_IN_END,
    /** Only done by hand. */
    MANUAL,
    /** Comes with the homecoming. */
    HOMECOMING,
    /** Relative to the end — resolves only once that's a date. */
    BEFORE_END,
    /** Already open. */
    OPEN,
    /** Nothing the rules can tell. */
    NONE
  }

  /** One row of what's upcoming. */
  public record Moment(
      Kind kind,
      String target,
      String name,
      When when,
      Optional<Instant> at,
      Optional<Instant> from,
      Optional<Duration> after,
      int players,
      Optional<String> dimension,
      Optional<ZoneMode> mode,
      Optional<ZoneMode> afterUnlock,
      Optional<String> group) {
    /**
     * Leaves the name and the four zone-only fields empty; only region rows fill them, through the
     * full constructor.
     */
    static Moment of(Kind kind, String target, How how) {
      return new Moment(
          kind,
          target,
          "",
          how.when(),
          how.at(),
          how.from(),
          how.after(),
          how.players(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty());
    }

    /** Counts toward a date — the only moments {@link #soonestFirst} leads with. */
    public boolean timed() {
      // A BEFORE_END or DRAGON row has no instant, so it is never timed. An AT or COUNTDOWN row
      // without an instant is not timed either.
      return at.isPresent() && (when == When.AT || when == When.COUNTDOWN);
    }
  }

  /** One condition read: when, and the facts the read needs carried along. */
  record How(
      When when, Optional<Instant> at, Optional<Instant> from, Optional<Duration> after, int players) {
    static How of(When when) {
      return new How(when, Optional.empty(), Optional.empty(), Optional.empty(), 0);
    }

    /**
     * The instant is required here and wrapped. The start of a countdown is optional.
     */
    static How at(When when, Optional<Instant> from, Instant at) {
      return new How(when, Optional.of(at), from, Optional.empty(), 0);
    }
  }

  /**
   * What's upcoming in an active or counting-down season: the end, then the
   * homecoming on the frontier, then each locked region, then the decorating
   * window and the final. Empty in any other phase.
   */
  public static List<Moment> of(
      SeasonState state,
      Optional<SeasonFile> file,
      SeasonsConfig config,
      List<ZoneMap.Live> zones,
      UnlockCondition.Facts facts) {
    Phase phase = state.phase();
    // Any phase other than Active or Countdown gives an immutable empty list.
    if (!(phase instanceof Phase.Active) && !(phase instanceof Phase.Countdown)) return List.of();
    // During a countdown, the stage the season had before the countdown began decides whether
    // frontier rows are shown.
    boolean frontier = switch (phase) {
      case Phase.Active active -> active.stage() == Stage.FRONTIER;
      case Phase.Countdown countdown -> countdown.stageBefore() == Stage.FRONTIER;
      default -> false;
    };

    ZoneState zoneState = state.zones();
    List<Moment> out = new ArrayList<>();

    // A countdown end carries both when it started and when it finishes, so the remaining time can
    // be counted down.
    if (phase instanceof Phase.Countdown countdown) {
      out.add(Moment.of(
          Kind.END,
          "end",
          How.at(When.COUNTDOWN, Optional.of(countdown.startedAt()), countdown.endsAt())));
    } else {
      // Without a planned end the end row is NONE, and it is still listed.
      out.add(Moment.of(
          Kind.END,
          "end",
          state.plannedEnd()
              .map(end -> How.at(When.AT, Optional.empty(), end.toInstant()))
              .orElse(How.of(When.NONE))));
    }

    if (frontier) {
      // A countdown stored under the reserved homecoming key wins. Otherwise the season file's
      // homecoming rule is described, and with no file the row is MANUAL.
      ZoneState.Countdown homecomingCountdown = zoneState.countdowns().get(Zone.HOMECOMING);
      How how =
          homecomingCountdown != null
              ? How.at(When.COUNTDOWN, Optional.of(homecomingCountdown.from()), homecomingCountdown.at())
              : describe(
                  file.map(SeasonFile::homecoming).orElse(new UnlockCondition.Manual()), facts);
      out.add(Moment.of(Kind.HOMECOMING, Zone.HOMECOMING, how));
    }

    // One row per locked region: merged zones share a region.
    Set<String> seen = new HashSet<>();
    for (ZoneMap.Live live : zones) {
      Zone zone = live.zone();
      if (!live.locked()) continue;
      // Merged zones share a region. Only the first locked zone of each region in the list decides
      // that region's row and its mode.
      if (!seen.add(zone.region())) continue;

      // A countdown is keyed by region, or failing that by the zone's own id.
      ZoneState.Countdown zoneCountdown = zoneState.countdowns().get(zone.region());
      if (zoneCountdown == null) zoneCountdown = zoneState.countdowns().get(zone.id());
      How how;
      if (zoneCountdown != null) {
        how = How.at(When.COUNTDOWN, Optional.of(zoneCountdown.from()), zoneCountdown.at());
      } else if (frontier && !zoneState.unlocked().containsKey(zone.id())) {
        how = describe(zone.lockedUntil(), facts);
      } else {
        how = How.of(When.MANUAL);
      }
      // Region rows use the region as the target and also carry the dimension, the current live
      // mode, the mode after unlock and the group.
      out.add(new Moment(
          Kind.ZONE,
          zone.region(),
          zone.displayName(),
          how.when(),
          how.at(),
          how.from(),
          how.after(),
          how.players(),
          Optional.of(zone.dimension()),
          Optional.of(live.now()),
          Optional.of(zone.afterUnlock()),
          zone.group()));
    }

    SeasonsConfig.Decorating decorating = config.decorating();
    How window;
    // A window that is open now is OPEN. One that was opened before and is now shut can only be
    // reopened by hand.
    if (state.decorating().open()) {
      window = How.of(When.OPEN);
    } else if (state.decorating().openedAt().isPresent()) {
      window = How.of(When.MANUAL);
    } else {
      window = switch (decorating.opens()) {
        case MANUAL -> How.of(When.MANUAL);
        // Opening with the homecoming only applies on the frontier. Outside it the window falls
        // back to MANUAL.
        case HOMECOMING -> frontier ? How.of(When.HOMECOMING) : How.of(When.MANUAL);
        // For example, a planned end at 20:00 with opensBefore of 2 hours gives an AT row for
        // 18:00. With no planned end, the row keeps the 2 hours as its duration until the end
        // becomes a date.
        case BEFORE_END -> state.plannedEnd()
            .map(ChronoZonedDateTime::toInstant)
            .map(end -> How.at(When.AT, Optional.empty(), end.minus(decorating.opensBefore())))
            .orElse(new How(
                When.BEFORE_END, Optional.empty(), Optional.empty(), Optional.of(decorating.opensBefore()), 0));
      };
    }
    out.add(Moment.of(Kind.DECORATING, "decorating", window));

    // The final row appears only while the season is Active, only when the rules start the final
    // before the end, and only until the final has begun.
    if (decorating.finalStarts() == SeasonsConfig.FinalStarts.BEFORE_END
        && phase instanceof Phase.Active
        && !state.decorating().finalStarted()) {
      How last = state.plannedEnd()
          .map(ChronoZonedDateTime::toInstant)
          .map(end -> How.at(When.AT, Optional.empty(), end.minus(decorating.finalBefore())))
          .orElse(new How(
              When.BEFORE_END, Optional.empty(), Optional.empty(), Optional.of(decorating.finalBefore()), 0));
      out.add(Moment.of(Kind.FINAL, "final", last));
    }

    return out;
  }

  /**
   * Soonest first — but only among the moments known to have one, never
   * by guessing.
   */
  public static List<Moment> soonestFirst(List<Moment> moments) {
    // orElseThrow never fires here, because timed already requires an instant. The sort is stable,
    // so rows with equal instants keep their input order.
    List<Moment> timed = moments.stream()
        .filter(Moment::timed)
        .sorted(Comparator.comparing(m -> m.at().orElseThrow()))
        .toList();
    // Rows without a date keep their original order behind the timed ones.
    List<Moment> rest = moments.stream().filter(m -> !m.timed()).toList();
    List<Moment> out = new ArrayList<>(timed);
    out.addAll(rest);
    return out;
  }

  /** How {@code condition} comes about, as far as {@code facts} tell. */
  static How describe(UnlockCondition condition, UnlockCondition.Facts facts) {
    // A date from the condition comes first. Any condition that can give a date is shown as AT,
    // whatever its type.
    Optional<UnlockCondition.Due> due = condition.due(facts);
    if (due.isPresent()) {
      return How.at(When.AT, due.get().from(), due.get().at());
    }
    // Any takes the first part that says more than MANUAL or NONE, and otherwise gives MANUAL. All
    // describes the first part not yet met, and gives MANUAL once every part is met.
    return switch (condition) {
      case UnlockCondition.Manual m -> How.of(When.MANUAL);
      case UnlockCondition.Homecoming h -> How.of(When.HOMECOMING);
      case UnlockCondition.DragonKilled d -> new How(
          When.DRAGON, Optional.empty(), Optional.empty(), Optional.of(d.after()), 0);
      case UnlockCondition.PlayersReachedEnd p -> new How(
          When.PLAYERS_IN_END, Optional.empty(), Optional.empty(), Optional.empty(), p.players());
      // Any: the first part that tells more than manual; All: the first part not yet met.
      case UnlockCondition.Any a -> a.any().stream()
          .map(c -> describe(c, facts))
          .filter(h -> h.when() != When.MANUAL && h.when() != When.NONE)
          .findFirst()
          .orElse(How.of(When.MANUAL));
      case UnlockCondition.All a -> a.all().stream()
          .filter(c -> !c.met(facts))
          .map(c -> describe(c, facts))
          .findFirst()
          .orElse(How.of(When.MANUAL));
      // Condition types without a case here give NONE.
      default -> How.of(When.NONE);
    };
  }
}
