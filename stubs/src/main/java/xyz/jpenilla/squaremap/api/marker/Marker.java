// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;
import xyz.jpenilla.squaremap.api.Point;

public abstract class Marker {
    private MarkerOptions options = MarkerOptions.builder().build();

    public static Circle circle(Point centre, double radius) {
        return new Circle(centre, radius);
    }

    public static Polygon polygon(List<Point> points, List<List<Point>> negativeSpace) {
        return new Polygon(points, negativeSpace);
    }

    public Marker markerOptions(MarkerOptions.Builder builder) {
        this.options = builder.build();
        return this;
    }

    public MarkerOptions options() {
        return options;
    }

    public static final class Circle extends Marker {
        final Point centre;
        final double radius;

        Circle(Point centre, double radius) {
            this.centre = centre;
            this.radius = radius;
        }

        @Override
        public String toString() {
            return "circle at " + centre.x() + " " + centre.z() + " r " + radius;
        }
    }

    public static final class Polygon extends Marker {
        final List<Point> points;
        final List<List<Point>> holes;

        Polygon(List<Point> points, List<List<Point>> holes) {
            // The point lists are copied at construction, so later changes to the caller's lists
            // do not show in the marker.
            this.points = List.copyOf(points);
            this.holes = List.copyOf(holes);
        }

        @Override
        public String toString() {
            return "polygon of " + points.size() + " points, " + holes.size() + " holes";
        }
    }
}
