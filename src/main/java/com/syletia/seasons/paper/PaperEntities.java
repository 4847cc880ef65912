/*
 * Implements the Entities port over the server's live entities, looked up by UUID, reporting
 * positions, owners and pet details and moving entities with asynchronous teleports. Pets are
 * marked by storing the owner's id as a string under petKey in the entity's persistent data. The
 * two event handlers read that mark back and report deaths, shoulder perches and unloads to the
 * PetEvents given to listen(). load() fetches a chunk asynchronously, puts this plugin's ticket on
 * it and records it in tickets. Later bring() or release() drop that entry, and letGo() removes
 * the ticket once no other entity id shares the chunk.
 */
package com.syletia.seasons.paper;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.syletia.seasons.core.port.Entities;
import com.syletia.seasons.core.port.PetEvents;
import com.syletia.seasons.core.port.PetInfo;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import io.papermc.paper.entity.RemovalReason;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** The {@link Entities} port through Paper's entity, chunk and pet APIs. */
final class PaperEntities implements Entities, Listener {

    /** How long to wait for a loaded chunk's entities to appear, in ticks. */
    private static final int ENTITY_WAIT_TICKS = 100;

    /** How far from its owner a perched parrot may be, in blocks. */
    private static final double SHOULDER_REACH = 3.0;

    /**
     * Owner of the chunk tickets and of the scheduler tasks this class starts.
     */
    private final Plugin plugin;
    private final Server server;
    /**
     * Key of the string mark that holds a pet owner's id.
     */
    private final NamespacedKey petKey;

    /** Chunks held loaded by this plugin's ticket, keyed by the entity they were loaded for. */
    private final Map<UUID, Chunk> tickets = new ConcurrentHashMap<>();

    /**
     * Stays null until listen() is called, and both handlers return early while it is.
     */
    private @Nullable PetEvents pets;

    PaperEntities(final Plugin plugin, final Server server, final NamespacedKey petKey) {
        this.plugin = plugin;
        this.server = server;
        this.petKey = petKey;
    }

    /**
     * Events raised before this call are not forwarded to anyone.
     */
    void listen(final PetEvents pets) {
        this.pets = pets;
    }

    @Override
    public Optional<Position> position(final UUID id) {
        // Empty when no entity with this id is loaded on the server.
        return entity(id).map(entity -> PaperPositions.toPosition(entity.getLocation()));
    }

    @Override
    public CompletableFuture<Boolean> teleport(final UUID id, final Position destination) {
        // Completes with false at once when the entity is not loaded, otherwise with
        // teleportAsync's own result.
        return entity(id)
                .map(entity -> entity.teleportAsync(
                        PaperPositions.toLocation(destination), PlayerTeleportEvent.TeleportCause.PLUGIN))
                .orElseGet(() -> CompletableFuture.completedFuture(false));
    }

    @Override
    public Optional<PlayerId> owner(final UUID id) {
        // Reads the game's tame owner, not the petKey mark; untamed or non-tameable entities give
        // empty because a null owner id maps to empty.
        return entity(id)
                .filter(Tameable.class::isInstance)
                .map(entity -> ((Tameable) entity).getOwnerUniqueId())
                .map(PlayerId::new);
    }

    @Override
    public List<Position> hostiles(final Position centre, final double dx, final double dy,
            final double dz) {
        // An unknown dimension gives an empty list. In Bukkit the three extents are half-sizes of
        // the search box, so dx 8 spans 16 blocks on x.
        final Optional<World> world = PaperPositions.world(centre.dimension());
        if (world.isEmpty()) {
            return List.of();
        }
        // Only entities that pass hostile() are kept, and only their positions are returned.
        return world.get()
                .getNearbyEntities(PaperPositions.toLocation(centre), dx, dy, dz, PaperEntities::hostile)
                .stream()
                .map(entity -> PaperPositions.toPosition(entity.getLocation()))
                .toList();
    }

    @Override
    public Optional<PetInfo> pet(final UUID id) {
        return entity(id).map(PaperEntities::info);
    }

