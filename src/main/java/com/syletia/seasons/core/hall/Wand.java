/*
 * Tracks per-player wand state and turns wand intents into allow or deny decisions, handing the
 * real edits to collaborators bound after construction. The per-player state is the corner
 * selection, the focused cell key, a put-aside block, place mode and the redefine flag.
 * Swap-hands, sneaking scroll, drop and use intents go through decide, which tries the handlers in
 * a fixed priority order. Sneaking clicks build a selection through corner, which may then give
 * the focused cell its bounds. Right-clicks open chooser menus that keep a choice list and an
 * action list in step, so menu index i runs action i. While the box, drag, display, link or
 * command collaborators are still unbound, their fields are null and the branches that need them
 * are skipped.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

// The hall builder's wand: corner selections, place mode, and the right-click menus for anchors,
// links and hall spots.
public final class Wand {

    /**
     * Checked together with "seasons.admin.hof". Either one lets a player use swap-hands handling,
     * selection corners and polygon corners.
     */
    public static final String PERMISSION_ZONES = "seasons.admin.config";

    // Anchor types offered by the cell menu, in menu order.
    private static final List<AnchorType> TYPES = List.of(
            AnchorType.FIGURE, AnchorType.ARCHIVE, AnchorType.PLAQUE,
            AnchorType.TROPHY, AnchorType.ENTRY, AnchorType.GATE);

    /**
     * Item ids used as menu icons for each type in TYPES. A type without an entry falls back to
     * stone through getOrDefault in menu.
     */
    private static final Map<AnchorType, String> ICONS = Map.of(
            AnchorType.FIGURE, "minecraft:armor_stand",
            AnchorType.ARCHIVE, "minecraft:chest",
            AnchorType.PLAQUE, "minecraft:lectern",
            AnchorType.TROPHY, "minecraft:item_frame",
            AnchorType.ENTRY, "minecraft:oak_door",
            AnchorType.GATE, "minecraft:iron_bars");

    /**
     * Caps how many egg trophy entries eggSeasons offers in a museum cell menu.
     */
    private static final int EGG_CHOICES = 3;

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;
    /**
     * Yields the current season number, or empty when there is none. eggSeasons reads an empty
     * value as 0.
     */
    private final Supplier<OptionalInt> season;
    /**
     * Holds a partial or complete corner pair per player. selection only reports it once both
     * corners are set.
     */
    private final Map<PlayerId, Selection> selections = new HashMap<>();

    /**
     * Holds a single block per player, set by the put-aside menu entry and handed out once by
     * takePending.
     */
    private final Map<PlayerId, Position> pending = new HashMap<>();
    /**
     * Stores the focused cell's key rather than a reference. Each use resolves the key again
     * through focused, so a removed cell simply reads as no focus.
     */
    private final Map<PlayerId, String> cells = new HashMap<>();
    // Players in place mode: wand corner clicks take the block in front of the clicked face.
    private final Set<PlayerId> placing = new HashSet<>();
    /**
     * Stays null until bindEdits runs. Every use checks for null first.
     */
    private @Nullable BoxEdits boxes;
    private @Nullable AnchorDrag drag;
    private @Nullable DisplayDrag displayDrag;
    /**
     * Until bindCorners runs, no player counts as drawing and added corners are dropped. The
     * polygon branch in decide therefore never fires before binding.
     */
    private Predicate<PlayerId> cornering = player -> false;
    private AddCorner addCorner = (source, player, at) -> {};

    /**
     * The predicate reports whether a player is drawing a polygon. The callback receives each
     * corner chosen by a sneaking right-click.
     */
    public void bindCorners(Predicate<PlayerId> drawing, AddCorner add) {
        this.cornering = drawing;
        this.addCorner = add;
    }

    public Wand(Platform platform, ConfigHolder config, HallService hall, CellEdits edits,
                Supplier<OptionalInt> season) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
        this.season = season;
    }

    /**
     * Reads the wand item id from config and gives it the "minecraft:" namespace if it has none. A
     * false result from giveWand is reported with the inventory-full message.
     */
    public void give(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        boolean given = platform.inventories().giveWand(source.player().get(),
                namespaced(config.get().config().wand().item()),
                messages().get("hof.wand.name"), messages().get("hof.wand.lore"));
        source.reply(messages().get(given ? "hof.wand.given" : "hof.wand.full"));
    }

    /**
     * Only records the key. wandCell, corner and the focused lookups resolve it later.
     */
    public void focus(PlayerId player, HallService.CellRef ref) {
        cells.put(player, ref.key());
    }

    /**
     * Replaces any block already put aside for this player.
     */
    public void putAside(PlayerId player, Position block) {
        pending.put(player, block);
    }

    /**
     * Removes the entry while reading it, so a second call returns empty until putAside runs
     * again.
     */
    public Optional<Position> takePending(PlayerId player) {
        return Optional.ofNullable(pending.remove(player));
    }

    /**
     * Seeds both corners from the box's min and max, so selection returns the full box straight
     * away.
     */
    public void setSelection(PlayerId player, Bounds box) {
        selections.put(player, Selection.startingAt(box.min()).withSecond(box.max()));
    }

    public void bindEdits(BoxEdits nextBoxes, AnchorDrag nextDrag) {
        this.boxes = nextBoxes;
        this.drag = nextDrag;
    }

    public void bindDisplays(DisplayDrag next) {
        this.displayDrag = next;
    }

    // The completed selection box, once both corners are set.
    public Optional<Bounds> selection(PlayerId player) {
        // Selection::bounds is empty while a corner is still missing, so a half-made selection
        // also reads as empty.
        return Optional.ofNullable(selections.get(player)).flatMap(Selection::bounds);
    }

    /**
     * Clears the selection, focus and place mode for a player who leaves, and lets go of any
     * display they hold.
     */
    public void left(PlayerId player) {
        selections.remove(player);
        cells.remove(player);
        placing.remove(player);
        redefining.remove(player);
        if (displayDrag != null) displayDrag.drop(player);
    }

    public boolean placeMode(PlayerId player) {
        return placing.contains(player);
    }

    public Optional<Selection> rawSelection(PlayerId player) {
        return Optional.ofNullable(selections.get(player));
    }

    // The focused cell while it still needs bounds: blank, or armed for redefinition.
    public Optional<HallService.CellRef> wandCell(PlayerId player) {
        Optional<HallService.CellRef> ref = focused(player);
        return ref.filter(r -> r.cell().bounds().isEmpty() || redefining.contains(player));
    }

    /**
     * Players whose focused cell will take the next completed selection as its new bounds. corner
     * clears the flag when the redefine edit succeeds, and left clears it when the player leaves.
     */
    private final Set<PlayerId> redefining = new HashSet<>();

    /**
     * Focuses the cell and arms the redefine flag together. wandCell then keeps returning the cell
     * even though it already has bounds.
     */
    public void redefine(PlayerId player, HallService.CellRef ref) {
        cells.put(player, ref.key());
        redefining.add(player);
    }

    // Switches the wand between block and place mode.
    public void mode(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        // Only the exact, case-sensitive words "block" and "place" are accepted.
        String mode = arguments.string("mode");
        if (!mode.equals("block") && !mode.equals("place")) {
            source.reply(messages().get("hof.wand.bad-mode"));
            return;
        }
        setMode(source.player().get(), mode.equals("place"));
    }

    private void setMode(PlayerId player, boolean place) {
        // Adding or removing is idempotent, and the mode message is sent even when the mode did
        // not change.
        if (place) placing.add(player);
        else placing.remove(player);
        platform.players().sendMessage(player,
                messages().get(place ? "hof.wand.place-mode" : "hof.wand.block-mode"));
    }

    // Sets a selection corner from typed coordinates, or from the block the player stands in.
    public void selCorner(CommandSource source, Arguments arguments, int corner) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        PlayerId player = source.player().get();
        // The standing position is the default corner and also the reference point passed to
        // Positions.typed for typed coordinates.
        Position standing = platform.players().position(player);
        Optional<String> typed = arguments.optionalString("at");
        Position at;
        if (typed.isPresent()) {
            // A Failed read carries the message key to reply with. Any read that is not Failed is
            // cast to a Block read.
            Positions.Read read = Positions.typed(typed.get(), Optional.of(standing),
                    standing.dimension(), 0.0F);
            if (read instanceof Positions.Read.Failed failed) {
                source.reply(messages().get(failed.messageKey()));
                return;
            }
            // block drops fractional coordinates and rotation, so the corner is a whole block
            // position.
            at = block(((Positions.Read.Block) read).block());
        } else {
            at = block(standing); // the block the player stands in
        }
        // Passing true makes corner reply in chat rather than on the action bar.
        corner(player, corner, at, true);
    }

    // Shows the box being edited, else the current selection.
    public void selInfo(CommandSource source, Arguments arguments) {
        // A box under edit takes priority over the selection. With no player, or no BoxEdits
        // bound, this is empty and the selection is shown instead.
        Optional<Message> editing = source.player().flatMap(
                p -> boxes == null ? Optional.<Message>empty() : boxes.describe(p));
        if (editing.isPresent()) {
            source.reply(editing.get());
            return;
        }
        Optional<Bounds> box = source.player().flatMap(this::selection);
        if (box.isEmpty()) {
            source.reply(messages().get("hof.wand.no-selection"));
            return;
        }
        source.reply(selected("hof.wand.selection", box.get()));
    }

    // Forgets the selection.
    public void selClear(CommandSource source, Arguments arguments) {
        // Only the selection is removed; focus and place mode stay. A source with no player still
        // gets the cleared reply.
        source.player().ifPresent(selections::remove);
        source.reply(messages().get("hof.wand.cleared"));
    }

    /**
     * Empty means the intent is not handled here. Allow lets the platform's default action
     * through. Deny with an empty message cancels the action without a reply.
     */
    public Optional<Decision> decide(Intent intent) {
        if (intent instanceof Intent.WandSwap swap) {
            // Players holding neither permission keep the normal swap behaviour.
            boolean admin = platform.permissions().has(swap.player(), "seasons.admin.hof")
                    || platform.permissions().has(swap.player(), PERMISSION_ZONES);
            if (!admin) return Optional.of(Decision.allow());
            // While editing a box, swapping hands applies it if the config says so.
            if (boxes != null && boxes.editing(swap.player())
                    && config.get().config().wand().nudge().swapHandsApplies()) {
                // A synthetic source is used so that replies from the apply step reach the player
                // in chat.
                boxes.apply(source(swap.player()), Arguments.NONE);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // Otherwise swapping hands toggles place mode.
            setMode(swap.player(), !placing.contains(swap.player()));
            return Optional.of(new Decision.Deny(Optional.empty()));
        }
        if (intent instanceof Intent.WandScroll scroll && scroll.sneaking()) {
            // A hotbar move of one to four slots back reads as scrolling up.
            int back = Math.floorMod(scroll.from() - scroll.to(), 9);
            boolean up = back > 0 && back < 5;
            // The order is anchor drag, then display drag, then box editing. Only the first one
            // that applies receives the turn or scroll.
            if (drag != null && drag.holding(scroll.player())) {
                drag.turn(scroll.player(), up ? 1 : -1);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            if (displayDrag != null && displayDrag.holding(scroll.player())) {
                displayDrag.turn(scroll.player(), up ? 1 : -1);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            if (boxes != null && boxes.editing(scroll.player())) {
                boxes.scroll(scroll.player(), up);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // A sneaking scroll that nothing claims is left alone. A non-sneaking scroll falls
            // through every check below and also ends up empty.
            return Optional.empty();
        }
        // Dropping the wand cycles the edit box step and is always denied.
        if (intent instanceof Intent.WandDrop drop) {
            // No permission is checked, so a drop of the wand is cancelled for every player.
            if (boxes != null) boxes.cycleStep(drop.player());
            return Optional.of(new Decision.Deny(Optional.empty()));
        }
        if (intent instanceof Intent.UseWand use) {
            PlayerId player = use.player();
            // A hall admin counts as both link admin and zone admin. The other two permissions
            // grant only their own level.
            boolean hallAdmin = platform.permissions().has(player, "seasons.admin.hof");
            boolean linkAdmin = hallAdmin
                    || platform.permissions().has(player, "seasons.admin.links");
            boolean zoneAdmin = hallAdmin
                    || platform.permissions().has(player, PERMISSION_ZONES);
            // While a polygon is being drawn, a sneaking right-click adds a corner to it.
            if (use.sneaking() && zoneAdmin && !use.left() && cornering.test(player)) {
                // The polygon check runs before the selection-corner branch. While a polygon is
                // being drawn, a sneaking left-click still sets selection corner 1.
                Position clicked = block(use.block());
                // In place mode the corner is the block next to the clicked face, not the clicked
                // block itself.
                addCorner.add(source(player), player,
                        placing.contains(player) ? offset(clicked, use.face()) : clicked);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // Sneaking clicks set the selection corners: left the first, right the second.
            if (use.sneaking() && zoneAdmin) {
                Position clicked = block(use.block());
                // Passing false sends the corner prompt to the action bar rather than chat.
                corner(player, use.left() ? 1 : 2,
                        placing.contains(player) ? offset(clicked, use.face()) : clicked, false);
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // Players without link access, including zone-only admins on a non-sneaking click,
            // keep the normal block interaction.
            if (!linkAdmin) return Optional.of(Decision.allow());
            // A held anchor or display is placed by a right-click and dropped by a left-click.
            if (hallAdmin && drag != null && drag.holding(player)) {
                // Holding an anchor or a display requires hall admin. Link-only admins skip
                // straight to the right-click handling below.
                if (use.left()) drag.cancel(player);
                else drag.place(player, block(use.block()), use.face());
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            if (hallAdmin && displayDrag != null && displayDrag.holding(player)) {
                if (use.left()) displayDrag.cancel(player);
                else displayDrag.place(player, block(use.block()));
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // A hall admin's left-click with no BoxEdits bound, and a link admin's left-click, do
            // nothing here but are still denied below.
            if (use.left() && hallAdmin && boxes != null) {
                boxes.pick(player, block(use.block()), use.face());
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
            // Right-click edits a link on the block, else opens the cell or link menu.
            if (!use.left()) {
                // An existing link on the block is edited when LinkActions is bound. Otherwise
                // hall admins get the cell menu, and link-only admins get the link menu without
                // the hall options.
                Position clicked = block(use.block());
                Optional<HallLayout.Link> trigger = hall.layout().linkAt(clicked);
                if (trigger.isPresent() && linkActions != null) {
                    linkActions.edit(player, trigger.get());
                } else if (hallAdmin) {
                    menu(player, clicked, use.face());
                } else {
                    linkMenu(player, clicked, offset(clicked, use.face()), false);
                }
            }
            // Every wand use that reaches this point is cancelled, whether or not it caused an
            // edit.
            return Optional.of(new Decision.Deny(Optional.empty()));
        }
        return Optional.empty();
    }

    // Sets one corner. Once both are set, a focused cell takes the box as its bounds (or is
    // redefined by it) when the box fits its gallery.
    private void corner(PlayerId player, int corner, Position at, boolean typed) {
        Selection current = selections.get(player);
        // Corner 1 always starts a fresh selection and drops any second corner. Any other corner
        // number updates the second corner, or starts a selection holding only that corner, with
        // the dimension taken from at.
        Selection next = corner != 1 && current != null
                ? current.withSecond(at)
                : corner == 1
                        ? Selection.startingAt(at)
                        : new Selection(at.dimension(), Optional.empty(), Optional.of(at));
        selections.put(player, next);
        Optional<Bounds> bounds = next.bounds();
        // The selection is still incomplete, so the player is only told which corner was set.
        if (bounds.isEmpty()) {
            Message line = messages().get("hof.wand.corner",
                    CellEdits.place("n", Integer.toString(corner), at));
            // Typed corners answer in chat, wand clicks on the action bar.
            if (typed) platform.players().sendMessage(player, line);
            else platform.players().actionBar(player, line);
            return;
        }
        Bounds box = bounds.get();
        platform.players().sendMessage(player, selected("hof.wand.selected", box));
        Optional<HallService.CellRef> focused = focused(player);
        // Giving the box to a cell needs both a focus and the hall permission. Zone-only admins
        // just get the selection message.
        if (focused.isEmpty() || !platform.permissions().has(player, "seasons.admin.hof")) return;
        if (redefining.contains(player)) {
            Gallery gallery = focused.get().gallery();
            // With no gallery bounds the box counts as fitting. The focus and redefine flag are
            // cleared only when edits.redefine returns true, so a failed edit leaves them armed
            // for another try.
            boolean fits = gallery.bounds()
                    .map(g -> g.contains(box.min()) && g.contains(box.max()))
                    .orElse(true);
            if (fits && edits.redefine(source(player), focused.get(), box)) {
                cells.remove(player);
                redefining.remove(player);
            }
        } else if (focused.get().cell().bounds().isPresent()) {
            // The focused cell already has bounds; drop the focus.
            cells.remove(player);
        } else {
            Gallery gallery = focused.get().gallery();
            Optional<Bounds> galleryBounds = gallery.bounds();
            // Unlike redefinition, a blank cell needs gallery bounds to be present and must hold
            // both box corners. On failure the focus stays for another selection.
            if (galleryBounds.isPresent()
                    && galleryBounds.get().contains(box.min()) && galleryBounds.get().contains(box.max())
                    && edits.cellBounds(source(player), focused.get(), box)) {
                cells.remove(player);
            }
        }
    }

    /**
     * Sizes count blocks inclusively. For example, minX 10 and maxX 12 gives sx = 3.
     */
    private Message selected(String key, Bounds box) {
        return messages().get(key,
                "from", CellEdits.corner(box.min()), "to", CellEdits.corner(box.max()),
                "dimension", box.dimension(),
                "sx", Integer.toString(box.maxX() - box.minX() + 1),
                "sy", Integer.toString(box.maxY() - box.minY() + 1),
                "sz", Integer.toString(box.maxZ() - box.minZ() + 1));
    }

    private Optional<HallService.CellRef> focused(PlayerId player) {
        String key = cells.get(player);
        if (key == null) return Optional.empty();
        // A key that no longer resolves gives empty, but the key stays in cells.
        return hall.resolve(key) instanceof HallService.Resolved.Found found
                ? Optional.of(found.ref()) : Optional.empty();
    }

    // Cell menu for a clicked block: anchor types, egg trophies in museums, linking, moving and
    // removing anchors. Without a cell on or in front of the block it opens the hall menu.
    private void menu(PlayerId player, Position block, String face) {
        Position front = offset(block, face);
        // The cell is looked up at the clicked block first, then at the block in front of the
        // clicked face.
        Optional<HallService.CellRef> found = cellAt(block).or(() -> cellAt(front));
        if (found.isEmpty()) {
            hallMenu(player, block, front);
            return;
        }
        HallService.CellRef ref = found.get();
        // The anchor faces back toward the player. For example, a player yaw of 30 becomes 210,
        // which snaps to 225 and is then normalised to -135.
        float yaw = facing(platform.players().position(player).yaw() + 180.0F);
        // Archives and plaques sit on the clicked block, everything else in front of it; plaques
        // also face the clicked side.
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Each pass adds one choice and one action, so the two lists stay index-aligned for the
        // menu callback.
        for (AnchorType type : TYPES) {
            Position spot = type == AnchorType.ARCHIVE || type == AnchorType.PLAQUE ? block : front;
            choices.add(new Menus.Choice(ICONS.getOrDefault(type, "minecraft:stone"),
                    messages().get("hof.wand.types." + type.id())));
            // The action resolves the cell again when clicked and does nothing if the cell is
            // gone. Only plaques also get a facing, taken from the clicked face.
            actions.add(() -> current(ref).ifPresent(now -> edits.anchor(source(player), now,
                    type == AnchorType.PLAQUE
                            ? Anchor.of(type, withYaw(spot, yaw)).withFacing(PlaqueFit.Facing.of(face))
                            : Anchor.of(type, withYaw(spot, yaw)))));
        }
        // Museums offer trophy anchors for the newest seasons that have no egg yet.
        if (ref.gallery().kind() == Gallery.Kind.MUSEUM) {
            for (int egg : eggSeasons()) {
                choices.add(new Menus.Choice("minecraft:dragon_egg",
                        messages().get("hof.wand.egg", "season", Integer.toString(egg))));
                // An egg trophy is a TROPHY anchor in front of the block with only its egg season
                // set.
                actions.add(() -> current(ref).ifPresent(now -> edits.anchor(source(player), now,
                        new Anchor(AnchorType.TROPHY, withYaw(front, yaw),
                                OptionalInt.empty(), OptionalInt.of(egg)))));
            }
        }
        choices.add(new Menus.Choice("minecraft:lodestone", messages().get("hof.wand.link")));
        // The submenu is opened through the scheduler, after this callback has closed the current
        // menu.
        actions.add(() -> later(() -> linkMenu(player, block, front, false)));
        // Gates are not offered for moving.
        Optional<Anchor> movable = ref.cell().anchors().stream()
                .filter(a -> a.type() != AnchorType.GATE && (a.isAt(block) || a.isAt(front)))
                .findFirst();
        // Gates never qualify as movable, and the move entry is only offered when AnchorDrag is
        // bound. The local copy lets the lambda use the drag without a null check.
        if (movable.isPresent() && drag != null) {
            AnchorDrag dragging = drag;
            choices.add(new Menus.Choice("minecraft:piston", messages().get("hof.wand.move")));
            actions.add(() -> current(ref).ifPresent(now -> dragging.pickUp(player, now, movable.get())));
        }
        boolean onBlock = ref.cell().anchors().stream().anyMatch(a -> a.isAt(block));
        boolean inFront = ref.cell().anchors().stream().anyMatch(a -> a.isAt(front));
        if (onBlock || inFront) {
            // When anchors sit both on the block and in front of it, the one on the clicked block
            // is removed.
            Position spot = onBlock ? block : front;
            choices.add(new Menus.Choice("minecraft:barrier", messages().get("hof.wand.remove")));
            actions.add(() -> current(ref).ifPresent(now -> edits.removeAt(source(player), now, spot)));
        }
        // The callback always closes the menu first. An index outside the action list, such as a
        // negative one, only closes it.
        platform.menus().openChoice(player,
                messages().get("hof.wand.menu", "cell", ref.key()), choices, index -> {
                    platform.menus().close(player);
                    if (index >= 0 && index < actions.size()) actions.get(index).run();
                });
    }

    // Clicks outside any cell open the link menu with the hall admin options.
    private void hallMenu(PlayerId player, Position block, Position front) {
        // Passes true, so the gate, display and set-as entries can be offered.
        linkMenu(player, block, front, true);
    }

    // Link targets for the clicked block, plus gate, display and set-as options for hall admins
    // inside the hall.
    private void linkMenu(PlayerId player, Position block, Position front, boolean hallAdmin) {
        // One source is shared by every action in this menu, and its replies go to the player in
        // chat.
        CommandSource source = source(player);
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        choices.add(new Menus.Choice("minecraft:lodestone", messages().get("hof.wand.link-hall")));
        // The plain hall entry always makes a one-way link.
        actions.add(() -> make(source, block, new HallLayout.Target.Hall(), false));
        // The season entry only appears when at least one season file defines a spawn.
        List<Integer> seasons = seasonsWithSpawn();
        if (!seasons.isEmpty()) {
            choices.add(new Menus.Choice("minecraft:grass_block",
                    messages().get("hof.wand.link-season")));
            actions.add(() -> later(() -> seasonMenu(player, block, false)));
        }
        if (!hall.layout().points().isEmpty()) {
            choices.add(new Menus.Choice("minecraft:compass",
                    messages().get("hof.wand.link-point")));
            actions.add(() -> later(() -> pointMenu(player, block)));
        }
        if (!hall.layout().links().isEmpty()) {
            choices.add(new Menus.Choice("minecraft:lead",
                    messages().get("hof.wand.link-link")));
            actions.add(() -> later(() -> linkToLinkMenu(player, block)));
        }
        choices.add(new Menus.Choice("minecraft:ender_eye",
                messages().get("hof.wand.link-two-way")));
        // The two-way entry is always offered. Even with no season spawns, its submenu still lists
        // the hall.
        actions.add(() -> later(() -> seasonMenu(player, block, true)));
        choices.add(new Menus.Choice("minecraft:paper", messages().get("hof.wand.put-aside")));
        actions.add(() -> {
            putAside(player, block);
            platform.players().sendMessage(player, messages()
                    .get("hof.wand.put-aside-done", CellEdits.place("n", "", block)));
        });
        // Either the clicked block or the one in front counts as in the hall. The same flag picks
        // the menu title.
        boolean inHall = hall.inHall(block) || hall.inHall(front);
        if (hallAdmin && inHall) {
            // A gate is offered only when exactly one cell borders the block in front.
            List<HallService.CellRef> beside = besideCells(front);
            // With no bordering cell, or more than one, no gate entry is offered.
            if (beside.size() == 1) {
                HallService.CellRef ref = beside.getFirst();
                choices.add(new Menus.Choice("minecraft:iron_bars",
                        messages().get("hof.wand.gate-for", "cell", ref.key())));
                // The yaw is taken when the menu is built, not when the entry is clicked.
                float yaw = facing(platform.players().position(player).yaw() + 180.0F);
                actions.add(() -> current(ref).ifPresent(now -> edits.anchor(source(player), now,
                        Anchor.of(AnchorType.GATE, withYaw(front, yaw)))));
            }
            // These entries are appended after the link entries, so their action indexes continue
            // from there.
            displayChoices(player, block, choices, actions);
            setAsChoices(player, front, choices, actions);
        }
        platform.menus().openChoice(player,
                messages().get(inHall ? "hof.wand.menu-hall" : "hof.wand.menu-link"),
                choices, index -> {
                    platform.menus().close(player);
                    if (index >= 0 && index < actions.size()) actions.get(index).run();
                });
    }

    // Move and turn options for a display near the clicked block.
    private void displayChoices(PlayerId player, Position block,
                                List<Menus.Choice> choices, List<Runnable> actions) {
        // The local copy lets the lambdas use the display drag without a null check.
        DisplayDrag dragging = displayDrag;
        if (dragging == null) return;
        Optional<String> id = dragging.displayNear(block);
        if (id.isEmpty()) return;
        String display = id.get();
        choices.add(new Menus.Choice("minecraft:sticky_piston",
                messages().get("hof.wand.display-move", "id", display)));
        actions.add(() -> dragging.pickUp(player, display));
        choices.add(new Menus.Choice("minecraft:observer",
                messages().get("hof.wand.display-turn", "id", display)));
        actions.add(() -> dragging.turnNow(source(player), display));
    }

    // Spawn, exit and entry options for the hub and for every gallery containing the block in
    // front; the selection variants appear when a selection exists.
    private void setAsChoices(PlayerId player, Position front,
                              List<Menus.Choice> choices, List<Runnable> actions) {
        // Without bound HallCommands, no set-as entries are added.
        if (hallCommands == null) return;
        HallCommands commands = hallCommands;
        CommandSource source = source(player);
        float yaw = facing(platform.players().position(player).yaw() + 180.0F);
        // The spot is the front block as "x y z". For example, front 5 64 -3 with yaw -135 gives
        // "5 64 -3 -135" for spawn and entry.
        String spot = front.blockX() + " " + front.blockY() + " " + front.blockZ();
        // The "sel" variants pass the literal "sel" as the at argument, and they are only offered
        // while a complete selection exists.
        boolean selection = selection(player).isPresent();
        if (hall.layout().inHub(front)) {
            choices.add(new Menus.Choice("minecraft:respawn_anchor",
                    messages().get("hof.wand.set-spawn")));
            actions.add(() -> commands.hallSpawn(source, new Arguments(
                    Map.of("at", spot + " " + Math.round(yaw)))));
            choices.add(new Menus.Choice("minecraft:iron_door",
                    messages().get("hof.wand.set-exit")));
            actions.add(() -> commands.hallExit(source, new Arguments(Map.of("at", spot))));
            if (selection) {
                choices.add(new Menus.Choice("minecraft:crying_obsidian",
                        messages().get("hof.wand.set-spawn-sel")));
                actions.add(() -> commands.hallSpawn(source, new Arguments(Map.of("at", "sel"))));
                choices.add(new Menus.Choice("minecraft:iron_trapdoor",
                        messages().get("hof.wand.set-exit-sel")));
                actions.add(() -> commands.hallExit(source, new Arguments(Map.of("at", "sel"))));
            }
        }
        // Every gallery that contains the front block gets its own entries, so overlapping
        // galleries add several sets.
        for (Gallery gallery : hall.galleries()) {
            if (!gallery.contains(front)) continue;
            String id = gallery.id();
            choices.add(new Menus.Choice("minecraft:oak_door",
                    messages().get("hof.wand.set-entry", "gallery", id)));
            actions.add(() -> commands.galleryEntry(source, new Arguments(Map.of(
                    "gallery", id, "at", spot + " " + Math.round(yaw)))));
            choices.add(new Menus.Choice("minecraft:birch_door",
                    messages().get("hof.wand.set-gallery-exit", "gallery", id)));
            actions.add(() -> commands.galleryExit(source, new Arguments(Map.of("gallery", id, "at", spot))));
            // Only gallery entry has a selection variant; gallery exit takes the front block
            // alone.
            if (selection) {
                choices.add(new Menus.Choice("minecraft:spruce_door",
                        messages().get("hof.wand.set-entry-sel", "gallery", id)));
                actions.add(() -> commands.galleryEntry(source,
                        new Arguments(Map.of("gallery", id, "at", "sel"))));
            }
        }
    }

    /**
     * Returns season numbers in ascending order. seasonMenu lists them in that order too.
     */
    private List<Integer> seasonsWithSpawn() {
        return config.get().seasons().values().stream()
                .filter(f -> f.spawn().isPresent())
                .map(SeasonFile::season)
                .sorted()
                .toList();
    }

    // Season spawns as link targets; the two-way menu also offers the hall.
    private void seasonMenu(PlayerId player, Position block, boolean twoWay) {
        CommandSource source = source(player);
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // The two-way menu puts the hall first, and that link is made two-way.
        if (twoWay) {
            choices.add(new Menus.Choice("minecraft:lodestone", messages().get("hof.wand.link-hall")));
            actions.add(() -> make(source, block, new HallLayout.Target.Hall(), true));
        }
        for (int season : seasonsWithSpawn()) {
            choices.add(new Menus.Choice("minecraft:grass_block",
                    messages().get("hof.wand.season", "season", Integer.toString(season))));
            actions.add(() -> make(source, block,
                    new HallLayout.Target.SeasonSpawn(season), twoWay));
        }
        choose(player, messages().get(twoWay ? "hof.wand.menu-two-way" : "hof.wand.menu-season"),
                choices, actions);
    }

    // Named hall points as link targets.
    private void pointMenu(PlayerId player, Position block) {
        CommandSource source = source(player);
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Points are listed in the iteration order of the layout's map.
        for (String name : hall.layout().points().keySet()) {
            choices.add(new Menus.Choice("minecraft:compass",
                    messages().get("hof.wand.named", "name", name)));
            actions.add(() -> make(source, block, new HallLayout.Target.AtPoint(name), false));
        }
        choose(player, messages().get("hof.wand.menu-point"), choices, actions);
    }

    // Existing links as link targets.
    private void linkToLinkMenu(PlayerId player, Position block) {
        CommandSource source = source(player);
        List<Menus.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (String id : hall.layout().links().keySet()) {
            choices.add(new Menus.Choice("minecraft:lead",
                    messages().get("hof.wand.named", "name", id)));
            actions.add(() -> make(source, block, new HallLayout.Target.ToLink(id), false));
        }
        choose(player, messages().get("hof.wand.menu-link-link"), choices, actions);
    }

    private void choose(PlayerId player, Message title, List<Menus.Choice> choices, List<Runnable> actions) {
        // Uses the same close-then-run callback as the other menus, so an out-of-range index only
        // closes the menu.
        platform.menus().openChoice(player, title, choices, index -> {
            platform.menus().close(player);
            if (index >= 0 && index < actions.size()) actions.get(index).run();
        });
    }

    private void make(CommandSource source, Position block, HallLayout.Target to, boolean twoWay) {
        // With no LinkActions bound, a chosen link target does nothing.
        if (linkActions != null) linkActions.make(source, block, to, twoWay);
    }

    // Defers a task to the global scheduler.
    private void later(Runnable task) {
        platform.scheduler().runGlobal(task);
    }

    // Cells whose bounds, grown by one, reach the block without containing it.
    private List<HallService.CellRef> besideCells(Position block) {
        List<HallService.CellRef> found = new ArrayList<>();
        for (Gallery gallery : hall.galleries()) {
            for (Cell cell : gallery.cells()) {
                // A cell qualifies when it has bounds and the block lies outside it but inside its
                // bounds grown by one.
                if (cell.bounds().isPresent() && !cell.contains(block)
                        && cell.bounds().get().grown(1).contains(block)) {
                    found.add(new HallService.CellRef(gallery, cell));
                }
            }
        }
        return found;
    }

    /**
     * Implemented outside Wand and bound with bindLinks. The link menus call make, and decide
     * calls edit.
     */
    public interface LinkActions {
        void make(CommandSource source, Position block, HallLayout.Target to, boolean twoWay);
        // Open the editor on an existing link (the wand's right-click on a link block).
        void edit(PlayerId player, HallLayout.Link link);
    }

    private @Nullable LinkActions linkActions;
    private @Nullable HallCommands hallCommands;

    /**
     * Supplies the link callbacks and the command handlers behind the set-as entries. Until this
     * runs, those entries and actions are skipped.
     */
    public void bindLinks(LinkActions actions, HallCommands commands) {
        this.linkActions = actions;
        this.hallCommands = commands;
    }

    // Menu callbacks re-resolve the cell, since the hall may have changed while the menu was open.
    private Optional<HallService.CellRef> current(HallService.CellRef ref) {
        // Resolves the key again, so a cell edited while the menu was open is used in its current
        // form. A cell that no longer resolves gives empty.
        return hall.resolve(ref.key()) instanceof HallService.Resolved.Found found
                ? Optional.of(found.ref()) : Optional.empty();
    }

    // Up to EGG_CHOICES seasons without an egg anchor anywhere in the hall, newest first, starting
    // one past the current season.
    private List<Integer> eggSeasons() {
        // Collects every egg season already used by any anchor, across all galleries.
        Set<Integer> taken = new HashSet<>();
        for (Gallery gallery : hall.galleries()) {
            for (Cell cell : gallery.cells()) {
                for (Anchor anchor : cell.anchors()) {
                    anchor.egg().ifPresent(taken::add);
                }
            }
        }
        // Example: current season 7 gives newest 8. With 8 and 6 taken, the offers are [7, 5, 4].
        // With no current season only season 1 can be offered.
        int newest = season.get().orElse(0) + 1;
        List<Integer> free = new ArrayList<>();
        // Stops at season 1 or once EGG_CHOICES seasons are found, whichever comes first.
        for (int s = newest; s >= 1 && free.size() < EGG_CHOICES; s--) {
            if (!taken.contains(s)) free.add(s);
        }
        return free;
    }

    // ---- resolution ------------------------------------------------------------------------

    private Optional<HallService.CellRef> cellAt(Position block) {
        // Returns the first match in gallery order and then cell order. Galleries in other
        // dimensions are skipped.
        for (Gallery gallery : hall.galleries()) {
            if (!gallery.dimension().equals(block.dimension())) continue;
            for (Cell cell : gallery.cells()) {
                if (cell.contains(block)) return Optional.of(new HallService.CellRef(gallery, cell));
            }
        }
        return Optional.empty();
    }

    static Position offset(Position block, String face) {
        int dx = 0;
        int dy = 0;
        int dz = 0;
        // North is negative z, east positive x, up positive y. An unknown face returns the same
        // block.
        switch (face) {
            case "up" -> dy = 1;
            case "down" -> dy = -1;
            case "north" -> dz = -1;
            case "south" -> dz = 1;
            case "east" -> dx = 1;
            case "west" -> dx = -1;
            default -> { }
        }
        return Position.of(block.dimension(), block.blockX() + dx, block.blockY() + dy, block.blockZ() + dz);
    }

    // Snaps a yaw to 45° steps within (-180, 180].
    static float facing(float yaw) {
        // Example: yaw 200 divided by 45 is 4.44, which rounds to 4 and gives 180. Yaw -100 rounds
        // to -90. An input that snaps to -180 becomes 180.
        float snapped = Math.round(yaw / 45.0F) * 45.0F;
        // Adding 360 before the second modulo makes negative angles land in [0, 360). For example,
        // -90 becomes 270.
        float normal = ((snapped % 360.0F) + 360.0F) % 360.0F;
        return normal > 180.0F ? normal - 360.0F : normal;
    }

    private static Position block(Position at) {
        // Keeps only the block coordinates and dimension, dropping any fraction and rotation.
        return Position.of(at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    private static Position withYaw(Position at, float yaw) {
        // Keeps the exact coordinates and sets pitch to zero, so anchors face only by yaw.
        return new Position(at.dimension(), at.x(), at.y(), at.z(), yaw, 0.0F);
    }

    private CommandSource source(PlayerId player) {
        // A source for menu and intent actions: it always names the player, and its replies go to
        // that player in chat.
        return new CommandSource() {
            @Override
            public Optional<PlayerId> player() {
                return Optional.of(player);
            }

            @Override
            public void reply(Message message) {
                platform.players().sendMessage(player, message);
            }
        };
    }

    private static String namespaced(String id) {
        // For example, "chest" becomes "minecraft:chest", while "mod:thing" is kept as it is.
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    private Messages messages() {
        // Reads the messages from the config holder on every call rather than keeping a copy.
        return config.get().messages();
    }

    @FunctionalInterface
    public interface AddCorner {
        /**
         * Receives each polygon corner chosen by a sneaking right-click while the bound predicate
         * reports drawing.
         */
        void add(CommandSource source, PlayerId player, Position at);
    }
}
