/*
 * Lays out a season as wings of tiles, each wing a grid of width columns on x by depth rows on z.
 * The hub and each wing's region are optional rectangles, and the short constructors fill them
 * with Optional.empty().
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;

/** A season's hall plan: its wings and, optionally, the hub's placement. */
public record HallPlan(int season, List<Wing> wings, Optional<Area> hub) {

    public HallPlan {
        wings = List.copyOf(wings);
    }

    /** A plan without a hub placement. */
    public HallPlan(int season, List<Wing> wings) {
        // Delegates to the canonical constructor, so wings is still copied.
        this(season, wings, Optional.empty());
    }

    /**
     * @param width column count (x axis)
     * @param depth row count (z axis)
     * @param area this gallery's region, when known
     */
    public record Wing(String gallery, int width, int depth, List<Tile> cells, Optional<Area> area) {
        public Wing {
            cells = List.copyOf(cells);
        }

        /** A wing without region geometry. */
        public Wing(String gallery, int width, int depth, List<Tile> cells) {
            // Also runs the compact constructor, so cells is copied here too.
            this(gallery, width, depth, cells, Optional.empty());
        }
    }

    /** One tile of a wing and its owner, if any. */
    public record Tile(String cell, int x, int z, int width, int depth, Optional<PlayerName> owner) {}

    /** A rectangle in x/z coordinates. */
    public record Area(int x, int z, int width, int depth) {}
}
