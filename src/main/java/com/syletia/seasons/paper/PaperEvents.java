/*
 * Turns Paper server events into core `Intent`s, asks the installed `IntentHandler` for a
 * `Decision`, and applies it to the event by cancelling, stripping drops, messaging or redirecting
 * the player. Most listeners build one intent and pass it through `decide` and `apply`. A few ask
 * the handler directly, because they need the answer before going on. A second group of listeners
 * finds archived items on the ground, in containers, on entities and in the player's own
 * inventory, removes them and reports each find to the tripwire. The core's ports arrive later
 * through setters such as `handle`, `sessions`, `tripwire`, `milestones` and `chat`. Until then
 * the handler allows everything and the nullable listeners are skipped. Shared per-player state is
 * kept in `remounting` (players mid-join, whose mounts are not judged) and `wandTicks` (denied
 * wand clicks, so the paired off-hand click is denied too).
 */
package com.syletia.seasons.paper;

import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;
import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.event.IntentHandler;
import com.syletia.seasons.core.port.ChatInput;
import com.syletia.seasons.core.port.DragonEvents;
import com.syletia.seasons.core.port.Events;
import com.syletia.seasons.core.port.HallGuard;
import com.syletia.seasons.core.port.Milestones;
import com.syletia.seasons.core.port.PetEvents;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Sessions;
import com.syletia.seasons.core.port.TripwireReport;
import com.syletia.seasons.core.port.ZoneGuard;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerOpenSignEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Cake;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Repeater;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Cushion;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jspecify.annotations.Nullable;

/**
 * Translates Paper's event zoo into {@link Intent}s, then enforces the
 * core's {@link Decision}s.
 */
final class PaperEvents implements Events, Listener {

    /**
     * Place labels passed as the `where` argument of `report`, telling the tripwire where an
     * archived item was found.
     */
    private static final String ON_THE_GROUND = "on the ground";
    private static final String IN_AN_INVENTORY = "in an inventory";
    private static final String IN_A_CONTAINER = "in a container";
    private static final String IN_A_HALL_CONTAINER = "in a Hall container";
    private static final String IN_AN_ITEM_FRAME = "in an item frame";
    private static final String ON_AN_ARMOUR_STAND = "on an armour stand";
    private static final String ON_AN_ENTITY = "on an entity";
    private static final String IN_AN_ENTITY = "in an entity's inventory";

    /**
     * Owner of every task this class puts on a player, item or global scheduler.
     */
    private final Plugin plugin;

    /// Who to tell when archived items turn up outside the archive.
    private @Nullable TripwireReport tripwire;

    private final PaperInventories inventories;

    private final PaperText text;

    private final PaperPlayers players;

    private final PaperDisplays displays;

    private final PaperAdvancements advancements;

    private final PaperEntities entities;

    /**
     * Marks items that a player drops while trading in the Hall, so they can be traced to that
     * player afterwards.
     */
    private final PaperDroppedItems dropped;

    private final PaperHallGuard hallGuard;

    private final PaperZoneGuard zoneGuard;

    /**
     * Created here rather than passed in; the core attaches its listener through `dragon`, and
     * other adapter code reaches it through `dragonEvents()`.
     */
    private final PaperDragonEvents dragonEvents = new PaperDragonEvents();

    /// Who to tell about milestones such as the dragon's death.
    private @Nullable Milestones milestones;

    /// Before [handle] is called everything passes.
    private IntentHandler handler = intent -> Decision.allow();

    /// Who to tell when a player arrives or leaves the world.
    private @Nullable Sessions sessions;

    /// Players who have joined but not yet been handed to the sessions;
    /// their mounts are not judged.
    private final Set<UUID> remounting = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because `onChat` reads it on the asynchronous chat thread while `chat(...)` may
     * replace it from elsewhere.
     */
    private volatile ChatInput chat = ChatInput.NONE;

    /// The tick of each player's last denied main-hand wand click, so the
    /// matching off-hand click of the same tick is denied too.
    private final Map<UUID, Integer> wandTicks = new ConcurrentHashMap<>();

    /**
     * Only the adapters are wired here. The Hall and zone guard wrappers are built around this
     * instance, and every core port is attached later through the setters.
     */
    PaperEvents(final Plugin plugin, final PaperText text,
                final PaperInventories inventories, final PaperPlayers players,
                final PaperDisplays displays,
                final PaperAdvancements advancements,
                final PaperEntities entities, final PaperDroppedItems dropped) {
        this.plugin = plugin;
        this.dropped = dropped;
        this.entities = entities;
        this.advancements = advancements;
        this.text = text;
        this.inventories = inventories;
        this.players = players;
        this.displays = displays;
        this.hallGuard = new PaperHallGuard(this);
        this.zoneGuard = new PaperZoneGuard(this);
    }

    /// The Hall's guards, for the actions that are spells rather than
    /// events.
    PaperHallGuard hallGuard() {
        return hallGuard;
    }

