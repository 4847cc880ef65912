/*
 * Keeps BlueMap's marker sets in step with the latest map model and picker layer, writes the
 * picker's web addon files, and asks BlueMap to re-render regions. publish and picker resolve
 * dimensions to worlds on the caller's thread, store the result in atomic fields, and call
 * schedule. schedule coalesces bursts into one queued apply on the single executor thread. apply
 * builds the wanted sets for each BlueMap map and reconciles every map against them. BlueMap's
 * enable and disable listeners set or clear the shared api field, and close strips our sets before
 * shutting the executor down.
 */
package com.syletia.seasons.integrations.bluemap;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector2i;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.MapModel;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.map.PickerLayer;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Publishes the map models onto BlueMap's web app.
/// Registers with BlueMap once and re-applies the latest model
/// whenever BlueMap enables.
/// Strips its marker sets from BlueMap's maps on [#close()].
public final class BlueMapPublisher implements MapPublisher {
    /// The id of our main marker set; our other sets take it as a prefix.
    static final String SET = "seasons";
    private static final Logger LOG = SeasonsLog.get();
    /// Delays between push attempts when BlueMap rejects one; after
    /// it the change waits for the next model change.
    private static final List<Duration> BACKOFF = List.of(
            Duration.ofSeconds(1), Duration.ofSeconds(2), Duration.ofSeconds(4), Duration.ofSeconds(8));
    /// How far, in blocks, a drawn circle's sides may stray from the true circle.
    private static final double CIRCLE_ERROR = 0.5;
    /// The bounds on how many points a circle is drawn with.
    private static final int MIN_POINTS = 32;
    /**
     * The clamp bites at both ends: about a radius of 104 and below gives 32 points, and the cap
     * of 720 is reached only past a radius of roughly 52,500 blocks.
     */
    private static final int MAX_POINTS = 720;

    /// A model with the worlds its dimensions resolved to at publish
    /// time.
    private record Snapshot(MapModel model, Map<String, Object> worlds) {}

    /**
     * The method references are kept in fields so that close() unregisters the very objects that
     * were registered; a method reference evaluated again may be a different object.
     */
    private final Consumer<BlueMapAPI> enabled = this::enabled;
    private final Consumer<BlueMapAPI> disabled = this::disabled;
    /**
     * Maps a dimension key, such as minecraft:overworld, to the world object later handed to
     * BlueMapAPI.getWorld; an empty result leaves that dimension undrawn.
     */
    private final Function<String, Optional<Object>> worlds;
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Holds only the newest snapshot; null until the first publish, and apply does nothing while
     * it is null.
     */
    private final AtomicReference<@Nullable Snapshot> latest = new AtomicReference<>();
    /**
     * True while an apply task waits in the queue, so many publish or picker calls in a row cost
     * one apply.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    // Written by BlueMap's listeners, read on our thread.
    private volatile @Nullable BlueMapAPI api;
    /**
     * Waiting until an apply succeeds, and Waiting again after BlueMap disables.
     */
    private volatile MapPublisher.Status status = new MapPublisher.Status.Waiting();

    /**
     * The listeners are registered last, after the executor exists, because enabled() queues work
     * on it.
     */
    public BlueMapPublisher(final Function<String, Optional<Object>> worlds) {
        this.worlds = worlds;
        executor = new ScheduledThreadPoolExecutor(
                // A single daemon thread makes every BlueMap call, in order.
                1, Thread.ofPlatform().name("seasons-bluemap").daemon(true).factory());
        // Once shut down, pending backoff retries are dropped instead of run, so close() isn't
        // held up by a retry up to eight seconds away.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        BlueMapAPI.onEnable(enabled);
        BlueMapAPI.onDisable(disabled);
    }

    @Override
    public String name() {
        return "BlueMap";
    }

