/*
 * Plans and places a row of gallery cells through the {@code /hof cell row} command tree. {@code
 * row} parses the options, works out each box from a base selection, and skips boxes that match an
 * existing cell. It refuses the row if a box falls outside the gallery or overlaps a cell, and
 * otherwise names each new cell and copies template anchors into it. It then checks the whole
 * result with {@code GalleryRules} and stores it in {@code waiting` for that player. {@code
 * previews} draws the stored plan until it expires, {@code confirm} takes it out, checks it again
 * against the current gallery and hands it to {@code CellEdits}, and {@code cancel} drops it.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** {@code /hof cell row}: lay out several cells in one go.
 *
 *  <p>Boxes are laid along the corridor, optionally with a gap ({@code --wall}) and a mirrored
 *  row on the far side ({@code --across}). The whole row is checked against the gallery rules
 *  and refused if any cell breaks them.
 *
 *  <p>Nothing is written until {@code confirm}; until then the planned cells are shown as
 *  previews for one minute. */
public final class CellRows {
    /** How long a planned row waits for {@code confirm}. */
    static final Duration PREVIEW = Duration.ofSeconds(60);

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;
    private final Wand wand;
    private final Clock clock;
    private final CommandHelp help;
    /** Pending rows, one per player. */
    private final Map<PlayerId, Row> waiting = new HashMap<>();

    private record Row(String gallery, List<Cell> cells, Instant expires) {}

