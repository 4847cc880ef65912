// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class EntityPortalEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Both locations are final here, while the real event extends EntityTeleportEvent, whose
     * setters let listeners change them.
     */
    private final Location from;
    private final @Nullable Location to;
    private boolean cancelled;

    public EntityPortalEvent(Entity entity, Location from, @Nullable Location to) {
        super(entity);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public @Nullable Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
