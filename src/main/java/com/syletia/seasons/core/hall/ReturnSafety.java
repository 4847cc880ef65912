package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Whether ending at a position would be unsafe — and where a safe position near it lies.
 *
 * <p>Pure: block lookups and hostile positions in, an answer out.
 */
public final class ReturnSafety {
  /** The search radius around a refused spot. */
  public static final int NEARBY = 8;

  /** How far below the feet the floor block is sought. */
  private static final double FOOTING = 0.05;

  private ReturnSafety() {}

  /**
   * The reason ending at this position would be ending badly, if any — the first matching rule reads.
   *
   * @param feet where you would stand.
   * @param blockAt looks up the block at a position.
   * @param near hostile-mob positions.
   * @param radius within which a {@code near} entity makes the spot unsafe.
   */
  public static Optional<String> unsafe(
      Position feet, Function<Position, BlockInfo> blockAt, List<Position> near, int radius) {
    String dimension = feet.dimension();
    // Sought a hair below the feet, so standing exactly on a block top finds that block.
    int floor = (int) Math.floor(feet.y() - FOOTING);
    BlockInfo underfoot = blockAt.apply(Position.of(dimension, feet.blockX(), floor, feet.blockZ()));
    BlockInfo atFeet = blockAt.apply(Position.of(dimension, feet.blockX(), floor + 1, feet.blockZ()));
    BlockInfo head = blockAt.apply(Position.of(dimension, feet.blockX(), floor + 2, feet.blockZ()));

    // Any hazard at the feet, the head or the floor.
    for (BlockInfo block : List.of(atFeet, head, underfoot)) {
      Optional<String> hazard = EntryChecks.hazardOf(block.type());
      if (hazard.isPresent()) {
        return hazard;
      }
    }
    // Magma hurts from below.
    if (underfoot.type().equals("minecraft:magma_block")) {
      return Optional.of("magma");
    }
    if (!atFeet.passable() || !head.passable()) {
      return Optional.of("no-room");
    }
    if (!underfoot.solid()) {
      // Nothing solid to stand on.
      return Optional.of("no-floor");
    }
    // Compare squared: no root in the loop.
    double reach = (double) radius * radius;
    for (Position monster : near) {
      if (monster.dimension().equals(dimension) && distanceSquared(monster, feet) <= reach) {
        return Optional.of("monsters");
      }
    }
    return Optional.empty();
  }

  /**
   * The safe position nearest a refused one: the closest passing spot within the search radius.
   *
   * @param refused the spot that failed {@link #unsafe}; its facing is kept.
   * @return the nearest safe feet-position, or empty when there is none within reach.
   */
  public static Optional<Position> nearest(
      Position refused, Function<Position, BlockInfo> blockAt, List<Position> near, int radius) {
    List<Position> candidates = new ArrayList<>();
    for (int dx = -NEARBY; dx <= NEARBY; dx++) {
      for (int dy = -NEARBY; dy <= NEARBY; dy++) {
        for (int dz = -NEARBY; dz <= NEARBY; dz++) {
          if (dx * dx + dy * dy + dz * dz <= NEARBY * NEARBY) {
            candidates.add(
                new Position(
                    refused.dimension(),
                    refused.blockX() + dx + 0.5,
                    refused.blockY() + dy,
                    refused.blockZ() + dz + 0.5,
                    refused.yaw(),
                    refused.pitch()));
          }
        }
      }
    }
    candidates.sort(Comparator.comparingDouble(p -> distanceSquared(p, refused)));
    for (Position candidate : candidates) {
      if (unsafe(candidate, blockAt, near, radius).isEmpty()) {
        return Optional.of(candidate);
      }
    }
    return Optional.empty();
  }

  private static double distanceSquared(Position a, Position b) {
    double dx = a.x() - b.x();
    double dy = a.y() - b.y();
    double dz = a.z() - b.z();
    return dx * dx + dy * dy + dz * dz;
  }
}
