/*
 * Keeps players out of locked zones, refuses world changes inside them, and unlocks the zones as
 * their conditions come true or staff act. Every decision reads a ZoneMap from map(). The map is
 * rebuilt only when the config snapshot, the season state or the pause switch differs from what it
 * was last built from. start() schedules three repeating tasks. The per-tick sweep sends players
 * found in blocking zones back to their last good spot or the season spawn, the one-second check
 * commits due countdowns and met conditions through the bound SeasonService, and the third flushes
 * the audit. Countdowns, switches and homecoming need bind() to have been called first, or they
 * throw.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.hall.HallAudit;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Milestones;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.ZoneGuard;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.season.Transition;
import com.syletia.seasons.core.season.ZoneState;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Enforces the playing season's zones: keeps players out of locked zones, refuses changes to the
 * world inside them, unlocks zones as their conditions come true, and answers the zone commands.
 * The rules themselves are decided in {@link ZoneMap}, rebuilt by {@link #map()} whenever the
 * config or the season state changes.
 */
public final class Zones implements ZoneGuard, Milestones {

    /**
     * Operational logging only; the records staff read go through log and audit instead.
     */
    private static final Logger LOG = SeasonsLog.get();

    /** Permission to bypass the zones. */
    public static final String BYPASS = "seasons.zone.bypass";

    /** Audit kinds for the two ways a zone changes a player's day. */
    static final String BLOCKED = "zone-blocked";
    /**
     * BYPASSED is only ever recorded by change(), so a bypassing player walking or teleporting
     * into a zone leaves no record.
     */
    static final String BYPASSED = "zone-bypass";

    /**
     * How often the players are swept. Checking them is how walking in gets caught: there is no
     * reliable "walked into block X" event to hook. 50 ms is one tick.
     */
    private static final Duration SWEEP = Duration.ofMillis(50);

    /** How many sweeps it takes to look at every player once (see {@link #sweep()}). */
    private static final int SWEEP_SLICES = 10;

    /** How often unlock conditions and countdowns are checked. */
    private static final Duration CONDITIONS = Duration.ofSeconds(1);

    /** The End's dimension id — arriving here is what counts as reaching it. */
    private static final String THE_END = "minecraft:the_end";

    /** Entities whose hitting counts as building: frames, paintings and stands. */
    private static final Set<String> FIXTURES = Set.of("item_frame", "glow_item_frame", "painting", "armor_stand",
            "cushion");

    private final Platform platform;
    private final ConfigHolder config;
    private final Announcer announcer;
    private final HallAudit audit;
    private final AuditLog log;
    private final Clock clock;
    /**
     * Handed unchanged to every ZoneMap that build() creates; what it exempts is left to that map
     * and the caller.
     */
    private final Predicate<Position> exempt;
    /**
     * Maps a season number to that season's spawn; sendOut falls back to it when there is no
     * usable last good spot, and celebrate sets off fireworks there.
     */
    private final IntFunction<Optional<Position>> seasonSpawn;
    /**
     * Players it accepts are skipped by the sweep and by arrived(), so they are never sent out
     * while it holds.
     */
    private final Predicate<PlayerId> held;
    /**
     * Null until bind(); meanwhile state() reads as empty, so the map stays empty, and countdowns,
     * switches and homecoming fail with "not bound".
     */
    private @Nullable SeasonService seasons;

    /** The opt-out switch; the map stays empty while it is true. */
    private java.util.function.BooleanSupplier paused = () -> false;

    /** Whether the map was built while paused — a flip of it rebuilds the map on the spot. */
    private boolean builtPaused;

    /** The config snapshot the current map was built from. */
    private @Nullable ConfigSnapshot builtFrom;

    /**
     * Compared by identity in map(), so any new state object triggers a rebuild, even one equal to
     * the old.
     */
    private @Nullable SeasonState builtFor;
    /**
     * Starts as ZoneMap.EMPTY and is replaced only by map() when one of its three inputs differs.
     */
    private ZoneMap map = ZoneMap.EMPTY;

    /** The last place each player was somewhere they may be — where they are sent back to. */
    private final Map<PlayerId, Position> lastValid = new HashMap<>();

    /** Players being teleported out, so the sweep does not send them again meanwhile. */
    private final Set<PlayerId> sending = new HashSet<>();

    /** Which region's entry message each player last saw, so walking inside does not repeat it. */
    private final Map<PlayerId, String> announcedIn = new HashMap<>();

    /** The days on which each player has already heard each region's entry message. */
    private final Map<PlayerId, Map<String, LocalDate>> announced = new HashMap<>();

    /** Sweeps so far — picks which slice of the players is looked at. */
    private long sweeps;

    /**
     * Handles returned by the scheduler in start(); stop() cancels and clears them, so a later
     * start() schedules afresh.
     */
    private final List<ScheduledTask> tasks = new ArrayList<>();

    /**
     * Per-player frontier border display, fed the current ZoneMap by sweep() and resendBorder().
     */
    private final FrontierBorder borders;

    /** Where each player's last good spot is stored between sessions. */
    private final PlayerStore players;

    /** The zone map the borders were last tended against, so a change to it is noticed. */
    private @Nullable ZoneMap swept;

    /** Unlock countdowns shown counting down to players. */
    private final CountdownBars bars;

    /**
     * Only stores collaborators; nothing runs until start(), and the season service, pause switch
     * and listeners are bound afterwards.
     */
    public Zones(
            Platform platform,
            ConfigHolder config,
            Announcer announcer,
            AuditLog log,
            Clock clock,
            Predicate<Position> exempt,
            IntFunction<Optional<Position>> seasonSpawn,
            Predicate<PlayerId> held,
            PlayerStore players) {
        this.players = players;
        this.platform = platform;
        this.config = config;
        this.announcer = announcer;
        // Wraps the same AuditLog with the clock under the ZONES debug area; its held records are
        // written by the repeating flush and by flushAll() on stop().
        this.audit = new HallAudit(log, clock, DebugArea.ZONES);
        this.log = log;
        this.clock = clock;
        this.exempt = exempt;
        this.seasonSpawn = seasonSpawn;
        this.held = held;
        // The border display and the bars get the same player access as the rest of the class.
        this.borders = new FrontierBorder(platform.players());
        // The seconds text is built through message() on each call, so the current config's
        // wording is always used.
        this.bars = new CountdownBars(platform.players(), seconds ->
                message("countdown.second", "seconds", Long.toString(seconds)));
    }

    /** Bind the opt-out switch, so the zones stand down while it is on. */
    public void bindPaused(java.util.function.BooleanSupplier next) {
        // Takes effect on the next map() call, which compares the switch's value with builtPaused
        // and rebuilds on a flip.
        this.paused = next;
    }

    /** Bind the season service whose state the zones follow and update. */
    public void bind(SeasonService seasons) {
        this.seasons = seasons;
    }

    /** Sweep the players every tick, check unlock conditions once a second, and flush the audit. */
    public void start() {
        // Each handle is kept so stop() can cancel the task.
        tasks.add(platform.scheduler().runGlobalRepeating(SWEEP, this::sweep));
        tasks.add(platform.scheduler().runGlobalRepeating(CONDITIONS, this::checkConditions));
        tasks.add(platform.scheduler().runGlobalRepeating(HallAudit.WINDOW, audit::flush));
    }

