/*
 * Hands a contestant a placing item through /hof kit and keeps it only while they stand in a cell
 * they may decorate. Wand clicks arrive as intents in decide, which either hands them to
 * AnchorDrag to pick up, place or cancel, or opens a choice menu whose actions run put, which
 * moves an anchor through the drag or adds one through CellEdits and writes an audit entry. A
 * once-a-second tick, started by start and cancelled by stop, sweeps the players in carrying,
 * sends the opening and last-call messages, nudges about missing anchors and draws or clears a
 * mannequin preview. The per-player sets and maps are shared between the tick, the click handlers
 * and the join and leave hooks.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.Decorating;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The cell kit: {@code /hof kit} hands a contestant an item for placing the
 * anchors of their own hall-of-fame cell by clicking. The kit is taken away
 * whenever its owner is not standing in a cell they may decorate, and every
 * placement goes through {@link CellEdits} and is recorded in the audit log.
 */
public final class CellKit {

    /** The permission for {@code /hof kit}. */
    public static final String PERMISSION = "seasons.hof.kit";

    /** How long before the lock the last-call reminder is sent. */
    static final Duration LAST_CALL = Duration.ofMinutes(5);

    /**
     * Period of the repeating tick; the last-call window is checked on each tick, so a reminder is
     * sent within about one period of entering it.
     */
    private static final Duration TICK = Duration.ofSeconds(1);

    /** The anchor types the kit can place. */
    private static final List<AnchorType> PLACEABLE =
            List.of(AnchorType.FIGURE, AnchorType.PLAQUE, AnchorType.ARCHIVE, AnchorType.ENTRY, AnchorType.TROPHY);

    /** Menu icon per anchor type. */
    private static final Map<AnchorType, String> ICONS = Map.of(
            AnchorType.FIGURE, "minecraft:armor_stand",
            AnchorType.ARCHIVE, "minecraft:chest",
            AnchorType.PLAQUE, "minecraft:lectern",
            AnchorType.TROPHY, "minecraft:item_frame",
            AnchorType.ENTRY, "minecraft:oak_door");

    /**
     * Config, and with it every message and the kit item, is read through ConfigHolder.get() on
     * each use, so reloaded values apply without rebuilding the kit.
     */
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;
    private final AnchorDrag drag;
    private final AuditLog audit;
    private final Clock clock;

    /** Who may be carrying the kit, so a tick only sweeps those who were given one. */
    private final Set<PlayerId> carrying = new HashSet<>();
    /** When each player was last told about the opening, so they hear it once per opening. */
    private final Map<PlayerId, Instant> told = new HashMap<>();
    /** The lock each player was last warned about, so the last call is sent once per lock time. */
    private final Map<PlayerId, Instant> reminded = new HashMap<>();
    /** Who currently has a preview, so clearing costs nothing for everyone else. */
    private final Set<PlayerId> previewing = new HashSet<>();

    /**
     * Null before start and after stop; stop checks for null, so calling it before start or twice
     * only clears previews.
     */
    private @Nullable ScheduledTask ticker;

    public CellKit(Platform platform, ConfigHolder config, HallService hall, CellEdits edits,
                   AnchorDrag drag, AuditLog audit, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
        this.drag = drag;
        this.audit = audit;
        this.clock = clock;
    }

    /** Starts the once-a-second tick. */
    public void start() {
        // The handle is kept so stop can cancel the repeating task.
        this.ticker = platform.scheduler().runGlobalRepeating(TICK, this::tick);
    }

