/*
 * Runs cell moves and swaps as a chain of asynchronous steps. Checks on the server executor decide
 * whether the pair may move. Snapshots, census and cell records are then written to files in dir
 * through the writer, a started entry goes to the journal, the world is rewritten and checked, and
 * a done entry closes it. The busy map is shared by every step and by decide, and it freezes both
 * cells until the chain ends either way. Finished moves leave a properties record that moves and
 * undo read back, while an interrupted move is restored from its snapshots by rollBack, both after
 * a failure and from the recovery handler.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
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
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Moves a cell's contents into another cell's bounds, or swaps two cells, turning the contents so the doors match.
 * Each move is journaled and snapshotted, so an interrupted one is put back on the next start, and a finished one
 * can be undone.
 */
public final class CellMoves {

    private static final Logger LOG = SeasonsLog.get();
    /**
     * Block type that notEmpty treats as empty space; any other type inside the interior makes the
     * cell count as holding something.
     */
    private static final String AIR = "minecraft:air";
    /** How many finished moves keep their records for undo. */
    static final int KEEP = 64;

    /** The outcome, turned into wording by the caller and carrying no text of its own. */
    public sealed interface Result {
        /** The two cells, in the order given, and the quarter turns applied. */
        record Done(HallService.CellRef a, HallService.CellRef b, int turn, boolean dryRun) implements Result {}
        /**
         * A refusal carries a message key and a flat list of placeholder name and value pairs, for
         * example cell followed by the cell's key.
         */
        record Refused(String key, List<String> placeholders) implements Result {}
    }

    /**
     * Collects the varargs into an immutable list, so the pairs keep the order written at each
     * call.
     */
    private static Result refused(String key, String... placeholders) {
        return new Result.Refused(key, List.of(placeholders));
    }

