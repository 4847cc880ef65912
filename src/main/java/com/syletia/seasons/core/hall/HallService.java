/*
 * Runs the hall of galleries and cells: which cell a player owns or stands in, where a player is
 * put down, who may build there, and saving or removing gallery and hall layouts. A layout change
 * goes into the in-memory config at once and is written in the background through the shared
 * writer. Each write is kept briefly so that claimUndo can give it to an admin, who can then take
 * it back with undo. Two repeating tasks started by start drive the rules: sweep moves Survival
 * players in the hall to Adventure unless they may decorate the cell they stand in, and tick opens
 * the decorating window, starts final decorating and applies per-player lock times as the clock
 * passes them. Cells are dealt in bulk by the season's assignment (deal), or one at a time to late
 * players. The season state and the way the window is changed arrive through bind, the launch
 * action through bindLaunch and the other hooks through their own bind methods; until they are
 * bound no season is seen, so nobody counts as decorating.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchivePages;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.PagedView;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.Decorating;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The Hall, the part the players walk around in: the cells in the galleries,
 * and keeping the hall a hall.
 *
 * <p>Each player who played long enough in a season gets a cell to decorate,
 * out of the season's gallery or galleries. {@link #cellOf} looks through every
 * gallery a season uses, {@link #arrival} works from whichever one a cell is in,
 * and {@link #inHall} covers the whole room.
 *
 * <p>It also decides who builds in the hall at all. A decorating window can have
 * two ends, and a player in Survival in a cell they may no longer decorate is put
 * in Adventure mode.
 */
public final class HallService {

    /** The permission that lets a player build in the hall whatever the state. */
    public static final String BYPASS = "seasons.hof.bypass";

    private static final Logger LOG = SeasonsLog.get();

    /** How often the hall's game-mode rule is checked. */
    private static final Duration SWEEP = Duration.ofMillis(500);

    /** How often the windows that open and close by the clock are checked. */
    private static final Duration TICK = Duration.ofSeconds(1);

    /**
     * Every call the hall makes into the server goes through this: players, their positions and
     * game modes, permissions, world blocks, menus and the scheduler.
     */
    private final Platform platform;
    private final ConfigHolder config;
    /**
     * Maps a gallery id to the file that gallery is written to and deleted from.
     */
    private final Function<String, Path> galleryFile;

    /**
     * Where the hall's own file is written back. Not final: {@link #hallFile(Path)}
     * may point it elsewhere.
     */
    private Path hallFile;
    /**
     * Backup root: gallery writes keep their backups under its galleries folder and hall writes
     * under its hall folder, and the default hall file sits beside it.
     */
    private final Path backups;
    /**
     * Every file write, delete and archive read here is submitted to this writer and followed
     * through the future it returns.
     */
    private final SerialWriter writer;

    /**
     * The single source of now, used for swap and launch windows, lock times, window opening and
     * the tick window.
     */
    private final Clock clock;
    private final PlayerStore players;
    private final ArchiveFiles archives;
    private final Announcer announcer;
    private final AuditLog audit;
    /**
     * Chooses among free cells for RANDOM handout and for the directory's claim-gallery draw.
     */
    private final RandomGenerator random;

    /** Pending swap asks, keyed by who asked. */
    private final Map<PlayerId, SwapRequest> swaps = new HashMap<>();

    /** Galleries held for stamping. */
    private final Set<String> stamping = new HashSet<>();

    /**
     * The players this plugin flipped to Adventure, held here for a player with
     * no record. One with a record keeps it there.
     */
    private final Set<PlayerId> switchedWithoutRecord = new HashSet<>();

    /**
     * The season in progress, or nothing between seasons. Supplied through
     * {@link #bind}.
     */
    private Supplier<Optional<SeasonState>> state = Optional::empty;

    /** What to do when the launch block starts the next season. Supplied through {@link #bindLaunch}. */
    private java.util.function.Consumer<PlayerId> launch = player -> {};

    /**
     * When each admin last pressed the launch block, so that the second press has
     * to mean it.
     */
    private final Map<PlayerId, Instant> launchPresses = new HashMap<>();

    /** How long a second press stays a yes. */
    public static final Duration LAUNCH_CONFIRM = Duration.ofSeconds(10);

    /**
     * How the decorating window is changed. Supplied through {@link #bind}.
     */
    private java.util.function.Consumer<java.util.function.UnaryOperator<Decorating>> decorating =
            change -> {};

    /**
     * The last moment the windows were checked, so that a lock time is applied
     * only when the clock passes it, not when it had already gone by at start.
     */
    private Instant lastTick;

    /**
     * Handles of the repeating tasks from start, kept so that stop can cancel them; both are null
     * before start.
     */
    private @Nullable ScheduledTask sweeper;
    private @Nullable ScheduledTask ticker;

    /** The one reader of cell walls, so that what it remembers is shared by every caller. */
    private final CellWalls walls;

    /** Alts and their mains, once {@link #bindRoster} supplies them; until then nobody is an alt. */
    private @Nullable Roster roster;

    /** The hooks bound from outside, each inert until bound. */
    private BiConsumer<PlayerId, Integer> redraw = (player, season) -> {};
    private BiFunction<Integer, String, CompletableFuture<List<PlayerId>>> ranking =
            (season, by) -> CompletableFuture.completedFuture(List.of());
    private BiPredicate<PlayerId, CellRef> liveView = (viewer, ref) -> false;
    private Dealt dealt = (player, ref, batch) -> {};
    private IntPredicate needsPreparing = season -> false;
    private IntFunction<CompletableFuture<List<CellLayouts.Result.Refused>>> prepare =
            season -> CompletableFuture.completedFuture(List.of());
    private BiFunction<PlayerId, Integer, Optional<Message>> recapLine = (player, season) -> Optional.empty();
    private BiConsumer<PlayerId, CellRef> lateCell = (player, ref) -> {};
    private Runnable locking = () -> {};
    private Consumer<String> window = why -> {};

    /** Seasons whose automatic deals are held, after an undeal. */
    private final Set<Integer> held = new HashSet<>();

    /** Seasons with a bulk deal under way; a deal ends on whichever thread completes it. */
    private final Set<Integer> dealing = ConcurrentHashMap.newKeySet();

    /** The last plaque fit of each cell, by cell key. */
    private final Map<String, PlaqueFit.Fit> fits = new HashMap<>();

    /**
     * Only stores its collaborators, so nothing runs until start, and bind and bindLaunch must
     * supply the season hooks.
     */
    public HallService(
            Platform platform, ConfigHolder config, Function<String, Path> galleryFile,
            Path backups, SerialWriter writer, Clock clock,
            PlayerStore players, ArchiveFiles archives, Announcer announcer,
            AuditLog audit, RandomGenerator random) {
        this.platform = platform;
        this.config = config;
        this.galleryFile = galleryFile;
        this.backups = backups;
        // Default hall file: hall.yml next to the backups path, so backups at data/backups gives
        // data/hall.yml, until hallFile(Path) points it elsewhere.
        this.hallFile = backups.resolveSibling("hall.yml");
        this.writer = writer;
        this.clock = clock;
        this.players = players;
        this.archives = archives;
        this.announcer = announcer;
        this.audit = audit;
        this.random = random;
        this.lastTick = clock.instant();
        this.walls = new CellWalls(platform.world());
    }

    /** A cell, and the gallery it is in. */
    public record CellRef(Gallery gallery, Cell cell) {
        /**
         * Unique across galleries in the form gallery:cell, so gallery s3 with cell a1 gives
         * s3:a1; claim compares cells by this key, and resolve reads the same form back.
         */
        public String key() { return gallery.id() + ":" + cell.id(); }
    }

    /** A swap asked for: with whom, and when. */
    private record SwapRequest(PlayerId with, Instant at) {}

    /** Hook up the season state and the way the decorating window is changed. */
    public void bind(Supplier<Optional<SeasonState>> state,
                     java.util.function.Consumer<java.util.function.UnaryOperator<Decorating>> decorating) {
        // Both replace the inert defaults set on the fields, which otherwise report no season and
        // ignore every window change.
        this.state = state;
        this.decorating = decorating;
    }

    /** The season state, as bound. */
    public Optional<SeasonState> seasonState() {
        return state.get();
    }

    /** Hook up what the launch block does. */
    public void bindLaunch(java.util.function.Consumer<PlayerId> launch) {
        this.launch = launch;
    }

    /** Told of each cell a deal hands out, with the deal's stamp, shared by every cell of one deal. */
    public interface Dealt {
        void dealt(PlayerId player, CellRef ref, long batch);
    }

    /** Hook up the roster: alts earn no cell. */
    public void bindRoster(Roster roster) {
        this.roster = roster;
    }

    /** Hook up how a player's cell is drawn again. */
    public void bindRedraw(BiConsumer<PlayerId, Integer> redraw) {
        this.redraw = redraw;
    }

    /** Hook up the ranking a season's players are dealt and ordered by. */
    public void bindRanking(BiFunction<Integer, String, CompletableFuture<List<PlayerId>>> ranking) {
        this.ranking = ranking;
    }

    /** Hook up the view a click on a live cell opens; it answers true when it opened one. */
    public void bindLiveView(BiPredicate<PlayerId, CellRef> liveView) {
        this.liveView = liveView;
    }

    /** Hook up who hears of each dealt cell. */
    public void bindDealt(Dealt dealt) {
        this.dealt = dealt;
    }

    /** Hook up whether a season's cells need laying out before a deal, and the laying out. */
    public void bindPrepare(IntPredicate needsPreparing,
                            IntFunction<CompletableFuture<List<CellLayouts.Result.Refused>>> prepare) {
        this.needsPreparing = needsPreparing;
        this.prepare = prepare;
    }

    /** Hook up the recap line the season card ends with. */
    public void bindRecapLine(BiFunction<PlayerId, Integer, Optional<Message>> recapLine) {
        this.recapLine = recapLine;
    }

    /** Hook up who hears of a cell handed to a late player. */
    public void bindLateCell(BiConsumer<PlayerId, CellRef> lateCell) {
        this.lateCell = lateCell;
    }

    /** Hook up what happens when cells lock, such as taking the kits back. */
    public void bindLocking(Runnable locking) {
        this.locking = locking;
    }

    /** Hook up who is told {@code opened} or {@code closed} when the decorating window changes. */
    public void bindWindow(Consumer<String> window) {
        this.window = window;
    }

    /** Start the hall running: the rule that holds who may build and who may not. */
    public void start() {
        // Resets lastTick so that the first tick's window starts now; a lock time that passed
        // between construction and start is not applied by tick.
        lastTick = clock.instant();
        // The game-mode sweep runs every half second and the clock tick every second, both on the
        // global scheduler.
        this.sweeper = platform.scheduler().runGlobalRepeating(SWEEP, this::sweep);
        this.ticker = platform.scheduler().runGlobalRepeating(TICK, this::tick);
    }

