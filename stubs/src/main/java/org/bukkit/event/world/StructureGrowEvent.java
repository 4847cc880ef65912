// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /**
     * Omits the species, bonemeal flag and player that Bukkit's event carries.
     */
    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public List<BlockState> getBlocks() { return blocks; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
