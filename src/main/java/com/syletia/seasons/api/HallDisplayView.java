/*
 * Groups hall image areas and displays into two unmodifiable lists, with NONE as the shared
 * instance where both are empty. Areas and displays reuse HallPlan.Area rectangles, which are
 * optional when no placement is given.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;

/** Display descriptions for the hall: named image areas and displays. */
public record HallDisplayView(List<Area> areas, List<Display> displays) {

    /**
     * A null list or a null element throws NullPointerException.
     */
    public HallDisplayView {
        areas = List.copyOf(areas);
        displays = List.copyOf(displays);
    }

    /** No displays. */
    public static final HallDisplayView NONE = new HallDisplayView(List.of(), List.of());

    /** An image area named in display configuration. */
    public record Area(String id, Optional<HallPlan.Area> area) {}

    /** One display in the hall. */
    public record Display(String id, String kind, Optional<String> measure, String span, String box,
                          Optional<HallPlan.Area> at, String visit) {}
}
