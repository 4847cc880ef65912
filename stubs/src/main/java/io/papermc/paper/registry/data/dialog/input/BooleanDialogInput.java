// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * This stub has no on-true or on-false text, which Paper's boolean input carries.
 */
public record BooleanDialogInput(String key, Component label, boolean initial) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private boolean initial;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public BooleanDialogInput build() {
            return new BooleanDialogInput(key, label, initial);
        }
    }
}
