/*
 * Imports the built cells of a hall gallery as ordinary archive records, and can undo that. `run`
 * keeps the cells that have bounds and scans them one at a time on the server thread into plans.
 * For each plan, `owner` picks an owner or flags the cell, and `imported` captures its parts. A
 * dry run only writes the report. A confirmed run passes each found owner to `importCell`, which
 * writes the record, opens an IMPORT_STARTED journal entry, checks the record read back and calls
 * `finish`. `finish` empties the cell, saves the world, tags the cell and closes the entry, and
 * `recover` calls the same `finish` after a restart. The `busy` flag lets one run or undo go at a
 * time, and `undo` also holds the owner's record through `hold`.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveHash;
import com.syletia.seasons.core.archive.ArchivePages;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.archive.ImportedCell;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.Imports;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Skin;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Brings a player's built cell into the hall. A scan either finds one owner for
 * a cell or flags it for an admin to resolve. The cell's items move into an
 * ordinary archive record and the cell is tagged to its owner; {@link #undo}
 * puts the items back and moves the record aside rather than deleting it.
 *
 * <p>An interrupted import is finished by {@link #recovery} from its journal
 * entry and its stored record.
 */
public final class HallImporter {

    private static final Logger LOG = SeasonsLog.get();

    /**
     * How long `recover` waits, through the scheduler's `runGlobalLater`, before it reads the
     * stored record.
     */
    private static final Duration RECOVERY_DELAY = Duration.ofSeconds(1);

    private final Platform platform;
    /**
     * Every archive file access and the report write go through `submit` on this writer, away from
     * the server thread.
     */
    private final SerialWriter writer;
    /**
     * Holds the open entries of imports and undos; an entry left open is what `recovery` and
     * `undoRecovery` are later handed.
     */
    private final com.syletia.seasons.core.store.Journal journal;
    private final ArchiveFiles archives;
    private final PlayerStore players;
    private final HallService hall;
    private final HallRenderer renderer;
    private final AuditLog audit;
    private final CrashPoints crash;
    private final Clock clock;
    private final java.nio.file.Path reports;
    /**
     * Claimed per owner by `undoCell` for the whole undo and released when it ends.
     */
    private final ArchiveHold hold;
    /**
     * Tested by `undoCell` after the hold is taken; true means that player's record is being
     * curated.
     */
    private final java.util.function.Predicate<PlayerId> curating;

    /** Runs a task on the server's global thread. */
    private final java.util.concurrent.Executor serverThread;

    /** One run or undo at a time. */
    private final java.util.concurrent.atomic.AtomicBoolean busy = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Reason given by `undoCell` when the hold can't be taken or a curation is in progress.
     */
    private static final String BUSY = "its owner's record is busy: being archived, unarchived or curated, or a curation is waiting for recovery";

