/*
 * Coordinates cell layout, clear and undo requests between the world, the hall's stored galleries,
 * a serial disk writer and a journal. Each public operation first loads the chunks around the
 * cell. It then moves to the global scheduler, re-reads the cell, checks it, and either refuses or
 * hands a block-changing step to change(). Every change keeps three files in dir, id.nbt, id.yml
 * and id.properties, all named by one sortable id. changes() reads them back for undo, prune()
 * trims them, and recover() uses the id carried by an open journal entry to put a half-finished
 * change back. Any exception ends in a Refused result with the key failed.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Lays out, clears and undoes changes to a hall cell.
 *
 * <p>A cell is loaded first, and the layout comes either from a template in the
 * library or from the built-in plan; a template's markers become the cell's
 * anchors.
 *
 * <p>Every change that touches blocks is made durable before the world is
 * touched: the snapshot, a copy of the cell and a record are written, and a
 * journal entry is opened. Only then is the world changed, the cell's anchors
 * saved and the record marked done. A change left unfinished is put back by
 * {@link #recovery()}.
 *
 * <p>Undo restores the snapshot and the anchors stored with it, and refuses,
 * unless forced, when the cell has changed since the change was made.
 */
public final class CellLayouts {

    private static final Logger LOG = SeasonsLog.get();
    /** The block a cleared cell is filled with. */
    private static final String AIR = "minecraft:air";
    /** How many finished changes, across the whole hall, are kept for undo. */
    static final int KEEP = 64;

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final Journal journal;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final Path dir;
    private final Clock clock;
    // Empty when no template library is available; then only the built-in plan is used.
    private final Optional<TemplateLibrary> library;
    // Runs work on the platform's global scheduler.
    private final Executor serverThread;
    /**
     * Suffix source for nextId. Only its value modulo 1000 is used, so two ids made in the same
     * millisecond differ by this counter.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public CellLayouts(Platform platform, ConfigHolder config, HallService hall, Journal journal, SerialWriter writer,
            AuditLog audit, Path dir, Clock clock, Optional<TemplateLibrary> library) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.journal = journal;
        this.writer = writer;
        this.audit = audit;
        this.dir = dir;
        this.clock = clock;
        this.library = library;
        // Adapts the scheduler's runGlobal as an Executor, so every async stage given serverThread
        // does its world reads and writes there.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** What a caretaker gets back from a layout, a clear, or an undo. */
    public sealed interface Result {
        /**
         * Done carries the cell as it stood after the operation, or before it on a dry run,
         * together with the plan that was or would be carried out.
         */
        record Done(HallService.CellRef ref, DefaultLayout.Plan plan) implements Result {}
        /** The plan has nothing to do. */
        record Nothing(HallService.CellRef ref) implements Result {}
        /** Nothing can be done to it, and {@code key} in the locale says why. */
        record Refused(Optional<HallService.CellRef> ref, String key, List<String> placeholders) implements Result {}
    }

    /**
     * Placeholders come in name, value pairs, such as "cell" followed by the cell key. The ref is
     * always present here, unlike the Refused results that undo builds directly.
     */
    private static Result refused(HallService.CellRef ref, String key, String... placeholders) {
        return new Result.Refused(Optional.of(ref), key, List.of(placeholders));
    }

    /** True unless the default layout is set to {@code none}. */
    public boolean enabled() {
        // The comparison ignores case, so NONE or None also disables layouts. Any other value,
        // including auto or a template name, counts as enabled.
        return !config.get().config().cells().defaultLayout().equalsIgnoreCase("none");
    }

    /**
     * Whether a cell still needs a layout: it has bounds but no figure anchor.
     */
    public static boolean needsLayout(Cell cell) {
        return cell.bounds().isPresent() && cell.anchor(AnchorType.FIGURE).isEmpty();
    }

    // MARK: layout

