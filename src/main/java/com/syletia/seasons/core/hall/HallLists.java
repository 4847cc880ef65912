/*
 * Builds the admin hof command tree and runs its handlers: read-only listings of the hall, exits,
 * galleries, cells and links, a locator, and three edits that remove a gallery, remove a cell or
 * move a link. Every handler reads the current HallService layout and galleries, formats text
 * through the message table taken from ConfigHolder, and sends replies to the CommandSource one
 * line at a time. Edits first ask CellEdits.held and refuse when something is owned or taken. They
 * then pass the HallService save result, a success message and an audit callback to
 * CellEdits.saved. Link details from LinkCommands appear only once bindLinks has been called.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Hall admin listings: the gallery catalogue, the gallery, cell and link commands, and the
 * locator. Anything that saves goes through {@link CellEdits}, which also turns away a held
 * gallery.
 */
public final class HallLists {
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final PlayerStore players;
    private final CellEdits edits;
    /**
     * Null until bindLinks sets it. The field is not final, so it can be bound after construction,
     * and linkInfo checks it before use.
     */
    private @Nullable LinkCommands linkCommands;

    public HallLists(Platform platform, ConfigHolder config, HallService hall,
                     PlayerStore players, CellEdits edits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.players = players;
        this.edits = edits;
    }

