/*
 * Tracks dropped item entities that carry a player's UUID under key in their persistent data, and
 * lets the core list, take and lock them. mark tags a new drop and records it in both known and
 * fresh. find and onLoad add tagged items found in the worlds to known only, so fresh sets apart
 * drops marked since this object was made. all and take look entities up by id and forget ids
 * whose entity is gone, and onUnload forgets items whose chunks unload. Both sets keep insertion
 * order and have no locking.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.DroppedItems;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Paper form of {@link DroppedItems}: it tracks item entities tagged with
 * a player's id, and keeps them from merging with other items.
 */
final class PaperDroppedItems implements DroppedItems, Listener {

    /** Minecraft runs twenty ticks to the second. */
    private static final int TICK_MILLIS = 50;

    private final Server server;
    private final PaperItemCodec codec;
    /**
     * Key under which the buyer's UUID is stored as a string.
     */
    private final NamespacedKey key;

    // Tagged items known to exist in loaded chunks
    private final Set<UUID> known = new LinkedHashSet<>();

    // Tagged items that were marked during this session
    private final Set<UUID> fresh = new LinkedHashSet<>();

    PaperDroppedItems(Server server, PaperItemCodec codec, NamespacedKey key) {
        this.server = server;
        this.codec = codec;
        this.key = key;
    }

    /**
     * Tags {@code item} as dropped for {@code buyer} and keeps it from
     * vanishing: unlimited lifetime, invulnerable, untouched by mobs.
     */
    void mark(Item item, Player buyer) {
        // Stored as text; by() parses it back and ignores values that aren't UUIDs.
        item.getPersistentDataContainer().set(key, PersistentDataType.STRING, buyer.getUniqueId().toString());
        item.setUnlimitedLifetime(true);
        item.setInvulnerable(true);
        item.setCanMobPickup(false);
        known.add(item.getUniqueId());
        fresh.add(item.getUniqueId());
    }

    /** Scans the loaded worlds for tagged items already lying there. */
    void find() {
        for (World world : server.getWorlds()) {
            // Found items go into known but never into fresh.
            world.getEntitiesByClass(Item.class).forEach(this::note);
        }
    }

    /** Remembers {@code entity} if it is a tagged item. */
    private void note(Entity entity) {
        if (entity instanceof Item item && by(item).isPresent()) known.add(item.getUniqueId());
    }

    /** The player the item was tagged for. */
    private Optional<PlayerId> by(Item item) {
        String uuid = item.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (uuid == null) return Optional.empty();
        try {
            return Optional.of(new PlayerId(UUID.fromString(uuid)));
        } catch (IllegalArgumentException ignored) {
            // Not a valid id; treat it like any other item entity.
            return Optional.empty();
        }
    }

    @Override
    public List<Dropped> all() {
        List<Dropped> found = new ArrayList<>();
        // Iterates over a copy because the loop removes stale ids from known.
        for (UUID id : List.copyOf(known)) {
            // An id whose entity is gone or invalid is dropped from both sets and left out of the
            // result.
            if (!(server.getEntity(id) instanceof Item item) || !item.isValid()) {
                known.remove(id);
                fresh.remove(id);
                continue;
            }
            by(item).ifPresent(buyer -> found.add(new Dropped(
                    id, buyer,
                    codec.encode(item.getItemStack()).orElseThrow(),
                    PaperPositions.toPosition(item.getLocation()),
                    fresh.contains(id),
                    Duration.ofMillis(item.getTicksLived() * (long) TICK_MILLIS))));
        }
        return found;
    }

    @Override
    public Optional<NeutralItem> take(UUID id) {
        // Forget the id whether or not the entity still exists.
        known.remove(id);
        fresh.remove(id);
        if (!(server.getEntity(id) instanceof Item item) || !item.isValid()) return Optional.empty();
        // The stack is encoded before the entity is removed, while it can still be read.
        Optional<NeutralItem> taken = codec.encode(item.getItemStack());
        item.remove();
        return taken;
    }

    @Override
    public void lock(UUID id) {
        // Only player pickup is stopped; the item stays tracked, and an id with no entity is
        // ignored.
        if (server.getEntity(id) instanceof Item item) item.setCanPlayerPickup(false);
    }

    /** Keeps tagged items from merging with any other item. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMerge(ItemMergeEvent event) {
        // A tagged item on either side cancels the merge, so its stack and buyer stay as marked.
        if (by(event.getEntity()).isPresent() || by(event.getTarget()).isPresent()) event.setCancelled(true);
    }

    /** Picks up tagged items as their chunks load. */
    @EventHandler(priority = EventPriority.MONITOR)
    void onLoad(EntitiesLoadEvent event) {
        // At MONITOR this only observes; the entities are recorded, never changed.
        event.getEntities().forEach(this::note);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onUnload(EntitiesUnloadEvent event) {
        // Unloaded items are forgotten until their chunks load again.
        for (Entity entity : event.getEntities()) {
            // The id is dropped from fresh as well, so once reloaded the item is treated like one
            // found by find.
            known.remove(entity.getUniqueId());
            fresh.remove(entity.getUniqueId());
        }
    }
}
