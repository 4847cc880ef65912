/*
 * Keeps a snapshot of the live season state for an outside API and turns the differences between
 * snapshots into events. `start` records a baseline in `seen`, runs one `tick` at once and then
 * schedules `tick` every second on the global scheduler. Each tick stores the state and a built
 * season view in volatile fields, publishes phase, first, dragon, zone and award events through
 * `events`, and refreshes the advancement catalogue and the online player list when they are due.
 * Query methods read those snapshots, player records, archives and config. Live platform reads
 * happen on the global scheduler, the assembly work on `worker`, and leaderboards and everyone's
 * advancements are reused for five seconds.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.ArchiveView;
import com.syletia.seasons.api.AuditEntry;
import com.syletia.seasons.api.AuditPage;
import com.syletia.seasons.api.AuditQuery;
import com.syletia.seasons.api.FirstClaim;
import com.syletia.seasons.api.GalleryView;
import com.syletia.seasons.api.HallDisplayView;
import com.syletia.seasons.api.HallMap;
import com.syletia.seasons.api.HallPlan;
import com.syletia.seasons.api.MuseumView;
import com.syletia.seasons.api.PendingPlayer;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.PlayerProfile;
import com.syletia.seasons.api.SeasonSummary;
import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchivePages;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.archive.ArchiveSlot;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.HallDisplays;
import com.syletia.seasons.core.hall.HallLayout;
import com.syletia.seasons.core.hall.MuseumFiles;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.Waypoint;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Presence;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.DragonState;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.ZoneState;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.zone.Upcoming;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.Zones;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.jspecify.annotations.Nullable;

/**
 * The volatile fields are written by tick and read by callers on other threads, who always see one
 * whole snapshot. The plain bookkeeping fields (nextCatalogue, nextRefresh, seen, endedKnown) are
 * only used inside tick; refreshSoon is also set by joined and left.
 */
public final class ApiService {

    private static final org.slf4j.Logger LOG = SeasonsLog.get();

    /**
     * Period of the repeating task. Catalogue and online refreshes are only checked once per tick,
     * so their timing is never finer than one second.
     */
    public static final Duration TICK = Duration.ofSeconds(1);

    /**
     * Reuse window for leaderboard and all-advancement futures. The check is a strict isBefore, so
     * a request 4.9 seconds after the cached one reuses it, and one at exactly 5 seconds starts a
     * new computation.
     */
    static final Duration BOARDS_FOR = Duration.ofSeconds(5);

    private final Platform platform;
    private final ConfigHolder config;
    private final Clock clock;
    private final PlayerStore players;
    private final ArchiveFiles archives;
    /**
     * Read on every tick and inside the global-scheduler tasks of progress and statistics; query
     * methods read the `state` snapshot instead of calling it.
     */
    private final Supplier<Optional<SeasonState>> stateOnServer;
    /**
     * Called on every tick for zone names and the season view, and again by refreshOnline to find
     * each player's regions.
     */
    private final Supplier<List<Zones.InForce>> zonesOnServer;
    /**
     * Runs archive reads, gallery lookups and result assembly, so this work stays off the global
     * scheduler.
     */
    private final Executor worker;
    private final ApiEvents events;
    private final MuseumFiles museum;
    private final AuditLog audit;
    /**
     * The writer that also writes the museum files; museum reads are queued on it so they are
     * ordered with those writes.
     */
    private final SerialWriter writer;

    /**
     * State as of the last tick. Replaced whole by tick, so a caller that copies it into a local
     * sees one consistent value for the rest of its work.
     */
    private volatile Optional<SeasonState> state = Optional.empty();
    /**
     * Season view built from the same state as `state` on the same tick; empty whenever the state
     * is empty.
     */
    private volatile Optional<com.syletia.seasons.api.SeasonView> season = Optional.empty();
    /**
     * Immutable list replaced whole by refreshOnline; profile reads it to find a skin for online
     * players.
     */
    private volatile List<com.syletia.seasons.api.OnlinePlayer> online = List.of();
    /**
     * Stays EMPTY until the first tick, which always refreshes because nextCatalogue starts at
     * Instant.MIN.
     */
    private volatile com.syletia.seasons.api.AdvancementCatalogue catalogue =
            com.syletia.seasons.api.AdvancementCatalogue.EMPTY;
    /**
     * Leaderboard futures keyed by season number. An entry is replaced when a request finds it
     * older than BOARDS_FOR, and all are dropped when a player changes their leaderboard setting.
     */
    private final Map<Integer, Cached> boards = new ConcurrentHashMap<>();
    /**
     * Cached future of every player's advancements; null until allAdvancements is first called.
     */
    private volatile @Nullable CachedProgress everyone;

    /**
     * Holds the future rather than its result, so callers arriving while it is still running share
     * the same computation.
     */
    private record Cached(Instant at, CompletableFuture<com.syletia.seasons.api.Leaderboards> boards) {}
    private record CachedProgress(Instant at, CompletableFuture<List<com.syletia.seasons.api.PlayerAdvancements>> progress) {}

    /** How often the advancement catalogue is re-read. */
    static final Duration CATALOGUE_EVERY = Duration.ofMinutes(1);

    /**
     * Instant.MIN makes the first tick read the catalogue at once.
     */
    private Instant nextCatalogue = Instant.MIN;

    private @Nullable ScheduledTask ticker;
    /**
     * Instant.MIN makes the first tick build the online list at once.
     */
    private Instant nextRefresh = Instant.MIN;
    /**
     * Set by joined and left so the list is rebuilt on the next tick instead of waiting for the
     * interval.
     */
    private boolean refreshSoon;
    /**
     * The state the next tick compares against. start fills it from the supplier first, so the
     * first tick compares a fresh state with itself and announces nothing that already stood.
     */
    private Optional<SeasonState> seen = Optional.empty();

    /** Seasons whose awards have already been seen; null until the first tick. */
    private @Nullable Set<Integer> endedKnown;

