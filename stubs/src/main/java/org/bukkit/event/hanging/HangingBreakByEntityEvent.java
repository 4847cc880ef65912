// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.jspecify.annotations.Nullable;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final @Nullable Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, @Nullable Entity remover) {
        super(hanging);
        this.remover = remover;
    }

    public @Nullable Entity getRemover() { return remover; }
}
