/*
 * Holds one placed anchor as an immutable value: its type, its position, and optional parts that
 * only some types use. The with-methods return a copy with a single part replaced, while movedBy
 * shifts the position and the area together so the two stay aligned. isAt compares only the block
 * and the dimension, so two anchors count as being at the same spot whatever their exact
 * coordinates or rotation.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

/**
 * Something of the cell, at a spot in it. The optional parts ({@code page},
 * {@code egg}, {@code area}, {@code scale}, {@code facing}) are empty where
 * the anchor's type does not use them.
 */
public record Anchor(AnchorType type, Position at,
                     OptionalInt page, OptionalInt egg,
                     Optional<Bounds> area, OptionalDouble scale,
                     Optional<PlaqueFit.Facing> facing) {
  /**
   * Leaves area, scale and facing empty.
   */
  public Anchor(AnchorType type, Position at,
                OptionalInt page, OptionalInt egg) {
    this(type, at, page, egg,
        Optional.empty(), OptionalDouble.empty(), Optional.empty());
  }

  /**
   * Leaves only facing empty.
   */
  public Anchor(AnchorType type, Position at,
                OptionalInt page, OptionalInt egg,
                Optional<Bounds> area, OptionalDouble scale) {
    this(type, at, page, egg, area, scale, Optional.empty());
  }

  /**
   * Also leaves page and egg empty.
   */
  public static Anchor of(AnchorType type, Position at) {
    return new Anchor(type, at, OptionalInt.empty(), OptionalInt.empty());
  }

  /** Whether the given position is in the same block and dimension as this anchor. */
  public boolean isAt(Position position) {
    // Yaw, pitch and the position within the block play no part in the comparison.
    return at.dimension().equals(position.dimension())
        && at.blockX() == position.blockX()
        && at.blockY() == position.blockY()
        && at.blockZ() == position.blockZ();
  }

  /** Shifted by the given offsets, its area along with it. */
  public Anchor movedBy(int dx, int dy, int dz) {
    // Offsets are added to the raw coordinates, so yaw, pitch and any fraction within the block
    // are kept; x 10.5 moved by dx 3 gives 13.5.
    Position next = new Position(at.dimension(), at.x() + dx, at.y() + dy,
        at.z() + dz, at.yaw(), at.pitch());
    // Both corners shift by the same amounts; an absent area stays absent.
    Optional<Bounds> moved = area.map(b -> new Bounds(b.dimension(),
        b.minX() + dx, b.minY() + dy, b.minZ() + dz,
        b.maxX() + dx, b.maxY() + dy, b.maxZ() + dz));
    return new Anchor(type, next, page, egg, moved, scale, facing);
  }

  public Anchor withAt(Position next) {
    return new Anchor(type, next, page, egg, area, scale, facing);
  }

  public Anchor withArea(Optional<Bounds> next) {
    return new Anchor(type, at, page, egg, next, scale, facing);
  }

  public Anchor withScale(OptionalDouble next) {
    return new Anchor(type, at, page, egg, area, next, facing);
  }

  public Anchor withFacing(Optional<PlaqueFit.Facing> next) {
    return new Anchor(type, at, page, egg, area, scale, next);
  }
}