    /** Stop the repeating checks. */
    public void stop() {
        // The null checks cover stop before start; the fields are not cleared, so a later start
        // simply replaces them.
        if (sweeper != null) sweeper.cancel();
        if (ticker != null) ticker.cancel();
    }

    // ------------------------------------------------------------- the view

    /**
     * A {@link Hall}, handed to the view so that it never reaches the {@code
     * hall.yml} this class writes.
     */
    public Hall hall(DisplayRenderer renderer) {
        // The view gets lockAll, a cell directory and inHall as callbacks rather than this
        // service, and a fresh directory is built on every call.
        return new Hall(this::lockAll, directory(), renderer, this::inHall);
    }

    // ------------------------------------------------------------ galleries

    public Collection<Gallery> galleries() {
        // Read from the current config each time, so a gallery saved or removed here shows up at
        // once, before its file is written.
        return config.get().allGalleries();
    }

    public Optional<Gallery> gallery(String id) {
        return config.get().gallery(id);
    }

    /** Every gallery a season's cells are laid out across. */
    public List<Gallery> seasonGalleries(int season) {
        // Only galleries of kind SEASON whose season matches; a season with none gives an empty
        // list, which lockAll and assignAll both handle.
        return galleries().stream().filter(g -> g.kind() == Gallery.Kind.SEASON && g.season() == season).toList();
    }

    /** The galleries a visitor to {@code season} may be sent to: its season and legacy galleries, in config order. */
    public List<Gallery> visitableGalleries(int season) {
        return galleries().stream().filter(g -> g.kind() != Gallery.Kind.MUSEUM && g.season() == season).toList();
    }

    /** The one reader of cell walls. */
    public CellWalls walls() {
        return walls;
    }

    // ------------------------------------------------------------ players

    /** A player's name: recorded, then known to the platform, then the raw id. */
    public String nameOf(PlayerId id) {
        return players.find(id).map(PlayerRecord::lastName)
                .or(() -> platform.players().knownName(id))
                .orElse(id.toString());
    }

    public boolean isAlt(PlayerId player) {
        return roster != null && roster.isAlt(player);
    }

    /** The main account behind an alt. */
    public Optional<PlayerId> mainOf(PlayerId player) {
        return roster == null ? Optional.empty() : roster.main(player);
    }

    /** The season's players, best first, by {@code by} (a cells.rankBy value). */
    public CompletableFuture<List<PlayerId>> rankedBy(int season, String by) {
        return ranking.apply(season, by);
    }

    /** The season's players, best first, by the configured rankBy. */
    public CompletableFuture<List<PlayerId>> rankFor(int season) {
        return rankedBy(season, config.get().config().cells().rankBy());
    }

    /** The middle of the hub as x and z, when the hall has a hub. */
    public Optional<double[]> hubCentre() {
        return layout().hub().map(h -> new double[] {(h.minX() + h.maxX()) / 2.0, (h.minZ() + h.maxZ()) / 2.0});
    }

    /**
     * The cells by how far their middle is from the hub's, nearest first. Ties, cells without
     * bounds (last) and a hall without a hub keep the order given.
     */
    public List<CellRef> nearestFirst(List<CellRef> cells) {
        if (hubCentre().isEmpty()) return List.copyOf(cells);
        double[] hub = hubCentre().get();
        return cells.stream().sorted(Comparator.comparingDouble((CellRef ref) -> ref.cell().bounds()
                .map(b -> Math.hypot((b.minX() + b.maxX()) / 2.0 - hub[0], (b.minZ() + b.maxZ()) / 2.0 - hub[1]))
                .orElse(Double.MAX_VALUE))).toList();
    }

    // ------------------------------------------------------- holding the hand

    /** Hold {@code gallery} while it is being stamped. */
    public void holdForStamp(String gallery) {
        // Ids are only recorded here and read back through heldForStamp; holding twice is the same
        // as once, and a single release frees the gallery.
        stamping.add(gallery);
    }

    public void releaseStamp(String gallery) {
        stamping.remove(gallery);
    }

    /** True while {@code gallery} is held for stamping. */
    public boolean heldForStamp(String gallery) {
        return stamping.contains(gallery);
    }

    // ---------------------------------------------------------------- hall.yml

    /** Where {@code hall.yml} is written back. */
    public void hallFile(Path file) {
        // Only later saveHall calls use the new path: saveHall copies the path before submitting,
        // so a write already queued keeps the old one.
        this.hallFile = file;
    }

    public HallLayout layout() {
        // Always the current config's layout, so it reflects a saveHall at once.
        return config.get().hall();
    }

    /** Where the hall's spawn puts a player, landed in its entry area when there is one. */
    public Optional<Position> hallSpawn() {
        // The spawn is landed in the entry area when the layout has one and otherwise centred on
        // its block by standOn; empty when the layout has no spawn.
        return layout().spawn().map(spawn -> land(spawn, layout().areas().entry()));
    }

