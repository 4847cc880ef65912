/*
 * Holds the checks and save handling shared by the cell and gallery editing commands: a stamp-hold
 * guard, bounds changes for galleries and cells, adding and removing anchors, and a redefine that
 * trims anchors instead of refusing. Each edit builds a new gallery value holding the change,
 * starts hall.save with it, and passes the resulting future to saved. saved registers the future
 * for undo and replies only when the future completes, on the global scheduler. Follow-ups such as
 * wall warnings, hints and the undo offer run only after a successful save. Small helpers build
 * the x, y and z placeholder arrays used in replies.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

/** The save plumbing and checks every cell-editing command passes through. */
public final class CellEdits {
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    /**
     * Empty until bindHelp runs, so hints are skipped without error before then.
     */
    private Optional<CommandHelp> help = Optional.empty();

    public CellEdits(Platform platform, ConfigHolder config, HallService hall) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
    }

    /** Binds the help used for post-action hints; set after construction. */
    public void bindHelp(CommandHelp next) {
        help = Optional.of(next);
    }

    void hint(CommandSource source, String key, String... placeholders) {
        help.ifPresent(h -> h.after(source, key, placeholders));
    }

    /** Refuses the edit while the gallery's id is held for a stamp. */
    public boolean held(CommandSource source, Gallery gallery) {
        // Returns true only after sending the refusal, so callers just stop.
        if (!hall.heldForStamp(gallery.id())) return false;
        source.reply(messages().get("hof.stamp.held", "gallery", gallery.id()));
        return true;
    }

    /**
     * Resizes a gallery — refused when it would overlap another gallery or the hub, or leave any
     * cell outside the new bounds.
     */
    public void galleryBounds(CommandSource source, Gallery gallery, Bounds bounds) {
        if (held(source, gallery)) return;
        // Every other gallery is compared by id. A gallery without bounds never counts as
        // overlapping.
        for (var other : hall.galleries()) {
            if (!other.id().equals(gallery.id())
                    && other.bounds().map(b -> b.overlaps(bounds)).orElse(false)) {
                source.reply(messages().get("hof.gallery.overlaps",
                        "gallery", gallery.id(), "other", other.id()));
                return;
            }
        }
        // A gallery must not overlap the hub.
        if (hall.layout().hub().map(h -> h.overlaps(bounds)).orElse(false)) {
            source.reply(messages().get("hof.gallery.overlaps",
                    "gallery", gallery.id(), "other", "the hub"));
            return;
        }
        // Cells without bounds are ignored; the first cell not contained refuses the resize and is
        // named in the reply.
        for (var cell : gallery.cells()) {
            if (cell.bounds().isPresent() && !bounds.contains(cell.bounds().get())) {
                source.reply(messages().get("hof.gallery.cells-outside",
                        "gallery", gallery.id(), "cell", cell.id()));
                return;
            }
        }
        // The hint runs only when the save succeeds.
        saved(source, hall.save(gallery.withBounds(bounds)),
                messages().get("hof.gallery.bounds", "gallery", gallery.id(),
                        "from", corner(bounds.min()), "to", corner(bounds.max())),
                () -> hint(source, "hof.gallery.bounds", "gallery", gallery.id()));
    }

    /**
     * Resizes a cell: the footprint must fit inside its gallery, overlap no sibling cell, and
     * still hold every anchor of the cell.
     */
    public boolean cellBounds(CommandSource source, HallService.CellRef ref, Bounds bounds) {
        var gallery = ref.gallery();
        if (held(source, gallery)) return false;
        // A gallery with no footprint has nothing for a cell to sit inside.
        if (gallery.bounds().isEmpty() || !gallery.bounds().get().contains(bounds)) {
            source.reply(messages().get("hof.cell.outside-gallery",
                    "cell", ref.key(), "gallery", gallery.id()));
            return false;
        }
        // The cell being resized is skipped by id, so its old footprint never blocks its new one.
        for (var other : gallery.cells()) {
            if (other.id().equals(ref.cell().id())) continue;
            if (other.bounds().map(b -> b.overlaps(bounds)).orElse(false)) {
                source.reply(messages().get("hof.cell.overlaps",
                        "cell", ref.key(), "other", gallery.id() + ":" + other.id()));
                return false;
            }
        }
        // Anchors are kept as they are, so a resize that would strand one is refused.
        for (var anchor : ref.cell().anchors()) {
            // The first anchor that does not fit refuses the resize, and the reply names its type
            // and block.
            if (GalleryRules.fits(bounds, anchor)) continue;
            source.reply(messages().get("hof.cell.anchors-outside",
                    with(place("cell", ref.key(), anchor.at()), "type", anchor.type().id())));
            return false;
        }
        // The wall check runs only after a successful save, and against the new bounds.
        saved(source, hall.save(gallery.withCell(ref.cell().withBounds(bounds))),
                messages().get("hof.cell.bounds", "cell", ref.key(),
                        "from", corner(bounds.min()), "to", corner(bounds.max())),
                () -> warnWalls(source, ref.key(), bounds));
        return true;
    }

    /** Warns when {@link CellWalls} reports two or more faces for the bounds. */
    void warnWalls(CommandSource source, String cell, Bounds bounds) {
        var missing = hall.walls().walls(bounds);
        // A single missing face is tolerated; the warning starts at two.
        if (missing.size() >= 2) {
            source.reply(messages().get("hof.cell.walls",
                    "cell", cell, "faces", CellWalls.names(missing)));
        }
    }

    /**
     * Records an anchor. The fit and the structural check run before the save, so an anchor that
     * does not fit or breaks the gallery is refused with the reason.
     */
    public void anchor(CommandSource source, HallService.CellRef ref, Anchor anchor) {
        // An anchor cannot be checked for fit without cell bounds.
        if (ref.cell().bounds().isEmpty()) {
            source.reply(messages().get("hof.cell.anchor-no-bounds", "cell", ref.key()));
            return;
        }
        if (!GalleryRules.fits(ref.cell().bounds().get(), anchor)) {
            // Gate anchors get their own outside message; every other type shares one.
            source.reply(messages().get(anchor.type() == AnchorType.GATE
                            ? "hof.cell.gate-outside" : "hof.cell.anchor-outside",
                    "cell", ref.key()));
            return;
        }
        var next = ref.cell().withAnchor(anchor);
        var gallery = ref.gallery().withCell(next);
        // With a gate present, refuse an anchor that introduces a new structural problem.
        var before = GalleryRules.check(ref.gallery());
        // Problems already present before the change are filtered out, so an old fault never
        // blocks a new anchor. If the updated cell has no gate, no check runs at all.
        var broken = next.gate().isEmpty() ? Optional.<GalleryRules.Problem>empty()
                : GalleryRules.check(gallery).stream()
                        .filter(problem -> !before.contains(problem)).findFirst();
        if (broken.isPresent()) {
            source.reply(messages().get("hof.cell.breaks", "problem", broken.get().message()));
            return;
        }
        // The save starts before the reply is chosen; each branch below passes the same future to
        // saved.
        var saved = hall.save(gallery);
        // An egg anchor names its own season.
        var egg = anchor.egg();
        if (egg.isPresent()) {
            saved(source, saved, messages().get("hof.wand.egg-added",
                    with(place("cell", ref.key(), anchor.at()),
                            "season", Integer.toString(egg.getAsInt()))));
            return;
        }
        var name = anchor.type().id();
        // Chooses the article by the first letter of the type id: a lowercase a, e, i, o or u
        // picks the anchor-an message, and any other letter picks the plain one.
        var key = "aeiou".indexOf(name.charAt(0)) >= 0
                ? "hof.cell.anchor-an" : "hof.cell.anchor";
        saved(source, saved, messages().get(key, with(place("cell", ref.key(), anchor.at()), "type", name)));
    }

    /** Removes every anchor stamped on {@code block}. Reports whether it found anything. */
    public boolean removeAt(CommandSource source, HallService.CellRef ref, Position block) {
        // removed lists each type id once, in the order found: two anchors of one type on the
        // block give one name, and two types are joined as "first and second".
        List<Anchor> kept = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (var anchor : ref.cell().anchors()) {
            if (anchor.isAt(block)) {
                if (!removed.contains(anchor.type().id())) removed.add(anchor.type().id());
            } else {
                kept.add(anchor);
            }
        }
        // Nothing on the block means nothing is saved and false is returned.
        if (removed.isEmpty()) return false;
        saved(source, hall.save(ref.gallery().withCell(ref.cell().withAnchors(kept))),
                messages().get("hof.wand.removed",
                        with(place("cell", ref.key(), block), "type", String.join(" and ", removed))));
        return true;
    }

    void saved(CommandSource source, CompletableFuture<Void> save, Message message) {
        saved(source, save, message, () -> {});
    }

    /**
     * Resets a cell's footprint to {@code bounds}, dropping anchors that fall outside. Unlike
     * {@link #cellBounds}, it does not refuse over stranded anchors; the dropped ones are reported.
     */
    public boolean redefine(CommandSource source, HallService.CellRef ref, Bounds bounds) {
        var gallery = ref.gallery();
        if (held(source, gallery)) return false;
        // Redefining may discard anchors, but not the gallery fit or sibling separation.
        if (gallery.bounds().isPresent() && !gallery.bounds().get().contains(bounds)) {
            source.reply(messages().get("hof.cell.outside-gallery",
                    "cell", ref.key(), "gallery", gallery.id()));
            return false;
        }
        for (var other : gallery.cells()) {
            if (!other.id().equals(ref.cell().id())
                    && other.bounds().map(b -> b.overlaps(bounds)).orElse(false)) {
                source.reply(messages().get("hof.cell.overlaps",
                        "cell", ref.key(), "other", gallery.id() + ":" + other.id()));
                return false;
            }
        }
        List<Anchor> kept = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        for (var anchor : ref.cell().anchors()) {
            if (GalleryRules.fits(bounds, anchor)) kept.add(anchor);
            else dropped.add(anchor.type().id() + " at " + corner(anchor.at()));
        }
        // The cell is rebuilt with the new bounds and only the kept anchors.
        var cell = ref.cell();
        // Built through the constructor with every other field copied from the old cell, so a
        // field added to Cell must be passed here too.
        var next = new Cell(cell.id(), Optional.of(bounds), kept, cell.owners(),
                cell.imported(), cell.pose(), cell.gateShut(), cell.placeholder(), cell.card(), cell.board());
        var updated = gallery.withCell(next);
        saved(source, hall.save(updated),
                messages().get("hof.cell.bounds", "cell", ref.key(),
                        "from", corner(bounds.min()), "to", corner(bounds.max())),
                () -> {
                    // Dropped anchors are reported only after the save succeeds, and the undo
                    // offer always follows.
                    if (!dropped.isEmpty()) {
                        source.reply(messages().get("hof.cell.redefined-dropped",
                                "anchors", String.join(", ", dropped)));
                    }
                    source.reply(messages().get("hof.undo.offer"));
                });
        return true;
    }

    /** Acknowledges only after {@code save} answers, and never hides a failure behind an ack. */
    void saved(CommandSource source, CompletableFuture<Void> save, Message message, Runnable then) {
        // Registered for undo before the outcome is known, and for failed saves as well.
        hall.claimUndo(source, save);
        // Both outcomes reply on the global scheduler; then only runs after the success message.
        save.whenComplete((done, failure) -> platform.scheduler().runGlobal(() -> {
            if (failure == null) {
                source.reply(message);
                then.run();
            } else {
                source.reply(messages().get("hof.save-failed",
                        "error", String.valueOf(failure.getMessage())));
            }
        }));
    }

    /** A block position as "x, y, z", for the save echo. */
    static String corner(Position at) {
        // For a block at 10, 64, -3 this gives "10, 64, -3".
        return at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
    }

    /** Placeholders for a block: the given key and value, then x, y and z. */
    static String[] place(String key, String value, Position at) {
        // Always eight entries: the given pair, then x, y and z, each followed by its value.
        return new String[] {key, value,
                "x", Integer.toString(at.blockX()),
                "y", Integer.toString(at.blockY()),
                "z", Integer.toString(at.blockZ())};
    }

    static String[] with(String[] placeholders, String key, String value) {
        // Adds one key and value pair to the end; for example, with(place(...), "type", id) gives
        // ten entries.
        var all = new String[placeholders.length + 2];
        System.arraycopy(placeholders, 0, all, 0, placeholders.length);
        all[placeholders.length] = key;
        all[placeholders.length + 1] = value;
        return all;
    }

    /** Read from the current config on every call. */
    private Messages messages() {
        return config.get().messages();
    }

}
