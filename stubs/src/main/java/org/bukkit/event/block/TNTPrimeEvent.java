// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final @Nullable Entity primingEntity;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes a prime cause and a priming block; this stub has neither.
     */
    public TNTPrimeEvent(Block block, @Nullable Entity primingEntity) {
        super(block);
        this.primingEntity = primingEntity;
    }

    public @Nullable Entity getPrimingEntity() { return primingEntity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
