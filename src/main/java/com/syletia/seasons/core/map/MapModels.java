/*
 * Builds a map model from a configuration snapshot and optional season state: first point markers
 * (season spawns, next-season spawn candidates, a Hall marker and museums), then areas for
 * in-force zones and drafts, then waypoint sets. Each zone's set-algebra shape is flattened by
 * pieces() into drawable slices, and shapes() turns each slice into an area with holes for
 * difference cuts, exemptions and Hall boxes. The geometry helpers (corners, holdsPoint, insideOf,
 * meet, overlaps, holds) decide which cutouts the outline can hold; a cutout that fails them is
 * left out of the drawing. Inclusive block bounds become exclusive outline edges by adding 1 to
 * the maximum.
 */
package com.syletia.seasons.core.map;

import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.World;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.ZoneShape;
import com.syletia.seasons.core.zone.Zones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Assembles a {@link MapModel} from the configuration and season state: spawn
 * points, Hall landmarks, museums, zones in force, draft zones and waypoint
 * sets, each labelled through the message file.
 */
public final class MapModels {

  private MapModels() {}

  /** The model without draft zones. */
  public static MapModel build(
      ConfigSnapshot snapshot,
      Optional<SeasonState> state,
      List<Zones.InForce> zones,
      Function<Zone, String> until,
      World world) {
    // Delegates with an empty draft list, so the result matches the six-argument form given no
    // drafts.
    return build(snapshot, state, zones, List.of(), until, world);
  }

  /**
   * @param drafts zones not yet in force, drawn in the draft style.
   */
  public static MapModel build(
      ConfigSnapshot snapshot,
      Optional<SeasonState> state,
      List<Zones.InForce> zones,
      List<Zone> drafts,
      Function<Zone, String> until,
      World world) {
    Messages messages = snapshot.messages();

    // Points are appended in a fixed order (spawns, candidates, Hall, museums), and that list
    // order is kept in the model.
    List<MapModel.Point> points = new ArrayList<>();
    // Without a season state no spawn or candidate points are added; the Hall and museum points
    // still are.
    state.ifPresent(current -> {
      bySeason(snapshot.seasons()).forEach(file -> {
        // Only seasons up to and including the current one that define a spawn; with current
        // season 3 and files 1 to 4 each having a spawn, bySeason's ascending order yields
        // spawn-1, spawn-2, spawn-3.
        if (file.season() <= current.season() && file.spawn().isPresent()) {
          points.add(new MapModel.Point(
              "spawn-" + file.season(),
              messages.text("map.spawn", "season", Integer.toString(file.season())),
              middle(file.spawn().get())));
        }
      });
      // Candidates come only from the file for the season after the current one; hyphens become
      // spaces in the label, while the id keeps the raw name.
      snapshot.season(current.season() + 1).ifPresent(next -> next.spawnCandidates()
          .forEach((name, at) -> points.add(new MapModel.Point(
              "candidate-" + name,
              messages.text("map.candidate", "name", name.replace('-', ' ')),
              middle(at)))));
    });
    // A configured Hall spawn wins; otherwise hall() derives a spot from season galleries, and if
    // both are empty no Hall point is added.
    snapshot.hall().spawn().map(MapModels::middle)
        .or(() -> hall(snapshot.allGalleries()))
        .ifPresent(at -> points.add(new MapModel.Point("hall", messages.text("map.hall"), at)));
    for (Gallery gallery : snapshot.allGalleries()) {
      if (gallery.kind() == Gallery.Kind.MUSEUM) {
        // place() tries the entry, then the bounds centre; a museum with neither gets no point.
        place(gallery).ifPresent(at ->
            points.add(new MapModel.Point("museum-" + gallery.id(), messages.text("map.museum"), at)));
      }
    }

    // The Hall's hub and gallery bounds, cut out of zones as holes.
    List<Bounds> hallBoxes = new ArrayList<>();
    // Collected once and shared by every in-force zone; drafts are passed an empty list instead,
    // so they get no Hall holes.
    snapshot.hall().hub().ifPresent(hallBoxes::add);
    snapshot.allGalleries().forEach(g -> g.bounds().ifPresent(hallBoxes::add));

    List<MapModel.Area> areas = new ArrayList<>();
    for (Zones.InForce zone : zones) {
      // A zone whose current state is OFF contributes no areas.
      areas.addAll(areas(zone, until, world, messages, hallBoxes));
    }
    for (Zone draft : drafts) {
      areas.addAll(shapes("draft-" + draft.id(),
          messages.text("map.draft", "zone", draft.id().replace('-', ' ')),
          MapModel.Style.DRAFT, draft, world, List.of()));
    }

    List<MapModel.WaypointSet> sets = new ArrayList<>();
    // The set name serves as both id and label; each waypoint id comes from Waypoints.key of its
    // name.
    snapshot.waypoints().sets().forEach((set, waypoints) -> sets.add(new MapModel.WaypointSet(
        set,
        set,
        waypoints.stream().map(waypoint -> new MapModel.Point(
            Waypoints.key(waypoint.name()), waypoint.name(), middle(waypoint.at()))).toList())));

    return new MapModel(messages.text("map.set"), points, areas, sets);
  }