    public HallImporter(Platform platform, SerialWriter writer, com.syletia.seasons.core.store.Journal journal,
                        ArchiveFiles archives, PlayerStore players, HallService hall,
                        HallRenderer renderer, AuditLog audit, CrashPoints crash, Clock clock,
                        java.nio.file.Path reports, ArchiveHold hold, java.util.function.Predicate<PlayerId> curating) {
        this.platform = platform;
        this.hold = hold;
        this.curating = curating;
        this.writer = writer;
        this.journal = journal;
        this.archives = archives;
        this.players = players;
        this.hall = hall;
        this.renderer = renderer;
        this.audit = audit;
        this.crash = crash;
        this.clock = clock;
        this.reports = reports;
        // A method reference, so each `...Async` stage given `serverThread` is handed to
        // `runGlobal`.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** One scanned cell: what it holds and who owns it. */
    record Plan(Cell cell, Imports.Scan scan, ImportedCell imported, Owner owner) {}

    /** Who owns a cell, or why an admin must decide. */
    sealed interface Owner permits Owner.Found, Owner.Flagged, Owner.Done {
        /**
         * `how` is the plain-text source of the owner ("set by an admin" or "from the player head
         * on the stand"), shown in the report.
         */
        record Found(PlayerId id, String name, Optional<Skin> skin, String how) implements Owner {}
        /**
         * `reason` goes into the report and the dry-run flags, and a confirmed run counts the cell
         * as skipped.
         */
        record Flagged(String reason) implements Owner {}
        /**
         * The cell is already imported; it is neither imported again nor counted as ready or
         * skipped.
         */
        record Done() implements Owner {}
    }

    public sealed interface Result permits Result.DryRun, Result.Imported, Result.Stopped, Result.Undone, Result.UndoStopped, Result.Busy {
        /**
         * `ready` counts Found plans and `flagged` counts Flagged ones; Done plans count in
         * neither.
         */
        record DryRun(int ready, int flagged, String report, List<Flag> flags) implements Result {
            public record Flag(String cell, String reason) {}
        }
        /**
         * `imported` counts Found cells that finished, and `skipped` counts Flagged cells.
         */
        record Imported(int imported, int skipped) implements Result {}
        /**
         * The first cell that failed; later cells were not tried, and the counts of earlier cells
         * are not carried.
         */
        record Stopped(String cell, String reason) implements Result {}
        record Undone(int cells) implements Result {}
        record UndoStopped(String cell, String reason) implements Result {}
        record Busy() implements Result {}
    }

    /** The report file for a gallery's import. */
    public static String reportName(String gallery) {
        // A gallery with id "north" gives "import-north.txt"; dry and confirmed runs of a gallery
        // use the same name in the reports directory.
        return "import-" + gallery + ".txt";
    }

    /**
     * Scans a gallery (or one cell of it) and either writes the dry-run report
     * or imports every cell with a found owner and then writes the report. While
     * another run or undo is going on, this completes at once with
     * {@link Result.Busy}.
     */
    public CompletableFuture<Result> run(Gallery gallery, Optional<String> only, boolean dryRun, String actor) {
        // Claims the flag; it is released in the `whenComplete` at the end of the chain, on
        // success or failure alike.
        if (!busy.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(new Result.Busy());
        }
        // An empty `only` keeps every cell, and cells without bounds are dropped because they
        // can't be scanned.
        List<Cell> cells = gallery.cells().stream()
                .filter(c -> only.map(c.id()::equals).orElse(true))
                .filter(c -> c.bounds().isPresent())
                .toList();
        // Synchronized because `plans::add` runs on whichever thread completes each plan's future.
        List<Plan> plans = Collections.synchronizedList(new ArrayList<>());
        // Scan the cells one after another, then report or import the collected plans.
        CompletableFuture<Void> scanned = CompletableFuture.completedFuture(null);
        // Each scan starts only after the previous plan was added, so scans never overlap and
        // `plans` keeps the gallery's cell order.
        for (Cell cell : cells) {
            scanned = scanned
                    .thenComposeAsync(done -> plan(gallery, cell), serverThread)
                    .thenAccept(plans::add);
        }
        // A confirmed run imports from a snapshot of the plans and then writes the report from the
        // scan-time plans, returning the import's result rather than the report name.
        return scanned.thenComposeAsync(done -> dryRun
                        ? report(gallery, plans, true)
                                .thenApply(name -> dryRunResult(plans, name))
                        : importAll(gallery, List.copyOf(plans), actor)
                                .thenCompose(result -> report(gallery, plans, false).thenApply(name -> result)), serverThread)
                .whenComplete((result, failure) -> busy.set(false));
    }

    private static Result dryRunResult(List<Plan> plans, String report) {
        // Plans Found, Flagged and Done give ready 1, flagged 1, with a flag for the Flagged
        // cell's id.
        int ready = 0;
        List<Result.DryRun.Flag> flags = new ArrayList<>();
        for (Plan plan : plans) {
            switch (plan.owner()) {
                case Owner.Found found -> ready++;
                case Owner.Flagged flag -> flags.add(new Result.DryRun.Flag(plan.cell().id(), flag.reason()));
                case Owner.Done done -> {}
            }
        }
        return new Result.DryRun(ready, flags.size(), report, flags);
    }

    // ---- confirmed import -----------------------------------------------------

    private CompletableFuture<Result> importAll(Gallery gallery, List<Plan> plans, String actor) {
        // Arrays so the lambdas can update the counts; the stages run one after another, so the
        // updates never overlap.
        int[] counts = new int[2]; // imported, skipped
        // An empty Optional means keep going; once a cell stops, its Stopped result is passed
        // through every later stage unchanged.
        CompletableFuture<Optional<Result>> chain = CompletableFuture.completedFuture(Optional.empty());
        for (Plan plan : plans) {
            chain = chain.thenComposeAsync(stopped -> {
                if (stopped.isPresent()) {
                    return CompletableFuture.completedFuture(stopped);
                }
                return switch (plan.owner()) {
                    case Owner.Flagged flag -> {
                        counts[1]++;
                        yield CompletableFuture.completedFuture(Optional.<Result>empty());
                    }
                    case Owner.Done done -> CompletableFuture.completedFuture(Optional.<Result>empty());
                    // `handle` turns a cell's failure into a Stopped result, so the chain
                    // completes normally and `counts[0]` rises only on success.
                    case Owner.Found found -> importCell(gallery, plan, found, actor).handle((ok, failure) -> {
                        if (failure == null) {
                            counts[0]++;
                            return Optional.<Result>empty();
                        }
                        LOG.error("Importing cell {} stopped", plan.cell().id(), failure);
                        return Optional.<Result>of(new Result.Stopped(plan.cell().id(), reason(failure)));
                    });
                };
            }, serverThread);
        }
        // With three Found plans where the second fails, the result is Stopped for the second
        // cell, and the third is never tried.
        return chain.thenApply(stopped -> stopped.orElseGet(() -> new Result.Imported(counts[0], counts[1])));
    }

    /** Scans one cell and decides its owner. */
    CompletableFuture<Plan> plan(Gallery gallery, Cell cell) {
        // `run` only passes cells that have bounds.
        Bounds bounds = cell.bounds().orElseThrow();
        return platform.imports().scan(bounds.min(), bounds.max()).thenComposeAsync(scan -> {
            ImportedCell imported = imported(gallery, cell, scan);
            Owner owner = owner(gallery, cell, scan);
            // The one case the scan cannot see: the owner's own record for this
            // season. A cell is never imported over it.
            if (owner instanceof Owner.Found found) {
                // The scan can't see archive files, so the owner's existing record for this season
                // is checked through the writer, and a hit turns Found into Flagged.
                return writer.submit(() -> archives.exists(found.id(), gallery.season()))
                        .thenApply(exists -> new Plan(cell, scan, imported, exists
                                ? new Owner.Flagged(found.name() + " already has a Season " + gallery.season() + " record")
                                : owner));
            }
            return CompletableFuture.completedFuture(new Plan(cell, scan, imported, owner));
        }, serverThread);
    }

    // ---- scan to neutral ------------------------------------------------------

    /** The neutral capture of a cell: the first stand, the containers in block order, the frames and the signs. */
    static ImportedCell imported(Gallery gallery, Cell cell, Imports.Scan scan) {
        // Only the first stand is captured. With an admin-set owner and several stands, the others
        // are neither recorded nor removed.
        Optional<ImportedCell.Stand> stand = scan.stands().stream().findFirst()
                .map(s -> new ImportedCell.Stand(s.at(), s.equipment(), s.properties()));
        // Containers are ordered by y, then z, then x: (x 5, y 64, z 1) comes before (x 0, y 65, z
        // 0). `tagged` pairs container i with page i, and `record` uses the first container as a
        // fallback position.
        List<ImportedCell.Container> containers = scan.containers().stream()
                .sorted(java.util.Comparator.comparingInt((Imports.Container c) -> c.block().blockY())
                        .thenComparingInt(c -> c.block().blockZ())
                        .thenComparingInt(c -> c.block().blockX()))
                .map(c -> new ImportedCell.Container(c.block(), c.type(), c.slots()))
                .toList();
        List<ImportedCell.Frame> frames = scan.frames().stream()
                .map(f -> new ImportedCell.Frame(f.at(), f.item(), f.properties()))
                .toList();
        // Signs are copied as scanned and only appear in the report.
        return new ImportedCell(gallery.id(), cell.id(), stand, containers, frames, scan.signs());
    }

    // ---- ownership ------------------------------------------------------------

    Owner owner(Gallery gallery, Cell cell, Imports.Scan scan) {
        // An imported cell is Done before anything else is looked at, even an admin-set owner.
        if (cell.imported()) {
            return new Owner.Done();
        }
        // The skin of the first head on any stand, if it has one.
        Optional<Skin> headSkin = scan.stands().stream().flatMap(s -> s.heads().stream())
                .findFirst().flatMap(Imports.Head::skin);
        // An owner set by an admin wins.
        Optional<PlayerId> assigned = cell.owner(gallery.season());
        // An admin-set owner skips every stand and head check, including the never-played check,
        // and falls back to the id as name.
        if (assigned.isPresent()) {
            String name = knownName(assigned.get()).orElse(assigned.get().toString());
            return new Owner.Found(assigned.get(), name, headSkin, "set by an admin");
        }
        // The checks run in order and the first one that fails gives the reason: no stand, several
        // stands, no head, several owners, ownerless head, unknown player.
        if (scan.stands().isEmpty()) {
            return new Owner.Flagged("the cell has no armour stand");
        }
        if (scan.stands().size() > 1) {
            return new Owner.Flagged("the cell has " + scan.stands().size() + " armour stands");
        }
        List<Imports.Head> heads = scan.stands().getFirst().heads();
        if (heads.isEmpty()) {
            return new Owner.Flagged("the stand has no player head");
        }
        // `distinct` runs over Optional owners, so an ownerless head beside a named one also
        // counts as two players.
        if (heads.stream().map(Imports.Head::owner).distinct().count() > 1) {
            return new Owner.Flagged("the stand has player heads of more than one player");
        }
        Imports.Head head = heads.getFirst();
        if (head.owner().isEmpty()) {
            return new Owner.Flagged("the player head names no player");
        }
        PlayerId id = head.owner().get();
        Optional<String> known = knownName(id);
        // Name order: stored last name, platform-known name, the head's own name, then the id. For
        // a flagged unknown player, only the last two can apply.
        String name = known.or(head::name).orElse(id.toString());
        if (known.isEmpty()) {
            // A player who never played here is left for an admin to resolve.
            return new Owner.Flagged("the player head is " + name + "'s (" + id + "), who has never played here");
        }
        return new Owner.Found(id, name, head.skin(), "from the player head on the stand");
    }

    private Optional<String> knownName(PlayerId id) {
        // The player store's last name comes first, then the platform's known name.
        return players.find(id).map(r -> r.lastName())
                .or(() -> platform.players().knownName(id));
    }

    // ---- import pipeline -------------------------------------------------------

    private CompletableFuture<Void> importCell(Gallery gallery, Plan plan, Owner.Found owner, String actor) {
        int season = gallery.season();
        ArchiveRecord record = record(owner, season, plan.imported());
        int dataVersion = platform.inventories().dataVersion();
        // The record's content hash, built by `record` with `ArchiveHash.ofImported`. The
        // read-back check recomputes the same hash and compares it with this.
        String hash = record.contentHash();

        // Refuse a gallery the change would break before anything is written:
        // the rules are checked on the gallery as it would be once tagged.
        Optional<HallService.CellRef> ref = cellRef(plan.imported());
        // `cellRef` reads the gallery from the hall again, so a cell deleted or unbounded since
        // the scan stops here with nothing written.
        if (ref.isEmpty()) {
            return CompletableFuture.failedFuture(new Stop("the cell no longer exists"));
        }
        // The rules are checked on the gallery as `tag` would save it, so a refusal comes before
        // any file, journal or world change.
        List<GalleryRules.Problem> problems = GalleryRules.check(
                tagged(ref.get(), owner.id(), season, plan.imported()));
        if (!problems.isEmpty()) {
            return CompletableFuture.failedFuture(new Stop(
                    "the gallery would break its rules: " + problems.getFirst().message()));
        }

        // The archive is written before the journal entry or the world is touched.
        return writer.submit(() -> {
                    // Checked again inside the writer, since a record may have appeared between
                    // the scan and this write.
                    if (archives.exists(owner.id(), season)) {
                        throw new Stop(owner.name() + " already has a Season " + season + " record");
                    }
                    archives.write(record, dataVersion);
                    return true;
                })
                .thenCompose(written -> journal.append(JournalKind.IMPORT_STARTED, owner.id(), season, hash))
                .thenCompose(started -> {
                    // Hook at the point where the journal says started but the world is still
                    // untouched.
                    crash.reached(CrashPoint.IMPORT_STARTED, owner.id());
                    return writer.submit(() -> archives.read(owner.id(), season));
                })
                .thenComposeAsync(read -> {
                    // The stored record must match the cell before anything is emptied.
                    String before = summary(plan.imported());
                    String after = read.flatMap(ArchiveRecord::imported)
                            .map(HallImporter::summary).orElse("none");
                    boolean same = read.flatMap(ArchiveRecord::imported)
                            .map(i -> ArchiveHash.ofImported(i).equals(hash)).orElse(false);
                    audit.record(actor, "import", owner.name(), same ? "ok" : "mismatch",
                            "cell " + gallery.id() + ":" + plan.cell().id() + "; before " + before + "; after " + after);
                    if (!same) {
                        // On a mismatch, the world is untouched: the record is moved aside, the
                        // entry is closed, and the cell stops.
                        return setAside(owner.id(), season, "import-mismatch", hash).thenApply(done -> {
                            throw new Stop("the record read back doesn't match the cell (" + after + " for " + before + ")");
                        });
                    }
                    // An Unchanged failure from `clear` means nothing was emptied, so the record
                    // is set aside and the entry closed. Any other failure leaves the entry open
                    // for recovery.
                    return finish(read.orElseThrow(), false).exceptionallyCompose(failure -> {
                        Throwable cause = unwrap(failure);
                        // Failures reaching a later stage may be wrapped in CompletionException,
                        // so the cause is unwrapped before its type is tested.
                        if (cause instanceof Unchanged changed) {
                            // The cell changed after the scan and nothing was
                            // emptied: the record is set aside.
                            audit.record(actor, "import", owner.name(), "stopped",
                                    "cell " + gallery.id() + ":" + plan.cell().id() + "; " + changed.getMessage());
                            return setAside(owner.id(), season, "import-changed", hash).thenApply(done -> {
                                throw changed;
                            });
                        }
                        return CompletableFuture.failedFuture(failure);
                    });
                }, serverThread);
    }

    /**
     * Moves an unfinished import's record aside, keeping it on disk, and closes
     * its journal entry.
     */
    private CompletableFuture<Void> setAside(PlayerId owner, int season, String suffix, String hash) {
        // The suffix gets the clock's millis, as in "import-changed-" followed by the current
        // millis, so repeated set-asides get distinct names. The IMPORT_DONE entry closes the
        // import so it is not recovered.
        return writer.submit(() -> archives.moveAside(owner, season, suffix + "-" + clock.millis()))
                .thenCompose(aside -> journal.append(JournalKind.IMPORT_DONE, owner, season, hash))
                .thenApply(done -> null);
    }

    /**
     * The archive record an import produces: the cell content in its own field,
     * an empty inventory, no advancements and no experience. The position is the
     * first stand, else the first container, else the cell's corner.
     */
    ArchiveRecord record(Owner.Found owner, int season, ImportedCell imported) {
        // Imported records carry no inventory, advancements or experience; the cell content lives
        // only in the last field.
        InventorySnapshot empty = new InventorySnapshot(List.of(), List.of(), Optional.empty(), List.of());
        // Position fallback: a cell with no stand and two containers uses the first container in
        // y, z, x order. With neither, the cell's minimum corner is used, and `Stop` is thrown
        // only if the cell is gone too.
        Position at = imported.stand().map(ImportedCell.Stand::at)
                .or(() -> imported.containers().stream().findFirst().map(ImportedCell.Container::block))
                .or(() -> cellRef(imported).flatMap(r -> r.cell().bounds()).map(Bounds::min))
                .orElseThrow(() -> new Stop("the cell has nothing to import"));
        // The content hash is `ArchiveHash.ofImported` of the same ImportedCell, which is what
        // both the read-back check and `finish`'s journal entry use.
        return new ArchiveRecord(
                owner.id(), owner.name(), season, clock.instant(),
                empty,
                List.of(),
                SeasonsConfig.EnderChestPolicy.KEEP,
                new AdvancementSnapshot(Map.of(), 0, 0),
                Experience.NONE,
                Map.of(),
                Optional.empty(),
                at,
                owner.skin(),
                ArchiveHash.ofImported(imported),
                OptionalInt.empty(),
                Optional.of(imported));
    }

    /**
     * Re-scans the cell, empties it if it still matches the record, saves the
     * world, tags the cell to its owner, closes the journal entry and draws the
     * figure. {@code recovering} tolerates parts an interrupted run already
     * emptied.
     */
    private CompletableFuture<Void> finish(ArchiveRecord record, boolean recovering) {
        // Both callers pass records whose imported part was already checked to be present.
        ImportedCell imported = record.imported().orElseThrow();
        Optional<HallService.CellRef> ref = cellRef(imported);
        // In recovery this failure becomes a failed outcome with this message.
        if (ref.isEmpty()) {
            return CompletableFuture.failedFuture(new Stop("cell " + imported.gallery() + ":" + imported.cell()
                    + " no longer exists"));
        }
        Bounds bounds = ref.get().cell().bounds().orElseThrow();
        PlayerId owner = record.player();
        int season = record.season();
        // A fresh scan, because the cell may have changed since the plan's scan or since the
        // interrupted run.
        return platform.imports().scan(bounds.min(), bounds.max()).thenComposeAsync(live -> {
            // Order: clear, hook, save, tag, close the entry. If a run stops before the entry
            // closes, recovery repeats all of it; `clear` then accepts parts already emptied, and
            // `tagged` clears anchors first, so tagging twice adds nothing twice.
            clear(imported, live, recovering);
            crash.reached(CrashPoint.IMPORT_CLEARED, owner);
            // The emptied cell is saved to disk before the gallery is tagged and the journal entry
            // closed.
            platform.imports().saveWorld(bounds.dimension());
            tag(ref.get(), owner, season, imported);
            return journal.append(JournalKind.IMPORT_DONE, owner, season, record.contentHash());
        }, serverThread).thenComposeAsync(done ->
                // A failed drawing doesn't fail the import.
                renderer.render(owner, season).exceptionally(e -> {
                    LOG.error("Drawing the imported figure of {} failed", owner, e);
                    return null;
                }), serverThread);
    }

    /**
     * Empties the cell's parts as the record describes them. Every live part is
     * checked against the record before anything is touched. An import must find
     * the cell as scanned ({@link Unchanged} otherwise, nothing taken); recovery
     * also accepts a container already emptied and a stand or frame already
     * removed, and stops on any other difference.
     */
    private void clear(ImportedCell imported, Imports.Scan live, boolean recovering) {
        // Emptying actions are collected while checking and run only after every part passes, so a
        // failed check takes nothing.
        List<Step> steps = new ArrayList<>();
        for (ImportedCell.Container container : imported.containers()) {
            String what = "the " + type(container.type()) + " at " + place(container.block());
            Optional<Imports.Container> found = live.containers().stream()
                    .filter(c -> sameBlock(c.block(), container.block())).findFirst();
            if (found.isEmpty()) {
                // A missing container makes an import Unchanged (nothing taken) but stops a
                // recovery.
                throw changed(what + " is gone", recovering);
            }
            // A live container that matches the record is emptied, unless the record holds
            // nothing, in which case there is nothing to do.
            if (same(found.get().slots(), container.slots())) {
                if (!isEmpty(container.slots())) {
                    steps.add(new Step(what, () -> platform.imports().emptyContainer(container.block())));
                }
            } else if (recovering && isEmpty(found.get().slots())) {
                // Emptied already by the interrupted run.
            } else if (!recovering && isEmpty(found.get().slots())) {
                // Emptied by someone else after the scan; nothing has been taken yet.
                throw new Unchanged(what + " was emptied after the scan");
            } else {
                throw changed(what + " no longer holds what the record does", recovering);
            }
        }
        if (imported.stand().isPresent()) {
            ImportedCell.Stand stand = imported.stand().get();
            String what = "the armour stand at " + place(stand.at());
            Optional<Imports.Stand> found = live.stands().stream()
                    .filter(s -> sameBlock(s.at(), stand.at())).findFirst();
            // A stand that is gone is a change for an import, but for a recovery it was already
            // removed by the interrupted run.
            if (found.isEmpty()) {
                if (!recovering) {
                    throw new Unchanged(what + " was removed after the scan");
                }
            } else if (!same(found.get().equipment(), stand.equipment())) {
                throw changed(what + " no longer wears what the record does", recovering);
            } else {
                // The live entity's id is taken now so the step removes exactly the entity that
                // was checked.
                UUID id = found.get().id();
                steps.add(new Step(what, () -> platform.imports().remove(id)));
            }
        }
        for (ImportedCell.Frame frame : imported.frames()) {
            String what = "the item frame at " + place(frame.at());
            Optional<Imports.Frame> found = live.frames().stream()
                    .filter(f -> sameBlock(f.at(), frame.at())).findFirst();
            if (found.isEmpty()) {
                if (!recovering) {
                    throw new Unchanged(what + " was removed after the scan");
                }
            } else if (!same(List.of(found.get().item()), List.of(frame.item()))) {
                throw changed(what + " no longer holds what the record does", recovering);
            } else {
                UUID id = found.get().id();
                steps.add(new Step(what, () -> platform.imports().remove(id)));
            }
        }
        // Only now, with the whole cell verified, is anything emptied.
        for (Step step : steps) {
            if (!step.run().getAsBoolean()) {
                throw new Stop(step.what() + " couldn't be emptied; the import finishes at the next restart");
            }
        }
    }

    private static RuntimeException changed(String reason, boolean recovering) {
        // An import maps a difference to Unchanged, which sets the record aside; a recovery maps
        // it to Stop, which leaves the entry open.
        return recovering ? new Stop(reason) : new Unchanged(reason);
    }

    /**
     * A describing text for the error message, and the emptying action returning whether it
     * worked.
     */
    private record Step(String what, java.util.function.BooleanSupplier run) {}

    /** Saves the gallery with the cell tagged to its owner. */
    private void tag(HallService.CellRef ref, PlayerId owner, int season, ImportedCell imported) {
        hall.save(tagged(ref, owner, season, imported));
    }

    /**
     * The gallery as it stands once the cell is this player's: anchors and owner
     * set, and a LEGACY gallery whose cells are all imported turned into SEASON.
     */
    private Gallery tagged(HallService.CellRef ref, PlayerId owner, int season, ImportedCell imported) {
        // Reads the current gallery from the hall so changes made since the scan are kept, falling
        // back to the scanned copies.
        Gallery gallery = hall.gallery(ref.gallery().id()).orElse(ref.gallery());
        Cell cell = gallery.cell(ref.cell().id()).orElse(ref.cell());
        // All figure, archive and trophy anchors are removed first, so tagging the same cell twice
        // never duplicates them.
        for (AnchorType type : List.of(AnchorType.FIGURE, AnchorType.ARCHIVE, AnchorType.TROPHY)) {
            cell = cell.withoutAnchors(type);
        }
        if (imported.stand().isPresent()) {
            // The figure target is the stand's block itself.
            cell = cell.withAnchor(Anchor.of(AnchorType.FIGURE, block(imported.stand().get().at())));
        }
        // `pages.get(i)` is the archive page of container i, matching the y, z, x order from
        // `imported`.
        List<Integer> pages = ArchivePages.containerPages(imported);
        for (int i = 0; i < imported.containers().size(); i++) {
            cell = cell.withAnchor(new Anchor(AnchorType.ARCHIVE, block(imported.containers().get(i).block()),
                    OptionalInt.of(pages.get(i)), OptionalInt.empty()));
        }
        for (ImportedCell.Frame frame : imported.frames()) {
            cell = cell.withAnchor(Anchor.of(AnchorType.TROPHY, block(frame.at())));
        }
        // Sets the owner for this season only and marks the cell imported, which makes later scans
        // report it as Done.
        cell = cell.withOwner(season, Optional.of(owner)).withImported(true);
        Gallery next = gallery.withCell(cell);
        // A LEGACY gallery of three cells becomes SEASON only when the third is tagged; a SEASON
        // gallery is left as it is.
        if (next.kind() == Gallery.Kind.LEGACY && next.cells().stream().allMatch(Cell::imported)) {
            next = next.withKind(Gallery.Kind.SEASON);
        }
        return next;
    }

    private Optional<HallService.CellRef> cellRef(ImportedCell imported) {
        // Empty when the gallery or cell is no longer in the hall, or the cell has lost its
        // bounds.
        return hall.gallery(imported.gallery()).flatMap(g -> g.cell(imported.cell())
                .filter(c -> c.bounds().isPresent())
                .map(c -> new HallService.CellRef(g, c)));
    }

    // ---- recovery ---------------------------------------------------------------

    /**
     * An interrupted undo is not recovered: it is reported as failed, and the
     * operator compares the cell with its record and runs {@code /hof import
     * undo} again.
     */
    public RecoveryHandler undoRecovery() {
        // Every interrupted undo gets the same failed outcome; nothing is read or changed.
        return operation -> CompletableFuture.completedFuture(RecoveryOutcome.failed(
                "an import undo was interrupted; compare the cell with its record and run "
                        + "/hof import undo again"));
    }

    /**
     * Finishes an interrupted import, after a short delay, from its stored
     * record. Without an imported record for the journal's player and season the
     * operation is reported as failed.
     */
    public RecoveryHandler recovery() {
        return this::recover;
    }

    private CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        // Without a player, no record can be located.
        if (operation.player().isEmpty()) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed(
                    "the journal names no player"));
        }
        PlayerId owner = operation.player().get();
        int season = operation.season();
        CompletableFuture<Void> later = new CompletableFuture<>();
        // The future completes on the global thread after the delay; until then the record is not
        // read.
        platform.scheduler().runGlobalLater(RECOVERY_DELAY, () -> later.complete(null));
        return later.thenCompose(ready -> writer.submit(() -> archives.read(owner, season)))
                .thenComposeAsync(read -> {
                    // A missing record or one without an imported part fails without touching the
                    // world.
                    if (read.isEmpty() || read.get().imported().isEmpty()) {
                        return CompletableFuture.completedFuture(
                                RecoveryOutcome.failed("the import's record isn't there"));
                    }
                    // `recovering` true lets `clear` accept parts the interrupted run already
                    // emptied.
                    return finish(read.get(), true).thenApply(done -> RecoveryOutcome.finished());
                }, serverThread)
                .exceptionally(e -> {
                    LOG.error("Recovering the import for {} failed", owner, e);
                    return RecoveryOutcome.failed(reason(e));
                });
    }

    // ---- undo -------------------------------------------------------------------

    /**
     * Puts imported cells back: the record's items return to their containers,
     * missing stands and frames are spawned again, the record is moved aside and
     * the cell loses its owner and anchors. Stops at the first cell that can't be
     * put back.
     */
    public CompletableFuture<Result> undo(Gallery gallery, Optional<String> only, String actor) {
        // Shares the flag with `run`, so an undo and an import never overlap.
        if (!busy.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(new Result.Busy());
        }
        // Only cells marked imported are undone; an empty `only` means all of them.
        List<Cell> cells = gallery.cells().stream()
                .filter(c -> only.map(c.id()::equals).orElse(true))
                .filter(Cell::imported).toList();
        int[] undone = new int[1];
        CompletableFuture<Optional<Result>> chain = CompletableFuture.completedFuture(Optional.empty());
        for (Cell cell : cells) {
            // Same pattern as `importAll`: the first failing cell becomes UndoStopped and later
            // cells are skipped.
            chain = chain.thenComposeAsync(stopped -> stopped.isPresent()
                    ? CompletableFuture.completedFuture(stopped)
                    : undoCell(gallery, cell, actor).handle((ok, failure) -> {
                        if (failure == null) {
                            undone[0]++;
                            return Optional.<Result>empty();
                        }
                        LOG.error("Undoing the import of {} stopped", cell.id(), failure);
                        return Optional.<Result>of(new Result.UndoStopped(cell.id(), reason(failure)));
                    }), serverThread);
        }
        // Frees the flag whichever way the chain ends.
        return chain.thenApply(stopped -> stopped.orElseGet(() -> new Result.Undone(undone[0])))
                .whenComplete((result, failure) -> busy.set(false));
    }

    private CompletableFuture<Void> undoCell(Gallery gallery, Cell cell, String actor) {
        int season = gallery.season();
        // The owner is read from the scanned gallery for its season; a cell without one stops
        // before any hold is taken.
        Optional<PlayerId> owner = cell.owner(season);
        if (owner.isEmpty()) {
            return CompletableFuture.failedFuture(new Stop("it has no owner"));
        }
        PlayerId id = owner.get();
        // The owner's record is held for the whole undo, world save included.
        if (!hold.hold(id)) {
            return CompletableFuture.failedFuture(new Stop(BUSY));
        }
        // A curation in progress makes the record busy too.
        if (curating.test(id)) {
            // Released here because `heldUndo`, which would release it, is never reached.
            hold.release(id);
            return CompletableFuture.failedFuture(new Stop(BUSY));
        }
        // Released on the server thread after the undo completes or fails, so the hold covers the
        // world save.
        return heldUndo(gallery, cell, actor, id).whenCompleteAsync((done, failure) -> hold.release(id), serverThread);
    }

    private CompletableFuture<Void> heldUndo(Gallery gallery, Cell cell, String actor, PlayerId id) {
        int season = gallery.season();
        Optional<PlayerId> owner = Optional.of(id);
        Bounds bounds = cell.bounds().orElseThrow();
        // A missing record or one without an imported part stops before any journal entry is
        // opened.
        return writer.submit(() -> archives.read(owner.get(), season)).thenCompose(read -> {
            if (read.isEmpty() || read.get().imported().isEmpty()) {
                throw new Stop("its owner has no imported record");
            }
            // The undo gets its own journal entry.
            return journal.append(JournalKind.IMPORT_UNDO_STARTED, owner.get(), season, read.get().contentHash())
                    .thenApply(started -> read.get());
        }).thenComposeAsync(record -> platform.imports().scan(bounds.min(), bounds.max())
                .thenApplyAsync(live -> {
                    // `putBack` checks, then restores, and the world is saved straight after on
                    // the server thread.
                    ArchiveRecord putBack = putBack(gallery, cell, record, live);
                    platform.imports().saveWorld(bounds.dimension());
                    return putBack;
                }, serverThread)
                .exceptionallyCompose(failure -> {
                    // Unchanged means `putBack` changed nothing, so the entry is closed. A Stop
                    // from a container that wouldn't fill leaves the entry open.
                    if (unwrap(failure) instanceof Unchanged unchanged) {
                        // Nothing was put back: the undo's journal entry is closed.
                        return journal.append(JournalKind.IMPORT_UNDO_DONE, owner.get(), season, record.contentHash())
                                .thenApply(closed -> {
                                    throw unchanged;
                                });
                    }
                    return CompletableFuture.failedFuture(failure);
                }), serverThread)
                .thenCompose(record -> writer.submit(() -> archives.moveAside(owner.get(), season, "import-undone-" + clock.millis()))
                        .thenApply(aside -> record))
                .thenComposeAsync(record -> {
                    // Re-reads the gallery from the hall, removes the three anchor types, clears
                    // the season's owner and the imported mark, and saves.
                    Gallery current = hall.gallery(gallery.id()).orElse(gallery);
                    Cell next = current.cell(cell.id()).orElse(cell);
                    for (AnchorType type : List.of(AnchorType.FIGURE, AnchorType.ARCHIVE, AnchorType.TROPHY)) {
                        next = next.withoutAnchors(type);
                    }
                    next = next.withOwner(season, Optional.empty()).withImported(false);
                    hall.save(current.withCell(next));
                    audit.record(actor, "import-undo", record.name(), "ok",
                            "cell " + gallery.id() + ":" + cell.id() + "; " + summary(record.imported().orElseThrow()));
                    // The undo's entry closes only after the gallery is saved and the audit
                    // written.
                    return journal.append(JournalKind.IMPORT_UNDO_DONE, owner.get(), season, record.contentHash());
                }, serverThread)
                .thenApply(done -> null);
    }

    /**
     * Returns the record's items to the cell. Every container must still be
     * there and be empty or already hold the record's items; otherwise nothing
     * is changed. Then the cell's tagged displays are removed, containers are
     * filled, and a missing stand or frame is spawned again.
     */
    private ArchiveRecord putBack(Gallery gallery, Cell cell, ArchiveRecord record, Imports.Scan live) {
        ImportedCell imported = record.imported().orElseThrow();
        // All containers are checked first; one that is gone, or that holds anything other than
        // nothing or the record's own items, throws Unchanged before any change.
        for (ImportedCell.Container container : imported.containers()) {
            Optional<Imports.Container> found = live.containers().stream()
                    .filter(c -> sameBlock(c.block(), container.block())).findFirst();
            if (found.isEmpty()) {
                throw new Unchanged("the " + type(container.type()) + " at " + place(container.block()) + " is gone");
            }
            if (!isEmpty(found.get().slots()) && !same(found.get().slots(), container.slots())) {
                throw new Unchanged("the " + type(container.type()) + " at " + place(container.block()) + " isn't empty");
            }
        }
        // Remove the displays tagged to this cell.
        Bounds bounds = cell.bounds().orElseThrow();
        // Removes within the cell's bounds every display whose tag starts with this gallery, cell
        // and season prefix.
        platform.displays().removeTagged(bounds.min(), bounds.max(),
                DisplayTag.prefix(gallery.id(), cell.id(), gallery.season()));
        for (ImportedCell.Container container : imported.containers()) {
            // A container already holding the record's items is not filled again. A fill that
            // fails stops after earlier containers were filled and the displays removed.
            boolean holds = live.containers().stream()
                    .anyMatch(c -> sameBlock(c.block(), container.block())
                            && same(c.slots(), container.slots()));
            if (!holds && !platform.imports().fillContainer(container.block(), container.slots())) {
                throw new Stop("the " + type(container.type()) + " at " + place(container.block())
                        + " wouldn't take its items");
            }
        }
        // A stand is spawned only if no live stand stands in its block, so an undo run twice does
        // not make two.
        imported.stand().filter(stand -> live.stands().stream()
                        .noneMatch(s -> sameBlock(s.at(), stand.at())))
                .ifPresent(stand -> platform.imports().spawnStand(stand.at(), stand.properties(), stand.equipment()));
        for (ImportedCell.Frame frame : imported.frames()) {
            // A frame is spawned only when its block has none, with the recorded properties and
            // item.
            if (live.frames().stream().noneMatch(f -> sameBlock(f.at(), frame.at()))) {
                platform.imports().spawnFrame(frame.at(), frame.properties(), frame.item());
            }
        }
        return record;
    }

    // ---- report ------------------------------------------------------------------

    private CompletableFuture<String> report(Gallery gallery, List<Plan> plans, boolean dryRun) {
        StringBuilder text = new StringBuilder();
        // The header names the kind of run, the gallery, its season and the clock's current
        // instant.
        text.append(dryRun ? "Dry run of the import of " : "Import of ").append(gallery.id())
                .append(" (Season ").append(gallery.season()).append("), ").append(clock.instant()).append('\n');
        // The report lists the cells sorted by id.
        List<Plan> sorted = plans.stream()
                .sorted(java.util.Comparator.comparing(p -> p.cell().id()))
                .toList();
        for (Plan plan : sorted) {
            text.append('\n');
            describe(text, plan);
        }
        String name = reportName(gallery.id());
        java.nio.file.Path file = reports.resolve(name);
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        // Written through the writer with `AtomicFiles`, and completes with the file name for the
        // result.
        return writer.submit(() -> {
            com.syletia.seasons.core.store.AtomicFiles.write(file, bytes);
            return name;
        });
    }

    private static void describe(StringBuilder text, Plan plan) {
        // Each cell prints its status line, then its stand, containers, frames, signs and
        // left-over parts, indented by two spaces.
        text.append("Cell ").append(plan.cell().id()).append(": ");
        switch (plan.owner()) {
            case Owner.Found found -> text.append("ready\n")
                    .append("  owner: ").append(found.name()).append(" (").append(found.id()).append("), ")
                    .append(found.how()).append('\n');
            case Owner.Flagged flagged -> text.append("flagged: ").append(flagged.reason()).append('\n');
            case Owner.Done done -> text.append("already imported\n");
        }
        ImportedCell imported = plan.imported();
        imported.stand().ifPresent(stand -> {
            text.append("  armour stand at ").append(place(stand.at())).append(':');
            // Index i of the equipment list is named by `ImportedCell.EQUIPMENT.get(i)`, and empty
            // slots are left out.
            for (int i = 0; i < stand.equipment().size(); i++) {
                int slot = i;
                stand.equipment().get(i).ifPresent(item -> text.append(' ')
                        .append(ImportedCell.EQUIPMENT.get(slot)).append(' ').append(item(item)).append(';'));
            }
            text.append('\n');
        });
        for (ImportedCell.Container container : imported.containers()) {
            // Stacks are the filled slots and items are the sum of their counts: slots holding 64
            // and 6 give "2 stacks, 70 items".
            List<com.syletia.seasons.core.port.NeutralItem> items = container.slots().stream()
                    .flatMap(Optional::stream).toList();
            text.append("  ").append(type(container.type())).append(" at ").append(place(container.block()))
                    .append(": ").append(items.size()).append(" stacks, ")
                    .append(items.stream().mapToInt(HallImporter::count).sum()).append(" items\n");
        }
        for (ImportedCell.Frame frame : imported.frames()) {
            text.append("  item frame at ").append(place(frame.at())).append(": ")
                    .append(frame.item().map(HallImporter::item).orElse("empty")).append('\n');
        }
        for (String sign : imported.signs()) {
            // Newlines in a sign's text become spaces, so each sign stays on one line.
            text.append("  sign: ").append(sign.replace('\n', ' ')).append('\n');
        }
        // Parts the scan found but the import doesn't capture, with their item counts, listed so
        // an admin sees what stays behind.
        for (Imports.Other other : plan.scan().others()) {
            text.append("  left in place: ").append(type(other.type())).append(" at ").append(place(other.block()))
                    .append(" with ").append(other.items()).append(" items\n");
        }
    }

    // ---- small helpers -------------------------------------------------------------

    private static String summary(ImportedCell imported) {
        // For example "3 stacks, 70 items, hash " followed by the hash, used on both sides of the
        // audit lines.
        List<com.syletia.seasons.core.port.NeutralItem> items = imported.items();
        return items.size() + " stacks, " + items.stream().mapToInt(HallImporter::count).sum()
                + " items, hash " + com.syletia.seasons.core.archive.ArchiveHash.ofImported(imported);
    }

    private static String item(com.syletia.seasons.core.port.NeutralItem item) {
        return count(item) + " × " + id(item);
    }

    private static String id(com.syletia.seasons.core.port.NeutralItem item) {
        try {
            // Reads the NBT "id" key; a missing key prints as "null".
            return String.valueOf(Nbt.read(item.nbt()).get("id"));
        } catch (IOException e) {
            return "an unreadable item";
        }
    }

    private static int count(com.syletia.seasons.core.port.NeutralItem item) {
        try {
            // A missing or non-numeric "count", or unreadable NBT, counts as 1.
            return Nbt.read(item.nbt()).get("count") instanceof Number n ? n.intValue() : 1;
        } catch (IOException e) {
            return 1;
        }
    }

    private static String type(String id) {
        // "minecraft:trapped_chest" becomes "trapped chest"; other namespaces keep their prefix
        // but still lose underscores.
        String bare = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        return bare.replace('_', ' ');
    }

    private static String place(Position at) {
        return at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
    }

    /** The block a part sits in, as a block-precise position for anchors. */
    private static Position block(Position at) {
        // Keeps dimension, block coordinates and yaw, and sets pitch to 0 for the anchor.
        return new Position(at.dimension(), at.blockX(), at.blockY(), at.blockZ(), at.yaw(), 0);
    }

    private static boolean sameBlock(Position a, Position b) {
        // Only dimension and block coordinates count, so a stand moved within its block is still
        // the same place.
        return a.dimension().equals(b.dimension()) && a.blockX() == b.blockX()
                && a.blockY() == b.blockY() && a.blockZ() == b.blockZ();
    }

    private static boolean isEmpty(List<Optional<com.syletia.seasons.core.port.NeutralItem>> slots) {
        // A list with no slots counts as empty too.
        return slots.stream().allMatch(Optional::isEmpty);
    }

    /** Slots equal when every stack's canonical bytes are equal: a comparison, never a mutation. */
    static boolean same(List<Optional<com.syletia.seasons.core.port.NeutralItem>> a,
                        List<Optional<com.syletia.seasons.core.port.NeutralItem>> b) {
        // Slots are compared position by position, so the same items in other slots differ.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Optional<com.syletia.seasons.core.port.NeutralItem> x = a.get(i);
            Optional<com.syletia.seasons.core.port.NeutralItem> y = b.get(i);
            if (x.isPresent() != y.isPresent()) {
                return false;
            }
            // Canonical forms are compared instead of the stored bytes, so two encodings of the
            // same NBT match.
            if (x.isPresent() && !java.util.Arrays.equals(canonical(x.get()), canonical(y.get()))) {
                return false;
            }
        }
        return true;
    }

    private static byte[] canonical(com.syletia.seasons.core.port.NeutralItem item) {
        try {
            return Nbt.canonical(Nbt.read(item.nbt()));
        } catch (IOException e) {
            // Unreadable NBT falls back to its raw bytes, which then must match exactly.
            return item.nbt();
        }
    }

    /** Stops an import or undo; its message is the reason shown to the user. */
    static final class Stop extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Stop(String reason) {
            // No suppression and no stack trace: the message is the whole of what the failure
            // reports.
            super(reason, null, false, false);
        }
    }

    /** The cell isn't as expected and nothing was emptied or changed. */
    static final class Unchanged extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Unchanged(String reason) {
            // Built like Stop; only its type differs, and callers read it as "nothing was
            // changed".
            super(reason, null, false, false);
        }
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable cause = failure;
        // Peels off nested CompletionExceptions, stopping at one with no cause.
        while (cause instanceof java.util.concurrent.CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static String reason(Throwable failure) {
        Throwable cause = unwrap(failure);
        // Stop and Unchanged show only their message; any other failure shows its class name as
        // well, through `toString`.
        return cause instanceof Stop || cause instanceof Unchanged ? String.valueOf(cause.getMessage()) : String.valueOf(cause);
    }
}
