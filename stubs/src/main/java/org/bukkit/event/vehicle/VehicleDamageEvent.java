// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final @Nullable Entity attacker;
    private boolean cancelled;

    /**
     * Carries no damage amount, unlike Bukkit's event, which has getDamage and setDamage.
     */
    public VehicleDamageEvent(Vehicle vehicle, @Nullable Entity attacker) {
        super(vehicle);
        this.attacker = attacker;
    }

    public @Nullable Entity getAttacker() { return attacker; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