    public CompletableFuture<Result> layout(HallService.CellRef ref, String actor, Optional<PlayerId> player,
            boolean dryRun) {
        // The checks below run only after every chunk near the cell has loaded, and they run on
        // the global scheduler because they read the world.
        return loaded(ref).thenComposeAsync(v -> {
            // The ref passed in may be stale. current() re-reads the gallery so the checks see the
            // latest bounds, owners and anchors.
            HallService.CellRef now = current(ref);
            if (now.cell().bounds().isEmpty()) return done(refused(now, "no-bounds", "cell", now.key()));
            Bounds b = now.cell().bounds().get();
            // Only the two corner positions are tested for being loaded.
            if (!platform.world().isLoaded(min(b)) || !platform.world().isLoaded(max(b)))
                return done(refused(now, "not-loaded", "cell", now.key()));
            Cell cell = now.cell();
            boolean neverOwned = cell.owners().isEmpty();
            // Only a never-owned cell without any layout anchors is cleared first.
            boolean clear = neverOwned && DefaultLayout.TYPES.stream().allMatch(t -> cell.anchor(t).isEmpty());
            // The door facing is worked out from the bounds, the cell's gate, the point the cell
            // should face, and which blocks can be walked through. Both the template path and the
            // built-in plan use it.
            PlaqueFit.Facing door = DefaultLayout.door(b, cell.gate(), towards(now), this::passable);
            // A template from the library replaces the built-in plan where it
            // applies; one that can't be used comes back empty and the built-in
            // plan is used instead.
            Optional<Stamped> stamped = clear ? template(now, b, door) : Optional.empty();
            // A stamped template is wrapped as Planned, so it goes through the same TooSmall,
            // empty and keeps checks as a built-in plan.
            DefaultLayout.Outcome outcome = stamped.isPresent()
                    ? new DefaultLayout.Outcome.Planned(stamped.get().plan())
                    : DefaultLayout.plan(b, door, cell.anchors(), neverOwned, clear, this::passable);
            // For a shortfall of 3 across, 2 deep and 4 high, the size placeholder reads "3 × 2 ×
            // 4".
            if (outcome instanceof DefaultLayout.Outcome.TooSmall small)
                return done(refused(now, "too-small", "cell", now.key(),
                        "size", small.across() + " × " + small.deep() + " × " + small.high()));
            DefaultLayout.Plan plan = ((DefaultLayout.Outcome.Planned) outcome).plan();
            // An empty plan returns Nothing before the keeps check, the dry run or any write.
            if (plan.empty()) return done(new Result.Nothing(now));
            // Blocks that must be kept refuse the clear before anything changes.
            if (plan.clear()) {
                List<String> keeps = platform.world().keepsIn(min(b), max(b));
                if (!keeps.isEmpty()) return done(refused(now, "keeps", "cell", now.key(), "what", keeps.getFirst()));
            }
            // A dry run stops only after every check, so it reports the same refusals a real run
            // would, but it changes nothing.
            if (dryRun) return done(new Result.Done(now, plan));
            // The plan's anchors are added to the existing ones rather than replacing them.
            // change() saves this combined list once the blocks are placed.
            List<Anchor> anchors = new ArrayList<>(cell.anchors());
            anchors.addAll(plan.anchors());
            // A plan with only anchors touches no blocks, so there's nothing to
            // snapshot, journal or undo: the anchors are just saved.
            if (!plan.changesBlocks()) {
                return hall.save(now.gallery().withCell(cell.withAnchors(anchors))).thenApply(g -> {
                    audited(actor, "cell-layout", now, plan);
                    return (Result) new Result.Done(current(now), plan);
                });
            }
            // The block step first clears the cell to air and then sets the plan's single blocks,
            // so the clear doesn't wipe them. A template is placed last and tagged with the change
            // id. Only after the placement finishes are its marker blocks turned to air, on the
            // global scheduler.
            return change(now, "layout", actor, player, operation -> {
                if (plan.clear()) platform.world().setBlocks(interior(b), AIR);
                plan.blocks().forEach(platform.world()::setBlockData);
                if (stamped.isEmpty()) return CompletableFuture.completedFuture(null);
                Stamped template = stamped.get();
                return platform.templates()
                        .place(template.data(), min(b), 0, min(b), max(b), "cell-layout/" + operation)
                        .thenRunAsync(() -> platform.world().setBlocks(template.markers(), AIR), serverThread);
            }, anchors).thenApply(done -> {
                audited(actor, "cell-layout", done, plan);
                return (Result) new Result.Done(done, plan);
            });
        }, serverThread).exceptionally(t -> {
            // Any exception ends here, whether from chunk loading, the checks, change() or saving,
            // and becomes a failed refusal built from the ref as first passed in.
            LOG.error("Couldn't lay out cell {}", ref.key(), t);
            return refused(ref, "failed", "cell", ref.key());
        });
    }

