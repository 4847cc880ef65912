// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

public record Point(double x, double z) {
    public static Point of(double x, double z) {
        return new Point(x, z);
    }
}
