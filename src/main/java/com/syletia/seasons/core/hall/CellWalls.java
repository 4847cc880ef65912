/*
 * Detects which faces of a cell's box are walls by sampling the world, and computes boxes with
 * faces pushed inward. walls() scans each face's plane through solidShare() on every call.
 * remember() caches one reading per cell key until that cell's bounds change, and inWall() tests
 * blocks against that cache. The static shrunk() and names() read no world and serve the shrink
 * command.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.World;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The walls of a cell's cuboid bounds, read from the {@link World}: a face
 * counts as a wall when enough of the blocks in its plane are solid.
 */
public final class CellWalls {

  /** Minimum share of solid blocks for a plane to read as a wall. */
  static final double WALL_SHARE = 0.6;

  /** Minimum wall count for a box to look walled. */
  static final int LOOKS_WALLED = 2;

  /** Which side of a box. */
  public enum Face {
    FLOOR("floor"), ROOF("roof"),
    NORTH("north"), SOUTH("south"), WEST("west"), EAST("east");

    private final String id;

    Face(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    /** Whether the block lies in this face's plane of the box. */
    boolean holds(Bounds b, Position at) {
      // Only the face's own coordinate is compared, so a block outside the box can still match;
      // inWall() checks containment first.
      return switch (this) {
        case FLOOR -> at.blockY() == b.minY();
        case ROOF -> at.blockY() == b.maxY();
        case NORTH -> at.blockZ() == b.minZ();
        case SOUTH -> at.blockZ() == b.maxZ();
        case WEST -> at.blockX() == b.minX();
        case EAST -> at.blockX() == b.maxX();
      };
    }

    /** How many blocks the box measures along this face's axis. */
    int depth(Bounds b) {
      // Extent along the axis normal to the face, counting both ends; e.g. minY 64 and maxY 66
      // give 3 for FLOOR and ROOF.
      return switch (this) {
        case FLOOR, ROOF -> b.maxY() - b.minY() + 1;
        case NORTH, SOUTH -> b.maxZ() - b.minZ() + 1;
        case WEST, EAST -> b.maxX() - b.minX() + 1;
      };
    }

    /** The box with this face's wall moved `n` blocks inward. */
    Bounds shrunk(Bounds b, int n) {
      // Moves only this face's coordinate by n, e.g. WEST with minX 10 and n 2 gives minX 12;
      // opposite faces move toward each other.
      return switch (this) {
        case FLOOR -> new Bounds(b.dimension(), b.minX(), b.minY() + n, b.minZ(), b.maxX(), b.maxY(), b.maxZ());
        case ROOF -> new Bounds(b.dimension(), b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY() - n, b.maxZ());
        case NORTH -> new Bounds(b.dimension(), b.minX(), b.minY(), b.minZ() + n, b.maxX(), b.maxY(), b.maxZ());
        case SOUTH -> new Bounds(b.dimension(), b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() - n);
        case WEST -> new Bounds(b.dimension(), b.minX() + n, b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
        case EAST -> new Bounds(b.dimension(), b.minX(), b.minY(), b.minZ(), b.maxX() - n, b.maxY(), b.maxZ());
      };
    }
  }

  private final World world;

  /** The walls last read per cell key, with the bounds they were read for. */
  private final Map<String, Kept> kept = new HashMap<>();

  /** One cell's remembered reading — re-read once its bounds change. */
  private record Kept(Bounds bounds, Set<Face> walls) {}

  public CellWalls(World world) {
    this.world = world;
  }

  /** The faces that look walled — empty if either corner of the box is
   *  unloaded. Faces of a box less than three blocks deep are never walls.
   *  Reads the world on every call ({@link #remember} caches). */
  public List<Face> walls(Bounds b) {
    if (!world.isLoaded(b.min()) || !world.isLoaded(b.max())) return List.of();
    List<Face> walls = new ArrayList<>();
    for (Face face : Face.values()) {
      // The depth floor stops a box one or two blocks thick from reading planes that make up the
      // whole box as walls. Example: a WEST plane of 4 by 5 blocks needs 12 solid blocks to reach
      // 0.6.
      if (face.depth(b) >= 3 && solidShare(b, face) >= WALL_SHARE) walls.add(face);
    }
    return walls;
  }

  /** Whether the box has at least {@link #LOOKS_WALLED} walls. */
  public boolean looksWalled(Bounds b) {
    return walls(b).size() >= LOOKS_WALLED;
  }

  /** Whether a block sits inside {@code ref}'s box and on one of its
   *  remembered walls. */
  public boolean inWall(HallService.CellRef ref, Position block) {
    Optional<Bounds> bounds = ref.cell().bounds();
    if (bounds.isEmpty() || !bounds.get().contains(block)) return false;
    for (Face face : remember(ref)) {
      if (face.holds(bounds.get(), block)) return true;
    }
    return false;
  }

  /** This cell's walls, re-read only when its bounds change; a wall changed
   *  in place with the bounds unchanged is not noticed until
   *  {@link #forget}. */
  public Set<Face> remember(HallService.CellRef ref) {
    Optional<Bounds> bounds = ref.cell().bounds();
    if (bounds.isEmpty()) return Set.of(); // no box — nothing to gate
    Kept known = kept.get(ref.key());
    // A missing entry or changed bounds triggers a fresh read. The reading is stored only when
    // both corners are loaded, so an unloaded cell is retried on the next call instead of being
    // cached as wall-less.
    if (known == null || !known.bounds().equals(bounds.get())) {
      if (!world.isLoaded(bounds.get().min()) || !world.isLoaded(bounds.get().max())) {
        return Set.of(); // unloaded chunks can't be read
      }
      // Set.copyOf stores an unmodifiable snapshot, so callers of remember can't alter the cache.
      known = new Kept(bounds.get(), Set.copyOf(walls(bounds.get())));
      kept.put(ref.key(), known);
    }
    return known.walls();
  }

  /** Erases {@link #remember}'s whole cache. */
  public void forget() {
    kept.clear();
  }

  /** The faces' ids, comma-joined in the given order. */
  public static String names(List<Face> faces) {
    return String.join(", ", faces.stream().map(Face::id).toList());
  }

  /** The box with every face in {@code faces} pushed {@code n} blocks
   *  inward, in face order. */
  public static Bounds shrunk(Bounds b, Set<Face> faces, int n) {
    Bounds next = b;
    // EnumSet iterates in declaration order, FLOOR through EAST. Each face moves a different
    // coordinate, so the final box doesn't depend on the order.
    for (Face face : faces.isEmpty() ? EnumSet.noneOf(Face.class) : EnumSet.copyOf(faces)) next = face.shrunk(next, n);
    return next;
  }

  private double solidShare(Bounds b, Face face) {
    int solid = 0;
    int all = 0;
    // Each axis spans min..max except the face's own axis, which is pinned to that face's
    // coordinate, so the loops visit exactly one plane; e.g. FLOOR pins y to minY.
    int x0 = face == Face.EAST ? b.maxX() : b.minX();
    int x1 = face == Face.WEST ? b.minX() : b.maxX();
    int y0 = face == Face.ROOF ? b.maxY() : b.minY();
    int y1 = face == Face.FLOOR ? b.minY() : b.maxY();
    int z0 = face == Face.SOUTH ? b.maxZ() : b.minZ();
    int z1 = face == Face.NORTH ? b.minZ() : b.maxZ();
    for (int x = x0; x <= x1; x++) {
      for (int y = y0; y <= y1; y++) {
        for (int z = z0; z <= z1; z++) {
          all++;
          if (world.block(Position.of(b.dimension(), x, y, z)).solid()) solid++;
        }
      }
    }
    // Guarded so an empty range yields 0.0 instead of NaN.
    return all == 0 ? 0.0 : (double) solid / all;
  }
}
