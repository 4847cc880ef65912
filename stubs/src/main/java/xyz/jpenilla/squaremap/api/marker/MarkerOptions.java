// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

/**
 * Only these five options are kept; squaremap's own marker options also hold settings such as
 * stroke opacity and a click tooltip, which this stub cannot set.
 */
public record MarkerOptions(Color stroke, int strokeWeight, Color fill, double fillOpacity, String tooltip) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Color stroke = Color.BLUE, fill = Color.BLUE;
        private int weight = 3;
        private double opacity = 0.2;
        private String tooltip = "";

        public Builder strokeColor(Color color) {
            stroke = color;
            return this;
        }

        public Builder strokeWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder fillColor(Color color) {
            fill = color;
            return this;
        }

        public Builder fillOpacity(double opacity) {
            this.opacity = opacity;
            return this;
        }

        public Builder hoverTooltip(String tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public MarkerOptions build() {
            return new MarkerOptions(stroke, weight, fill, opacity, tooltip);
        }
    }
}
