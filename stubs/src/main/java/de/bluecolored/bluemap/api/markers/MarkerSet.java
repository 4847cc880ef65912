// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MarkerSet {
    private String label = "";
    /**
     * These two are only stored here; no getters read them back, unlike BlueMap's isToggleable and
     * isDefaultHidden.
     */
    private boolean toggleable, defaultHidden;
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public void put(String id, Marker marker) {
        markers.put(id, marker);
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static final class Builder {
        private final MarkerSet set = new MarkerSet();

        public Builder label(String label) {
            set.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            set.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean hidden) {
            set.defaultHidden = hidden;
            return this;
        }

        public MarkerSet build() {
            return set;
        }
    }
}
