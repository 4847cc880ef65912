// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPostRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerPostRespawnEvent(Player player) {
        super(player);
    }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
