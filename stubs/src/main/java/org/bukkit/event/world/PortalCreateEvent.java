// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<BlockState> blocks;
    private final @Nullable Entity entity;
    private boolean cancelled;

    /**
     * Takes no CreateReason, so the getReason that Bukkit's event has is absent.
     */
    public PortalCreateEvent(List<BlockState> blocks, World world, @Nullable Entity entity) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
    }

    public List<BlockState> getBlocks() { return blocks; }
    public @Nullable Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
