// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final @Nullable Entity caught;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player player, @Nullable Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public @Nullable Entity getCaught() { return caught; }
    public State getState() { return state; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Only two states exist here; the real Bukkit enum also has others, such as FISHING and
     * REEL_IN.
     */
    public enum State { CAUGHT_FISH, CAUGHT_ENTITY }
}
