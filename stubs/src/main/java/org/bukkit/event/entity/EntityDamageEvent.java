// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private final DamageSource source;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource source, double damage) {
        super(entity);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public DamageSource getDamageSource() { return source; }
    /**
     * Returns the damage passed in unchanged, whereas the real Bukkit method adds the armor,
     * resistance and absorption modifiers.
     */
    public double getFinalDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Only nine causes exist here; the real Bukkit enum has many more.
     */
    public enum DamageCause { KILL, VOID, ENTITY_ATTACK, FALL, BLOCK_EXPLOSION, ENTITY_EXPLOSION, FIRE, FIRE_TICK, LAVA }
}
