// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import io.papermc.paper.entity.RemovalReason;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Extends only PersistentDataHolder here, while Bukkit's Entity is also a CommandSender, Nameable
 * and Metadatable, so an entity cannot be passed where those types are expected.
 */
public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean isValid();
    boolean isDead();
    void remove();
    /** Why it left the world, once removed; null while it is in one. */
    RemovalReason getRemovalReason();
    EntityScheduler getScheduler();
    boolean teleport(Location to);
    CompletableFuture<Boolean> teleportAsync(Location to);
    CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause);
    List<Entity> getPassengers();
    boolean eject();
    boolean isInsideVehicle();
    boolean leaveVehicle();
    void setVelocity(Vector velocity);
    void setPersistent(boolean persistent);
    void setSilent(boolean silent);
    void setInvulnerable(boolean invulnerable);
    boolean hasGravity();
    void setGravity(boolean gravity);
    void setGlowing(boolean glowing);
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    boolean addScoreboardTag(String tag);
    void setVisibleByDefault(boolean visible);
    int getTicksLived();
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFreezeTicks(int ticks);
    void setFallDistance(float distance);
    boolean isInWater();
    Pose getPose();
    void setPose(Pose pose, boolean fixed);
}
