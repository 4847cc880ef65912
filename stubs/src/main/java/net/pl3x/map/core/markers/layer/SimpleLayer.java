// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers.layer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.pl3x.map.core.markers.marker.Marker;

public final class SimpleLayer extends Layer {
    private final Supplier<String> label;
    private final List<Marker<?>> markers = new ArrayList<>();

    public SimpleLayer(String key, Supplier<String> label) {
        super(key);
        this.label = label;
    }

    public void addMarker(Marker<?> marker) {
        markers.add(marker);
    }

    public List<Marker<?>> markers() {
        return markers;
    }

    @Override
    public String toString() {
        return "'" + label.get() + "' " + markers;
    }
}
