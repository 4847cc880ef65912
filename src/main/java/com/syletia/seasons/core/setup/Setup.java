/*
 * Keeps the setup state, persists it to setup.json on the writer, and drives checkpoints and
 * rollback on top of Checkpoints and BlockLog. Disk work such as copying, diffing and reading the
 * log runs on the writer, while state changes, block reads and writes and the calls into World
 * continue on the server thread, with CompletableFuture chains passing between the two. start must
 * run first to load the state, and bind must supply the World before rollback is called. Each
 * checkpoint records the block log's length so a rollback can replay and cut the log from that
 * offset.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * The server's setup state, kept in {@code setup.json}, with its
 * checkpoints, the block log, and rollback to a checkpoint.
 *
 * <p>A checkpoint copies the live data and settings files; a rollback
 * undoes the imports since, restores the logged blocks and the files,
 * cuts the block log back, and reloads.
 */
public final class Setup {
    private static final Logger LOG = SeasonsLog.get();

    /** How long a finished setup's checkpoints are kept before they are pruned on start. */
    static final Duration KEPT = Duration.ofDays(30);

    /** How many checkpoints are kept. */
    private static final int MAX = 20;

    /** The server platform. */
    private final Platform platform;

    /** The writer the files are written on. */
    private final SerialWriter writer;
    /** The clock the pruning reads. */
    private final Clock clock;
    /** The state file's path. */
    private final Path file;
    /** The checkpoints' files. */
    private final Checkpoints checkpoints;
    /** The block log. */
    private final BlockLog blocks;
    /** Runs tasks on the server thread. */
    private final Executor serverThread;

    /** The state, as last loaded or saved. */
    private SetupState state = SetupState.already();
    /** The rest of the plugin the rollback works on, once bound. */
    private Optional<World> world = Optional.empty();

    /** The checkpoint taken before a rollback. */
    static final String BEFORE = "before-rollback";

    /**
     * Creates the setup keeper, reading the state on {@link #start}.
     *
     * @param platform the server platform.
     * @param writer the writer the files are written on.
     * @param clock the clock the pruning reads.
     * @param folder the folder of {@code setup.json}.
     * @param config the running config folder.
     */
    public Setup(Platform platform, SerialWriter writer, Clock clock, Path folder, Path config) {
        this.platform = platform;
        this.writer = writer;
        this.clock = clock;
        file = folder.resolve("setup.json");
        checkpoints = new Checkpoints(folder, config);
        // Tasks given to serverThread run through the platform scheduler's runGlobal.
        serverThread = platform.scheduler()::runGlobal;
        // The recording switch reads the state on every call, so blocks are logged only while a
        // setup is running and has at least one checkpoint to roll back to.
        blocks = new BlockLog(platform, writer, () -> state.setup() && !state.checkpoints().isEmpty(), checkpoints::blocks);
    }

    /** Binds the rest of the plugin the rollback works on. */
    public void bind(World next) {
        // Until bound, plan finds no imports since, refusal is empty and rollback throws from
        // orElseThrow.
        world = Optional.of(next);
    }

