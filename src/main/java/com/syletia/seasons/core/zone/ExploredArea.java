/*
 * Turns a world's region folder into a zone shape. regions lists the regions that have non-empty
 * files, joined keeps the cluster reachable from the region nearest the origin, and circle or
 * outline wraps the chosen regions in a cylinder or a polygon. Both shapes start from the convex
 * hull of region corners in block coordinates: outline inflates the corners by the margin, while
 * circle adds the margin to its radius. Every method is static and keeps no state.
 */
package com.syletia.seasons.core.zone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Where explorers have been, read from the region files: Minecraft writes a region file only for
 * chunks that exist, so the region folder maps what has been generated.
 */
public final class ExploredArea {

  /** A region's side in blocks. */
  public static final int REGION = 32 * 16;

  /** The file names Minecraft writes regions under: {@code r.<x>.<z>.mca}. */
  private static final Pattern NAME = Pattern.compile("r\\.(-?\\d{1,7})\\.(-?\\d{1,7})\\.mca");

  /** How many regions apart two regions may be and still count as joined. */
  private static final int GAP = 2;

  /** A region's grid coordinates. */
  public record Region(int x, int z) {

    /** Its middle block. */
    public int middleX() {
      // Region (-1, 0) has middleX -512 + 256 = -256.
      return x * REGION + REGION / 2;
    }

    public int middleZ() {
      return z * REGION + REGION / 2;
    }
  }

  private ExploredArea() {}