    public void stop() {
        // Cancelling first means no further sweep changes lastValid while it is written out below.
        tasks.forEach(ScheduledTask::cancel);
        tasks.clear();
        // Write each player's last good spot through to the store before letting go of them.
        lastValid.forEach(this::remember);
        // Writes whatever the audit still holds, since the repeating flush no longer runs.
        audit.flushAll();
        // Borders and countdown bars already shown to players are taken down with the tasks that
        // kept them up to date.
        borders.clear();
        bars.clear();
    }

    private Optional<SeasonState> state() {
        // Empty both before bind() and when the service has no state; every caller treats empty as
        // no season playing.
        return seasons == null ? Optional.empty() : seasons.state();
    }

    /**
     * The zone map to enforce: the playing season's zones, or nothing when no season is playing
     * or the zones are paused. Memoized on the config, the season state and the pause switch, so
     * this is cheap to call per event.
     */
    ZoneMap map() {
        ConfigSnapshot snapshot = config.get();
        SeasonState current = state().orElse(null);
        boolean none = paused.getAsBoolean();
        // All three checks are identity or value checks on the inputs. A reloaded config or a new
        // state object counts as a change. For example, flipping the pause switch on makes the
        // next call rebuild, and build() returns EMPTY.
        if (snapshot != builtFrom || current != builtFor || none != builtPaused) {
            // builtPaused must be set before build(), which reads the field rather than a
            // parameter.
            builtPaused = none;
            builtFrom = snapshot;
            builtFor = current;
            map = build(snapshot, current);
        }
        return map;
    }

    private ZoneMap build(ConfigSnapshot snapshot, @Nullable SeasonState current) {
        // Only the Active and Countdown phases enforce anything, and the pause switch empties the
        // map even mid-season.
        if (current == null || !playing(current) || builtPaused) return ZoneMap.EMPTY;

        // The season number picks the season file; a season with no file, or with no zones in it,
        // enforces nothing.
        Optional<SeasonFile> file = snapshot.season(current.season());
        if (file.isEmpty() || file.get().zones().isEmpty()) return ZoneMap.EMPTY;

        List<ZoneMap.Live> live = new ArrayList<>();
        for (Zone zone : file.get().zones().values()) {
            boolean locked = locked(zone, current);
            // A locked zone uses its configured mode and an open one its after-unlock mode. For
            // example, a zone configured BLOCK with after-unlock ANNOUNCE reports ANNOUNCE once
            // unlocked.
            live.add(new ZoneMap.Live(zone, locked ? zone.mode() : zone.afterUnlock(), locked));
        }
        return new ZoneMap(live, exempt);
    }

    private static boolean locked(Zone zone, SeasonState state) {
        // A recorded entry always wins: true means open, and false keeps the zone locked even
        // after the frontier stage ends.
        Boolean open = state.zones().unlocked().get(zone.id());
        if (open != null) {
            return !open;
        }
        // A zone with no recorded state is locked exactly while the frontier stage runs.
        return frontier(state);
    }

    /** Whether the season has launched and is running — the only time the zones matter. */
    private static boolean playing(SeasonState state) {
        // Countdown counts too, so the zones keep holding through a countdown phase.
        return state.phase() instanceof Phase.Active || state.phase() instanceof Phase.Countdown;
    }

    /** True while the season is in its frontier stage (or counting down from it). */
    private static boolean frontier(SeasonState state) {
        // For a Countdown phase the stage it counts down from decides; every other phase is never
        // frontier.
        return switch (state.phase()) {
            case Phase.Active active -> active.stage() == Stage.FRONTIER;
            case Phase.Countdown countdown -> countdown.stageBefore() == Stage.FRONTIER;
            default -> false;
        };
    }

    /**
     * The season whose zones are being edited: the season now playing during the frontier,
     * otherwise the one after it. Empty when there is no season state.
     */
    public OptionalInt editingSeason() {
        Optional<SeasonState> current = state();
        if (current.isEmpty()) return OptionalInt.empty();
        SeasonState s = current.get();
        // For example, season 3 active in FRONTIER edits season 3, while season 3 in any other
        // stage, or not playing, edits season 4.
        return OptionalInt.of(playing(s) && frontier(s) ? s.season() : s.season() + 1);
    }

    /** True when {@code season} is a season that is live right now (during play, or its countdown). */
    public boolean live(int season) {
        // False both with no state and when the number matches but the phase is neither Active nor
        // Countdown.
        return state().map(s -> s.season() == season && playing(s)).orElse(false);
    }

    /** The mode of zone {@code id} right now ({@link ZoneMode#OFF} for an unknown id). */
    public ZoneMode now(String id) {
        // Looks only at zones in force, so a zone that exists only in a season not playing reads
        // OFF too.
        return map().find(id).map(ZoneMap.Live::now).orElse(ZoneMode.OFF);
    }

    /** An in-force zone and its mode, for listings. */
    public record InForce(Zone zone, ZoneMode now) {}

    /** Every zone in force right now, in id order, with its current mode. */
    public List<InForce> inForce() {
        // Sorted by zone id after mapping, so the listing order does not depend on the map's own
        // order.
        return map().zones().stream()
                .map(live -> new InForce(live.zone(), live.now()))
                .sorted(java.util.Comparator.comparing(z -> z.zone().id()))
                .toList();
    }

    /* ZoneGuard */

    @Override
    public boolean protects(Position block) {
        // The zone at the block must also be in a protecting mode; a zone there in another mode
        // does not count.
        return map().at(block).filter(live -> live.now().protects()).isPresent();
    }

    /**
     * A whole selection is one decision: it is allowed only when every block in it lies in the
     * same protecting zone, or all of them lie outside any.
     */
    @Override
    public boolean allows(List<Position> blocks) {
        // region is null before the first block, then holds the id of that block's protecting
        // zone, or an empty string for none. An empty list returns true.
        String region = null;
        for (Position block : blocks) {
            String here = map().at(block).filter(live -> live.now().protects())
                    .map(l -> l.zone().id()).orElse("");
            // For example, blocks in zone a, zone a, then outside give a, a and "", and that last
            // mismatch refuses the whole selection.
            if (region != null && !region.equals(here)) return false;
            region = here;
        }
        return true;
    }

    @Override
    public boolean blocks(Position at) {
        // Unlike lockedFor, this does not consider bypass.
        return map().blocking(at).isPresent();
    }

    /**
     * Why {@code player} may not go to {@code at} — the blocking zone's "until" phrase — or empty
     * when nothing stops them or they bypass the zones.
     */
    public Optional<String> lockedFor(PlayerId player, Position at) {
        if (bypasses(player)) return Optional.empty();
        // until() phrases the zone's lockedUntil condition with the "zone.until." message keys.
        return map().blocking(at).map(live -> until(live.zone()));
    }

    /* Decisions */