  private static List<SeasonFile> bySeason(Map<Integer, SeasonFile> seasons) {
    // Ascending by season number, so the result does not depend on the map's iteration order.
    return seasons.values().stream().sorted(Comparator.comparingInt(SeasonFile::season)).toList();
  }

  /** The newest season gallery with an entry, otherwise the newest season gallery. */
  private static Optional<Position> hall(Collection<Gallery> galleries) {
    // Season galleries only, newest season first.
    List<Gallery> seasons = galleries.stream()
        .filter(g -> g.kind() == Gallery.Kind.SEASON)
        .sorted(Comparator.comparingInt(Gallery::season).reversed())
        .toList();
    // With galleries for seasons 5 (no entry) and 4 (entry), season 4's entry is chosen; only when
    // none has an entry does the newest fall back to its bounds, and it stays empty if that
    // gallery has no bounds either.
    return seasons.stream().filter(g -> g.entry().isPresent()).findFirst().flatMap(MapModels::place)
        .or(() -> seasons.stream().findFirst().flatMap(MapModels::place));
  }

  private static Optional<Position> place(Gallery gallery) {
    if (gallery.entry().isPresent()) {
      return Optional.of(middle(gallery.entry().get()));
    }
    // Centre of inclusive bounds: minX 10 and maxX 19 give (10 + 19 + 1) / 2 = 15.0, halfway
    // between edges 10 and 20; Y is the floor of the bounds.
    return gallery.bounds().map(b -> Position.of(b.dimension(),
        (b.minX() + b.maxX() + 1) / 2.0, b.minY(), (b.minZ() + b.maxZ() + 1) / 2.0));
  }

  private static List<MapModel.Area> areas(
      Zones.InForce inForce,
      Function<Zone, String> until,
      World world,
      Messages messages,
      List<Bounds> hallBoxes) {
    Zone zone = inForce.zone();
    String name = zone.displayName();
    // OFF maps to empty, which the orElse below turns into an empty list.
    Optional<MapModel.Style> style = switch (inForce.now()) {
      case BLOCK -> Optional.of(MapModel.Style.LOCKED);
      case NO_BUILD -> Optional.of(MapModel.Style.NO_BUILD);
      case ANNOUNCE -> Optional.of(MapModel.Style.ANNOUNCE);
      case OFF -> Optional.empty();
    };
    return style.map(value -> {
      // The until text is computed only for LOCKED and ANNOUNCE labels; NO_BUILD never calls it.
      String label = switch (style.get()) {
        case LOCKED -> messages.text("map.locked", "zone", name, "until", until.apply(zone));
        case NO_BUILD -> messages.text("map.no-build", "zone", name);
        case ANNOUNCE -> messages.text("map.announce", "zone", name, "until", until.apply(zone));
        case DRAFT -> name; // drafts go through shapes() directly
      };
      return shapes("zone-" + zone.id(), label, style.get(), zone, world, hallBoxes);
    }).orElse(List.of());
  }

  /** One drawable footprint with its height band and the outlines cut out of it. */
  private record Piece(
      MapModel.Outline outline, double minY, double maxY, List<MapModel.Outline> without) {}

