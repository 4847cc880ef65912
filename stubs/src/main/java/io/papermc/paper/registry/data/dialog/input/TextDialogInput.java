// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Paper's text input also has label-visibility and multiline settings, which this stub omits.
 */
public record TextDialogInput(String key, Component label, String initial, int maxLength, int width) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32, width = 200;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial, maxLength, width);
        }
    }
}
