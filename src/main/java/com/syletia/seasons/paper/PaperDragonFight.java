/*
 * Adapts the end's vanilla dragon battle to the DragonFight port and guards the dragon egg that
 * sits on the exit portal. Every read and write goes through battle(), which looks up the end
 * world and its battle afresh on each call, so answers come back empty or false when the end isn't
 * loaded or has no battle. The guard is a single flag set by guardEgg. The LOWEST-priority
 * listeners consult it through guarded and nearPortal, so the egg is protected only while the flag
 * is true and the block lies in the end, in or near the portal's column. Egg items are built here
 * too, as serialized item bytes, plain or with a rendered name and lore.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.DragonFight;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.boss.DragonBattle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The Paper form of {@link DragonFight}: it reads the vanilla
 * {@link DragonBattle} of the end and, while guarded, keeps the dragon egg on
 * the exit portal from being moved, broken or blown up.
 */
final class PaperDragonFight implements DragonFight, Listener {

    /** Key of the end dimension. */
    static final String THE_END = NamespacedKey.minecraft("the_end").asString();

    /** Horizontal distance from the portal within which pistons are refused. */
    private static final int PISTON_REACH = 16;

    // Whether the egg on the exit portal is protected
    private volatile boolean guarded;
    /**
     * Renders Message values into components for the egg item's name and lore.
     */
    private final PaperText text;

    PaperDragonFight(PaperText text) {
        this.text = text;
    }

    @Override
    public boolean setPreviouslyKilled(boolean previouslyKilled) {
        Optional<DragonBattle> battle = battle();
        // The flag is set only when a battle exists, and the boolean returned tells the caller
        // whether anything was changed.
        battle.ifPresent(b -> b.setPreviouslyKilled(previouslyKilled));
        return battle.isPresent();
    }

    @Override
    public boolean previouslyKilled() {
        return battle().map(DragonBattle::hasBeenPreviouslyKilled).orElse(false);
    }

    @Override
    public OptionalInt gateways() {
        // With no battle the result is empty rather than zero, so callers can tell a missing end
        // from an end with no gateways.
        return battle().map(b -> OptionalInt.of(b.getGatewayCount())).orElse(OptionalInt.empty());
    }

    @Override
    public Optional<Position> exitPortal() {
        return battle()
                .flatMap(battle -> Optional.ofNullable(battle.getEndPortalLocation()))
                .map(PaperPositions::toPosition);
    }

    @Override
    public Optional<Position> eggOnPortal() {
        // The egg counts only when it is the highest motion-blocking block in the portal's column,
        // and its own location is returned rather than the portal's; any block placed above it
        // hides it.
        return battle()
                .flatMap(battle -> Optional.ofNullable(battle.getEndPortalLocation()))
                .map(PaperDragonFight::top)
                .filter(top -> top.getType() == Material.DRAGON_EGG)
                .map(top -> PaperPositions.toPosition(top.getLocation()));
    }

    @Override
    public boolean removeEgg(Position at) {
        Block block = PaperPositions.toLocation(at).getBlock();
        // The type is checked first, so a stale position never clears some other block; false then
        // means nothing was removed.
        if (block.getType() != Material.DRAGON_EGG) return false;
        block.setType(Material.AIR);
        return true;
    }

    @Override
    public void guardEgg(boolean guarded) {
        // Being volatile, the flag's latest value is seen by the event handlers even when another
        // thread writes it.
        this.guarded = guarded;
    }

    /** Keeps a guarded egg from teleporting away. */
    @EventHandler(priority = EventPriority.LOWEST)
    void onEggTeleport(BlockFromToEvent event) {
        refuse(event, guarded(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onBreak(BlockBreakEvent event) {
        refuse(event, guarded(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onClick(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        // Only use of the clicked block is denied; the event is not cancelled, so the rest of the
        // interaction runs as usual.
        if (clicked != null && guarded(clicked)) event.setUseInteractedBlock(Event.Result.DENY);
    }

    /** Refuses pistons near the portal while the egg is guarded. */
    @EventHandler(priority = EventPriority.LOWEST)
    void onPush(BlockPistonExtendEvent event) {
        // Only the piston's own X and Z are measured, and height is ignored. With the portal at
        // 0,0, a piston at x=10, z=-16 is refused, but one at x=17 is allowed.
        refuse(event, nearPortal(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onPull(BlockPistonRetractEvent event) {
        refuse(event, nearPortal(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onExplode(EntityExplodeEvent event) {
        // Taking the egg out of blockList lets the explosion go on while sparing the egg.
        event.blockList().removeIf(this::guarded);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::guarded);
    }

    /** Cancels the event only when the guard saw a threat; otherwise untouched. */
    private static void refuse(Cancellable event, boolean refused) {
        if (refused) event.setCancelled(true);
    }

    /** Whether the block is a dragon egg in the exit portal's column while guarded. */
    private boolean guarded(Block block) {
        // Checking the flag and the type first avoids a world and battle lookup for every other
        // block.
        if (!guarded || block.getType() != Material.DRAGON_EGG) return false;
        Optional<Location> portal = portal(block);
        // Only X and Z are compared, so an egg at any height in the portal's column is guarded.
        return portal.isPresent()
                && block.getX() == portal.get().getBlockX()
                && block.getZ() == portal.get().getBlockZ();
    }

    private boolean nearPortal(Block piston) {
        if (!guarded) return false;
        Optional<Location> portal = portal(piston);
        return portal.isPresent()
                && Math.abs(piston.getX() - portal.get().getBlockX()) <= PISTON_REACH
                && Math.abs(piston.getZ() - portal.get().getBlockZ()) <= PISTON_REACH;
    }

    /** The exit portal, but only where there is one: in the end. */
    private static Optional<Location> portal(Block block) {
        // Outside the end there is no exit portal, so every block in another world is left alone.
        if (!block.getWorld().getKey().asString().equals(THE_END)) return Optional.empty();
        return Optional.ofNullable(block.getWorld().getEnderDragonBattle())
                .flatMap(battle -> Optional.ofNullable(battle.getEndPortalLocation()));
    }

    @Override
    public NeutralItem eggItem() {
        return new NeutralItem(ItemStack.of(Material.DRAGON_EGG).serializeAsBytes());
    }

    @Override
    public NeutralItem eggItem(Message name, Message lore) {
        ItemStack egg = ItemStack.of(Material.DRAGON_EGG);
        egg.editMeta((ItemMeta meta) -> {
            // Italic is switched off explicitly because custom item names and lore otherwise show
            // in italics.
            meta.displayName(text.render(name).decoration(TextDecoration.ITALIC, false));
            meta.lore(java.util.List.of(text.render(lore).decoration(TextDecoration.ITALIC, false)));
        });
        return new NeutralItem(egg.serializeAsBytes());
    }

    /** The topmost block of the exit portal's column. */
    private static Block top(Location portal) {
        // Uses the motion-blocking height map, so the egg itself can be the block returned.
        return portal.getWorld().getHighestBlockAt(
                portal.getBlockX(), portal.getBlockZ(), HeightMap.MOTION_BLOCKING);
    }

    private static Optional<DragonBattle> battle() {
        // Empty when the end world isn't found or it reports no battle.
        return PaperPositions.world(THE_END)
                .flatMap(world -> Optional.ofNullable(world.getEnderDragonBattle()));
    }
}