  /** Flatten a shape's set algebra into drawable slices, one area each. */
  private static List<MapModel.Area> shapes(
      String id, String label, MapModel.Style style, Zone zone, World world, List<Bounds> hallBoxes) {
    // Shapes without their own vertical limits fall back to the dimension's full height from the
    // world.
    List<Piece> pieces = pieces(
        zone.shape(), world.minHeight(zone.dimension()), world.maxHeight(zone.dimension()));
    List<MapModel.Area> areas = new ArrayList<>();
    for (int i = 0; i < pieces.size(); i++) {
      Piece piece = pieces.get(i);
      MapModel.Outline area = piece.outline();
      // Exemptions and Hall land become holes where the outline can hold them.
      List<MapModel.Outline> holes = new ArrayList<>(piece.without());
      for (ZoneShape.Box box : zone.exempt()) {
        MapModel.Outline.Rectangle hole =
            new MapModel.Outline.Rectangle(box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1);
        if (canBeHole(area, hole)) {
          holes.add(hole);
        }
      }
      // Unlike exemptions, a Hall box is dropped when it overlaps any difference cut already in
      // this slice, so the same land is not cut twice.
      for (Bounds box : hallBoxes) {
        Optional.of(box)
            // Only Hall boxes in this dimension that the shape reaches.
            .filter(b -> b.dimension().equals(zone.dimension())
                && zone.shape().reaches(b.minX(), b.minZ(), b.maxX(), b.maxZ()))
            // Inclusive block bounds to exclusive outline edges.
            .map(b -> new MapModel.Outline.Rectangle(b.minX(), b.minZ(), b.maxX() + 1, b.maxZ() + 1))
            .filter(hole -> canBeHole(area, hole))
            .filter(hole -> piece.without().stream().noneMatch(outline -> overlaps(outline, hole)))
            .ifPresent(holes::add);
      }
      areas.add(new MapModel.Area(
          // Slices count from 2 for a suffix: the first keeps the plain id.
          i == 0 ? id : id + "-" + (i + 1), label, zone.dimension(), area, holes, piece.minY(), piece.maxY(), style));
    }
    return areas;
  }

  /**
   * Returns slices whose maxY is exclusive; minY and maxY are the defaults for shapes without
   * their own band.
   */
  private static List<Piece> pieces(ZoneShape shape, double minY, double maxY) {
    return switch (shape) {
      case ZoneShape.Box box -> List.of(new Piece(new MapModel.Outline.Rectangle(
              box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1),
          box.minY(), box.maxY() + 1, List.of()));
      // Optional limits are inclusive blocks, so a present top gets 1 added to become an exclusive
      // edge.
      case ZoneShape.Cylinder c -> List.of(new Piece(new MapModel.Outline.Circle(c.centerX(), c.centerZ(), c.radius()),
          c.minY().isPresent() ? c.minY().getAsInt() : minY,
          c.maxY().isPresent() ? c.maxY().getAsInt() + 1 : maxY, List.of()));
      case ZoneShape.Polygon p -> List.of(new Piece(new MapModel.Outline.Polygon(p.corners().stream()
              .map(corner -> new MapModel.Outline.Corner(corner.x(), corner.z())).toList()),
          p.minY().isPresent() ? p.minY().getAsInt() : minY,
          p.maxY().isPresent() ? p.maxY().getAsInt() + 1 : maxY, List.of()));

      // Outside shapes draw as the ring beyond their boundary, over the full
      // height of the dimension.
      case ZoneShape.OutsideCircle o -> List.of(new Piece(MapModel.Outline.Beyond.around(
              new MapModel.Outline.Circle(o.centerX(), o.centerZ(), o.radius())), minY, maxY, List.of()));
      case ZoneShape.OutsideBox o -> List.of(new Piece(MapModel.Outline.Beyond.around(
              new MapModel.Outline.Rectangle(o.minX(), o.minZ(), o.maxX() + 1, o.maxZ() + 1)), minY, maxY, List.of()));
      // Height-only shapes have no footprint.
      case ZoneShape.YAbove ignored -> List.of();
      case ZoneShape.YBelow ignored -> List.of();
      // Pieces of each part are concatenated without merging, so overlapping parts draw as
      // separate areas.
      case ZoneShape.Union u -> u.of().stream()
          .flatMap(part -> pieces(part, minY, maxY).stream()).toList();
      case ZoneShape.Difference d -> {
        // Cuts are flattened once from every minus part and tested against each piece of every of
        // part.
        List<Piece> cuts = d.minus().stream()
            .flatMap(part -> pieces(part, minY, maxY).stream()).toList();
        // A cut becomes a hole only when it has no holes of its own, spans the
        // piece's whole height band, lies inside the piece and touches no
        // earlier hole.
        List<Piece> out = new ArrayList<>();
        for (ZoneShape part : d.of()) {
          for (Piece piece : pieces(part, minY, maxY)) {
            // Copies holes a nested difference already gave this piece, so they are kept and also
            // checked against new cuts.
            List<MapModel.Outline> without = new ArrayList<>(piece.without());
            for (Piece cut : cuts) {
              // Box 0..99 minus box 10..19, both over the full height: the cut has no holes,
              // covers the band, lies inside and meets nothing, so it becomes a hole; a cut
              // failing any test leaves this slice undrawn by it.
              if (cut.without().isEmpty()
                  && cut.minY() <= piece.minY() && cut.maxY() >= piece.maxY()
                  && insideOf(piece.outline(), cut.outline())
                  && without.stream().noneMatch(o -> meet(o, cut.outline()))) {
                without.add(cut.outline());
              }
            }
            out.add(new Piece(piece.outline(), piece.minY(), piece.maxY(), without));
          }
        }
        yield out;
      }
    };
  }

