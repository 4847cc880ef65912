// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

import java.util.LinkedHashMap;
import java.util.Map;
import xyz.jpenilla.squaremap.api.marker.Marker;

public final class SimpleLayerProvider implements LayerProvider {
    private final String label;
    /**
     * These flags are only stored, while in squaremap they decide whether the layer appears in the
     * web map's layer controls and whether it starts hidden.
     */
    private boolean showControls, defaultHidden;
    private final Map<Key, Marker> markers = new LinkedHashMap<>();

    private SimpleLayerProvider(String label) {
        this.label = label;
    }

    public static Builder builder(String label) {
        return new Builder(new SimpleLayerProvider(label));
    }

    public void addMarker(Key key, Marker marker) {
        markers.put(key, marker);
    }

    public Map<Key, Marker> markers() {
        return markers;
    }

    @Override
    public String toString() {
        return "'" + label + "' " + markers;
    }

    public static final class Builder {
        private final SimpleLayerProvider layer;

        Builder(SimpleLayerProvider layer) {
            this.layer = layer;
        }

        public Builder showControls(boolean show) {
            layer.showControls = show;
            return this;
        }

        public Builder defaultHidden(boolean hidden) {
            layer.defaultHidden = hidden;
            return this;
        }

        public SimpleLayerProvider build() {
            return layer;
        }
    }
}