    /**
     * Only stores its dependencies; nothing is read or scheduled until start.
     */
    public ApiService(
            Platform platform,
            ConfigHolder config,
            Clock clock,
            PlayerStore players,
            ArchiveFiles archives,
            Supplier<Optional<SeasonState>> stateOnServer,
            Supplier<List<Zones.InForce>> zonesOnServer,
            Executor worker,
            ApiEvents events,
            MuseumFiles museum,
            AuditLog audit,
            SerialWriter writer) {
        this.platform = platform;
        this.config = config;
        this.clock = clock;
        this.players = players;
        this.archives = archives;
        this.stateOnServer = stateOnServer;
        this.zonesOnServer = zonesOnServer;
        this.worker = worker;
        this.events = events;
        this.museum = museum;
        this.audit = audit;
        this.writer = writer;
    }

    /**
     * tick runs once on the calling thread before the repeat is scheduled, so the snapshots,
     * catalogue and online list are filled as soon as start returns.
     */
    public void start() {
        seen = stateOnServer.get();
        tick();
        ticker = platform.scheduler().runGlobalRepeating(TICK, this::tick);
    }

    public void stop() {
        // The null check lets stop run twice, or before start, without error.
        if (ticker != null) { ticker.cancel(); ticker = null; }
        events.clear();
    }

    /**
     * Runs every {@link #TICK} on the global scheduler. Snapshots the state and season view, publishes what changed,
     * and refreshes the catalogue and online players when they are due.
     */
    void tick() {
        // One read per tick; the snapshot, the season view and the change detection all use this
        // same value so they agree with each other.
        Optional<SeasonState> now = stateOnServer.get();

        state = now;
        // The homecoming setting comes from the season's file when config has one for this season
        // number, else it is empty. An empty state gives an empty view.
        season = now.map(s -> SeasonViews.of(s, zonesOnServer.get(), config.get().season(s.season()).map(SeasonFile::homecoming), upcomingOnServer.get(), Optional.of(config.get().config().decorating())));

        /*
         * Zone ids and group ids map to the zone's display name. An id that no zone in force has is shown with its
         * dashes turned into spaces.
         */
        Map<String, String> names = new HashMap<>();
        // When two zones share a group id, the later zone in the list sets the group's name, since
        // put overwrites.
        for (Zones.InForce zone : zonesOnServer.get()) {
            names.put(zone.zone().id(), zone.zone().displayName());
            zone.zone().group().ifPresent(g -> names.put(g, zone.zone().displayName()));
        }

        // An unknown id such as "north-wing" is shown as "north wing". Events are published in the
        // order changes returns them: phase, homecoming, firsts, dragon, then the same-season
        // changes.
        changes(seen, now, clock.instant(), id -> names.getOrDefault(id, id.replace('-', ' '))).forEach(events::publish);

        // Season endings are found from awards that weren't there before, not from the change of state.
        Set<Integer> known = endedKnown;
        // known is only null on the first tick, because endedKnown is set in the branch below and
        // never cleared.
        if (known == null) {
            // On the first tick the awards already standing are remembered without being announced.
            Set<Integer> first = new HashSet<>();
            now.ifPresent(st -> st.awards().forEach(x -> first.add(x.season())));
            endedKnown = first;
        } else {
            // ended adds to known, which is the same set object as endedKnown, so announced
            // seasons stay remembered between ticks.
            ended(known, now).forEach(events::publish);
        }

        // Updated after publishing, so the next tick compares against exactly what this tick
        // announced from.
        seen = now;

        Instant at = clock.instant();

        // !isBefore makes the refresh due at the scheduled instant as well as after it. The next
        // time is set before the refresh runs, so a refresh that throws still waits a full minute
        // before the next try.
        if (!at.isBefore(nextCatalogue)) {
            nextCatalogue = at.plus(CATALOGUE_EVERY);
            refreshCatalogue();
        }

        // Online players are refreshed on the configured interval, or on the next tick after a join or leave.
        if (refreshSoon || !at.isBefore(nextRefresh)) {
            refreshSoon = false;
            nextRefresh = at.plus(config.get().config().api().refresh());
            refreshOnline();
        }
    }

    /** Re-reads the platform's advancements and biomes, and the items tracked as firsts. */
    void refreshCatalogue() {
        // Each platform Spec is copied field by field into the API's Advancement record.
        List<com.syletia.seasons.api.AdvancementCatalogue.Advancement> list = new java.util.ArrayList<>();
        for (com.syletia.seasons.core.port.Advancements.Spec spec : platform.advancements().catalogue()) {
            list.add(new com.syletia.seasons.api.AdvancementCatalogue.Advancement(
                    spec.id(), spec.title(), spec.parent(), spec.criteria(), spec.hidden()));
        }

        // The whole catalogue is swapped in one assignment, so readers see either the old or the
        // new catalogue, never a mix.
        catalogue = new com.syletia.seasons.api.AdvancementCatalogue(
                list,
                platform.advancements().biomes(),
                // The items the firsts tracker watches, from this world's config.
                List.copyOf(com.syletia.seasons.core.season.FirstsTracker.items(config.get().config())));
    }

    /**
     * Rebuilds the online player list: each visible player's dimension, regions from waypoints and zones, skin and
     * whether they have been idle past the AFK threshold, sorted by name.
     */
    void refreshOnline() {
        // A player counts as AFK when idle is at least this long: with a threshold of five
        // minutes, exactly five minutes idle is AFK.
        Duration afk = config.get().config().api().afkAfter();
        Map<String, List<Waypoint>> waypoints = config.get().waypoints().sets();
        List<Zone> zones = zonesOnServer.get().stream().map(Zones.InForce::zone).toList();

        List<com.syletia.seasons.api.OnlinePlayer> list = new java.util.ArrayList<>();

        // Only players the platform reports as online are listed; offline players never appear
        // even if they have records.
        for (PlayerRef player : platform.players().online()) {
            Optional<Presence> presence = platform.players().presence(player.id());
            // Players without a presence or who are vanished are left out.
            if (presence.isEmpty() || presence.get().vanished()) continue;

            Presence p = presence.get();
            // The skin is passed through SkinUrl.of and is empty when the platform has no skin or
            // SkinUrl gives none; regions combine the player's position and biome with every
            // waypoint set and every zone in force.
            list.add(new com.syletia.seasons.api.OnlinePlayer(
                    player.id().uuid(),
                    player.name(),
                    platform.players().skin(player.id()).flatMap(SkinUrl::of),
                    p.at().dimension(),
                    Regions.of(p.at(), p.biome(), waypoints, zones),
                    p.idle().compareTo(afk) >= 0));
        }

        // Case-insensitive, so "alex" sorts before "Bob".
        list.sort(java.util.Comparator.comparing(com.syletia.seasons.api.OnlinePlayer::name, String.CASE_INSENSITIVE_ORDER));

        // Published as an immutable copy so callers can't change the list later readers see.
        online = List.copyOf(list);
    }

