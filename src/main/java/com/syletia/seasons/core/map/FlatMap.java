/*
 * Flattens a MapModel, and a picker layer when one is given, into one list of Shape records that a
 * two-dimensional map can draw without knowing the model's outline types. Points become shapes
 * with a position and no outline. Areas become an outer ring of corners with holes. The picker's
 * patches and lands become polygons in the overworld, and its marks become points. ring turns
 * every Outline into corners, and the colour overloads map each area style and patch kind to a
 * packed RGB value; every call builds a fresh list and shares no state.
 */
package com.syletia.seasons.core.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The map model, and an optional picker layer, flattened into shapes that a two-dimensional map
 * can draw.
 */
public final class FlatMap {

    /**
     * Every member is static, so no instance is ever made.
     */
    private FlatMap() {}

    /** The layer id of the model's points and areas. */
    public static final String LAYER = "seasons";

    /** The layer id of the picker's shapes. */
    public static final String PICKER = "seasons-picker";

    /** One corner of an outline, in block co-ordinates. */
    public record Corner(double x, double z) {}

    /**
     * A shape drawn over the flat map.
     *
     * <p>A point has no outline, only a position. Everything else is a polygon whose outer ring
     * may carry inner rings as holes.
     *
     * @param layer  {@value FlatMap#LAYER} for the model, {@value FlatMap#PICKER} for the picker,
     *               or the id of a waypoint set
     * @param point  present for a point, empty for a polygon
     */
    public record Shape(
            String id,
            String layer,
            String layerLabel,
            String dimension,
            Optional<Corner> point,
            List<Corner> outline,
            List<List<Corner>> holes,
            int rgb,
            String label
    ) {
        /**
         * The lists are copied so a Shape cannot change after it is made; List.copyOf also rejects
         * null corners, and holes becomes an unmodifiable list of unmodifiable rings.
         */
        public Shape {
            outline = List.copyOf(outline);
            holes = holes.stream().map(List::copyOf).toList();
        }
    }

    /**
     * All of it, flattened.
     *
     * <p>Shapes come out in the order they are added: the model's points, its areas, the
     * waypoint sets, and then the picker's patches, lands and marks.
     */
    public static List<Shape> of(MapModel model, Optional<PickerLayer> picker) {
        var out = new ArrayList<Shape>();

        for (var point : model.points()) {
            out.add(point(point.id(), LAYER, model.label(), point.at().dimension(),
                    point.at().x(), point.at().z(), 0x3C78D8, point.label()));
        }

        for (var area : model.areas()) {
            List<List<Corner>> holes = new ArrayList<>();
            List<Corner> outer;

            // A region beyond another is drawn as its outer ring with the inside cut out of it.
            if (area.outline() instanceof MapModel.Outline.Beyond beyond) {
                outer = ring(beyond.outer());
                // The cut-out inside becomes the first hole, ahead of the area's own holes, which
                // are added after it in both branches.
                holes.add(ring(beyond.inside()));
            } else {
                outer = ring(area.outline());
            }
            area.holes().forEach(hole -> holes.add(ring(hole)));

            // Areas carry no point, so the empty Optional marks them as polygons, and they take
            // the model's label as their layer label.
            out.add(new Shape(area.id(), LAYER, model.label(), area.dimension(),
                    Optional.empty(), outer, holes, colour(area.style()), area.label()));
        }

        for (var set : model.waypointSets()) {
            for (var point : set.points()) {
                // Waypoints go on a layer whose id is the set's id rather than LAYER, with the
                // set's label, so each set forms a layer of its own.
                out.add(point(point.id(), set.id(), set.label(), point.at().dimension(),
                        point.at().x(), point.at().z(), 0x9B59B6, point.label()));
            }
        }

        picker.ifPresent(layer -> {
            // The picker's shapes are always placed in the overworld.
            String overworld = "minecraft:overworld";
            // Patches have no id of their own, so they are numbered by their place in the list:
            // the first is patch-0 and the third is patch-2, and ids only stay the same while the
            // list order does.
            int n = 0;
            for (var patch : layer.patches()) {
                out.add(new Shape("patch-" + (n++), PICKER, layer.label(), overworld,
                        Optional.empty(), ring(new MapModel.Outline.Rectangle(
                                patch.minX(), patch.minZ(), patch.maxX(), patch.maxZ())),
                        List.of(), colour(patch.kind()), ""));
            }
            for (var land : layer.lands()) {
                // The land- and mark- prefixes keep these ids apart from the numbered patch ids on
                // the same layer.
                out.add(new Shape("land-" + land.id(), PICKER, layer.label(), overworld,
                        Optional.empty(), ring(new MapModel.Outline.Circle(
                                land.x(), land.z(), land.radius())), List.of(),
                        0xDC3232, land.label()));
            }
            for (var mark : layer.marks()) {
                // The pin flag only chooses between two colours; the id, label and position come
                // straight from the mark.
                out.add(point("mark-" + mark.id(), PICKER, layer.label(), overworld,
                        mark.x(), mark.z(), mark.pin() ? 0x46BE50 : 0x969696, mark.label()));
            }
        });

        return out;
    }