    /** {@code hof} — the gallery catalogue and the locator. */
    public CommandNode root() {
        // Every admin branch needs this permission except link, whose literal has none; its info
        // and move children each need seasons.admin.links instead.
        String admin = "seasons.admin.hof";
        // Handlers with an optional trailing argument (locate, cell list, link move) are
        // registered both with and without that argument. The same method serves both and reads
        // the optional value through optionalString.
        return CommandNode.literal("hof")
                .then(CommandNode.literal("list")
                        .permission(admin)
                        .executes(this::list))
                .then(CommandNode.literal("locate")
                        .permission(admin)
                        .executes(this::locate)
                        .then(CommandNode.argument("target", ArgumentType.id())
                                .executes(this::locate)))
                .then(CommandNode.literal("hall")
                        .permission(admin)
                        .then(CommandNode.literal("info").executes(this::hallInfo))
                        .then(CommandNode.literal("exit")
                                .then(CommandNode.literal("list").executes(this::exitList))))
                .then(CommandNode.literal("gallery")
                        .permission(admin)
                        .then(CommandNode.literal("list").executes(this::galleryList))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("gallery", ArgumentType.word())
                                        .executes(this::galleryRemove))))
                .then(CommandNode.literal("cell")
                        .permission(admin)
                        .then(CommandNode.literal("list")
                                .then(CommandNode.argument("gallery", ArgumentType.word())
                                        .executes(this::cellList)
                                        .then(CommandNode.argument("which", ArgumentType.word())
                                                .suggests((source, typed) -> List.of("free", "owned"))
                                                .executes(this::cellList))))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .executes(this::cellRemove))))
                .then(CommandNode.literal("link")
                        .then(CommandNode.literal("info")
                                .permission("seasons.admin.links")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .executes(this::linkInfo)))
                        .then(CommandNode.literal("move")
                                .permission("seasons.admin.links")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .executes(this::linkMove)
                                        .then(CommandNode.argument("at", ArgumentType.greedy())
                                                .executes(this::linkMove)))))
                .build();
    }

    // ---- the catalogue ---------------------------------------------------------------

    void list(CommandSource source, Arguments arguments) {
        // The arguments are passed through to galleryList, which ignores them, so plain list
        // prints the hall line followed by the gallery catalogue.
        hallLine(source);
        galleryList(source, arguments);
    }

    private void hallLine(CommandSource source) {
        HallLayout layout = hall.layout();
        Messages messages = messages();
        // The spawn text is built first because both the hub message and the no-hub message embed
        // it as the spawn placeholder.
        var spawn = layout.spawn()
                .map(at -> messages.text("hof.list.spawn", "at", CellEdits.corner(at)))
                .orElseGet(() -> messages.text("hof.list.no-spawn"));
        source.reply(layout.hub()
                .map(hub -> messages.get("hof.list.hub",
                        "from", CellEdits.corner(hub.min()),
                        "to", CellEdits.corner(hub.max()),
                        "spawn", spawn))
                .orElseGet(() -> messages.get("hof.list.no-hub", "spawn", spawn)));
    }

    void galleryList(CommandSource source, Arguments arguments) {
        if (hall.galleries().isEmpty()) {
            source.reply(messages().get("hof.list.no-galleries"));
            return;
        }
        for (Gallery gallery : hall.galleries()) {
            int season = gallery.season();
            // Only owners for the gallery's own season are counted, so a cell owned only in
            // another season shows as free here. For example, with 10 cells of which 3 are owned
            // for season 4, the line shows cells 10, owned 3 and free 7.
            long owned = gallery.cells().stream().filter(c -> c.owner(season).isPresent()).count();
            // The switch must cover every Gallery.Kind. The SEASON label is a fixed English
            // string, while the other two labels come from the message table.
            String kind = switch (gallery.kind()) {
                case SEASON -> "Season " + season;
                case MUSEUM -> messages().text("hof.list.museum");
                case LEGACY -> messages().text("hof.list.legacy", "season", Integer.toString(season));
            };
            source.reply(messages().get("hof.list.gallery",
                    "gallery", gallery.id(),
                    "kind", kind,
                    "cells", Integer.toString(gallery.cells().size()),
                    "owned", Long.toString(owned),
                    "free", Long.toString(gallery.cells().size() - owned)));
        }
    }

    /** {@code hof hall info} — the hall line plus the number of exits and links. */
    void hallInfo(CommandSource source, Arguments arguments) {
        hallLine(source);
        HallLayout layout = hall.layout();
        source.reply(messages().get("hof.list.parts",
                "exits", Integer.toString(layout.exits().size()),
                "links", Integer.toString(layout.links().size())));
    }

    /** {@code hof hall exit list} — one line per hall exit. */
    void exitList(CommandSource source, Arguments arguments) {
        HallLayout layout = hall.layout();
        if (layout.exits().isEmpty()) {
            source.reply(messages().get("hof.list.no-exits"));
            return;
        }
        for (Position exit : layout.exits()) {
            source.reply(messages().get("hof.list.exit", "at", CellEdits.corner(exit)));
        }
    }

    void galleryRemove(CommandSource source, Arguments arguments) {
        String id = arguments.string("gallery");
        Optional<Gallery> found = hall.gallery(id);
        if (found.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
            return;
        }
        Gallery gallery = found.get();
        // When the gallery is held, this handler stops without a reply of its own.
        if (edits.held(source, gallery)) return;
        // Unlike the catalogue, this checks ownership in any season, because owners() holds every
        // season's owner. The first owned cell in the gallery's cell order is the one named in the
        // refusal.
        Optional<Cell> owned = gallery.cells().stream().filter(c -> !c.owners().isEmpty()).findFirst();
        if (owned.isPresent()) {
            source.reply(messages().get("hof.gallery.remove-owned", "gallery", id, "cell", owned.get().id()));
            return;
        }
        // The audit callback reads the cell count from the gallery object captured before removal,
        // so it reports how many cells were removed.
        edits.saved(source, hall.remove(gallery),
                messages().get("hof.gallery.removed", "gallery", id),
                () -> hall.audited(actor(source), "gallery-remove", id, gallery.cells().size() + " cells"));
    }

    /**
     * {@code hof cell list <gallery> [free|owned]} — one line per cell of a gallery, optionally
     * only the free or only the owned ones for the gallery's season.
     */
    void cellList(CommandSource source, Arguments arguments) {
        String id = arguments.string("gallery");
        Optional<Gallery> found = hall.gallery(id);
        if (found.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
            return;
        }
        Optional<String> which = arguments.optionalString("which");
        // Only the exact lowercase words free and owned are accepted; anything else, such as Free,
        // gets the usage reply and lists nothing.
        if (which.isPresent() && !which.get().equals("free") && !which.get().equals("owned")) {
            source.reply(messages().get("hof.cell.list-which"));
            return;
        }
        Gallery gallery = found.get();
        int season = gallery.season();
        int shown = 0;
        for (Cell cell : gallery.cells()) {
            Optional<PlayerId> owner = cell.owner(season);
            // A cell is skipped when the free filter and ownership agree. With free, an owned cell
            // gives true == true and is skipped. With owned, a free cell gives false == false and
            // is skipped. With no filter, every cell is shown.
            if (which.isPresent() && which.get().equals("free") == owner.isPresent()) continue;
            shown++;
            source.reply(messages().get("hof.gallery.info-cell",
                    "cell", cell.id(),
                    "owner", owner.map(this::name).orElseGet(() -> messages().text("hof.gallery.free"))));
        }
        // The none reply also covers a gallery with no cells at all.
        if (shown == 0) source.reply(messages().get("hof.cell.list-none", "gallery", id));
    }

    /** {@code hof cell remove <cell>} — removes a cell that no season owns. */
    void cellRemove(CommandSource source, Arguments arguments) {
        String name = arguments.string("cell");
        // The switch covers each kind of Resolved result. The not-found and ambiguous branches
        // reply themselves and yield empty, so the following return needs no further message.
        Optional<HallService.CellRef> found = switch (hall.resolve(name)) {
            case HallService.Resolved.Found f -> Optional.of(f.ref());
            case HallService.Resolved.NotFound n -> {
                source.reply(messages().get("hof.no-cell", "cell", name));
                yield Optional.empty();
            }
            case HallService.Resolved.Ambiguous a -> {
                source.reply(messages().get("hof.ambiguous-cell", "cell", name));
                yield Optional.empty();
            }
        };
        if (found.isEmpty()) return;
        HallService.CellRef ref = found.get();
        if (edits.held(source, ref.gallery())) return;
        // Report the owner of the lowest season.
        Optional<Map.Entry<Integer, PlayerId>> owner =
                ref.cell().owners().entrySet().stream().min(Map.Entry.comparingByKey());
        // Owners are keyed by season, and the lowest key is reported. For example, owners {5: A,
        // 3: B} produce a refusal naming B and season 3.
        if (owner.isPresent()) {
            source.reply(messages().get("hof.cell.remove-owned",
                    "cell", ref.key(), "name", name(owner.get().getValue()),
                    "season", Integer.toString(owner.get().getKey())));
            return;
        }
        // The cell is removed by saving a copy of its gallery without that cell id, not by
        // hall.remove. Messages and the audit entry use the resolved key, not the typed name.
        edits.saved(source, hall.save(ref.gallery().withoutCell(ref.cell().id())),
                messages().get("hof.cell.removed", "cell", ref.key()),
                () -> hall.audited(actor(source), "cell-remove", ref.key(), ""));
    }

    // ---- links -----------------------------------------------------------------------

    /** {@code hof link info <id>} — the link's line, followed by the bound link details. */
    void linkInfo(CommandSource source, Arguments arguments) {
        String id = arguments.string("link");
        Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) {
            source.reply(messages().get("hof.link.unknown", "link", id));
            return;
        }
        source.reply(linkLine(link.get()));
        // While unbound, only the link's own line is sent.
        if (linkCommands != null) {
            linkCommands.details(link.get()).forEach(source::reply);
        }
    }

    /**
     * Binds the link commands whose details {@code hof link info} appends; while unbound, those
     * details are left out.
     */
    public HallLists bindLinks(LinkCommands next) {
        this.linkCommands = next;
        return this;
    }

    /**
     * {@code hof link move <id> [at]} — moves a single-trigger link to the typed position, or to
     * the block the player is looking at.
     */
    void linkMove(CommandSource source, Arguments arguments) {
        // This guard runs before the link lookup, so any move is refused while hallLeftOut reports
        // true, even for an unknown id.
        if (hall.hallLeftOut()) {
            source.reply(messages().get("hof.hall.left-out"));
            return;
        }
        String id = arguments.string("link");
        Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) {
            source.reply(messages().get("hof.link.unknown", "link", id));
            return;
        }
        // A typed position wins; otherwise the block the player is looking at.
        Optional<Position> origin = source.player().map(p -> platform.players().position(p));
        Optional<String> typed = arguments.optionalString("at");
        Optional<Position> block;
        if (typed.isPresent()) {
            // A typed position is read in the player's dimension. When the source has no player
            // (console), the link's current block dimension is used instead.
            String dimension = origin.map(Position::dimension).orElse(link.get().block().dimension());
            Positions.Read read = Positions.typed(typed.get(), origin, dimension, 0.0F);
            if (read instanceof Positions.Read.Failed failed) {
                source.reply(messages().get(failed.messageKey()));
                return;
            }
            // Any read that is not Failed is taken here as a Block result.
            block = Optional.of(((Positions.Read.Block) read).block());
        } else {
            // A source without a player gets an empty result here, so console must type a position
            // or it receives the anchor-where reply.
            block = source.player().flatMap(p -> platform.players().targetBlock(p, 6));
            if (block.isEmpty()) {
                source.reply(messages().get("hof.cell.anchor-where"));
                return;
            }
        }
        // The position is rebuilt from whole block coordinates, so linkAt and the new trigger both
        // work on block positions rather than exact points.
        Position at = Position.of(block.get().dimension(),
                block.get().blockX(), block.get().blockY(), block.get().blockZ());
        Optional<HallLayout.Link> there = hall.layout().linkAt(at);
        // Finding this same link at the target does not count as taken, so moving a link onto its
        // current block goes ahead.
        if (there.isPresent() && !there.get().id().equals(id)) {
            source.reply(messages().get("hof.link.taken",
                    "link", there.get().id(),
                    "x", x(at), "y", y(at), "z", z(at)));
            return;
        }
        // The occupancy check runs first, so a multi-trigger link aimed at a taken block gets the
        // taken reply rather than the move-many reply.
        if (link.get().triggers().size() > 1) {
            // Links with several triggers are not moved.
            source.reply(messages().get("hof.link.move-many", "link", id));
            return;
        }
        // The trigger kind is worked out from the block actually present in the world at the
        // target, together with the keepStepping setting.
        HallLayout.BlockKind kind = LinkService.upgradedKind(platform.world().block(at),
                config.get().config().links().upgrade().keepStepping());
        // All existing triggers are replaced by one OnBlock trigger at the target. By this point
        // the link has at most one trigger.
        HallLayout.Link next = link.get().withTriggers(
                List.of(new HallLayout.Trigger.OnBlock(at, kind)));
        // The whole layout is saved through saveHall, with withLink replacing this link by its
        // moved copy.
        edits.saved(source, hall.saveHall(hall.layout().withLink(next)),
                messages().get("hof.link.moved", "link", id,
                        "x", x(at), "y", y(at), "z", z(at)),
                () -> hall.audited(actor(source), "link-move", id, CellEdits.corner(at)));
    }

    private Message linkLine(HallLayout.Link link) {
        // For an unplaced link, the message key depends on whether the link has a destination.
        // When it has none, the to value is passed as an empty string.
        if (!link.placed()) {
            return messages().get(
                    link.to().isEmpty() ? "hof.link.line-unplaced-nowhere" : "hof.link.line-unplaced",
                    "link", link.id(),
                    "to", link.to().map(t -> LinkService.describe(messages(), t)).orElse(""));
        }
        Position at = link.block();
        // Placeholders go to messages().get as alternating name and value entries.
        String[] where = {"link", link.id(), "x", x(at), "y", y(at), "z", z(at)};
        if (link.to().isEmpty()) return messages().get("hof.link.line-nowhere", where);
        String to = LinkService.describe(messages(), link.to().get());
        // The array is widened by two slots for the to pair, growing from 8 entries to 10.
        String[] all = Arrays.copyOf(where, where.length + 2);
        all[where.length] = "to";
        all[where.length + 1] = to;
        return messages().get("hof.link.line", all);
    }

    /**
     * {@code hof locate [target]} — without a target, tells where the player stands; a gallery or
     * cell names its bounds, a link its block, and a player the cell of their latest season.
     */
    void locate(CommandSource source, Arguments arguments) {
        Optional<String> target = arguments.optionalString("target");
        Messages messages = messages();
        if (target.isEmpty()) {
            // Checks run in a fixed order: cell first, then hub, then the first gallery whose area
            // contains the position. A player standing in a cell therefore gets the cell reply,
            // not the gallery reply.
            Optional<Position> at = source.player().map(p -> platform.players().position(p));
            if (at.isEmpty()) {
                source.reply(messages.get("hof.player-only"));
                return;
            }
            Optional<HallService.CellRef> cell = hall.cellAt(at.get());
            if (cell.isPresent()) {
                source.reply(messages.get("hof.locate.in-cell", "cell", cell.get().key()));
            } else if (hall.layout().inHub(at.get())) {
                source.reply(messages.get("hof.locate.in-hub"));
            } else {
                Optional<Gallery> gallery = hall.galleries().stream()
                        .filter(g -> g.contains(at.get())).findFirst();
                source.reply(gallery
                        .map(g -> messages.get("hof.locate.in-gallery", "gallery", g.id()))
                        .orElseGet(() -> messages.get("hof.locate.outside")));
            }
            return;
        }
        String text = target.get();
        // The target is tried as a gallery id, then as a cell, then as a link id, then as a player
        // name. When names clash, the first kind that matches decides the result.
        Optional<Gallery> gallery = hall.gallery(text);
        if (gallery.isPresent()) {
            source.reply(gallery.get().bounds()
                    .map(b -> box("hof.locate.gallery", "gallery", text, b))
                    .orElseGet(() -> messages.get("hof.locate.no-bounds", "what", text)));
            return;
        }
        // Only ids containing ':' are tried as cells.
        if (text.contains(":")) {
            var resolved = hall.resolve(text);
            // A not-found or ambiguous cell result gives no reply and falls through to the link
            // and player lookups.
            if (resolved instanceof HallService.Resolved.Found found) {
                source.reply(cellBox("hof.locate.cell", "cell", found.ref().key(), found.ref()));
                return;
            }
        }
        Optional<HallLayout.Link> link = hall.layout().link(text);
        if (link.isPresent()) {
            source.reply(link.get().placed()
                    ? messages.get("hof.locate.link", "link", text,
                            "at", CellEdits.corner(link.get().block()))
                    : messages.get("hof.locate.no-bounds", "what", text));
            return;
        }
        // An online player with that name is preferred. Otherwise the first stored record whose
        // last name matches, ignoring case, is used.
        Optional<PlayerId> player = platform.players().findByName(text)
                .map(PlayerRef::id)
                .or(() -> players.all().stream()
                        .filter(r -> r.lastName().equalsIgnoreCase(text))
                        .map(PlayerRecord::id).findFirst());
        if (player.isEmpty()) {
            source.reply(messages.get("hof.locate.unknown", "what", text));
            return;
        }
        // Only SEASON galleries are searched, newest season first, and the first gallery holding a
        // cell of the player wins. A player with cells in seasons 2 and 5 is located in the season
        // 5 cell.
        Optional<HallService.CellRef> cell = hall.galleries().stream()
                .filter(g -> g.kind() == Gallery.Kind.SEASON)
                .sorted(Comparator.comparingInt(Gallery::season).reversed())
                .flatMap(g -> g.cellOf(player.get()).map(c -> new HallService.CellRef(g, c)).stream())
                .findFirst();
        if (cell.isEmpty()) {
            source.reply(messages.get("hof.visit.no-cell", "name", name(player.get())));
            return;
        }
        // The extra name pair is appended after the fixed placeholders through cellBox's varargs.
        source.reply(cellBox("hof.locate.player", "cell", cell.get().key(), cell.get(),
                "name", name(player.get())));
    }

    private Message cellBox(String key, String name, String value,
                            HallService.CellRef ref, String... more) {
        // When the cell has no bounds, the reply names the cell key rather than the value passed
        // in.
        if (ref.cell().bounds().isEmpty()) return messages().get("hof.locate.no-bounds", "what", ref.key());
        Bounds b = ref.cell().bounds().get();
        // Six fixed slots hold the name, from and to pairs, followed by the extras. For example,
        // one extra pair gives 6 + 2 = 8 entries.
        String[] all = new String[6 + more.length];
        all[0] = name;                all[1] = value;
        all[2] = "from";              all[3] = CellEdits.corner(b.min());
        all[4] = "to";                all[5] = CellEdits.corner(b.max());
        System.arraycopy(more, 0, all, 6, more.length);
        return messages().get(key, all);
    }

    private Message box(String key, String name, String value, Bounds b) {
        return messages().get(key, name, value,
                "from", CellEdits.corner(b.min()), "to", CellEdits.corner(b.max()));
    }

    // ---- shared ----------------------------------------------------------------------

    private static String x(Position at) { return Integer.toString(at.blockX()); }
    private static String y(Position at) { return Integer.toString(at.blockY()); }
    private static String z(Position at) { return Integer.toString(at.blockZ()); }

    /**
     * The name is taken from the stored last name first, then from the platform's known name, and
     * finally from the id's string form.
     */
    private String name(PlayerId id) {
        return players.find(id).map(PlayerRecord::lastName)
                .or(() -> platform.players().knownName(id))
                .orElse(id.toString());
    }

    /**
     * Audit entries are recorded as console when the source has no player or the platform cannot
     * find them.
     */
    private String actor(CommandSource source) {
        return source.player().flatMap(p -> platform.players().find(p))
                .map(PlayerRef::name).orElse("console");
    }

    /**
     * The message table is fetched from the current config on every call and not cached in a
     * field, so replies follow whatever config the holder currently returns.
     */
    private Messages messages() { return config.get().messages(); }
}