    /**
     * A season-ended event for each season whose awards are not yet in {@code known}. Those seasons are added to
     * {@code known}, so each is announced once.
     */
    static List<SeasonsEvent> ended(Set<Integer> known, Optional<SeasonState> now) {
        // Set.add returns false for a season already in known, so it is skipped. With known {1, 2}
        // and awards for seasons 1, 2 and 3, one event for season 3 is returned and known becomes
        // {1, 2, 3}.
        List<SeasonsEvent> out = new java.util.ArrayList<>();

        for (SeasonAwards given : now.map(SeasonState::awards).orElse(List.of())) {
            if (!known.add(given.season())) continue;

            out.add(new SeasonsEvent.SeasonEnded(
                    given.at(),
                    given.season(),
                    given.given().stream()
                            .map(award -> new SeasonsEvent.Award(
                                    award.id(),
                                    award.measure(),
                                    award.value(),
                                    award.winners().stream().map(w -> new PlayerName(w.player().uuid(), w.name())).toList()))
                            .toList()));
        }

        return out;
    }

    /**
     * The events for what changed between two states of the season: phase, homecoming, firsts, the dragon, and
     * within the same season zones, countdowns, decorating and the egg.
     */
    static List<SeasonsEvent> changes(Optional<SeasonState> before, Optional<SeasonState> after, Instant at) {
        // Without a zone lookup, zone names only have dashes turned into spaces.
        return changes(before, after, at, id -> id.replace('-', ' '));
    }

    static List<SeasonsEvent> changes(Optional<SeasonState> before, Optional<SeasonState> after, Instant at, Function<String, String> zoneName) {
        // No state now means no events, even if there was one before.
        if (after.isEmpty()) return List.of();

        SeasonState is = after.get();
        // False when there was no state before or the season number changed; a new season then
        // re-announces phase, homecoming and a standing dragon kill.
        boolean sameSeason = before.map(was -> was.season() == is.season()).orElse(false);
        List<SeasonsEvent> out = new java.util.ArrayList<>();

        Optional<String> wasPhase = before.map(was -> SeasonViews.phase(was.phase()));
        String isPhase = SeasonViews.phase(is.phase());
        Optional<String> wasStage = before.flatMap(was -> SeasonViews.stage(was.phase())).map(SeasonViews::text);
        Optional<String> isStage = SeasonViews.stage(is.phase()).map(SeasonViews::text);

        // Any of three differences fires the event: new season, different phase text, or different
        // stage text. Going from season 3 to 4 fires it even when the phase text is the same.
        if (!sameSeason || !wasPhase.equals(Optional.of(isPhase)) || !wasStage.equals(isStage)) {
            out.add(new SeasonsEvent.PhaseChanged(at, is.season(), isPhase, isStage));
        }

        // Announced when homecoming is set now and either the season is new or it was unset
        // before.
        if (is.homecomingAt().isPresent()
                && (!sameSeason || before.flatMap(SeasonState::homecomingAt).isEmpty())) {
            out.add(new SeasonsEvent.HomecomingStarted(is.homecomingAt().get(), is.season()));
        }

        // Firsts are matched by season number and key joined with a space, so key "x" in season 4
        // becomes "4 x". Only firsts not in the previous state are announced, across any season.
        Set<String> known = new HashSet<>();
        for (SeasonFirst first : before.map(SeasonState::firsts).orElse(List.of())) {
            known.add(first.season() + " " + first.key());
        }

        for (SeasonFirst first : is.firsts()) {
            if (known.contains(first.season() + " " + first.key())) continue;

            out.add(new SeasonsEvent.SeasonFirst(first.at(), first.season(), first.key(), first.label(),
                    new PlayerName(first.player().uuid(), first.name())));
        }

        Optional<DragonState.Kill> kill = is.dragon().kill();

        // A kill is announced once per season: when it first appears, or when the season is new.
        if (kill.isPresent() && (!sameSeason || before.flatMap(was -> was.dragon().kill()).isEmpty())) {
            DragonState.Kill k = kill.get();

            out.add(new SeasonsEvent.DragonSlain(k.at(), is.season(),
                    k.slayer().map(p -> new PlayerName(p.uuid(), k.name()))));
        }

        // The remaining changes are only compared within the same season.
        if (sameSeason && !before.isEmpty()) {
            SeasonState was = before.get();
            Set<String> opened = new HashSet<>();

            // A zone counts as newly unlocked when it is true now and was absent or false before.
            // opened holds display names, so two zones both shown as "East" that unlock on the
            // same tick give one event.
            for (Map.Entry<String, Boolean> zone : is.zones().unlocked().entrySet()) {
                // Zones that share a display name are announced once.
                if (zone.getValue() && !Boolean.TRUE.equals(was.zones().unlocked().get(zone.getKey())) && opened.add(zoneName.apply(zone.getKey()))) {
                    out.add(new SeasonsEvent.ZoneUnlocked(at, is.season(), zoneName.apply(zone.getKey())));
                }
            }

            // Only countdown keys not present before are announced; a countdown whose values
            // change under the same key gives no event.
            for (Map.Entry<String, ZoneState.Countdown> countdown : is.zones().countdowns().entrySet()) {
                if (was.zones().countdowns().containsKey(countdown.getKey())) continue;

                // The "homecoming" key is passed through as is instead of being looked up as a
                // zone.
                String target = countdown.getKey().equals("homecoming") ? "homecoming" : zoneName.apply(countdown.getKey());
                out.add(new SeasonsEvent.CountdownStarted(countdown.getValue().from(), is.season(), target, countdown.getValue().at()));
            }

            if (is.decorating().open() && !was.decorating().open()) {
                // Uses the recorded opening time when there is one, else the tick time.
                out.add(new SeasonsEvent.DecoratingOpened(is.decorating().openedAt().orElse(at), is.season()));
            }

            Optional<DragonState.Kill> wasKill = was.dragon().kill();

            // The egg being held by the slayer is announced once, when it goes from not held to held.
            if (kill.isPresent() && kill.get().slayer().isPresent()
                    && held(kill.get().egg()) && !wasKill.map(k -> held(k.egg())).orElse(false)) {
                DragonState.Kill k = kill.get();

                out.add(new SeasonsEvent.EggHeld(at, is.season(), new PlayerName(k.slayer().get().uuid(), k.name())));
            }
        }

        return out;
    }

