// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new ArrayList<>(), DISABLE = new ArrayList<>();
    private static BlueMapAPI instance;

    private final Map<Object, BlueMapWorld> worlds;
    private final RenderManager renderManager = new RenderManager();
    private final WebApp webApp;

    public BlueMapAPI(Map<Object, BlueMapWorld> worlds, Path webRoot) {
        this.worlds = worlds;
        this.webApp = new WebApp(webRoot);
    }

    /** Called by the stand-in server when it reports BlueMap installed. */
    public static synchronized void enable(BlueMapAPI api) {
        instance = api;
        List.copyOf(ENABLE).forEach(listener -> listener.accept(api));
    }

    public static synchronized Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE.add(listener);
        if (instance != null) listener.accept(instance);
    }

    /**
     * Listeners kept here are never called, since this stub has no disable step, whereas BlueMap
     * runs them before it unloads.
     */
    public static synchronized void onDisable(Consumer<BlueMapAPI> listener) {
        DISABLE.add(listener);
    }

    public static synchronized boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return ENABLE.remove(listener) | DISABLE.remove(listener);
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }

    public Collection<BlueMapMap> getMaps() {
        return worlds.values().stream().flatMap(w -> w.getMaps().stream()).toList();
    }

    public RenderManager getRenderManager() {
        return renderManager;
    }

    public WebApp getWebApp() {
        return webApp;
    }
}
