/*
 * Runs the admin commands that change a gallery's kind, create museums and furnish them with
 * plinths, egg plinths, season boards and a tour linking the trophy plinths. Each handler first
 * resolves its gallery through gallery() or museum(), which reply on their own when the lookup
 * fails. It then checks its input, builds an updated Gallery or HallLayout, and hands the result
 * of hall.save or hall.saveHall to edits.saved together with the reply. Placement follows one
 * path: block() reads a typed or looked-at position, fits() checks bounds and overlaps, and draw()
 * passes the new cell to the reconciler. Tour links live in the hall layout under a per-museum id
 * prefix, so rebuilding one museum's tour leaves every other link alone.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;

/**
 * {@code /hof gallery kind <gallery> <season|museum|legacy> [season]} and the
 * {@code /hof museum} builder: {@code create}, the {@code plinth add} and
 * {@code plinth egg} flows, a {@code board} per season, and a {@code tour} that
 * links the plinths in order.
 */
public final class MuseumCommands {

    /**
     * Dimension given to a new museum when the command source has no player to take a position
     * from, such as the console.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * The {@code tour} keyword that takes a museum's tour links out.
     */
    private static final String OFF = "off";
    /**
     * The board keyword that removes a season's boards; the typed text is trimmed before it is
     * compared, so surrounding spaces still match.
     */
    private static final String NONE = "none";
    /**
     * Blocks a bare {@code plinth} and {@code egg} look ahead through.
     */
    private static final int REACH = 6;
    /**
     * Blocks above the trophy that a plinth's bounds reach.
     */
    private static final int PLINTH_HEIGHT = 2;
    /**
     * Widest half-width tried for a board's bounds.
     */
    private static final int BOARD_REACH = 2;

    /**
     * Collaborators set once in the constructor; the commands keep no other state between calls.
     */
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;
    private final Reconciler reconciler;

