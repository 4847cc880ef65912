/*
 * Keeps each hall cell's tagged displays in line with what its record, showcase player or museum
 * plan says it should show. Cells enter a deduplicated queue from the five-minute sweep or from a
 * chunk load. Every 50 ms tick then spends about 1 ms either starting an asynchronous read of a
 * cell's expected displays or comparing a finished read against the world and repairing it. Read
 * results come back through the global scheduler before they are queued as ready, and every repair
 * is counted per gallery for a summary that is logged on the next sweep, when the queue drains, or
 * on stop. start must run before anything is worked; stop cancels both repeating tasks.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.announce.AdminAlerts;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.store.SerialWriter;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Returns each cell to what it should show. Any change lands in the audit log and an admin alert.
 * Its full pass is {@link #reconcile(HallService.CellRef)}; the sweep and the chunk listener queue
 * cells instead, and the tick works through the queue up to a time budget.
 */
public final class Reconciler {

    private static final Logger LOG = SeasonsLog.get();

    /** How often the queue is worked on. */
    private static final Duration TICK = Duration.ofMillis(50);

    /** How far a display may sit from its planned spot and still match. */
    private static final double NEAR = 0.25;

    /**
     * Vertical limits used whenever a whole chunk column is searched, in strays, columnsMin and
     * columnsMax.
     */
    private static final int MIN_Y = -2048;
    private static final int MAX_Y = 2047;

    /** Time each tick may spend on the queue. */
    static final long BUDGET_NANOS = 1_000_000L;

    /** How often every loaded cell is swept; repairs are summarised then too. */
    public static final Duration EVERY = Duration.ofMinutes(5);

    private final Platform platform;
    private final HallService halls;
    private final HallRenderer renderer;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final AdminAlerts alerts;
    /**
     * Clock for the tick budget; only the difference between two readings is ever used.
     */
    private final LongSupplier nanoTime;
    /**
     * Every task handed to this executor goes to the global scheduler, so async continuations and
     * read results are handled in scheduler tasks.
     */
    private final Executor serverThread;
    private final Museum museum;

    /** Cells waiting their turn; the set keeps one from waiting twice. */
    private final Set<String> queued = new HashSet<>();
    /**
     * Keys in arrival order. A key stays in queued until its read is consumed, its read fails or
     * its cell disappears, so it cannot be queued again while its read is in flight.
     */
    private final ArrayDeque<String> waiting = new ArrayDeque<>();

    /** Cells whose expected displays have been read, waiting to be compared and repaired. */
    private record Read(String key, List<HallRenderer.Planned> expected) {
    }

