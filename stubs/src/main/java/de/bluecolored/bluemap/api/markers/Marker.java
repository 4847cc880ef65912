// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    String label = "", detail = "";
    double x, y, z;

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + label + "' at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z);
    }

    /** The builder steps the three marker kinds share. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<M extends Marker, B extends Builder<M, B>> {
        final M marker;

        Builder(M marker) {
            this.marker = marker;
        }

        public B label(String label) {
            marker.label = label;
            return (B) this;
        }

        public B detail(String detail) {
            marker.detail = detail;
            return (B) this;
        }

        public B position(double x, double y, double z) {
            marker.x = x;
            marker.y = y;
            marker.z = z;
            return (B) this;
        }

        public M build() {
            return marker;
        }
    }
}