    public CellRows(
            Platform platform,
            ConfigHolder config,
            HallService hall,
            CellEdits edits,
            Wand wand,
            Clock clock,
            CommandHelp help) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
        this.wand = wand;
        this.clock = clock;
        this.help = help;
    }

    public CommandNode root() {
        return CommandNode.literal("hof")
                .then(CommandNode.literal("cell")
                        .permission("seasons.admin.hof")
                        .then(CommandNode.literal("row")
                                .then(CommandNode.literal("confirm").executes(this::confirm))
                                .then(CommandNode.literal("cancel").executes(this::cancel))
                                .then(CommandNode.argument("gallery", ArgumentType.word())
                                        .then(CommandNode.argument("count", ArgumentType.integer(1, 64))
                                                .executes(this::row)
                                                .then(CommandNode.argument("options", ArgumentType.greedy())
                                                        .suggests((s, t) -> rowWords(t))
                                                        .executes(this::row))))))
                .build();
    }

    private static final List<String> DIRECTIONS = List.of("+x", "-x", "+z", "-z");

    /** Suggestions for the options word: directions after {@code --along} or {@code --across},
     *  otherwise the option names. */
    private static List<String> rowWords(String typed) {
        List<String> words = Words.of(typed);
        // A partially typed last word is not yet complete, so look at the word before it.
        String last =
                words.isEmpty() || typed.endsWith(" ") ? "" : words.getLast();

        // Counts the words that are finished. For "--along " the last word is empty, so done is 1
        // and before is "--along", which gives directions. For "--along +" the last word is "+",
        // so done is still 1 and the same directions are offered.
        int done = words.size() - (last.isEmpty() ? 0 : 1);
        String before = done > 0 ? words.get(done - 1) : "";

        if (before.equals("--along") || before.equals("--across")) {
            return DIRECTIONS;
        }
        return List.of("--along", "--wall", "--across", "--like", "--from");
    }

    /** Outlines of this player's pending cells while the preview window is open; empty once it
     *  has closed. */
    public List<Displays.Outline> previews(PlayerId player) {
        Row row = waiting.get(player);
        if (row == null) {
            return List.of();
        }

        // A row counts as closed from the moment it expires. Expired rows are removed only here
        // and in {@code confirm}.
        if (!clock.instant().isBefore(row.expires())) {
            waiting.remove(player);
            return List.of();
        }

        List<Displays.Outline> boxes = new ArrayList<>();
        // A cell without bounds is drawn as nothing, and each outline carries its cell id.
        for (Cell cell : row.cells()) {
            cell.bounds()
                    .ifPresent(b -> boxes.add(new Displays.Outline(
                            b.min(), b.max(), "preview", Optional.of(cell.id()))));
        }

        return boxes;
    }

    void row(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }

        PlayerId player = source.player().get();
        String id = arguments.string("gallery");
        Optional<Gallery> found = hall.gallery(id);
        if (found.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
            return;
        }

        Gallery gallery = found.get();
        int count = arguments.integer("count");
        Optional<String> along = Optional.empty();
        // The default gap is one block between cells. {@code width} is only read when {@code
        // --across} is given.
        int wall = 1;
        Optional<String> across = Optional.empty();
        int width = 0;
        Optional<Cell> like = Optional.empty();
        // The wand selection is the base box unless {@code --from} replaces it.
        Optional<Bounds> from = wand.selection(player);

        List<String> words = Words.of(arguments.optionalString("options").orElse(""));
        try {
            for (int i = 0; i < words.size(); i++) {
                switch (words.get(i)) {
                    // {@code ++i} consumes the value word. A missing value throws {@code
                    // IndexOutOfBoundsException}, and a bad number throws {@code
                    // NumberFormatException}, which is an {@code IllegalArgumentException}. Both
                    // end in the usage reply below.
                    case "--along" -> along = Optional.of(direction(words.get(++i)));
                    case "--wall" -> {
                        wall = Integer.parseInt(words.get(++i));
                        // Zero lays the cells with no gap between them.
                        if (wall < 0 || wall > 4) {
                            throw new IllegalArgumentException();
                        }
                    }
                    case "--across" -> {
                        across = Optional.of(direction(words.get(++i)));
                        width = Integer.parseInt(words.get(++i));
                        if (width < 1 || width > 64) {
                            throw new IllegalArgumentException();
                        }
                    }
                    case "--like" -> {
                        String cell = words.get(++i);
                        // Accepts "cell" or "gallery:cell". Anything before the colon is dropped,
                        // and the lookup is always in the gallery being edited.
                        like = gallery.cell(cell.contains(":") ? cell.substring(cell.indexOf(':') + 1) : cell);
                        if (like.isEmpty()) {
                            source.reply(
                                    messages().get("hof.no-cell", "cell", gallery.id() + ":" + cell));
                            return;
                        }
                    }
                    case "--from" -> {
                        // Six integers go to {@code Bounds.between} in the order typed, in the
                        // gallery's dimension.
                        int[] c = new int[6];
                        for (int k = 0; k < 6; k++) {
                            c[k] = Integer.parseInt(words.get(++i));
                        }
                        from = Optional.of(Bounds.between(gallery.dimension(), c[0], c[1], c[2], c[3], c[4], c[5]));
                    }
                    default -> {
                        throw new IllegalArgumentException();
                    }
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // Missing or malformed option values: show the usage.
            source.reply(messages().get("hof.row.usage"));
            return;
        }

        if (from.isEmpty()) {
            source.reply(messages().get("hof.row.no-selection"));
            return;
        }

        Bounds base = from.get();
        // Away from the hub unless a direction was given.
        String axis = along.orElseGet(() -> awayFromHub(gallery));

        // A far row on the same axis as the corridor would run through the near row.
        if (across.isPresent() && across.get().charAt(1) == axis.charAt(1)) {
            source.reply(messages().get("hof.row.same-axis"));
            return;
        }

        // Walk the corridor, and lay the mirrored far-side box after each near one when asked.
        List<Bounds> boxes = new ArrayList<>();
        // Parallel to {@code boxes}, index for index. It tells the anchor copy which boxes are
        // mirrored far-side cells.
        List<Boolean> far = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // For example, a base spanning x 0..4 (length 5) with wall 1 along +x gives offsets 0,
            // 6 and 12. That makes boxes 0..4, 6..10 and 12..16, with one free block between each.
            // The far box moves by the base's length on the across axis plus {@code width}.
            Bounds near = shift(base, axis, i * (length(base, axis) + wall));
            boxes.add(near);
            far.add(false);
            if (across.isPresent()) {
                boxes.add(shift(near, across.get(), length(base, across.get()) + width));
                far.add(true);
            }
        }

        List<Cell> planned = new ArrayList<>();
        // Starts with every existing id and grows as cells are planned, so no two new cells get
        // the same id.
        List<String> taken = new ArrayList<>(gallery.cells().stream().map(Cell::id).toList());
        for (int i = 0; i < boxes.size(); i++) {
            Bounds box = boxes.get(i);
            // Cells are matched by equal bounds only. Such a box gets no new id and no checks.
            Optional<Cell> same = gallery.cells().stream()
                    .filter(c -> c.bounds().equals(Optional.of(box)))
                    .findFirst();
            // A cell with exactly these bounds already exists, so re-running a row skips it.
            if (same.isPresent()) {
                continue;
            }

            // Within the gallery's own bounds.
            if (gallery.bounds().isEmpty()
                    || !gallery.bounds().get().contains(box)) {
                source.reply(messages().get(
                        "hof.row.outside",
                        "from",
                        CellEdits.corner(box.min()),
                        "to",
                        CellEdits.corner(box.max()),
                        "gallery",
                        gallery.id()));
                return;
            }

            // Overlap is checked only against cells already in the gallery. Planned boxes meet
            // each other only in the {@code GalleryRules} check below.
            for (Cell other : gallery.cells()) {
                if (other.bounds().map(b -> b.overlaps(box)).orElse(false)) {
                    source.reply(messages().get(
                            "hof.row.overlaps",
                            "from",
                            CellEdits.corner(box.min()),
                            "to",
                            CellEdits.corner(box.max()),
                            "cell",
                            gallery.id() + ":" + other.id()));
                    return;
                }
            }

            // For example, with c1, c2 and c4 taken, this gives c3. Once c3 is recorded, the next
            // call gives c5.
            String cellId = next(taken);
            taken.add(cellId);
            List<Anchor> anchors = new ArrayList<>();
            // A template cell without bounds gives the new cell no anchors.
            if (like.isPresent() && like.get().bounds().isPresent()) {
                // Copy the template cell's anchors into the new cell.
                Bounds origin = like.get().bounds().get();
                for (Anchor anchor : like.get().anchors()) {
                    // Mirroring is applied only to far-side boxes.
                    anchors.add(copy(anchor, origin, box, far.get(i) ? across : Optional.empty()));
                }
            }

            planned.add(Cell.create(cellId).withBounds(box).withAnchors(anchors));
        }

        if (planned.isEmpty()) {
            source.reply(messages().get("hof.row.nothing"));
            return;
        }

        // Refuse the whole row if the gallery with all its cells breaks a rule, and say which.
        Gallery next = gallery;
        for (Cell cell : planned) {
            next = next.withCell(cell);
        }

        List<GalleryRules.Problem> problems = GalleryRules.check(next);
        if (!problems.isEmpty()) {
            // Only the first problem is reported.
            source.reply(messages().get(
                    "hof.fix.breaks",
                    "path",
                    problems.getFirst().path(),
                    "problem",
                    problems.getFirst().message()));
            return;
        }

        // Replaces any earlier plan by the same player, and the window restarts at sixty seconds.
        waiting.put(player, new Row(gallery.id(), planned, clock.instant().plus(PREVIEW)));
        source.reply(messages().get(
                planned.size() == 1 ? "hof.row.preview-one" : "hof.row.preview",
                "count",
                Integer.toString(planned.size()),
                "gallery",
                gallery.id(),
                "cells",
                span(planned)));
    }

    void confirm(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = source.player();
        // Removes the plan before testing expiry, so an expired plan is also used up. A source
        // with no player never has a plan.
        Row row = player.map(waiting::remove).orElse(null);
        if (row == null || !clock.instant().isBefore(row.expires())) {
            source.reply(messages().get("hof.row.none"));
            return;
        }

        Optional<Gallery> found = hall.gallery(row.gallery());
        if (found.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", row.gallery()));
            return;
        }

        Gallery next = found.get();
        // Re-check against the gallery as it stands: it may have changed since the preview.
        for (Cell cell : row.cells()) {
            // A planned cell conflicts if its id now exists or its box overlaps any cell in the
            // current gallery. {@code orElseThrow} relies on {@code row} having given every
            // planned cell bounds.
            boolean taken = next.cell(cell.id()).isPresent()
                    || next.cells().stream()
                            .anyMatch(c -> c.bounds()
                                    .map(b -> b.overlaps(cell.bounds().orElseThrow()))
                                    .orElse(false));
            if (taken) {
                source.reply(messages().get("hof.row.changed", "gallery", row.gallery()));
                return;
            }

            // Later cells in the row are checked against a gallery that already holds the earlier
            // ones.
            next = next.withCell(cell);
        }

        // When {@code held} returns true, this method stops without saving.
        if (edits.held(source, next)) {
            return;
        }

        Gallery written = next;
        // Passes the save result, the success message and a follow-up to {@code saved}. The
        // follow-up records the audit entry, offers undo and shows the next help step.
        edits.saved(
                source,
                hall.save(written),
                messages()
                        .get(
                                "hof.row.added",
                                "count",
                                Integer.toString(row.cells().size()),
                                "gallery",
                                row.gallery(),
                                "cells",
                                span(row.cells())),
                () -> {
                    hall.audited(actor(source), "cell-row", row.gallery(), span(row.cells()));
                    source.reply(messages().get("hof.undo.offer"));
                    help.after(source, "hof.cell.row", "gallery", row.gallery());
                });
    }

    void cancel(CommandSource source, Arguments arguments) {
        // Replies "cancelled" even if nothing was pending.
        source.player().ifPresent(waiting::remove);
        source.reply(messages().get("hof.row.cancelled"));
    }

    private static String span(List<Cell> cells) {
        return cells.size() == 1
                ? cells.getFirst().id()
                : cells.getFirst().id() + " to " + cells.getLast().id();
    }

    /** Moves a template anchor into another cell, keeping its offset from the cell's corner.
     *
     *  <p>For a far-side cell the position and facing are mirrored along the axis of
     *  {@code reflectedAcross}. */
    private static Anchor copy(Anchor anchor, Bounds from, Bounds to, Optional<String> reflectedAcross) {
        Position at = anchor.at();
        // Keeps the offset from the min corner. For example, a template min x of 10, an anchor at
        // 12.5 and a target min x of 30 give 32.5.
        double x = to.minX() + (at.x() - from.minX());
        double y = to.minY() + (at.y() - from.minY());
        double z = to.minZ() + (at.z() - from.minZ());
        float yaw = at.yaw();
        if (reflectedAcross.isPresent()) {
            // Only the axis matters: the block is mirrored within the cell and the facing flipped.
            if (reflectedAcross.get().endsWith("x")) {
                // The block offset from the min corner becomes the same offset from the max
                // corner, and the fraction within the block is kept. For example, with from.minX
                // 10, anchor x 12.5 and to.maxX 34, the result is 34 - 2 + 0.5 = 32.5.
                x = to.maxX() - (at.blockX() - from.minX()) + (at.x() - at.blockX());
                yaw = Wand.facing(-yaw);
            } else {
                z = to.maxZ() - (at.blockZ() - from.minZ()) + (at.z() - at.blockZ());
                yaw = Wand.facing(180.0F - yaw);
            }
        }

        // Keeps the anchor's own dimension, not the target box's.
        Position to$ = new Position(at.dimension(), x, y, z, yaw, at.pitch());
        return new Anchor(anchor.type(), to$, anchor.page(), anchor.egg());
    }

    /** The direction along the gallery's longer side that points away from the hub; {@code +x}
     *  when the gallery has no bounds. */
    private String awayFromHub(Gallery gallery) {
        if (gallery.bounds().isEmpty()) {
            return "+x";
        }
        Bounds b = gallery.bounds().get();
        // Ties go to the x axis.
        boolean alongX = b.maxX() - b.minX() >= b.maxZ() - b.minZ();
        double centre =
                alongX ? (b.minX() + b.maxX()) / 2.0 : (b.minZ() + b.maxZ()) / 2.0;
        // With no hub, the value is set just below the centre, so the sign is "+". For example, a
        // gallery at x 0..20 has centre 10, and a hub at x -10..-2 has centre -6, giving "+x".
        double hub = hall.layout()
                .hub()
                .map(h -> alongX
                        ? (h.minX() + h.maxX()) / 2.0
                        : (h.minZ() + h.maxZ()) / 2.0)
                .orElse(centre - 1);
        String sign = centre >= hub ? "+" : "-";
        return sign + (alongX ? "x" : "z");
    }

    private static String direction(String word) {
        // A bad direction throws here and is caught in {@code row}, which shows the usage.
        if (!DIRECTIONS.contains(word)) {
            throw new IllegalArgumentException(word);
        }

        return word;
    }

    private static int length(Bounds b, String direction) {
        // Counts both ends of the block range, so x 0..4 has length 5.
        return direction.endsWith("x") ? b.maxX() - b.minX() + 1 : b.maxZ() - b.minZ() + 1;
    }

    private static Bounds shift(Bounds b, String direction, int by) {
        // For example, shifting by 6 along "-z" gives dz = -6 and dx = 0, and y stays the same.
        int signed = direction.startsWith("-") ? -by : by;
        int dx = direction.endsWith("x") ? signed : 0;
        int dz = direction.endsWith("z") ? signed : 0;
        return new Bounds(
                b.dimension(),
                b.minX() + dx,
                b.minY(),
                b.minZ() + dz,
                b.maxX() + dx,
                b.maxY(),
                b.maxZ() + dz);
    }

    /** Lowest free {@code cN} id. */
    private static String next(List<String> taken) {
        // Always ends, because {@code taken} is finite.
        for (int i = 1; ; i++) {
            String id = "c" + i;
            if (!taken.contains(id)) {
                return id;
            }
        }
    }

    private String actor(CommandSource source) {
        // Falls back to "console" when there is no player or the player is not found.
        return source.player()
                .flatMap(p -> platform.players().find(p))
                .map(PlayerRef::name)
                .orElse("console");
    }

    private Messages messages() {
        return config.get().messages();
    }
}
