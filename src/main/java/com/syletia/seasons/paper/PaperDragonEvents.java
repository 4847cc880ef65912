/*
 * Forwards Bukkit damage and death events for ender dragons in The End, and loading and saving of
 * The End itself, to one DragonEvents listener set through listen. Until listen is called, every
 * handler returns without doing anything. Each handler copies the field into a local once, so its
 * null check and its call use the same listener. All handlers run at MONITOR priority, and the
 * damage and death ones skip cancelled events.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.DragonEvents;
import com.syletia.seasons.core.port.PlayerId;

import java.util.Optional;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.jspecify.annotations.Nullable;

/**
 * Passes Bukkit's events about The End's dragon, and about The End loading and saving, on to a
 * {@link DragonEvents} listener.
 */
final class PaperDragonEvents implements Listener {

    private @Nullable DragonEvents listener;

    /**
     * Replaces any earlier listener, so only the latest one receives events.
     */
    void listen(DragonEvents next) {
        this.listener = next;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onHurt(EntityDamageEvent event) {
        DragonEvents listener = this.listener;
        if (listener == null) return;
        // A dragon in any other world is ignored.
        if (!(event.getEntity() instanceof EnderDragon dragon) || !PaperDragonEvents.inTheEnd(dragon)) {
            return;
        }

        // Only damage a player caused is reported.
        Optional<PlayerId> dealer = causedBy(event.getDamageSource());
        if (dealer.isEmpty()) return;
        // Capped at the dragon's remaining health, so overkill on the finishing blow does not count.
        double dealt = Math.min(event.getFinalDamage(), dragon.getHealth());
        // For example, a 12-point blow on a dragon with 5 health left reports 5.
        listener.hurt(dragon.getUniqueId(), dealer.get(), dealt);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onDeath(EntityDeathEvent event) {
        DragonEvents listener = this.listener;
        if (listener == null) return;
        if (event.getEntity() instanceof EnderDragon dragon && PaperDragonEvents.inTheEnd(dragon)) {
          // Unlike hurt, a death is reported even when no player caused it, with an empty killer.
          listener.died(dragon.getUniqueId(), PaperDragonEvents.causedBy(event.getDamageSource()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onWorldLoad(WorldLoadEvent event) {
        DragonEvents listener = this.listener;
        if (listener == null) return;
        // The world's namespaced key is compared as a string, and every other world is ignored.
        if (event.getWorld().getKey().asString().equals(PaperDragonFight.THE_END)) listener.endLoaded();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onWorldSave(WorldSaveEvent event) {
        DragonEvents listener = this.listener;
        if (listener == null) return;
        if (event.getWorld().getKey().asString().equals(PaperDragonFight.THE_END)) listener.endSaved();
    }

    /** Whether the entity is in The End. */
    private static boolean inTheEnd(Entity dragon) {
        return dragon.getWorld().getKey().asString().equals(PaperDragonFight.THE_END);
    }

    private static Optional<PlayerId> causedBy(DamageSource source) {
        // The causing entity is the one responsible for the damage, such as the shooter of an
        // arrow, and only a player counts.
        return source.getCausingEntity() instanceof Player player
                ? Optional.of(new PlayerId(player.getUniqueId()))
                : Optional.empty();
    }
}
