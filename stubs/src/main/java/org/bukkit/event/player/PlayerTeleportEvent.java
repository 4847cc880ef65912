// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Holds fewer constants than Bukkit's TeleportCause, which also has SPECTATE, DISMOUNT and
     * EXIT_BED.
     */
    public enum TeleportCause { PLUGIN, COMMAND, ENDER_PEARL, CONSUMABLE_EFFECT, NETHER_PORTAL, END_PORTAL, END_GATEWAY, UNKNOWN }
}
