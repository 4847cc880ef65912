// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.dialog;

import org.jspecify.annotations.Nullable;

/** The values a player sent back with a dialog, by input key. */
public interface DialogResponseView {
    @Nullable Boolean getBoolean(String key);

    @Nullable String getText(String key);
}
