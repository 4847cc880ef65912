// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Shape;

final class Markers {
    private Markers() {}

    /** Puts the marker at the centre of the shape's points. */
    static void centre(Marker marker, Shape shape) {
        if (shape == null || shape.getPoints().isEmpty()) return;
        marker.x = shape.getPoints().stream().mapToDouble(p -> p.getX()).average().orElse(0);
        marker.z = shape.getPoints().stream().mapToDouble(p -> p.getY()).average().orElse(0);
    }
}