    private static Shape point(String id, String layer, String layerLabel, String dimension,
            double x, double z, int rgb, String label) {
        // A point's position is its only corner, and its outline and holes stay empty.
        return new Shape(id, layer, layerLabel, dimension, Optional.of(new Corner(x, z)),
                List.of(), List.of(), rgb, label);
    }

    /** An outline as a ring of corners; a region beyond another gives its outer ring. */
    public static List<Corner> ring(MapModel.Outline outline) {
        return switch (outline) {
            // Corners go round the box from (minX, minZ) through (maxX, minZ) and (maxX, maxZ) to
            // (minX, maxZ), and the first corner is not repeated to close the ring.
            case MapModel.Outline.Rectangle r -> List.of(
                    new Corner(r.minX(), r.minZ()), new Corner(r.maxX(), r.minZ()),
                    new Corner(r.maxX(), r.maxZ()), new Corner(r.minX(), r.maxZ()));
            case MapModel.Outline.Circle c -> {
                // One corner per four blocks of radius, kept between 16 and 96.
                int n = (int) Math.max(16, Math.min(96, c.radius() / 4));
                var corners = new ArrayList<Corner>();
                for (int i = 0; i < n; i++) {
                    // Angles step evenly from 0, so the first corner is at (centerX + radius,
                    // centerZ).
                    double a = 2 * Math.PI * i / n;
                    corners.add(new Corner(
                            c.centerX() + c.radius() * Math.cos(a),
                            c.centerZ() + c.radius() * Math.sin(a)));
                }
                yield corners;
            }
            case MapModel.Outline.Polygon p -> p.corners().stream()
                    .map(k -> new Corner(k.x(), k.z())).toList();
            // Only the outer ring comes back; of adds the inside as a hole, so a caller of ring
            // alone gets the band as a solid shape.
            case MapModel.Outline.Beyond b -> ring(b.outer());
        };
    }

    static int colour(MapModel.Style style) {
        // The switch has no default, so adding a Style with no case here stops the code compiling.
        return switch (style) {
            case LOCKED -> 0xDC3232;
            case NO_BUILD -> 0xEB961E;
            case ANNOUNCE -> 0xE6D23C;
            case DRAFT -> 0x5AA0FF;
        };
    }

    static int colour(PickerLayer.Kind kind) {
        // The same holds for Kind; RED shares its value with LOCKED and with lands, NEAR with
        // NO_BUILD, PRUNE_KEPT with ANNOUNCE, and GOOD with pinned marks.
        return switch (kind) {
            case RED -> 0xDC3232;
            case NEAR -> 0xEB961E;
            case FAR -> 0x9696A0;
            case GOOD -> 0x46BE50;
            case PRUNE_GOING -> 0x787878;
            case PRUNE_KEPT -> 0xE6D23C;
        };
    }
}