  /**
   * The regions a world has non-empty files for. A missing folder is no regions, not an error.
   */
  public static Set<Region> regions(Path folder) throws IOException {
    Set<Region> found = new HashSet<>();
    if (!Files.isDirectory(folder)) {
      return found;
    }
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Matcher name = NAME.matcher(file.getFileName().toString());
        // Empty files are skipped, so a region whose file exists but holds nothing does not count.
        if (name.matches() && Files.size(file) > 0) {
          // The pattern allows at most seven digits, so parseInt cannot fail here.
          found.add(new Region(Integer.parseInt(name.group(1)), Integer.parseInt(name.group(2))));
        }
      }
    }
    return found;
  }

  /**
   * The regions reachable from the middle-most one through regions at most {@code GAP} apart,
   * diagonals included.
   *
   * <p>Ordered ties make the result deterministic whatever order the files were listed in.
   */
  public static Set<Region> joined(Set<Region> regions) {
    // The start is the region whose middle lies nearest block 0,0; equal distances fall to the
    // lower x, then the lower z.
    Optional<Region> start =
        regions.stream()
            .min(
                Comparator.comparingDouble((Region r) -> Math.hypot(r.middleX(), r.middleZ()))
                    .thenComparingInt(Region::x)
                    .thenComparingInt(Region::z));
    Set<Region> reached = new HashSet<>();
    if (start.isEmpty()) {
      return reached;
    }
    Deque<Region> todo = new ArrayDeque<>();
    todo.add(start.get());
    reached.add(start.get());
    while (!todo.isEmpty()) {
      Region from = todo.poll();
      // Checks the 5 by 5 block of regions around each one, so regions with one missing region
      // between them still join: (0,0) reaches (2,0) but not (3,0) directly.
      for (int dx = -GAP; dx <= GAP; dx++) {
        for (int dz = -GAP; dz <= GAP; dz++) {
          Region next = new Region(from.x() + dx, from.z() + dz);
          // add returns false for a region already reached, so each region is queued once and the
          // search ends.
          if (regions.contains(next) && reached.add(next)) {
            todo.add(next);
          }
        }
      }
    }
    return reached;
  }

  /**
   * The whole explored area as one circle around the middle of the regions' bounds, grown by the
   * margin.
   */
  public static Optional<ZoneShape> circle(Set<Region> regions, int margin) {
    if (regions.isEmpty()) {
      return Optional.empty();
    }
    List<ZoneShape.Corner> hull = hull(regions, 0);
    double minX = hull.stream().mapToDouble(ZoneShape.Corner::x).min().orElseThrow();
    double maxX = hull.stream().mapToDouble(ZoneShape.Corner::x).max().orElseThrow();
    double minZ = hull.stream().mapToDouble(ZoneShape.Corner::z).min().orElseThrow();
    double maxZ = hull.stream().mapToDouble(ZoneShape.Corner::z).max().orElseThrow();
    // The centre is rounded to a whole block, and the radius is then measured from that rounded
    // point.
    double x = Math.rint((minX + maxX) / 2);
    double z = Math.rint((minZ + maxZ) / 2);
    // The farthest point of a convex hull from any centre is one of its corners, so this radius
    // covers every region; one region at (0,0) gives centre 256,256 and radius about 362.04, then
    // ceil(362.04 + margin).
    double radius = hull.stream().mapToDouble(c -> Math.hypot(c.x() - x, c.z() - z)).max().orElseThrow();
    return Optional.of(new ZoneShape.Cylinder(x, z, Math.ceil(radius + margin), OptionalInt.empty(), OptionalInt.empty()));
  }

  /**
   * The convex hull of the regions, inflated by the margin, with at most 64 corners.
   */
  public static Optional<ZoneShape> outline(Set<Region> regions, int margin) {
    if (regions.isEmpty()) {
      return Optional.empty();
    }
    // Past 64 corners, drop the corner whose removal loses the least area
    List<ZoneShape.Corner> hull = new ArrayList<>(hull(regions, margin));
    while (hull.size() > 64) {
      int least = 0;
      double cost = Double.POSITIVE_INFINITY;
      for (int i = 0; i < hull.size(); i++) {
        ZoneShape.Corner a = hull.get((i + hull.size() - 1) % hull.size());
        ZoneShape.Corner b = hull.get(i);
        ZoneShape.Corner c = hull.get((i + 1) % hull.size());
        // The triangle a, b, c is what removing b cuts off; its doubled area ranks corners the
        // same way as the true area, and ties keep the lowest index.
        double area = Math.abs(turn(a, b, c));
        if (area < cost) {
          cost = area;
          least = i;
        }
      }
      hull.remove(least);
    }
    return Optional.of(new ZoneShape.Polygon(hull, OptionalInt.empty(), OptionalInt.empty()));
  }

  /** The convex hull of every region's four corners, grown by the margin. */
  private static List<ZoneShape.Corner> hull(Set<Region> regions, int margin) {
    List<ZoneShape.Corner> points = new ArrayList<>();
    for (Region r : regions) {
      // Each region spans x*512 to x*512+512, and the margin pushes both sides out: region 0 with
      // margin 16 spans -16 to 528.
      double x0 = r.x() * (double) REGION - margin;
      double z0 = r.z() * (double) REGION - margin;
      double x1 = x0 + REGION + 2.0 * margin;
      double z1 = z0 + REGION + 2.0 * margin;
      points.add(new ZoneShape.Corner(x0, z0));
      points.add(new ZoneShape.Corner(x1, z0));
      points.add(new ZoneShape.Corner(x0, z1));
      points.add(new ZoneShape.Corner(x1, z1));
    }
    points.sort(Comparator.comparingDouble(ZoneShape.Corner::x).thenComparingDouble(ZoneShape.Corner::z));

    List<ZoneShape.Corner> hull = new ArrayList<>();
    // Pass one walks the sorted points for one chain and pass two walks them reversed for the
    // other; start keeps the second pass from popping corners the first pass settled.
    for (int pass = 0; pass < 2; pass++) {
      int start = hull.size();
      for (ZoneShape.Corner point : points) {
        // A zero or clockwise turn drops the middle point, so collinear corners and repeated ones,
        // such as corners shared by neighbouring regions, are dropped.
        while (hull.size() >= start + 2
            && turn(hull.get(hull.size() - 2), hull.getLast(), point) <= 0) {
          hull.removeLast();
        }
        hull.add(point);
      }
      // Each chain's last point is the other chain's first, so it is dropped to avoid listing it
      // twice.
      hull.removeLast();
      points = points.reversed();
    }
    return hull;
  }

  /** Twice the signed area of the triangle a, b, c: positive for a left turn. */
  private static double turn(ZoneShape.Corner a, ZoneShape.Corner b, ZoneShape.Corner c) {
    return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
  }
}
