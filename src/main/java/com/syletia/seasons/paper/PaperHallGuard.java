/*
 * Protects halls by listening to block, entity, inventory and spawn events and checking their
 * positions against the current HallGuard. When a player is behind a change, the event and an
 * Intent describing it are passed to PaperEvents.decide. Changes with no player behind them are
 * cancelled, or the protected blocks are dropped from them, when they touch a protected position.
 * Most handlers run at LOW and skip events that are already cancelled. Entity placement uses three
 * handlers in order. onEntityPlace decides at LOW, onEntityPlaced records surviving living
 * placements at MONITOR, and onSpawn then lets through the matching spawn from the same tick.
 */
package com.syletia.seasons.paper;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.port.HallGuard;
import com.syletia.seasons.core.port.Position;

import io.papermc.paper.event.entity.EntityBreakByEntityEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.jspecify.annotations.Nullable;

/**
 * Keeps protected halls from being changed by the world.
 *
 * <p>Players' actions inside are passed to {@link PaperEvents} to decide; natural changes,
 * explosions, pistons, flowing liquids, dispensers, hoppers and spawns inside are cancelled.</p>
 */
final class PaperHallGuard implements Listener {

    /**
     * Decides players' actions, and whether an event ends up cancelled is left to it.
     */
    private final PaperEvents events;
    /**
     * Replaced through guard(HallGuard). Until then, every check asks HallGuard.NONE.
     */
    private HallGuard guard = HallGuard.NONE;

    PaperHallGuard(final PaperEvents events) {
        this.events = events;
    }

    void guard(final HallGuard guard) {
        this.guard = guard;
    }

    HallGuard guard() {
        return guard;
    }

    /**
     * All location checks go through this one conversion to a Position.
     */
    private boolean protects(final Location at) {
        return guard.protects(PaperPositions.toPosition(at));
    }

    private boolean protects(final Block block) {
        return protects(block.getLocation());
    }

