// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public record SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) implements DialogInput {
    public record OptionEntry(String id, @Nullable Component display, boolean initial) {
        public static OptionEntry create(String id, @Nullable Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final SingleOptionDialogInput input;

        /**
         * The builder fixes the whole input here and has no width or label-visibility setters,
         * unlike Paper's builder.
         */
        Builder(String key, Component label, List<OptionEntry> entries) {
            this.input = new SingleOptionDialogInput(key, label, List.copyOf(entries));
        }

        public SingleOptionDialogInput build() {
            return input;
        }
    }
}
