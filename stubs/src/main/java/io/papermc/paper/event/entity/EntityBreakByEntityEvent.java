// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;
import org.jspecify.annotations.Nullable;

public class EntityBreakByEntityEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final @Nullable Entity remover;
    private boolean cancelled;

    public EntityBreakByEntityEvent(Entity entity, @Nullable Entity remover) {
        super(entity);
        this.remover = remover;
    }

    public @Nullable Entity getRemover() { return remover; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
