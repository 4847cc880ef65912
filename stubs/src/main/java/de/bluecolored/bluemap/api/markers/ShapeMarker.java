// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public final class ShapeMarker extends Marker {
    Shape shape;
    Color lineColor, fillColor;
    int lineWidth;
    boolean depthTest = true;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Marker.Builder<ShapeMarker, Builder> {
        Builder() {
            super(new ShapeMarker());
        }

        public Builder shape(Shape shape, float y) {
            marker.shape = shape;
            // The shape height becomes the marker's own y, so a later position(...) call changes
            // it; BlueMap keeps the shape's y apart from the position.
            marker.y = y;
            return this;
        }

        public Builder lineWidth(int width) {
            marker.lineWidth = width;
            return this;
        }

        public Builder lineColor(Color color) {
            marker.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            marker.fillColor = color;
            return this;
        }

        public Builder depthTestEnabled(boolean on) {
            marker.depthTest = on;
            return this;
        }

        public Builder centerPosition() {
            Markers.centre(marker, marker.shape);
            return this;
        }
    }
}
