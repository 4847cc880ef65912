/*
 * Holds what the map is drawn from as immutable records: loose points, areas, and named sets of
 * waypoints. Each area has an outline, holes, a height range and a style. The compact constructors
 * copy every list, so a built model keeps the contents it was given. Outline is sealed over
 * circle, polygon, box and a band beyond another shape, so switches over it can be exhaustive
 * without a default. dimensions gathers every dimension id that the points, areas and waypoints
 * use.
 */
package com.syletia.seasons.core.map;

import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the map is drawn from: points, areas, and named sets of waypoints.
 */
public record MapModel(
        String label,
        List<Point> points,
        List<Area> areas,
        List<WaypointSet> waypointSets
) {
    /**
     * List.copyOf gives unmodifiable lists and throws on null entries, so record equality compares
     * the contents the model was built with.
     */
    public MapModel {
        points = List.copyOf(points);
        areas = List.copyOf(areas);
        waypointSets = List.copyOf(waypointSets);
    }

    /**
     * A single spot.
     *
     * @param label shown at this point
     */
    public record Point(String id, String label, Position at) {}

    /**
     * A region of the world.
     *
     * <p>Holes are outlines cut out of the region's outline.
     */
    public record Area(
            String id,
            String label,
            String dimension,
            Outline outline,
            List<Outline> holes,
            double minY,
            double maxY,
            Style style
    ) {
        public Area {
            holes = List.copyOf(holes);
        }
    }

    /**
     * A named group of points, kept apart from the model's own {@link #points}.
     *
     * @param label the label of the set
     */
    public record WaypointSet(String id, String label, List<Point> points) {
        public WaypointSet {
            points = List.copyOf(points);
        }
    }

    /** How an area is drawn. */
    public enum Style {
        LOCKED, NO_BUILD, ANNOUNCE, DRAFT
    }

    /** The shape of an area. */
    public sealed interface Outline {
        /** A circle around a centre. */
        record Circle(double centerX, double centerZ, double radius) implements Outline {}

        /** A polygon through its corners. */
        record Polygon(List<Corner> corners) implements Outline {
            public Polygon {
                corners = List.copyOf(corners);
            }
        }

        /** An axis-aligned box. */
        record Rectangle(double minX, double minZ, double maxX, double maxZ) implements Outline {}

        /**
         * A region that surrounds another rather than standing alone: the {@link #outer} shape
         * with the {@link #inside} cut out of it.
         */
        record Beyond(Outline inside, Outline outer) implements Outline {

            /** The least distance the band runs out past the inside. */
            public static final double MIN_REACH = 5000;

            /**
             * The band around {@code inside}, sized by {@link #reach} on each side of it.
             *
             * @throws IllegalArgumentException if {@code inside} is neither a circle nor a box
             */
            public static Beyond around(Outline inside) {
                // This switch only finds the half-size to grow from: a circle's radius, or half a
                // box's longer side. Polygon and Beyond throw here, so the second switch never
                // reaches its throwing cases; they are there because that switch must cover every
                // Outline.
                double reach = reach(switch (inside) {
                    case Circle c -> c.radius();
                    // A box 400 wide and 200 deep gives 200, so reach is max(400, 5000) = 5000.
                    case Rectangle r -> Math.max(r.maxX() - r.minX(), r.maxZ() - r.minZ()) / 2;
                    case Polygon ignored -> throw new IllegalArgumentException(
                            "A ring is beyond a circle or box");
                    case Beyond ringed -> throw new IllegalArgumentException(
                            "A ring is beyond a circle or box");
                });
                return switch (inside) {
                    // A circle of radius 3000 gets reach 6000, and therefore an outer circle of
                    // radius 9000 on the same centre; the inside circle is kept as given.
                    case Circle c -> new Beyond(c,
                            new Circle(c.centerX(), c.centerZ(), c.radius() + reach));
                    // The box grows by reach on all four sides, so a 0..400 by 0..200 box becomes
                    // -5000..5400 by -5000..5200.
                    case Rectangle r -> new Beyond(r, new Rectangle(
                            r.minX() - reach, r.minZ() - reach,
                            r.maxX() + reach, r.maxZ() + reach));
                    case Polygon ignored -> throw new IllegalArgumentException(
                            "A ring is beyond a circle or box");
                    case Beyond ringed -> throw new IllegalArgumentException(
                            "A ring is beyond a circle or box");
                };
            }

            /** On each side of the inside: twice its radius, or {@link #MIN_REACH}, whichever is more. */
            private static double reach(double radius) {
                // Any radius up to 2500 gives MIN_REACH, so small shapes all get the same band
                // width.
                return Math.max(radius * 2, MIN_REACH);
            }
        }

        /** One corner, in blocks. */
        record Corner(double x, double z) {}
    }

    /** The dimensions the model reaches, sorted. */
    public Set<String> dimensions() {
        // The TreeSet drops repeats and sorts ids in natural String order; waypoint points count
        // as well as the model's own points.
        var dimensions = new TreeSet<String>();
        points.forEach(p -> dimensions.add(p.at().dimension()));
        areas.forEach(a -> dimensions.add(a.dimension()));
        waypointSets.forEach(s -> s.points().forEach(p -> dimensions.add(p.at().dimension())));
        return dimensions;
    }
}