    private static java.util.concurrent.CompletableFuture<Result> done(Result result) {
        return java.util.concurrent.CompletableFuture.completedFuture(result);
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final Journal journal;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final Path dir;
    private final Clock clock;
    private final CellLayouts layouts;
    /**
     * Every continuation that touches the world, players or the hall is handed to this executor,
     * which passes the task to the platform scheduler's global runner.
     */
    private final Executor serverThread;
    /**
     * Feeds nextId, where the value is reduced modulo a thousand, so the suffix is the low three
     * digits of an ever rising count.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * A no-op until bindRedraw replaces it, so moves work without anything listening.
     */
    private Consumer<HallService.CellRef> redraw = ref -> {};
    private Optional<Dealer> dealer = Optional.empty();
    /**
     * Consulted after the world and the cells' records are written; when it reports halted, the
     * chain fails there and nothing is put back.
     */
    private CrashPoints crash = CrashPoints.NONE;
    /** The cells in a running move, by key, frozen for everyone else until it is finished. */
    private final Map<String, Bounds> busy = new ConcurrentHashMap<>();

    public CellMoves(final Platform platform, final ConfigHolder config, final HallService hall, final Journal journal,
                     final SerialWriter writer, final AuditLog audit, final Path dir, final Clock clock,
                     final CellLayouts layouts) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.journal = journal;
        this.writer = writer;
        this.audit = audit;
        this.dir = dir;
        this.clock = clock;
        this.layouts = layouts;
        // A method reference turns the scheduler into an Executor, so thenComposeAsync and
        // thenApplyAsync can hop back onto it.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** Called with each cell after a move or a rollback changed it. */
    public void bindRedraw(final Consumer<HallService.CellRef> next) {
        redraw = next;
    }

    /**
     * Swaps in the crash points consulted in transaction; moves started later see the new value.
     */
    public void bindCrash(final CrashPoints next) {
        crash = next;
    }

    /** Told about each finished move, with the cells' fingerprints from before it. */
    public void bindDealer(final Dealer next) {
        dealer = Optional.of(next);
    }

    /**
     * run checks this first and refuses with unsupported, so no world work is attempted on a
     * platform without the capability.
     */
    public boolean supported() {
        return platform.capabilities().has(Capability.CELL_MOVES);
    }

    /** Exchanges the two cells' contents, turned to match their doors. */
    public java.util.concurrent.CompletableFuture<Result> swap(final HallService.CellRef a, final HallService.CellRef b,
            final String actor, final Optional<PlayerId> player, final boolean dryRun) {
        // With intoEmpty false, both cells' contents go both ways and neither needs to be empty.
        return run(a, b, false, actor, player, dryRun, Optional.empty());
    }

    /**
     * Like a swap, but refused unless {@code to} is empty, so {@code from} is left with what {@code to} had.
     * Destination contents are refused rather than displaced.
     */
    public java.util.concurrent.CompletableFuture<Result> move(final HallService.CellRef from,
            final HallService.CellRef to, final String actor, final Optional<PlayerId> player, final boolean dryRun) {
        // The transaction is the same exchange as a swap; intoEmpty only adds the not-empty check
        // on the destination in refusal and names the audit action.
        return run(from, to, true, actor, player, dryRun, Optional.empty());
    }

    /**
     * Checks that need no world access run at once on the caller's thread and answer with an
     * already completed future. Both cells are then loaded one after the other, and the rest runs
     * on the server executor against fresh copies of the cells. Any failure that escapes,
     * including a failed future from transaction, is logged and turned into a failed refusal, so
     * callers always get a Result.
     */
    private java.util.concurrent.CompletableFuture<Result> run(final HallService.CellRef a0,
            final HallService.CellRef b0, final boolean intoEmpty, final String actor,
            final Optional<PlayerId> player, final boolean dryRun, final Optional<String> undoing) {
        if (!supported()) {
            return done(refused("unsupported"));
        }
        // Moving a cell onto itself is refused by key before its bounds are read.
        if (a0.key().equals(b0.key())) {
            return done(refused("same", "cell", a0.key()));
        }
        // Names the first cell without bounds, a0 when both lack them; the later steps read bounds
        // with orElseThrow.
        if (a0.cell().bounds().isEmpty() || b0.cell().bounds().isEmpty()) {
            return done(refused("no-bounds", "cell", a0.cell().bounds().isEmpty() ? a0.key() : b0.key()));
        }
        return loaded(a0).thenCompose(ok -> loaded(b0))
            .thenComposeAsync(ok -> {
                // Re-read after loading, so that refusal, turn and the transaction see the hall's
                // current records, not the ones the caller held.
                final HallService.CellRef a = current(a0);
                final HallService.CellRef b = current(b0);
                final Optional<Result> refusal = refusal(a, b, intoEmpty);
                if (refusal.isPresent()) {
                    return done(refusal.get());
                }
                // Computed again here so a dry run reports the same turn the real move would use.
                final int turn = turn(a, b);
                // A dry run stops once every refusal check has passed, and it touches no files,
                // journal or world.
                if (dryRun) {
                    return done(new Result.Done(a, b, turn, true));
                }
                // undoing is empty for swap and move; only undo passes the id of the move it
                // reverses.
                return transaction(a, b, turn, intoEmpty, actor, player, undoing);
            }, serverThread)
            .exceptionally(failure -> {
                // Logs both keys and the failure; the refusal names them as cell and other.
                LOG.error("Couldn't move cell {} to {}", a0.key(), b0.key(), failure);
                return refused("failed", "cell", a0.key(), "other", b0.key());
            });
    }

    /** Why the two can't be moved as they stand — or nothing, when they can. */
    Optional<Result> refusal(final HallService.CellRef a, final HallService.CellRef b, final boolean intoEmpty) {
        // The checks run in a fixed order, and the first that fails is returned: dimension, busy,
        // stamp hold, size, occupants, entities, then emptiness.
        final Bounds ab = a.cell().bounds().orElseThrow();
        final Bounds bb = b.cell().bounds().orElseThrow();
        if (!ab.dimension().equals(bb.dimension())) {
            return Optional.of(refused("dimension", "cell", a.key(), "other", b.key()));
        }
        // Another running move holds one of these keys; the refusal names a when both are busy.
        if (busy.containsKey(a.key()) || busy.containsKey(b.key())) {
            return Optional.of(refused("busy", "cell", busy.containsKey(a.key()) ? a.key() : b.key()));
        }
        // A gallery held for a stamp blocks the move too, and this refusal always names a.
        if (hall.heldForStamp(a.gallery().id()) || hall.heldForStamp(b.gallery().id())) {
            return Optional.of(refused("busy", "cell", a.key()));
        }
        // Size is checked with the turn the move would really use, so a cell 3 by 5 can still fit
        // one 5 by 3 once given a quarter turn.
        final int turn = turn(a, b);
        if (!fits(ab, bb, turn)) {
            return Optional.of(refused("size", "cell", a.key(), "size", ab.size(), "other", b.key(),
                "other-size", bb.size()));
        }
        // Any online player standing inside either box blocks the move; the refusal names that
        // player and the cell, preferring a when the position is in both.
        for (final PlayerRef online : platform.players().online()) {
            final Position at = platform.players().position(online.id());
            if (ab.contains(at) || bb.contains(at)) {
                return Optional.of(refused("occupied", "cell", ab.contains(at) ? a.key() : b.key(),
                    "name", online.name()));
            }
        }
        if (!config.get().config().cells().moveEntities()) {
            // Entities are only carried when the config allows it.
            for (final HallService.CellRef ref : List.of(a, b)) {
                // Only the first decoration found is reported; the search box is each cell's own
                // bounds.
                final List<String> found = platform.world().decorationIn(min(ref), max(ref));
                if (!found.isEmpty()) {
                    return Optional.of(refused("entities", "cell", ref.key(), "what", found.getFirst()));
                }
            }
        }
        // Only move asks for an empty destination; swap carries whatever b holds back into a.
        if (intoEmpty) {
            final Optional<String> why = notEmpty(b);
            if (why.isPresent()) {
                return Optional.of(refused("not-empty", "cell", b.key(), "what", why.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * What keeps a cell from counting as empty: its first owner's name, else the first block that isn't air, else
     * the first entity.
     */
    Optional<String> notEmpty(final HallService.CellRef ref) {
        // Owners are checked before the world is read, so an owned cell is refused without
        // scanning its blocks.
        if (!ref.cell().owners().isEmpty()) {
            return Optional.of(hall.nameOf(ref.cell().owners().values().iterator().next()));
        }
        final Bounds b = ref.cell().bounds().orElseThrow();
        // Walks interior positions only and stops at the first block that isn't air, reporting its
        // type and block coordinates.
        for (final Position at : CellLayouts.interior(b)) {
            final String type = platform.world().block(at).type();
            if (!type.equals(AIR)) {
                return Optional.of(type + " at " + at.blockX() + " " + at.blockY() + " " + at.blockZ());
            }
        }
        // Entities are looked for over the full bounds, not just the interior.
        final List<String> entities = platform.world().decorationIn(b.min(), b.max());
        return entities.isEmpty() ? Optional.empty() : Optional.of(entities.getFirst());
    }

    private java.util.concurrent.CompletableFuture<Result> transaction(final HallService.CellRef a,
            final HallService.CellRef b, final int turn, final boolean intoEmpty, final String actor,
            final Optional<PlayerId> player, final Optional<String> undoing) {
        // Everything up to the writer call runs synchronously on the server executor inside run,
        // so the snapshots, census and fingerprints all come from one moment of the world.
        final String id = nextId();
        final Bounds ab = a.cell().bounds().orElseThrow();
        final Bounds bb = b.cell().bounds().orElseThrow();
        // Whole-area captures, later placed into the other cell, or back into their own cell on a
        // rollback.
        final byte[] snapA = platform.world().captureWhole(ab.min(), ab.max());
        final byte[] snapB = platform.world().captureWhole(bb.min(), bb.max());
        // Both later checks compare against this census: once before the world is written, to
        // catch changes made while the files were saved, and once after, crosswise, since a's
        // contents should then be in b.
        final Census beforeA = census(ab);
        final Census beforeB = census(bb);
        // These fingerprints are from before the move and are passed to the dealer once the move
        // is written.
        final String heldA = layouts.fingerprint(a);
        final String heldB = layouts.fingerprint(b);
        final Properties meta = new Properties();
        meta.setProperty("id", id);
        meta.setProperty("a", a.key());
        meta.setProperty("b", b.key());
        meta.setProperty("turn", Integer.toString(turn));
        meta.setProperty("kind", intoEmpty ? "move" : "swap");
        meta.setProperty("actor", actor);
        meta.setProperty("at", clock.instant().toString());
        // The record is written as started first, so a record on disk that never reaches done is
        // skipped by moves and can only be rolled back, not undone.
        meta.setProperty("state", "started");
        // Season 0 is used when the hall has no season state; the value goes into every journal
        // entry of this move.
        final int season = hall.seasonState().map(s -> s.season()).orElse(0);
        // Both cells are marked busy before anything is written, so decide denies edits to them
        // from here until one of the ends below removes them.
        busy.put(a.key(), ab);
        busy.put(b.key(), bb);
        // started means the started journal entry exists, written means the world is about to
        // change, and closed means the done entry exists. The failure handler reads all three to
        // choose between rolling back, only closing the journal, or doing nothing.
        final AtomicBoolean started = new AtomicBoolean();
        final AtomicBoolean closed = new AtomicBoolean();
        final AtomicBoolean written = new AtomicBoolean();
        // The cells' records are saved beside the snapshots, so a rollback can restore them along with the blocks.
        final Gallery copyA = onlyCell(a);
        // These copies hold the records as they were before the move, for cellIn to read back
        // during a rollback.
        final Gallery copyB = onlyCell(b);
        // Files are written in this order with the properties record last, so a failure before it
        // leaves snapshots but no record.
        return writer.submit(() -> {
            Files.createDirectories(dir);
            AtomicFiles.write(dir.resolve(id + "-a.nbt"), snapA);
            AtomicFiles.write(dir.resolve(id + "-b.nbt"), snapB);
            GalleryFiles.write(dir.resolve(id + "-a.yml"), dir.resolve("backups"), copyA);
            GalleryFiles.write(dir.resolve(id + "-b.yml"), dir.resolve("backups"), copyB);
            writeMeta(id, meta);
            return true;
        })
        .thenCompose(saved -> journal.append(JournalKind.CELL_MOVE_STARTED, player.orElse(null), season, id))
        .thenComposeAsync(startedEntry -> {
            // From here a failure has to be undone, since the journal holds an open started entry.
            started.set(true);
            // The cells may have changed while the snapshots were written.
            final HallService.CellRef nowA = current(a);
            // If the bounds changed under the move, the snapshots would be the wrong shape. The
            // move then fails before written is set, so only the journal is closed and the files
            // dropped.
            final HallService.CellRef nowB = current(b);
            if (!nowA.cell().bounds().equals(a.cell().bounds()) || !nowB.cell().bounds().equals(b.cell().bounds())) {
                throw new IllegalStateException("a cell's bounds changed during its move");
            }
            // Players are checked again because one may have walked in while the writer ran;
            // Changed carries the occupied key back as a refusal.
            for (final PlayerRef online : platform.players().online()) {
                final Position here = platform.players().position(online.id());
                if (ab.contains(here) || bb.contains(here)) {
                    throw new Changed("occupied", ab.contains(here) ? a.key() : b.key(), online.name());
                }
            }
            // Anything added or taken since the snapshots would be lost, so the move is refused instead.
            if (!census(ab).equals(beforeA) || !census(bb).equals(beforeB)) {
                // changed-during goes back to the caller as a refusal, not as a plain failure.
                throw new Changed("changed-during", a.key(), b.key());
            }
            // Set before the first world change, so any failure from here on restores both cells
            // from their snapshots.
            written.set(true);
            // Both areas are emptied before either is placed, so clearing the second area doesn't
            // wipe the first placement.
            platform.world().emptyForMove(ab.min(), ab.max());
            platform.world().emptyForMove(bb.min(), bb.max());
            // a's snapshot goes into b's bounds turned by turn, and b's goes into a's by the
            // inverse, so with turn 1 b's contents are placed with 3 quarter turns.
            platform.world().placeWhole(snapA, bb.min(), bb.max(), turn);
            platform.world().placeWhole(snapB, ab.min(), ab.max(), ((4 - turn) % 4));
            // Check what the world holds now against the snapshots' census.
            final Census afterA = census(ab);
            // The check is crosswise: b should now hold exactly what a held, and a what b held.
            final Census afterB = census(bb);
            if (!afterB.equals(beforeA) || !afterA.equals(beforeB)) {
                LOG.error("Cell move {}: the cells didn't come out as their snapshots ({} into {}: {} for {}; "
                    + "{} into {}: {} for {}); putting both back", id, a.key(), b.key(), afterB, beforeA,
                    b.key(), a.key(), afterA, beforeB);
                // A mismatch is undone here at once, unturned into the original bounds, and the
                // world is saved before the failure propagates.
                putBack(snapA, ab, snapB, bb);
                platform.imports().saveWorld(ab.dimension());
                throw new IllegalStateException("cell move " + id + " didn't check out");
            }
            // Records follow the blocks. a keeps its gate anchors and gate state but takes b's
            // owners, other anchors and the rest, mapped from bb into ab by the same inverse turn
            // that moved b's blocks.
            final Cell nextA = carried(nowA.cell(), nowB.cell(), bb, ab, (4 - turn) % 4); // inverse turn
            final Cell nextB = carried(nowB.cell(), nowA.cell(), ab, bb, turn);
            // The chain continues once both galleries are saved.
            return saveBoth(nowA, nextA, nowB, nextB);
        }, serverThread)
        .thenApplyAsync(saved -> {
            // The crash point is reached only when a player is given. halted then fails the chain
            // after the world and records are written but before the done entry, and the failure
            // handler leaves everything in place.
            player.ifPresent(p -> crash.reached(CrashPoint.CELL_MOVE_WRITTEN, p));
            if (crash.halted()) {
                throw new IllegalStateException("halted at a crash point");
            }
            final HallService.CellRef nowA = current(a);
            final HallService.CellRef nowB = current(b);
            // The dealer gets the cells as they are now, plus the fingerprints taken before the
            // move.
            dealer.ifPresent(d -> d.swapped(nowA, heldA, nowB, heldB));
            platform.imports().saveWorld(ab.dimension());
            // The after fingerprints go in the record, and undo later compares them with the cells
            // to see whether anything changed since.
            meta.setProperty("afterA", layouts.fingerprint(nowA));
            meta.setProperty("afterB", layouts.fingerprint(nowB));
            // The record turns done in memory here; it reaches disk in the next step, and only for
            // a move that isn't an undo.
            meta.setProperty("state", "done");
            return true;
        }, serverThread)
        .thenCompose(flushed -> writer.submit(() -> {
            // An undo leaves no record of its own.
            if (undoing.isEmpty()) {
                // Rewrites the same file that held started, now with done and the after
                // fingerprints.
                writeMeta(id, meta);
            }
            return true;
        }))
        .thenCompose(metaSaved -> journal.append(JournalKind.CELL_MOVE_DONE, player.orElse(null), season, id))
        .thenApply(entry -> {
            // Past this point a failure is not put back, because the journal already holds the
            // done entry.
            closed.set(true);
            return entry;
        })
        .thenCompose(doneEntry -> writer.submit(() -> {
            // Forgetting the undone id drops its record, so moves no longer lists it and it can't
            // be undone twice.
            if (undoing.isPresent()) {
                // An undo removes the undone move's record along with its own files.
                forget(undoing.get());
                forget(id);
            } else {
                // A finished move keeps only its properties record; its snapshots and cell copies
                // are deleted, since undo runs a fresh swap rather than restoring them.
                forgetSnapshots(id);
                // prune runs after this move's done record is on disk, so the move counts toward
                // the KEEP newest.
                prune();
            }
            return true;
        }))
        .handle((entry, failure) -> Optional.ofNullable(failure))
        .thenComposeAsync(failure -> {
            // handle turns every failure above into a value, so this step runs on the server
            // executor whether the chain succeeded or not.
            if (failure.isEmpty()) {
                busy.remove(a.key());
                busy.remove(b.key());
                final HallService.CellRef nowA = current(a);
                final HallService.CellRef nowB = current(b);
                // The audit action tells undo, move and swap apart, and the detail gives the turn
                // in degrees, for example turn 3 as 270.
                audit.record(actor, undoing.isPresent() ? "cell-move-undo" : intoEmpty ? "cell-move" : "cell-swap",
                    a.key() + " " + b.key(), "ok", "turn " + (turn * 90));
                redraw.accept(nowA);
                redraw.accept(nowB);
                return java.util.concurrent.CompletableFuture.completedFuture(
                    (Result) new Result.Done(nowA, nowB, turn, false));
            }
            // Completion wrappers are stripped, so a Changed thrown inside a stage can be
            // recognised.
            final Throwable cause = unwrap(failure.get());
            // Cells are put back only when the started entry exists, the done entry doesn't, and
            // no crash point halted the chain.
            if (!crash.halted() && started.get() && !closed.get()) {
                // Changed is an expected refusal, so it gets no error log.
                if (!(cause instanceof Changed)) {
                    LOG.error("Cell move {} failed part way; putting both cells back", id, cause);
                }
                // A full rollback is used once the world was touched; the other branch covers
                // failures before written was set.
                final java.util.concurrent.CompletableFuture<?> undone = written.get()
                        ? rollBack(id, player, season)
                        // Nothing was written to the world yet: close the journal entry and drop the files.
                        : journal.append(JournalKind.CELL_MOVE_DONE, player.orElse(null), season, id)
                                .thenCompose(entry -> writer.submit(() -> {
                                    forget(id);
                                    return true;
                                }));
                // busy is cleared whether or not the put-back succeeded, so a failed rollback
                // doesn't freeze the cells.
                return undone.handle((outcome, again) -> {
                    busy.remove(a.key());
                    busy.remove(b.key());
                    if (again != null) {
                        // The record remains, and the next start restores them again.
                        LOG.error("Cell move {} couldn't be put back; the next start will", id, again);
                    }
                    // A Changed becomes a refusal with its own key; every other failure maps to
                    // failed.
                    if (cause instanceof Changed changed) {
                        return refused(changed.key, "cell", changed.cell, "other", changed.other, "name", changed.other);
                    }
                    return refused("failed", "cell", a.key(), "other", b.key());
                });
            }
            // Halted at a crash point, not yet started, or already closed: nothing is put back here.
            busy.remove(a.key());
            // The failure stays exceptional here, and run's exceptionally step turns it into a
            // failed refusal.
            busy.remove(b.key());
            return java.util.concurrent.CompletableFuture.<Result>failedFuture(cause);
        }, serverThread);
    }

    /** A move stopped because a cell was occupied, or changed after its snapshot was taken. */
    private static final class Changed extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String key;
        final String cell;
        final String other;

        Changed(final String key, final String cell, final String other) {
            // Built with no suppression and no stack trace, since it only carries an expected
            // outcome in its three fields.
            super(key + " " + cell, null, false, false);
            this.key = key;
            this.cell = cell;
            this.other = other;
        }
    }

    /**
     * Follows causes through CompletionException and ExecutionException layers until it reaches
     * another kind, or a wrapper with no cause.
     */
    private static Throwable unwrap(final Throwable failure) {
        Throwable t = failure;
        while ((t instanceof java.util.concurrent.CompletionException
            || t instanceof java.util.concurrent.ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** Denies anything that would touch a cell while it is being moved. */
    public Optional<Decision> decide(final Intent intent) {
        // With no move running, nothing is looked up.
        if (busy.isEmpty()) {
            return Optional.empty();
        }
        // Each intent is reduced to the positions it touches; kinds not listed touch nothing and
        // are allowed.
        final List<Position> at = switch (intent) {
            case Intent.BreakBlock i -> List.of(i.block());
            case Intent.PlaceBlock i -> List.of(i.block());
            case Intent.UseBlock i -> List.of(i.block());
            case Intent.OpenContainer i -> i.blocks();
            case Intent.JoinContainers i -> i.blocks();
            case Intent.ChangeBlock i -> List.of(i.block());
            case Intent.Bucket i -> List.of(i.block());
            case Intent.UseEntity i -> List.of(i.at());
            case Intent.PlaceEntity i -> List.of(i.at());
            case Intent.HurtEntity i -> List.of(i.at());
            case Intent.TakeBook i -> List.of(i.block());
            case Intent.EditSign i -> List.of(i.block());
            // A player already inside a busy cell may still move, so they can leave it.
            case Intent.Move i -> busyAt(i.from()) ? List.<Position>of() : List.of(i.to());
            default -> List.<Position>of();
        };
        // The first position inside any busy bounds denies the intent with the configured
        // busy-here message.
        for (final Position p : at) {
            if (busyAt(p)) {
                return Optional.of(new Decision.Deny(Optional.of(config.get().messages().get("hof.move.busy-here"))));
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the running moves' bounds in turn; each move adds two entries.
     */
    private boolean busyAt(final Position p) {
        return busy.values().stream().anyMatch(b -> b.contains(p));
    }

    /**
     * Empties both areas first, then restores each snapshot unturned into the bounds given.
     */
    private void putBack(final byte[] snapA, final Bounds ab, final byte[] snapB, final Bounds bb) {
        platform.world().emptyForMove(ab.min(), ab.max());
        platform.world().emptyForMove(bb.min(), bb.max());
        platform.world().placeWhole(snapA, ab.min(), ab.max(), 0);
        platform.world().placeWhole(snapB, bb.min(), bb.max(), 0);
    }

    /** Both cells in one save when they share a gallery, so the second save doesn't undo the first. */
    private CompletableFuture<Void> saveBoth(final HallService.CellRef a, final Cell nextA,
            final HallService.CellRef b, final Cell nextB) {
        // When both cells share a gallery, one gallery value gets both cells, since saving two
        // separate copies would let the second keep a's old cell.
        if (a.gallery().id().equals(b.gallery().id())) {
            return hall.save(a.gallery().withCell(nextA).withCell(nextB));
        }
        // B's gallery is read again, so changes saved to it meanwhile aren't overwritten.
        return hall.save(a.gallery().withCell(nextA))
            .thenCompose(one -> hall.save(hall.gallery(b.gallery().id()).orElse(b.gallery()).withCell(nextB)));
    }

    /**
     * The cell {@code into} holding {@code from}'s contents: its own gate anchors and gate state, {@code from}'s
     * other anchors turned into place, and {@code from}'s owners and the rest.
     */
    static Cell carried(final Cell into, final Cell from, final Bounds fromBounds, final Bounds intoBounds, final int turn) {
        // Starts from into's own gate anchors, so the door stays where the cell's gate is; every
        // other anchor of from is carried across.
        final List<Anchor> anchors = new java.util.ArrayList<>(into.anchors(AnchorType.GATE));
        for (final Anchor anchor : from.anchors()) {
            if (anchor.type() != AnchorType.GATE) {
                anchors.add(carried(anchor, fromBounds, intoBounds, turn));
            }
        }
        // Identity, bounds and gateShut stay into's; owners, imported, pose, placeholder, card and
        // board come from from.
        return new Cell(into.id(), into.bounds(), anchors, from.owners(), from.imported(),
                from.pose(), into.gateShut(), from.placeholder(), from.card(), from.board());
    }

    /** One anchor moved from {@code from}'s bounds into {@code into}'s, turned by {@code turn} right angles. */
    static Anchor carried(final Anchor anchor, final Bounds from, final Bounds into, final int turn) {
        // The anchor's point and both corners of its area are mapped by the same position rule, so
        // areas keep their place relative to the carried blocks.
        final Position at = carried(anchor.at(), from, into, turn);
        // Each corner is mapped on its own and passed to between as it comes out, in into's
        // dimension.
        final Optional<Bounds> area = anchor.area().map(box -> {
            final Position one = carried(box.min(), from, into, turn);
            final Position two = carried(box.max(), from, into, turn);
            return Bounds.between(into.dimension(), one.blockX(), one.blockY(), one.blockZ(),
                two.blockX(), two.blockY(), two.blockZ());
        });
        // The facing turns with the anchor, while page, egg and scale are copied unchanged.
        final Optional<PlaqueFit.Facing> facing = anchor.facing().map(f -> turned(f, turn));
        return new Anchor(anchor.type(), at, anchor.page(), anchor.egg(), area, anchor.scale(), facing);
    }

    /**
     * A quarter turn maps offset (x, z) in bounds sized sx×sz to (sz-1−z, x) in bounds sized sz×sx, offsets measured
     * from the minimum corner. The fraction inside the block and the yaw turn along; y keeps its height above the
     * floor.
     */
    static Position carried(final Position p, final Bounds from, final Bounds into, final int turn) {
        // sx and sz are block counts, the span plus one, whereas fits compares spans.
        final int sx = from.maxX() - from.minX() + 1;
        final int sz = from.maxZ() - from.minZ() + 1;
        // Worked example: from x 10..14 and z 20..22 (sx 5, sz 3), with the point at x 11.25, z
        // 20.5, gives rx 1, rz 0, fx 0.25 and fz 0.5. With turn 1 that becomes nx 2, nz 1, gx 0.5
        // and gz 0.25, and with into's minimum at x 100, z 200 the result is x 102.5, z 201.25.
        final int rx = p.blockX() - from.minX();
        final int rz = p.blockZ() - from.minZ();
        // Fractions are measured with floor, so they stay in [0, 1) for negative coordinates too:
        // x −2.25 gives 0.75.
        final double fx = p.x() - Math.floor(p.x());
        final double fz = p.z() - Math.floor(p.z());
        int nx;
        int nz;
        double gx;
        double gz;
        // floorMod brings negative or large turns into 0..3, so turn −1 acts as 3.
        switch (Math.floorMod(turn, 4)) {
            case 1 -> {
                nx = sz - 1 - rz;
                nz = rx;
                // (1 − f) % 1 mirrors the fraction and maps 0 back to 0, so a point on a block
                // edge stays on one.
                gx = (1 - fz) % 1;
                gz = fx;
            }
            case 2 -> {
                nx = sx - 1 - rx;
                nz = sz - 1 - rz;
                gx = (1 - fx) % 1;
                gz = (1 - fz) % 1;
            }
            case 3 -> {
                nx = rz;
                nz = sx - 1 - rx;
                gx = fz;
                gz = (1 - fx) % 1;
            }
            default -> {
                nx = rx;
                nz = rz;
                gx = fx;
                gz = fz;
            }
        }
        // y is carried as the height above each box's floor and isn't turned.
        final double y = p.y() - from.minY() + into.minY();
        // Adds 90 degrees per quarter turn, then folds the result into [−180, 180). Yaw 170 with
        // turn 1 gives 260, and (260 + 540) % 360 − 180 = −100.
        final float yaw = (float) ((((p.yaw() + 90.0 * Math.floorMod(turn, 4)) % 360) + 540) % 360 - 180);
        // Pitch is kept, and the new point is in into's dimension.
        return new Position(into.dimension(), into.minX() + nx + gx, y, into.minZ() + nz + gz, yaw, p.pitch());
    }

    /** A facing turned a whole number of right angles, clockwise because north is −z. */
    static PlaqueFit.Facing turned(final PlaqueFit.Facing facing, final int turn) {
        final List<PlaqueFit.Facing> round = List.of(PlaqueFit.Facing.NORTH, PlaqueFit.Facing.EAST,
            PlaqueFit.Facing.SOUTH, PlaqueFit.Facing.WEST);
        // Any facing outside the four, such as UP, comes back unchanged; the others step round the
        // list, so WEST with turn 2 gives EAST.
        final int at = round.indexOf(facing);
        return at < 0 ? facing : round.get(Math.floorMod(at + turn, 4));
    }

    /** Whether {@code from}'s size matches {@code into}'s after {@code turn} quarter turns. */
    static boolean fits(final Bounds from, final Bounds into, final int turn) {
        // Spans are compared rather than counts, which gives the same answer since both sides
        // subtract the same one. Heights must match exactly.
        final int sx = from.maxX() - from.minX();
        final int sy = from.maxY() - from.minY();
        final int sz = from.maxZ() - from.minZ();
        final int tx = into.maxX() - into.minX();
        final int ty = into.maxY() - into.minY();
        final int tz = into.maxZ() - into.minZ();
        if (sy != ty) {
            return false;
        }
        // An odd turn swaps x and z, so spans of 4 by 2 fit a 2 by 4 target at turn 1 or 3.
        return turn % 2 == 0 ? (sx == tx && sz == tz) : (sx == tz && sz == tx);
    }

    /**
     * The quarter turns that bring {@code a}'s door round to where {@code b}'s faces, or one more when only that
     * makes the sizes fit.
     */
    int turn(final HallService.CellRef a, final HallService.CellRef b) {
        final Bounds ab = a.cell().bounds().orElseThrow();
        final Bounds bb = b.cell().bounds().orElseThrow();
        final PlaqueFit.Facing doorA = door(a);
        final PlaqueFit.Facing doorB = door(b);
        // Takes the difference of the door indices, so door a EAST (1) and door b NORTH (0) give
        // floorMod(−1, 4) = 3.
        final int turn = Math.floorMod(index(doorB) - index(doorA), 4);
        // If the door turn leaves the sizes mismatched but one more quarter turn fits, that turn
        // is used; otherwise the door turn stands and refusal reports the size.
        if (!fits(ab, bb, turn) && fits(ab, bb, (turn + 1) % 4)) {
            return (turn + 1) % 4;
        }
        return turn;
    }

    private static int index(final PlaqueFit.Facing facing) {
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // UP counts as NORTH here.
            case UP -> 0;
        };
    }

    /** Which way this cell's door faces, worked out from its gate towards the gallery entry or the hub. */
    private PlaqueFit.Facing door(final HallService.CellRef ref) {
        final Bounds b = ref.cell().bounds().orElseThrow();
        // Prefers the gallery's entry; without one, it uses the hub centre at y 0 in this cell's
        // dimension.
        final Optional<Position> towards = hall.galleryEntry(ref.gallery())
            .or(() -> hall.hubCentre().map(c -> Position.of(b.dimension(), c[0], 0, c[1])));
        // The predicate lets DefaultLayout test whether a world block can be passed through.
        return DefaultLayout.door(b, ref.cell().gate(), towards, at -> platform.world().block(at).passable());
    }

    // ---- the census: what a move may neither add nor lose ----

    /** Block counts, items and entities, plus where the entities were, for the log. */
    record Census(java.util.Map<String, Integer> blocks, java.util.Map<NeutralItem, Integer> items,
            java.util.Map<String, Integer> entities, List<String> where) {
        @Override
        public boolean equals(final Object o) {
            // Equality ignores where, so the crosswise check after a move can still match even
            // though every entity has new coordinates.
            return o instanceof Census other && blocks.equals(other.blocks) && items.equals(other.items)
                && entities.equals(other.entities);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(blocks, items, entities);
        }

        @Override
        public String toString() {
            // The count is the number of filled slots, summed across item kinds.
            final int count = items.values().stream().mapToInt(Integer::intValue).sum();
            return blocks + ", " + count + " stacks, " + where;
        }
    }

    /**
     * Counts interior blocks by type and filled container slots by item, plus entities over the
     * whole bounds.
     */
    private Census census(final Bounds b) {
        // A TreeMap keeps the log output in a stable order; equality doesn't depend on that order.
        final java.util.Map<String, Integer> blocks = new java.util.TreeMap<>();
        final java.util.Map<NeutralItem, Integer> items = new java.util.HashMap<>();
        for (final Position at : CellLayouts.interior(b)) {
            blocks.merge(platform.world().block(at).type(), 1, Integer::sum);
            // Each filled slot adds 1 for its item, so identical items in two slots count 2.
            platform.inventories().container(at)
                .ifPresent(slots -> slots.forEach(slot -> slot.ifPresent(item -> items.merge(item, 1, Integer::sum))));
        }
        final java.util.Map<String, Integer> entities = new java.util.TreeMap<>();
        final List<String> where = platform.world().decorationIn(b.min(), b.max());
        for (final String found : where) {
            // Keyed by the first word of each entity description, so entities of one kind are
            // counted together.
            entities.merge(found.split(" ", 2)[0], 1, Integer::sum);
        }
        return new Census(blocks, items, entities, where);
    }

    // ---- undo ----

    /** A finished move's record. */
    public record Moved(String id, String a, String b, String kind, String actor, String afterA, String afterB) {}

    /** The completed moves, newest first, optionally just those involving {@code cell}. */
    public List<Moved> moves(final Optional<String> cell) {
        final List<Moved> out = new java.util.ArrayList<>();
        // A missing directory means no moves, and the list comes back empty.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only properties records are read; the snapshot and yml files beside them are
            // skipped.
            for (final Path file : files.filter(f -> f.toString().endsWith(".properties")).toList()) {
                final Optional<Properties> meta = meta(file);
                // Unreadable records are left out, and so are records still marked started, such
                // as an interrupted move or an undo in flight.
                if (meta.isEmpty() || !"done".equals(meta.get().getProperty("state"))) {
                    continue;
                }
                final Properties p = meta.get();
                final Moved moved = new Moved(p.getProperty("id"), p.getProperty("a"), p.getProperty("b"),
                    p.getProperty("kind"), p.getProperty("actor"), p.getProperty("afterA", ""),
                    p.getProperty("afterB", ""));
                if (cell.isEmpty() || cell.get().equals(moved.a()) || cell.get().equals(moved.b())) {
                    out.add(moved);
                }
            }
        } catch (final IOException e) {
            LOG.warn("Can't list the cell moves in {}", dir, e);
        }
        // Ids start with 13-digit zero-padded millis, so reversed string order puts the newest
        // first; moves in the same millisecond are ordered by their counter suffix.
        out.sort(java.util.Comparator.comparing(Moved::id).reversed());
        return out;
    }

    /**
     * Swaps back the newest finished move, of {@code cell} if one is given. Refused when either cell has changed
     * since the move, unless {@code force}.
     */
    public java.util.concurrent.CompletableFuture<Result> undo(final Optional<String> cell, final String actor,
            final Optional<PlayerId> player, final boolean force) {
        // Uses the same filter as moves, so it picks the newest finished move touching cell, or
        // the newest of all moves when no cell is given.
        final List<Moved> moves = moves(cell);
        if (moves.isEmpty()) {
            return done(refused("nothing-to-undo"));
        }
        final Moved last = moves.getFirst();
        // Both keys must still resolve to cells; the Found patterns bind a and b for the rest of
        // the method.
        if (!(hall.resolve(last.a()) instanceof HallService.Resolved.Found(HallService.CellRef a))
            || !(hall.resolve(last.b()) instanceof HallService.Resolved.Found(HallService.CellRef b))) {
            // One of the cells is gone.
            return done(refused("gone", "cell", last.a() + " " + last.b()));
        }
        return loaded(a).thenCompose(ok -> loaded(b)).thenComposeAsync(ok -> {
            final HallService.CellRef nowA = current(a);
            final HallService.CellRef nowB = current(b);
            // force skips the comparison with the fingerprints stored when the move finished.
            if (!force && (!layouts.fingerprint(nowA).equals(last.afterA())
                || !layouts.fingerprint(nowB).equals(last.afterB()))) {
                // The cells have changed since the move.
                return done(refused("changed-since", "cell", a.key(), "other", b.key()));
            }
            // Undo is a fresh swap of the two cells, with its own turn worked out from their
            // doors. It carries the undone id so the transaction deletes both records at the end.
            return run(nowA, nowB, false, actor, player, false, Optional.of(last.id()));
        }, serverThread);
    }

    // ---- recovery: an interrupted move is put back ----

    public RecoveryHandler recovery() {
        // Exposes recover as the handler the journal's recovery can call for an open operation.
        return this::recover;
    }

    private java.util.concurrent.CompletableFuture<RecoveryOutcome> recover(final OpenOperation operation) {
        // The first step's payloadHash is taken as the move id, the value transaction appends with
        // its started entry.
        return rollBack(operation.steps().getFirst().payloadHash(), operation.player(), operation.season());
    }

    private java.util.concurrent.CompletableFuture<RecoveryOutcome> rollBack(final String id,
            final Optional<PlayerId> player, final int season) {
        // Without the properties record the cells' keys are unknown, so recovery fails and the
        // files stay.
        final Optional<Properties> meta = meta(dir.resolve(id + ".properties"));
        if (meta.isEmpty()) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed(
                "cell move " + id + "'s record can't be read"));
        }
        final String keyA = meta.get().getProperty("a", "");
        final String keyB = meta.get().getProperty("b", "");
        if (!(hall.resolve(keyA) instanceof HallService.Resolved.Found(HallService.CellRef resolvedA))
            || !(hall.resolve(keyB) instanceof HallService.Resolved.Found(HallService.CellRef resolvedB))) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed(
                "cell move " + id + "'s cells " + keyA + ", " + keyB + " are gone"));
        }
        final byte[] snapA;
        final byte[] snapB;
        // Both snapshots are read before any world change, so a missing one fails without touching
        // either cell.
        try {
            snapA = Files.readAllBytes(dir.resolve(id + "-a.nbt"));
            snapB = Files.readAllBytes(dir.resolve(id + "-b.nbt"));
        } catch (final IOException e) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed(
                "cell move " + id + "'s snapshots can't be read"));
        }
        return loaded(resolvedA).thenCompose(ok -> loaded(resolvedB))
            .thenComposeAsync(ok -> {
                final HallService.CellRef nowA = current(resolvedA);
                final HallService.CellRef nowB = current(resolvedB);
                final Bounds ab = nowA.cell().bounds().orElseThrow();
                final Bounds bb = nowB.cell().bounds().orElseThrow();
                // The snapshots go back unturned at the cells' current bounds.
                putBack(snapA, ab, snapB, bb);
                // The cells' saved records go back too, kept at their current bounds.
                final Cell backA = cellIn(id + "-a.yml", nowA).orElse(nowA.cell());
                final Cell backB = cellIn(id + "-b.yml", nowB).orElse(nowB.cell());
                // withBounds keeps the restored records at the bounds the cells have now.
                return saveBoth(nowA, backA.withBounds(ab), nowB, backB.withBounds(bb))
                    .thenApplyAsync(saved -> {
                        platform.imports().saveWorld(ab.dimension());
                        redraw.accept(current(resolvedA));
                        redraw.accept(current(resolvedB));
                        return true;
                    }, serverThread);
            }, serverThread)
            .thenCompose(put -> writer.submit(() -> {
                // The files are deleted before the journal entry is closed.
                forget(id);
                return true;
            }))
            .thenCompose(forgotten -> journal.append(JournalKind.CELL_MOVE_DONE, player.orElse(null), season, id))
            .thenApply(closed -> {
                // Logged as a warning on every successful rollback, whether it came from recovery
                // or from a failed move.
                LOG.warn("Cell move {} of {} and {} didn't finish, and both were put back", id, keyA, keyB);
                return RecoveryOutcome.finished();
            });
    }

    /** The cell as saved in {@code file} before the move, if that file can be read. */
    private Optional<Cell> cellIn(final String file, final HallService.CellRef ref) {
        // Returns empty when the file is absent, can't be read, or doesn't hold this cell id.
        final Path path = dir.resolve(file);
        if (!Files.exists(path)) {
            return Optional.empty();
        }
        try {
            final ConfigurationNode node = YamlConfigurationLoader.builder().path(path).build().load();
            // The file is parsed as a gallery under this ref's gallery id, and the cell is then
            // looked up by its id.
            return GalleryFiles.read(ref.gallery().id(), node).cell(ref.cell().id());
        } catch (final IOException | GalleryFiles.Invalid e) {
            LOG.warn("Can't read {}; the cell keeps what it has now", path, e);
            return Optional.empty();
        }
    }

    // ---- the hall's current state ----

    private CompletableFuture<Void> loaded(final HallService.CellRef ref) {
        // Completes when the layouts report the cell loaded; each path waits on both cells before
        // reading the world.
        return layouts.loaded(ref);
    }

    private HallService.CellRef current(final HallService.CellRef ref) {
        // Falls back to the ref as given when its gallery or cell can no longer be found.
        return hall.gallery(ref.gallery().id())
            .flatMap(g -> g.cell(ref.cell().id()).map(c -> new HallService.CellRef(g, c)))
            .orElse(ref);
    }

    private static Position min(final HallService.CellRef ref) {
        return ref.cell().bounds().orElseThrow().min();
    }

    private static Position max(final HallService.CellRef ref) {
        return ref.cell().bounds().orElseThrow().max();
    }

    /** A copy of {@code ref}'s gallery holding only its cell. */
    private static Gallery onlyCell(final HallService.CellRef ref) {
        // Only id, kind, season and dimension are kept from the gallery, and the rest is emptied
        // so the file holds just this cell.
        final Gallery g = ref.gallery();
        return new Gallery(g.id(), g.kind(), g.season(), g.dimension(), Optional.empty(), Optional.empty(),
            List.of(), List.of(ref.cell()), Gallery.Settings.NONE, Optional.empty());
    }

    // ---- files ----

    private void writeMeta(final String id, final Properties meta) throws IOException {
        final StringWriter out = new StringWriter();
        // Properties.store writes escaped key=value lines, which meta reads back with load.
        meta.store(out, null);
        AtomicFiles.write(dir.resolve(id + ".properties"), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any read failure, a missing file included, comes back as empty.
     */
    private static Optional<Properties> meta(final Path file) {
        try {
            final Properties p = new Properties();
            p.load(new java.io.StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            return Optional.of(p);
        } catch (final IOException e) {
            return Optional.empty();
        }
    }

    private void forgetSnapshots(final String id) throws IOException {
        // The properties record is left in place, so a finished move stays listed for undo.
        for (final String suffix : List.of("-a.nbt", "-b.nbt", "-a.yml", "-b.yml")) {
            Files.deleteIfExists(dir.resolve(id + suffix));
        }
    }

    private void forget(final String id) throws IOException {
        forgetSnapshots(id);
        Files.deleteIfExists(dir.resolve(id + ".properties"));
    }

    /**
     * Deletes every finished move beyond the KEEP newest, so with 70 records the oldest 6 go.
     */
    private void prune() throws IOException {
        final List<Moved> all = moves(Optional.empty());
        // moves lists the newest first, so the tail from KEEP onward holds the oldest records.
        for (final Moved old : all.subList(Math.min(KEEP, all.size()), all.size())) {
            forget(old.id());
        }
    }

    private String nextId() {
        // Formats 13-digit zero-padded millis, a dash, then the counter modulo 1000 in three
        // digits, so millis 5 and count 1002 give 0000000000005-002.
        return String.format(Locale.ROOT, "%013d-%03d", clock.millis(), counter.getAndIncrement() % 1000);
    }
}
