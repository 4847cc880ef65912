package com.syletia.seasons.core.port;

/**
 * An exact point in a dimension (its world key, such as {@code minecraft:overworld}), with the
 * facing of whoever stands there. Block coordinates are floored, so negatives round down.
 */
public record Position(String dimension, double x, double y, double z, float yaw, float pitch) {

    /** A point facing south and level. */
    public static Position of(String dimension, double x, double y, double z) {
        return new Position(dimension, x, y, z, 0F, 0F);
    }

    public int blockX() {
        return (int) Math.floor(x);
    }

    public int blockY() {
        return (int) Math.floor(y);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }
}
