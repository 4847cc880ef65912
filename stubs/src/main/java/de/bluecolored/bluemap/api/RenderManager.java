// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api;

import com.flowpowered.math.vector.Vector2i;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public final class RenderManager {
    /** How many region updates were asked for. */
    public final AtomicInteger scheduled = new AtomicInteger();

    public boolean scheduleMapUpdateTask(BlueMapMap map, Collection<Vector2i> regions, boolean force) {
        scheduled.addAndGet(regions.size());
        return true;
    }
}