    /** A template's data, its plan and the positions of its marker blocks. */
    private record Stamped(byte[] data, DefaultLayout.Plan plan, List<Position> markers) {}

    /**
     * The template that should be stamped into the cell, if there is one to
     * take. {@code auto} and {@code none} use the built-in plan, and so does a
     * missing library; a template that's asked for but can't be used does too,
     * with a notice to the caretaker.
     */
    private Optional<Stamped> template(HallService.CellRef ref, Bounds b, PlaqueFit.Facing door) {
        // The configured name is read afresh on every call, so a changed config takes effect on
        // the next layout.
        String name = config.get().config().cells().defaultLayout();
        if (name.equalsIgnoreCase("auto") || name.equalsIgnoreCase("none") || library.isEmpty()) return Optional.empty();
        Optional<TemplateLibrary.Found> found = library.get().find(name);
        // A name the library can't find falls back to the built-in plan after telling the
        // caretaker.
        if (found.isEmpty()) { notice.accept(ref, "hof.layout.no-template"); return Optional.empty(); }
        Template template;
        try {
            byte[] data = found.get().data();
            // Any RuntimeException from reading or scanning the data is logged and handled like a
            // missing template.
            template = new Template(name, found.get().source(), data, platform.templates().scan(data));
        } catch (RuntimeException ex) {
            LOG.warn("Template {} can't be read for cell {}", name, ref.key(), ex);
            notice.accept(ref, "hof.layout.no-template");
            return Optional.empty();
        }
        // The template has to pass the season checks and match the cell's size exactly.
        if (template.problem(Gallery.Kind.SEASON, config.get().messages()).isPresent()
                || template.scan().sizeX() != b.maxX() - b.minX() + 1
                || template.scan().sizeY() != b.maxY() - b.minY() + 1
                || template.scan().sizeZ() != b.maxZ() - b.minZ() + 1) {
            // Bounds from minX 10 to maxX 14 span 5 blocks, so the scan's sizeX must be exactly 5.
            // Being off by one block on any axis falls back to the built-in plan.
            notice.accept(ref, "hof.layout.template-misfit");
            return Optional.empty();
        }
        List<Anchor> anchors = new ArrayList<>();
        List<Position> markers = new ArrayList<>();
        float out = door.yaw();
        // Turns the yaw by half a turn while keeping it between -180 and 180: 90 becomes -90, -90
        // becomes 90, and 0 becomes 180.
        float in = door.yaw() > 0 ? door.yaw() - 180 : door.yaw() + 180;
        for (Template.Marker marker : template.markers()) {
            // Every marker, gates included, is recorded at its marker offset from the cell's
            // minimum corner so its block can be turned to air after placing. The anchor itself
            // uses the separate x, y, z offsets.
            markers.add(Position.of(b.dimension(), b.minX() + marker.markerX(),
                    b.minY() + marker.markerY(), b.minZ() + marker.markerZ()));
            // Gate markers only have their blocks cleared; no anchor is made from them.
            if (marker.type() == AnchorType.GATE) continue;
            // Entries face opposite the door's yaw, every other anchor faces along it.
            float yaw = marker.type() == AnchorType.ENTRY ? in : out;
            Position at = new Position(b.dimension(), b.minX() + marker.x(), b.minY() + marker.y(),
                    b.minZ() + marker.z(), yaw, 0f);
            Anchor anchor = Anchor.of(marker.type(), at);
            // Only plaques also take the door facing itself, on top of the yaw.
            anchors.add(marker.type() == AnchorType.PLAQUE ? anchor.withFacing(Optional.of(door)) : anchor);
        }
        // Layout types that no marker supplied are reported as missed. The audit line later lists
        // them.
        List<AnchorType> missed = DefaultLayout.TYPES.stream()
                .filter(t -> anchors.stream().noneMatch(a -> a.type() == t)).toList();
        // The stamped plan always clears and sets no single blocks. All of its other blocks come
        // from placing the template data.
        return Optional.of(new Stamped(found.get().data(), new DefaultLayout.Plan(true, Map.of(), anchors, missed),
                markers));
    }

