// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Runs the callback on the server when the button is pressed. */
    record CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction {}
}