    // Resolve the model's dimensions to the worlds they name, now.
    @Override
    public void publish(final MapModel model) {
        // Dimensions whose world is absent are simply left out, so apply draws nothing for them.
        final Map<String, Object> resolved = new HashMap<>();
        for (final String dimension : model.dimensions()) {
            this.worlds.apply(dimension).ifPresent(world -> resolved.put(dimension, world));
        }
        // An earlier snapshot not yet applied is overwritten; only the latest is ever drawn.
        this.latest.set(new Snapshot(model, Map.copyOf(resolved)));
        this.schedule();
    }

    // The picker always draws on the overworld, resolved now too.
    @Override
    public void picker(final Optional<PickerLayer> layer) {
        // An empty layer or an unresolved overworld both store Optional.empty(), which makes the
        // next apply remove the picker set from every map.
        this.picking.set(layer.flatMap(l -> this.worlds.apply("minecraft:overworld")
                .map(w -> new Picking(l, w))));
        this.schedule();
    }

    // The addon script carries the dashboard's origin, so it's written
    // out again when that changes.
    @Override
    public void addon(final Optional<String> dashboardOrigin) {
        // The old origin is compared before it is overwritten; an equal origin skips the rewrite.
        final boolean changed = !this.origin.equals(dashboardOrigin);
        this.origin = dashboardOrigin;
        if (changed) {
            // The write runs on the executor so it is ordered with the other BlueMap calls; with
            // no API yet, nothing is written here, and enabled() writes the file later with the
            // origin current by then.
            this.executor.execute(() -> {
                final BlueMapAPI current = this.api;
                if (current != null) {
                    this.writeAddon(current);
                }
            });
        }
    }

    @Override
    public void redraw(final String dimension, final List<MapPublisher.Bounds> areas) {
        // World resolution happens on the caller's thread; only the BlueMap calls move to the
        // executor.
        final Optional<Object> world = this.worlds.apply(dimension);
        if (world.isEmpty() || areas.isEmpty()) {
            return;
        }
        // Regions are computed before queueing, so the task holds only an immutable list.
        final List<Vector2i> regions = regions(areas);
        // A redraw offered after close() has no one to answer it.
        try {
            this.executor.execute(() -> {
                final BlueMapAPI current = this.api;
                if (current == null) {
                    return;
                }
                // Stale world or map handles can throw; the redraw is then skipped.
                try {
                    final Optional<BlueMapWorld> found = current.getWorld(world.get());
                    if (found.isPresent()) {
                        for (final BlueMapMap map : found.get().getMaps()) {
                            current.getRenderManager().scheduleMapUpdateTask(map, regions, true);
                        }
                    }
                } catch (final RuntimeException e) {
                    LOG.debug("BlueMap couldn't schedule the update: {}", e.getMessage());
                }
            });
        } catch (final RejectedExecutionException ignored) {
        }
    }

    /// The 512-block regions the areas touch.
    static List<Vector2i> regions(final List<MapPublisher.Bounds> areas) {
        // A LinkedHashSet drops regions that several areas share and keeps first-seen order.
        // floorDiv rounds toward negative infinity, so minX -1 and maxX 511 give regions x = -1
        // through 0, not 0 alone.
        final LinkedHashSet<Vector2i> out = new LinkedHashSet<>();
        for (final MapPublisher.Bounds b : areas) {
            for (int x = Math.floorDiv(b.minX(), 512); x <= Math.floorDiv(b.maxX(), 512); x++) {
                for (int z = Math.floorDiv(b.minZ(), 512); z <= Math.floorDiv(b.maxZ(), 512); z++) {
                    out.add(new Vector2i(x, z));
                }
            }
        }
        // An immutable copy is returned, safe to hand to BlueMap on another thread.
        return List.copyOf(out);
    }

    @Override
    public MapPublisher.Status status() {
        return this.status;
    }

