// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

public class EntityRemoveFromWorldEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityRemoveFromWorldEvent(Entity entity) {
        super(entity);
    }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
