package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;

/**
 * Whether a position lies inside the Hall's territory.
 */
@FunctionalInterface
public interface HallBounds {

    boolean contains(Position position);

    /** Nothing is the Hall. */
    static HallBounds none() {
        return position -> false;
    }
}