  /** The outline's corners; circles are approximated, unbounded rings have none. */
  private static List<MapModel.Outline.Corner> corners(MapModel.Outline outline) {
    return switch (outline) {
      case MapModel.Outline.Rectangle r -> List.of(
          new MapModel.Outline.Corner(r.minX(), r.minZ()),
          new MapModel.Outline.Corner(r.maxX(), r.minZ()),
          new MapModel.Outline.Corner(r.maxX(), r.maxZ()),
          new MapModel.Outline.Corner(r.minX(), r.maxZ()));
      case MapModel.Outline.Circle c -> {
        List<MapModel.Outline.Corner> around = new ArrayList<>();
        // 48 corners at 7.5 degree steps; corner 0, at angle 0, is (centerX + radius, centerZ).
        for (int i = 0; i < CIRCLE_POINTS; i++) {
          double angle = 2 * Math.PI * i / CIRCLE_POINTS;
          around.add(new MapModel.Outline.Corner(
              c.centerX() + c.radius() * Math.cos(angle),
              c.centerZ() + c.radius() * Math.sin(angle)));
        }
        yield around;
      }
      case MapModel.Outline.Polygon p -> p.corners();
      // With no corners, insideOf always rejects a ring as the inner outline and meet tests only
      // the other outline's corners against it.
      case MapModel.Outline.Beyond b -> List.of();
    };
  }

  /** Number of corners used to approximate a circle. */
  private static final int CIRCLE_POINTS = 48;

