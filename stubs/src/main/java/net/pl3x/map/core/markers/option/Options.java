// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers.option;

/**
 * Pl3xMap's options hold nested stroke, fill and tooltip objects; this stub flattens them to three
 * ints and a string.
 */
public record Options(int strokeColor, int strokeWeight, int fillColor, String tooltip) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int stroke, weight, fill;
        private String tooltip;

        public Builder strokeColor(int argb) {
            stroke = argb;
            return this;
        }

        public Builder strokeWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder fillColor(int argb) {
            fill = argb;
            return this;
        }

        public Builder tooltipContent(String text) {
            tooltip = text;
            return this;
        }

        public Options build() {
            return new Options(stroke, weight, fill, tooltip);
        }
    }
}