    /**
     * The spot in {@code area} worth standing on: solid below, room for a body,
     * nearest the middle of the area, preferring one nobody is already standing
     * on. Without an area, {@code point} itself.
     */
    Position land(Position point, Optional<Bounds> area) {
        // With no area the point is only centred on its block, with no check that it can be stood
        // on.
        if (area.isEmpty()) return standOn(point);
        Bounds box = area.get();

        // Measured from the centre of the area's floor.
        double cx = (box.minX() + box.maxX() + 1) / 2.0;
        // cy is the floor's y, while cx and cz are midpoints of the block edges: minX 0 and maxX 4
        // span x 0 to 5, so cx is 2.5, the middle of block 2.
        double cy = box.minY();
        double cz = (box.minZ() + box.maxZ() + 1) / 2.0;

        // Positions of every online player in the area's dimension, taken once before the scan;
        // whoever is about to be moved is among them if already there.
        List<Position> others = platform.players().online().stream()
                .map(p -> platform.players().position(p.id()))
                .filter(at -> at.dimension().equals(box.dimension()))
                .toList();

        Position best = null;
        double bestDistance = Double.MAX_VALUE;
        Position free = null;
        double freeDistance = Double.MAX_VALUE;

        // Every block of the area is tried: a spot needs a solid block below it and passable
        // blocks at feet and head height.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    String d = box.dimension();
                    if (!platform.world().block(Position.of(d, x, y - 1, z)).solid()) continue;
                    if (!platform.world().block(Position.of(d, x, y, z)).passable()) continue;
                    if (!platform.world().block(Position.of(d, x, y + 1, z)).passable()) continue;

                    double mx = x + 0.5;
                    double my = y;
                    double mz = z + 0.5;
                    // The distance counts height too: in that 0-to-4 area, a spot at block x 2, z
                    // 2, one above the floor is 1.0 away, so floor-level spots win over raised
                    // ones at the same horizontal distance.
                    double distance = Math.hypot(Math.hypot(mx - cx, mz - cz), y - cy);
                    // The spot keeps the point's yaw and is levelled to pitch 0.
                    Position spot = new Position(d, mx, y, mz, point.yaw(), 0f);

                    // best tracks the nearest standable spot of all, and free the nearest one with
                    // nobody close; strict less-than keeps the first one scanned, in x, y, z
                    // order, when distances tie.
                    if (distance < bestDistance) {
                        best = spot;
                        bestDistance = distance;
                    }
                    // Crowded means another player within 1.5 blocks horizontally and less than 2
                    // blocks above or below.
                    boolean crowded = others.stream().anyMatch(o ->
                            Math.hypot(o.x() - mx, o.z() - mz) < APART && Math.abs(o.y() - my) < 2.0);
                    if (!crowded && distance < freeDistance) {
                        free = spot;
                        freeDistance = distance;
                    }
                }
            }
        }
        // The order of preference is the nearest uncrowded spot, then the nearest spot, then the
        // point itself when nothing in the area can be stood on.
        if (free != null) return free;
        if (best != null) return best;
        return standOn(point);
    }

    /** How near another player may be for a spot to still count as free. */
    private static final double APART = 1.5;

    /** Whether {@code hall.yml} was left out at startup. */
    public boolean hallLeftOut() {
        // True when the config recorded, at load, that hall.yml was left out.
        return !config.get().hallLeftOut().isEmpty();
    }

    // --------------------------------------------------------- persistence

    /** Whether {@code links.yml}, beside {@code hall.yml}, exists: once it does, hall.yml's links stay frozen. */
    public boolean linksFileExists() {
        return Files.exists(hallFile.resolveSibling("links.yml"));
    }

    /**
     * Save the hall: to memory at once, in the background to {@code hall.yml} when its own parts
     * changed and to {@code links.yml} when the links, points or upgrade did.
     */
    public CompletableFuture<Void> saveHall(HallLayout hall) {
        // The refusal comes before memory is touched, so a layout that was never loaded can't
        // replace the file on disk.
        if (hallLeftOut()) {
            // The file on disk was not loaded, so it must not be overwritten.
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "hall.yml was left out at startup; fix it and /season reload"));
        }

        // The old layout is captured before the config changes, so that undo can restore it.
        HallLayout before = layout();
        // Memory changes at once, so readers see the new layout before the write ends; a failed
        // write is only logged, and the in-memory layout stays as set.
        config.set(config.get().withHall(hall));

        // Local copies, so the background task uses the path as it was when the save was asked
        // for.
        Path file = hallFile;
        Path links = file.resolveSibling("links.yml");
        Path backupDir = backups.resolve("hall");
        // Upgrading the links leaves hall.yml as it was, and links.yml appears only once there is
        // something for it to hold.
        boolean hallParts = !before.hallPartsEqual(hall) || !before.displayAreas().equals(hall.displayAreas());
        boolean linkParts = !before.links().equals(hall.links()) || !before.points().equals(hall.points())
                || !before.upgrade().equals(hall.upgrade());
        // The future is kept in unclaimed together with its change, so that claimUndo can match
        // it; it completes exceptionally when the write fails.
        return pending(new Undo.OfHall(before, hall),
                writer.submit(() -> {
                            if (hallParts) HallFiles.write(file, backupDir, hall);
                            if (linkParts) LinksFiles.write(links, backupDir, hall);
                            return true;
                        })
                        .thenApply(done -> (Void) null)
                        .whenComplete((done, failure) -> {
                            if (failure != null) LOG.error("Can't write {}", file, failure);
                        }));
    }

    /** Save a gallery: to memory at once, to its own file in the background. */
    public CompletableFuture<Void> save(Gallery gallery) {
        // The gallery as it was before, or empty when this id is new, recorded so that undo can
        // put it back or remove it.
        Optional<Gallery> before = gallery(gallery.id());
        config.set(config.get().withGallery(gallery));

        // The gallery id picks the file through galleryFile; the write keeps backups under
        // backups/galleries.
        Path file = galleryFile.apply(gallery.id());
        Path backupDir = backups.resolve("galleries");
        return pending(new Undo.OfGallery(gallery.id(), before, Optional.of(gallery)),
                writer.submit(() -> { GalleryFiles.write(file, backupDir, gallery); return true; })
                        .thenApply(done -> (Void) null)
                        .whenComplete((done, failure) -> {
                            if (failure != null) LOG.error("Can't write {}", file, failure);
                        }));
    }

    /** Take a gallery: out of memory at once, out of its file in the background. */
    public CompletableFuture<Void> remove(Gallery gallery) {
        // Removing records an undo whose after value is empty, so undoing it saves the earlier
        // gallery back.
        Optional<Gallery> before = gallery(gallery.id());
        config.set(config.get().withoutGallery(gallery.id()));

        Path file = galleryFile.apply(gallery.id());
        Path backupDir = backups.resolve("galleries");
        // The file is deleted with a backup kept under backups/galleries, in the background like a
        // save.
        return pending(new Undo.OfGallery(gallery.id(), before, Optional.empty()),
                writer.submit(() -> { AtomicFiles.deleteKeepingBackup(file, backupDir); return true; })
                        .thenApply(done -> (Void) null)
                        .whenComplete((done, failure) -> {
                            if (failure != null) LOG.error("Can't remove {}", file, failure);
                        }));
    }

    // ----------------------------------------------------------------- undo

    /** What an admin last changed, held in memory so that it can be taken back. */
    private sealed interface Undo {

        /** A gallery. {@code before} is nothing when it was not there to begin with. */
        record OfGallery(String id, Optional<Gallery> before, Optional<Gallery> after) implements Undo {}

        /** The hall around it. */
        record OfHall(HallLayout before, HallLayout after) implements Undo {}

        /** A cell's layout, a cell move and the displays: each kept by its own owner, named here. */
        record OfCell(String cell) implements Undo {}
        record OfMove(String cell) implements Undo {}
        record OfDisplays() implements Undo {}
    }

    /** What each admin last changed, keyed by who they are. */
    private final Map<String, Undo> undos = new HashMap<>();

    /** A player's UUID, or {@code console}. */
    private static String undoKey(CommandSource source) {
        // Players are keyed by UUID string, and every non-player source shares the one key
        // console, so all console users share one undo.
        return source.player().map(p -> p.uuid().toString()).orElse("console");
    }

    /** A save in flight, and the change it makes. */
    private record Pending(CompletableFuture<Void> save, Undo undo) {}

    /** Recent changes, waiting for {@link #claimUndo} to say whose they are. */
    private final java.util.List<Pending> unclaimed = new java.util.ArrayList<>();

    /** The curation view, when one is bound. */
    private @Nullable CuratorView curator;

    /** Remember a change, keeping only the newest sixteen. */
    private CompletableFuture<Void> pending(Undo undo, CompletableFuture<Void> save) {
        // Only the newest sixteen unclaimed changes are kept: the seventeenth add drops the
        // oldest, whose save can then no longer be claimed.
        unclaimed.add(new Pending(save, undo));
        if (unclaimed.size() > 16) unclaimed.removeFirst();
        return save;
    }

    /** Hand an already-begun save to {@code source} as theirs to undo. */
    public void claimUndo(CommandSource source, CompletableFuture<Void> save) {
        // Searches newest first for the very future that save, saveHall or remove returned,
        // matched by identity; a future not found, such as one pushed out of the list, changes
        // nothing. A new claim replaces the source's previous undo.
        for (int i = unclaimed.size() - 1; i >= 0; i--) {
            if (unclaimed.get(i).save() == save) {
                undos.put(undoKey(source), unclaimed.remove(i).undo());
                return;
            }
        }
    }

    /** Make a cell layout, kept by the layouts, {@code source}'s last change. */
    public void claimCellUndo(CommandSource source, String cell) {
        undos.put(undoKey(source), new Undo.OfCell(cell));
    }

    /** Make a cell move, kept by the moves, {@code source}'s last change. */
    public void claimMoveUndo(CommandSource source, String cell) {
        undos.put(undoKey(source), new Undo.OfMove(cell));
    }

    /** Make a display change, kept by the displays, {@code source}'s last change. */
    public void claimDisplayUndo(CommandSource source) {
        undos.put(undoKey(source), new Undo.OfDisplays());
    }

    /** The result of asking for an undo, for the prompt to say what happened. */
    public sealed interface UndoResult {
        record Nothing() implements UndoResult {}

        /** A change whose owner undoes it: a cell's layout, a cell move, the displays. */
        record Cell(String cell) implements UndoResult {}
        record Move(String cell) implements UndoResult {}
        record Displays() implements UndoResult {}

        /** Changed since, so not put back. */
        record Changed(String file) implements UndoResult {}

        /** What was undone, and the save that undid it. */
        record Undone(String file, CompletableFuture<Void> saved, Optional<Gallery> gallery) implements UndoResult {}
    }

    /**
     * Undo the change {@code source} last made, putting the gallery or hall back
     * as it was before it.
     *
     * <p>Refused when it has changed since: going back to what <i>was</i> there
     * would lose the later change.
     */
    public UndoResult undo(CommandSource source) {
        // Each source has at most one stored undo, the one last given to it by claimUndo.
        Undo undo = undos.get(undoKey(source));
        if (undo == null) return new UndoResult.Nothing();
        // The changes kept elsewhere are handed on once.
        if (!(undo instanceof Undo.OfGallery || undo instanceof Undo.OfHall)) undos.remove(undoKey(source));

        return switch (undo) {
            case Undo.OfCell(String cell) -> new UndoResult.Cell(cell);
            case Undo.OfMove(String cell) -> new UndoResult.Move(cell);
            case Undo.OfDisplays() -> new UndoResult.Displays();
            case Undo.OfGallery(String id, Optional<Gallery> before, Optional<Gallery> after) -> {
                // Refused when the gallery now differs from what this change left, including when
                // it was removed or re-added since; the undo stays stored and works again once the
                // gallery matches.
                if (!gallery(id).equals(after)) yield new UndoResult.Changed("galleries/" + id + ".yml");

                // Removed before saving, so the undo is used once and a second undo finds nothing.
                undos.remove(undoKey(source));
                // A gallery that was there before is saved back as it was; one that was new is
                // removed.
                CompletableFuture<Void> saved = before.isPresent()
                        ? save(before.get())
                        : remove(after.orElseThrow());
                // The save or remove just made appended its own write to unclaimed; dropping that
                // entry keeps the undo itself from being claimed as a fresh change.
                unclaimed.removeLast();

                yield new UndoResult.Undone("galleries/" + id + ".yml", saved, before);
            }
            case Undo.OfHall(HallLayout before, HallLayout after) -> {
                // The same rule for the hall: only when the layout still equals what the change
                // left.
                if (!layout().equals(after)) yield new UndoResult.Changed("hall.yml");

                undos.remove(undoKey(source));
                CompletableFuture<Void> saved = saveHall(before);
                unclaimed.removeLast();

                yield new UndoResult.Undone("hall.yml", saved, Optional.empty());
            }
        };
    }

    // ------------------------------------------------------------- the audit

    /** Record a successful action in the audit log. */
    public void audited(String actor, String action, String target, String details) {
        // The outcome is always recorded as ok; refusals elsewhere call audit.record themselves.
        audit.record(actor, action, target, "ok", details);
    }

    /**
     * Find a cell in any gallery, by {@code gallery:cell} or by the cell's id
     * alone.
     *
     * <p>An id found in more than one gallery is ambiguous rather than guessed.
     */
    public Resolved resolve(String name) {
        // Namespaced cell ids are unambiguous. Check them first.
        int colon = name.indexOf(':');
        // Split at the first colon: for g:c, gallery g is looked up, then cell c in it, and a
        // missing gallery or cell is NotFound without searching elsewhere.
        if (colon >= 0) {
            Optional<Gallery> gallery = gallery(name.substring(0, colon));
            Optional<Cell> cell = gallery.flatMap(g -> g.cell(name.substring(colon + 1)));
            return cell.isPresent()
                    ? new Resolved.Found(new CellRef(gallery.orElseThrow(), cell.get()))
                    : new Resolved.NotFound();
        }

        // Without a colon every gallery is searched, so an id found in two galleries gives
        // Ambiguous and one found in a single gallery gives Found.
        List<CellRef> found = new ArrayList<>();
        for (Gallery gallery : galleries()) {
            gallery.cell(name).ifPresent(cell -> found.add(new CellRef(gallery, cell)));
        }
        return switch (found.size()) {
            case 0 -> new Resolved.NotFound();
            case 1 -> new Resolved.Found(found.getFirst());
            default -> new Resolved.Ambiguous();
        };
    }

    /**
     * Sealed, so that claim can switch over the three outcomes without a default.
     */
    public sealed interface Resolved permits Resolved.Found, Resolved.NotFound, Resolved.Ambiguous {
        record Found(CellRef ref) implements Resolved {}
        record NotFound() implements Resolved {}
        record Ambiguous() implements Resolved {}
    }

    /** Find a cell in any gallery for this season. */
    public Optional<CellRef> cellOf(PlayerId player, int season) {
        // Galleries are searched in config order and the first owned cell wins, so a player owning
        // cells in two of a season's galleries is seen with only one of them.
        for (Gallery gallery : seasonGalleries(season)) {
            Optional<Cell> cell = gallery.cellOf(player);
            if (cell.isPresent()) return Optional.of(new CellRef(gallery, cell.get()));
        }
        return Optional.empty();
    }

    /** The cell {@code position} is actually standing in, in whichever gallery that is. */
    public Optional<CellRef> cellAt(Position position) {
        // The gallery's contains check is a quick filter before the cell lookup; the first gallery
        // with a cell at the position wins.
        for (Gallery gallery : galleries()) {
            if (!gallery.contains(position)) continue;
            Optional<Cell> cell = gallery.cellAt(position);
            if (cell.isPresent()) return Optional.of(new CellRef(gallery, cell.get()));
        }
        return Optional.empty();
    }

    /**
     * Whether {@code block} is something a player may not alter: in the hall, or
     * part of one of its links.
     */
    public boolean guarded(Position block) {
        // A block outside the hall is still guarded when the layout has a link at it.
        return inHall(block) || layout().linkAt(block).isPresent();
    }

    /** Whether {@code position} is in the hall. */
    public boolean inHall(Position position) {
        return config.get().inHall(position);
    }

    /**
     * Whether {@code player} may be in {@code ref}'s cell at all: always, unless
     * its gallery's access is bounded, and then only when they may decorate it or
     * hold the bypass.
     */
    public boolean mayBeIn(PlayerId player, CellRef ref) {
        // Checked cheapest first: any access other than BOUNDS allows at once, and under BOUNDS
        // the decorate rule and then the bypass permission decide.
        return ref.gallery().access(config.get().config()) != SeasonsConfig.CellAccess.BOUNDS
                || canDecorate(player, ref)
                || platform.permissions().has(player, BYPASS);
    }

    /** Whether {@code position} is on a cell's gate, in a gallery whose access is by gate. */
    public boolean inGate(Position position) {
        // Only galleries that use GATE access and contain the position are searched, and a cell
        // without a gate plane never matches.
        SeasonsConfig settings = config.get().config();
        return galleries().stream()
                .filter(gallery -> gallery.access(settings) == SeasonsConfig.CellAccess.GATE)
                .filter(gallery -> gallery.contains(position))
                .anyMatch(gallery -> gallery.cells().stream()
                        .anyMatch(cell -> cell.gate().map(plane -> plane.contains(position)).orElse(false)));
    }

    /**
     * Where to put a player down to begin in {@code gallery}. {@link #hallSpawn}
     * is the backstop for a gallery without an entry.
     */
    public Optional<Position> galleryEntry(Gallery gallery) {
        // The marked entry, landed in the gallery's entry area.
        return gallery.entry().map(p -> land(p, gallery.areas().entry())).or(this::hallSpawn);
    }

    /** Where to put a player arriving at {@code ref}'s cell. */
    public Optional<Position> arrival(CellRef ref) {
        // Order of preference: the cell's ENTRY anchor landed in its own area, then a spot in
        // front of the FIGURE anchor, then the gallery entry centred on its block; empty when none
        // of them exists.
        Optional<Anchor> entry = ref.cell().anchor(AnchorType.ENTRY);
        if (entry.isPresent()) return Optional.of(land(entry.get().at(), entry.get().area()));

        // Two blocks in front of the figure, facing it.
        Optional<Anchor> figure = ref.cell().anchor(AnchorType.FIGURE);
        if (figure.isPresent()) {
            Position f = figure.get().at();
            // Yaw is in degrees: at yaw 0, sin is 0 and cos is 1, so the spot is the block centre
            // plus 2 on z; at yaw 90 it is 2 less on x; adding 180 turns the player to face the
            // figure.
            double yaw = Math.toRadians(f.yaw());
            Position front = new Position(f.dimension(),
                    f.blockX() + 0.5 - 2.0 * Math.sin(yaw), f.y(),
                    f.blockZ() + 0.5 + 2.0 * Math.cos(yaw),
                    f.yaw() + 180f, 0f);
            return Optional.of(front);
        }

        // Otherwise the gallery's entry, if it has one.
        return ref.gallery().entry().map(HallService::standOn);
    }

    /**
     * Centres a position on its block in x and z, keeps the block's y and the yaw, and sets pitch
     * to 0.
     */
    static Position standOn(Position block) {
        return new Position(block.dimension(),
                block.blockX() + 0.5, block.blockY(), block.blockZ() + 0.5,
                block.yaw(), 0f);
    }

    /**
     * A cell without a FIGURE anchor never counts as free, so it is never handed out or claimable.
     */
    static boolean isFree(Cell cell, int season) {
        // Unowned, and with a figure anchor set.
        return cell.owner(season).isEmpty() && cell.anchor(AnchorType.FIGURE).isPresent();
    }

    /** Every free cell, in any of the season's galleries. */
    public List<CellRef> freeCells(int season) {
        // The list follows gallery order, then cell order, which pick relies on for ORDERED
        // handout.
        List<CellRef> free = new ArrayList<>();
        for (Gallery gallery : seasonGalleries(season)) {
            for (Cell cell : gallery.cells()) {
                if (isFree(cell, season)) free.add(new CellRef(gallery, cell));
            }
        }
        return free;
    }

    /** Whether {@code record} played long enough in {@code season} to have a cell; an alt never does. */
    boolean earnsCell(PlayerRecord record, int season) {
        // A record with no entry for the season earns nothing, and a playtime exactly equal to the
        // minimum earns a cell.
        Duration needed = config.get().config().cells().minPlaytime();
        return !isAlt(record.id()) && Optional.ofNullable(record.seasons().get(season))
                .map(play -> play.playTime().compareTo(needed) >= 0)
                .orElse(false);
    }

    /** Those who played long enough and have no cell, by name. */
    public List<PlayerRecord> withoutCell(int season) {
        // Scans every stored player record, keeps those who earned a cell and own none in any of
        // the season's galleries, and sorts them by last known name.
        return players.all().stream()
            .filter(r -> earnsCell(r, season))
            .filter(r -> cellOf(r.id(), season).isEmpty())
            .sorted(java.util.Comparator.comparing(PlayerRecord::lastName))
            .toList();
    }

    /**
     * The cell {@code player} has in {@code season}, or one handed out to them
     * now from a gallery that hands cells out, if they earned one.
     */
    public Optional<CellRef> ensureCell(PlayerId player, int season) {
        // An existing cell is returned as it is, even from a claim gallery, without checking
        // playtime again.
        Optional<CellRef> existing = cellOf(player, season);
        if (existing.isPresent()) return existing;

        Optional<PlayerRecord> record = players.find(player);
        if (record.isEmpty() || !earnsCell(record.get(), season)) return Optional.empty();

        // Only galleries that deal; claim galleries are left to claim and to the directory's draw.
        List<CellRef> free = freeCells(season).stream().filter(ref -> handsOut(ref.gallery())).toList();
        if (free.isEmpty()) return Optional.empty();

        // The choice comes from pick, whose mode is set by the first free cell's gallery.
        CellRef chosen = pick(free);
        // assign saves the gallery in memory at once, so the next call's freeCells no longer sees
        // this cell as free.
        CellRef assigned = assign(chosen, season, Optional.of(player));
        // Offline players are not told, and nothing is queued for them.
        tell(player, season, assigned);
        return Optional.of(assigned);
    }

    /**
     * Give everybody who has a cell coming one, and report how many cells are
     * taken in the whole season.
     */
    public int assignAll(int season) {
        // Only when some gallery hands cells out and the season's deals are not held; when the
        // free cells run out the rest get none.
        if (dealsCells(season) && !dealsHeld(season)) dealNow(season, List.of(), false, () -> true);
        // The count covers every owned cell in the season's galleries, including claimed cells and
        // earlier handouts, not only those handed out now.
        return (int) seasonGalleries(season).stream()
                .flatMap(gallery -> gallery.cells().stream())
                .filter(cell -> cell.owner(season).isPresent())
                .count();
    }

    // -------------------------------------------------------------- claiming

    private boolean claims(Gallery gallery) {
        // The gallery's own assignment setting, with the config passed in for the galleries that
        // defer to it.
        return gallery.assignment(config.get().config()) == SeasonsConfig.CellAssignment.CLAIM;
    }

    private List<CellRef> claimable(int season) {
        return freeCells(season).stream().filter(ref -> claims(ref.gallery())).toList();
    }

    /** Give a player who earned a cell a random free one from the claim galleries. */
    private Optional<CellRef> unclaimed(PlayerId player, int season) {
        // Unlike claim, this does not require an open window or a playing season; it needs a free
        // claim cell and a record that earned one.
        List<CellRef> free = claimable(season);
        if (free.isEmpty()) return Optional.empty();

        boolean played = players.find(player).map(r -> earnsCell(r, season)).orElse(false);
        if (!played) return Optional.empty();

        // A uniform draw over every free claim cell: with three free, nextInt(3) picks index 0, 1
        // or 2.
        CellRef chosen = free.get(random.nextInt(free.size()));
        CellRef assigned = assign(chosen, season, Optional.of(player));
        tell(player, season, assigned);
        return Optional.of(assigned);
    }

    /** The result of asking for a cell. */
    public sealed interface ClaimResult {
        /** With a message key rather than a finished message. */
        record Refused(String messageKey, List<String> placeholders) implements ClaimResult {}
        record Claimed(CellRef cell) implements ClaimResult {}
        /** Nothing was named: the free cells for the prompt to show. */
        record Free(List<CellRef> cells) implements ClaimResult {}
    }

    /**
     * Placeholders come as name and value pairs, such as cell followed by the cell's id.
     */
    private static ClaimResult refusedClaim(String key, String... placeholders) {
        return new ClaimResult.Refused(key, List.of(placeholders));
    }

    /**
     * Checks run in order: an open window in a playing season, no cell yet, enough playtime; then
     * a cell is chosen by where the player stands or by name, assigned, and audited.
     */
    public ClaimResult claim(PlayerId player, Optional<String> name) {
        var found = state.get();
        if (found.isEmpty() || !playing(found.get()) || !found.get().decorating().open()) {
            return refusedClaim("hof.claim.closed");
        }
        int season = found.get().season();

        Optional<CellRef> mine = cellOf(player, season);
        if (mine.isPresent()) {
            return refusedClaim("hof.claim.already", "cell", mine.get().cell().id());
        }
        if (!players.find(player).map(r -> earnsCell(r, season)).orElse(false)) {
            return refusedClaim("hof.claim.not-played", "season", Integer.toString(season));
        }

        // The free claim cells are gathered once and used both for the standing-in test and for
        // the Free list shown when nothing is named.
        List<CellRef> free = claimable(season);
        final CellRef chosen;

        if (name.isEmpty()) {
            // Nothing named: the free cell the player is standing in, if any.
            Optional<CellRef> here = cellAt(platform.players().position(player))
                    .filter(at -> free.stream().anyMatch(f -> f.key().equals(at.key())));
            // Standing in a cell that isn't a free claim cell falls through to the list, or to
            // none-free when no claim cell is free at all.
            if (here.isEmpty()) {
                return free.isEmpty() ? refusedClaim("hof.claim.none-free") : new ClaimResult.Free(free);
            }
            chosen = here.get();
        } else {
            String cell = name.get();
            // By name, through resolve().
            switch (resolve(cell)) {
                case Resolved.Found(CellRef ref) -> {
                    // A cell found by name must still be in a SEASON gallery of this season, in a
                    // gallery that uses CLAIM, and be free, checked in that order.
                    if (ref.gallery().kind() != Gallery.Kind.SEASON || ref.gallery().season() != season) {
                        return refusedClaim("hof.claim.other-season", "cell", cell, "season", Integer.toString(season));
                    }
                    if (!claims(ref.gallery())) {
                        // The gallery does not hand its cells out by claim.
                        return refusedClaim("hof.claim.not-claimed", "gallery", ref.gallery().id());
                    }
                    if (!isFree(ref.cell(), season)) {
                        return refusedClaim("hof.claim.taken", "cell", ref.cell().id());
                    }
                    chosen = ref;
                }
                case Resolved.Ambiguous ambiguous -> {
                    // The name matches cells in more than one gallery.
                    return refusedClaim("hof.ambiguous-cell", "cell", cell);
                }
                case Resolved.NotFound nothing -> {
                    return refusedClaim("hof.no-cell", "cell", cell);
                }
            }
        }

        // Saved through assign; unlike ensureCell no hof.assigned message is sent, and the audit
        // names the player by known name, or by id when none is known.
        CellRef claimed = assign(chosen, season, Optional.of(player));
        audit.record(platform.players().knownName(player).orElse(player.toString()), "claim", claimed.key(), "claimed", "Season " + season);
        return new ClaimResult.Claimed(claimed);
    }

    // ------------------------------------------------------------- assigning

    private boolean handsOut(Gallery gallery) {
        // RANDOM, ORDERED and RANKED hand cells out unasked; CLAIM and MANUAL do not.
        var mode = gallery.assignment(config.get().config());
        return mode != SeasonsConfig.CellAssignment.CLAIM && mode != SeasonsConfig.CellAssignment.MANUAL;
    }

    private CellRef pick(List<CellRef> free) {
        // The first free cell's gallery decides the mode for the whole list: if it is ORDERED the
        // first cell is taken even when later cells come from a RANDOM gallery.
        CellRef first = free.getFirst();
        SeasonsConfig.CellAssignment mode = first.gallery().assignment(config.get().config());
        if (mode == SeasonsConfig.CellAssignment.ORDERED) {
            return first;
        }
        // A ranked gallery gives a late player the nearest cell left.
        if (mode == SeasonsConfig.CellAssignment.RANKED) return nearestFirst(free).getFirst();
        return free.get(random.nextInt(free.size()));
    }

    public CellRef assign(CellRef ref, int season, Optional<PlayerId> owner) {
        // The snapshot may be stale: take the gallery back out of the config
        // rather than out of the argument.
        Gallery current = gallery(ref.gallery().id()).orElse(ref.gallery());
        // An empty owner clears the cell for that season; when the gallery or cell is no longer in
        // the config, the copies passed in are used instead.
        Cell cell = current.cell(ref.cell().id()).orElse(ref.cell()).withOwner(season, owner);
        Gallery next = current.withCell(cell);
        // The save's future is not waited for; the returned ref reflects memory at once.
        save(next);
        return new CellRef(next, cell);
    }

    /** Tell an online player which cell they were given. */
    private void tell(PlayerId player, int season, CellRef ref) {
        // Offline players are skipped without queueing the message.
        if (platform.players().find(player).isEmpty()) return;
        platform.players().sendMessage(player, messages().get("hof.assigned",
                "season", Integer.toString(season),
                "cell", ref.cell().id(),
                "gallery", ref.gallery().id()));
    }

    /** A season in its countdown or active. */
    private static boolean playing(SeasonState state) {
        // Any other phase counts as between seasons or after play has ended.
        return state.phase() instanceof Phase.Active || state.phase() instanceof Phase.Countdown;
    }

    /** Whether {@code season}'s play is over: a later season runs, or it is past its countdown. */
    public boolean ended(int season) {
        return state.get().map(s -> s.season() > season || (s.season() == season && !playing(s))).orElse(false);
    }

    // ------------------------------------------------------------- dealing

    /**
     * The season's cells a deal could hand out: the free ones, and with {@code withLayout} also
     * the unowned ones without a figure that a layout fits.
     */
    public List<CellRef> dealable(int season, boolean withLayout) {
        List<CellRef> out = new ArrayList<>();
        for (Gallery gallery : seasonGalleries(season)) {
            for (Cell cell : gallery.cells()) {
                if (isFree(cell, season) || (withLayout && cell.owner(season).isEmpty()
                        && cell.bounds().filter(HallService::layoutFits).isPresent())) {
                    out.add(new CellRef(gallery, cell));
                }
            }
        }
        return out;
    }

    /** Whether the default layout fits a cell: every side at least {@link DefaultLayout#MIN_SIZE}. */
    public static boolean layoutFits(Bounds b) {
        int min = DefaultLayout.MIN_SIZE;
        return b.maxX() - b.minX() + 1 >= min && b.maxY() - b.minY() + 1 >= min && b.maxZ() - b.minZ() + 1 >= min;
    }

    /** Whether cells are laid out before they are dealt: cells.defaultLayout is not none. */
    public boolean layoutOn() {
        return !config.get().config().cells().defaultLayout().equalsIgnoreCase("none");
    }

    /** Whether a gallery of the season deals its cells rather than leaving them to claims or admins. */
    public boolean dealsCells(int season) {
        return seasonGalleries(season).stream().anyMatch(this::handsOut);
    }

    /** How the season's cells are given out: its first gallery's setting, else cells.assignment. */
    public SeasonsConfig.CellAssignment assignment(int season) {
        SeasonsConfig s = config.get().config();
        return seasonGalleries(season).stream().findFirst().map(g -> g.assignment(s)).orElse(s.cells().assignment());
    }

    /** How many more players wait for a cell, late players aside, than there are cells to deal. */
    public int cellsShort(int season) {
        return Math.max(0, withoutCell(season).size() - waitingForFinal(season).size()
                - dealable(season, layoutOn()).size());
    }

    /** Whether the season has unowned cells, none with a figure anchor, and nothing lays them out. */
    public boolean lacksFigures(int season) {
        List<Cell> unowned = seasonGalleries(season).stream().flatMap(g -> g.cells().stream())
                .filter(cell -> cell.owner(season).isEmpty()).toList();
        return !layoutOn() && !unowned.isEmpty()
                && unowned.stream().allMatch(cell -> cell.anchor(AnchorType.FIGURE).isEmpty());
    }

    /** Hold, or release, the season's automatic deals. */
    public void holdDeals(int season, boolean hold) {
        if (hold) held.add(season);
        else held.remove(season);
    }

    public boolean dealsHeld(int season) {
        return held.contains(season);
    }

    /** Whether a bulk deal of the season is under way. */
    public boolean dealing(int season) {
        return dealing.contains(season);
    }

    /**
     * Who a deal would give which cell, changing nothing: the players waiting for one (late players
     * only when {@code late}) in turn, by {@code rank} under RANKED, onto the dealing galleries'
     * cells: nearest the hub first under RANKED, in order under ORDERED, shuffled under RANDOM.
     */
    public List<Map.Entry<PlayerId, CellRef>> preview(int season, List<PlayerId> rank, boolean withLayout, boolean late) {
        List<CellRef> cells = new ArrayList<>(dealable(season, withLayout).stream().filter(ref -> handsOut(ref.gallery())).toList());
        List<PlayerRecord> later = late ? List.of() : waitingForFinal(season);
        List<PlayerId> waiting = new ArrayList<>(withoutCell(season).stream()
                .filter(r -> !later.contains(r)).map(PlayerRecord::id).toList());
        switch (assignment(season)) {
            case RANKED -> {
                // Players the ranking leaves out come after it, by name.
                waiting.sort(Comparator.comparingInt(p -> rank.contains(p) ? rank.indexOf(p) : rank.size()));
                cells = new ArrayList<>(nearestFirst(cells));
            }
            case RANDOM -> Collections.shuffle(cells, random);
            default -> { }
        }
        List<Map.Entry<PlayerId, CellRef>> out = new ArrayList<>();
        for (int i = 0; i < waiting.size() && i < cells.size(); i++) out.add(Map.entry(waiting.get(i), cells.get(i)));
        return out;
    }

    /**
     * Deal the season's cells in bulk: lay out the cells that need it, rank the players when the
     * season deals by rank, then on the server thread hand out cells as {@link #preview} pairs
     * them, while {@code stillOn} holds. Each cell goes to the bound dealt hook; the future has the
     * cells dealt.
     */
    public CompletableFuture<List<CellRef>> deal(int season, BooleanSupplier stillOn, boolean late) {
        dealing.add(season);
        CompletableFuture<List<CellLayouts.Result.Refused>> laid = needsPreparing.test(season)
                ? prepare.apply(season) : CompletableFuture.completedFuture(List.of());
        return laid.thenCompose(refused -> assignment(season) == SeasonsConfig.CellAssignment.RANKED
                        ? rankFor(season) : CompletableFuture.completedFuture(List.<PlayerId>of()))
                .thenApplyAsync(rank -> dealNow(season, rank, late, stillOn), platform.scheduler()::runGlobal)
                .whenComplete((cells, failure) -> {
                    dealing.remove(season);
                    if (failure != null) LOG.error("Can't deal the cells of Season {}", season, failure);
                });
    }

    /** Hand out the cells {@link #preview} pairs, as one deal with one stamp. */
    private List<CellRef> dealNow(int season, List<PlayerId> rank, boolean late, BooleanSupplier stillOn) {
        long batch = clock.millis();
        List<CellRef> out = new ArrayList<>();
        for (Map.Entry<PlayerId, CellRef> next : preview(season, rank, false, late)) {
            if (!stillOn.getAsBoolean()) break;
            CellRef given = assign(next.getValue(), season, Optional.of(next.getKey()));
            tell(next.getKey(), season, given);
            dealt.dealt(next.getKey(), given, batch);
            redraw.accept(next.getKey(), season);
            out.add(given);
        }
        return out;
    }

    /** When final decorating started, or when it is planned to: finalBefore before the planned end. */
    public Optional<Instant> finalAt(SeasonState season) {
        SeasonsConfig.Decorating settings = config.get().config().decorating();
        return season.decorating().finalAt().or(() -> settings.finalStarts() == SeasonsConfig.FinalStarts.BEFORE_END
                ? season.plannedEnd().map(end -> end.toInstant().minus(settings.finalBefore()))
                : Optional.empty());
    }

    /** The result of starting final decorating. */
    public sealed interface FinalResult {
        record Refused(String messageKey) implements FinalResult {}
        record Started() implements FinalResult {}
    }

    /**
     * Start final decorating in an active season: the window opens if it is shut, and everyone
     * still without a cell is dealt one, late players too.
     */
    public FinalResult startFinal() {
        var found = state.get();
        if (found.isEmpty() || !(found.get().phase() instanceof Phase.Active)) {
            return new FinalResult.Refused("decorate.final-refused");
        }
        if (found.get().decorating().finalStarted()) return new FinalResult.Refused("decorate.final-already");
        Instant now = clock.instant();
        boolean opening = !found.get().decorating().open();
        decorating.accept((java.util.function.UnaryOperator<Decorating>) d -> (d.open() ? d : d.opened(now)).finalStarted(now));
        if (opening) window.accept("opened");
        int season = found.get().season();
        deal(season, () -> state.get().filter(s -> s.season() == season).isPresent(), true);
        return new FinalResult.Started();
    }

    /**
     * Free play: with decorating.lateCells final, the stretch of a played season after the window
     * first opened and before final decorating, when newcomers get no cell.
     */
    public boolean freePlay(SeasonState now) {
        return config.get().config().decorating().lateCells() == SeasonsConfig.LateCells.FINAL
                && playing(now) && now.decorating().firstOpenedAt().isPresent() && !now.decorating().finalStarted();
    }

    /** Whether {@code record} waits for final decorating: first played in free play and has no cell. */
    public boolean waitsForFinal(PlayerRecord record, SeasonState now) {
        Optional<Instant> opened = now.decorating().firstOpenedAt().filter(at -> freePlay(now));
        return opened.isPresent() && cellOf(record.id(), now.season()).isEmpty()
                && Optional.ofNullable(record.seasons().get(now.season()))
                        .map(play -> !play.firstSeen().isBefore(opened.get())).orElse(true);
    }

    /** The players who earned a cell in the current {@code season} and wait for final decorating. */
    public List<PlayerRecord> waitingForFinal(int season) {
        return state.get().filter(s -> s.season() == season)
                .map(s -> withoutCell(season).stream().filter(r -> waitsForFinal(r, s)).toList())
                .orElse(List.of());
    }

    /**
     * The hall's step as the season ends, before archiving: everyone still owed a cell is dealt
     * one, late players too, so that their cell can stand in for them until they are archived.
     */
    public void prepareForEnd(int season) {
        if (dealsCells(season)) deal(season, () -> true, true);
    }

    /** Homecoming happened: the window opens, when decorating.opens is homecoming. */
    public void homecomingCame() {
        if (config.get().config().decorating().opens() == SeasonsConfig.DecoratingOpens.HOMECOMING) {
            LOG.info("The decorating window opens at the homecoming");
            open();
        }
    }

    // ------------------------------------------------------------- drawing

    /** Whether the owner of {@code season} has no archive of it yet. */
    private boolean unarchived(PlayerId owner, int season) {
        return players.find(owner).map(r -> r.archivedThrough() < season).orElse(true);
    }

    /** Whether the cell shows its owner's season in progress: played now, not archived, and the gallery shows it. */
    public boolean inProgressShown(CellRef ref) {
        int season = ref.gallery().season();
        return ref.gallery().kind() == Gallery.Kind.SEASON
                && state.get().filter(s -> s.season() == season && playing(s)).isPresent()
                && ref.cell().owner(season).filter(owner -> unarchived(owner, season)).isPresent()
                && ref.gallery().inProgressFigure(config.get().config()) != SeasonsConfig.InProgressFigure.NONE;
    }

    /**
     * Whether a figure stands in for the cell's owner until they are archived: a placeholder an
     * admin placed, a season in progress, or, with cells.placeholder, an ended season.
     */
    public boolean placeholderShown(CellRef ref) {
        int season = ref.gallery().season();
        return ref.gallery().kind() == Gallery.Kind.SEASON
                && ref.cell().owner(season).filter(owner -> unarchived(owner, season)).isPresent()
                && (ref.cell().placeholder() || inProgressShown(ref)
                        || (config.get().config().cells().placeholder() && ended(season)));
    }

    /** The last plaque fit of a cell, by its key. */
    public Optional<PlaqueFit.Fit> plaqueFit(String cell) {
        return Optional.ofNullable(fits.get(cell));
    }

    public void plaqueFitted(String cell, PlaqueFit.Fit fit) {
        fits.put(cell, fit);
    }

    /** Keep a facing the plaque fit guessed on the anchor, so that later draws need not guess. */
    public void keepGuessedFacing(CellRef ref, Anchor anchor, PlaqueFit.Facing facing) {
        Gallery current = gallery(ref.gallery().id()).orElse(ref.gallery());
        current.cell(ref.cell().id()).filter(cell -> cell.anchors().contains(anchor)).ifPresent(cell ->
                save(current.withCell(cell.withAnchors(cell.anchors().stream()
                        .map(a -> a.equals(anchor) ? a.withFacing(Optional.of(facing)) : a).toList()))));
    }

    /** The cell an archive of {@code player}'s season is drawn in: theirs, or one handed or drawn for them now. */
    public Optional<CellRef> ensureArchivedCell(PlayerId player, int season) {
        return ensureCell(player, season).or(() -> unclaimed(player, season));
    }

    /** Whether {@code player} has an archive of {@code season}, read on the writer. */
    public CompletableFuture<Boolean> hasArchive(PlayerId player, int season) {
        return writer.submit(() -> archives.exists(player, season));
    }

    // ------------------------------------------------------------- decorating

    /** Open the window, then hand out the cells. */
    public OpenResult open() {
        // Refused with no season, outside countdown or active play, or when the window is already
        // open.
        var found = state.get();
        if (found.isEmpty() || !playing(found.get())) return new OpenResult.Refused("decorate.refused");
        if (found.get().decorating().open()) return new OpenResult.Refused("decorate.already-open");

        Instant now = clock.instant();
        // The window is marked opened before cells are handed out, so handOutLate and tick already
        // see it as open.
        decorating.accept((java.util.function.UnaryOperator<Decorating>) d -> d.opened(now));
        window.accept("opened");

        int season = found.get().season();
        // A ranked deal waits for the ranking and cells without a layout for theirs, so both deal
        // in the background for as long as the window stays open.
        boolean ranked = assignment(season) == SeasonsConfig.CellAssignment.RANKED;
        if (dealsCells(season) && !dealsHeld(season) && (ranked || needsPreparing.test(season))) {
            deal(season, () -> state.get().filter(s -> s.season() == season && s.decorating().open()).isPresent(), false);
            return ranked ? new OpenResult.Ranking(config.get().config().cells().rankBy()) : new OpenResult.Dealing();
        }
        // The returned count is every owned cell in the season, not just those handed out now.
        int owners = assignAll(season);

        // Tell those still without a cell that they may claim one.
        if (seasonGalleries(season).stream().anyMatch(this::claims)) {
            // Only online players still without a cell after the handout hear that claiming is
            // open; players who are offline are not told later.
            for (PlayerRecord record : withoutCell(season)) {
                if (platform.players().find(record.id()).isEmpty()) continue;
                platform.players().sendMessage(record.id(),
                        messages().get("hof.claim.open", "season", Integer.toString(season)));
            }
        }
        return new OpenResult.Opened(owners);
    }

    public sealed interface OpenResult permits OpenResult.Opened, OpenResult.Ranking, OpenResult.Dealing,
            OpenResult.Refused {
        record Opened(int owners) implements OpenResult {}
        /** Opened, and dealing by the ranking {@code by} once it is counted. */
        record Ranking(String by) implements OpenResult {}
        /** Opened, and dealing once the cells are laid out. */
        record Dealing() implements OpenResult {}
        record Refused(String messageKey) implements OpenResult {}
    }

    /**
     * Close the window, and any per-player lock time still to come.
     */
    public boolean close() {
        // Returns false only when there is no season, or when the window is already closed with no
        // lock time still to come.
        var found = state.get();
        if (found.isEmpty()) return false;
        Decorating d = found.get().decorating();

        Instant now = clock.instant();
        // A future lock time counts as still held: a player due to lock in five minutes makes
        // close act even after the window itself has closed.
        boolean held = d.lockAt().values().stream().anyMatch(at -> at.isAfter(now));
        if (!d.open() && !held) return false;

        decorating.accept((java.util.function.UnaryOperator<Decorating>) Decorating::closed);
        window.accept("closed");
        // Applies the Adventure rule at once to everyone online standing in a cell, without
        // waiting for the next sweep.
        lockOwnersStandingInCells();
        return true;
    }

    /**
     * Lock the hall for {@code season}'s cells, in the galleries that lock at the
     * end. The window is marked locked only when all of them do.
     */
    public CompletableFuture<Void> lockAll(int season) {
        SeasonsConfig s = config.get().config();
        List<Gallery> galleries = seasonGalleries(season);

        // Without galleries, the global setting decides.
        boolean any = galleries.isEmpty()
                ? s.decorating().lockAtEnd()
                : galleries.stream().anyMatch(g -> g.lockAtEnd(s));
        // With nothing to lock, returns done without touching the window, anyone's mode or the
        // announcer.
        if (!any) return CompletableFuture.completedFuture(null);

        // Mixed galleries only set modes and leave the window as it is; with no galleries allMatch
        // is true, so reaching here marks the window locked.
        if (galleries.stream().allMatch(g -> g.lockAtEnd(s))) {
            decorating.accept((java.util.function.UnaryOperator<Decorating>) Decorating::lockedAtEnd);
        }
        lockOwnersStandingInCells();

        if (!seasonGalleries(season).isEmpty()) {
            announcer.broadcast("hof.locked", "season", Integer.toString(season));
        }
        // Everything above runs synchronously, so the future is already complete.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Note that {@code player}'s season has been archived, and start their
     * per-cell countdown when their gallery allows decorating after the archive.
     */
    public void archived(PlayerId player, int season) {
        // Called after a player's season archive, and also from the directory on every cell visit,
        // so it must tolerate repeats.
        var found = state.get();
        SeasonsConfig s = config.get().config();
        Optional<CellRef> cell = cellOf(player, season);

        // Only after play has ended, and only for this exact season.
        if (found.isEmpty() || found.get().season() != season || playing(found.get()))
            return;
        // Needs a cell whose gallery locks at the end and allows a positive time after archiving.
        if (cell.isEmpty() || !cell.get().gallery().lockAtEnd(s)
                || !cell.get().gallery().afterArchive(s).isPositive())
            return;
        // Already timed: an archive that ran twice must not talk twice.
        if (found.get().decorating().lockAt().containsKey(player)) return;

        Duration afterArchive = cell.get().gallery().afterArchive(s);
        // For an after-archive time of 30 minutes, a player archived at 12:00 gets a lock time of
        // 12:30, which tick applies when the clock passes it.
        Instant until = clock.instant().plus(afterArchive);
        decorating.accept((java.util.function.UnaryOperator<Decorating>) d -> d.withLockAt(player, until));
        platform.players().sendMessage(player, messages().get("decorate.after-archive",
                "when", HumanTime.duration(messages(), afterArchive)));
    }

    /** Whether {@code player} may take things out of their cell: only while a season is being played. */
    public boolean canTakeOut(PlayerId player, CellRef ref) {
        // Taking out also needs a season in countdown or active play, so in intermission a player
        // who may decorate may still not take things out.
        return canDecorate(player, ref)
                && state.get().map(HallService::playing).orElse(false);
    }

    /**
     * Rules in order: a season must exist; the cell must be in a SEASON gallery of the current
     * season and owned by this player; then the phase decides.
     */
    public boolean canDecorate(PlayerId player, CellRef ref) {
        Optional<SeasonState> found = state.get();
        if (found.isEmpty()) return false;
        SeasonState state = found.get();
        int season = ref.gallery().season();
        // Only the owner of a cell in the current season's galleries.
        if (ref.gallery().kind() != Gallery.Kind.SEASON || season != state.season()) return false;
        if (!ref.cell().owner(season).equals(Optional.of(player))) return false;

        Decorating d = state.decorating();
        // While the season is being played only the shared window counts, and lock times are not
        // looked at.
        if (playing(state)) return d.open();
        if (state.phase() instanceof Phase.Intermission
                || state.phase() instanceof Phase.Archiving) {
            // Between seasons, the player's after-archive allowance as Decorating reports it now,
            // or the open window when the gallery doesn't lock at the end.
            return d.afterArchive(player, clock.instant())
                    || (!ref.gallery().lockAtEnd(config.get().config()) && d.open());
        }

        // Any other phase: no decorating.
        return false;
    }

    /**
     * Check, once a second, for the things that happen to the window on the
     * clock: its opening and final decorating, each a configured time before the
     * planned end of the season, and each player's lock time passing.
     */
    void tick() {
        // since and now bound a half-open window, later than since and up to now, so that each
        // lock time falls in exactly one tick.
        Instant now = clock.instant();
        Instant since = lastTick;
        lastTick = now;

        var found = state.get();
        if (found.isEmpty()) return;
        SeasonState state = found.get();
        Decorating d = state.decorating();

        // Only a window that opens before the end and has never opened, in a season with a planned
        // end.
        SeasonsConfig.Decorating settings = config.get().config().decorating();
        if (settings.opens() == SeasonsConfig.DecoratingOpens.BEFORE_END
                && playing(state) && !d.open() && d.openedAt().isEmpty() && state.plannedEnd().isPresent()) {
            // A planned end at 20:00 with opensBefore of 2 hours opens the window from 18:00; a
            // window whose openedAt is set is never opened here again.
            Instant opens = state.plannedEnd().get().toInstant().minus(settings.opensBefore());
            // Not before means at or after, so a start already past the opening time opens the
            // window on the first tick.
            if (!now.isBefore(opens)) {
                LOG.info("The decorating window for Season {} opens", state.season());
                // open reads the state again and hands out cells; its result is ignored here.
                open();
            }
        }
        // Final decorating, once its time has come.
        if (state.phase() instanceof Phase.Active && !d.finalStarted()
                && finalAt(state).filter(at -> !now.isBefore(at)).isPresent()) {
            LOG.info("Final decorating for Season {} starts", state.season());
            startFinal();
        }

        // What locks somebody's cell, once their time has come.
        for (var lock : d.lockAt().entrySet()) {
            // The lock map is iterated from the snapshot taken at the start of this tick, so
            // open's changes above are not seen until the next one.
            Instant at = lock.getValue();
            // Only the moment itself, and not anything before it.
            if (at.isAfter(since) && !at.isAfter(now)) {
                // A lock time that passes while the player is offline is skipped for good, since
                // the next window starts after it; their mode is then left to sweep.
                PlayerId player = lock.getKey();
                if (platform.players().find(player).isEmpty()) continue;
                platform.players().sendMessage(player, messages().get("decorate.locked"));
                // Only switched if standing in a cell they may no longer decorate, which after the
                // lock time is the expected case.
                lockIfInCell(player);
            }
        }
    }

    /** Anyone standing in a cell they may no longer decorate is put in Adventure, and the cells' locking is told. */
    private void lockOwnersStandingInCells() {
        locking.run();
        // Every online player is checked, not only cell owners.
        for (PlayerRef online : platform.players().online()) {
            lockIfInCell(online.id());
        }
    }

    /**
     * Only a player in a cell they may not decorate, in Survival and without bypass, is switched;
     * standing in the hall outside any cell is left to sweep.
     */
    private void lockIfInCell(PlayerId player) {
        Optional<CellRef> in = cellAt(platform.players().position(player));
        if (in.isEmpty() || canDecorate(player, in.get())) return;
        if (platform.players().gameMode(player) != GameMode.SURVIVAL) return;
        if (platform.permissions().has(player, BYPASS)) return;

        platform.players().setGameMode(player, GameMode.ADVENTURE);
        // Remembered so that sweep gives Survival back when the player leaves the hall.
        markSwitched(player, true);
    }

    // --------------------------------------------------------------- swaps

    /**
     * Ask for a swap, or agree to one.
     *
     * <p>Nothing changes unless both players ask each other within
     * {@link #SWAP_WINDOW}.
     */
    public SwapResult swap(PlayerId asker, PlayerId other) {
        // Refused unless a season is being played with the window open; both players must already
        // own cells in this season.
        var found = state.get();
        if (found.isEmpty() || !playing(found.get()) || !found.get().decorating().open()) {
            return new SwapResult.Refused("hof.swap.closed");
        }
        if (asker.equals(other)) return new SwapResult.Refused("hof.swap.self");

        int season = found.get().season();
        Optional<CellRef> mine = cellOf(asker, season);
        Optional<CellRef> theirs = cellOf(other, season);

        if (mine.isEmpty()) return new SwapResult.Refused("hof.swap.no-cell");
        if (theirs.isEmpty()) return new SwapResult.Refused("hof.swap.other-no-cell");

        Instant now = clock.instant();
        // Agreement is a matching ask from the other player that named this asker and is younger
        // than SWAP_WINDOW.
        SwapRequest waiting = swaps.get(other);
        if (waiting != null
                && waiting.with().equals(asker)
                && now.isBefore(waiting.at().plus(SWAP_WINDOW))) {
            // Both pending asks are dropped so that neither can fire again.
            swaps.remove(other);
            swaps.remove(asker);

            // Assign both, rather than touching the in-memory set by hand, so the
            // swap is saved.
            CellRef theirsNow = assign(mine.get(), season, Optional.of(other));
            // Both cells were found before either assign; assign re-reads each gallery from the
            // config, so when both cells share a gallery the second save keeps the first change.
            CellRef mineNow = assign(theirs.get(), season, Optional.of(asker));
            // The asker's new cell comes first, then the other player's.
            return new SwapResult.Swapped(mineNow, theirsNow);
        }

        // This ask replaces any earlier one by the asker. For example, A asks B at 0s and B asks A
        // at 59s, and they swap; at exactly 60s B's ask is only recorded.
        swaps.put(asker, new SwapRequest(other, now));
        return new SwapResult.Asked();
    }

    /** How long a swap ask stands. */
    public static final Duration SWAP_WINDOW = Duration.ofSeconds(60);

    public sealed interface SwapResult permits SwapResult.Refused, SwapResult.Asked, SwapResult.Swapped {
        record Refused(String messageKey) implements SwapResult {}
        record Asked() implements SwapResult {}
        record Swapped(CellRef cell, CellRef theirs) implements SwapResult {}
    }

    // ----------------------------------------------------------- the rule

    /**
     * Check the rule for everyone online: Adventure in the hall unless decorating
     * their own cell, and back to Survival on leaving when this plugin switched
     * them.
     */
    void sweep() {
        // The state is read once for the whole pass.
        Optional<SeasonState> current = state.get();
        for (PlayerRef online : platform.players().online()) {
            PlayerId player = online.id();

            // Hand a cell to anyone online who earned one since the window opened.
            if (current.isPresent()) handOutLate(player, current.get());
            // The mode is read after handOutLate, which only assigns cells and never changes
            // modes.
            GameMode mode = platform.players().gameMode(player);
            // Creative and spectator are left alone.
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) continue;
            // Bypass holders are never switched, and a flag left from before is kept until they
            // lose bypass and leave the hall.
            if (platform.permissions().has(player, BYPASS)) continue;

            Position at = platform.players().position(player);
            if (!inHall(at)) {
                // Outside the hall: undo our own switch to Adventure.
                if (switched(player)) {
                    // The flag is cleared first, and only Adventure is turned back to Survival;
                    // someone who changed mode another way keeps it.
                    forgetSwitched(player);
                    if (mode == GameMode.ADVENTURE) platform.players().setGameMode(player, GameMode.SURVIVAL);
                }
                continue;
            }

            // A player in the hall outside any cell, or in a cell they can't decorate, counts as
            // not decorating.
            boolean decorating = cellAt(at).map(ref -> canDecorate(player, ref)).orElse(false);
            if (decorating) {
                // Put back only what we took.
                if (mode == GameMode.ADVENTURE && switched(player)) {
                    // The switched flag stays set here and is cleared only when the player leaves
                    // the hall.
                    platform.players().setGameMode(player, GameMode.SURVIVAL);
                }
                continue;
            }

            // Only Survival is flipped; Adventure players this plugin never switched stay as they
            // are.
            if (mode == GameMode.SURVIVAL) {
                platform.players().setGameMode(player, GameMode.ADVENTURE);
                markSwitched(player, true);
            }
        }

        // Forget switched players without a record once they are offline.
        switchedWithoutRecord.removeIf(p -> platform.players().find(p).isEmpty());
    }

    /**
     * Whether this plugin flipped {@code player} to Adventure and has not given
     * them back: kept on their record, or here for a player without one.
     */
    public boolean switched(PlayerId player) {
        // True when either store has the flag, so a player who gained a record after being
        // switched is still seen.
        return players.find(player).map(PlayerRecord::hallAdventure).orElse(false)
                || switchedWithoutRecord.contains(player);
    }

    /** Forget that this plugin switched a player's mode. */
    public void forgetSwitched(PlayerId player) {
        // Clears both stores, since markSwitched with false touches only the record when one
        // exists.
        markSwitched(player, false);
        switchedWithoutRecord.remove(player);
    }

    private void markSwitched(PlayerId player, boolean switched) {
        Optional<PlayerRecord> record = players.find(player);
        if (record.isPresent()) {
            // The record is rewritten only when the flag actually changes, so a sweep does not put
            // it every half second.
            if (record.get().hallAdventure() != switched) {
                players.put(record.get().withHallAdventure(switched));
            }
        } else if (switched) {
            switchedWithoutRecord.add(player);
        } else {
            switchedWithoutRecord.remove(player);
        }
    }

    /**
     * A player without a cell while the window is open gets one now, if a
     * gallery hands them out and they earned one.
     */
    private void handOutLate(PlayerId player, SeasonState current) {
        // Quick checks first: open window in a playing season, a gallery that hands cells out with
        // no deal running or held, no cell yet; ensureCell then repeats the cell and playtime
        // checks. A player waiting for final decorating waits.
        int season = current.season();
        if (!playing(current) || !current.decorating().open()) return;
        if (!dealsCells(season) || dealing(season) || dealsHeld(season)) return;
        if (cellOf(player, season).isPresent()) return;
        if (players.find(player).map(r -> earnsCell(r, season) && !waitsForFinal(r, current))
                .orElse(false)) {
            ensureCell(player, season).ifPresent(ref -> {
                lateCell.accept(player, ref);
                redraw.accept(player, season);
            });
        }
    }

    // ------------------------------------------------------------- intents

    /**
     * Handle a player using a hall block or display: the launch block, a cell's
     * plaque or archive board, or a figure.
     */
    public Optional<Decision> decide(Intent intent) {
        // Intents other than block and display uses get no decision.
        return switch (intent) {
            case Intent.UseBlock use -> useBlock(use);
            case Intent.UseDisplay display -> useDisplay(display);
            default -> Optional.empty();
        };
    }

    private Optional<Decision> useBlock(Intent.UseBlock use) {
        // Any gallery's launch block comes first, before any plaque.
        for (Gallery gallery : galleries()) {
            // Launch blocks are matched by dimension and block coordinates, in every gallery,
            // before any plaque or board; either hand is denied, but only the main hand presses.
            if (gallery.launch().filter(at -> sameBlock(at, use.block())).isPresent()) {
                if (use.mainHand()) pressLaunch(use.player(), use.block());
                // An empty Deny is returned for every handled block, whichever hand was used.
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
        }
        for (Gallery gallery : galleries()) {
            // A gallery without bounds is always checked; one with bounds only
            // when the block is inside them.
            if (!gallery.contains(use.block()) && gallery.bounds().isPresent()) continue;

            // Within a gallery each cell's plaques are checked before its archive boards, and the
            // first match ends the search.
            for (Cell cell : gallery.cells()) {
                for (Anchor plaque : cell.anchors(AnchorType.PLAQUE)) {
                    if (plaque.isAt(use.block())) {
                        if (use.mainHand()) openCard(use.player(), new CellRef(gallery, cell));
                        return Optional.of(new Decision.Deny(Optional.empty()));
                    }
                }
                for (Anchor board : cell.anchors(AnchorType.ARCHIVE)) {
                    if (board.isAt(use.block())) {
                        // Sneaking curators get the curation view instead.
                        if (!use.mainHand() || (use.sneaking() && curate(use.player(), new CellRef(gallery, cell)))) {
                            return Optional.of(new Decision.Deny(Optional.empty()));
                        }
                        // A board with no page set opens page 0.
                        openArchive(use.player(), new CellRef(gallery, cell), board.page().orElse(0));
                        return Optional.of(new Decision.Deny(Optional.empty()));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static boolean sameBlock(Position a, Position b) {
        // Compares dimension and block coordinates only, so facing and the fraction within a block
        // don't matter.
        return a.dimension().equals(b.dimension())
                && a.blockX() == b.blockX() && a.blockY() == b.blockY() && a.blockZ() == b.blockZ();
    }

    /**
     * Press the launch block. Only admins may; during an intermission the first
     * press warns and a second within {@link #LAUNCH_CONFIRM} launches.
     */
    private void pressLaunch(PlayerId player, Position at) {
        // Non-admins are refused, audited as hall-blocked with the block's coordinates, and told
        // so.
        if (!platform.permissions().has(player, "seasons.admin.season")) {
            audit.record(platform.players().knownName(player).orElse(player.toString()), "hall-blocked", "hall", "denied",
                    "launch at " + at.blockX() + ", " + at.blockY() + ", " + at.blockZ());
            platform.players().sendMessage(player, messages().get("hof.launch.admins-only"));
            return;
        }

        Optional<SeasonState> current = state.get();
        // Outside an intermission, including when there is no season, a single press launches.
        if (current.isEmpty() || !(current.get().phase() instanceof Phase.Intermission)) {
            launch.accept(player);
            return;
        }

        Instant now = clock.instant();
        // The last press is removed either way, so an expired press starts over: presses at 0s and
        // 9s launch, while at 0s and 10s the second only warns again.
        Instant first = launchPresses.remove(player);
        if (first != null && now.isBefore(first.plus(LAUNCH_CONFIRM))) {
            launch.accept(player);
            return;
        }
        launchPresses.put(player, now);
        // The warning names the next season, so during intermission after season 4 it says 5.
        platform.players().sendMessage(player, messages().get("hof.launch.again",
                "season", Integer.toString(current.get().season() + 1)));
    }

    private Optional<Decision> useDisplay(Intent.UseDisplay use) {
        // Every display use is denied whatever its tag; only a figure or placeholder tag naming an
        // existing cell opens anything: a live cell's view, else a figure's archive.
        Optional<DisplayTag> tag = DisplayTag.parse(use.tag());
        if (tag.isPresent() && (tag.get().kind().equals("figure") || tag.get().kind().equals("placeholder"))) {
            Optional<Gallery> gallery = gallery(tag.get().gallery());
            Optional<Cell> cell = gallery.flatMap(g -> g.cell(tag.get().cell()));
            if (cell.isPresent()) {
                CellRef ref = new CellRef(gallery.get(), cell.get());
                // Sneaking curators get the curation view; everyone else the archive.
                if (!liveView.test(use.player(), ref) && tag.get().kind().equals("figure")
                        && (!use.sneaking() || !curate(use.player(), ref))) {
                    // Reached when not sneaking or when curate declined; a figure always opens
                    // page 0.
                    openArchive(use.player(), ref, 0);
                }
            }
        }
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    /** The curation view, bound from outside this module. */
    public interface CuratorView {

        boolean mayView(PlayerId player);

        /** Open {@code owner}'s archive for {@code season} to {@code viewer}. */
        void openFor(PlayerId viewer, PlayerId owner, int season);
    }

    public void bindCuration(CuratorView view) {
        // Until a view is bound, curate always declines and the archive opens instead.
        this.curator = view;
    }

    /** {@code true} when {@code player} may curate and was handled here. */
    private boolean curate(PlayerId player, CellRef ref) {
        // Read once into a local, so the null check and the calls use the same view.
        CuratorView view = curator;
        if (view == null || !view.mayView(player)) return false;

        int season = ref.gallery().season();
        Optional<PlayerId> owner = ref.cell().owner(season);
        // Returns true even for an empty cell, so the caller does not also try to open the
        // archive.
        if (owner.isEmpty()) {
            platform.players().sendMessage(player, messages().get("hof.nothing-archived"));
            return true;
        }
        view.openFor(player, owner.get(), season);
        return true;
    }

    /** Read it off the disk, then put it in front of {@code viewer}. */
    public void openArchive(PlayerId viewer, CellRef ref, int page) {
        // The owner is looked up for the gallery's season.
        int season = ref.gallery().season();
        Optional<PlayerId> owner = ref.cell().owner(season);
        if (owner.isEmpty()) {
            // An unowned cell has nothing archived: say so.
            platform.players().sendMessage(viewer, messages().get("hof.nothing-archived"));
            return;
        }
        // The read goes through the writer; the result is handed back to the global scheduler
        // before show touches the player.
        writer.submit(() -> archives.read(owner.get(), season)).whenComplete((found, failure) -> {
            if (failure != null) LOG.error("Can't read an archive for the archive view", failure);
            // A failed read is logged and then shown exactly like a missing archive.
            Optional<ArchiveRecord> read = failure == null ? found : Optional.empty();
            platform.scheduler().runGlobal(() -> show(viewer, read, page));
        });
    }

    public void openCard(PlayerId viewer, CellRef ref) {
        int season = ref.gallery().season();
        Optional<PlayerId> owner = ref.cell().owner(season);
        if (owner.isEmpty()) {
            platform.players().sendMessage(viewer, messages().get("hof.nothing-archived"));
            return;
        }
        // The card is read and built by card; this only adds failure handling and the book.
        card(owner.get(), season).whenComplete((card, failure) -> {
            if (failure != null) LOG.error("Can't read an archive for the season card", failure);
            Optional<SeasonCard> found = failure == null ? card : Optional.empty();
            platform.scheduler().runGlobal(() -> {
                // The viewer may have gone offline while the card was being read.
                if (platform.players().find(viewer).isEmpty()) return;
                if (found.isEmpty()) {
                    platform.players().sendMessage(viewer, messages().get("hof.nothing-archived"));
                } else {
                    platform.players().openBook(viewer, found.get().title(), messages().get("card.author"), found.get().messages());
                }
            });
        });
    }

    /**
     * Build {@code player}'s season card: the archive is read on the writer, and
     * the card is built on the global thread, ending with the bound recap line if there is one.
     */
    public CompletableFuture<Optional<SeasonCard>> card(PlayerId player, int season) {
        // Using the scheduler's runGlobal as the executor builds the card on the global thread;
        // the season state is read at that moment, not when card was called.
        return writer.submit(() -> archives.read(player, season))
                .thenApplyAsync(found -> found.map(archive -> withLine(SeasonCard.of(
                        archive,
                        players.find(player),
                        // Only this player's firsts in this season.
                        state.get().map(s -> s.firsts(season)).orElse(List.of()).stream()
                                .filter(first -> first.player().equals(player))
                                .toList(),
                        state.get().flatMap(s -> s.awards(season)),
                        messages()), recapLine.apply(player, season))), platform.scheduler()::runGlobal);
    }

    /** The card with {@code line} added on its last page, or on a new one when that is full. */
    private static SeasonCard withLine(SeasonCard card, Optional<Message> line) {
        if (line.isEmpty()) return card;
        List<List<SeasonCard.Line>> pages = new ArrayList<>(card.pages());
        List<SeasonCard.Line> last = pages.isEmpty() || pages.getLast().size() >= SeasonCard.PER_PAGE
                ? new ArrayList<>() : new ArrayList<>(pages.removeLast());
        last.add(new SeasonCard.Line(line.get(), Messages.plain(line.get())));
        pages.add(last);
        return new SeasonCard(card.title(), pages);
    }

    /** Open {@code found} at {@code page} for {@code viewer}, if they are still online. */
    private void show(PlayerId viewer, Optional<ArchiveRecord> found, int page) {
        // The viewer may have gone offline during the read.
        if (platform.players().find(viewer).isEmpty()) return;
        if (found.isEmpty()) {
            platform.players().sendMessage(viewer, messages().get("hof.nothing-archived"));
            return;
        }
        PagedView view = ArchivePages.view(found.get(), messages());
        // The page is capped at the last page: asking for page 5 of a three-page archive opens
        // page 2.
        platform.menus().openPaged(viewer, view, Math.min(page, view.pages().size() - 1));
    }

    /** Where a player is sent to see their cell in a season. */
    private CellDirectory directory() {
        // Each lookup may hand out or claim a cell and start an after-archive countdown as side
        // effects, not only answer where to go.
        return new CellDirectory() {
            @Override
            public Optional<Position> cell(PlayerId player, int season) {
                // Their cell, handed out or claimed for them now if they have none.
                Optional<CellRef> cell = ensureCell(player, season).or(() -> unclaimed(player, season));
                // The cell's arrival is worked out even when players are sent to the hub; an empty
                // arrival ends the lookup before archived runs.
                Optional<Position> arrival = cell.flatMap(HallService.this::arrival);

                if (arrival.isEmpty()) return arrival;
                // Starts the player's after-archive countdown if their gallery allows it; its own
                // checks make repeat visits harmless.
                archived(player, season);

                // To the hall spawn, when arrival is set to the hub and there is one.
                if (config.get().config().archive().arrival() == SeasonsConfig.Arrival.HUB) {
                    // With HUB arrival and no hall spawn, the cell rules below apply.
                    Optional<Position> spawn = hallSpawn();
                    if (spawn.isPresent()) return spawn;
                }
                // A player barred by BOUNDS access goes to the gallery entry or the hall spawn,
                // and to the cell's arrival only when neither exists.
                CellRef ref = cell.get();
                // Into the cell when allowed, otherwise at the gallery's entry.
                return mayBeIn(player, ref) ? arrival : galleryEntry(ref.gallery()).or(() -> arrival);
            }
        };
    }

    private Messages messages() {
        // Read from the current config each time, so reloaded messages apply at once.
        return config.get().messages();
    }
}
