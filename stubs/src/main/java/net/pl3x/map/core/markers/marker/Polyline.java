// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers.marker;

import java.util.List;
import net.pl3x.map.core.markers.Point;

public record Polyline(String key, List<Point> points) {
    public static Polyline of(String key, List<Point> points) {
        return new Polyline(key, List.copyOf(points));
    }
}
