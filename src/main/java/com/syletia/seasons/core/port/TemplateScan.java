package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Optional;

/** What a structure template holds: its size, blocks and entities. */
public record TemplateScan(
    int sizeX,
    int sizeY,
    int sizeZ,
    List<TemplateScan.Block> blocks,
    List<TemplateScan.Entity> entities
) {
    public TemplateScan {
        blocks = List.copyOf(blocks);
        entities = List.copyOf(entities);
    }

    /** A block of the template, with its item count and an optional marker. */
    public record Block(
        int x, int y, int z, String type, int items, Optional<String> marker,
        /** whether this block is a structure block */
        boolean structureBlock) {
    }

    public record Entity(String type, int items) {
    }
}