    /** Told about a cell, with a message key, when its configured template can't be used. */
    private BiConsumer<HallService.CellRef, String> notice = (ref, key) -> {};

    /** Binds the caretaker channel that's told when a template can't be used. */
    public void bindNotice(BiConsumer<HallService.CellRef, String> next) { notice = next; }

    // MARK: clear

    public CompletableFuture<Result> clear(HallService.CellRef ref, String actor, Optional<PlayerId> player,
            boolean keepAnchors, boolean dryRun) {
        // Runs the same chunk load, re-read, bounds and loaded checks as layout.
        return loaded(ref).thenComposeAsync(v -> {
            HallService.CellRef now = current(ref);
            if (now.cell().bounds().isEmpty()) return done(refused(now, "no-bounds", "cell", now.key()));
            Bounds b = now.cell().bounds().get();
            if (!platform.world().isLoaded(min(b)) || !platform.world().isLoaded(max(b)))
                return done(refused(now, "not-loaded", "cell", now.key()));
            // The keeps check runs on every clear, whatever keepAnchors says. Only the first kept
            // block is named in the refusal.
            List<String> keeps = platform.world().keepsIn(min(b), max(b));
            if (!keeps.isEmpty()) return done(refused(now, "keeps", "cell", now.key(), "what", keeps.getFirst()));
            // This plan clears and adds nothing. Done carries it both for a dry run and for a real
            // clear.
            var plan = new DefaultLayout.Plan(true, Map.of(), List.of(), List.of());
            if (dryRun) return done(new Result.Done(now, plan));
            // Without keepAnchors only the gates stay.
            List<Anchor> anchors = keepAnchors ? now.cell().anchors()
                    : now.cell().anchors().stream().filter(a -> a.type() == AnchorType.GATE).toList();
            // Only air is set in the block step. change() saves the chosen anchor list after the
            // blocks are gone.
            return change(now, "clear", actor, player, operation -> {
                platform.world().setBlocks(interior(b), AIR);
                return CompletableFuture.completedFuture(null);
            }, anchors).thenApply(done -> {
                // Clears write their own audit line instead of using audited(), noting whether the
                // anchors were kept.
                audit.record(actor, "cell-clear", done.key(), "ok",
                        keepAnchors ? "anchors kept" : "anchors taken off");
                return (Result) new Result.Done(done, plan);
            });
        }, serverThread).exceptionally(t -> {
            LOG.error("Couldn't clear cell {}", ref.key(), t);
            return refused(ref, "failed", "cell", ref.key());
        });
    }

    // MARK: undo

    /** One remembered change to a cell. */
    public record Change(String id, String cell, String kind, String actor, String after) {}