    /**
     * The zone's rule on a single intent, or {@code Optional.empty()} to let it stand.
     *
     * <p>A bypassing player is let through; where a change to the world would have been refused,
     * the bypass is recorded in the audit.</p>
     */
    public Optional<Decision> decide(Intent intent) {
        ZoneMap zones = map();
        // An empty map, as when no season plays or the zones are paused, lets every intent stand
        // without further lookups.
        if (zones.zones().isEmpty()) return Optional.empty();
        PlayerId player = intent.player();

        // Each world change passes a verb and a thing for the audit text, and a last flag saying
        // whether NO_BUILD refuses it. Block types are read from the world for breaks, uses and
        // containers before any zone lookup.
        return switch (intent) {
            case Intent.Move m -> moved(player, m.from(), m.to());
            case Intent.Teleport t -> teleported(t);
            case Intent.CreatePortal p -> portal(player, p.at());
            case Intent.PlaceBlock p -> change(player, p.block(), "place", p.blockType(), true);
            case Intent.BreakBlock b -> change(player, b.block(), "break", block(b.block()), true);
            case Intent.ChangeBlock c -> change(player, c.block(), "change", c.how(), true);
            case Intent.Bucket b -> change(player, b.block(), "empty", b.bucket(), true);
            case Intent.UseBlock b -> change(player, b.block(), "use", block(b.block()), false);
            // A container spanning several blocks is refused if any of them is.
            case Intent.OpenContainer open -> open.blocks().stream()
                    .map(at -> change(player, at, "open", block(at), false))
                    .flatMap(Optional::stream)
                    .findFirst();
            // Joining containers counts as building and opening them does not, so NO_BUILD allows
            // opening but not joining.
            case Intent.JoinContainers join -> join.blocks().stream()
                    .map(at -> change(player, at, "join", block(at), true))
                    .flatMap(Optional::stream)
                    .findFirst();
            case Intent.UseEntity u -> change(player, u.at(), "use", u.type(), false);
            case Intent.PlaceEntity p -> change(player, p.at(), "place", p.type(), true);
            // The fixture test strips the namespace first, so "minecraft:item_frame" and
            // "item_frame" both match. Hitting any other entity is refused only by BLOCK.
            case Intent.HurtEntity h -> change(
                    player, h.at(), "hit", h.type(), FIXTURES.contains(path(h.type())));
            case Intent.PickupItem p -> pickup(player, p.item());
            // Any other intent kind is left to stand.
            default -> Optional.empty();
        };
    }

    private Optional<Decision> moved(PlayerId player, Position from, Position to) {
        Optional<ZoneMap.Live> into = map().at(to);
        Optional<ZoneMap.Live> was = map().at(from);
        // Entering means the destination's zone id differs from the origin's. For example, outside
        // to zone a is entry, but a to a is not. Moving from zone a straight into zone b also
        // counts as entering b.
        boolean entering = into.isPresent()
                && !into.get().zone().id().equals(was.map(l -> l.zone().id()).orElse(""));
        // Bypassing players are neither stopped nor announced.
        if (!entering || bypasses(player)) return Optional.empty();

        ZoneMap.Live zone = into.get();
        // Only BLOCK stops movement; every other mode lets the player walk in.
        if (zone.now() == ZoneMode.BLOCK) {
            // Stop at the edge rather than walking in and being sent back.
            platform.players().stopMoving(player);
            refusedEntry(player, zone.zone(), "walk in", to);
            keptOut(player, zone.zone());
            // The deny carries no message because keptOut has already alerted the player.
            return Optional.of(new Decision.Deny(Optional.empty()));
        }

        if (zone.now() == ZoneMode.ANNOUNCE) {
            // ANNOUNCE only broadcasts; the move still goes ahead.
            entered(player, zone.zone());
        }
        return Optional.empty();
    }