    /**
     * Does nothing for an entity that is not loaded. owner(Entity) reads the string back with
     * UUID.fromString, so a string that does not parse counts as no mark.
     */
    @Override
    public void markPet(final UUID id, final Optional<PlayerId> owner) {
        entity(id).ifPresent(entity -> {
            if (owner.isPresent()) {
                entity.getPersistentDataContainer()
                        .set(petKey, PersistentDataType.STRING, owner.get().toString());
            } else {
                entity.getPersistentDataContainer().remove(petKey);
            }
        });
    }

    @Override
    public CompletableFuture<Optional<PetInfo>> load(final UUID id, final Optional<Position> lastSeen) {
        // An entity that is already loaded is answered at once, and no chunk ticket is taken.
        final Optional<Entity> loaded = entity(id);
        if (loaded.isPresent()) {
            return CompletableFuture.completedFuture(loaded.map(PaperEntities::info));
        }
        final Optional<World> world = lastSeen.flatMap(at -> PaperPositions.world(at.dimension()));
        // Without a last-seen position in a known world there is nowhere to look, so the result is
        // empty.
        if (lastSeen.isEmpty() || world.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        final Position at = lastSeen.get();

        final CompletableFuture<Optional<PetInfo>> found = new CompletableFuture<>();
        // Shifting right by 4 gives the chunk coordinate and floors negative values: block x -17
        // becomes chunk -2, and block 31 becomes chunk 1.
        world.get().getChunkAtAsync(at.blockX() >> 4, at.blockZ() >> 4)
                .whenComplete((chunk, failure) -> {
                    // A failed or null chunk completes empty before any ticket is added, so
                    // nothing needs releasing.
                    if (failure != null || chunk == null) {
                        found.complete(Optional.empty());
                        return;
                    }
                    // The ticket keeps the chunk loaded so that the entity can still be found
                    // after the wait and until it is released.
                    chunk.addPluginChunkTicket(plugin);
                    whenEntitiesLoaded(chunk, ENTITY_WAIT_TICKS, () -> {
                        // Checked again after the wait, whether the entities loaded or the 100
                        // ticks ran out.
                        final Optional<PetInfo> info = entity(id).map(PaperEntities::info);
                        if (info.isPresent()) {
                            // Any chunk recorded earlier for this id is let go first, so each id
                            // maps to at most one held chunk.
                            release(id);
                            tickets.put(id, chunk);
                        } else {
                            // The entity is not there, so the ticket is dropped unless another
                            // id's entry still holds this chunk.
                            letGo(chunk);
                        }
                        // Completes inside a scheduler task, so callers' continuations run there.
                        found.complete(info);
                    });
                });
        return found;
    }

    @Override
    public CompletableFuture<Boolean> bring(final UUID id, final Position destination) {
        // A missing entity still releases its held chunk, so the ticket does not outlive a failed
        // bring.
        final Optional<Entity> found = entity(id);
        if (found.isEmpty()) {
            release(id);
            return CompletableFuture.completedFuture(false);
        }
        final Entity entity = found.get();
        // Drop the leash so it does not hold the entity back.
        if (entity instanceof LivingEntity living && living.isLeashed()) {
            living.setLeashHolder(null);
        }
        entity.leaveVehicle();
        // Riders are dropped so the entity travels alone.
        entity.eject();
        // The ticket is released only after the teleport finishes, whether it succeeds or fails,
        // which keeps the source chunk loaded during the move.
        return entity.teleportAsync(PaperPositions.toLocation(destination), PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((ignored, failure) -> release(id));
    }

    @Override
    public void release(final UUID id) {
        // Ids with no recorded chunk are ignored.
        final Chunk chunk = tickets.remove(id);
        if (chunk != null) {
            letGo(chunk);
        }
    }

    private void letGo(final Chunk chunk) {
        // Several ids may map to one chunk, and the shared ticket is removed only when none of
        // them is left.
        if (!tickets.containsValue(chunk)) {
            chunk.removePluginChunkTicket(plugin);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onUnload(final EntitiesUnloadEvent event) {
        // The field is read once into a local, so the whole loop reports to the same listener.
        final PetEvents listening = pets;
        if (listening == null) {
            return;
        }
        // Only entities carrying a readable petKey mark are reported, each with its last position.
        for (final Entity entity : event.getEntities()) {
            owner(entity).ifPresent(owner -> listening.unloaded(
                    entity.getUniqueId(), owner, PaperPositions.toPosition(entity.getLocation())));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onRemove(final EntityRemoveFromWorldEvent event) {
        final PetEvents listening = pets;
        final Entity entity = event.getEntity();
        // Ownership here comes from the petKey mark, not from the tame owner.
        final Optional<PlayerId> owner = owner(entity);
        if (listening == null || owner.isEmpty()) {
            return;
        }
        // KILLED reports a death, and DISCARDED reports a perch only when onShoulder() agrees;
        // every other case reports an unload.
        final RemovalReason reason = entity.getRemovalReason();
        if (reason == RemovalReason.KILLED) {
            listening.died(entity.getUniqueId(), owner.get());
        } else if (reason == RemovalReason.DISCARDED && onShoulder(entity, owner.get())) {
            listening.onShoulder(entity.getUniqueId(), owner.get());
        } else {
            // Any other removal counts as the pet being unloaded where it was.
            listening.unloaded(entity.getUniqueId(), owner.get(), PaperPositions.toPosition(entity.getLocation()));
        }
    }

    /** A perched parrot is within a few blocks of its online owner, in the same world. */
    private boolean onShoulder(final Entity entity, final PlayerId owner) {
        // The owner must be online, because getPlayer returns null otherwise, and must be in the
        // same world. Squared distances are compared: a parrot 2.5 blocks away gives 6.25 ≤ 9 and
        // counts, while one 3.5 blocks away gives 12.25 and does not.
        if (!(entity instanceof Parrot)) {
            return false;
        }
        final Optional<Location> at = Optional.ofNullable(server.getPlayer(owner.uuid()))
                .map(OfflinePlayer::getLocation);
        return at.filter(where -> entity.getWorld().equals(where.getWorld())
                && entity.getLocation().distanceSquared(where) <= SHOULDER_REACH * SHOULDER_REACH)
                .isPresent();
    }

    private Optional<PlayerId> owner(final Entity entity) {
        // A missing mark gives empty, and so does a malformed one, because the UUID parse failure
        // is caught.
        final String marked = entity.getPersistentDataContainer().get(petKey, PersistentDataType.STRING);
        if (marked == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(new PlayerId(UUID.fromString(marked)));
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private static PetInfo info(final Entity entity) {
        // The owner comes from the tame owner id and is empty for non-tameable entities or a null
        // id; the custom name is flattened to plain text.
        final Optional<PlayerId> owner = entity instanceof Tameable tameable
                ? Optional.ofNullable(tameable.getOwnerUniqueId()).map(PlayerId::new)
                : Optional.empty();
        final Component name = entity.customName();
        return new PetInfo(
                entity.getUniqueId(),
                entity.getType().getKey().getKey(),
                entity instanceof Tameable,
                entity instanceof Tameable tameable && tameable.isTamed(),
                owner,
                entity instanceof ChestedHorse chested && chested.isCarryingChest(),
                name == null ? Optional.empty()
                        : Optional.of(PlainTextComponentSerializer.plainText().serialize(name)),
                PaperPositions.toPosition(entity.getLocation()));
    }

    /**
     * Runs {@code then} once the chunk's entities are loaded, checking once a tick on the global
     * scheduler for at most {@code ticksLeft} ticks.
     */
    private void whenEntitiesLoaded(final Chunk chunk, final int ticksLeft, final Runnable then) {
        // The callback runs in both cases: when the entities have loaded or when the countdown
        // reaches zero. Starting from 100, the check repeats at most 100 times, one tick apart.
        if (ticksLeft <= 0 || chunk.isEntitiesLoaded()) {
            then.run();
            return;
        }
        // Each retry is scheduled one tick later on the global region scheduler with one tick
        // fewer left.
        server.getGlobalRegionScheduler()
                .runDelayed(plugin, task -> whenEntitiesLoaded(chunk, ticksLeft - 1, then), 1L);
    }

    static boolean hostile(final Entity entity) {
        // Only living Enemy instances count, and zombified piglins count only while angry.
        if (!(entity instanceof Enemy) || entity.isDead()) {
            return false;
        }
        // A zombified piglin is only a threat while it is angry.
        return !(entity instanceof PigZombie piglin) || piglin.isAngry();
    }

    private Optional<Entity> entity(final UUID id) {
        // The server returns null for an id that is not loaded, which becomes empty.
        return Optional.ofNullable(server.getEntity(id));
    }
}
