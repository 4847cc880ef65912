/*
 * Describes one restricted area: its shape in a dimension, how the area is enforced, when it
 * unlocks and what mode follows. It also defines the rules for ids and the optional group that
 * merges zones into one named region. Containment is tested in block coordinates, and exempt boxes
 * are carved out of the shape. The record cannot be changed; each with-method returns a copy that
 * differs in one field.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * One off-limits zone: a shape in a dimension, what happens inside it,
 * and when it opens.
 */
public record Zone(
    String id,
    String dimension,
    ZoneShape shape,
    ZoneMode mode,
    UnlockCondition lockedUntil,
    ZoneMode afterUnlock,
    List<ZoneShape.Box> exempt,
    Optional<String> message,
    Optional<String> group) {
  /** The homecoming unlock target — reserved, no zone carries this id. */
  public static final String HOMECOMING = "homecoming";

  /** A zone id: lowercase letters, digits and dashes, up to 32 characters. */
  public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

  /**
   * Copies the exempt list into an immutable one, so later changes to the caller's list do not
   * reach the zone.
   */
  public Zone {
    exempt = List.copyOf(exempt);
  }

  /** A zone without a group — alone in its own region. */
  public Zone(
      String id,
      String dimension,
      ZoneShape shape,
      ZoneMode mode,
      UnlockCondition lockedUntil,
      ZoneMode afterUnlock,
      List<ZoneShape.Box> exempt,
      Optional<String> message) {
    // With no group, region() falls back to the id, so the zone forms a region of its own.
    this(id, dimension, shape, mode, lockedUntil, afterUnlock, exempt, message, Optional.empty());
  }

  /** A new drawn zone's defaults: blocked until homecoming, off after it. */
  public static Zone drawn(String id, String dimension, ZoneShape shape) {
    // New zones start blocked until the homecoming and turn off after it, with no exempt boxes,
    // message or group.
    return new Zone(
        id,
        dimension,
        shape,
        ZoneMode.BLOCK,
        new UnlockCondition.Homecoming(),
        ZoneMode.OFF,
        List.of(),
        Optional.empty());
  }

  /** Whether {@code id} may name a zone. */
  public static boolean validId(String id) {
    // "homecoming" matches the pattern but is still refused. A string starting with a dash, or one
    // of 33 characters, fails the pattern.
    return ID.matcher(id).matches() && !id.equals(HOMECOMING);
  }

  /**
   * Whether {@code at} is inside this zone — shape test by block
   * coordinate, minus the exempt boxes.
   */
  public boolean contains(Position at) {
    // Dimensions are compared first, so a position in another dimension never reaches the shape
    // test.
    if (!at.dimension().equals(dimension)) return false;
    // The test uses whole block coordinates, so every point within one block gets the same answer.
    int x = at.blockX();
    int y = at.blockY();
    int z = at.blockZ();
    if (!shape.contains(x, y, z)) return false;
    // Any exempt box that holds the block makes it fall outside the zone, even though it is inside
    // the shape.
    for (ZoneShape.Box box : exempt) {
      if (box.contains(x, y, z)) return false;
    }
    return true;
  }

  /** What players see — the region name with dashes as spaces. */
  public String displayName() {
    // For example, the region "north-woods" is shown as "north woods".
    return region().replace('-', ' ');
  }

  /** The name the region goes by — shared across merged zones. */
  public String region() {
    return group.orElse(id);
  }

  public Zone withGroup(Optional<String> next) {
    return new Zone(
        id, dimension, shape, mode, lockedUntil, afterUnlock, exempt, message, next);
  }

  public Zone withMode(ZoneMode next) {
    return new Zone(id, dimension, shape, next, lockedUntil, afterUnlock, exempt, message, group);
  }

  public Zone withLockedUntil(UnlockCondition next) {
    return new Zone(id, dimension, shape, mode, next, afterUnlock, exempt, message, group);
  }

  public Zone withMessage(Optional<String> next) {
    return new Zone(id, dimension, shape, mode, lockedUntil, afterUnlock, exempt, next, group);
  }

  public Zone withAfterUnlock(ZoneMode next) {
    return new Zone(id, dimension, shape, mode, lockedUntil, next, exempt, message, group);
  }
}