    @Override
    public void handle(final IntentHandler handler) {
        // From here on every `decide` call consults the core instead of the allow-all default.
        this.handler = handler;
    }

    @Override
    public void sessions(final Sessions sessions) {
        this.sessions = sessions;
    }

    @Override
    public void tripwire(final TripwireReport report) {
        this.tripwire = report;
    }

    @Override
    public void hall(final HallGuard guard) {
        // The wrapper holds the guard, so these listeners and the spell-side callers of
        // `hallGuard()` all consult the same one.
        hallGuard.guard(guard);
    }

    /// The zone guards, for the actions that are spells rather than
    /// events.
    PaperZoneGuard zoneGuard() {
        return zoneGuard;
    }

    @Override
    public void zones(final ZoneGuard guard) {
        zoneGuard.guard(guard);
    }

    @Override
    public void pets(final PetEvents pets) {
        // Pet events are detected by the entities adapter, so the listener is simply handed on.
        entities.listen(pets);
    }

    PaperDragonEvents dragonEvents() {
        return dragonEvents;
    }

    @Override
    public void dragon(final DragonEvents dragon) {
        dragonEvents.listen(dragon);
    }

    @Override
    public void chat(final ChatInput input) {
        this.chat = input;
    }

    /**
     * Runs at LOWEST so the chat input sees the line before other listeners do. When `typed`
     * returns true the message is consumed by cancelling it and is never broadcast. The component
     * is flattened to plain text first, so formatting never reaches the input.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onChat(final AsyncChatEvent event) {
        final var line = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (chat.typed(id(event.getPlayer()), line)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onDeath(final EntityDeathEvent event) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if `milestones(...)` replaces it meanwhile.
        final var listening = milestones;
        if (listening != null && event.getEntity() instanceof EnderDragon) {
            listening.dragonKilled();
        }
    }

    @Override
    public void milestones(final Milestones listener) {
        this.milestones = listener;
        // Advancements report through the same listener, so milestone sources share one receiver.
        this.advancements.milestones(listener);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onChangedWorld(final PlayerChangedWorldEvent event) {
        final var listening = milestones;
        if (listening != null) {
            final var player = event.getPlayer();
            // The dimension is passed as the world's namespaced key in its `namespace:key` string
            // form.
            listening.enteredDimension(id(player), player.getWorld().getKey().asString());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onPostRespawn(final PlayerPostRespawnEvent event) {
        final var listening = milestones;
        if (listening != null) {
            listening.respawned(id(event.getPlayer()));
        }
    }

    /**
     * MONITOR priority, so it only observes the join. `hasPlayedBefore` is read now, while the
     * join event is current, and the captured value is handed to the deferred task.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onJoin(final PlayerJoinEvent event) {
        final var player = event.getPlayer();
        final var playedBefore = player.hasPlayedBefore();
        final var uuid = player.getUniqueId();
        // From now until the task below runs, `onMount` ignores this player, so a mount restored
        // during the join is not judged as a fresh mount.
        remounting.add(uuid);
        final var joining = sessions;
        if (joining != null) joining.arriving(id(player));
        // The handover to the sessions waits for the player's own scheduler. It is skipped if the
        // player has already left. If the scheduler retires the task because the player is gone,
        // the second callback still clears the remounting mark.
        player.getScheduler().run(plugin, task -> {
            remounting.remove(uuid);
            final var listening = sessions;
            if (listening != null && player.isOnline()) {
                listening.joined(PaperPlayers.ref(player), playedBefore);
            }
        }, () -> remounting.remove(uuid));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onQuit(final PlayerQuitEvent event) {
        // Per-player entries are dropped on quit, so neither collection keeps departed players.
        wandTicks.remove(event.getPlayer().getUniqueId());
        remounting.remove(event.getPlayer().getUniqueId());
        final var listening = sessions;
        if (listening != null) listening.left(id(event.getPlayer()));
    }

    /**
     * LOW with `ignoreCancelled`, so breaks already cancelled by an earlier listener are not
     * judged. An `AllowWithoutDrops` decision lets the break through but strips its items and
     * experience in `apply`.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBreak(final BlockBreakEvent event) {
        final var player = event.getPlayer();
        decide(event, player,
                new Intent.BreakBlock(id(player), PaperPositions.toPosition(event.getBlock().getLocation())));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPlace(final BlockPlaceEvent event) {
        final var player = event.getPlayer();
        // An archived item never becomes a block. The placement is cancelled, the stack is cleared
        // from whichever hand held it, and the find is reported. The description is taken before
        // the slot is emptied.
        if (inventories.isArchived(event.getItemInHand())) {
            event.setCancelled(true);
            final var found = PaperInventories.describe(event.getItemInHand());
            player.getInventory().setItem(event.getHand(), null);
            report(Optional.of(id(player)), "placed as a block", List.of(found));
            return;
        }
        // An item carrying a link is placed as a link item.
        final var linkSign = inventories.linkOf(event.getItemInHand());
        if (linkSign.isPresent()) {
            decide(event, player,
                    new Intent.PlaceLinkItem(id(player),
                            PaperPositions.toPosition(event.getBlockPlaced().getLocation()),
                            event.getBlockPlaced().getType().getKey().asString(),
                            linkSign.get()));
            return;
        } else {
            decide(event, player,
                    new Intent.PlaceBlock(id(player),
                            PaperPositions.toPosition(event.getBlockPlaced().getLocation()),
                            event.getBlockPlaced().getType().getKey().asString()));
        }
        // Reached only for plain placements, because the link branch returns. If the placement was
        // allowed and the new block joined a neighbour into a double chest (two halves), the join
        // is judged as well, and a deny cancels the whole placement.
        final var halves = PaperChests.halves(event.getBlockPlaced());
        if (!event.isCancelled() && halves.size() > 1) {
            decide(event, player, new Intent.JoinContainers(id(player), PaperChests.positions(halves)));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onClick(final InventoryClickEvent event) {
        // Clicks by non-player entities are not judged.
        if (event.getWhoClicked() instanceof Player player) {
            decide(event, player, new Intent.UseInventory(id(player)));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDrag(final InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            decide(event, player, new Intent.UseInventory(id(player)));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDrop(final PlayerDropItemEvent event) {
        // A wand drop is judged first and on its own. A deny cancels it with no message and skips
        // every other check.
        if (inventories.isWand(event.getItemDrop().getItemStack())
                && handler.decide(
                        new Intent.WandDrop(id(event.getPlayer()))) instanceof Decision.Deny) {
            event.setCancelled(true);
            return;
        }
        final var player = event.getPlayer();

        // Read before the drop is decided, so it reflects whether the player was trading in the
        // Hall when the drop began.
        final var traded = hallGuard.guard().exchanging(id(player));

        // A denied drop that does not fit back into the inventory is offered
        // to the Hall as overflow instead of being cancelled.
        if (handler.decide(new Intent.DropItem(id(player))) instanceof Decision.Deny
                && !inventories.fits(player, event.getItemDrop().getItemStack())) {
            final Item item = event.getItemDrop();
            final boolean catalogued = hallGuard.guard().overflow(
                    id(player),
                    inventories.neutral(item.getItemStack()),
                    claimed -> item.getScheduler().run(plugin, task -> {
                        if (claimed)
                            item.remove();
                        else
                            item.setCanPlayerPickup(true);
                    }, null));
            // If the Hall does not catalogue the overflow, control falls through to the ordinary
            // decision below, which asks the handler again and applies its cancel and message.
            if (catalogued) {
                // Held on the ground until the overflow is settled.
                item.setCanPlayerPickup(false);
                item.setCanMobPickup(false);
                // Unlimited lifetime keeps the item from despawning while the Hall is still
                // settling the overflow.
                item.setUnlimitedLifetime(true);
                return;
            }
        }

        decide(event, player, new Intent.DropItem(id(player)));

        // Only a drop that actually happened is marked; a cancelled trade drop leaves nothing to
        // trace.
        if (traded && !event.isCancelled())
            dropped.mark(event.getItemDrop(), player);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPickup(final EntityPickupItemEvent event) {
        // Pickups by mobs are not judged.
        if (!(event.getEntity() instanceof Player player)) return;
        // An archived item on the ground is never picked up. The event is cancelled, the item
        // entity is deleted and the find is reported with the player who touched it.
        if (inventories.isArchived(event.getItem().getItemStack())) {
            event.setCancelled(true);
            final var found = PaperInventories.describe(event.getItem().getItemStack());
            event.getItem().remove();
            report(Optional.of(id(player)), ON_THE_GROUND, List.of(found));
            return;
        }
        decide(event, player, new Intent.PickupItem(id(player), PaperPositions.toPosition(event.getItem().getLocation())));
    }

    /**
     * Every hand swap is judged here. `onSwapHands` handles the same event with a wand-only check.
     * Both use `ignoreCancelled`, so whichever runs second is skipped once the first has cancelled
     * the swap.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onSwap(final PlayerSwapHandItemsEvent event) {
        decide(event, event.getPlayer(), new Intent.SwapHands(id(event.getPlayer())));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onConsume(final PlayerItemConsumeEvent event) {
        decide(event, event.getPlayer(),
                new Intent.Consume(id(event.getPlayer()), event.getItem().getType().getKey().asString()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onExperience(final PlayerPickupExperienceEvent event) {
        decide(event, event.getPlayer(), new Intent.PickupExperience(id(event.getPlayer())));
    }

    /**
     * Mending is judged as `WearItem`, the same intent as durability loss, so one rule governs any
     * change to an item's durability.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMend(final PlayerItemMendEvent event) {
        decide(event, event.getPlayer(), new Intent.WearItem(id(event.getPlayer())));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onWear(final PlayerItemDamageEvent event) {
        decide(event, event.getPlayer(), new Intent.WearItem(id(event.getPlayer())));
    }

    /**
     * LOWEST, so commands are judged before other plugins see them. The message is the full
     * command line as typed, including its leading slash.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    void onCommand(final PlayerCommandPreprocessEvent event) {
        decide(event, event.getPlayer(), new Intent.RunCommand(id(event.getPlayer()), event.getMessage()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onHeld(final PlayerItemHeldEvent event) {
        final var player = event.getPlayer();
        // Only leaving a slot that holds the wand is judged; scrolling between other slots passes
        // unasked.
        if (!inventories.isWand(player.getInventory().getItem(event.getPreviousSlot()))) return;
        // A deny cancels the slot change, so the wand stays selected. The intent carries both
        // slots and the sneak state, so the core can treat the scroll as wand input.
        if (handler.decide(new Intent.WandScroll(id(player), event.getPreviousSlot(),
                event.getNewSlot(), player.isSneaking())) instanceof Decision.Deny) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onSwapHands(final PlayerSwapHandItemsEvent event) {
        final var player = event.getPlayer();
        if (!inventories.isWand(player.getInventory().getItemInMainHand())) return;
        if (handler.decide(new Intent.WandSwap(id(player))) instanceof Decision.Deny) event.setCancelled(true);
    }

    /**
     * No `ignoreCancelled`, so this also runs for interactions already marked cancelled. The
     * checks run in order: wand click, then item use, then the adventure-mode hit notice, then
     * block use or general interaction. Each deny sets both results to DENY and sends the denial
     * message.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onInteract(final PlayerInteractEvent event) {
        final var player = event.getPlayer();
        final var clicked = event.getClickedBlock();
        final var item = event.getItem();
        if (clicked != null && wandClick(event, player, clicked)) return;
        if (event.getAction().isRightClick() && item != null && !item.isEmpty()
                && handler.decide(new Intent.UseItem(id(player), item.getType().getKey().asString())) instanceof Decision.Deny denied) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            denied.message().ifPresent(m -> player.sendMessage(text.render(m)));
            return;
        }
        // The handler's answer is discarded. Left clicks in adventure mode only tell the core that
        // a block was hit.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && clicked != null
                && player.getGameMode() == GameMode.ADVENTURE)
            handler.decide(new Intent.HitBlock(id(player), PaperPositions.toPosition(clicked.getLocation())));
        // For example, a main-hand, non-sneaking, empty-handed right click on a chest gives
        // `UseBlock` with `true`, `false` and `true` for those flags. Interactable is `true`
        // because a chest's state is a `TileState`. Left clicks and clicks on air fall back to
        // `Interact`.
        final Intent intent = event.getAction() == Action.RIGHT_CLICK_BLOCK && clicked != null
                ? new Intent.UseBlock(id(player), PaperPositions.toPosition(clicked.getLocation()),
                        event.getHand() == EquipmentSlot.HAND, player.isSneaking(),
                        player.getInventory().getItemInMainHand().isEmpty(),
                        PaperWorld.isBed(clicked.getType()), isInteractable(clicked))
                : new Intent.Interact(id(player));
        if (handler.decide(intent) instanceof Decision.Deny denied) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            denied.message().ifPresent(m -> player.sendMessage(text.render(m)));
        }
    }

    /**
     * Handles a block click with the wand in the main hand. Returns true
     * when the click was denied and nothing else should happen.
     */
    private boolean wandClick(final PlayerInteractEvent event, final Player player, final Block clicked) {
        final var action = event.getAction();
        // Only block clicks can be wand clicks; clicks on air return false and continue as
        // ordinary interactions.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) return false;
        if (!inventories.isWand(player.getInventory().getItemInMainHand())) return false;
        // The server tick pairs the main-hand and off-hand events, which arrive separately for the
        // same click within one tick.
        final int tick = plugin.getServer().getCurrentTick();
        // The off-hand click of a denied main-hand wand click is denied too.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            // `-1` stands for "no denied click recorded". For example, a main-hand click denied at
            // tick 1200 stores 1200, so the off-hand event at tick 1200 is denied silently, while
            // an off-hand event at tick 1201 passes on.
            if (wandTicks.getOrDefault(player.getUniqueId(), -1) != tick) return false;
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            return true;
        }