    /**
     * RETURNED and GIVEN count as held; every other egg state does not.
     */
    private static boolean held(DragonState.Egg egg) {
        return egg == DragonState.Egg.RETURNED || egg == DragonState.Egg.GIVEN;
    }

    /** The upcoming moments shown with the season view; empty until bound. */
    private Supplier<List<Upcoming.Moment>> upcomingOnServer = List::of;

    /** Binds the source of upcoming moments. */
    public void bindUpcoming(Supplier<List<Upcoming.Moment>> upcoming) { this.upcomingOnServer = upcoming; }

    /** Accounts left out of leaderboards and rankings. */
    private Predicate<PlayerId> excluded = player -> false;

    public void exclude(Predicate<PlayerId> accounts) { this.excluded = accounts; }

    /**
     * The event is published at once, while the online list catches up on the next tick.
     */
    public void joined(PlayerRef player) {
        refreshSoon = true;
        events.publish(new SeasonsEvent.PlayerJoined(clock.instant(), new PlayerName(player.id().uuid(), player.name())));
    }

    /**
     * Leaving publishes no event; it only marks the online list for a rebuild.
     */
    public void left(PlayerId player) { refreshSoon = true; }

    /**
     * The player's name is resolved through name, so a player with no record still gets a name.
     */
    public void zoneEntered(PlayerId player, Zone zone) {
        events.publish(new SeasonsEvent.ZoneEntered(clock.instant(), name(player), zone.displayName()));
    }

    public void recapsReady(int season) {
        events.publish(new SeasonsEvent.RecapsReady(clock.instant(), season));
    }

    /** Runs on the global scheduler, so the read and write of the record don't race other writers. */
    public CompletableFuture<Void> setRecapHidden(UUID uuid, boolean hidden) {
        // The future completes only after putNow completes, so callers know the change was stored.
        // A player with no record fails it with IllegalArgumentException.
        CompletableFuture<Void> done = new CompletableFuture<>();
        platform.scheduler().runGlobal(() -> {
            Optional<PlayerRecord> record = players.find(new PlayerId(uuid));
            if (record.isEmpty()) {
                done.completeExceptionally(new IllegalArgumentException("Seasons has no record of " + uuid));
                return;
            }
            players.putNow(record.get().withRecapHidden(hidden)).whenComplete((ok, failure) -> {
                if (failure != null) done.completeExceptionally(failure);
                else done.complete(null);
            });
        });
        return done;
    }

    public void archived(PlayerId player, int season) {
        events.publish(new SeasonsEvent.PlayerArchived(clock.instant(), season, name(player)));
    }

    public PlayerName playerName(PlayerId player) { return name(player); }

    /**
     * Falls back from the record's last name, to the platform's known name, to the UUID as text,
     * so the name is never empty.
     */
    private PlayerName name(PlayerId player) {
        return new PlayerName(player.uuid(),
                players.find(player).map(PlayerRecord::lastName).or(() -> platform.players().knownName(player)).orElse(player.uuid().toString()));
    }

    public Optional<com.syletia.seasons.api.SeasonView> season() { return season; }
    public List<com.syletia.seasons.api.OnlinePlayer> online() { return online; }

    /**
     * Flattened set by set in the waypoint map's iteration order, each set keeping its points'
     * order.
     */
    public List<com.syletia.seasons.api.WaypointView> waypoints() {
        List<com.syletia.seasons.api.WaypointView> list = new java.util.ArrayList<>();
        config.get().waypoints().sets().forEach((set, points) -> {
            for (Waypoint point : points) {
                list.add(new com.syletia.seasons.api.WaypointView(set, point.name(),
                        point.at().dimension(), point.at().blockX(), point.at().blockY(), point.at().blockZ()));
            }
        });
        return List.copyOf(list);
    }

    public com.syletia.seasons.api.SeasonsApi.Subscription subscribe(Consumer<SeasonsEvent> listener) {
        return events.subscribe(listener);
    }

    public CompletableFuture<Optional<GalleryView>> gallery(int seasonNumber) {
        // Runs on the worker. Cells are listed gallery by gallery in id order, each keeping its
        // gallery's cell order; a cell with no owner for the season has an empty owner and no
        // awards.
        return CompletableFuture.supplyAsync(() -> {
            List<Gallery> galleries = galleries(seasonNumber);
            if (galleries.isEmpty()) return Optional.empty();
            // Awards come from the snapshot as it is when the worker runs, not from the archive.
            Optional<SeasonAwards> awards = state.flatMap(s -> s.awards(seasonNumber));

            List<GalleryView.CellView> cells = new java.util.ArrayList<>();
            for (Gallery gallery : galleries) {
                for (Cell cell : gallery.cells()) {
                    Optional<PlayerId> owner = cell.owner(seasonNumber);
                    cells.add(new GalleryView.CellView(
                            gallery.id(),
                            cell.id(),
                            owner.map(this::name),
                            owner.map(o -> awardIds(awards, o)).orElse(List.of())));
                }
            }
            return Optional.of(new GalleryView(seasonNumber, cells));
        }, worker);
    }

