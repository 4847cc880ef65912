// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.event.player;

import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerOpenSignEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Only the sign is kept here; Paper's event also reports the side opened and the cause.
     */
    private final Sign sign;
    private boolean cancelled;

    public PlayerOpenSignEvent(Player player, Sign sign) {
        super(player);
        this.sign = sign;
    }

    public Sign getSign() { return sign; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
