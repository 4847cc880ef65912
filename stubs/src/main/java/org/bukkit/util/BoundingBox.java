// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.util;

/** An axis-aligned box; a point is inside when min &lt;= it &lt; max on every axis. */
public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinZ() { return minZ; }
    public double getMaxZ() { return maxZ; }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector at) { return contains(at.getX(), at.getY(), at.getZ()); }

    /** Grows every side by {@code by}. */
    public BoundingBox expand(double by) {
        minX -= by;
        minY -= by;
        minZ -= by;
        maxX += by;
        maxY += by;
        maxZ += by;
        return this;
    }
}