    /**
     * A player's archive of a season, read from storage: its items, cell, awards and firsts. Awards fall back to the
     * live state when the archive recorded none.
     */
    public CompletableFuture<Optional<ArchiveView>> archive(int seasonNumber, UUID uuid) {
        // Empty when the archive is missing or can't be read.
        PlayerId player = new PlayerId(uuid);

        return CompletableFuture.supplyAsync(() -> {
            Optional<ArchiveRecord> read = read(player, seasonNumber);
            if (read.isEmpty()) return Optional.empty();
            ArchiveRecord archive = read.get();

            // Walked page by page and slot by slot; empty slots and items that can't be described are skipped.
            List<ArchiveView.ItemView> items = new java.util.ArrayList<>();
            // Walked page by page and slot by slot, so items keep the archive's page order.
            for (List<Optional<ArchiveSlot>> page : ArchivePages.slots(archive)) {
                for (Optional<ArchiveSlot> slot : page) {
                    slot.ifPresent(at -> archive.item(at)
                            .flatMap(item -> ItemText.describe(at.section(), item))
                            .ifPresent(items::add));
                }
            }

            Optional<SeasonAwards> awards = state.flatMap(s -> s.awards(seasonNumber));

            // The archive's own award list wins whenever it has any; the live state is only asked
            // for when it has none.
            List<String> won = archive.honours().awards().isEmpty()
                    ? awardIds(awards, player)
                    : archive.honours().awards();

            return Optional.of(new ArchiveView(
                    new PlayerName(uuid, archive.name()),
                    seasonNumber,
                    archive.created(),
                    cellOf(player, seasonNumber),
                    won,
                    firsts(player, seasonNumber, archive.honours().firsts()),
                    items));
        }, worker);
    }

    public CompletableFuture<Optional<UUID>> playerId(String name) {
        // A linear scan over every record. The name is stripped and compared without case, so "
        // Alex" finds "alex"; when several records share the name, the first in all() order wins.
        return CompletableFuture.supplyAsync(() -> players.all().stream()
                .filter(r -> r.lastName().equalsIgnoreCase(name.strip()))
                .findFirst()
                .map(r -> r.id().uuid()), worker);
    }

    public CompletableFuture<Optional<PlayerProfile>> profile(UUID uuid) {
        PlayerId player = new PlayerId(uuid);
        // The record is looked up on the calling thread; only statistics and assembly are
        // asynchronous.
        Optional<PlayerRecord> found = players.find(player);
        if (found.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());

        PlayerRecord record = found.get();

        // Oldest season first.
        Map<Integer, PlayerRecord.SeasonPlay> plays = new java.util.TreeMap<>(record.seasons());

        List<Integer> seasons = List.copyOf(plays.keySet());

        return statistics(List.of(record), seasons).thenApply(stats -> {
            // The snapshot is read when the statistics finish, so awards reflect the state at that
            // moment.
            Optional<SeasonState> now = state;

            List<PlayerProfile.PlayedSeason> played = new java.util.ArrayList<>();
            for (Map.Entry<Integer, PlayerRecord.SeasonPlay> entry : plays.entrySet()) {
                int s = entry.getKey();
                PlayerRecord.SeasonPlay play = entry.getValue();
                Optional<SeasonAwards> awards = now.flatMap(st -> st.awards(s));

                played.add(new PlayerProfile.PlayedSeason(
                        s,
                        play.firstSeen(),
                        play.lastSeen(),
                        play.playTime(),
                        cellOf(player, s),
                        awardIds(awards, player),
                        firsts(player, s, List.of()),
                        stats.getOrDefault(new Key(player, s), Map.of())));
            }

            // The skin is only present when the player is in the current online list.
            return Optional.of(new PlayerProfile(
                    uuid,
                    record.lastName(),
                    online.stream().filter(p -> p.id().equals(uuid)).findFirst().flatMap(com.syletia.seasons.api.OnlinePlayer::skin),
                    played,
                    record.leaderboardHidden()));
        });
    }

    public CompletableFuture<com.syletia.seasons.api.Leaderboards> leaderboards(int seasonNumber) {
        Instant now = clock.instant();
        Cached cached = boards.get(seasonNumber);

        // Repeated requests within BOARDS_FOR share one computation.
        if (cached != null && now.isBefore(cached.at().plus(BOARDS_FOR))) return cached.boards();

        // Players who played the season and aren't excluded.
        List<PlayerRecord> played = players.all().stream()
                .filter(r -> r.played(seasonNumber) && !excluded.test(r.id()))
                .toList();

        CompletableFuture<com.syletia.seasons.api.Leaderboards> worked = statistics(played, List.of(seasonNumber)).thenApply(stats -> {
            // LinkedHashMap keeps the players in all() order when passed to Boards.
            Map<com.syletia.seasons.api.PlayerName, Map<String, Long>> byName = new LinkedHashMap<>();
            Set<UUID> hidden = new HashSet<>();

            for (PlayerRecord record : played) {
                byName.put(new com.syletia.seasons.api.PlayerName(record.id().uuid(), record.lastName()),
                        stats.getOrDefault(new Key(record.id(), seasonNumber), Map.of()));

                // Players who asked to be hidden are passed on to the boards.
                if (record.leaderboardHidden()) hidden.add(record.id().uuid());
            }

            return Boards.of(seasonNumber, byName, hidden);
        });
        // Stored before the future completes, which is what lets later callers within the window
        // share it.
        boards.put(seasonNumber, new Cached(now, worked));

        return worked;
    }