    // ---- players' actions, decided by PaperEvents ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBucketEmpty(final PlayerBucketEmptyEvent event) {
        // The Intent carries the bucket item's key and the position of the block the event names.
        events.decide(event, event.getPlayer(), new Intent.Bucket(
                PaperEvents.id(event.getPlayer()), position(event.getBlock()),
                event.getBucket().getKey().asString()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBucketFill(final PlayerBucketFillEvent event) {
        // A fill always reports the empty bucket's key, whatever is being scooped, at the clicked
        // block.
        events.decide(event, event.getPlayer(), new Intent.Bucket(
                PaperEvents.id(event.getPlayer()), position(event.getBlockClicked()),
                Material.BUCKET.getKey().asString()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onIgnite(final BlockIgniteEvent event) {
        // An ignition with a player is passed on wherever it happens. The cause name is
        // lower-cased for the Intent, so FLINT_AND_STEEL becomes "flint_and_steel".
        final Player player = event.getPlayer();
        if (player != null) {
            events.decide(event, player, new Intent.ChangeBlock(
                    PaperEvents.id(player), position(event.getBlock()),
                    event.getCause().name().toLowerCase(Locale.ROOT)));
        } else if (protects(event.getBlock())) {
            // Lightning, spread, lava: ignition with no player behind it.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFertilize(final BlockFertilizeEvent event) {
        // The fertilized block is checked first, then each changed block in order, and the first
        // protected location is kept.
        Location inHall = protects(event.getBlock()) ? event.getBlock().getLocation() : null;
        for (final BlockState state : event.getBlocks()) {
            if (inHall == null && protects(state.getLocation())) {
                inHall = state.getLocation();
            }
        }
        // Nothing inside a hall is touched, so the event is left alone.
        if (inHall == null) {
            return;
        }
        final Player player = event.getPlayer();
        // Fertilizing with no player, for example from a dispenser, is refused inside halls.
        if (player == null) {
            event.setCancelled(true);
        } else {
            events.decide(event, player, new Intent.ChangeBlock(
                    PaperEvents.id(player), PaperPositions.toPosition(inHall),
                    Material.BONE_MEAL.getKey().asString()));
        }
    }

    // ---- entities changing blocks, entities placed and broken ----

    /** Blocks changed by an entity: a player's change is decided, any other is refused inside a hall. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onChangeBlock(final EntityChangeBlockEvent event) {
        // Unlike ignition, block changes outside halls are not passed on at all.
        if (!protects(event.getBlock())) {
            return;
        }
        if (event.getEntity() instanceof Player player) {
            // The Intent names the material the block would become.
            events.decide(event, player, new Intent.ChangeBlock(
                    PaperEvents.id(player), position(event.getBlock()),
                    event.getTo().getKey().asString()));
        } else {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHangingPlace(final HangingPlaceEvent event) {
        // A hanging entity placed by a player is decided anywhere; one with no player is refused
        // only inside a hall.
        final Player player = event.getPlayer();
        if (player != null) {
            placed(event, player, event.getEntity());
        } else if (protects(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onEntityPlace(final EntityPlaceEvent event) {
        // Same rule as hanging entities, for entities such as boats and armour stands.
        final Player player = event.getPlayer();
        if (player != null) {
            placed(event, player, event.getEntity());
        } else if (protects(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * A living entity a player placed inside a hall, remembered for the tick it was placed in so
     * that its spawn is let through.
     */
    private record Allowed(EntityType type, String world, int x, int y, int z, int tick) {
        /**
         * The key is the entity type, world name, block coordinates and tick. Because record
         * equality compares all six, a spawn must match each of them to be let through.
         */
        static Allowed of(final Entity entity, final int tick) {
            final Location at = entity.getLocation();
            return new Allowed(entity.getType(), at.getWorld().getName(),
                    at.getBlockX(), at.getBlockY(), at.getBlockZ(), tick);
        }
    }

    /**
     * Holds entries from one tick at most, because each addition first drops entries from other
     * ticks.
     */
    private final Set<Allowed> allowedPlacements = new HashSet<>();

    // Runs at MONITOR so only placements that went through are remembered.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onEntityPlaced(final EntityPlaceEvent event) {
        // Only player placements of living entities are recorded, since those are the ones that
        // also raise a spawn event.
        if (event.getPlayer() == null || !(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        if (protects(event.getEntity().getLocation())) {
            final int tick = Bukkit.getCurrentTick();
            // Entries from other ticks are dropped before adding.
            allowedPlacements.removeIf(a -> a.tick() != tick);
            // Only placements inside a hall are recorded; outside, onSpawn does not cancel anyway.
            allowedPlacements.add(Allowed.of(event.getEntity(), tick));
        }
    }

    /**
     * Shared by both placement handlers, the Intent names the entity type's namespaced key.
     */
    private void placed(final Cancellable event, final Player player, final Entity entity) {
        events.decide(event, player, new Intent.PlaceEntity(
                PaperEvents.id(player), PaperPositions.toPosition(entity.getLocation()),
                entity.getType().getKey().asString()));
    }

    /**
     * A hanging entity broken: decided when a player is responsible for the remover, otherwise
     * refused inside a hall.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHangingBreak(final HangingBreakEvent event) {
        final Entity hanging = event.getEntity();
        // A plain HangingBreakEvent, such as a break from physics, has no remover and so no
        // player, which makes it refused inside a hall.
        final Player player = event instanceof HangingBreakByEntityEvent byEntity
                ? PaperEvents.responsible(byEntity.getRemover()) : null;
        broken(event, hanging, player);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onEntityBreak(final EntityBreakByEntityEvent event) {
        // PaperEvents.responsible() resolves the player behind the remover, or null when there is
        // none.
        broken(event, event.getEntity(), PaperEvents.responsible(event.getRemover()));
    }

    /**
     * Breaking is reported as a HurtEntity intent. A player's break is decided anywhere, and any
     * other break is refused only inside a hall.
     */
    private void broken(final Cancellable event, final Entity entity, final @Nullable Player player) {
        if (player != null) {
            events.decide(event, player, new Intent.HurtEntity(
                    PaperEvents.id(player), PaperPositions.toPosition(entity.getLocation()),
                    entity.getType().getKey().asString()));
        } else if (protects(entity.getLocation())) {
            event.setCancelled(true);
        }
    }

    // ---- the world, refused ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onEntityExplode(final EntityExplodeEvent event) {
        // Only the protected blocks are removed from the list, so the rest of the explosion still
        // happens.
        event.blockList().removeIf(this::protects);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBlockExplode(final BlockExplodeEvent event) {
        event.blockList().removeIf(this::protects);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBurn(final BlockBurnEvent event) {
        // Burning, spreading, forming, growing and decay each follow the same rule: cancelled only
        // when the block itself is protected.
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onSpread(final BlockSpreadEvent event) {
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /** Snow, ice and the like forming inside a hall. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onForm(final BlockFormEvent event) {
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFade(final BlockFadeEvent event) {
        // Fire is still allowed to burn out.
        final Material type = event.getBlock().getType();
        // Any other fade of a protected block is cancelled.
        if (type != Material.FIRE && type != Material.SOUL_FIRE && protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onGrow(final BlockGrowEvent event) {
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onStructureGrow(final StructureGrowEvent event) {
        // The tree is refused if its origin or any one of the blocks it would place is protected.
        if (protects(event.getLocation())
                || event.getBlocks().stream().anyMatch(state -> protects(state.getLocation()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onLeavesDecay(final LeavesDecayEvent event) {
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPrime(final TNTPrimeEvent event) {
        // Priming TNT inside a hall is refused, which also stops the explosion it would lead to.
        if (protects(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    // ---- pistons, links, liquids and dispensers ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPistonExtend(final BlockPistonExtendEvent event) {
        piston(event, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPistonRetract(final BlockPistonRetractEvent event) {
        piston(event, event.getBlocks());
    }

    /**
     * Collects the piston, the block in front of it, and each moved block together with the block
     * it moves into, then asks the guard about the whole list. A push of two blocks gives 2 + 2×2
     * = 6 positions.
     */
    private void piston(final BlockPistonEvent event, final List<Block> moved) {
        final BlockFace direction = event.getDirection();
        final List<Position> touched = new ArrayList<>();
        touched.add(position(event.getBlock()));
        touched.add(position(event.getBlock().getRelative(direction)));
        for (final Block block : moved) {
            touched.add(position(block));
            touched.add(position(block.getRelative(direction)));
        }
        if (!guard.allows(touched)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDestroy(final BlockDestroyEvent event) {
        // A block the guard reports as holding a link is not allowed to be destroyed.
        if (guard.holdsLink(position(event.getBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFlow(final BlockFromToEvent event) {
        // Both the source and the destination of a flow go to the guard together.
        if (!guard.allows(List.of(position(event.getBlock()), position(event.getToBlock())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDispense(final BlockDispenseEvent event) {
        final Block block = event.getBlock();
        // For a directional block the target is the block it faces; otherwise the block itself is
        // checked twice.
        final Block target = block.getBlockData() instanceof Directional directional
                ? block.getRelative(directional.getFacing()) : block;
        if (protects(block) || protects(target)) {
            event.setCancelled(true);
        }
    }

    // ---- hoppers ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMoveItem(final InventoryMoveItemEvent event) {
        // A transfer is refused if either inventory is held by a protected block.
        if (inHall(event.getSource()) || inHall(event.getDestination())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHopperPickup(final InventoryPickupItemEvent event) {
        // Pickup is refused when the collecting inventory or the item on the ground is inside a
        // hall.
        if (inHall(event.getInventory()) || protects(event.getItem().getLocation())) {
            event.setCancelled(true);
        }
    }

    /** Whether any block holding the inventory is protected; a double chest counts if either half is. */
    private boolean inHall(final Inventory inventory) {
        // When PaperChests yields blocks, any protected one counts. Otherwise the inventory's own
        // location is used, and a null location counts as outside every hall.
        final List<Block> blocks = PaperChests.blocks(inventory);
        if (!blocks.isEmpty()) {
            return blocks.stream().anyMatch(this::protects);
        }
        final Location at = inventory.getLocation();
        return at != null && protects(at);
    }

    // ---- spawns ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onSpawn(final CreatureSpawnEvent event) {
        // Plugin and command spawns are left alone.
        final CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Every other spawn reason inside a hall is cancelled unless it matches a recorded
        // placement.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM
                || reason == CreatureSpawnEvent.SpawnReason.COMMAND) {
            return;
        }
        if (protects(event.getLocation())) {
            // An entity a player placed this tick was already decided in onEntityPlace.
            final int tick = Bukkit.getCurrentTick();
            // Only DEFAULT spawns can use a recorded placement. Removing the entry consumes it, so
            // one placement lets exactly one spawn through.
            if (reason == CreatureSpawnEvent.SpawnReason.DEFAULT
                    && allowedPlacements.remove(Allowed.of(event.getEntity(), tick))) {
                return;
            }
            event.setCancelled(true);
        }
    }

    /**
     * Uses the block's location, which gives block-aligned coordinates.
     */
    private static Position position(final Block block) {
        return PaperPositions.toPosition(block.getLocation());
    }
}
