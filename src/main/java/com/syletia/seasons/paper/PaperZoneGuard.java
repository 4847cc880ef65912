package com.syletia.seasons.paper;

import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ZoneGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;

/**
 * Guards the positions the core {@link ZoneGuard} protects against Bukkit
 * events that would disturb them. Events with a responsible player are handed
 * to the core as an {@link Intent}; the rest cancel when they touch protected
 * or disallowed positions.
 */
final class PaperZoneGuard implements Listener {

    private final PaperEvents events;
    private ZoneGuard guard = ZoneGuard.NONE;

    PaperZoneGuard(PaperEvents events) {
        this.events = events;
    }

    void guard(ZoneGuard guard) {
        this.guard = guard;
    }

    private boolean protects(Location at) {
        return guard.protects(PaperPositions.toPosition(at));
    }

    private boolean protects(Block block) {
        return protects(block.getLocation());
    }

    private boolean allows(List<Position> blocks) {
        return guard.allows(blocks);
    }

    /**
     * Priming TNT on a protected block is a ChangeBlock decided by the core
     * when a player is behind it; with no player behind the prime there is
     * no one to ask, so it cancels.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPrime(TNTPrimeEvent event) {
        Block block = event.getBlock();
        if (!protects(block)) return;
        Player player = PaperEvents.responsible(event.getPrimingEntity());
        if (player != null) {
            events.decide(event, player, new Intent.ChangeBlock(PaperEvents.id(player),
                    position(block), Material.TNT.getKey().asString()));
        } else {
            event.setCancelled(true);
        }
    }

    /**
     * Bone meal touching protected positions is one ChangeBlock when a player
     * uses it. Without a player, growth that the guard doesn't allow cancels.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFertilize(BlockFertilizeEvent event) {
        List<Position> touched = new ArrayList<>();
        touched.add(position(event.getBlock()));
        for (BlockState state : event.getBlocks()) {
            touched.add(PaperPositions.toPosition(state.getLocation()));
        }
        Player player = event.getPlayer();
        Optional<Position> hit = touched.stream().filter(guard::protects).findFirst();
        if (player != null && hit.isPresent()) {
            events.decide(event, player, new Intent.ChangeBlock(PaperEvents.id(player),
                    hit.get(), Material.BONE_MEAL.getKey().asString()));
        } else if (!allows(touched)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onChangeBlock(EntityChangeBlockEvent event) {
        Block block = event.getBlock();
        Entity entity = event.getEntity();
        Player player = PaperEvents.responsible(entity);
        if (player != null) {
            // A player behind the change gets a core decision on protected blocks.
            if (protects(block)) {
                events.decide(event, player, new Intent.ChangeBlock(PaperEvents.id(player),
                        position(block), event.getTo().getKey().asString()));
            }
        } else if ((entity instanceof Enderman && protects(block))
                || !allows(List.of(PaperPositions.toPosition(entity.getLocation()), position(block)))) {
            // Entities with no player behind them never get through.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::protects);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protects);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHangingBreak(HangingBreakEvent event) {
        // Removals by a player pass; any other break at a protected spot cancels.
        Player player = event instanceof HangingBreakByEntityEvent byEntity
                ? PaperEvents.responsible(byEntity.getRemover()) : null;
        if (player == null && protects(event.getEntity().getLocation())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player) return; // players are not covered here
        DamageCause cause = event.getCause();
        boolean explosionOrFire = cause == DamageCause.BLOCK_EXPLOSION
                || cause == DamageCause.ENTITY_EXPLOSION
                || cause == DamageCause.FIRE
                || cause == DamageCause.FIRE_TICK
                || cause == DamageCause.LAVA;
        if (explosionOrFire && protects(entity.getLocation())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onVehicleDamage(VehicleDamageEvent event) {
        if (PaperEvents.responsible(event.getAttacker()) == null
                && protects(event.getVehicle().getLocation())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBurn(BlockBurnEvent event) {
        if (protects(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onIgnite(BlockIgniteEvent event) {
        // Fires lit by a player pass; any other ignition on a protected block cancels.
        if (event.getPlayer() == null && protects(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onSpread(BlockSpreadEvent event) {
        // Fire never spreads onto protected blocks; other spreads pass when both
        // ends are allowed.
        Material spreading = event.getNewState().getType();
        boolean fire = spreading == Material.FIRE || spreading == Material.SOUL_FIRE;
        if ((fire && protects(event.getBlock()))
                || !allows(List.of(position(event.getSource()), position(event.getBlock())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onStructureGrow(StructureGrowEvent event) {
        // Growth touching any disallowed position is cancelled whole.
        List<Position> touched = new ArrayList<>();
        touched.add(PaperPositions.toPosition(event.getLocation()));
        for (BlockState state : event.getBlocks()) {
            touched.add(PaperPositions.toPosition(state.getLocation()));
        }
        if (!allows(touched)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPistonExtend(BlockPistonExtendEvent event) {
        piston(event, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPistonRetract(BlockPistonRetractEvent event) {
        piston(event, event.getBlocks());
    }

    /**
     * Pushed blocks slide one face in the piston's direction. The piston, the
     * block it faces, every moved block and the block it moves into must all be
     * allowed, or the move cancels whole.
     */
    private void piston(BlockPistonEvent event, List<Block> moved) {
        BlockFace direction = event.getDirection();
        List<Position> touched = new ArrayList<>();
        touched.add(position(event.getBlock()));
        touched.add(position(event.getBlock().getRelative(direction)));
        for (Block block : moved) {
            // The vacated source counts too.
            touched.add(position(block));
            touched.add(position(block.getRelative(direction)));
        }
        if (!allows(touched)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFlow(BlockFromToEvent event) {
        if (!allows(List.of(position(event.getBlock()), position(event.getToBlock())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDispense(BlockDispenseEvent event) {
        // The dispenser and the block it faces must both be allowed.
        Block block = event.getBlock();
        Block target = block.getBlockData() instanceof Directional directional
                ? block.getRelative(directional.getFacing()) : block;
        if (!allows(List.of(position(block), position(target)))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMoveItem(InventoryMoveItemEvent event) {
        // Source and destination blocks must both be allowed.
        List<Position> touched = new ArrayList<>();
        add(touched, event.getSource());
        add(touched, event.getDestination());
        if (!allows(touched)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHopperPickup(InventoryPickupItemEvent event) {
        List<Position> touched = new ArrayList<>();
        add(touched, event.getInventory());
        touched.add(PaperPositions.toPosition(event.getItem().getLocation()));
        if (!allows(touched)) event.setCancelled(true);
    }

    private static void add(List<Position> touched, Inventory inventory) {
        // Double chests expose one block per half; both are listed.
        List<Block> blocks = PaperChests.blocks(inventory);
        if (!blocks.isEmpty()) {
            blocks.forEach(block -> touched.add(position(block)));
        } else {
            Location at = inventory.getLocation();
            if (at != null) touched.add(PaperPositions.toPosition(at));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onEntityPortal(EntityPortalEvent event) {
        // Portal travel cancels when either end is blocked.
        Location to = event.getTo();
        if ((to != null && guard.blocks(PaperPositions.toPosition(to)))
                || guard.blocks(PaperPositions.toPosition(event.getFrom()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPortalCreate(PortalCreateEvent event) {
        // A portal with any block on a blocked position is a CreatePortal at the
        // first such block when a player is behind it, and cancels otherwise.
        Position inside = null;
        for (BlockState state : event.getBlocks()) {
            Position at = PaperPositions.toPosition(state.getLocation());
            if (guard.blocks(at)) {
                inside = at;
                break;
            }
        }
        if (inside == null) return;
        Player player = PaperEvents.responsible(event.getEntity());
        if (player != null) {
            events.decide(event, player, new Intent.CreatePortal(PaperEvents.id(player), inside));
        } else {
            event.setCancelled(true);
        }
    }

    private static Position position(Block block) {
        return PaperPositions.toPosition(block.getLocation());
    }
}
