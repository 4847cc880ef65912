// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final IgniteCause cause;
    private final @Nullable Entity ignitingEntity;
    private boolean cancelled;

    public BlockIgniteEvent(Block block, IgniteCause cause, @Nullable Entity ignitingEntity) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() { return cause; }
    public @Nullable Player getPlayer() { return ignitingEntity instanceof Player p ? p : null; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Only four causes exist in this stub; Bukkit's IgniteCause also has others, such as FIREBALL,
     * EXPLOSION and ARROW.
     */
    public enum IgniteCause { FLINT_AND_STEEL, SPREAD, LAVA, LIGHTNING }
}
