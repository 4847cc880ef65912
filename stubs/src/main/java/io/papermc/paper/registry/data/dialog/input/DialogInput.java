// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A field of a dialog; the answer carries its value under the key. */
public interface DialogInput {
    String key();

    Component label();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }

    static BooleanDialogInput.Builder bool(String key, Component label) {
        return new BooleanDialogInput.Builder(key, label);
    }
}
