// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessage plainMessage(Component contents) {
        return new PlainMessage(contents);
    }

    record PlainMessage(Component contents) implements DialogBody {}
}
