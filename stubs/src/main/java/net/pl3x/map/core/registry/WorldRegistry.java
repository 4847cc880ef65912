// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import net.pl3x.map.core.world.World;

public final class WorldRegistry {
    private final Map<String, World> worlds = new LinkedHashMap<>();

    public synchronized void register(World world) {
        worlds.put(world.getName(), world);
    }

    public synchronized World get(String name) {
        return worlds.get(name);
    }

    public synchronized Map<String, World> entries() {
        return Map.copyOf(worlds);
    }
}
