package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;

/** An inclusive box of blocks in one dimension. */
public record Bounds(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The box between two corners, passed in the order typed. */
    public static Bounds between(String dimension, int x1, int y1, int z1, int x2, int y2, int z2) {
        return new Bounds(dimension, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    public Position min() {
        return Position.of(dimension, minX, minY, minZ);
    }

    public Position max() {
        return Position.of(dimension, maxX, maxY, maxZ);
    }

    public boolean contains(Position at) {
        return at.dimension().equals(dimension) && between(at.blockX(), minX, maxX)
                && between(at.blockY(), minY, maxY) && between(at.blockZ(), minZ, maxZ);
    }

    /** Whether the other box lies wholly inside this one. */
    public boolean contains(Bounds other) {
        return other.dimension.equals(dimension) && other.minX >= minX && other.maxX <= maxX
                && other.minY >= minY && other.maxY <= maxY && other.minZ >= minZ && other.maxZ <= maxZ;
    }

    /** Whether the two boxes share at least one block. */
    public boolean overlaps(Bounds other) {
        return gaps(other) == 0;
    }

    /** Whether the boxes overlap or share a face, so one can be walked into from the other. */
    public boolean touches(Bounds other) {
        return gaps(other) <= 1;
    }

    /** The box grown by {@code n} blocks on every side. */
    public Bounds grown(int n) {
        return new Bounds(dimension, minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n);
    }

    public long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /** The size along x, y and z, such as {@code 5x3x4}. */
    public String size() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    public String describe() {
        return minX + " " + minY + " " + minZ + " to " + maxX + " " + maxY + " " + maxZ + " in " + dimension;
    }

    /** Every block of the box, x fastest, then z, then y. */
    public List<Position> blocks() {
        List<Position> blocks = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    blocks.add(Position.of(dimension, x, y, z));
                }
            }
        }
        return blocks;
    }

    private static boolean between(int v, int min, int max) {
        return v >= min && v <= max;
    }

    /** On how many axes the boxes sit side by side, or 3 when they are further apart. */
    private int gaps(Bounds other) {
        if (!other.dimension.equals(dimension)) {
            return 3;
        }
        int[] gaps = {gap(minX, maxX, other.minX, other.maxX), gap(minY, maxY, other.minY, other.maxY),
                gap(minZ, maxZ, other.minZ, other.maxZ)};
        int apart = 0;
        for (int g : gaps) {
            if (g > 1) {
                return 3;
            }
            apart += g;
        }
        return apart;
    }

    /** 0 when the ranges share a value, otherwise the step from one to the other. */
    private static int gap(int min, int max, int otherMin, int otherMax) {
        return Math.max(0, Math.max(otherMin - max, min - otherMax));
    }
}