    /**
     * Reads the state file and prunes old checkpoints. Without a file,
     * a fresh setup starts when it is offered and no earlier version
     * was recorded; the state is saved when offered.
     *
     * @param offered whether the setup is offered.
     * @param recorded whether an earlier version was recorded for this server.
     */
    public void start(boolean offered, boolean recorded) {
        if (Files.exists(file)) {
            try {
                // If decoding fails the state stays as it was, SetupState.already() on a first
                // start, and pruning still runs.
                state = SetupState.decode(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                LOG.error("Can't read setup.json; taking the server as set up", e);
            }
            prune();
            return;
        }
        // Only an offered setup on a server with no earlier recorded version starts fresh; when
        // not offered nothing is saved, so the same decision is made again on the next start.
        state = (offered && !recorded) ? SetupState.fresh() : SetupState.already();
        if (offered) {
            save();
        }
    }

    /** Forgets a finished setup's checkpoints once {@link #KEPT} has passed, and deletes their files. */
    private void prune() {
        // Pruning applies only to a finished setup that isn't running and still has checkpoints,
        // once finishedAt plus KEPT is reached: finished on day 0, a start on day 29 keeps them,
        // one on day 30 or later drops them.
        if (state.setup() || state.finishedAt().isEmpty() || state.checkpoints().isEmpty()
                || clock.instant().isBefore(state.finishedAt().get().plus(KEPT))) {
            return;
        }
        List<SetupState.Checkpoint> gone = state.checkpoints();
        // The state forgets the checkpoints before their folders are deleted on the writer.
        update(state.withCheckpoints(List.of()));
        remove(gone);
    }

    // --- state.

    /** The current state. */
    public SetupState state() {
        return state;
    }

    /** Whether a setup is running. */
    public boolean active() {
        return state.setup();
    }

    /** Whether zones are paused: a setup is running without enforcement. */
    public boolean zonesPaused() {
        return state.setup() && !state.enforce();
    }

    /** The block log. */
    public BlockLog blocks() {
        return blocks;
    }

    /** Replaces the state and saves it. */
    void update(SetupState next) {
        state = next;
        save();
    }

    private void save() {
        // The state is encoded now, on the calling thread, so the write holds the state as of this
        // call even if it changes before the writer runs.
        String json = state.encode();
        writer.submit(() -> {
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, json.getBytes(StandardCharsets.UTF_8));
            return true;
        }).exceptionally(failure -> {
            LOG.error("Can't write setup.json", failure);
            return false;
        });
    }

    /**
     * Copies the live data and settings to {@code setup/checkpoints/<name>/},
     * records the block log's length, and past {@code MAX} checkpoints
     * drops the oldest ones but the first.
     */
    public CompletableFuture<Void> checkpoint(String name) {
        return writer.submit(() -> {
            checkpoints.take(name);
            // The log length is read right after copying, on the writer, and becomes the
            // checkpoint's offset into blocks.tsv.
            return BlockLog.length(checkpoints.blocks());
        }).thenAcceptAsync(length -> {
            var next = new ArrayList<>(state.checkpoints());
            // Retaking a name drops the old entry, so the new one moves to the end of the list.
            next.removeIf(c -> c.name().equals(name));
            next.add(new SetupState.Checkpoint(name, clock.instant(), length));
            var gone = new ArrayList<SetupState.Checkpoint>();
            while (next.size() > MAX) {
                // Removing index 1 repeatedly keeps the first checkpoint and the newest ones: with
                // 21 entries the second-oldest is dropped and 20 remain.
                gone.add(next.remove(1));
            }
            update(state.withCheckpoints(next));
            // The state is saved before the dropped checkpoints' folders are deleted.
            remove(gone);
        }, serverThread);
    }

    /** Deletes the files of forgotten checkpoints, on the writer. */
    private void remove(List<SetupState.Checkpoint> gone) {
        writer.submit(() -> {
            for (var c : gone) {
                checkpoints.remove(c.name());
            }
            return true;
        }).exceptionally(failure -> {
            LOG.warn("Can't remove an old setup checkpoint", failure);
            return false;
        });
    }

    // --- rollback.

    /** The parts of the plugin a rollback works on. */
    public interface World {
        /** Why a rollback is refused, or empty. */
        Optional<String> refusal();

        /** The cells imported so far. */
        List<String> imported();

        /** Undoes a cell's import; empty when done, the reason when it can't. */
        CompletableFuture<Optional<String>> undoImport(String cell, String actor);

        /** Clears the galleries' displays before their files are restored. */
        void clearDisplays();

        /** Reloads the plugin from the restored files; empty when done, the reason when it can't. */
        CompletableFuture<Optional<String>> reload();
    }

    /** What a rollback would do. */
    public record Plan(SetupState.Checkpoint to, List<String> files, List<BlockLog.Change> blocks, List<Position> touched,
            List<String> imports) {
        /** Whether some logged blocks were changed since by others or hold items. */
        public boolean conflicts() {
            return !touched.isEmpty();
        }
    }