    /**
     * The finished changes that can be undone, newest first, for one cell or,
     * when none is given, for the whole hall.
     */
    public List<Change> changes(Optional<String> cell) {
        List<Change> out = new ArrayList<>();
        // A missing directory means no change was ever recorded, so the list is empty rather than
        // an error.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            // Only the properties records are read. Their .nbt and .yml partners are found later
            // by the same id.
            for (Path file : files.filter(f -> f.toString().endsWith(".properties")).toList()) {
                Optional<Properties> meta = meta(file);
                // Unreadable records are skipped. So are records still marked started, which
                // belong to unfinished changes that recovery handles rather than undo.
                if (meta.isEmpty() || !"done".equals(meta.get().getProperty("state"))) continue;
                Properties p = meta.get();
                // An undo is not itself a change that can be undone.
                if (p.getProperty("kind", "").equals("undo")) continue;
                Change change = new Change(p.getProperty("id"), p.getProperty("cell"),
                        p.getProperty("kind"), p.getProperty("actor"), p.getProperty("after", ""));
                // Filters on the stored cell key, compared exactly.
                if (cell.isPresent() && !cell.get().equals(change.cell())) continue;
                out.add(change);
            }
        } catch (IOException e) {
            // A listing error keeps whatever was read so far and is only logged.
            LOG.warn("Can't list the cell changes in {}", dir, e);
        }
        // Ids begin with zero-padded milliseconds, so string order is time order. Reversing puts
        // the newest first: 0000000000042-001 comes before 0000000000041-007.
        out.sort(java.util.Comparator.comparing(Change::id).reversed());
        return out;
    }

    public CompletableFuture<Result> undo(Optional<HallService.CellRef> ref, String actor, Optional<PlayerId> player,
            boolean force) {
        // Without a ref, this picks up the newest change across the whole hall, whichever cell it
        // touched.
        List<Change> changes = changes(ref.map(HallService.CellRef::key));
        // When no ref was given, the cell placeholder is an empty string.
        if (changes.isEmpty()) return CompletableFuture.completedFuture(new Result.Refused(
                ref, "nothing-to-undo", List.of("cell", ref.map(HallService.CellRef::key).orElse(""))));
        Change last = changes.getFirst();
        // The cell may have gone since the change was recorded.
        HallService.Resolved resolved = hall.resolve(last.cell());
        // The change is resolved by its stored cell key, so the undo acts on the cell as the hall
        // knows it now, not on the ref that was passed in.
        if (!(resolved instanceof HallService.Resolved.Found(HallService.CellRef latest)))
            return CompletableFuture.completedFuture(
                    new Result.Refused(ref, "gone", List.of("cell", last.cell())));
        return loaded(latest).thenComposeAsync(v -> {
            HallService.CellRef now = current(latest);
            // A cell that has lost its bounds throws here, and that ends in the failed refusal
            // below.
            Bounds b = now.cell().bounds().orElseThrow();
            // Something's been done to the cell since this change went in, and
            // restoring over it would throw that away, unless forced.
            if (!force && !fingerprint(now).equals(last.after()))
                return done(new Result.Refused(Optional.of(now), "changed-since", List.of("cell", now.key())));
            byte[] snapshot;
            Optional<List<Anchor>> anchors;
            try {
                // The snapshot and stored anchors are read before change() runs, so a missing file
                // refuses before anything is written.
                snapshot = Files.readAllBytes(dir.resolve(last.id() + ".nbt"));
                // A missing .yml copy gives empty, and the cell's current anchors are kept. An
                // unreadable copy refuses.
                anchors = anchorsIn(last.id(), now);
            } catch (IOException ex) {
                return done(new Result.Refused(Optional.of(now), "failed", List.of("cell", now.key())));
            }
            // The undo itself goes through change(). If it stops partway, recovery puts the cell
            // back to how it was just before the undo.
            return change(now, "undo", actor, player, operation -> {
                platform.world().restore(snapshot, min(b));
                return CompletableFuture.completedFuture(null);
            }, anchors.orElse(now.cell().anchors())).thenCompose(done -> writer.submit(() -> {
                forget(last.id());
                return true;
            }).thenApply(forgotten -> {
                audit.record(actor, "cell-undo", done.key(), "ok", last.kind());
                // The plan reported for an undo is empty and doesn't clear.
                return (Result) new Result.Done(done, new DefaultLayout.Plan(false, Map.of(), List.of(), List.of()));
            }));
        }, serverThread).exceptionally(t -> {
            LOG.error("Couldn't put back cell {}", last.cell(), t);
            return refused(latest, "failed", "cell", latest.key());
        });
    }

    // MARK: the change, durably

    /**
     * Runs one change to a cell. Everything recoverable is put on disk first,
     * the cell is touched second, and the cell's anchors are stored and the
     * record marked done third - so the journal's unfinished entry can find its
     * way back to exactly this record.
     */
    private CompletableFuture<HallService.CellRef> change(HallService.CellRef ref, String kind, String actor,
            Optional<PlayerId> player, Function<String, CompletableFuture<Void>> blocks, List<Anchor> anchors) {
        // Throws when the cell has no bounds. Every caller has already required bounds before
        // calling.
        Bounds b = ref.cell().bounds().orElseThrow();
        String id = nextId();
        // The snapshot is captured on the global scheduler before anything is written or
        // journaled, so it holds the cell as the checks saw it.
        byte[] snapshot = platform.world().capture(min(b), max(b));
        // One cell, not the whole gallery: the file is undo's way back to
        // this cell's anchors.
        Gallery copy = onlyCell(ref);
        // The record starts in state started. The same in-memory object later gets after and done,
        // and is only written again at that point.
        Properties meta = new Properties();
        meta.setProperty("id", id);
        meta.setProperty("cell", ref.key());
        meta.setProperty("kind", kind);
        meta.setProperty("actor", actor);
        meta.setProperty("at", clock.instant().toString());
        meta.setProperty("state", "started");
        // Season 0 is used when there's no season state.
        int season = hall.seasonState().map(SeasonState::season).orElse(0);
        // The serial writer writes the snapshot, then the single-cell copy, then the properties
        // record, so a readable record means its partners were written first. Only then is the
        // journal entry opened, with the id as its payload, which recover() reads back.
        return writer.submit(() -> {
            Files.createDirectories(dir);
            AtomicFiles.write(dir.resolve(id + ".nbt"), snapshot);
            GalleryFiles.write(dir.resolve(id + ".yml"), dir.resolve("backups"), copy);
            writeMeta(id, meta);
            return true;
        }).thenCompose(v -> journal.append(JournalKind.CELL_CLEAR_STARTED, player.orElse(null), season, id))
                .thenComposeAsync(started -> {
                    // The bounds can't have moved since the cell was read, or the
                    // snapshot's origin is somewhere else entirely.
                    Bounds now = current(ref).cell().bounds().orElseThrow();
                    // A failed check throws before any block is touched. That leaves the started
                    // record and the open journal entry, so recovery restores the unchanged
                    // snapshot.
                    if (!now.equals(b) || !platform.world().isLoaded(min(b)) || !platform.world().isLoaded(max(b)))
                        throw new IllegalStateException("cell " + ref.key() + " moved or unloaded");
                    // The block step receives the change id and returns a future, so a template
                    // placement that finishes later is waited for before the anchors are saved.
                    return blocks.apply(id).thenComposeAsync(placed -> {
                        HallService.CellRef latest = current(ref);
                        // Anchors are saved into a freshly read gallery, so other edits made to it
                        // in the meantime are kept.
                        Gallery g = latest.gallery().withCell(latest.cell().withAnchors(anchors));
                        return hall.save(g);
                    }, serverThread).thenApplyAsync(saved -> {
                        HallService.CellRef done = current(ref);
                        // The fingerprint is taken after the save, so it covers both the new
                        // blocks and the new anchors. Undo compares against it.
                        meta.setProperty("after", fingerprint(done));
                        meta.setProperty("state", "done");
                        return done;
                    }, serverThread);
                }, serverThread)
                .thenCompose(done -> writer.submit(() -> {
                    // An undo's own files are deleted rather than marked done, because undos
                    // aren't listed for undo. Every other kind is rewritten as done and then
                    // pruned to KEEP. After this write, the journal entry is closed with
                    // CELL_CLEAR_DONE.
                    if (kind.equals("undo")) forget(id);
                    else { writeMeta(id, meta); prune(); }
                    return true;
                }).thenCompose(written -> journal.append(JournalKind.CELL_CLEAR_DONE, player.orElse(null), season, id))
                        .thenApply(closed -> done));
    }

    // MARK: recovery

    public RecoveryHandler recovery() { return this::recover; }

    /**
     * Puts back a change that was started but never finished: the snapshot is
     * restored over the cell, the anchors stored with it are put back, and the
     * change's files are removed.
     */
    private CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        // The first step's payload is the change id that change() journaled. It names the
        // .properties, .nbt and .yml files.
        String id = operation.steps().getFirst().payloadHash();
        Optional<Properties> meta = meta(dir.resolve(id + ".properties"));
        if (meta.isEmpty()) return CompletableFuture.completedFuture(
                RecoveryOutcome.failed("cell change " + id + "'s record can't be read"));
        String cell = meta.get().getProperty("cell", "");
        // A cell that no longer resolves can't be restored. The outcome is failed, and the
        // change's files stay in place.
        if (!(hall.resolve(cell) instanceof HallService.Resolved.Found(HallService.CellRef found)))
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("cell change " + id + "'s cell " + cell + " is gone"));
        byte[] snapshot;
        try {
            // The snapshot is read before any chunk is loaded, so a missing snapshot fails without
            // touching the world.
            snapshot = Files.readAllBytes(dir.resolve(id + ".nbt"));
        } catch (IOException ex) {
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("cell change " + id + "'s snapshot can't be read"));
        }
        return loaded(found).thenComposeAsync(v -> {
            HallService.CellRef now = current(found);
            Bounds b = now.cell().bounds().orElseThrow();
            Optional<List<Anchor>> anchors;
            try {
                // Unlike undo, an unreadable copy doesn't stop recovery; the cell's current
                // anchors are kept instead.
                anchors = anchorsIn(id, now);
            } catch (IOException ex) {
                anchors = Optional.empty();
            }
            // Restores at the minimum corner, the same origin change() captured from.
            platform.world().restore(snapshot, min(b));
            List<Anchor> back = anchors.orElse(now.cell().anchors());
            return hall.save(now.gallery().withCell(now.cell().withAnchors(back)));
        }, serverThread).thenCompose(g -> writer.submit(() -> {
            // The files are removed only after the anchors are saved, so a failure before that
            // leaves the change to be recovered again.
            forget(id);
            return true;
        })).thenCompose(v -> journal.append(JournalKind.CELL_CLEAR_DONE,
                operation.player().orElse(null), operation.season(), id)).thenApply(done -> {
            LOG.warn("Cell change {} to {} didn't finish, and was put back", id, cell);
            return (RecoveryOutcome) RecoveryOutcome.finished();
        });
    }

    // MARK: helpers

    /** A stable fingerprint of a cell's interior and anchors, stored in the change's record. */
    public String fingerprint(HallService.CellRef ref) {
        Optional<Bounds> found = ref.cell().bounds();
        if (found.isEmpty()) return "";
        Bounds b = found.get();
        // Returns an empty fingerprint when there are no bounds or a corner isn't loaded.
        if (!platform.world().isLoaded(min(b)) || !platform.world().isLoaded(max(b))) return "";
        MessageDigest digest = sha256();
        // Each block's data is hashed in interior() order, followed by a newline. A block moved
        // elsewhere changes the digest just as a changed block does.
        for (Position at : interior(b)) {
            digest.update(platform.world().blockData(at).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
        // Anchor lines are sorted, so the order of anchors in the cell doesn't matter, but their
        // type, block position and yaw do.
        ref.cell().anchors().stream().map(CellLayouts::describe).sorted()
                .forEach(line -> digest.update(line.getBytes(StandardCharsets.UTF_8)));
        // Keeps only the first 16 hex digits of the SHA-256, which is 64 bits.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
    }

    private static String describe(Anchor a) {
        // Pitch and fractional coordinates are left out, so an anchor nudged within its own block
        // keeps the same fingerprint.
        return a.type().id() + " " + a.at().blockX() + " " + a.at().blockY() + " "
                + a.at().blockZ() + " " + a.at().yaw() + "\n";
    }

    /** Loads every chunk the cell's bounds touch, with a one-block margin. */
    CompletableFuture<Void> loaded(HallService.CellRef ref) {
        Optional<Bounds> found = ref.cell().bounds();
        if (found.isEmpty()) return CompletableFuture.completedFuture(null);
        Bounds b = found.get();
        List<CompletableFuture<Void>> chunks = new ArrayList<>();
        // The shift divides by 16, rounding down even for negative values. With minX 0 and maxX
        // 15, chunks -1 to 1 are loaded, because the margin reaches x -1 and x 16.
        for (int x = (b.minX() - 1) >> 4; x <= (b.maxX() + 1) >> 4; x++)
            for (int z = (b.minZ() - 1) >> 4; z <= (b.maxZ() + 1) >> 4; z++)
                chunks.add(platform.world().loadChunk(
                        Position.of(b.dimension(), x * 16.0, b.minY(), z * 16.0)));
        // The result completes only once every chunk future has completed, and it fails if any of
        // them fails.
        return CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new));
    }

    private HallService.CellRef current(HallService.CellRef ref) {
        // Falls back to the ref passed in when the gallery or cell is gone, so the result is never
        // null.
        return hall.gallery(ref.gallery().id())
                .flatMap(g -> g.cell(ref.cell().id()).map(c -> new HallService.CellRef(g, c)))
                .orElse(ref);
    }

    /** The position the facing is turned towards (the gallery's entry, else the hub centre). */
    private Optional<Position> towards(HallService.CellRef ref) {
        // The hub centre is taken as x then z and placed at y 0 in the cell's dimension. This
        // throws for a cell without bounds, but only when the gallery has no entry.
        return hall.galleryEntry(ref.gallery()).or(() -> hall.hubCentre()
                .map(c -> Position.of(ref.cell().bounds().orElseThrow().dimension(), c[0], 0.0, c[1])));
    }

    /** Whether a block can be walked through. */
    private boolean passable(Position at) {
        return platform.world().block(at).passable();
    }

    private static Position min(Bounds b) { return Position.of(b.dimension(), b.minX(), b.minY(), b.minZ()); }
    private static Position max(Bounds b) { return Position.of(b.dimension(), b.maxX(), b.maxY(), b.maxZ()); }

    /** Every block position inside the bounds. */
    static List<Position> interior(Bounds b) {
        // x is outermost, then y, then z. fingerprint hashes in this order, so reordering would
        // change every stored fingerprint. A 5 × 3 × 4 cell gives 60 positions.
        List<Position> out = new ArrayList<>();
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    out.add(Position.of(b.dimension(), x, y, z));
        return out;
    }

    private static Gallery onlyCell(HallService.CellRef ref) {
        Gallery g = ref.gallery();
        // Keeps the gallery's id, kind, season and dimension, and drops its other cells and
        // settings. anchorsIn later finds the cell by its id in this copy.
        return new Gallery(g.id(), g.kind(), g.season(), g.dimension(), Optional.empty(), Optional.empty(),
                List.of(), List.of(ref.cell()), Gallery.Settings.NONE, Optional.empty());
    }

    private Optional<List<Anchor>> anchorsIn(String id, HallService.CellRef ref) throws IOException {
        Path file = dir.resolve(id + ".yml");
        if (!Files.exists(file)) return Optional.empty();
        // A YAML read error comes out as an IOException. GalleryFiles.Invalid is turned into one
        // too, so callers handle both the same way.
        ConfigurationNode node = YamlConfigurationLoader.builder().path(file).build().load();
        try {
            // Empty when the copy holds no cell with this cell's id.
            return GalleryFiles.read(ref.gallery().id(), node).cell(ref.cell().id()).map(Cell::anchors);
        } catch (GalleryFiles.Invalid ex) { throw new IOException(ex.getMessage(), ex); }
    }

    private void writeMeta(String id, Properties meta) throws IOException {
        StringWriter out = new StringWriter();
        // Stored as text with no comment line, then written atomically as UTF-8. meta() reads it
        // back the same way.
        meta.store(out, null);
        AtomicFiles.write(dir.resolve(id + ".properties"), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<Properties> meta(Path file) {
        try {
            Properties p = new Properties();
            // Any read or parse IOException gives empty, which callers treat as an unreadable
            // record.
            p.load(new java.io.StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            return Optional.of(p);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private void forget(String id) throws IOException {
        // Files that are already missing are ignored, so this works on a partly written or already
        // removed change.
        for (String suffix : List.of(".nbt", ".yml", ".properties"))
            Files.deleteIfExists(dir.resolve(id + suffix));
    }

    private void prune() throws IOException {
        List<Change> all = changes(Optional.empty());
        // changes() returns newest first, so every record from index KEEP onward is older. With 70
        // finished changes the 6 oldest go; with 64 or fewer, none do.
        for (Change old : all.subList(Math.min(KEEP, all.size()), all.size())) forget(old.id());
    }

    /** A sortable, unique-within-a-millisecond id. */
    private String nextId() {
        // A clock reading of 42 ms with counter 1005 gives 0000000000042-005. The fixed widths
        // keep string order the same as time order.
        return String.format(java.util.Locale.ROOT, "%013d-%03d", clock.millis(), counter.getAndIncrement() % 1000);
    }

    private void audited(String actor, String action, HallService.CellRef ref, DefaultLayout.Plan plan) {
        // The detail reads "cleared, " when the plan clears, then the list of anchor type ids,
        // then " missed " and the missed type ids when there are any.
        audit.record(actor, action, ref.key(), "ok", (plan.clear() ? "cleared, " : "")
                + String.valueOf(plan.anchors().stream().map(a -> a.type().id()).toList())
                + (plan.missed().isEmpty() ? "" : " missed "
                        + String.valueOf(plan.missed().stream().map(AnchorType::id).toList())));
    }

    private static CompletableFuture<Result> done(Result result) {
        // Wraps an immediate result, since the thenComposeAsync stages must return a future.
        return CompletableFuture.completedFuture(result);
    }

    private static MessageDigest sha256() {
        // Every Java platform is required to provide SHA-256, so the checked exception is wrapped
        // rather than declared.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
