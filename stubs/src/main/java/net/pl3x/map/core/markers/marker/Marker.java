// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers.marker;

import java.util.List;
import net.pl3x.map.core.markers.option.Options;

public abstract class Marker<T extends Marker<T>> {
    private final String key;
    private Options options;

    protected Marker(String key) {
        this.key = key;
    }

    public static Circle circle(String key, double x, double z, double radius) {
        return new Circle(key, x, z, radius);
    }

    public static Polygon polygon(String key, List<Polyline> lines) {
        return new Polygon(key, lines);
    }

    @SuppressWarnings("unchecked")
    public T setOptions(Options options) {
        this.options = options;
        return (T) this;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Only the key is printed, not position or options, so SimpleLayer.toString shows each marker
     * by its key alone.
     */
    @Override
    public String toString() {
        return key;
    }

    public static final class Circle extends Marker<Circle> {
        final double x, z, radius;

        Circle(String key, double x, double z, double radius) {
            super(key);
            this.x = x;
            this.z = z;
            this.radius = radius;
        }
    }

    public static final class Polygon extends Marker<Polygon> {
        final List<Polyline> lines;

        Polygon(String key, List<Polyline> lines) {
            super(key);
            this.lines = List.copyOf(lines);
        }
    }
}
