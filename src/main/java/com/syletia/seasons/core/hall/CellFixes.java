/*
 * Implements the admin `/hof cell` repair commands: swap, move, rename and redefine. Each handler
 * resolves its cell through the hall, and swap, move and redefine then apply the owner refusal
 * unless `--force` is among the extra words. Swap, move and rename check the gallery hold through
 * `edits` and build an updated `Cell` and `Gallery` without changing the old ones. They then pass
 * the result to `save`, which validates it, writes it through the hall and hands `edits` a
 * callback that audits, offers an undo and reconciles the stored gallery. Redefine writes nothing
 * here; it hands the player and the cell to the wand.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The repair verbs: swap two cells, move one, rename one, and redefine one's frame.
 *
 * <p>Swap, move and redefine refuse imported cells and cells with an owner whose season is already
 * archived, unless {@code --force} is given. Every saving fix is also refused while the gallery is
 * held.
 */
public final class CellFixes {

    /** The flag that overrides the imported or archived-owner refusal. */
    private static final String FORCE = "--force";

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final PlayerStore players;
    /**
     * Serves two purposes: `held` is the gate before any save, and `saved` receives the write
     * result together with the follow-up callback.
     */
    private final CellEdits edits;
    private final Wand wand;
    private final Reconciler reconciler;