        // The wand intent carries the clicked block, the face as text, whether it was a left
        // click, and the sneak state.
        final var disposition = handler.decide(new Intent.UseWand(id(player),
                PaperPositions.toPosition(clicked.getLocation()),
                face(event.getBlockFace()),
                action == Action.LEFT_CLICK_BLOCK, player.isSneaking()));
        if (!(disposition instanceof Decision.Deny denied)) return false;

        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        denied.message().ifPresent(m -> player.sendMessage(text.render(m)));
        // Recorded only on a deny, so an allowed main-hand wand click never blocks its off-hand
        // twin.
        wandTicks.put(player.getUniqueId(), tick);
        return true;
    }

    /**
     * Maps the clicked face to the word the core expects. `UP`, and any other face such as a
     * diagonal, becomes `up`.
     */
    private static String face(final BlockFace face) {
        return switch (face) {
            case DOWN -> "down";
            case NORTH -> "north";
            case SOUTH -> "south";
            case EAST -> "east";
            case WEST -> "west";
            default -> "up";
        };
    }

    /**
     * No `ignoreCancelled`. Outlines and tagged displays are always cancelled, even if another
     * listener has already cancelled the event. Ordinary entities are judged only if the event is
     * still live.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onInteractEntity(final PlayerInteractEntityEvent event) {
        final var player = event.getPlayer();
        // Outlines are inert: the click is swallowed and the core is not told.
        if (displays.isOutline(event.getRightClicked())) {
            event.setCancelled(true);
            return;
        }
        final var tag = displays.tagOf(event.getRightClicked());
        if (tag.isPresent()) {
            // Tagged displays are never interacted with directly; the
            // main-hand click is passed on as a display use.
            event.setCancelled(true);
            // Both hands' events are cancelled, but only the main-hand one becomes a `UseDisplay`,
            // so one click gives one intent.
            if (event.getHand() == EquipmentSlot.HAND
                    && handler.decide(new Intent.UseDisplay(
                            id(player), tag.get(), player.isSneaking())) instanceof Decision.Deny denied)
                denied.message().ifPresent(m -> player.sendMessage(text.render(m)));
            return;
        }
        // Ordinary entity use is judged only if nothing earlier has cancelled it.
        if (!event.isCancelled()) {
            final var entity = event.getRightClicked();
            decide(event, player, new Intent.UseEntity(id(player),
                    PaperPositions.toPosition(entity.getLocation()), entity.getType().getKey().asString()));
        }
    }

    /**
     * An attack on a tagged display always deals nothing. It is passed to the core as a
     * `HitDisplay`, and the core's answer is ignored.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onAttackDisplay(final PrePlayerAttackEntityEvent event) {
        final var tag = displays.tagOf(event.getAttacked());
        if (tag.isPresent()) {
            event.setCancelled(true);
            handler.decide(new Intent.HitDisplay(id(event.getPlayer()), tag.get()));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    void onOpenSign(final PlayerOpenSignEvent event) {
        final var player = event.getPlayer();
        // A deny stops the sign editor from opening; no message is sent here.
        if (handler.decide(new Intent.EditSign(id(player),
                PaperPositions.toPosition(event.getSign().getBlock().getLocation()))) instanceof Decision.Deny)
            event.setCancelled(true);
    }

    /**
     * Both these events extend `PlayerInteractEntityEvent` and are routed through the same
     * outline, display and `UseEntity` checks.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onInteractAtEntity(final PlayerInteractAtEntityEvent event) {
        onInteractEntity(event);
    }

    @EventHandler(priority = EventPriority.LOW)
    void onArmorStand(final PlayerArmorStandManipulateEvent event) {
        onInteractEntity(event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onOpen(final InventoryOpenEvent event) {
        // Only inventories backed by blocks are judged. A double chest yields both of its block
        // positions in one `OpenContainer` intent.
        final var blocks = PaperChests.blocks(event.getInventory());
        if (event.getPlayer() instanceof Player player && !blocks.isEmpty())
            decide(event, player, new Intent.OpenContainer(id(player), PaperChests.positions(blocks)));
    }

    /**
     * Checks run in order: display immunity, a player hurting a non-player entity, Hall
     * protection, then damage to a player. The first check that applies ends the method.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onDamage(final EntityDamageEvent event) {
        final var entity = event.getEntity();

        // Tagged displays and outlines take no damage.
        if (displays.tagOf(entity).isPresent() || displays.isOutline(entity)) {
            event.setCancelled(true);
            return;
        }

        final var at = PaperPositions.toPosition(entity.getLocation());

        // For example, an arrow shot by a player at a cow gives `attacker` = that player, and a
        // `HurtEntity` for the cow is judged. The same arrow hitting a player or a minecart skips
        // this branch. Vehicles are judged in `onVehicleDamage`.
        final Player attacker =
                event instanceof EntityDamageByEntityEvent byEntity
                        ? responsible(byEntity.getDamager()) : null;
        if (attacker != null && !(entity instanceof Player) && !isVehicle(entity)) {
            decide(event, attacker,
                    new Intent.HurtEntity(id(attacker), at, entity.getType().getKey().asString()));
            return;
        }

        // Inside the Hall all other damage is cancelled outright, but `KILL` and `VOID` damage
        // still goes through, so those deaths cannot be blocked there.
        if (hallGuard.guard().protects(at)
                && event.getCause() != EntityDamageEvent.DamageCause.KILL
                && event.getCause() != EntityDamageEvent.DamageCause.VOID) {
            event.setCancelled(true);
            return;
        }

        // Reached for players hurt outside the Hall, including by other players, and for
        // non-players hurt by non-players outside the Hall, which are left alone.
        if (entity instanceof Player player) {
            decide(event, player, new Intent.TakeDamage(id(player)));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onVehicleDamage(final VehicleDamageEvent event) {
        // Vehicle damage is judged only when a player or a player's projectile caused it; other
        // causes pass.
        final var attacker = responsible(event.getAttacker());
        if (attacker != null) {
            final var vehicle = event.getVehicle();
            decide(event, attacker,
                    new Intent.HurtEntity(id(attacker),
                            PaperPositions.toPosition(vehicle.getLocation()),
                            vehicle.getType().getKey().asString()));
        }
    }

    static boolean isVehicle(final Entity e) {
        return e instanceof Minecart || e instanceof Boat;
    }

    /**
     * Only hooking an entity is judged, and it counts as using that entity, just like a right
     * click.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFish(final PlayerFishEvent event) {
        final var caught = event.getCaught();
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY || caught == null) return;
        final var player = event.getPlayer();
        decide(event, player, new Intent.UseEntity(id(player),
                PaperPositions.toPosition(caught.getLocation()), caught.getType().getKey().asString()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMove(final PlayerMoveEvent event) {
        // Moves inside one block, including turning the head, are not judged. A deny cancels the
        // event, which keeps the player at `from`.
        if (!event.hasChangedBlock()) return;
        final var player = event.getPlayer();
        decide(event, player, new Intent.Move(id(player),
                PaperPositions.toPosition(event.getFrom()), PaperPositions.toPosition(event.getTo())));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onTeleport(final PlayerTeleportEvent event) {
        // The plugin's own teleport mark takes precedence over the cause. For example, a
        // plugin-made teleport that used an ender pearl cause is still `SEASONS`. An unmarked
        // pearl teleport is `PEARL`, and a chorus-fruit teleport, whose cause is
        // `CONSUMABLE_EFFECT`, is `CHORUS`.
        final var player = event.getPlayer();
        // Teleports started by this plugin are marked on the player.
        final var kind = players.isSeasonsTeleport(player) ? Intent.TeleportKind.SEASONS
                : switch (event.getCause()) {
                    case ENDER_PEARL -> Intent.TeleportKind.PEARL;
                    case CONSUMABLE_EFFECT -> Intent.TeleportKind.CHORUS;
                    case NETHER_PORTAL, END_PORTAL, END_GATEWAY -> Intent.TeleportKind.PORTAL;
                    default -> Intent.TeleportKind.OTHER;
                };
        decide(event, player, new Intent.Teleport(id(player),
                PaperPositions.toPosition(event.getFrom()), PaperPositions.toPosition(event.getTo()), kind));
    }

    /**
     * A portal event is always judged as a `PORTAL` teleport.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPortal(final PlayerPortalEvent event) {
        final var player = event.getPlayer();
        decide(event, player, new Intent.Teleport(id(player),
                PaperPositions.toPosition(event.getFrom()), PaperPositions.toPosition(event.getTo()),
                Intent.TeleportKind.PORTAL));
    }

    /**
     * `VehicleMoveEvent` cannot be cancelled, so a refused move is undone by hand: ejecting riders
     * and teleporting back to `from`. Moves within one block are ignored, the same as `onMove`.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onVehicleMove(final VehicleMoveEvent event) {
        final var from = event.getFrom();
        final var to = event.getTo();
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) return;

        final var vehicle = event.getVehicle();
        // Only player passengers are listed. An empty vehicle, or one carrying only mobs, gives an
        // empty list.
        final var aboard = vehicle.getPassengers().stream()
                .filter(Player.class::isInstance)
                .map(p -> id((Player) p))
                .toList();
        // The Hall's check covers the vehicle as a whole. A refusal ejects everyone, stops the
        // vehicle and returns it to `from` before any rider is judged.
        if (!hallGuard.guard().vehicleMayMove(aboard, PaperPositions.toPosition(from), PaperPositions.toPosition(to))) {
            vehicle.eject();
            vehicle.setVelocity(new Vector());
            vehicle.teleport(from);
            return;
        }
        // Each player rider is then judged as moving. The first deny ejects everyone, returns the
        // vehicle and that rider to `from`, sends its message, and stops checking the remaining
        // riders.
        for (final Entity passenger : vehicle.getPassengers()) {
            if (passenger instanceof Player player
                    && handler.decide(new Intent.Move(id(player), PaperPositions.toPosition(from),
                            PaperPositions.toPosition(to))) instanceof Decision.Deny denied) {
                vehicle.eject();
                vehicle.teleport(from);
                player.teleport(from);
                denied.message().ifPresent(m -> player.sendMessage(text.render(m)));
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onTakeBook(final PlayerTakeLecternBookEvent event) {
        final var lectern = event.getLectern();
        // Without a lectern there is no position to judge, so the event passes.
        if (lectern == null) return;
        final var player = event.getPlayer();
        decide(event, player, new Intent.TakeBook(id(player), PaperPositions.toPosition(lectern.getBlock().getLocation())));
    }

    /// True while any joined player has not yet been handed to the
    /// sessions.
    boolean remountingAnyone() {
        // Lets other adapter code hold off while any joining player's mount is still being
        // restored.
        return !remounting.isEmpty();
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onMount(final EntityMountEvent event) {
        // Non-player mounts pass, as do players still being handed to the sessions after joining.
        if (!(event.getEntity() instanceof Player player) || remounting.contains(player.getUniqueId())) return;
        final var mount = event.getMount();
        // `mount instanceof Cushion` tells the core whether this is a seat rather than a creature
        // or vehicle.
        decide(event, player, new Intent.Mount(id(player),
                mount instanceof Cushion, mount.getType().getKey().asString(),
                PaperPositions.toPosition(mount.getLocation())));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onFireworkDamage(final EntityDamageByEntityEvent event) {
        // Damage from the plugin's celebration fireworks is always cancelled.
        if (players.isCelebration(event.getDamager())) event.setCancelled(true);
    }

    /**
     * MONITOR, so only items that actually spawn are checked. The find is reported without a
     * player, because a spawn has no known cause here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onItemSpawn(final ItemSpawnEvent event) {
        final var item = event.getEntity();
        if (!inventories.isArchived(item.getItemStack())) return;
        final var found = PaperInventories.describe(item.getItemStack());
        // Removed on the item's own scheduler, after the event.
        item.getScheduler().run(plugin, task -> item.remove(), null);
        report(Optional.empty(), ON_THE_GROUND, List.of(found));
    }

    /**
     * MONITOR with `ignoreCancelled` runs after `onOpen`, so only containers that were allowed to
     * open are purged, and the opener is named in the report.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onOpenPurge(final InventoryOpenEvent event) {
        final var top = event.getInventory();
        // View-only menus are not purged.
        if (PaperMenus.isViewOnly(top)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        final var removed = inventories.purge(top);
        if (!removed.isEmpty()) report(Optional.of(id(player)), IN_A_CONTAINER, removed);
    }

    /**
     * The purge of the player's own inventory is put on the player's scheduler, so it runs after
     * the close has finished.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onClose(final InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        player.getScheduler().run(plugin, task -> {
            final var removed = inventories.purgeArchived(id(player));
            if (!removed.isEmpty()) report(Optional.of(id(player)), IN_AN_INVENTORY, removed);
        }, null);
    }

    /**
     * LOWEST, so an archived stack is stopped before other listeners see the transfer. The whole
     * source inventory is then purged on the global region scheduler, outside the event.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    void onMoveItem(final InventoryMoveItemEvent event) {
        if (!inventories.isArchived(event.getItem())) return;
        event.setCancelled(true);
        final var source = event.getSource();
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            final var removed = inventories.purge(source);
            if (!removed.isEmpty()) report(Optional.empty(), IN_A_CONTAINER, removed);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onEntitiesLoad(final EntitiesLoadEvent event) {
        // Each loaded entity except tagged displays is purged; then the Hall guard learns which
        // chunk has finished loading its entities.
        for (final var entity : event.getEntities()) {
            // Tagged displays are left alone.
            if (displays.tagOf(entity).isPresent()) continue;
            purge(entity);
        }
        final var chunk = event.getChunk();
        hallGuard.guard().entitiesLoaded(chunk.getWorld().getKey().asString(),
                chunk.getX(), chunk.getZ());
    }

    /**
     * Removes archived items from a loaded entity: a dropped item, an item
     * frame's item, worn equipment and an entity's inventory.
     */
    private void purge(final Entity entity) {
        // Pattern cases with guards: the first match wins, so a dropped item or an item frame that
        // holds nothing archived falls to `default`. The inventory check after the switch still
        // applies to any entity.
        switch (entity) {
            case Item item when inventories.isArchived(item.getItemStack()) -> {
                final var found = PaperInventories.describe(item.getItemStack());
                item.remove();
                report(Optional.empty(), ON_THE_GROUND, List.of(found));
            }
            case ItemFrame frame when inventories.isArchived(frame.getItem()) -> {
                final var found = PaperInventories.describe(frame.getItem());
                // The `false` argument clears the frame without playing the item-removal sound.
                frame.setItem(null, false);
                report(Optional.empty(), IN_AN_ITEM_FRAME, List.of(found));
            }
            // Every slot the entity can actually use is checked. All archived pieces found on one
            // entity go into a single report, labelled as an armour stand or a general entity.
            case LivingEntity worn when worn.getEquipment() != null -> {
                final var equipment = worn.getEquipment();
                final var found = new ArrayList<String>();
                for (final var slot : EquipmentSlot.values()) {
                    if (worn.canUseEquipmentSlot(slot) && inventories.isArchived(equipment.getItem(slot))) {
                        found.add(PaperInventories.describe(equipment.getItem(slot)));
                        equipment.setItem(slot, null);
                    }
                }
                if (!found.isEmpty()) report(Optional.empty(),
                        entity instanceof ArmorStand ? ON_AN_ARMOUR_STAND : ON_AN_ENTITY, found);
            }
            default -> { }
        }
        // Inventories of non-player entities are purged here as well. For example, a loaded
        // villager may first lose archived equipment in the switch and then archived items from
        // its own inventory. Players are excluded; their inventories are handled in `onClose`.
        if (entity instanceof InventoryHolder holder && !(entity instanceof Player)) {
            final var removed = inventories.purge(holder.getInventory());
            if (!removed.isEmpty()) report(Optional.empty(), IN_AN_ENTITY, removed);
        }
    }

    /**
     * On chunk load only containers inside Hall protection are purged. The `false` argument
     * fetches live block states rather than snapshots, so the purge edits the real containers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onChunkLoad(final ChunkLoadEvent event) {
        final var hall = hallGuard.guard();
        for (final var tile : event.getChunk().getTileEntities(false)) {
            if (tile instanceof BlockInventoryHolder holder
                    && hall.protects(PaperPositions.toPosition(tile.getLocation()))) {
                final var removed = inventories.purge(holder.getInventory());
                if (!removed.isEmpty()) report(Optional.empty(), IN_A_HALL_CONTAINER, removed);
            }
        }
    }

    /**
     * Does nothing until a tripwire is attached. The player is empty when the find has no player
     * behind it, as with hoppers and loading.
     */
    private void report(final Optional<PlayerId> player, final String where,
                        final List<String> items) {
        final var listening = tripwire;
        if (listening != null) {
            listening.found(player, where, items);
        }
    }

    /**
     * Blocks whose right click does something even though their block data matches none of the
     * checks in `isInteractable`; this includes the dragon egg.
     */
    private static final Set<Material> WORKSTATIONS = EnumSet.of(
            Material.CRAFTING_TABLE, Material.STONECUTTER,
            Material.LOOM, Material.GRINDSTONE,
            Material.SMITHING_TABLE, Material.CARTOGRAPHY_TABLE,
            Material.ANVIL, Material.CHIPPED_ANVIL,
            Material.DAMAGED_ANVIL, Material.DRAGON_EGG);

    /**
     * Whether right-clicking the block does something of its own: tile
     * entities, openable, powerable and stateful blocks, flower pots and
     * workstations.
     */
    static boolean isInteractable(final Block block) {
        // For example, a door matches `Openable` and a chest has a `TileState`, so both count,
        // while plain stone matches nothing. `getState(false)` reads the state without taking a
        // snapshot.
        final var data = block.getBlockData();
        return block.getState(false) instanceof TileState
                || data instanceof Openable
                || data instanceof Powerable
                || data instanceof Bed
                || data instanceof NoteBlock
                || data instanceof Repeater
                || data instanceof Comparator
                || data instanceof Cake
                || data instanceof Lightable
                || data instanceof Levelled
                || data instanceof RespawnAnchor
                || Tag.FLOWER_POTS.isTagged(block.getType())
                || WORKSTATIONS.contains(block.getType());
    }

    /**
     * Decides an intent and applies the decision to the event.
     */
    void decide(final Cancellable event, final Player player, final Intent intent) {
        // All the cancellable listener intents funnel through here into `apply`.
        apply(event, player, intent);
    }

    /**
     * The player behind an act, if there is one: the player itself, or
     * the shooter of a projectile.
     */
    static @Nullable Player responsible(final @Nullable Entity damager) {
        // For example, a player's own hit or an arrow they shot gives that player. A skeleton's
        // arrow, a mob or a null damager gives null, and the damage is then not charged to anyone.
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    /**
     * Each decision kind maps to one effect on the event. `Allow` changes nothing.
     * `AllowWithoutDrops` lets a block break through without items or experience, and behaves like
     * `Allow` for other events. `Deny` cancels and sends the optional message. `Redirect` cancels,
     * teleports the player asynchronously to its target, and sends its message.
     */
    private void apply(final Cancellable event, final Player player, final Intent intent) {
        switch (handler.decide(intent)) {
            case Decision.Allow allow -> {
            }
            case Decision.AllowWithoutDrops ignored -> {
                if (event instanceof BlockBreakEvent broken) {
                    broken.setDropItems(false);
                    broken.setExpToDrop(0);
                }
            }
            case Decision.Deny deny -> {
                event.setCancelled(true);
                deny.message().ifPresent(m -> player.sendMessage(text.render(m)));
            }
            case Decision.Redirect redirect -> {
                event.setCancelled(true);
                player.teleportAsync(PaperPositions.toLocation(redirect.to()));
                redirect.message().ifPresent(m -> player.sendMessage(text.render(m)));
            }
        }
    }

    /**
     * Wraps the player's UUID as the core's player identifier; `PlayerId` values are built the
     * same way throughout this class.
     */
    static PlayerId id(final Player player) {
        return new PlayerId(player.getUniqueId());
    }
}
