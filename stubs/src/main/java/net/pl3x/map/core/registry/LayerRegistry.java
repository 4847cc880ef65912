// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import net.pl3x.map.core.markers.layer.Layer;

public final class LayerRegistry {
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    public synchronized boolean has(String key) {
        return layers.containsKey(key);
    }

    public synchronized void unregister(String key) {
        layers.remove(key);
    }

    public synchronized void register(String key, Layer layer) {
        if (layers.putIfAbsent(key, layer) != null) throw new IllegalStateException(key + " is already registered");
    }

    public synchronized Map<String, Layer> entries() {
        return Map.copyOf(layers);
    }
}
