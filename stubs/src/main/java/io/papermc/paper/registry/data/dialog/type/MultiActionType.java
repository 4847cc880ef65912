// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/** A dialog whose buttons are laid out in columns. */
public record MultiActionType(List<ActionButton> actions, int columns) implements DialogType {
    public static final class Builder {
        private final List<ActionButton> actions;
        private int columns = 2;

        Builder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public Builder columns(int columns) {
            this.columns = columns;
            return this;
        }

        public MultiActionType build() {
            return new MultiActionType(actions, columns);
        }
    }
}