    public CellFixes(
            Platform platform,
            ConfigHolder config,
            HallService hall,
            PlayerStore players,
            CellEdits edits,
            Wand wand,
            Reconciler reconciler) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.players = players;
        this.edits = edits;
        this.wand = wand;
        this.reconciler = reconciler;
    }

    /** The {@code /hof cell} subtree. */
    public CommandNode root() {
        // Swap and redefine register `executes` both with and without the greedy options argument,
        // so `--force` is optional. Move has no separate options node; the flag rides inside its
        // greedy offset. Rename takes no flag because it never runs the owner refusal.
        return CommandNode.literal("hof")
                .then(CommandNode.literal("cell")
                        .permission("seasons.admin.hof")
                        .then(CommandNode.literal("swap")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .then(CommandNode.argument("other", ArgumentType.id())
                                                .executes(this::swap)
                                                .then(CommandNode.argument("options", ArgumentType.greedy())
                                                        .suggests((s, t) -> List.of(FORCE))
                                                        .executes(this::swap)))))
                        .then(CommandNode.literal("move")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .then(CommandNode.argument("offset", ArgumentType.greedy())
                                                .executes(this::move))))
                        .then(CommandNode.literal("rename")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .then(CommandNode.argument("id", ArgumentType.word())
                                                .executes(this::rename))))
                        .then(CommandNode.literal("redefine")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .executes(this::redefine)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, t) -> List.of(FORCE))
                                                .executes(this::redefine)))))
                .build();
    }

    /** Exchange two cells' bounds and anchors, keeping each one's owners. */
    void swap(CommandSource source, Arguments arguments) {
        Optional<HallService.CellRef> a = cell(source, arguments.string("cell"));
        // The second name is resolved only after the first is found, so a bad first name yields a
        // single error. Because `b` is empty whenever `a` is, the one check below covers both.
        Optional<HallService.CellRef> b = a.isEmpty() ? Optional.empty() : cell(source, arguments.string("other"));
        if (b.isEmpty()) {
            return;
        }
        // Both cells must share a gallery, since only `a`'s gallery is rebuilt and saved.
        if (!a.get().gallery().id().equals(b.get().gallery().id())) {
            source.reply(messages().get("hof.fix.other-gallery"));
            return;
        }
        // Ids are compared only after the gallery match, so equal ids here mean the same cell.
        if (a.get().cell().id().equals(b.get().cell().id())) {
            source.reply(messages().get("hof.fix.same"));
            return;
        }
        // A missing options argument becomes an empty word list, which never contains the flag.
        boolean force = Words.of(arguments.optionalString("options").orElse(""))
                .contains(FORCE);
        // The `||` stops at the first refused cell, so at most one refusal message is sent.
        if (!force && (refusedForOwner(source, a.get()) || refusedForOwner(source, b.get()))) {
            return;
        }

        Gallery gallery = a.get().gallery();
        if (edits.held(source, gallery)) {
            return;
        }
        Cell one = a.get().cell();
        Cell two = b.get().cell();
        // Both replacements are built from the unchanged originals `one` and `two`, so the second
        // `place` call is not reading an already swapped cell.
        Cell nextOne = place(one, two);
        Cell nextTwo = place(two, one);
        Gallery next = gallery.withCell(nextOne).withCell(nextTwo);
        // The audit target is both keys joined by a space, for example "a b".
        save(source, next, "hof.fix.swapped", "swap", a.get().key() + " " + b.get().key(),
                "cell", a.get().key(), "other", b.get().key());
    }

    /** Keep {@code cell}'s identity and owners but take {@code from}'s bounds and anchors. */
    private static Cell place(Cell cell, Cell from) {
        // Keeps the id, owners, imported flag, pose and gate state of `cell`, and takes only the
        // bounds and anchors of `from`.
        return new Cell(
                cell.id(),
                from.bounds(),
                from.anchors(),
                cell.owners(),
                cell.imported(),
                cell.pose(),
                cell.gateShut());
    }

    /** Shift a cell's bounds and anchors by a whole-block offset, leaving the frame shape alone. */
    void move(CommandSource source, Arguments arguments) {
        Optional<HallService.CellRef> found = cell(source, arguments.string("cell"));
        if (found.isEmpty()) {
            return;
        }
        // The flag is stripped off before the offset is read, so it may stand anywhere among the numbers.
        List<String> words = new ArrayList<>(Words.of(arguments.string("offset")));
        // `List.remove(Object)` drops only the first occurrence. With "1 2 3 --force --force",
        // four words remain and the offset is rejected.
        boolean force = words.remove(FORCE);
        int[] by = new int[3];
        try {
            // A wrong word count is turned into `NumberFormatException`, so miscounts, non-numbers
            // and values outside `int` range all get the same offset message. For example, "0 5
            // -2" gives `by = {0, 5, -2}`.
            if (words.size() != 3) {
                throw new NumberFormatException();
            }
            for (int i = 0; i < 3; i++) {
                by[i] = Integer.parseInt(words.get(i));
            }
        } catch (NumberFormatException e) {
            source.reply(messages().get("hof.fix.offset"));
            return;
        }

        HallService.CellRef ref = found.get();
        // A cell without bounds has nothing to move.
        if (ref.cell().bounds().isEmpty()) {
            source.reply(messages().get("hof.cell.anchor-no-bounds", "cell", ref.key()));
            return;
        }
        if (!force && refusedForOwner(source, ref)) {
            return;
        }

        Gallery gallery = ref.gallery();
        if (edits.held(source, gallery)) {
            return;
        }
        Bounds b = ref.cell().bounds().get();
        // Every min and max is shifted by the same amount, so the size is kept. A box with X from
        // 10 to 14, moved by 3, becomes 13 to 17.
        Bounds moved = new Bounds(
                b.dimension(),
                b.minX() + by[0],
                b.minY() + by[1],
                b.minZ() + by[2],
                b.maxX() + by[0],
                b.maxY() + by[1],
                b.maxZ() + by[2]);
        // The moved box must fit inside the gallery's bounds. A gallery with no bounds refuses
        // every move.
        if (gallery.bounds().isEmpty()
                || !gallery.bounds().get().contains(moved)) {
            source.reply(messages().get("hof.fix.outside", "cell", ref.key(), "gallery", gallery.id()));
            return;
        }

        // The anchors move with the frame, each by the same offset.
        List<Anchor> anchors = new ArrayList<>();
        for (Anchor anchor : ref.cell().anchors()) {
            Position at = anchor.at();
            // Only the coordinates shift; type, dimension, yaw, pitch, page and egg are copied
            // unchanged.
            anchors.add(new Anchor(
                    anchor.type(),
                    new Position(
                            at.dimension(), at.x() + by[0], at.y() + by[1], at.z() + by[2], at.yaw(), at.pitch()),
                    anchor.page(),
                    anchor.egg()));
        }
        Cell cell = ref.cell();
        Cell next = new Cell(
                cell.id(), Optional.of(moved), anchors, cell.owners(), cell.imported(), cell.pose(), cell.gateShut());
        // The `by` placeholder reads "0, 5, -2" for the example offset.
        save(source, gallery.withCell(next), "hof.fix.moved", "move", ref.key(),
                "cell", ref.key(), "by", by[0] + ", " + by[1] + ", " + by[2]);
    }

    /** Change a cell's identity while keeping everything that hangs off it. */
    void rename(CommandSource source, Arguments arguments) {
        Optional<HallService.CellRef> found = cell(source, arguments.string("cell"));
        if (found.isEmpty()) {
            return;
        }
        String id = arguments.string("id");
        HallService.CellRef ref = found.get();
        Gallery gallery = ref.gallery();

        // The id format is checked before the uniqueness test, so a malformed id never reaches the
        // lookup.
        if (!GalleryFiles.ID.matcher(id).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        // The new id must not already be taken in this gallery.
        if (gallery.cell(id).isPresent()) {
            // Renaming a cell to its current id also lands here, since the cell itself matches.
            source.reply(messages().get("hof.cell.exists", "cell", gallery.id() + ":" + id));
            return;
        }
        if (edits.held(source, gallery)) {
            return;
        }

        Cell cell = ref.cell();
        Cell renamed = new Cell(
                id, cell.bounds(), cell.anchors(), cell.owners(), cell.imported(), cell.pose(), cell.gateShut());
        List<Cell> cells = new ArrayList<>();
        // The list is rebuilt in its original order with the renamed cell in its old slot. The
        // match is on the old id, which the new id cannot equal at this point.
        for (Cell each : gallery.cells()) {
            cells.add(each.id().equals(cell.id()) ? renamed : each);
        }
        // Every gallery field other than the cell list is carried over unchanged.
        Gallery next = new Gallery(
                gallery.id(),
                gallery.kind(),
                gallery.season(),
                gallery.dimension(),
                gallery.bounds(),
                gallery.entry(),
                gallery.exits(),
                cells,
                gallery.settings(),
                gallery.launch());
        save(source, next, "hof.fix.renamed", "rename", ref.key(), "cell", ref.key(), "to", gallery.id() + ":" + id);
    }

    /** Start a player-only frame correction aimed at one cell. */
    void redefine(CommandSource source, Arguments arguments) {
        // The player check runs before resolution, so the console gets only the player-only reply.
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        Optional<HallService.CellRef> found = cell(source, arguments.string("cell"));
        if (found.isEmpty()) {
            return;
        }
        boolean force = Words.of(arguments.optionalString("options").orElse(""))
                .contains(FORCE);
        if (!force && refusedForOwner(source, found.get())) {
            return;
        }

        // There is no hold check and no save here; the wand session is left to apply any change.
        wand.redefine(source.player().get(), found.get());
        source.reply(messages().get("hof.fix.redefine", "cell", found.get().key()));
    }

    /**
     * Refuse when the cell is imported or any owner's record is archived through that owner's season.
     */
    private boolean refusedForOwner(CommandSource source, HallService.CellRef ref) {
        // The owner map links a season number to a player id. A cell is refused when it is
        // imported, or when an owner's record has `archivedThrough` at or beyond that owner's
        // season. With `archivedThrough` 4, an owner from season 3 is refused and one from season
        // 5 is not. An owner with no record is never refused.
        for (Map.Entry<Integer, PlayerId> owner : ref.cell().owners().entrySet()) {
            Optional<PlayerRecord> record = players.find(owner.getValue());
            // For an imported cell with owners, the first owner visited supplies the name and
            // season in the message.
            if (ref.cell().imported()
                    || record.map(r -> r.archivedThrough() >= owner.getKey()).orElse(false)) {
                source.reply(messages()
                        .get(
                                "hof.fix.archived",
                                "cell",
                                ref.key(),
                                "name",
                                name(owner.getValue()),
                                "season",
                                Integer.toString(owner.getKey())));
                return true;
            }
        }
        // An imported cell with no owners is still refused, with an empty name and the gallery's
        // season.
        if (ref.cell().imported()) {
            source.reply(messages().get("hof.fix.archived", "cell", ref.key(), "name", "",
                    "season", Integer.toString(ref.gallery().season())));
            return true;
        }
        return false;
    }

    /** Validate and write, then audit, offer an undo and reconcile the saved gallery. */
    private void save(
            CommandSource source, Gallery next, String key, String action, String target, String... placeholders) {
        // Rules are checked before anything is written, and only the first problem is reported.
        List<GalleryRules.Problem> problems = GalleryRules.check(next);
        if (!problems.isEmpty()) {
            GalleryRules.Problem first = problems.getFirst();
            source.reply(messages().get("hof.fix.breaks", "path", first.path(), "problem", first.message()));
            return;
        }
        // The hall's save result, the success message and a callback all go to `edits.saved`. The
        // callback audits as "cell-" plus the verb, offers an undo, then rereads the gallery by id
        // and reconciles it if it is present.
        edits.saved(source, hall.save(next), messages().get(key, placeholders), () -> {
            hall.audited(actor(source), "cell-" + action, target, "");
            source.reply(messages().get("hof.undo.offer"));
            hall.gallery(next.id()).ifPresent(g -> reconciler.reconcile(g));
        });
    }

    /** Resolve a cell, or say why not. */
    private Optional<HallService.CellRef> cell(CommandSource source, String name) {
        // The switch covers all three resolution results. The user's raw input is echoed back in
        // both failure messages.
        return switch (hall.resolve(name)) {
            case HallService.Resolved.Found found -> Optional.of(found.ref());
            case HallService.Resolved.NotFound ignored -> {
                source.reply(messages().get("hof.no-cell", "cell", name));
                yield Optional.empty();
            }
            case HallService.Resolved.Ambiguous ignored -> {
                source.reply(messages().get("hof.ambiguous-cell", "cell", name));
                yield Optional.empty();
            }
        };
    }

    /** A name for {@code id}: recorded, then known to the platform, then the raw id. */
    private String name(PlayerId id) {
        // Tries the stored last name first, then the platform's known name, and falls back to the
        // id's string form.
        return players
                .find(id)
                .map(PlayerRecord::lastName)
                .or(() -> platform.players().knownName(id))
                .orElse(id.toString());
    }

    private String actor(CommandSource source) {
        // Falls back to "console" both for non-player sources and for players the platform cannot
        // find.
        return source.player()
                .flatMap(p -> platform.players().find(p))
                .map(PlayerRef::name)
                .orElse("console");
    }

    private Messages messages() {
        // Messages are read through the config holder on each call rather than kept in a field.
        return config.get().messages();
    }
}