    public MuseumCommands(Platform platform, ConfigHolder config, HallService hall,
                          CellEdits edits, Reconciler reconciler) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
        this.reconciler = reconciler;
    }

    /**
     * Builds the command tree; only the gallery and museum literals carry the admin permission,
     * which their whole subtrees sit under. Optional trailing arguments are modelled by
     * registering the same handler twice, once without the argument and once with it. The handlers
     * then test whether that argument is present.
     */
    public CommandNode root() {
        return CommandNode.literal("hof")
                .then(CommandNode.literal("gallery").permission("seasons.admin.hof")
                        .then(CommandNode.literal("kind")
                                .then(CommandNode.argument("gallery", ArgumentType.word())
                                        .then(CommandNode.argument("kind", ArgumentType.word())
                                                .suggests((source, prefix) -> List.of("season", "museum", "legacy"))
                                                .executes(this::kind)
                                                .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                                        .executes(this::kind))))))
                .then(CommandNode.literal("museum").permission("seasons.admin.hof")
                        .then(CommandNode.literal("create")
                                .then(CommandNode.argument("museum", ArgumentType.word()).executes(this::create)))
                        .then(CommandNode.literal("plinth")
                                .then(CommandNode.literal("add")
                                        .then(CommandNode.argument("museum", ArgumentType.word())
                                                .executes(this::plinth)
                                                .then(CommandNode.argument("at", ArgumentType.greedy())
                                                        .executes(this::plinth))))
                                .then(CommandNode.literal("egg")
                                        .then(CommandNode.argument("museum", ArgumentType.word())
                                                .then(CommandNode.argument("season",
                                                                ArgumentType.integer(1, Integer.MAX_VALUE))
                                                        .executes(this::egg)
                                                        .then(CommandNode.argument("at", ArgumentType.greedy())
                                                                .executes(this::egg))))))
                        .then(CommandNode.literal("board")
                                .then(CommandNode.argument("museum", ArgumentType.word())
                                        .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                                .executes(this::board)
                                                .then(CommandNode.argument("at", ArgumentType.greedy())
                                                        .executes(this::board)))))
                        .then(CommandNode.literal("tour")
                                .then(CommandNode.argument("museum", ArgumentType.word())
                                        .executes(this::tour)
                                        .then(CommandNode.argument("plinths", ArgumentType.greedy())
                                                .suggests((source, prefix) -> List.of(OFF))
                                                .executes(this::tour))))).build();
    }

    /**
     * {@code /hof museum create <museum>} - the museum is made in the player's dimension.
     */
    public void create(CommandSource source, Arguments arguments) {
        // Checks run in order: id format, a gallery already using the id, then an id the config
        // leaves out. Each failure replies and stops before anything is saved.
        String id = arguments.string("museum");
        if (!GalleryFiles.ID.matcher(id).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        if (hall.gallery(id).isPresent()) {
            source.reply(messages().get("hof.gallery.exists", "gallery", id));
            return;
        }
        if (config.get().galleriesLeftOut().containsKey(id)) {
            source.reply(messages().get("hof.gallery.left-out", "gallery", id));
            return;
        }
        // A player's museum takes the dimension the player stands in; any other source falls back
        // to the overworld.
        String dimension = source.player()
                .map(p -> platform.players().position(p).dimension())
                .orElse(OVERWORLD);
        // The hint callback is handed to edits.saved along with the save result and the reply.
        edits.saved(source, hall.save(Gallery.create(id, 0, dimension).withKind(Gallery.Kind.MUSEUM)),
                messages().get("hof.museum.created", "museum", id),
                () -> edits.hint(source, "hof.museum.create", "museum", id));
    }

    /**
     * Sets a gallery's kind, refusing while edits.held reports the gallery held, while any cell
     * has owners, or while a non-museum would keep boards or egg anchors. Non-museum kinds must
     * also end with a season of at least 1.
     */
    void kind(CommandSource source, Arguments arguments) {
        var found = gallery(source, arguments.string("gallery"));
        if (found.isEmpty()) {
            return;
        }
        Gallery gallery = found.get();
        String name = arguments.string("kind");
        // An unknown kind name replies inside the switch and yields null, which the next check
        // turns into an early return.
        Gallery.Kind kind = switch (name) {
            case "season" -> Gallery.Kind.SEASON;
            case "museum" -> Gallery.Kind.MUSEUM;
            case "legacy" -> Gallery.Kind.LEGACY;
            default -> {
                source.reply(messages().get("hof.gallery.bad-kind", "kind", name));
                yield null;
            }
        };
        if (kind == null) {
            return;
        }
        if (edits.held(source, gallery)) {
            return;
        }
        Optional<Cell> owned = gallery.cells().stream().filter(c -> !c.owners().isEmpty()).findFirst();
        if (owned.isPresent()) {
            source.reply(messages().get("hof.gallery.kind-owned", "gallery", gallery.id(),
                    "cell", gallery.id() + ":" + owned.get().id()));
            return;
        }
        // Boards and egg anchors belong only to museums, so turning a gallery that has either into
        // a season or legacy gallery is refused.
        boolean eggs = gallery.cells().stream().anyMatch(c -> c.board().isPresent()
                || c.anchors().stream().anyMatch(a -> a.egg().isPresent()));
        if (kind != Gallery.Kind.MUSEUM && eggs) {
            source.reply(messages().get("hof.gallery.kind-eggs", "gallery", gallery.id()));
            return;
        }
        // A typed season wins. Without one, a museum gets 0 and other kinds keep the gallery's
        // current season. For example, switching a museum (season 0) to "season" with no season
        // argument gives 0, and the next check rejects it.
        int season = arguments.values().containsKey("season") ? arguments.integer("season")
                : kind == Gallery.Kind.MUSEUM ? 0 : gallery.season();
        if (kind != Gallery.Kind.MUSEUM && season < 1) {
            source.reply(messages().get("hof.gallery.kind-season", "gallery", gallery.id(), "kind", name));
            return;
        }
        edits.saved(source, hall.save(gallery.withKind(kind).withSeason(season)),
                messages().get(kind == Gallery.Kind.MUSEUM ? "hof.gallery.kind-museum" : "hof.gallery.kind-set",
                        "gallery", gallery.id(), "kind", name, "season", Integer.toString(season)));
    }

    /**
     * {@code /hof museum plinth add <museum> [at]}.
     */
    void plinth(CommandSource source, Arguments arguments) {
        // Both lookups reply on their own failure, so a missing museum or position simply ends the
        // command. The plinth id is the lowest free p-number.
        museum(source, arguments).ifPresent(museum -> top(source, arguments, museum)
                .ifPresent(top -> place(source, museum, nextId(museum, "p"), top, OptionalInt.empty())));
    }

    /**
     * {@code /hof museum plinth egg <museum> <season> [at]} - one egg plinth per
     * season across all galleries.
     */
    void egg(CommandSource source, Arguments arguments) {
        // One egg plinth per season is allowed across every gallery, not just this museum, and
        // that is checked before any position is read.
        int season = arguments.integer("season");
        museum(source, arguments).ifPresent(museum -> {
            if (Museum.hasEggPlinth(hall.galleries(), season)) {
                source.reply(messages().get("hof.museum.egg-exists", "season", Integer.toString(season)));
                return;
            }
            top(source, arguments, museum)
                    .ifPresent(top -> place(source, museum, freeId(museum, "egg-s" + season), top,
                            OptionalInt.of(season)));
        });
    }

    /**
     * Adds a plinth cell with a trophy anchor at {@code top}, carrying the egg's season if given.
     */
    private void place(CommandSource source, Gallery museum, String id, Position top, OptionalInt egg) {
        // The bounds run from the trophy up PLINTH_HEIGHT blocks.
        Bounds bounds = Bounds.between(top.dimension(), top.blockX(), top.blockY(), top.blockZ(),
                top.blockX(), top.blockY() + PLINTH_HEIGHT, top.blockZ());
        // The fourth anchor argument carries the egg season, which stays empty for a plain plinth.
        Anchor trophy = new Anchor(AnchorType.TROPHY, top, OptionalInt.empty(), egg);
        // Example: a trophy at y 65 gives one-block-wide bounds from y 65 to 67.
        Cell cell = Cell.create(id).withBounds(bounds).withAnchor(trophy);
        if (!fits(source, museum, cell)) {
            return;
        }
        // The callback reconciles against next, the gallery that already holds the new cell, not
        // the museum read before the change.
        Gallery next = museum.withCell(cell);
        edits.saved(source, hall.save(next),
                messages().get(egg.isPresent() ? "hof.museum.egg-added" : "hof.museum.plinth-added",
                        CellEdits.with(CellEdits.place("plinth", museum.id() + ":" + id, top),
                                "season", egg.isPresent() ? Integer.toString(egg.getAsInt()) : "")),
                () -> {
                    draw(new HallService.CellRef(next, cell));
                    edits.hint(source, "hof.museum.plinth", "plinth", museum.id() + ":" + id);
                });
    }

    /**
     * {@code /hof museum board <museum> <season> [<at>|none]}. {@code none} removes
     * every board of that season from the museum.
     */
    void board(CommandSource source, Arguments arguments) {
        // Any at text other than none is read as a position by block(). Unlike plinths, the
        // board's anchor is the read block itself, not the block above it.
        int season = arguments.integer("season");
        Optional<Gallery> found = museum(source, arguments);
        if (found.isEmpty()) {
            return;
        }
        Gallery museum = found.get();
        Optional<String> at = arguments.optionalString("at").map(String::trim);
        if (at.filter(NONE::equals).isPresent()) {
            removeBoards(source, museum, season);
            return;
        }
        Optional<Position> block = block(source, arguments, museum);
        if (block.isEmpty()) {
            return;
        }
        Position stand = block.get();
        Bounds seed = Bounds.between(stand.dimension(),
                stand.blockX() - BOARD_REACH, stand.blockY() - 1, stand.blockZ() - BOARD_REACH,
                stand.blockX() + BOARD_REACH, stand.blockY() + BOARD_REACH, stand.blockZ() + BOARD_REACH);
        // Shrink the bounds until they sit inside the museum and clear of every cell;
        // if none fits, the smallest is left for fits() to reject.
        Bounds footprint = seed;
        // Example with BOARD_REACH 2: reach 2 tries x and z from -2 to +2 and y from -1 to +2
        // around the stand. Reach 1 gives a 3 by 3 by 3 box from y -1 to +1, and reach 0 gives
        // only the stand block. A museum without bounds never breaks the loop.
        for (int reach = BOARD_REACH; reach >= 0; reach--) {
            footprint = Bounds.between(stand.dimension(),
                    stand.blockX() - reach, stand.blockY() - (reach == 0 ? 0 : 1), stand.blockZ() - reach,
                    stand.blockX() + reach, stand.blockY() + reach, stand.blockZ() + reach);
            // A final copy of the bounds for the lambdas below, since footprint is reassigned on
            // each pass.
            Bounds tried = footprint;
            if (museum.bounds().map(g -> g.contains(tried)).orElse(false)
                    && museum.cells().stream().noneMatch(
                    c -> c.bounds().map(b -> b.overlaps(tried)).orElse(false))) {
                break;
            }
        }
        // Repeated boards for one season get suffixed ids, for example board-s3, then board-s3-1.
        String id = freeId(museum, "board-s" + season);
        Cell cell = Cell.create(id).withBounds(footprint)
                .withAnchor(Anchor.of(AnchorType.PLAQUE, stand))
                .withBoard(OptionalInt.of(season));
        if (!fits(source, museum, cell)) {
            return;
        }
        Gallery next = museum.withCell(cell);
        edits.saved(source, hall.save(next),
                messages().get("hof.museum.board-added",
                        CellEdits.with(CellEdits.place("board", museum.id() + ":" + id, stand),
                                "season", Integer.toString(season))),
                () -> draw(new HallService.CellRef(next, cell)));
    }

    /**
     * Removes every cell whose board is this season, clearing its displays on the way. Comparing
     * cell counts afterwards tells whether anything matched; with no match, nothing is saved and
     * the museum reports no board.
     */
    private void removeBoards(CommandSource source, Gallery museum, int season) {
        Gallery next = museum;
        for (Cell cell : museum.cells()) {
            if (cell.board().equals(OptionalInt.of(season))) {
                // Cells are read from the unchanged museum while next collects the removals, so
                // the loop never walks a list it is changing.
                clear(museum, cell);
                next = next.withoutCell(cell.id());
            }
        }
        if (next.cells().size() == museum.cells().size()) {
            source.reply(messages().get("hof.museum.no-board", "museum", museum.id(),
                    "season", Integer.toString(season)));
            return;
        }
        edits.saved(source, hall.save(next),
                messages().get("hof.museum.board-removed", "museum", museum.id(),
                        "season", Integer.toString(season)));
    }

    /**
     * {@code /hof museum tour <museum> [plinths…|off]} - the plinths in the order of
     * the words. {@code off} takes the links out; no list takes every trophy cell
     * in the museum's order.
     */
    void tour(CommandSource source, Arguments arguments) {
        // Rebuilds one museum's tour as a chain of links: each stop gets a back link to the stop
        // before it and an on link to the stop after it.
        Optional<Gallery> found = museum(source, arguments);
        if (found.isEmpty()) {
            return;
        }
        Gallery museum = found.get();
        // When the hall layout is left out, the tour command refuses before any words are read.
        if (hall.hallLeftOut()) {
            source.reply(messages().get("hof.museum.links-left-out"));
            return;
        }
        List<String> words = Words.of(arguments.optionalString("plinths").orElse(""));
        // The old tour is stripped before the words are checked, so both off and a new tour start
        // from a layout without this museum's previous links.
        HallLayout bare = withoutTour(museum);
        if (words.equals(List.of(OFF))) {
            edits.saved(source, hall.saveHall(bare), messages().get("hof.museum.tour-off", "museum", museum.id()));
            return;
        }
        List<Cell> stops = new ArrayList<>();
        for (String word : words) {
            // A word may name the cell bare or with the museum id and a colon in front. Only cells
            // with a trophy anchor count, so a board id is treated as unknown and aborts the whole
            // command.
            var cell = museum.cell(word.startsWith(museum.id() + ":")
                    ? word.substring(museum.id().length() + 1) : word)
                    .filter(c -> c.anchor(AnchorType.TROPHY).isPresent());
            if (cell.isEmpty()) {
                source.reply(messages().get("museum.unknown", "anchor", word));
                return;
            }
            stops.add(cell.get());
        }
        // With no words, every trophy cell joins the tour in the museum's cell order.
        if (stops.isEmpty()) {
            museum.cells().stream().filter(c -> c.anchor(AnchorType.TROPHY).isPresent())
                    .forEach(stops::add);
        }
        if (stops.size() < 2) {
            source.reply(messages().get("hof.museum.tour-short", "museum", museum.id()));
            return;
        }
        // Example with three stops: p1 gets 1-on, p2 gets 2-back and 2-on, and p3 gets 3-back.
        // That is 2 × (3 − 1) = 4 links, each label numbered n/3.
        HallLayout next = bare;
        for (int i = 0; i < stops.size(); i++) {
            String number = (i + 1) + "/" + stops.size();
            Cell here = stops.get(i);
            if (i > 0) {
                next = next.withLink(stop(museum, here, tourId(museum, i + 1, "back"), stops.get(i - 1),
                        messages().text("hof.museum.tour-back", "n", number), -1));
            }
            if (i < stops.size() - 1) {
                next = next.withLink(stop(museum, here, tourId(museum, i + 1, "on"), stops.get(i + 1),
                        messages().text("hof.museum.tour-on", "n", number), 1));
            }
        }
        edits.saved(source, hall.saveHall(next), messages().get("hof.museum.tour-set",
                "museum", museum.id(), "count", Integer.toString(stops.size())));
    }

    /**
     * One stop of the tour: a text label beside the trophy that teleports the
     * visitor to the stand point in front of {@code to}. {@code side} picks which
     * side of the trophy the label sits on.
     */
    private HallLayout.Link stop(Gallery museum, Cell here, String id, Cell to, String text, int side) {
        // The label is pushed sideways from the trophy block's centre, perpendicular to the line
        // from the stand point to the trophy.
        Position trophy = here.anchor(AnchorType.TROPHY).orElseThrow().at();
        Position stand = inFront(museum, here);
        double dx = trophy.blockX() - stand.blockX();
        double dz = trophy.blockZ() - stand.blockZ();
        // The floor of 1 avoids dividing by zero when inFront falls back to the trophy itself; the
        // label then sits at the block centre.
        double length = Math.max(1, Math.hypot(dx, dz));
        // Example: a stand two blocks south gives dx 0 and dz -2, with length 2. An on label (side
        // 1) then lands at x + 1.4 and z + 0.5, and a back label (side -1) at x - 0.4, so the two
        // labels sit on opposite sides.
        Position label = Position.of(trophy.dimension(),
                trophy.blockX() + 0.5 - side * dz / length * 0.9,
                trophy.blockY() + 0.2,
                trophy.blockZ() + 0.5 + side * dx / length * 0.9);
        return HallLayout.Link.of(id, Optional.of(new HallLayout.Target.At(inFront(museum, to))),
                List.of(new HallLayout.Trigger.Text(label, List.of(text), 0.6, "center", 0.0, true)),
                HallLayout.Access.EVERYONE);
    }

    /**
     * A stand point near the trophy, facing it: the first spot inside the museum
     * with two passable blocks over solid ground, else the first spot inside the
     * museum, else the trophy itself.
     */
    private Position inFront(Gallery museum, Cell cell) {
        Position trophy = cell.anchor(AnchorType.TROPHY).orElseThrow().at();
        // Two-block offsets are tried before one-block ones, in the order south, north, east, west
        // for each distance.
        int[][] sides = {{0, 2}, {0, -2}, {2, 0}, {-2, 0}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        Position fallback = null;
        for (int[] side : sides) {
            // Try the trophy's own level, then up to two blocks below.
            for (int dy = 0; dy >= -2; dy--) {
                Position spot = Position.of(trophy.dimension(),
                        trophy.blockX() + side[0], trophy.blockY() + dy, trophy.blockZ() + side[1]);
                if (!museum.contains(spot)) {
                    continue;
                }
                // The blocks are read only for a spot inside the museum.
                Position facing = new Position(spot.dimension(), spot.blockX(), spot.blockY(), spot.blockZ(),
                        yaw(side[0], side[1]), 0);
                // Only the first spot inside the museum is kept as the fallback, even when it
                // cannot be stood on.
                fallback = fallback == null ? facing : fallback;
                // A spot is good when it and the block above are passable and the block below is
                // solid.
                if (!platform.world().block(spot).passable()
                        || !platform.world().block(Position.of(
                        spot.dimension(), spot.blockX(), spot.blockY() + 1, spot.blockZ())).passable()
                        || !platform.world().block(Position.of(
                        spot.dimension(), spot.blockX(), spot.blockY() - 1, spot.blockZ())).solid()) {
                    continue;
                }
                return facing;
            }
        }
        return fallback == null ? trophy : fallback;
    }

    /**
     * Returns a yaw that looks from the offset spot back toward the trophy, as Minecraft measures
     * yaw. Example: a spot south of the trophy (dz > 0) gets 180, which faces negative z.
     */
    private static float yaw(int dx, int dz) {
        if (dz != 0) {
            return dz > 0 ? 180 : 0;
        }
        return dx > 0 ? 90 : -90;
    }

    /**
     * Tour link ids carry the museum's prefix, so a tour only ever touches its own links.
     */
    private static String tourId(Gallery museum, int n, String way) {
        return tourPrefix(museum) + n + "-" + way;
    }

    /**
     * An id longer than 18 characters is cut to 9 characters plus its hash.
     */
    private static String tourPrefix(Gallery museum) {
        String id = museum.id();
        if (id.length() > 18) {
            // Example: a 20-character id keeps its first 9 characters plus 8 hex digits of its
            // hash, making 17.
            id = id.substring(0, 9) + String.format(Locale.ROOT, "%08x", id.hashCode());
        }
        return "tour-" + id + "-";
    }

    /**
     * The prefix followed by a stop number and direction.
     */
    private static boolean isTour(Gallery museum, String link) {
        String prefix = tourPrefix(museum);
        // The pattern test keeps another museum's links from matching. Example: if this museum is
        // a, a link tour-a-b-1-on starts with tour-a- but leaves b-1-on, which fails the pattern.
        return link.startsWith(prefix) && TOUR_STOP.matcher(link.substring(prefix.length())).matches();
    }

    private static final Pattern TOUR_STOP = Pattern.compile("\\d+-(on|back)");

    /**
     * The hall with only this museum's tour taken off.
     */
    private HallLayout withoutTour(Gallery museum) {
        // Each withoutLink returns the layout the next step builds on. The ids come from a copy of
        // the key set of the layout read at the start.
        HallLayout layout = hall.layout();
        for (String id : List.copyOf(layout.links().keySet())) {
            if (isTour(museum, id)) {
                layout = layout.withoutLink(id);
            }
        }
        return layout;
    }

    /**
     * A new cell must lie inside the museum's bounds and overlap no other cell.
     */
    private boolean fits(CommandSource source, Gallery museum, Cell cell) {
        // Checks run in order: the museum has bounds, the cell lies inside them, and no existing
        // cell overlaps it. Only the first overlapping cell is named in the reply. Callers always
        // give the cell bounds, so orElseThrow does not fail for them.
        if (museum.bounds().isEmpty()) {
            source.reply(messages().get("hof.museum.no-bounds", "museum", museum.id()));
            return false;
        }
        if (!museum.bounds().get().contains(cell.bounds().orElseThrow())) {
            source.reply(messages().get("hof.museum.outside", "museum", museum.id()));
            return false;
        }
        Optional<Cell> over = museum.cells().stream()
                .filter(c -> c.bounds().map(b -> b.overlaps(cell.bounds().orElseThrow())).orElse(false))
                .findFirst();
        if (over.isPresent()) {
            source.reply(messages().get("hof.cell.overlaps", "cell", museum.id() + ":" + cell.id(),
                    "other", museum.id() + ":" + over.get().id()));
            return false;
        }
        return true;
    }

    /**
     * Where the trophy goes: a typed position as is, otherwise the block above the
     * one the player looks at.
     */
    private Optional<Position> top(CommandSource source, Arguments arguments, Gallery museum) {
        // A looked-at block is the surface, so the trophy goes one block above it; a typed
        // position is taken as the trophy's own block.
        boolean typed = arguments.optionalString("at").filter(a -> !a.isBlank()).isPresent();
        return block(source, arguments, museum)
                .map(b -> typed ? b : Position.of(b.dimension(), b.blockX(), b.blockY() + 1, b.blockZ()));
    }

    private Optional<Position> block(CommandSource source, Arguments arguments, Gallery museum) {
        // Stops with no position when edits.held reports the museum held.
        if (edits.held(source, museum)) {
            return Optional.empty();
        }
        Optional<String> typed = arguments.optionalString("at").filter(a -> !a.isBlank());
        if (typed.isEmpty()) {
            // With no typed position, only a player source can supply one, by the block targeted
            // within REACH; any other source gets the look reply.
            Optional<Position> looked = source.player()
                    .flatMap(p -> platform.players().targetBlock(p, REACH));
            if (looked.isEmpty()) {
                source.reply(messages().get("hof.museum.look"));
            }
            return looked;
        }
        // The typed text is read against the player's position when there is a player, with the
        // museum's dimension as the default.
        Positions.Read read = Positions.typed(typed.get(),
                source.player().map(p -> platform.players().position(p)), museum.dimension(), 0);
        if (read instanceof Positions.Read.Block found) {
            return Optional.of(found.block());
        }
        // Any result other than a block replies with the failure's message key.
        source.reply(messages().get(((Positions.Read.Failed) read).messageKey()));
        return Optional.empty();
    }

    /**
     * {@code p1}, {@code p2}…: the lowest free number after the prefix.
     */
    private static String nextId(Gallery museum, String prefix) {
        // Example: with p1 and p3 present, the search stops at p2, so gaps are filled before
        // higher numbers are used.
        int i = 1;
        while (!museum.cell(prefix + i).isEmpty()) {
            i++;
        }
        return prefix + i;
    }

    /**
     * The id itself while it is free, otherwise the id with the lowest free number appended.
     */
    private static String freeId(Gallery museum, String id) {
        // Example: with egg-s3 taken, the id becomes egg-s3-1, or the next free number after it.
        return museum.cell(id).isEmpty() ? id : nextId(museum, id + "-");
    }

    private void draw(HallService.CellRef ref) {
        reconciler.reconcile(ref);
    }

    /**
     * Removes the displays tagged for this cell within its bounds.
     */
    private void clear(Gallery museum, Cell cell) {
        // The cell must have bounds; boards always get them when they are placed.
        Bounds bounds = cell.bounds().orElseThrow();
        platform.displays().removeTagged(bounds.min(), bounds.max(),
                museum.id() + "/" + cell.id() + "/");
    }

    private Optional<Gallery> museum(CommandSource source, Arguments arguments) {
        var found = gallery(source, arguments.string("museum"));
        // A missing gallery has already replied inside gallery(); a gallery of another kind is
        // turned away with its own reply.
        if (found.isPresent() && found.get().kind() != Gallery.Kind.MUSEUM) {
            source.reply(messages().get("hof.museum.not-museum", "gallery", found.get().id()));
            return Optional.empty();
        }
        return found;
    }

    private Optional<Gallery> gallery(CommandSource source, String id) {
        var found = hall.gallery(id);
        if (found.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
        }
        return found;
    }

    /**
     * Messages are read from the config on every call, not cached here.
     */
    private Messages messages() {
        return config.get().messages();
    }
}