    public void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Iterates a copy because unpreview removes from previewing, and removing from the live
        // set while iterating it would throw ConcurrentModificationException.
        for (PlayerId player : Set.copyOf(previewing)) {
            unpreview(player);
        }
    }

    /**
     * Builds the single command hof kit, gated by PERMISSION and run by give.
     */
    public CommandNode root() {
        return CommandNode.literal("hof")
                .then(CommandNode.literal("kit").permission(PERMISSION).executes(this::give))
                .build();
    }

    // ---- ownership --------------------------------------------------------------------

    void give(CommandSource source, Arguments arguments) {
        // Non-player sources get the player-only reply and nothing is given.
        if (source.player().isEmpty()) { source.reply(messages().get("hof.player-only")); return; }
        PlayerId player = source.player().get();
        // The kit is only handed out while the player stands in a cell they may decorate.
        Optional<HallService.CellRef> here = ownCellHere(player);
        if (here.isEmpty()) { source.reply(messages().get("hof.kit.not-here")); return; }
        // A player already carrying a kit is told so instead of getting a second one.
        if (platform.inventories().carriesKit(player)) { source.reply(messages().get("hof.kit.have")); return; }
        String item = config.get().config().cells().kitItem();
        // An item id with no colon gets the minecraft namespace: "stick" becomes
        // "minecraft:stick", while "mymod:wand" is passed unchanged.
        boolean given = platform.inventories().giveKit(player,
                item.indexOf(':') < 0 ? "minecraft:" + item : item,
                messages().get("hof.kit.name"), messages().get("hof.kit.lore"));
        // When giveKit reports failure the player is not added to carrying, so the tick does not
        // sweep them.
        if (!given) { source.reply(messages().get("hof.wand.full")); return; }
        // Tracking starts only after the kit is actually in the inventory.
        carrying.add(player);
        source.reply(messages().get("hof.kit.given"));
        List<AnchorType> missing = missing(player, here.get());
        if (!missing.isEmpty()) {
            source.reply(messages().get("hof.kit.missing", "what", words(missing)));
        }
    }

    /**
     * Added unconditionally so a kit kept in the inventory from an earlier session is swept at
     * once; takeUnlessHere drops them from carrying again if they are outside their cell.
     */
    public void joined(PlayerId player) {
        carrying.add(player);
        takeUnlessHere(player);
    }

    /**
     * The told and reminded entries are kept, so rejoining during the same opening or before the
     * same lock does not repeat those messages.
     */
    public void left(PlayerId player) {
        // Drops any anchor still being dragged.
        drag.drop(player);
        carrying.remove(player);
        unpreview(player);
    }

    /** Takes the kit from every online player. */
    public void lockAll() {
        // Players stay in carrying here; the next tick re-checks them through takeUnlessHere.
        for (PlayerRef online : platform.players().online()) {
            take(online.id());
        }
    }

    // ---- the interactions -------------------------------------------------------------

    /**
     * Handles a non-admin's kit click in their own cell: a left click picks up
     * the anchor there, a right click opens the menu, and while dragging a right
     * click in the dragged anchor's cell places it.
     */
    public Optional<Decision> decide(Intent intent) {
        // Other intents and admins' clicks return empty, so this handler makes no decision for
        // them.
        if (!(intent instanceof Intent.UseWand use) || admin(use.player())) {
            return Optional.empty();
        }
        PlayerId player = use.player();
        // The clicked block is tried first, then the block Wand.offset gives for the clicked face,
        // and either may resolve to the player's own cell.
        Position clicked = block(use.block());
        Position front = Wand.offset(clicked, use.face());
        Optional<HallService.CellRef> here = ownCell(player, clicked)
                .or(() -> ownCell(player, front));
        if (here.isEmpty()) {
            // Clicking outside any own cell while dragging cancels the drag and refuses the click
            // with the not-here message.
            if (drag.holding(player)) {
                drag.cancel(player);
                return Optional.of(Decision.deny(messages().get("hof.kit.not-here")));
            }
            // Refused only while standing in one's own cell; elsewhere the click is left alone.
            return ownCellHere(player).isPresent() ? Optional.of(Decision.deny(messages().get("hof.kit.only-yours"))) : Optional.empty();
        }
        if (drag.holding(player)) {
            // A right click in the dragged anchor's own cell places it; anything else cancels.
            boolean theirs = drag.heldCell(player).equals(Optional.of(here.get().key()));
            if (!use.left() && theirs) {
                drag.place(player, clicked, use.face());
            } else {
                drag.cancel(player);
            }
            // A deny with no message consumes the click silently; the drag reports its own
            // outcome.
            return Optional.of(new Decision.Deny(Optional.empty()));
        }
        // Outside a drag, left picks up and right opens the menu, and either way the click is
        // denied afterwards.
        if (use.left()) pickUpAt(player, here.get(), clicked, front);
        else menu(player, here.get(), clicked, front, use.face());
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    /**
     * Takes the first placeable anchor, in the cell's anchor order, sitting on the clicked or
     * front block; anchors of other types are never picked up here.
     */
    private void pickUpAt(PlayerId player, HallService.CellRef ref, Position clicked, Position front) {
        ref.cell().anchors().stream()
                .filter(a -> PLACEABLE.contains(a.type()) && (a.isAt(clicked) || a.isAt(front)))
                .findFirst()
                .ifPresentOrElse(anchor -> drag.pickUp(player, ref, anchor),
                        () -> platform.players().sendMessage(player, messages().get("hof.kit.nothing-here")));
    }

    private void menu(PlayerId player, HallService.CellRef ref, Position clicked, Position front, String face) {
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // The yaw is the player's own turned half round, so a player at yaw 90 gives 270 before
        // Wand.facing rounds it.
        float yaw = Wand.facing(platform.players().position(player).yaw() + 180.0f);

        for (AnchorType type : PLACEABLE) {
            List<Anchor> there = ref.cell().anchors(type);
            // A type with several anchors is skipped because put would only ever move the first of
            // them.
            if (there.size() > 1) continue; // several of a type are not offered
            // A trophy is offered only to an honoured player.
            if (type == AnchorType.TROPHY && !honoured(player, ref)) continue;
            // The label reads place when the type has no anchor yet and move when it has exactly
            // one.
            choices.add(new Menus.Choice(ICONS.getOrDefault(type, "minecraft:stone"),
                    messages().get(there.isEmpty() ? "hof.kit.place" : "hof.kit.move", "type", name(type))));
            // Archive and plaque anchors go on the clicked block itself, every other type on the
            // block in front of the clicked face.
            Position spot = type == AnchorType.ARCHIVE || type == AnchorType.PLAQUE ? clicked : front;
            // Actions line up by index with choices; the lambda captures the key rather than the
            // ref so put re-resolves the cell when the choice is made.
            actions.add(() -> put(player, ref.key(), type, spot, yaw, face));
        }

        // Also offer picking up the anchor at the clicked spot.
        ref.cell().anchors().stream()
                .filter(a -> PLACEABLE.contains(a.type()) && (a.isAt(clicked) || a.isAt(front)))
                .findFirst()
                .ifPresent(anchor -> {
                    // The pick-up choice comes after all placing choices, so its index is the last
                    // one.
                    choices.add(new Menus.Choice("minecraft:piston",
                            messages().get("hof.kit.pick-up", "type", name(anchor.type()))));
                    actions.add(() -> drag.pickUp(player, ref, anchor));
                });

        platform.menus().openChoice(player, messages().get("hof.kit.menu"), choices, index -> {
            platform.menus().close(player);
            // The menu is closed first; any index outside the actions list, such as a negative
            // one, runs nothing.
            if (index >= 0 && index < actions.size()) actions.get(index).run();
        });
    }

    /** Places a new anchor at the spot, or moves the existing one there. */
    private void put(PlayerId player, String key, AnchorType type, Position spot, float yaw, String face) {
        // Resolved again by key because the menu answer can come later, after the cell locked or
        // the player lost the right to decorate it.
        Optional<HallService.CellRef> ref = mine(player, key);
        if (ref.isEmpty()) { platform.players().sendMessage(player, messages().get("hof.kit.locked")); return; }
        List<Anchor> there = ref.get().cell().anchors(type);
        CommandSource source = source(player);
        if (!there.isEmpty()) {
            // With an anchor already present it is moved through the drag, which uses the given
            // yaw.
            drag.move(source, key, there.getFirst(), spot, yaw);
        } else {
            // A new anchor sits at the block coordinates with its yaw snapped by Wand.facing and
            // pitch zero.
            Position at = new Position(spot.dimension(), spot.blockX(), spot.blockY(), spot.blockZ(), Wand.facing(yaw), 0f);
            Anchor anchor = Anchor.of(type, at);
            // Only a plaque takes its facing from the clicked face.
            edits.anchor(source, ref.get(), type == AnchorType.PLAQUE ? anchor.withFacing(PlaqueFit.Facing.of(face)) : anchor);
        }
        // Both moves and new placements are recorded as placed.
        audit.record(hall.nameOf(player), "cell-kit", key, "placed", type.id());
    }

    // ---- the watch --------------------------------------------------------------------

    /**
     * Runs once a second: takes the kit from carriers outside their own cell,
     * sends the opening and last-call messages, nudges about missing anchors
     * and draws the figure preview while the wand is held in the cell.
     */
    void tick() {
        // The season state is read once per tick and shared by every player in it.
        Optional<SeasonState> state = hall.seasonState();
        for (PlayerRef online : platform.players().online()) {
            PlayerId player = online.id();
            boolean admin = admin(player);
            // The kit sweep runs before the state check, so kits are taken even when there is no
            // season state.
            if (carrying.contains(player)) takeUnlessHere(player);
            if (state.isEmpty()) continue;
            Optional<HallService.CellRef> cell = hall.cellOf(player, state.get().season());
            // Without a decoratable cell the player gets no messages and any preview is cleared.
            if (cell.isEmpty() || !hall.canDecorate(player, cell.get())) {
                unpreview(player);
                continue;
            }
            List<AnchorType> missing = missing(player, cell.get());
            tellOpen(player, state.get(), missing);
            lastCall(player, state.get(), cell.get(), missing);
            // The opening and last-call messages above are sent wherever the player stands; only
            // the action bar and preview need them inside the cell.
            boolean here = cell.get().cell().contains(platform.players().position(player));
            boolean holding = here && platform.inventories().holdsWand(player);
            // Admins are spared the missing-anchor nag but still get the preview.
            if (here && !missing.isEmpty() && !admin) {
                platform.players().actionBar(player,
                        messages().get("hof.kit.still", "what", words(missing)));
            }
            if (holding) preview(player, cell.get());
            else {
                unpreview(player);
            }
        }
    }

    private void tellOpen(PlayerId player, SeasonState state, List<AnchorType> missing) {
        Optional<Instant> opened = state.decorating().openedAt();
        if (!state.decorating().open() || opened.isEmpty()) return;
        // Told only once per opening time.
        if (Objects.equals(told.put(player, opened.get()), opened.get())) return;
        platform.players().sendMessage(player, messages().get("hof.kit.opened"));
        if (!missing.isEmpty()) {
            platform.players().sendMessage(player, messages().get("hof.kit.missing", "what", words(missing)));
        }
    }

    private void lastCall(PlayerId player, SeasonState state, HallService.CellRef cell, List<AnchorType> missing) {
        Optional<Instant> locks = locksAt(player, state, cell);
        Instant now = clock.instant();
        // Only while anchors are missing, within LAST_CALL before the lock, and once per lock time.
        if (missing.isEmpty() || locks.isEmpty() || !now.isBefore(locks.get())) return;
        // With a lock at time T the reminder can fire from T minus five minutes up to but not
        // including T.
        if (now.isBefore(locks.get().minus(LAST_CALL))) return;
        // Same put-and-compare as tellOpen, so a lock moved to another time earns one more
        // reminder.
        if (Objects.equals(reminded.put(player, locks.get()), locks.get())) return;
        platform.players().sendMessage(player, messages().get("hof.kit.last-call", "what", words(missing)));
    }

    private Optional<Instant> locksAt(PlayerId player, SeasonState state, HallService.CellRef cell) {
        Decorating window = state.decorating();
        // During a countdown, and when the gallery locks at the end, the countdown's end is the
        // lock; otherwise the per-player lock from the decorating window applies, and a missing
        // entry means no last call.
        if (state.phase() instanceof Phase.Countdown bell && cell.gallery().lockAtEnd(config.get().config())) {
            return Optional.of(bell.endsAt());
        }
        return Optional.ofNullable(window.lockAt().get(player));
    }

    /** What is still owing, counting a trophy only for someone it is honouring. */
    public List<AnchorType> missing(PlayerId owner, HallService.CellRef ref) {
        // Copied so removing placed types never changes the configured list.
        List<AnchorType> wanted = new ArrayList<>(config.get().config().cells().requiredAnchors());
        // A trophy is owed by an honoured owner but is never listed twice.
        if (honoured(owner, ref) && !wanted.contains(AnchorType.TROPHY)) wanted.add(AnchorType.TROPHY);
        // A type counts as done as soon as the cell holds any anchor of it.
        wanted.removeIf(type -> ref.cell().anchor(type).isPresent());
        return wanted;
    }

    private boolean honoured(PlayerId owner, HallService.CellRef ref) {
        // Uses the season of the cell's gallery: the owner is honoured as one of that season's
        // firsts or as a winner of any of its awards; with no season state the answer is false.
        int season = ref.gallery().season();
        return hall.seasonState().map(s ->
                s.firsts(season).stream().anyMatch(first -> first.player().equals(owner))
                        || s.awards(season).map(a -> !a.wonBy(owner).isEmpty()).orElse(false)).orElse(false);
    }

    /** Outlines of the cell and its anchors, shown while holding the wand in one's own cell. */
    public Optional<List<Displays.Outline>> outlines(PlayerId player) {
        Optional<HallService.CellRef> here = ownCellHere(player);
        // Outlines are only offered while standing in one's own cell with the wand in hand.
        if (here.isEmpty() || !platform.inventories().holdsWand(player)) return Optional.empty();
        List<Displays.Outline> boxes = new ArrayList<>();
        Cell cell = here.get().cell();
        // The cell box is tagged focus, then each placeable anchor gets a one-block box tagged
        // with its type id, then the drag's own outlines follow.
        cell.bounds().ifPresent(b ->
                boxes.add(new Displays.Outline(b.min(), b.max(), "focus", Optional.empty())));
        for (Anchor anchor : cell.anchors()) {
            if (PLACEABLE.contains(anchor.type())) {
                Position at = block(anchor.at());
                boxes.add(new Displays.Outline(at, at, anchor.type().id(), Optional.of(anchor.type().id())));
            }
        }
        boxes.addAll(drag.outlines(player));
        return Optional.of(boxes);
    }

    /**
     * Shows the owner a mannequin wearing their skin and equipment at the
     * figure anchor, unless a figure is already drawn in the cell.
     */
    private void preview(PlayerId player, HallService.CellRef ref) {
        Optional<Anchor> anchor = ref.cell().anchor(AnchorType.FIGURE);
        // No figure anchor, or a figure already shown in the cell, clears any preview instead.
        if (anchor.isEmpty() || drawn(ref)) {
            unpreview(player);
            return;
        }
        InventorySnapshot carried = platform.inventories().snapshot(player);
        // Armour in reverse order, then an empty slot and the off hand.
        List<Optional<NeutralItem>> worn = carried.armour();
        List<Optional<NeutralItem>> equipment = new ArrayList<>();
        for (int i = worn.size() - 1; i >= 0; i--) equipment.add(worn.get(i));
        equipment.add(Optional.empty());
        equipment.add(carried.offHand());
        // Marked before drawing so a later unpreview knows there is something to clear.
        previewing.add(player);
        // Rebuilt on every tick, so changes of armour or off hand show within about a second.
        platform.displays().preview(player, Optional.of(new Figure(HallService.standOn(anchor.get().at()),
                messages().get("hof.kit.preview"), platform.players().skin(player), equipment,
                "kit-preview", Figure.Kind.MANNEQUIN, ref.cell().pose())));
    }

    private boolean drawn(HallService.CellRef ref) {
        // Expects the cell to have bounds; orElseThrow throws NoSuchElementException when it has
        // none.
        Bounds bounds = ref.cell().bounds().orElseThrow();
        // Any tagged display inside the bounds whose tag parses with kind figure counts as a drawn
        // figure.
        return platform.displays().tagged(bounds.min(), bounds.max()).stream()
                .anyMatch(shown -> DisplayTag.parse(shown.tag())
                        .filter(tag -> tag.kind().equals("figure")).isPresent());
    }

    private void unpreview(PlayerId player) {
        // The display call is made only for players who were previewing.
        if (previewing.remove(player)) platform.displays().preview(player, Optional.empty());
    }

    // ---- plumbing ---------------------------------------------------------------------

    /** Takes the kit unless the player stands in a cell they may decorate. */
    private void takeUnlessHere(PlayerId player) {
        // Dropped from carrying only when the kit is taken, so players inside their cell stay
        // watched.
        if (ownCellHere(player).isEmpty()) {
            take(player);
            carrying.remove(player);
        }
    }

    private void take(PlayerId player) {
        // Any dragged anchor is dropped and the preview cleared before the kit is removed.
        drag.drop(player);
        unpreview(player);
        // The taken message is sent only when at least one kit was actually removed.
        if (platform.inventories().takeKits(player) > 0) {
            platform.players().sendMessage(player, messages().get("hof.kit.taken"));
        }
    }

    private Optional<HallService.CellRef> ownCellHere(PlayerId player) {
        return ownCell(player, platform.players().position(player));
    }

    private Optional<HallService.CellRef> ownCell(PlayerId player, Position at) {
        // A cell at the position counts only if the player may decorate it.
        return hall.cellAt(at).filter(ref -> hall.canDecorate(player, ref));
    }

    private Optional<HallService.CellRef> mine(PlayerId player, String key) {
        // Only a Found result for which the player may decorate yields a cell; every other result
        // is empty.
        return hall.resolve(key) instanceof HallService.Resolved.Found found
                && hall.canDecorate(player, found.ref()) ? Optional.of(found.ref()) : Optional.empty();
    }

    private boolean admin(PlayerId player) {
        // Any one of the three admin permissions is enough.
        return platform.permissions().has(player, "seasons.admin.hof")
                || platform.permissions().has(player, "seasons.admin.links")
                || platform.permissions().has(player, "seasons.admin.config");
    }

    private String words(List<AnchorType> types) {
        // Names are joined in list order, so a figure and a plaque read as their two type names
        // separated by a comma and space.
        return String.join(", ", types.stream().map(this::name).toList());
    }

    private String name(AnchorType type) {
        // Each type's display name comes from hof.kit.types followed by its id.
        return messages().text("hof.kit.types." + type.id());
    }

    private static Position block(Position at) {
        // Rebuilt from the dimension and block coordinates only, so nothing else from the click's
        // position is carried on.
        return Position.of(at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    /** A command source acting as the player and replying to them. */
    private CommandSource source(PlayerId player) {
        // Lets CellEdits and the drag reply straight to the player as if they had issued a
        // command.
        return new CommandSource() {
            @Override public Optional<PlayerId> player() { return Optional.of(player); }
            @Override public void reply(Message message) { platform.players().sendMessage(player, message); }
        };
    }

    private Messages messages() { return config.get().messages(); }
}
