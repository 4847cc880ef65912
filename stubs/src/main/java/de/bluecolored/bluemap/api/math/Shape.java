// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector2d;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Shape {
    private final List<Vector2d> points;

    public Shape(Collection<Vector2d> points) {
        // This stub checks no minimum point count, while BlueMap's Shape rejects fewer than three
        // points.
        this.points = List.copyOf(points);
    }

    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(List.of(new Vector2d(x1, z1), new Vector2d(x2, z1), new Vector2d(x2, z2), new Vector2d(x1, z2)));
    }

    public static Shape createCircle(double x, double z, double radius, int points) {
        List<Vector2d> ring = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            ring.add(new Vector2d(x + radius * Math.cos(a), z + radius * Math.sin(a)));
        }
        return new Shape(ring);
    }

    public List<Vector2d> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return points.size() + " points";
    }
}