    /**
     * Plans a rollback to a checkpoint: the file diff, the block changes
     * since, the blocks whose state matches neither side of their change
     * or that hold items, and the cells imported since.
     */
    public CompletableFuture<Plan> plan(SetupState.Checkpoint to) {
        record Read(List<String> files, List<BlockLog.Change> blocks, Set<String> imported) {}
        // The file diff, the block changes past the checkpoint's log offset and the checkpoint's
        // imported cells are read together in one writer task.
        return writer.submit(() -> new Read(checkpoints.changes(to.name()), BlockLog.read(checkpoints.blocks(), to.blocks()),
                    checkpoints.imported(to.name()))).thenComposeAsync(read -> loaded(read.blocks()).thenApplyAsync(done -> {
            var touched = new ArrayList<Position>();
            for (BlockLog.Change change : read.blocks()) {
                String now = platform.world().blockData(change.at());
                // A block counts as ours when it still shows either side of its logged change; any
                // other state means something else changed it since.
                boolean ours = now.equals(change.after()) || now.equals(change.before());
                // A block that is still ours is flagged all the same when it is a container
                // holding an item.
                if (ours && !holds(change.at())) {
                    continue;
                }
                touched.add(change.at());
            }
            // Imports since the checkpoint are the live imported cells the checkpoint's galleries
            // don't already mark as imported; with no World bound there are none.
            var since = world.map(World::imported).orElse(List.<String>of()).stream()
                    .filter(cell -> !read.imported().contains(cell)).toList();
            return new Plan(to, read.files(), read.blocks(), touched, since);
        }, serverThread), serverThread);
    }

    /** Whether the block is a container holding any item. */
    private boolean holds(Position at) {
        // A position without a container gives an empty Optional and so false; a slot holds an
        // item when its Optional is present.
        return platform.inventories().container(at).map(items -> items.stream().anyMatch(Optional::isPresent)).orElse(false);
    }