    /// Unregister the listeners and strip our marker sets from any live
    /// maps; waits up to five seconds for the queue to drain.
    @Override
    public void close() {
        // Unregistering first keeps a late enable from queueing new work during shutdown.
        BlueMapAPI.unregisterListener(this.enabled);
        BlueMapAPI.unregisterListener(this.disabled);
        // The strip task queues behind any work already waiting, so it runs after a pending apply.
        // removeIf touches only ids that ours() accepts, so other sets stay.
        this.executor.submit(() -> {
            final BlueMapAPI current = this.api;
            if (current != null) {
                for (final BlueMapMap map : current.getMaps()) {
                    map.getMarkerSets().keySet().removeIf(BlueMapPublisher::ours);
                }
            }
        });
        // shutdown() still runs the queued tasks, the strip included; awaitTermination bounds that
        // wait, and shutdownNow() interrupts whatever is left.
        this.executor.shutdown();
        try {
            if (!this.executor.awaitTermination(5, TimeUnit.SECONDS)) {
                this.executor.shutdownNow();
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /// Waits, up to five seconds, for every task queued so far.
    void flush() throws InterruptedException, ExecutionException, TimeoutException {
        // The executor has one thread and runs tasks in order, so this empty task completing means
        // every task queued before it has run; delayed retries due later are not waited for.
        this.executor.submit(() -> {
        }).get(5, TimeUnit.SECONDS);
    }

    private void enabled(final BlueMapAPI started) {
        // The API is stored before schedule() so the queued apply sees it. Clearing hooked makes
        // the next successful apply log at info again.
        this.api = started;
        this.hooked = false;
        this.executor.execute(() -> this.writeAddon(started));
        this.schedule();
    }

    /**
     * LinkageError is caught too, so a BlueMap API lacking one of these methods ends in a warning
     * instead of killing the task.
     */
    void writeAddon(final BlueMapAPI api) {
        try {
            final Path folder = api.getWebApp().getWebRoot().resolve(ADDON_FOLDER);
            Files.createDirectories(folder);
            // The origin is read at write time, so the script always carries the newest origin set
            // so far.
            final String script = Addon.script(this.origin);
            // The files are overwritten on every call, so a changed origin replaces the old
            // script.
            Files.writeString(folder.resolve(ADDON_SCRIPT), script);
            Files.writeString(folder.resolve(ADDON_STYLE), Addon.style());
            api.getWebApp().registerScript(ADDON_FOLDER + "/" + ADDON_SCRIPT);
            api.getWebApp().registerStyle(ADDON_FOLDER + "/" + ADDON_STYLE);
        } catch (final IOException | RuntimeException | LinkageError e) {
            LOG.warn("Can't add the season picker's addon to BlueMap's web app: {}", e.getMessage());
        }
    }

    private void disabled(final BlueMapAPI stopping) {
        // The identity check ignores a disable for an API instance other than the current one,
        // such as one already replaced by a newer enable.
        if (this.api == stopping) {
            this.api = null;
            this.status = new MapPublisher.Status.Waiting();
        }
    }

    private void schedule() {
        // Only the caller that flips false to true queues a task; the others rely on that task
        // reading the latest fields.
        if (this.queued.compareAndSet(false, true)) {
            this.executor.execute(() -> {
                // The flag is cleared before apply runs, so a publish arriving during apply queues
                // another run rather than being lost.
                this.queued.set(false);
                // A fresh run starts its backoff count at zero; retries call apply directly and
                // keep counting.
                this.failures = 0;
                this.apply();
            });
        }
    }

    /**
     * Runs only on the executor thread, which is why failures needs no synchronisation.
     */
    private void apply() {
        final BlueMapAPI current = this.api;
        final Snapshot snapshot = this.latest.get();
        // Before the first enable or first publish this returns quietly; enabled() and publish()
        // both call schedule() again later.
        if (current == null || snapshot == null) {
            return;
        }
        try {
            final Map<BlueMapMap, Map<String, MarkerSet>> wanted = new LinkedHashMap<>();
            // Holds "set/marker" ids, so a world with several maps counts each marker once; the
            // count is of distinct markers, not of placements.
            final Set<String> shown = new HashSet<>();
            snapshot.worlds().forEach((dimension, world) -> {
                // A world BlueMap doesn't know is skipped without error.
                final Optional<BlueMapWorld> found = current.getWorld(world);
                if (found.isEmpty()) {
                    return;
                }
                for (final BlueMapMap map : found.get().getMaps()) {
                    // The sets are rebuilt for each map, so no two maps share MarkerSet objects.
                    final Map<String, MarkerSet> sets = sets(snapshot.model(), dimension, shown);
                    // A map with nothing to show gets no entry, so the loop below strips all our
                    // sets from it.
                    if (!sets.isEmpty()) {
                        wanted.put(map, sets);
                    }
                }
            });
            // The picker's set goes only on the picked world's maps.
            final Optional<Picking> picked = Objects.requireNonNullElse(this.picking.get(), Optional.empty());
            if (picked.isPresent()) {
                final Optional<BlueMapWorld> found = current.getWorld(picked.get().world());
                if (found.isPresent()) {
                    final MarkerSet set = pickerSet(picked.get().layer(), shown);
                    for (final BlueMapMap map : found.get().getMaps()) {
                        // computeIfAbsent adds an entry for maps that had no model sets, so the
                        // picker still shows there.
                        wanted.computeIfAbsent(map, _ -> new LinkedHashMap<>())
                                .put(PICKER_SET, set);
                    }
                }
            }
            // Every map drops the sets of ours it no longer wants, so no
            // stale markers stay behind.
            for (final BlueMapMap map : current.getMaps()) {
                // A map missing from wanted gets an empty map, so all of our sets are removed from
                // it.
                final Map<String, MarkerSet> sets = wanted.getOrDefault(map, Map.of());
                // Removing through the key-set view removes from the map itself. Only ids that
                // ours() accepts are touched; PICKER_SET passes too, since it starts with
                // "seasons-".
                map.getMarkerSets().keySet().removeIf(id -> ours(id) && !sets.containsKey(id));
                // putAll replaces any set already held under the same id.
                map.getMarkerSets().putAll(sets);
            }
            // Counts distinct marker ids, and the maps that got at least one set.
            this.status = new MapPublisher.Status.Published(shown.size(), wanted.size());
            // Logs at info only for the first success after each enable; later successes go to the
            // debug log.
            if (!this.hooked) {
                this.hooked = true;
                LOG.info(
                        "BlueMap hooked: {} {} on {} {}",
                        shown.size(),
                        ((shown.size() == 1) ? "marker" : "markers"),
                        wanted.size(),
                        ((wanted.size() == 1) ? "map" : "maps"));
            } else {
                SeasonsLog.debug(DebugArea.MAPS, "Published {} markers on {} maps", shown.size(), wanted.size());
            }
        } catch (final RuntimeException | LinkageError e) {
            // Retry with backoff first; BACKOFF bounds the retries even
            // if BlueMap keeps failing.
            if (this.failures >= BACKOFF.size()) {
                // The markers catch up with the next model change.
                LOG.error("Can't publish the map to BlueMap; trying again with the next change", e);
                // The retry chain ends here; the next publish or picker call queues a fresh apply
                // with failures back at zero.
                return;
            }
            // failures indexes BACKOFF: the first failure waits 1 s and sets failures to 1, later
            // ones wait 2, 4 and 8 s, and the fifth failure in a row reaches the error above.
            final Duration wait = BACKOFF.get(this.failures++);
            LOG.warn(
                    "Publishing the map to BlueMap failed; trying again in {} s", wait.toSeconds(), e);
            // The retry calls apply directly, not schedule, so failures is not reset; it reads api
            // and latest again, so it draws the newest snapshot.
            this.executor.schedule(
                    this::apply, wait.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds one dimension's sets: the main set with that dimension's points and areas, plus a
     * "seasons-" set for each waypoint set. Sets with no markers are left out, and every id drawn
     * is added to shown.
     */
    private static Map<String, MarkerSet> sets(
            final MapModel model, final String dimension, final Set<String> shown) {
        final Map<String, MarkerSet> sets = new LinkedHashMap<>();
        final MarkerSet own = MarkerSet.builder()
                .label(model.label())
                .toggleable(true)
                .build();
        for (final MapModel.Point point : model.points()) {
            if (point.at().dimension().equals(dimension)) {
                own.put(point.id(), poi(point));
                // The shown id is prefixed with its set id, so the same marker id in two sets
                // counts twice.
                shown.add(SET + "/" + point.id());
            }
        }
        for (final MapModel.Area area : model.areas()) {
            if (area.dimension().equals(dimension)) {
                own.put(area.id(), area(area));
                shown.add(SET + "/" + area.id());
            }
        }
        // An empty set is left out rather than added, so apply removes it from the map.
        if (!own.getMarkers().isEmpty()) {
            sets.put(SET, own);
        }
        for (final MapModel.WaypointSet waypoints : model.waypointSets()) {
            // The "seasons-" prefix is what lets ours() recognise this set for later removal.
            final String id = SET + "-" + waypoints.id();
            final MarkerSet set = MarkerSet.builder()
                    .label(waypoints.label())
                    .toggleable(true)
                    .build();
            for (final MapModel.Point point : waypoints.points()) {
                if (point.at().dimension().equals(dimension)) {
                    set.put(point.id(), poi(point));
                    shown.add(id + "/" + point.id());
                }
            }
            if (!set.getMarkers().isEmpty()) {
                sets.put(id, set);
            }
        }
        return sets;
    }

    /// The picker's layer as a toggleable set: its patches, its land
    /// rings and its marks.
    static MarkerSet pickerSet(final PickerLayer layer, final Set<String> shown) {
        final MarkerSet set = MarkerSet.builder()
                .label(layer.label())
                .toggleable(true)
                .defaultHidden(false)
                .build();
        // Patches have no ids of their own, so they are numbered by position (patch-0, patch-1,
        // …); the ids shift when the list changes.
        int n = 0;
        for (final PickerLayer.Patch p : layer.patches()) {
            final String id = "patch-" + n++;
            // Patches sit at height 63 and land rings at 64, one block above them.
            set.put(id, ShapeMarker.builder()
                    .label(pickerLabel(p.kind()))
                    .shape(Shape.createRect(p.minX(), p.minZ(), p.maxX(), p.maxZ()), 63)
                    .lineWidth(0)
                    .lineColor(pickerColour(p.kind(), 0))
                    .fillColor(pickerColour(p.kind(), 0.22f))
                    .depthTestEnabled(false)
                    .centerPosition()
                    .build());
            shown.add(PICKER_SET + "/" + id);
        }
        for (final PickerLayer.Ring r : layer.lands()) {
            set.put(r.id(), ShapeMarker.builder()
                    .label(r.label())
                    .detail(escape(r.label()))
                    .shape(Shape.createCircle(r.x(), r.z(), r.radius(), points(r.radius())), 64)
                    .lineWidth(2)
                    .lineColor(new Color(220, 50, 50, 1f))
                    .fillColor(new Color(220, 50, 50, 0.25f))
                    .depthTestEnabled(false)
                    .centerPosition()
                    .build());
            shown.add(PICKER_SET + "/" + r.id());
        }
        for (final PickerLayer.Mark m : layer.marks()) {
            // Marks are placed at a fixed height of 80.
            set.put(m.id(), POIMarker.builder()
                    .label(m.label())
                    .detail(escape(m.label()))
                    .position(m.x(), 80, m.z())
                    .defaultIcon()
                    .build());
            shown.add(PICKER_SET + "/" + m.id());
        }
        return set;
    }

    private static String pickerLabel(final PickerLayer.Kind kind) {
        // A switch expression over the enum with no default must cover every kind, so a new kind
        // fails to compile until it is labelled here.
        return switch (kind) {
            case RED -> "Past seasons' land";
            case NEAR -> "Close to past seasons' land";
            case FAR -> "Far from a stronghold";
            case GOOD -> "Good land";
            case PRUNE_GOING -> "Pruned at the next start";
            case PRUNE_KEPT -> "Kept";
        };
    }

    private static Color pickerColour(final PickerLayer.Kind kind, final float alpha) {
        return switch (kind) {
            case RED -> new Color(220, 50, 50, alpha);
            case NEAR -> new Color(235, 150, 30, alpha);
            case FAR -> new Color(150, 150, 160, alpha);
            case GOOD -> new Color(70, 190, 80, alpha);
            // The prune kinds double the alpha, capped at 1: the patch fill of 0.22 becomes 0.44,
            // while a line alpha of 0 stays 0.
            case PRUNE_GOING -> new Color(120, 120, 120, Math.min(1, alpha * 2));
            case PRUNE_KEPT -> new Color(230, 210, 60, Math.min(1, alpha * 2));
        };
    }

    static boolean ours(final String id) {
        // "seasons", "seasons-picker" and "seasons-anything" match; "seasonsx" and other plugins'
        // ids don't.
        return id.equals(SET) || id.startsWith(SET + "-");
    }

    private static POIMarker poi(final MapModel.Point point) {
        // Only the detail, which BlueMap renders as HTML, is escaped; the label is passed as it
        // is.
        return POIMarker.builder()
                .label(point.label())
                .detail(escape(point.label()))
                .position(point.at().x(), point.at().y(), point.at().z())
                .defaultIcon()
                .build();
    }

    /**
     * Draws an area as an extruded shape between its minY and maxY, with the style choosing the
     * colours.
     */
    private static ExtrudeMarker area(final MapModel.Area area) {
        final Color line = colour(area.style(), 1);
        final ExtrudeMarker.Builder builder = ExtrudeMarker.builder()
                .label(area.label())
                .detail(escape(area.label()));
        // A Beyond outline draws the band between its outer and inside shapes: outer is the shape,
        // inside becomes the first hole ahead of the area's own holes, and the marker sits at the
        // centre of the inside at minY.
        if (area.outline() instanceof final MapModel.Outline.Beyond beyond) {
            final double[] at = centre(beyond.inside());
            final Shape[] holes = Stream.concat(Stream.of(beyond.inside()), area.holes().stream())
                    .map(BlueMapPublisher::shape)
                    .toArray(Shape[]::new);
            builder.shape(shape(beyond.outer()), (float) area.minY(), (float) area.maxY())
                    .holes(holes)
                    .position(at[0], area.minY(), at[1]);
        } else {
            builder.shape(shape(area.outline()), (float) area.minY(), (float) area.maxY())
                    .holes(area.holes().stream()
                            .map(BlueMapPublisher::shape)
                            .toArray(Shape[]::new))
                    // Places the marker at the centre of its shape.
                    .centerPosition();
        }
        // Draft areas get a 1-wide line, others a 2-wide one; the fill uses the same colour at
        // alpha 0.15.
        return builder.lineWidth(area.style() == MapModel.Style.DRAFT ? 1 : 2)
                .lineColor(line)
                .fillColor(colour(area.style(), 0.15f))
                .build();
    }

    private static Color colour(final MapModel.Style style, final float alpha) {
        return switch (style) {
            case LOCKED -> new Color(220, 50, 50, alpha);
            case NO_BUILD -> new Color(235, 150, 30, alpha);
            case ANNOUNCE -> new Color(230, 210, 60, alpha);
            case DRAFT -> new Color(90, 160, 255, alpha);
        };
    }

    static Shape shape(final MapModel.Outline outline) {
        return switch (outline) {
            // A rectangle passes its two corners straight through.
            case final MapModel.Outline.Rectangle r -> Shape.createRect(r.minX(), r.minZ(), r.maxX(), r.maxZ());
            // BlueMap approximates circles with line segments; points()
            // picks how many.
            case final MapModel.Outline.Circle c ->
                    Shape.createCircle(c.centerX(), c.centerZ(), c.radius(), points(c.radius()));
            // Polygon corners are kept in list order as the shape's vertices.
            case final MapModel.Outline.Polygon p ->
                    new Shape(p.corners().stream()
                            .map(corner -> new Vector2d(corner.x(), corner.z()))
                            .toList());
            // Only the outer shape is returned here; area() adds the inside as a hole itself.
            case final MapModel.Outline.Beyond b -> shape(b.outer());
        };
    }

    /// Where an area's marker sits: for a band, the centre of its inside.
    private static double[] centre(final MapModel.Outline outline) {
        return switch (outline) {
            // Dividing by 2.0 keeps the half block: minX 0 and maxX 5 give 2.5.
            case final MapModel.Outline.Rectangle r -> new double[] {(r.minX() + r.maxX()) / 2.0, (r.minZ() + r.maxZ()) / 2.0};
            case final MapModel.Outline.Circle c -> new double[] {c.centerX(), c.centerZ()};
            // The mean of the corners, not the area's centroid; an empty corner list gives 0.
            case final MapModel.Outline.Polygon p -> new double[] {
                p.corners().stream().mapToDouble(MapModel.Outline.Corner::x).average().orElse(0),
                p.corners().stream().mapToDouble(MapModel.Outline.Corner::z).average().orElse(0)
            };
            // Recurses, so nested Beyond outlines resolve to the innermost inside.
            case final MapModel.Outline.Beyond b -> centre(b.inside());
        };
    }

    /// How many points a circle is drawn with: enough that its sides sit
    /// within [#CIRCLE_ERROR] blocks of the true circle, clamped between
    /// [#MIN_POINTS] and [#MAX_POINTS].
    static int points(final double radius) {
        // Guards the acos below: a radius of 0 or less would divide by zero or push the acos
        // argument past 1, and a radius under 0.25 would push it below -1.
        if (radius <= CIRCLE_ERROR) {
            return MIN_POINTS;
        }
        // Each side of an n-gon spans 2π/n, and its chord sits r(1 − cos(π/n)) inside the circle;
        // solving for an error of 0.5 gives this. At radius 1000, acos(0.9995) ≈ 0.0316, π/0.0316
        // ≈ 99.3, so 100 points.
        final int needed = (int) Math.ceil(Math.PI / Math.acos(1 - CIRCLE_ERROR / radius));
        return Math.clamp(needed, MIN_POINTS, MAX_POINTS);
    }

    /// BlueMap renders popup detail as HTML; escape anything that
    /// could inject markup from a player-typed label.
    static String escape(final String text) {
        // Sized for the unescaped text; it grows if there are characters to escape.
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                // & is escaped too, so text that already holds an entity is shown literally:
                // "&amp;" becomes "&amp;amp;".
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /// Where the picker's addon files go under BlueMap's web root.
    static final String ADDON_FOLDER = "assets/seasons";
    /**
     * Registered as paths relative to the web root, e.g. "assets/seasons/seasons-picker.js".
     */
    static final String ADDON_SCRIPT = "seasons-picker.js";
    static final String ADDON_STYLE = "seasons-picker.css";
    /// The marker set our picker draws onto.
    static final String PICKER_SET = "seasons-picker";
    /// The latest picker layer and the overworld it draws on.
    private record Picking(PickerLayer layer, Object world) {}
    private final AtomicReference<Optional<Picking>> picking = new AtomicReference<>(Optional.empty());
    /// The dashboard's origin the addon script is written with.
    private volatile Optional<String> origin = Optional.empty();
    /**
     * Reset by each enable, then set by the first successful apply after it.
     */
    private volatile boolean hooked;
    /**
     * Read and written only on the executor thread, by schedule's task and by apply.
     */
    private int failures;
}
