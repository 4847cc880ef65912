// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;
import org.jspecify.annotations.Nullable;

public interface DialogRegistryEntry {
    DialogBase base();

    DialogType type();

    final class Builder {
        private @Nullable DialogBase base;
        private @Nullable DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        /**
         * Paper's builder is an interface Dialog.create fills; this one builds the Dialog itself.
         */
        public Dialog build() {
            return new Dialog(Objects.requireNonNull(base, "base"), Objects.requireNonNull(type, "type"));
        }
    }
}
