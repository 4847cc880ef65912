// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core;

import net.pl3x.map.core.registry.WorldRegistry;

public final class Pl3xMap {
    private static Pl3xMap instance;
    private final WorldRegistry worlds = new WorldRegistry();

    /** Called by the stand-in server when it reports Pl3xMap installed. */
    public static Pl3xMap start() {
        instance = new Pl3xMap();
        return instance;
    }

    public static Pl3xMap api() {
        if (instance == null) throw new IllegalStateException("Pl3xMap is not loaded");
        return instance;
    }

    public WorldRegistry getWorldRegistry() {
        return worlds;
    }
}
