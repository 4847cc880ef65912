// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;
import java.util.List;

public final class ExtrudeMarker extends Marker {
    Shape shape;
    List<Shape> holes = List.of();
    float minY, maxY;
    Color lineColor, fillColor;
    int lineWidth;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Marker.Builder<ExtrudeMarker, Builder> {
        Builder() {
            super(new ExtrudeMarker());
        }

        public Builder shape(Shape shape, float minY, float maxY) {
            marker.shape = shape;
            marker.minY = minY;
            marker.maxY = maxY;
            return this;
        }

        public Builder holes(Shape... holes) {
            marker.holes = List.of(holes);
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

        public Builder centerPosition() {
            Markers.centre(marker, marker.shape);
            marker.y = (marker.minY + marker.maxY) / 2;
            return this;
        }
    }
}
