// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.world;

import net.pl3x.map.core.registry.LayerRegistry;

public final class World {
    private final String name;
    private final LayerRegistry layers = new LayerRegistry();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LayerRegistry getLayerRegistry() {
        return layers;
    }
}