    /**
     * Finished reads handed back through serverThread, consumed before any new read is started.
     */
    private final ArrayDeque<Read> ready = new ArrayDeque<>();
    /**
     * Repairs per gallery id since the last summary; the TreeMap makes the summary list galleries
     * in sorted id order.
     */
    private final Map<String, Integer> repairedSince = new TreeMap<>();
    /**
     * Handles from start, cancelled and cleared by stop.
     */
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public Reconciler(Platform platform, HallService halls, HallRenderer renderer,
                      SerialWriter writer, AuditLog audit, Museum museum, LongSupplier nanoTime, AdminAlerts alerts) {
        this.alerts = alerts;
        this.platform = platform;
        this.museum = museum;
        this.halls = halls;
        this.renderer = renderer;
        this.writer = writer;
        this.audit = audit;
        this.nanoTime = nanoTime;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Until bindShowcase is called no player is ever found, so showcase cells plan nothing and any
     * displays already in them are removed as strays.
     */
    private java.util.function.Function<HallService.CellRef, Optional<PlayerId>> showcase = ref -> Optional.empty();

    /** Sets how a showcase gallery finds the player a cell shows. */
    public void bindShowcase(java.util.function.Function<HallService.CellRef, Optional<PlayerId>> next) {
        this.showcase = next;
    }

    public void start() {
        // work runs every 50 ms and sweep every five minutes.
        tasks.add(platform.scheduler().runGlobalRepeating(TICK, this::work));
        tasks.add(platform.scheduler().runGlobalRepeating(EVERY, this::sweep));
    }

    public void stop() {
        tasks.forEach(ScheduledTask::cancel);
        tasks.clear();
        // Flushes the pending summary so counts made since the last one are still logged.
        logRepairs();
    }

    /**
     * Heals a chunk that just loaded: strips any stray tagged display that has drifted into it,
     * and queues every cell touching it for reconciling.
     */
    public void chunkLoaded(String dimension, int chunkX, int chunkZ) {
        // Stray removal is deferred to a scheduler task that checks the chunk is still loaded; the
        // queueing below runs at once on the caller's thread.
        platform.scheduler().runGlobal(() -> strays(dimension, chunkX, chunkZ));
        for (Gallery gallery : halls.galleries()) {
            if (!gallery.dimension().equals(dimension)) {
                continue;
            }
            gallery.bounds().ifPresent(bounds -> {
                // The gallery's overall bounds are tested first, so a gallery that misses the
                // chunk skips its cells entirely.
                if (!touches(bounds, chunkX, chunkZ)) {
                    return;
                }
                for (Cell cell : gallery.cells()) {
                    // Cells without bounds are never queued.
                    if (cell.bounds().isPresent() && touches(cell.bounds().get(), chunkX, chunkZ)) {
                        enqueue(new HallService.CellRef(gallery, cell).key());
                    }
                }
            });
        }
    }

    /**
     * Summarises per gallery what was repaired since the last summary; each repair is in the
     * audit log too.
     */
    private void logRepairs() {
        if (repairedSince.isEmpty()) {
            return;
        }
        List<String> parts = new ArrayList<>();
        // For example, counts {a=1, b=3} give "1 display in a, 3 displays in b".
        repairedSince.forEach((gallery, count) -> parts
                .add((count == 1 ? "1 display" : count + " displays") + " in " + gallery));
        repairedSince.clear();
        LOG.info("Hall of Fame repaired {} (the audit log has each one)", String.join(", ", parts));
    }

    /** Queues every cell whose chunks are loaded; the tick works through them. */
    void sweep() {
        // The previous period's summary is logged before new work is queued.
        logRepairs();
        for (Gallery gallery : halls.galleries()) {
            for (Cell cell : gallery.cells()) {
                if (cell.bounds().isPresent() && loaded(cell.bounds().get())) {
                    enqueue(new HallService.CellRef(gallery, cell).key());
                }
            }
        }
    }

    private void enqueue(String key) {
        // Set.add returns false for a key already pending, so a cell waits only once.
        if (queued.add(key)) {
            waiting.add(key);
        }
    }

    /**
     * Works until the time budget is spent: a cell whose expected displays are already read is
     * compared and repaired, and failing that a read starts; the loop stops when the queue is
     * empty or the budget is used up.
     */
    void work() {
        // The budget is checked before each step, so a step that starts near the limit can overrun
        // it: a compare begun at 0.9 ms that takes 0.5 ms ends the tick at 1.4 ms.
        long start = nanoTime.getAsLong();
        while ((!ready.isEmpty() || !waiting.isEmpty())
                && nanoTime.getAsLong() - start < BUDGET_NANOS) {
            // Finished reads go first, so cells already read are repaired before more reads pile
            // up.
            Read read = ready.poll();
            if (read != null) {
                // The key leaves queued before reconciling, so a cell that is still being drawn
                // can be queued again by the two-argument reconcile.
                queued.remove(read.key());
                Optional<HallService.CellRef> ref = find(read.key());
                // The cell may have been deleted, or its chunks unloaded, while it was read; it is
                // then dropped until a sweep or chunk load queues it again.
                if (ref.isPresent() && ref.get().cell().bounds().isPresent()
                        && loaded(ref.get().cell().bounds().get())) {
                    reconcile(ref.get(), read.expected());
                }
                continue;
            }
            // This only launches the read; the key stays in queued until the result is handled.
            String key = waiting.poll();
            if (key != null) {
                startReading(key);
            }
        }
        // Once the queue drains, summarise now rather than at the next sweep.
        if (queued.isEmpty()) {
            logRepairs();
        }
    }

    private void startReading(String key) {
        Optional<HallService.CellRef> ref = find(key);
        // The key no longer names any cell.
        if (ref.isEmpty()) {
            queued.remove(key);
            return;
        }
        // The completion runs on serverThread, so ready is only filled from scheduler tasks.
        planned(ref.get()).whenCompleteAsync((expected, failure) -> {
            if (failure != null) {
                LOG.warn("Can't read the record for cell {}; not reconciled", key, failure);
                queued.remove(key);
            } else {
                ready.add(new Read(key, expected));
            }
        }, serverThread);
    }

    /**
     * Repairs every cell of the gallery that has bounds, and counts what it fixed.
     */
    public CompletableFuture<Integer> reconcile(Gallery gallery) {
        // Cells without bounds are skipped; reconcile(ref) would return 0 for them anyway.
        List<CompletableFuture<Integer>> repairs = new ArrayList<>();
        for (Cell cell : gallery.cells()) {
            Optional<Bounds> bounds = cell.bounds();
            if (bounds.isEmpty()) {
                continue;
            }
            repairs.add(reconcile(new HallService.CellRef(gallery, cell)));
        }
        // join never blocks here because allOf has already completed. If any cell fails, the whole
        // future fails and nothing is summed. Cells repairing 2, 0 and 1 give 3.
        return CompletableFuture.allOf(repairs.toArray(CompletableFuture[]::new))
                .thenApply(done -> repairs.stream().mapToInt(CompletableFuture::join).sum());
    }

    /**
     * Corrects one cell against what it should show. Waits for its chunks to load and for any
     * figure being drawn in it to settle first.
     */
    public CompletableFuture<Integer> reconcile(HallService.CellRef ref) {
        Optional<Bounds> bounds = ref.cell().bounds();
        if (bounds.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        // This chain waits for the chunks to load, checks whether drawing has settled on
        // serverThread, reads the plan, then compares on serverThread. It bypasses the queue and
        // its budget, and a cell still drawing returns 0 and is queued.
        return renderer.loaded(bounds.get())
                .thenComposeAsync(loaded -> renderer.settled(ref), serverThread)
                .thenCompose(settled -> planned(ref))
                .thenApplyAsync(expected -> reconcile(ref, expected), serverThread);
    }

    /**
     * Clears a cell and draws it again from what it should show. Does nothing when the cell's
     * chunks are not loaded.
     */
    void redraw(HallService.CellRef ref) {
        Optional<Bounds> bounds = ref.cell().bounds();
        // Nothing is drawn while the chunks are unloaded, since the displays there cannot be
        // cleared.
        if (bounds.isEmpty() || !loaded(bounds.get())) {
            return;
        }
        planned(ref).whenCompleteAsync((expected, failure) -> {
            if (failure != null) {
                LOG.warn("Can't read what cell {} shows; not drawn again", ref.key(), failure);
                return;
            }
            // Checked again because the read is asynchronous.
            if (!loaded(bounds.get())) {
                return; // the chunks unloaded in the meantime
            }
            // The gallery/cell/ prefix removes every display tagged for this cell inside its
            // bounds, placeholders included, before all expected ones are spawned. Drifted
            // displays outside the bounds are not touched here.
            platform.displays().removeTagged(bounds.get().min(), bounds.get().max(),
                    ref.gallery().id() + "/" + ref.cell().id() + "/");
            expected.forEach(renderer::spawn);
        }, serverThread);
    }

    /** What the cell should show; archive reads go through the writer. */
    private CompletableFuture<List<HallRenderer.Planned>> planned(HallService.CellRef ref) {
        // Museum galleries take their plan entirely from the museum.
        if (ref.gallery().kind() == Gallery.Kind.MUSEUM) {
            return museum.plan(ref);
        }
        int season = ref.gallery().season();
        // Showcase cells read no archive: the found player is planned as a placeholder, as if they
        // owned the cell this season, with no skin. No player gives an empty plan.
        if (ref.gallery().showcase().isPresent()) {
            Optional<PlayerId> leader = showcase.apply(ref);
            return CompletableFuture.completedFuture(leader
                    .map(player -> renderer.planPlaceholder(
                            new HallService.CellRef(ref.gallery(), ref.cell().withOwner(season, Optional.of(player))),
                            Optional.empty()))
                    .orElse(List.of()));
        }
        Optional<PlayerId> owner = ref.cell().owner(season);
        if (owner.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        // The read is submitted to the writer, and the plan is built back on serverThread: an
        // archived record gives the full plan, otherwise a placeholder uses the skin from the
        // read.
        return writer.submit(() -> renderer.read(owner.get(), season))
                .thenApplyAsync(read -> read.archive()
                        .map(record -> renderer.plan(ref, record))
                        .orElseGet(() -> renderer.planPlaceholder(ref, read.skin())), serverThread);
    }

    /**
     * Compares what is there against what should be: matches are left untouched, strays are
     * removed, missing figures drawn.
     *
     * @return the number of operations it took to repair
     */
    int reconcile(HallService.CellRef ref, List<HallRenderer.Planned> expected) {
        if (renderer.drawing(ref)) {
            enqueue(ref.key()); // still being drawn; repair on the next pass
            return 0;
        }
        // Both callers only pass cells whose bounds were present.
        Bounds bounds = ref.cell().bounds().orElseThrow();
        Displays displays = platform.displays();
        // Everything tagged inside the cell's bounds.
        List<Displays.Shown> shown = new ArrayList<>(displays.tagged(bounds.min(), bounds.max()));
        // Stops a display found by both searches from being counted twice.
        Set<UUID> seen = new HashSet<>();
        shown.forEach(item -> seen.add(item.id()));
        // A drifted display may have wandered out of the bounds: search the whole chunk columns
        // for displays tagged for this cell.
        for (Displays.Shown drifted : displays.tagged(columnsMin(bounds), columnsMax(bounds))) {
            // Only displays tagged for this very cell are taken; other cells' displays in the same
            // columns are left alone.
            if (belongsTo(drifted, ref) && seen.add(drifted.id())) {
                shown.add(drifted);
            }
        }
        int repairs = 0;

        // Each planned display takes at most one shown display, and whatever remains afterwards is
        // a stray. Two identical displays at the same spot leave the second one to be removed.
        for (HallRenderer.Planned want : expected) {
            Displays.Shown match = take(shown, want);
            if (match == null) {
                renderer.spawn(want);
                // Drawing a placeholder is routine, not a repair worth reporting.
                if (!DisplayTag.isPlaceholder(want.tag())) {
                    repaired(ref, "drew the missing " + kind(want.tag()));
                }
                // A placeholder spawn still counts toward the returned total, though it is not
                // reported.
                repairs++;
            } else if (want instanceof HallRenderer.Planned.Shape shape
                    && !displays.drawnAs(match.id(), shape.figure().kind(), shape.figure().pose())) {
                // Drawn as another kind or pose: remove it and draw it again.
                displays.remove(match.id());
                renderer.spawn(want);
                repaired(ref, "drew the figure again as its gallery and cell now say");
                repairs++;
            } else if (want instanceof HallRenderer.Planned.Shape shape
                    && !displays.wears(match.id(), shape.figure().equipment())) {
                // Wrong gear: remove the figure and draw it again.
                displays.remove(match.id());
                renderer.spawn(want);
                repaired(ref, "fixed the figure's gear");
                repairs++;
            }
        }
        for (Displays.Shown stray : shown) {
            displays.remove(stray.id());
            // Removing a placeholder is routine, not a repair worth reporting.
            if (!DisplayTag.isPlaceholder(stray.tag())) {
                repaired(ref, "removed a stray display " + stray.tag());
            }
            // Every removal counts, placeholders included.
            repairs++;
        }
        return repairs;
    }

    /** Removes and returns the shown display with this tag standing near where it is planned. */
    private static Displays.@Nullable Shown take(List<Displays.Shown> shown, HallRenderer.Planned want) {
        // The first candidate in list order wins.
        for (int i = 0; i < shown.size(); i++) {
            Displays.Shown candidate = shown.get(i);
            // The tag must match exactly, and the position must be in the same dimension and
            // within NEAR on each axis.
            if (candidate.tag().equals(want.tag()) && near(candidate.at(), want.at())) {
                return shown.remove(i);
            }
        }
        return null;
    }

    /** Records a repair in the debug log, the summary, the audit log and an admin alert. */
    private void repaired(HallService.CellRef ref, String what) {
        SeasonsLog.debug(DebugArea.HALL, "Reconciled cell {}: {}", ref.key(), what);
        // The first repair for a gallery stores 1; later ones add 1.
        repairedSince.merge(ref.gallery().id(), 1, Integer::sum);
        audit.record("Seasons", "reconcile", ref.key(), "repaired", what);
        alerts.alert("alerts.reconcile", "cell", ref.key(), "what", what);
    }

    /** The kind a tag names, for messages; "display" when the tag doesn't parse. */
    private static String kind(String tag) {
        return DisplayTag.parse(tag).map(DisplayTag::kind).orElse("display");
    }

    private static boolean near(Position a, Position b) {
        // This is a per-axis box, not a distance: an offset of 0.2 on all three axes still
        // matches, although the straight-line distance is about 0.35.
        return a.dimension().equals(b.dimension())
                && Math.abs(a.x() - b.x()) <= NEAR
                && Math.abs(a.y() - b.y()) <= NEAR
                && Math.abs(a.z() - b.z()) <= NEAR;
    }

    /**
     * Scans every gallery and cell, building each key, and returns the first match. It runs for
     * each read in work and for each tagged display in strays.
     */
    private java.util.Optional<HallService.CellRef> find(String key) {
        for (Gallery gallery : halls.galleries()) {
            for (Cell cell : gallery.cells()) {
                HallService.CellRef ref = new HallService.CellRef(gallery, cell);
                if (ref.key().equals(key)) {
                    return java.util.Optional.of(ref);
                }
            }
        }
        return java.util.Optional.empty();
    }

    private void strays(String dimension, int chunkX, int chunkZ) {
        // Only look in a chunk that is actually loaded.
        if (!platform.world().isLoaded(Position.of(dimension, chunkX * 16.0, 0, chunkZ * 16.0))) {
            return;
        }
        Position min = Position.of(dimension, chunkX * 16.0, MIN_Y, chunkZ * 16.0);
        // Chunk 2 spans x 32 to 47, hence the +15.
        Position max = Position.of(dimension, chunkX * 16.0 + 15, MAX_Y, chunkZ * 16.0 + 15);
        for (Displays.Shown display : platform.displays().tagged(min, max)) {
            Optional<HallService.CellRef> ref = DisplayTag.parse(display.tag())
                    .flatMap(tag -> find(tag.gallery() + ":" + tag.cell()));
            if (ref.isEmpty()) {
                continue;
            }
            Optional<Bounds> bounds = ref.get().cell().bounds();
            // A display is at home only if its cell has bounds in this dimension whose chunks
            // include this one.
            boolean home = bounds.isPresent()
                    && ref.get().gallery().dimension().equals(dimension)
                    && touches(bounds.get(), chunkX, chunkZ);
            if (!home) {
                // Tagged for a cell that this chunk doesn't house: a stray.
                platform.displays().remove(display.id());
                repaired(ref.get(), "removed a stray display " + display.tag());
            }
        }
    }

    private static boolean belongsTo(Displays.Shown display, HallService.CellRef ref) {
        // A tag that does not parse never belongs to the cell.
        return DisplayTag.parse(display.tag())
                .filter(tag -> tag.gallery().equals(ref.gallery().id())
                        && tag.cell().equals(ref.cell().id()))
                .isPresent();
    }

    private static Position columnsMin(Bounds bounds) {
        // Shifting right by 4 floors for negatives too: minX -1 gives chunk -1, so x -16.
        return Position.of(bounds.dimension(), (bounds.minX() >> 4) * 16.0, MIN_Y, (bounds.minZ() >> 4) * 16.0);
    }

    private static Position columnsMax(Bounds bounds) {
        return Position.of(bounds.dimension(),
                (bounds.maxX() >> 4) * 16.0 + 15, MAX_Y, (bounds.maxZ() >> 4) * 16.0 + 15);
    }

    private boolean loaded(Bounds bounds) {
        // Every chunk the bounds span must be loaded, tested at minY; the first unloaded chunk
        // returns false.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                if (!platform.world().isLoaded(Position.of(bounds.dimension(), x * 16.0, bounds.minY(), z * 16.0))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean touches(Bounds bounds, int chunkX, int chunkZ) {
        // An inclusive chunk range test: bounds with x 10 to 40 touch chunks 0 to 2.
        return (bounds.minX() >> 4) <= chunkX && chunkX <= (bounds.maxX() >> 4)
                && (bounds.minZ() >> 4) <= chunkZ && chunkZ <= (bounds.maxZ() >> 4);
    }
}