    /**
     * The players of a season ordered by one measure, highest first. Ties go to whoever was first seen in the
     * season earlier.
     */
    public CompletableFuture<List<PlayerId>> ranking(int seasonNumber, String by) {
        List<PlayerRecord> played = players.all().stream()
                .filter(r -> r.played(seasonNumber) && !excluded.test(r.id()))
                .toList();

        // Resolved before the statistics run, so the measure name is looked up once for the whole
        // sort.
        ToLongFunction<Map<String, Long>> measure = Boards.measure(by);

        // Negating the measure sorts highest first. With scores 10, 10 and 7, the two tens are
        // ordered by who was first seen earlier in the season, and a player with no season entry
        // sorts last through Instant.MAX. Rankings are not cached.
        return statistics(played, List.of(seasonNumber)).thenApply(stats -> played.stream()
                .sorted(java.util.Comparator
                        .comparingLong((PlayerRecord r) -> -measure.applyAsLong(stats.getOrDefault(new Key(r.id(), seasonNumber), Map.of())))
                        .thenComparing(r -> Optional.ofNullable(r.seasons().get(seasonNumber))
                                .map(PlayerRecord.SeasonPlay::firstSeen).orElse(Instant.MAX)))
                .map(PlayerRecord::id)
                .toList());
    }

