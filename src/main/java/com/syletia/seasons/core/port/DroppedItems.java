/*
 * Port that lists items lying on the ground and lets the core take one back, or lock one in place,
 * by the id that all() reports.
 */
package com.syletia.seasons.core.port;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Items lying on the ground, which only the port can see. */
public interface DroppedItems {

    /** Sees no dropped items at all. */
    DroppedItems NONE = new DroppedItems() {
        // Null object: it sees nothing, so take always comes back empty and lock does nothing.
        @Override public List<Dropped> all() { return List.of(); }
        @Override public java.util.Optional<NeutralItem> take(UUID item) { return java.util.Optional.empty(); }
        @Override public void lock(UUID item) { }
    };

    /** What is lying about. */
    List<Dropped> all();

    /** Takes one back, removing it from the world. */
    java.util.Optional<NeutralItem> take(UUID id);

    /** Locks one in place. */
    void lock(UUID id);

    /**
     * One ground item: the id that take and lock accept, the PlayerId recorded against it, the
     * item, its position, a fresh flag, and how long it has been lying there.
     */
    record Dropped(UUID id, PlayerId by, NeutralItem item, Position at, boolean fresh, java.time.Duration lying) { }
}