    private Optional<Decision> teleported(Intent.Teleport teleport) {
        PlayerId player = teleport.player();
        // Our own teleport is how a zone is left — refusing it would trap the player.
        if (teleport.kind() == Intent.TeleportKind.SEASONS || bypasses(player)) return Optional.empty();

        // Unlike movement, a teleport is judged on its destination alone, wherever it starts.
        Optional<ZoneMap.Live> into = map().blocking(teleport.to());
        if (into.isEmpty()) return Optional.empty();

        // The kind's enum name is lowercased with the root locale, so the audit text does not
        // depend on the server's locale.
        String how = "teleport in by " + teleport.kind().name().toLowerCase(java.util.Locale.ROOT);
        refusedEntry(player, into.get().zone(), how, teleport.to());
        keptOut(player, into.get().zone());
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    private Optional<Decision> portal(PlayerId player, Position at) {
        Optional<ZoneMap.Live> into = map().blocking(at);
        if (into.isEmpty() || bypasses(player)) return Optional.empty();
        Zone zone = into.get().zone();
        refusedEntry(player, zone, "make a portal", at);
        // A refused portal gets its message inside the deny itself, naming the zone and when it
        // opens, rather than through an alert.
        return Optional.of(Decision.deny(message(
                "zone.portal", "name", zone.displayName(), "when", until(zone))));
    }

    /**
     * Pickups in a blocking zone are refused with no message and only an audit record; NO_BUILD
     * zones do not stop them.
     */
    private Optional<Decision> pickup(PlayerId player, Position item) {
        Optional<ZoneMap.Live> into = map().blocking(item);
        if (into.isEmpty() || bypasses(player)) return Optional.empty();
        audit.record(name(player), BLOCKED, into.get().zone().id(), "pick up", where(item));
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    private void refusedEntry(PlayerId player, Zone zone, String how, Position at) {
        audit.record(name(player), BLOCKED, zone.id(), how, where(at));
    }

    /**
     * Decides a change to the world: refused by BLOCK always, by NO_BUILD only when {@code builds}
     * ({@code false} marks the interactions NO_BUILD leaves alone). A bypassing player goes ahead,
     * and the going ahead is what is recorded.
     */
    private Optional<Decision> change(PlayerId player, Position at, String verb, String what,
                                      boolean builds) {
        Optional<ZoneMap.Live> found = map().at(at);
        if (found.isEmpty()) return Optional.empty();
        ZoneMap.Live live = found.get();
        // For example, NO_BUILD with builds false, such as opening a chest, is not refused, while
        // BLOCK refuses it anyway.
        boolean refused = live.now() == ZoneMode.BLOCK
                || (live.now() == ZoneMode.NO_BUILD && builds);
        if (!refused) return Optional.empty();

        Zone zone = live.zone();
        // The bypass check comes after the mode check, so only changes that would really be
        // refused leave a BYPASSED record.
        if (bypasses(player)) {
            audit.record(name(player), BYPASSED, zone.id(), verb + " " + what, where(at));
            return Optional.empty();
        }

        audit.record(name(player), BLOCKED, zone.id(), verb + " " + what, where(at));
        // BLOCK also says when the zone opens, while NO_BUILD names the zone only.
        Message why = live.now() == ZoneMode.BLOCK
                ? message("zone.edge", "name", zone.displayName(), "when", until(zone))
                : message("zone.no-build", "name", zone.displayName());
        return Optional.of(Decision.deny(why));
    }

    /** Tells a player why there is no going in: the zone's message if it has one, else the default. */
    private void keptOut(PlayerId player, Zone zone) {
        // The zone's own text is used as it stands, with no placeholders filled.
        Message bar = zone.message()
                .map(text -> new Message(text, java.util.Map.of()))
                .orElseGet(() -> message(
                        "zone.blocked", "name", zone.displayName(), "when", until(zone)));
        // Shown as an alert under a fixed title from the messages.
        platform.players().alert(player, message("zone.blocked-title"), bar);
    }

    /* The sweep */

    /**
     * Looks at the online players. The frontier border is tended for one player in every
     * {@link #SWEEP_SLICES} per sweep, and for everyone when the zone map has changed. The rest —
     * finding players inside a blocking zone, saving their last good spot, and entry messages —
     * is done only for the players in this sweep's slice, picked by their place in the online list.
     */
    void sweep() {
        // The counter picks the slice, so each player is due every tenth sweep, or every 500 ms at
        // one sweep per tick. For example, sweep 23 gives slice 3, and the players at list
        // positions 3, 13, 23 and so on are due.
        long slice = sweeps++ % SWEEP_SLICES;
        Set<PlayerId> online = new HashSet<>();
        int index = 0;
        ZoneMap zones = map();
        // Identity comparison with the map last swept, so any rebuild, even one with equal
        // content, refreshes every player's border once.
        boolean changed = zones != swept;
        swept = zones;
        // Read from the config on every sweep, so toggling the border applies without a restart.
        boolean border = config.get().config().zones().frontierBorder();
        for (PlayerRef ref : platform.players().online()) {
            PlayerId player = ref.id();
            online.add(player);

            boolean due = index++ % SWEEP_SLICES == slice;
            // Borders are updated before the sending and held checks, so a player being sent out
            // still has theirs kept current.
            if (due || changed) {
                borders.update(player, platform.players().position(player), zones, border, bypasses(player));
            }
            if (!due) continue;
            // Players mid-teleport or held skip everything below, including the save of their last
            // good spot.
            if (sending.contains(player) || held.test(player)) continue;

            Position at = platform.players().position(player);
            Optional<ZoneMap.Live> here = zones.at(at);
            // A bypassing player may stand in a blocking zone. Anyone else found there, however
            // they got in, is audited and sent out.
            if (here.isPresent() && here.get().now() == ZoneMode.BLOCK && !bypasses(player)) {
                // Found inside a blocking zone: send them out.
                refusedEntry(player, here.get().zone(), "found inside", at);
                sendOut(player, here.get().zone());
                continue;
            }

            // A player standing somewhere they may be is somewhere they may be sent back to.
            // Kept in memory only; it is written to the store when the player leaves or on stop().
            if (zones.blocking(at).isEmpty()) {
                // Only positions outside every blocking zone are saved, so sendOut gets a spot
                // that was clear when saved. A bypassing player inside a blocking zone keeps the
                // spot saved before they went in.
                lastValid.put(player, at);
            }

            if (here.isPresent() && here.get().now() == ZoneMode.ANNOUNCE) {
                entered(player, here.get().zone());
            } else {
                // Stepping outside lets the entry message be said again next time.
                announcedIn.remove(player);
            }
        }
        // Write each departing player's last good spot through before forgetting it.
        lastValid.forEach((player, at) -> {
            // Runs for every player no longer online, before the maps are trimmed, so a departure
            // between sweeps still reaches the store.
            if (!online.contains(player)) remember(player, at);
        });
        // Forget everything about players who have gone; they start fresh when they return.
        lastValid.keySet().retainAll(online);
        // announced, the per-day record, is not trimmed here, so a player who leaves and returns
        // still hears each region only once that day.
        announcedIn.keySet().retainAll(online);
        // Dropping departed players from sending also clears the mark of a teleport that never
        // completed.
        sending.retainAll(online);
        borders.retain(online);
    }

    /** Writes a player's last good spot through to the store, if it changed. */
    private void remember(PlayerId player, Position at) {
        // Only players with a stored record are written, and only when the stored spot differs
        // from this one.
        players.find(player)
                .filter(record -> !record.lastValid().equals(Optional.of(at)))
                .ifPresent(record -> players.put(record.withLastValid(Optional.of(at))));
    }

    /**
     * Teleports a player out of a blocking zone: back to their last good spot if it is still
     * outside every blocking zone, otherwise to the season's spawn. Nothing happens when there is
     * neither.
     */
    private void sendOut(PlayerId player, Zone zone) {
        ZoneMap zones = map();
        // The saved spot is checked against the current map, since a zone there may have locked or
        // changed since it was saved.
        Optional<Position> back = java.util.Optional.ofNullable(lastValid.get(player))
                .or(() -> players.find(player).flatMap(record -> record.lastValid()))
                .filter(at -> zones.blocking(at).isEmpty());

        // The spawn is only looked up when there is no usable spot. With neither, the player stays
        // where they are and is found again on a later due sweep.
        Optional<Position> destination = back.or(this::spawn);
        if (destination.isEmpty()) return;

        // Marked before teleporting, so the sweep and arrived() leave the player alone until the
        // teleport completes.
        sending.add(player);
        // The completion is handed to the global scheduler, so the maps below are touched there
        // rather than on whichever thread finishes the teleport.
        platform.players().teleportSafely(player, destination.get()).whenCompleteAsync((moved, failure) -> {
            sending.remove(player);
            // A failed or refused teleport only clears the mark, so the next due sweep tries
            // again.
            if (failure != null || !Boolean.TRUE.equals(moved)) return;
            if (back.isPresent()) {
                keptOut(player, zone);
            } else {
                // The spawn becomes the new last good spot, so the next send-out returns here if
                // it is still clear.
                lastValid.put(player, destination.get());
                platform.players().sendMessage(
                        player, message("zone.sent-to-spawn", "name", zone.displayName()));
            }
        }, platform.scheduler()::runGlobal);
    }

    /** Resends a player's border when they respawn. */
    @Override
    public void respawned(PlayerId player) {
        resendBorder(player);
    }

    /** Forgets and resends a player's frontier border. */
    private void resendBorder(PlayerId player) {
        // Forgetting the player before updating is what turns this into a full resend rather than
        // an update against what was shown.
        borders.forget(player);
        borders.update(player, platform.players().position(player), map(),
                config.get().config().zones().frontierBorder(), bypasses(player));
    }

    /** Checks where a player arrived in a new dimension, and sends them out of a blocking zone. */
    private void arrived(PlayerId player) {
        // Players already being sent out, held or bypassing are left alone before their position
        // is even read.
        if (sending.contains(player) || held.test(player) || bypasses(player)) return;
        Position at = platform.players().position(player);
        Optional<ZoneMap.Live> here = map().blocking(at);
        if (here.isPresent()) {
            refusedEntry(player, here.get().zone(), "arrive by portal", at);
            sendOut(player, here.get().zone());
        }
    }

    private Optional<Position> spawn() {
        // Empty with no season state, or when that season has no spawn.
        return state().flatMap(s -> seasonSpawn.apply(s.season()));
    }

    /** Sets the listener told when a player's entry into a zone is announced. */
    public void onEntered(java.util.function.BiConsumer<PlayerId, Zone> listener) {
        onEntered = listener;
    }

    /**
     * Starts as a no-op, so entered() can always call it.
     */
    private java.util.function.BiConsumer<PlayerId, Zone> onEntered = (player, zone) -> {};

    /**
     * Two gates keep this quiet: once per stay in a region, and once per day per player and
     * region.
     */
    private void entered(PlayerId player, Zone zone) {
        // Once per region while the player stays in it.
        if (zone.region().equals(announcedIn.put(player, zone.region()))) return;

        // And at most once a day per player and region.
        java.time.LocalDate today = java.time.LocalDate.now(clock.withZone(java.time.ZoneId.systemDefault()));
        // Today is the clock's date in the system zone; for each player, each region keeps the
        // last day it was announced.
        Map<String, java.time.LocalDate> seen = announced.computeIfAbsent(player, id -> new HashMap<>());
        // For example, a player announced today who leaves and walks back in passes the first
        // gate, because announcedIn was cleared, but stops here until tomorrow.
        if (today.equals(seen.get(zone.region()))) return;
        seen.put(zone.region(), today);
        String who = name(player);
        // The "opens" phrase is built once and shared by the broadcast and the Discord post.
        String when = opens(zone);
        announcer.broadcast("zone.announce", "player", who, "name", zone.displayName(), "when", when);
        // The listener runs after the broadcast and before the optional Discord post, whether or
        // not Discord is enabled.
        onEntered.accept(player, zone);
        if (config.get().config().zones().announceToDiscord()) {
            announcer.discord("zone.announce-discord",
                    "player", who, "name", zone.displayName(), "when", when);
        }
    }

    /* Unlock conditions */

    /**
     * Runs the countdowns and unlock conditions once a second. A countdown that has reached zero
     * is committed first, one per check. During the frontier, a homecoming whose condition came
     * true outranks the zones; otherwise each locked zone whose condition came true opens its whole
     * region at once. The countdown bars are refreshed each time, and taken down when no season is
     * playing.
     */
    void checkConditions() {
        Optional<SeasonState> current = state();
        // With no playing season every bar is taken down and nothing is judged.
        if (current.isEmpty() || !playing(current.get())) {
            bars.show(List.of(), clock.instant());
            return;
        }
        SeasonState s = current.get();
        Instant now = clock.instant();

        for (Map.Entry<String, ZoneState.Countdown> countdown : s.zones().countdowns().entrySet()) {
            // A countdown is due once now is at or past its end. Only the first one found is
            // committed, and the rest wait for the next second's check.
            if (!now.isBefore(countdown.getValue().at())) {
                countedDown(countdown.getKey());
                // The state is read again because countedDown changed it, so the committed
                // countdown no longer gets a bar.
                bars.show(state().map(this::commandCountdowns).orElse(List.of()), now);
                return;
            }
        }

        // Conditions are only judged during the frontier, and only with the season's config.
        if (!frontier(s)) {
            // Outside the frontier only command countdowns have bars, and no condition is judged.
            bars.show(commandCountdowns(s), now);
            return;
        }
        Optional<SeasonFile> file = config.get().season(s.season());
        if (file.isEmpty()) {
            bars.show(commandCountdowns(s), now);
            return;
        }
        UnlockCondition.Facts facts = facts(s);

        // Returns right after the homecoming, which moves every zone to its after-unlock mode, so
        // no zone met this same second is opened one by one.
        if (file.get().homecoming().met(facts)) {
            homecoming("Seasons");
            bars.show(state().map(this::commandCountdowns).orElse(List.of()), now);
            return;
        }

        Map<String, Zone> all = file.get().zones();
        Set<String> opened = new HashSet<>();
        for (Zone zone : all.values()) {
            // Zones with any recorded state, whether opened or locked by command, are never opened
            // by their condition.
            if (s.zones().unlocked().containsKey(zone.id())) continue;
            if (!zone.lockedUntil().met(facts)) continue;
            // Once per region, whichever of its zones is checked first: the whole region opens.
            if (!opened.add(zone.region())) continue;
            for (Zone each : all.values()) {
                // Siblings with a recorded state are skipped too, so a zone locked by command
                // stays locked when its region opens.
                if (each.region().equals(zone.region())
                        && !s.zones().unlocked().containsKey(each.id())) {
                    // Each call updates the season state through the service, while s stays the
                    // snapshot read at the start of this check.
                    setUnlocked(each, true);
                    log.record("Seasons", "zone-unlock", each.id(), "ok", "its condition came true");
                    LOG.info("Zone {} unlocked: its condition came true", each.id());
                }
            }
            // One announcement per region, named after the zone whose condition was found met
            // first.
            announceOpened(zone);
        }

        // pending() gets the same facts the conditions were judged on.
        bars.show(pending(s, file.get(), facts), now);
    }

    /**
     * The bars to show: the countdowns started by command, plus the conditions due within the
     * config's bar window (none while that is zero), never twice for the same target.
     */
    private List<CountdownBars.Pending> pending(SeasonState s, SeasonFile file, UnlockCondition.Facts facts) {
        // Starts from the command countdowns; the returned list can be appended to.
        List<CountdownBars.Pending> pending = commandCountdowns(s);
        Duration window = config.get().config().zones().countdownBar();
        if (window.isZero()) return pending;

        // Targets with a command countdown are marked shown, so a condition never adds a second
        // bar for them.
        Set<String> shown = new HashSet<>(s.zones().countdowns().keySet());
        java.util.function.BiConsumer<String, UnlockCondition> due = (target, condition) -> {
            if (shown.contains(target)) return;
            Optional<UnlockCondition.Due> when = condition.due(facts);
            // Skipped when the condition has no due time or falls due after now plus the window.
            // For example, with a 10-minute window at 12:00, a condition due at 12:08 shows, but
            // one due at 12:15 does not.
            if (when.isEmpty() || when.get().at().isAfter(facts.now().plus(window))) return;

            // The bar starts at the later of the condition's own start and the window's start.
            Instant windowStart = when.get().at().minus(window);
            // For example, due at 12:08 with a 10-minute window gives a window start of 11:58. A
            // condition begun at 12:00 starts its bar at 12:00, and one begun at 11:30 starts it
            // at 11:58.
            Instant from = when.get().from()
                    .filter(f -> f.isAfter(windowStart))
                    .orElse(windowStart);
            shown.add(target);
            pending.add(new CountdownBars.Pending(target, from, when.get().at(), barText(target)));
        };
        // Homecoming goes first, so it claims its bar before any zone can.
        due.accept("homecoming", file.homecoming());
        for (Zone zone : file.zones().values()) {
            if (!s.zones().unlocked().containsKey(zone.id())) {
                // Zone bars are keyed by region, so several locked zones of one region make a
                // single bar, taken from the first of them that is due.
                due.accept(zone.region(), zone.lockedUntil());
            }
        }
        return pending;
    }

    /** The display name already resolved into a bar's strings, so rendering never touches the config. */
    private CountdownBars.BarText barText(String target) {
        // "homecoming" is matched before any zone or region lookup, so a zone target of that name
        // is always shown as the homecoming.
        if (target.equals("homecoming")) {
            return new CountdownBars.BarText() {
                @Override
                public Message with(String left) {
                    return message("homecoming.bar", "time", left);
                }

                @Override
                public Message subtitle() {
                    return message("homecoming.coming");
                }
            };
        }
        // The name is looked up once and captured, so the bar keeps it if the map changes. The
        // message wording is still read from the config each time the bar is drawn.
        String name = displayName(target);
        return new CountdownBars.BarText() {
            @Override
            public Message with(String left) {
                return message("zone.countdown.bar", "name", name, "time", left);
            }

            @Override
            public Message subtitle() {
                return message("zone.countdown.subtitle", "name", name);
            }
        };
    }

    /** What to call a countdown target: the matching zone's name, or the target with dashes as spaces. */
    private String displayName(String target) {
        // Searches only the zones in force, in map order, taking the first zone whose region or id
        // matches. For example, "north-gate" with no match shows as "north gate".
        return map().zones().stream()
                .map(ZoneMap.Live::zone)
                .filter(z -> z.region().equals(target) || z.id().equals(target))
                .findFirst()
                .map(Zone::displayName)
                .orElseGet(() -> target.replace('-', ' '));
    }

    /** One bar for each countdown recorded in the season state. */
    private List<CountdownBars.Pending> commandCountdowns(SeasonState s) {
        List<CountdownBars.Pending> pending = new ArrayList<>();
        // Each bar keeps the countdown's own start and end, so its progress reflects when the
        // command was given.
        s.zones().countdowns().forEach((target, countdown) ->
                pending.add(new CountdownBars.Pending(target, countdown.from(), countdown.at(),
                        barText(target))));
        return pending;
    }

    /**
     * A countdown has reached zero: drop it and commit the thing it was counting down to — the
     * homecoming, or unlocking the target, celebrated once saved.
     */
    private void countedDown(String target) {
        // Requires a bound service and throws otherwise.
        SeasonService service = Objects.requireNonNull(seasons, "not bound");
        // The countdown is removed before the commit, so the next check does not fire it again
        // even when the commit changes nothing.
        service.updateZones(z -> z.withoutCountdown(target));
        if (target.equals("homecoming")) {
            homecoming("Seasons");
        } else {
            // set() resolves the target as a group first, then as a zone id; any result but DONE
            // brings no celebration.
            Switch changed = set(target, true, "Seasons");
            if (changed == Switch.DONE) {
                String name = displayName(target);
                // The celebration waits for the save, and uses the name resolved before it.
                service.afterSave(() -> {
                    Message title = message("zone.countdown.go-title", "name", name);
                    Message subtitle = message("zone.countdown.go-subtitle", "name", name);
                    for (PlayerRef player : platform.players().online()) {
                        platform.players().celebrate(player.id(), title, subtitle);
                    }
                });
            }
        }
    }

    /** What a countdown start came to. */
    public enum CountdownStart { STARTED, RUNNING, ALREADY, UNKNOWN, NOT_LIVE, REFUSED }

    /**
     * Starts a countdown toward unlocking {@code target}: a zone id, a group, or
     * {@code homecoming} (only during the frontier). The countdown is kept in the season state,
     * and its start is announced.
     */
    public CountdownStart startCountdown(String target, Duration length, String actor) {
        SeasonService service = Objects.requireNonNull(seasons, "not bound");
        Optional<SeasonState> current = state();
        // Refused outright outside the Active and Countdown phases.
        if (current.isEmpty() || !playing(current.get())) return CountdownStart.REFUSED;
        SeasonState s = current.get();

        // A second start for the same target reports RUNNING and leaves the first countdown as it
        // is.
        if (s.zones().countdowns().containsKey(target)) return CountdownStart.RUNNING;

        String name;
        if (target.equals("homecoming")) {
            if (!frontier(s)) return CountdownStart.REFUSED;
            // A null name marks the homecoming branch for the announcements below.
            name = null;
        } else {
            // The target may match a zone id or a group name, among zones in force only.
            List<ZoneMap.Live> live = map().zones().stream()
                    .filter(z -> z.zone().id().equals(target)
                            || z.zone().group().equals(Optional.of(target)))
                    .toList();
            if (live.isEmpty()) {
                // Known to the season being edited, but not in force now.
                return editingZone(target).isPresent() ? CountdownStart.NOT_LIVE : CountdownStart.UNKNOWN;
            }
            // ALREADY only when every match is open, so one locked zone in a group is enough to
            // start.
            if (live.stream().noneMatch(ZoneMap.Live::locked)) return CountdownStart.ALREADY;
            // The first match names the announcement; for a group that is the first of its zones
            // in map order.
            name = live.getFirst().zone().displayName();
        }

        Instant now = clock.instant();
        // Stored with its start so the bar can show the full length. For example, 5 minutes
        // started at 12:00 ends at 12:05, and the first check at or after 12:05 commits it.
        service.updateZones(z -> z.withCountdown(target, new ZoneState.Countdown(now, now.plus(length))));
        log.record(actor, "unlock-countdown", target, "ok", Durations.format(length));
        LOG.info("Countdown to unlocking {} started by {}: {}", target, actor, length);

        // The length is phrased with the current messages and shared by both announcements.
        String when = HumanTime.duration(config.get().messages(), length);
        if (name == null) {
            announcer.broadcast("homecoming.countdown", "when", when);
            announcer.discord("homecoming.countdown-discord", "when", when);
            // The before-homecoming hook runs only for a homecoming countdown.
            beforeHomecoming.run();
        } else {
            announcer.broadcast("zone.countdown.started", "name", name, "when", when);
            announcer.discord("zone.countdown.started-discord", "name", name, "when", when);
        }
        return CountdownStart.STARTED;
    }

    /** Stops a running countdown; false when {@code target} had none to stop. */
    public boolean cancelCountdown(String target, String actor) {
        SeasonService service = Objects.requireNonNull(seasons, "not bound");
        // With no state at all, there is no countdown to stop.
        if (state().map(s -> !s.zones().countdowns().containsKey(target)).orElse(true)) return false;

        service.updateZones(z -> z.withoutCountdown(target));
        log.record(actor, "unlock-countdown", target, "stopped", "");
        LOG.info("Countdown to unlocking {} stopped by {}", target, actor);
        if (target.equals("homecoming")) {
            announcer.broadcast("homecoming.countdown-stopped");
        } else {
            // displayName falls back to the target with dashes as spaces when no zone in force
            // matches.
            announcer.broadcast("zone.countdown.stopped", "name", displayName(target));
        }
        return true;
    }

    /** The running countdowns and the time left on each, in target order. */
    public Map<String, Duration> countdowns() {
        Instant now = clock.instant();
        // TreeMap orders by target. A countdown already past due shows a negative duration until
        // the next check commits it.
        Map<String, Duration> left = new TreeMap<>();
        state().ifPresent(s -> s.zones().countdowns().forEach((target, c) ->
                left.put(target, Duration.between(now, c.at()))));
        return left;
    }

    /** The facts a condition is judged against, from what the season state records. */
    private UnlockCondition.Facts facts(SeasonState s) {
        // The homecoming enters only as whether it has happened, and the End only as how many
        // players reached it.
        return new UnlockCondition.Facts(
                clock.instant(),
                s.launchedAt(),
                s.homecomingAt().isPresent(),
                s.zones().dragonKilled(),
                s.zones().dragonKilledAt(),
                s.zones().reachedEnd().size());
    }

    /**
     * The homecoming: every zone goes to its {@code after_unlock} mode at once, and the caller's
     * name goes in the audit record. The celebration waits until the change is saved.
     */
    public Transition homecoming(String actor) {
        SeasonService service = Objects.requireNonNull(seasons, "not bound");
        Transition transition = service.homecoming();
        // Only a change is logged and celebrated; any other result is handed back without logging.
        if (transition instanceof Transition.Changed) {
            LOG.info("Homecoming, {}: every zone is now in its after-unlock mode",
                    actor.equals("Seasons") ? "as its condition came true" : "by " + actor);
            // orElse(0) records season 0 when there is no state.
            log.record(actor, "homecoming", "season " + state().map(SeasonState::season).orElse(0),
                    "ok", "every zone to its after-unlock mode");
            // Both run only once the change is saved, the celebration before the listener.
            service.afterSave(() -> {
                celebrate();
                onHomecoming.run();
            });
        }
        return transition;
    }

    /** Sets the listener run after a homecoming is saved. */
    public void onHomecoming(Runnable listener) {
        onHomecoming = listener;
    }

    private Runnable onHomecoming = () -> {};

    /* What is coming */

    /** Everything that is coming and when, soonest first. Empty when there is no season state. */
    public List<Upcoming.Moment> upcoming() {
        Optional<SeasonState> current = state();
        if (current.isEmpty()) return List.of();
        SeasonState s = current.get();
        // Built from the state, the season's file if any, the config, the zones in force and the
        // current facts, then sorted soonest first.
        return Upcoming.soonestFirst(Upcoming.of(
                s,
                config.get().season(s.season()),
                config.get().config(),
                map().zones(),
                facts(s)));
    }

    /** The upcoming moments as message lines; zone moments only when {@code zones} is true. */
    public List<Message> nextLines(boolean zones) {
        List<Message> lines = new ArrayList<>();
        for (Upcoming.Moment moment : upcoming()) {
            if (moment.kind() == Upcoming.Kind.ZONE && !zones) continue;
            lines.add(say(moment));
        }
        return lines;
    }

    /** One moment, worded. */
    public Message say(Upcoming.Moment moment) {
        Messages messages = config.get().messages();
        // The key is built from the moment's kind and when, e.g. "coming.zone.date".
        String key = "coming." + moment.kind().name().toLowerCase(Locale.ROOT)
                + "." + moment.when().name().toLowerCase(Locale.ROOT).replace('_', '-');
        // time is the wall-clock time in the system zone and left is the time from now; both are
        // empty for moments without a time.
        String time = moment.at().map(at -> HumanTime.time(at.atZone(java.time.ZoneId.systemDefault())))
                .orElse("");
        String left = moment.at().map(at -> HumanTime.clock(Duration.between(clock.instant(), at)))
                .orElse("");
        // A zero wait becomes an empty string, the same as no wait, which the dragon wording check
        // below relies on.
        String after = moment.after().map(d -> d.isZero() ? "" : HumanTime.duration(messages, d)).orElse("");
        // A dragon moment with no wait after the kill gets its own wording.
        if (moment.when() == Upcoming.When.DRAGON && after.isEmpty()) key += "-now";
        // players carries the moment's player count for the keys that use it.
        return messages.get(key,
                "name", moment.name(), "time", time, "left", left, "after", after,
                "players", Integer.toString(moment.players()));
    }

    private void celebrate() {
        Message title = message("homecoming.title");
        Message subtitle = message("homecoming.subtitle");
        for (PlayerRef player : platform.players().online()) {
            platform.players().celebrate(player.id(), title, subtitle);
        }
        // Fireworks at the season's spawn.
        spawn().ifPresent(at -> platform.players().fireworks(at));
        // The server and Discord are told after the per-player celebration and the fireworks.
        announcer.broadcast("homecoming.broadcast");
        announcer.discord("homecoming.discord");
    }

    /* Switches — what the staff commands change */

    /** What a switch came to. */
    public enum Switch { DONE, ALREADY, UNKNOWN, NOT_LIVE }

    /**
     * Locks or unlocks the zone with {@code id} — or every zone of the group called {@code id}.
     * Any countdown toward the same target is dropped with it, or the next check would re-open
     * what was just closed.
     */
    public Switch set(String id, boolean open, String actor) {
        // Groups are tried first, so an id naming both a group and a zone acts on the group.
        List<ZoneMap.Live> grouped = map().zones().stream()
                .filter(z -> z.zone().group().equals(Optional.of(id)))
                .toList();
        if (!grouped.isEmpty()) return setGroup(id, grouped, open, actor);

        Optional<ZoneMap.Live> live = map().find(id);
        if (live.isEmpty()) {
            // Known to the season being edited, but not in force now.
            return editingZone(id).isPresent() ? Switch.NOT_LIVE : Switch.UNKNOWN;
        }
        // For example, opening a zone that is already unlocked has locked false and open true;
        // they differ, so ALREADY.
        if (live.get().locked() != open) return Switch.ALREADY;

        dropCountdown(id);
        // An explicit recorded state outranks both the frontier default in locked() and the zone's
        // own condition in checkConditions.
        setUnlocked(live.get().zone(), open);
        log.record(actor, open ? "zone-unlock" : "zone-lock", id, "ok", "by command");
        LOG.info("Zone {} {} by {}", id, open ? "unlocked" : "locked again", actor);
        // Locking again is not announced.
        if (open) announceOpened(live.get().zone());
        return Switch.DONE;
    }

    private Switch setGroup(String group, List<ZoneMap.Live> zones, boolean open, String actor) {
        // Picks the zones not yet in the requested state. For example, opening a group with zone a
        // locked and zone b open changes only a.
        List<ZoneMap.Live> changing = zones.stream().filter(z -> z.locked() == open).toList();
        if (changing.isEmpty()) return Switch.ALREADY;

        // Only a countdown keyed by the group name is dropped; countdowns on single zones of the
        // group stay.
        dropCountdown(group);
        for (ZoneMap.Live zone : changing) {
            setUnlocked(zone.zone(), open);
            log.record(actor, open ? "zone-unlock" : "zone-lock", zone.zone().id(), "ok", "group " + group);
        }
        LOG.info("Zones of group {} {} by {}", group, open ? "unlocked" : "locked again", actor);
        // One announcement for the group, not one per zone.
        if (open) announceOpened(changing.getFirst().zone());
        return Switch.DONE;
    }

    /** The mode a group or zone is in right now — a group answers with its first zone's mode. */
    public ZoneMode nowIn(String id) {
        // The first zone in map order that belongs to this group answers; failing that, the id is
        // taken as a zone id.
        return map().zones().stream()
                .filter(z -> z.zone().group().equals(Optional.of(id)))
                .findFirst()
                .map(ZoneMap.Live::now)
                .orElseGet(() -> now(id));
    }

    /**
     * The zone {@code id} in the config of the season being edited, so the switch commands can
     * tell "not in force" from "does not exist". Empty while nothing is being edited.
     */
    public Optional<Zone> editingZone(String id) {
        OptionalInt season = editingSeason();
        if (season.isEmpty()) return Optional.empty();
        // An exact id lookup in the editing season's file, whether or not that season is playing.
        return config.get().season(season.getAsInt())
                .flatMap(file -> Optional.ofNullable(file.zones().get(id)));
    }

    /** Ends a target's countdown when it is set by hand — the command wins outright. */
    private void dropCountdown(String target) {
        // No write when nothing is counting down, so a switch without a countdown makes one state
        // update, not two.
        if (state().map(s -> s.zones().countdowns().containsKey(target)).orElse(false)) {
            Objects.requireNonNull(seasons, "not bound").updateZones(z -> z.withoutCountdown(target));
        }
    }

    /**
     * Every lock and unlock goes through here, recording the zone's state in the season service
     * under its id.
     */
    private void setUnlocked(Zone zone, boolean open) {
        Objects.requireNonNull(seasons, "not bound").updateZones(z -> z.with(zone.id(), open));
    }

    private void announceOpened(Zone zone) {
        announcer.broadcast("zone.opened", "name", zone.displayName());
        announcer.discord("zone.opened-discord", "name", zone.displayName());
    }

    /* Milestones */

    @Override
    public void advancementDone(PlayerId player, String advancement, String title) {
        // Zone unlocks do not read advancements.
    }

    @Override
    public void enteredDimension(PlayerId player, String dimension) {
        // Resent on every dimension change, before the blocking check.
        resendBorder(player);
        // Arriving by portal is a world change, not movement, so it is checked here.
        arrived(player);

        // Arriving in the End is reaching it; each player is recorded once.
        if (dimension.equals(THE_END) && seasons != null) {
            Optional<SeasonState> current = state();
            // Written only while a season is playing, and only for a player's first arrival.
            if (current.isPresent() && playing(current.get()) && !current.get().zones().reachedEnd().contains(player)) {
                seasons.updateZones(z -> z.withReachedEnd(player));
            }
        }
    }

    @Override
    public void dragonKilled() {
        Optional<SeasonState> current = state();
        // Ignored before bind() and outside play.
        if (seasons == null || current.isEmpty() || !playing(current.get())) return;
        if (current.get().zones().dragonKilled()) return; // only the first kill counts

        // The kill time comes from the clock and feeds the conditions that wait a set time after
        // the kill.
        Instant at = clock.instant();
        seasons.updateZones(z -> z.withDragonKilled(at));
        // Unlock conditions are judged on the next check; the homecoming countdown is announced now.
        homecomingAfterDragon();
    }

    /**
     * During the frontier, announces the homecoming countdown a dragon kill starts, if the
     * season's homecoming condition now has a due time.
     */
    private void homecomingAfterDragon() {
        Optional<SeasonState> current = state();
        // Only during the frontier; after it, a kill announces nothing.
        if (current.isEmpty() || !frontier(current.get())) return;

        Optional<SeasonFile> file = config.get().season(current.get().season());
        if (file.isEmpty()) return;
        UnlockCondition.Facts facts = facts(current.get());
        Optional<UnlockCondition.Due> due = file.get().homecoming().due(facts);
        if (due.isEmpty()) return; // the homecoming condition has no due time
        // The time left until it is due, rounded up to whole seconds.
        long millis = java.time.Duration.between(facts.now(), due.get().at()).toMillis();
        // For example, 61,001 ms left rounds up to 62 seconds, so the announcement never claims
        // less time than remains.
        String when = HumanTime.duration(config.get().messages(),
                java.time.Duration.ofSeconds((millis + 999) / 1000));
        announcer.broadcast("homecoming.countdown", "when", when);
        announcer.discord("homecoming.countdown-discord", "when", when);
        // Players holding seasons.admin.season also get a hint carrying the same time.
        announcer.admins("seasons.admin.season", "homecoming.skip-hint", "when", when);

        // The same hook that a homecoming countdown started by command runs.
        beforeHomecoming.run();
    }

    /** Sets what runs when a homecoming countdown starts. */
    public void bindBeforeHomecoming(Runnable next) {
        beforeHomecoming = next;
    }

    private Runnable beforeHomecoming = () -> {};

    /* When a zone opens, phrased for humans */

    /** When a zone stops refusing players, as an "until" phrase. */
    public String until(Zone zone) {
        return when(zone, "zone.until.");
    }

    /** When a zone opens, as an "opens" phrase. */
    public String opens(Zone zone) {
        return when(zone, "zone.opens.");
    }

    /** A condition, in the same words a zone's opening is described with. */
    public String describe(UnlockCondition condition) {
        return when(condition, "zone.opens.");
    }

    private String when(Zone zone, String prefix) {
        return when(zone.lockedUntil(), prefix);
    }

    private String when(UnlockCondition condition, String prefix) {
        Messages messages = config.get().messages();
        // Facts exist only when there is a state; without one, a dragon condition has no date.
        Optional<UnlockCondition.Facts> facts = state().map(this::facts);
        Optional<ZonedDateTime> date = switch (condition) {
            // After counts from the launch time, so before launch it has no date.
            case UnlockCondition.After after -> state()
                    .flatMap(SeasonState::launchedAt)
                    .map(at -> at.plus(after.after()).atZone(java.time.ZoneId.systemDefault()));
            // A dragon condition has a date only once its due time is known from the facts, as
            // after a kill.
            case UnlockCondition.DragonKilled dragon ->
                    facts.flatMap(dragon::due).map(due -> due.at().atZone(java.time.ZoneId.systemDefault()));
            // Every other condition supplies its own first date, if it has one.
            default -> condition.firstDate();
        };
        return switch (condition) {
            case UnlockCondition.Homecoming h -> messages.text(prefix + "homecoming");
            case UnlockCondition.Manual m -> messages.text(prefix + "manual");
            // For example, a dragon condition with no wait and no kill yet reads with the "dragon"
            // key, and one with a 30-minute wait uses "dragon-after" with the wait phrased.
            case UnlockCondition.DragonKilled dragon when date.isEmpty() -> dragon.after().isZero()
                    ? messages.text(prefix + "dragon")
                    : messages.text(prefix + "dragon-after",
                            "after", HumanTime.duration(messages, dragon.after()));
            // A condition with a date reads as that time; without one it falls back to the "later"
            // key.
            default -> date
                    .map(d -> messages.text(prefix + "date", "time", HumanTime.time(d)))
                    .orElseGet(() -> messages.text(prefix + "later"));
        };
    }

    /* Plumbing */

    private boolean bypasses(PlayerId player) {
        // Asked of the platform on every call, so a permission change takes effect at once.
        return platform.permissions().has(player, BYPASS);
    }

    /** The type of the block at {@code at}. */
    private String block(Position at) {
        // Reads the world, so decide() looks up the block type even for intents that turn out not
        // to be refused.
        return platform.world().block(at).type();
    }

    private String name(PlayerId player) {
        // Falls back to the id's string form when the platform knows no name.
        return platform.players().knownName(player).orElseGet(player::toString);
    }

    private static String where(Position at) {
        // Whole-block coordinates, comma separated, as the location text in audit records.
        return at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
    }

    private static String path(String id) {
        // Strips everything up to the first colon; an id without one is returned whole.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    private Message message(String key, String... placeholders) {
        // Reads the current messages on each call, so a reloaded config's wording is used at once.
        return config.get().messages().get(key, placeholders);
    }
}
