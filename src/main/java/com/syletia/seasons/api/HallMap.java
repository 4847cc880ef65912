/*
 * Gives the optional hub rectangle and every gallery. Each gallery is tied to a HallPlan.Wing and
 * carries a season only when it has one.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/** The hall map: the hub's placement and every gallery. */
public record HallMap(Optional<HallPlan.Area> hub, List<Gallery> galleries) {

    public HallMap {
        galleries = List.copyOf(galleries);
    }

    /** One gallery: its kind, its season when it has one, and its wing. */
    public record Gallery(String kind, OptionalInt season, HallPlan.Wing wing) {}
}
