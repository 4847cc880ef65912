// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers;

public record Point(double x, double z) {
    public static Point of(double x, double z) {
        return new Point(x, z);
    }
}