    public CompletableFuture<Void> setLeaderboardHidden(UUID uuid, boolean hidden) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Runs on the global scheduler like setRecapHidden, and fails the future with
        // IllegalArgumentException for an unknown player.
        platform.scheduler().runGlobal(() -> {
            Optional<PlayerRecord> record = players.find(new PlayerId(uuid));
            if (record.isEmpty()) {
                done.completeExceptionally(new IllegalArgumentException("Seasons has no record of " + uuid));
                return;
            }

            // Cached boards would still show the old setting.
            boards.clear();

            players.putNow(record.get().withLeaderboardHidden(hidden)).whenComplete((ok, failure) -> {
                if (failure != null) done.completeExceptionally(failure);
                else done.complete(null);
            });
        });
        return done;
    }

    public com.syletia.seasons.api.AdvancementCatalogue catalogue() { return catalogue; }

    public CompletableFuture<Optional<com.syletia.seasons.api.PlayerAdvancements>> advancements(UUID uuid) {
        // The record is found on the calling thread; a player with no record gives an empty result
        // without any scheduling.
        Optional<PlayerRecord> record = players.find(new PlayerId(uuid));
        if (record.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        return progress(List.of(record.get())).thenApply(list -> list.stream().findFirst());
    }

    public CompletableFuture<List<com.syletia.seasons.api.PlayerAdvancements>> allAdvancements() {
        Instant now = clock.instant();
        CachedProgress cached = everyone;

        // Cached for BOARDS_FOR, like the leaderboards.
        if (cached != null && now.isBefore(cached.at().plus(BOARDS_FOR))) return cached.progress();

        // Every player record is passed; progress drops those who didn't play the current season.
        CompletableFuture<List<com.syletia.seasons.api.PlayerAdvancements>> worked = progress(players.all());
        everyone = new CachedProgress(now, worked);

        return worked;
    }

    /**
     * Live progress of online players is read on the global scheduler; stored progress, filtering and sorting
     * happen on the worker.
     */
    private CompletableFuture<List<com.syletia.seasons.api.PlayerAdvancements>> progress(Collection<PlayerRecord> records) {
        // Both futures are completed inside the one global task, so they always carry the same
        // read of the season.
        CompletableFuture<Map<PlayerId, com.syletia.seasons.core.port.Advancements.Progress>> live = new CompletableFuture<>();
        CompletableFuture<Integer> current = new CompletableFuture<>();

        platform.scheduler().runGlobal(() -> {
            try {
                // -1 when there is no state; the rest of the work runs with that number.
                int season = stateOnServer.get().map(SeasonState::season).orElse(-1);

                Map<PlayerId, com.syletia.seasons.core.port.Advancements.Progress> now = new HashMap<>();
                // Live progress is taken only for online players who have a record in the given
                // collection and played the current season.
                for (PlayerRef ref : platform.players().online()) {
                    for (PlayerRecord record : records) {
                        if (record.id().equals(ref.id()) && record.played(season)) now.put(ref.id(), platform.advancements().progress(ref.id()));
                    }
                }

                current.complete(season);
                live.complete(now);
            } catch (RuntimeException e) {
                current.completeExceptionally(e);
                live.completeExceptionally(e);
            }
        });

        // Only advancements in the catalogue are reported, unless the catalogue is empty.
        Set<String> known = new HashSet<>();
        // Taken from the catalogue at call time on the caller's thread, not when the worker runs.
        for (com.syletia.seasons.api.AdvancementCatalogue.Advancement a : catalogue.advancements()) {
            known.add(a.id());
        }

        // Runs on the worker once both global-scheduler results are in.
        return live.thenCombineAsync(current, (now, season) -> {
            List<com.syletia.seasons.api.PlayerAdvancements> out = new java.util.ArrayList<>();

            for (PlayerRecord record : records) {
                if (!record.played(season)) continue;

                // Live progress wins for online players; others use stored progress, and a player
                // with neither is left out.
                Optional<com.syletia.seasons.core.port.Advancements.Progress> progress = Optional.ofNullable(now.get(record.id())).or(() -> platform.advancements().stored(record.id()));

                if (progress.isEmpty()) continue;

                // The TreeMap sorts advancement ids, and each criteria list is sorted too, so the
                // output is stable between calls.
                Map<String, List<String>> awarded = new java.util.TreeMap<>();
                progress.get().awarded().forEach((id, criteria) -> {
                    if (known.isEmpty() || known.contains(id)) awarded.put(id, criteria.stream().sorted().toList());
                });

                List<String> done = progress.get().done().stream().filter(id -> known.isEmpty() || known.contains(id)).sorted().toList();

                out.add(new com.syletia.seasons.api.PlayerAdvancements(
                        new PlayerName(record.id().uuid(), record.lastName()),
                        awarded,
                        done,
                        record.leaderboardHidden()));
            }

            out.sort(java.util.Comparator.comparing(p -> p.player().name(), String.CASE_INSENSITIVE_ORDER));

            return List.copyOf(out);
        }, worker);
    }

    /** The firsts claimed in a season, from the current state. */
    public CompletableFuture<List<FirstClaim>> firsts(int seasonNumber) {
        // Built at once from the snapshot and returned as an already completed future.
        List<SeasonFirst> all = state.map(s -> s.firsts(seasonNumber)).orElse(List.of());
        return CompletableFuture.completedFuture(all.stream()
                .map(f -> new FirstClaim(f.key(), f.label(), new PlayerName(f.player().uuid(), f.name()), f.at()))
                .toList());
    }

    /** The plan of a season's galleries, or empty when the season has none. */
    public CompletableFuture<Optional<HallPlan>> hallPlan(int seasonNumber) {
        // The hall layout is read on the calling thread; the season's galleries are looked up on
        // the worker.
        HallLayout hall = config.get().hall();

        return CompletableFuture.supplyAsync(() -> {
            List<Gallery> galleries = galleries(seasonNumber);
            if (galleries.isEmpty()) return Optional.empty();
            return Optional.of(Plans.of(seasonNumber, galleries, this::name, hall));
        }, worker);
    }

    /** A map of every gallery. */
    public CompletableFuture<HallMap> hallMap() {
        HallLayout hall = config.get().hall();
        // Copied on the calling thread so the worker works from a fixed list.
        List<Gallery> all = List.copyOf(config.get().allGalleries());

        return CompletableFuture.supplyAsync(() -> Plans.map(all, this::name, hall), worker);
    }

    /**
     * The hall's display areas and each display placed on the plan, with the box it stands in and the command that
     * visits it.
     */
    public HallDisplayView hallDisplays(Collection<HallDisplays.Display> displays) {
        // Synchronous, unlike the other hall methods; everything is read from the current config
        // on the calling thread.
        HallLayout hall = config.get().hall();
        List<Gallery> galleries = List.copyOf(config.get().allGalleries());

        List<HallDisplayView.Area> areas = new java.util.ArrayList<>();
        hall.displayAreas().forEach((id, box) -> areas.add(new HallDisplayView.Area(id, Plans.place(hall, box))));

        List<HallDisplayView.Display> out = new java.util.ArrayList<>();
        for (HallDisplays.Display d : displays) {
            Position at = d.at();

            // A display outside every gallery and display area stays in "hub" and is visited with
            // "/hof".
            String box = "hub";
            String visit = "/hof";

            // Every gallery is checked, so when several contain the position the last one in the
            // list sets the box and the visit command.
            for (Gallery g : galleries) {
                if (g.bounds().map(b -> b.contains(at)).orElse(false)) {
                    box = g.id();
                    visit = g.kind() == Gallery.Kind.MUSEUM ? "/museum " + g.id() : "/hof " + g.season();
                }
            }

            // A display area overrides the gallery's box name but leaves the gallery's visit
            // command, and the last matching area wins.
            for (Map.Entry<String, Bounds> area : hall.displayAreas().entrySet()) {
                if (area.getValue().contains(at)) box = area.getKey();
            }

            // A one-block box at the display's position, so it can be placed on the plan like any
            // other bounds.
            Bounds block = Bounds.between(at.dimension(), at.blockX(), at.blockY(), at.blockZ(), at.blockX(), at.blockY(), at.blockZ());

            out.add(new HallDisplayView.Display(
                    d.id(),
                    d.kind().id(),
                    d.measure(),
                    d.span(),
                    box,
                    Plans.place(hall, block),
                    visit));
        }

        return new HallDisplayView(areas, out);
    }

    /** A summary of every season. */
    public CompletableFuture<List<SeasonSummary>> seasons() {
        // The snapshot and gallery list are captured on the calling thread; the summary is built
        // on the worker.
        Optional<SeasonState> now = state;
        List<Gallery> galleries = List.copyOf(config.get().allGalleries());

        return CompletableFuture.supplyAsync(() -> ApiReference.seasons(players.all(), now, galleries), worker);
    }

    /** Every museum trophy with its item and the museum's stories. */
    public CompletableFuture<MuseumView> museum() {
        Optional<SeasonState> now = state;
        List<Gallery> galleries = List.copyOf(config.get().allGalleries());

        // Read on the writer that writes the museum files, so the reads don't race the writes.
        return writer.submit(() -> {
            // Each trophy's item is read once here on the writer; the lookup given to ApiReference
            // gives empty for an unknown anchor.
            Map<String, MuseumFiles.Trophy> trophies = museum.trophies();
            Map<String, Optional<NeutralItem>> items = new HashMap<>();
            for (String anchor : trophies.keySet()) items.put(anchor, museum.item(anchor));
            return ApiReference.museum(trophies, a -> items.getOrDefault(a, Optional.empty()), museum.stories(), galleries, now);
        });
    }

    /** Players waiting on the season, worked out on the worker from the current state. */
    public CompletableFuture<List<PendingPlayer>> pending() {
        // The snapshot is captured before the worker runs, so the result reflects the state at
        // call time.
        Optional<SeasonState> now = state;
        return CompletableFuture.supplyAsync(() -> ApiReference.pending(players.all(), now), worker);
    }

    /** A page of the audit log. Blank kind and player filters are ignored and the count is clamped to 0..500. */
    public CompletableFuture<AuditPage> audit(AuditQuery query) {
        // The cursor text is turned into a cursor before the query; counts are clamped, so 1000
        // becomes 500 and -3 becomes 0.
        return audit.page(
                query.before().flatMap(AuditLog.Cursor::parse),
                query.kind().filter(k -> !k.isBlank()),
                query.player().filter(p -> !p.isBlank()),
                Math.max(0, Math.min(query.count(), 500)))
                .thenApply(page -> new AuditPage(
                        page.entries().stream().map(ApiReference::audit).toList(),
                        page.next().map(AuditLog.Cursor::toString)));
    }

    /** The most recent audit entries, up to five hundred. */
    public CompletableFuture<List<AuditEntry>> audit(int count) {
        // Same clamp as the paged query: a count over 500 becomes 500 and a negative count becomes
        // 0, with no kind filter.
        return audit.recent(java.util.Optional.empty(), Math.max(0, Math.min(count, 500))).thenApply(entries -> entries.stream().map(ApiReference::audit).toList());
    }

    /**
     * Statistics key: one player in one season.
     */
    private record Key(PlayerId player, int season) {}

    /**
     * Two stages: live counters of online players are read on the global scheduler, then archives
     * and stored counters are read and combined on the worker.
     */
    private CompletableFuture<Map<Key, Map<String, Long>>> statistics(Collection<PlayerRecord> records, List<Integer> seasons) {
        CompletableFuture<Live> live = new CompletableFuture<>();

        platform.scheduler().runGlobal(() -> {
            try {
                int current = stateOnServer.get().map(SeasonState::season).orElse(-1);

                Set<UUID> onlineNow = new HashSet<>();
                for (PlayerRef ref : platform.players().online()) onlineNow.add(ref.id().uuid());

                Map<PlayerId, Map<String, Long>> general = new HashMap<>();
                // Live counters are only gathered when the current season is among those asked
                // for, so archived-season queries skip the platform reads.
                if (seasons.contains(current)) {
                    for (PlayerRecord record : records) {
                        if (record.played(current) && onlineNow.contains(record.id().uuid())) {
                            Map<String, Long> now = platform.statistics().general(record.id());
                            // An empty live map is dropped, so the later stage falls back to
                            // stored counters for that player.
                            if (!now.isEmpty()) general.put(record.id(), now);
                        }
                    }
                }

                live.complete(new Live(current, general));
            } catch (RuntimeException e) {
                live.completeExceptionally(e);
            }
        });

        // Runs on the worker, reading one archive per player and season.
        return live.thenApplyAsync(now -> {
            Map<Key, Map<String, Long>> out = new HashMap<>();

            for (PlayerRecord record : records) {
                for (int s : seasons) {
                    // An archive wins for any season; its statistics are used as is, without
                    // subtracting a baseline.
                    Optional<ArchiveRecord> archive = read(record.id(), s);
                    if (archive.isPresent()) {
                        out.put(new Key(record.id(), s), archive.get().statistics());
                        continue;
                    }

                    // Without an archive, the current season uses live statistics for online players, else stored ones.
                    if (s == now.season() && record.played(s)) {
                        Optional<Map<String, Long>> stats = Optional.ofNullable(now.general().get(record.id())).or(() -> platform.statistics().stored(record.id()));
                        stats.ifPresent(st -> out.put(new Key(record.id(), s), difference(st, record, s)));
                    }
                }
            }

            return out;
        }, worker);
    }

    /** One season's statistics for each of the given records, keyed by player. */
    CompletableFuture<Map<PlayerId, Map<String, Long>>> seasonStatistics(Collection<PlayerRecord> records, int seasonNumber) {
        // Only one season is asked for, so each player has at most one key and the flattening
        // loses nothing.
        return statistics(records, List.of(seasonNumber)).thenApply(stats -> {
            Map<PlayerId, Map<String, Long>> out = new HashMap<>();
            stats.forEach((key, value) -> out.put(key.player(), value));
            return out;
        });
    }

    /** The state as of the last tick. */
    Optional<SeasonState> stateNow() { return state; }

    /** The current season and the live statistics of its online players. */
    private record Live(int season, Map<PlayerId, Map<String, Long>> general) {}

    /** This season's counters less the baseline recorded for the season, floored at zero. */
    private static Map<String, Long> difference(Map<String, Long> now, PlayerRecord record, int seasonNumber) {
        // A player with no baseline has every counter counted from zero.
        Map<String, Long> baseline = record.baseline(seasonNumber).orElse(Map.of());

        Map<String, Long> out = new HashMap<>();
        // With a counter at 150 and a baseline of 40, the season value is 110; a baseline of 200
        // gives 0 rather than -50. Counters only in the baseline are left out.
        now.forEach((id, value) -> out.put(id, Math.max(0, value - baseline.getOrDefault(id, 0L))));
        return out;
    }

    /**
     * Sorted by gallery id so cells, plans and cellOf always meet galleries in the same order.
     */
    private List<Gallery> galleries(int seasonNumber) {
        return config.get().allGalleries().stream()
                .filter(g -> g.season() == seasonNumber)
                .sorted(java.util.Comparator.comparing(Gallery::id))
                .toList();
    }

    /**
     * Gives "galleryId/cellId" for the first gallery, in id order, where the player has a cell, or
     * empty when none has.
     */
    private Optional<String> cellOf(PlayerId player, int seasonNumber) {
        for (Gallery gallery : galleries(seasonNumber)) {
            Optional<Cell> cell = gallery.cellOf(player);
            if (cell.isPresent()) return Optional.of(gallery.id() + "/" + cell.get().id());
        }
        return Optional.empty();
    }

    /**
     * Empty when the season has no awards yet or the player won none.
     */
    private static List<String> awardIds(Optional<SeasonAwards> awards, PlayerId player) {
        return awards.map(a -> a.wonBy(player).stream().map(SeasonAwards.Award::id).toList()).orElse(List.of());
    }

    private List<PlayerProfile.First> firsts(PlayerId player, int seasonNumber, List<SeasonFirst> fallback) {
        // The live list wins when it has any firsts for the season; profile passes an empty
        // fallback, while archive passes the archive's own firsts.
        List<SeasonFirst> all = state.map(s -> s.firsts(seasonNumber)).filter(l -> !l.isEmpty()).orElse(fallback);

        return all.stream()
                .filter(f -> f.player().equals(player))
                .map(f -> new PlayerProfile.First(f.key(), f.label(), f.at()))
                .toList();
    }

    /** An archive that can't be read is treated as missing. */
    private Optional<ArchiveRecord> read(PlayerId player, int seasonNumber) {
        // Either IO failure makes the archive count as missing, so callers fall back to live or
        // stored data.
        try {
            return archives.read(player, seasonNumber);
        } catch (IOException e) {
            LOG.warn("Can't read {}'s Season {} archive for Seasons API", player, seasonNumber, e);
            return Optional.empty();
        } catch (UncheckedIOException e) {
            return Optional.empty();
        }
    }
}
