package com.syletia.seasons.core.port;

/** What a platform can do that another may not. */
public enum Capability {
    /** Player-shaped mannequin figures. */
    MANNEQUINS,
    /** A world border shown to one player alone, without moving the real one. */
    PER_PLAYER_WORLD_BORDER,
    /** Chunks may tick on different threads. */
    REGION_THREADING,
    /** Protection covers every way a protected block can be changed. */
    FULL_PROTECTION_COVERAGE,
    /** Cells can be moved. */
    CELL_MOVES,
    /** Typed statistic keys can be read: per-material mining and crafting, mob kills, pickups. */
    TYPED_STATISTICS,
}
