package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.port.Position;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The zones in force and the mode each is in now. Positions the {@code exempt} test accepts (the
 * Hall) lie in no zone.
 */
public record ZoneMap(List<Live> zones, Predicate<Position> exempt) {
  /** Nothing enforced. */
  public static final ZoneMap EMPTY = new ZoneMap(List.of(), at -> false);

  /** Strongest first: where zones overlap, the one that does the most wins. */
  private static final List<ZoneMode> STRENGTH = List.of(ZoneMode.BLOCK, ZoneMode.NO_BUILD, ZoneMode.ANNOUNCE);

  /** A zone with the mode it is in now, and whether it is still locked. */
  public record Live(Zone zone, ZoneMode now, boolean locked) {}

  public ZoneMap {
    zones = List.copyOf(zones);
  }

  /** The zone that holds {@code at}, the strongest where several do; zones that are off count for none. */
  public Optional<Live> at(Position at) {
    if (exempt.test(at)) return Optional.empty();
    return zones.stream()
        .filter(live -> live.now() != ZoneMode.OFF && live.zone().contains(at))
        .min(Comparator.comparingInt(live -> STRENGTH.indexOf(live.now())));
  }

  /** The zone that keeps players out of {@code at}. */
  public Optional<Live> blocking(Position at) {
    return at(at).filter(live -> live.now() == ZoneMode.BLOCK);
  }

  public Optional<Live> find(String id) {
    return zones.stream().filter(live -> live.zone().id().equals(id)).findFirst();
  }
}
