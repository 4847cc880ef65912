// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

public final class POIMarker extends Marker {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Marker.Builder<POIMarker, Builder> {
        Builder() {
            super(new POIMarker());
        }

        public Builder defaultIcon() {
            return this;
        }
    }
}