  /**
   * Whether every corner and edge midpoint of {@code inner} lies in
   * {@code outer}; never for an unbounded outer or a cornerless inner.
   */
  private static boolean insideOf(MapModel.Outline outer, MapModel.Outline inner) {
    List<MapModel.Outline.Corner> corners = corners(inner);
    // A ring has no finite extent to contain anything.
    if (corners.isEmpty() || outer instanceof MapModel.Outline.Beyond) {
      return false;
    }
    // j trails i and starts at the last corner, so the first pass covers the closing edge from
    // last corner to first.
    for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
      MapModel.Outline.Corner a = corners.get(i);
      MapModel.Outline.Corner b = corners.get(j);
      // Corners and edge midpoints: a polygon can notch in between corners.
      if (!holdsPoint(outer, a.x(), a.z())
          || !holdsPoint(outer, (a.x() + b.x()) / 2, (a.z() + b.z()) / 2)) {
        return false;
      }
    }
    return true;
  }

  /** Whether a corner of either outline lies inside the other. */
  private static boolean meet(MapModel.Outline a, MapModel.Outline b) {
    // Only corners are tested; edges are not intersected with each other.
    return corners(a).stream().anyMatch(c -> holdsPoint(b, c.x(), c.z()))
        || corners(b).stream().anyMatch(c -> holdsPoint(a, c.x(), c.z()));
  }

  /** Point membership; polygons by ray casting. */
  private static boolean holdsPoint(MapModel.Outline outline, double x, double z) {
    return switch (outline) {
      // Edges are inclusive, so points on the boundary count as inside.
      case MapModel.Outline.Rectangle r ->
          x >= r.minX() && x <= r.maxX() && z >= r.minZ() && z <= r.maxZ();
      case MapModel.Outline.Circle c ->
          Math.hypot(x - c.centerX(), z - c.centerZ()) <= c.radius();
      case MapModel.Outline.Polygon p -> {
        boolean inside = false;
        List<MapModel.Outline.Corner> corners = p.corners();
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
          MapModel.Outline.Corner a = corners.get(i);
          MapModel.Outline.Corner b = corners.get(j);
          // Toggles for each edge that straddles the line through z and crosses it to the right of
          // x; the straddle test ensures a.z differs from b.z, so the division never divides by
          // zero.
          if ((a.z() > z) != (b.z() > z)
              && x < (b.x() - a.x()) * (z - a.z()) / (b.z() - a.z()) + a.x()) {
            inside = !inside;
          }
        }
        yield inside;
      }
      case MapModel.Outline.Beyond b ->
          holdsPoint(b.outer(), x, z) && !holdsPoint(b.inside(), x, z);
    };
  }

  private static boolean canBeHole(MapModel.Outline outline, MapModel.Outline.Rectangle hole) {
    // A bounded outline's hole must lie inside it.
    if (!(outline instanceof MapModel.Outline.Beyond)) {
      return holds(outline, hole);
    }
    // A ring's hole must clear the inner outline and lie within the outer one.
    return !(outline instanceof MapModel.Outline.Beyond b)
        || (!overlaps(b.inside(), hole) && holds(b.outer(), hole));
  }

  private static boolean overlaps(MapModel.Outline outline, MapModel.Outline.Rectangle r) {
    return switch (outline) {
      case MapModel.Outline.Circle c -> {
        // Nearest point of the rectangle to the centre.
        double cx = Math.clamp(c.centerX(), r.minX(), r.maxX());
        double cz = Math.clamp(c.centerZ(), r.minZ(), r.maxZ());
        yield Math.hypot(cx - c.centerX(), cz - c.centerZ()) < c.radius();
      }
      // Strict: rectangles sharing only an edge do not overlap.
      case MapModel.Outline.Rectangle o ->
          r.maxX() > o.minX() && r.minX() < o.maxX() && r.maxZ() > o.minZ() && r.minZ() < o.maxZ();
      // Delegates to the corner test in meet.
      case MapModel.Outline.Polygon p -> meet(outline, r);
      // An unbounded ring reaches everywhere.
      case MapModel.Outline.Beyond b -> true;
    };
  }

  /** Whether the outline fully contains the rectangle. */
  private static boolean holds(MapModel.Outline outline, MapModel.Outline.Rectangle r) {
    return switch (outline) {
      case MapModel.Outline.Circle c -> {
        // The farthest corner decides containment: centre (0,0), radius 10 and rectangle 0..6 by
        // 0..8 give dx 6, dz 8, hypot 10, which is held.
        double dx = Math.max(Math.abs(r.minX() - c.centerX()), Math.abs(r.maxX() - c.centerX()));
        double dz = Math.max(Math.abs(r.minZ() - c.centerZ()), Math.abs(r.maxZ() - c.centerZ()));
        yield Math.hypot(dx, dz) <= c.radius();
      }
      case MapModel.Outline.Rectangle o ->
          r.minX() >= o.minX() && r.maxX() <= o.maxX() && r.minZ() >= o.minZ() && r.maxZ() <= o.maxZ();
      case MapModel.Outline.Polygon p -> insideOf(outline, r);
      // A ring is never taken to contain a rectangle.
      case MapModel.Outline.Beyond b -> false;
    };
  }

  /** The centre of the block at {@code at}. */
  private static Position middle(Position at) {
    // Only X and Z are centred; Y stays the block's floor.
    return Position.of(at.dimension(), at.blockX() + 0.5, at.blockY(), at.blockZ() + 0.5);
  }
}
