package com.syletia.seasons.core.player;

import com.syletia.seasons.core.port.Position;

import java.util.Optional;

/**
 * The furthest block one player placed in one season, measured from the season's spawn and from the world origin.
 *
 * @param fromSpawn  the furthest block from the season's spawn, if any
 * @param fromOrigin the furthest block from the world origin at {@code [0, 0]}, if any
 */
public record FurthestBlock(Optional<Best> fromSpawn, Optional<Best> fromOrigin) {
    /**
     * One placement and how far out it is.
     *
     * @param distance whole blocks, floored, measured from the block's centre
     * @param at       the placed block
     */
    public record Best(long distance, Position at) {}

    /** Nothing placed yet. */
    public static final FurthestBlock NONE = new FurthestBlock(Optional.empty(), Optional.empty());

    /** The dimension a furthest block is counted in. */
    public static final String OVERWORLD = "minecraft:overworld";

    /**
     * Records a placement, keeping whichever block is further out on each measure.
     *
     * <p>Distances are taken from the block's centre and floored to whole blocks.
     *
     * @param placed where they put it
     * @param spawn  the season's spawn in the overworld
     * @return the record with the further block on each measure
     */
    public FurthestBlock place(Position placed, Position spawn) {
        // Each measure is judged on its own: a block can be furthest from spawn without being furthest from the origin.
        Optional<Best> forSpawn = better(fromSpawn, placed, spawn.x(), spawn.z());
        Optional<Best> forOrigin = better(fromOrigin, placed, 0, 0);
        return new FurthestBlock(forSpawn, forOrigin);
    }

    private static Optional<Best> better(Optional<Best> current, Position placed, double fromX, double fromZ) {
        final var centreX = placed.blockX() + 0.5;
        final var centreZ = placed.blockZ() + 0.5;
        final var distance = (long) Math.floor(Math.hypot(centreX - fromX, centreZ - fromZ));
        if (current.isPresent() && current.get().distance() >= distance) return current;
        return Optional.of(new Best(distance, placed));
    }
}
