package com.syletia.seasons.core.port;

/**
 * A square border drawn only for one player.
 */
public record BorderSquare(double centerX, double centerZ, double size) {

    /** Whether a position lies inside the square, judged on x and z only. */
    public boolean holds(Position at) {
        double half = size / 2;
        return Math.abs(at.x() - centerX) <= half && Math.abs(at.z() - centerZ) <= half;
    }
}