    /** Loads the chunks of the changed blocks, one position per chunk. */
    private CompletableFuture<Void> loaded(List<BlockLog.Change> changes) {
        var chunks = new LinkedHashMap<Long, Position>();
        for (BlockLog.Change change : changes) {
            // Chunk coordinates are the block coordinates shifted right by 4, packed with x in the
            // high 32 bits and z in the low 32: blocks at x 17 and x 30, both with z 5, land in
            // chunk 1, 0 and load it once.
            long key = (((long) (change.at().blockX() >> 4)) << 32) ^ ((change.at().blockZ() >> 4) & 0xffffffffL);
            chunks.putIfAbsent(key, change.at());
        }
        return CompletableFuture.allOf(chunks.values().stream().map(at -> platform.world().loadChunk(at))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Runs a planned rollback: undoes the imports since, takes a
     * {@code before-rollback} checkpoint, restores the blocks, the files
     * and the block log, forgets the later checkpoints, and reloads.
     * Completes with the reason when it stops or fails.
     */
    public CompletableFuture<Optional<String>> rollback(Plan plan, String actor) {
        // With no World bound this throws before the chain is built, so the exceptionally handler
        // below doesn't turn it into a reason.
        World around = world.orElseThrow();
        // Imports are undone first; a refusal ends the rollback with its reason before any
        // checkpoint, block or file is touched.
        return undoImports(around, plan.imports(), actor).thenComposeAsync(stopped -> {
            if (stopped.isPresent()) {
                return java.util.concurrent.CompletableFuture.completedFuture(stopped);
            }
            var kept = new ArrayList<SetupState.Checkpoint>();
            // kept holds the checkpoints up to and including the target, and later holds
            // everything after it, whose folders are deleted once the state is saved.
            for (SetupState.Checkpoint c : state.checkpoints()) {
                kept.add(c);
                if (c.name().equals(plan.to().name())) {
                    break;
                }
            }
            var later = new ArrayList<>(state.checkpoints());
            later.removeAll(kept);
            return writer.submit(() -> {
                // A before-rollback copy of the live files is taken before anything is restored;
                // it is not added to the state's checkpoint list.
                checkpoints.take(BEFORE);
                return true;
            }).thenComposeAsync(taken -> {
                // Displays are cleared before the blocks and gallery files are restored.
                around.clearDisplays();
                for (BlockLog.Change change : plan.blocks()) {
                    // Each logged block is set back to its earliest logged state since the
                    // checkpoint.
                    platform.world().setBlockData(change.at(), change.before());
                }
                return writer.submit(() -> {
                    checkpoints.restore(plan.to().name());
                    // The log is cut to the checkpoint's offset, so the undone changes aren't
                    // replayed by a later rollback.
                    BlockLog.cut(checkpoints.blocks(), plan.to().blocks());
                    return true;
                });
            }, serverThread).thenComposeAsync(restored -> {
                // Step stamps from the target's step onward are dropped along with the later
                // checkpoints, then the plugin reloads from the restored files.
                update(withoutStepsFrom(plan.to().name()).withCheckpoints(kept));
                remove(later);
                return around.reload();
            }, serverThread);
        }, serverThread).exceptionally(failure -> {
            LOG.error("A setup rollback failed", failure);
            // Any failure along the chain completes with its message instead of failing the
            // returned future.
            return Optional.of(String.valueOf(failure.getMessage()));
        });
    }

    /** Undoes each imported cell in order, stopping at the first refusal. */
    private CompletableFuture<Optional<String>> undoImports(World around, List<String> cells, String actor) {
        CompletableFuture<Optional<String>> all = java.util.concurrent.CompletableFuture.completedFuture(Optional.empty());
        for (String cell : cells) {
            // Each undo waits for the previous one; once a reason appears, later cells pass it
            // through without being undone. With no cells the result is an empty Optional.
            all = all.thenComposeAsync(
                    stopped -> stopped.isPresent()
                            ? java.util.concurrent.CompletableFuture.completedFuture(stopped)
                            : around.undoImport(cell, actor), serverThread);
        }
        return all;
    }

    /** The state without the stamps of the named step and the steps after it; unchanged when the name is no step. */
    private SetupState withoutStepsFrom(String name) {
        Optional<SetupWizard.Step> step = SetupWizard.Step.of(name);
        if (step.isEmpty()) {
            return state;
        } else {
            SetupState next = state;
            var steps = new LinkedHashMap<String, String>();
            next.steps().forEach((id, how) -> {
                // Only stamps of steps numbered below the named one survive, and ids that are no
                // step are dropped too: rolling back to a step numbered 3 keeps the stamps of
                // steps 1 and 2.
                if (SetupWizard.Step.of(id).map(s -> s.number() < step.get().number()).orElse(false)) {
                    steps.put(id, how);
                }
            });
            // The record is rebuilt with every field as it was but the steps.
            return new SetupState(next.setup(), next.enforce(), steps, next.answers(), next.finishedAt(), next.hinted(), next.checkpoints());
        }
    }

    /** Why a rollback is refused, or empty. */
    public Optional<String> refusal() {
        return world.flatMap(World::refusal);
    }

    /** Finishes the setup, keeping only the latest checkpoint and deleting the others' files. */
    void finish() {
        List<SetupState.Checkpoint> all = state.checkpoints();
        // The latest checkpoint is the last in the list, since checkpoint appends new entries at
        // the end.
        List<SetupState.Checkpoint> last = all.isEmpty() ? List.of() : List.of(all.getLast());
        var gone = new ArrayList<>(all);
        gone.removeAll(last);
        // finished stamps the clock's current time, from which prune later counts KEPT.
        update(state.finished(clock.instant()).withCheckpoints(last));
        remove(gone);
    }

    /** Reopens a finished setup. */
    void reopen() {
        update(state.reopened());
    }

    /**
     * Whether to show the setup hint: true once, while no setup is
     * running and none has finished.
     */
    public boolean takeHint(PlayerId player) {
        // Marking the state hinted saves it, so the hint shows once across restarts.
        if (!state.setup() && !state.hinted() && state.finishedAt().isEmpty()) {
            update(state.withHinted());
            return true;
        }
        return false;
    }
}
