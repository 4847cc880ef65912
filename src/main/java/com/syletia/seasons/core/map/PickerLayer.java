/*
 * Holds the picker's shapes in an immutable record, with every list copied. FlatMap draws the
 * patches as rectangles coloured by Kind, the lands as circles and the marks as points, all in the
 * overworld.
 */
package com.syletia.seasons.core.map;

import java.util.List;

/**
 * The picker's layer, in block co-ordinates: coloured patches, rings around lands, and marks.
 *
 * @param patches rectangles, each coloured by its {@linkplain Kind kind}
 */
public record PickerLayer(String label, List<Patch> patches, List<Ring> lands, List<Mark> marks) {

    public PickerLayer {
        patches = List.copyOf(patches);
        lands = List.copyOf(lands);
        marks = List.copyOf(marks);
    }

    /** What a patch is, which decides its colour. */
    public enum Kind {
        /**
         * Every constant needs a case in FlatMap.colour, whose switch has no default.
         */
        RED,
        NEAR,
        FAR,
        GOOD,
        PRUNE_GOING,
        PRUNE_KEPT
    }

    /** A rectangle of one kind. */
    public record Patch(Kind kind, double minX, double minZ, double maxX, double maxZ) {}

    /** A land, drawn as a circle. */
    public record Ring(String id, String label, double x, double z, double radius) {}

    /** A single marked spot; {@code pin} picks its colour. */
    public record Mark(String id, String label, double x, double z, boolean pin) {}
}
