/*
 * Runs the season picker from opening to acceptance: players pin candidate spots, rounds of voting
 * are opened and counted, previews of spots are rendered, and the winning spot is handed to the
 * seasons service through the Accepting hooks. Each command reads the current PickerState, builds
 * a changed copy through its with-methods, and passes it to save, which swaps it in at once and
 * writes it to disk in the background. A change is then recorded in the audit log, often
 * announced, and signalled through the event consumer and the registered listeners. start must run
 * before anything else: it loads the saved state, starts the survey and previews runners, and
 * begins a once-a-second tick that closes timed rounds and queues previews at the configured
 * prepare time. The map, its patches and the survey are cached here and dropped whenever the
 * survey lands, the config reloads or a new picker opens.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.api.PickerSurvey;
import com.syletia.seasons.api.PickerVerdict;
import com.syletia.seasons.api.PickerView;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.PickerLayer;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.zone.ZoneShape;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The season picker, operated.
 *
 * <p>
 * The state lives in {@link PickerState}, the counting in {@link Tally}, the map in
 * {@link PickerMap}. Here the picker is opened and closed, spots are pinned, rounds are run,
 * previews are queued, and the result is handed to the seasons service.
 *
 * <p>
 * Every change is saved through one {@link SerialWriter} and recorded in the {@link AuditLog}.
 */
public final class PickerService {

    /**
     * One shared logger for load failures and failing listeners.
     */
    private static final Logger LOG = SeasonsLog.get();

    /** The permission to pin ({@code seasons.picker}). */
    public static final String PERMISSION_PICK = "seasons.picker";

    /** The permission to run, adjust and accept ({@code seasons.picker.moderate}). */
    public static final String PERMISSION_MODERATE = "seasons.picker.moderate";

    // ── content limits ───────────────────────────────────────────────────────

    /** The longest a pin name may be. */
    static final int NAME_LENGTH = 32;

    /** The shortest time between two pins from one player. */
    static final Duration PIN_EVERY = Duration.ofSeconds(5);

    /** The shortest time between two ballots from one player. */
    static final Duration VOTE_EVERY = Duration.ofSeconds(2);

    /** The size, in blocks, of one coloured patch of the map. */
    static final int PATCH = 512;

    /**
     * Collaborators handed in once; none of them is replaced after construction.
     */
    private final Platform platform;
    private final ConfigHolder config;
    private final SerialWriter writer;
    private final Clock clock;
    private final AuditLog audit;
    private final Announcer announcer;
    private final PlayerStore players;
    private final Roster roster;
    /**
     * Supplies the current season, if there is one; the picker always works on the season after
     * it, or on season 1 when there is none.
     */
    private final Supplier<Optional<SeasonState>> season;
    /**
     * Scrubs the world seed out of any text before it is shown, kept or announced.
     */
    private final SeedSecret seed;

    /**
     * Surveys the world for biomes and strongholds; its result feeds the map, the verdicts and the
     * suggestions.
     */
    private final Survey survey;
    private final Previews previews;
    /**
     * picker.json under the data folder, where every saved state is written.
     */
    private final Path file;
    /**
     * Receives the typed seasons events raised by each change.
     */
    private final Consumer<SeasonsEvent> events;

    /**
     * The hooks back into the seasons service, which does the work of accepting a result.
     */
    public interface Accepting {

        /** Record this spot as a spawn candidate under this name. */
        void candidate(CommandSource source, String candidate, Position spawn);

        /** Use this candidate as the new season's spawn. */
        void spawn(CommandSource source, String candidate);

        /** Apply this zone to the new season. */
        void zone(CommandSource source, String zone);

        /** What this season's world was drawn on, so a go-live can say when it has changed. */
        void generatedOn(int season, String version);
    }

    /** The hooks the service is handed once the seasons service exists. */
    private @Nullable Accepting accepting;

    /** The outcome of a command: whether it went through, what to say, and a new pin's id. */
    public record Reply(boolean ok, Message message, Optional<String> id) {
        /**
         * A successful outcome with no pin id; pin alone builds a Reply that carries the new id.
         */
        static Reply done(Message m) {
            return new Reply(true, m, Optional.empty());
        }

        /**
         * A refused outcome: ok is false and nothing was changed or saved.
         */
        static Reply refused(Message m) {
            return new Reply(false, m, Optional.empty());
        }
    }

    /**
     * The whole picker, null until start loads one or open or a suggestion creates one. Each
     * change replaces it with a new state through save, and most commands read it once into a
     * local so a single command sees one state throughout.
     */
    private @Nullable PickerState state;
    /**
     * Called by fire after each change; a listener that throws is logged and the rest still run.
     */
    private final List<Runnable> changed = new ArrayList<>();

    /**
     * When each player last pinned, keyed by the UUID of the voter (their main character), so
     * linked characters share one limit. Kept only in memory, so a restart resets it.
     */
    private final Map<UUID, Instant> lastPin = new ConcurrentHashMap<>();
    /**
     * The same for ballots, with the shorter VOTE_EVERY gap.
     */
    private final Map<UUID, Instant> lastVote = new ConcurrentHashMap<>();

    /**
     * Volatile because it may be set from one thread and read on another; empty means
     * announcements carry no link.
     */
    private volatile Optional<String> dashboard = Optional.empty();

    /**
     * The once-a-second tick task, set by start and cancelled and cleared by stop.
     */
    private @Nullable ScheduledTask ticker;

    /**
     * The map built by map(), reused until something it depends on changes; null means build it
     * again on next use.
     */
    private @Nullable PickerMap cachedMap;
    /**
     * The coloured patches of the map as views; an empty list means they are rebuilt on the next
     * view call.
     */
    private List<PickerView.Patch> cachedPatches = List.of();

    /** The day the prepare time was last acted on, so it is done once a day. */
    private Optional<LocalDate> preparedOn = Optional.empty();

    /** The pin the presenter is focused on, or none — the view it looks at lives in {@link #presenterView}. */
    private Optional<String> focus = Optional.empty();

    /** How the presenter sees the map: {@code flat} or {@code perspective}. */
    private String presenterView = "flat";

    public PickerService(
            Platform platform,
            ConfigHolder config,
            SerialWriter writer,
            Clock clock,
            AuditLog audit,
            Announcer announcer,
            PlayerStore players,
            Roster roster,
            Supplier<Optional<SeasonState>> season,
            SeedSecret seed,
            Path data,
            Consumer<SeasonsEvent> events) {
        // Only keeps its arguments and makes the survey and previews runners; nothing is read or
        // started until start.
        this.platform = platform;
        this.config = config;
        this.writer = writer;
        this.clock = clock;
        this.audit = audit;
        this.announcer = announcer;
        this.players = players;
        this.roster = roster;
        this.season = season;
        this.seed = seed;
        this.file = data.resolve("picker.json");
        this.events = events;
        // The config is read at the moment of use, not here, so a reload takes effect.
        this.survey = new Survey(platform, data.resolve("picker-map.json"), writer, clock);
        this.previews = new Previews(platform, data.resolve("previews.json"), writer);
    }

    /** Connect the service to the seasons service once it exists. */
    public void bindAccepting(Accepting hooks) {
        // Until this is called accept answers as if no picker were open.
        this.accepting = hooks;
    }

    /** Remember that {@code listener} wants to know the picker has changed. */
    public void onChanged(Runnable listener) {
        // Listeners are only added, never removed.
        changed.add(listener);
    }

    /** Set the dashboard's address, without a trailing slash, for Discord announcements. */
    public void dashboard(Optional<String> address) {
        // Only a single trailing slash is dropped, so links built as address plus "/pick" do not
        // get a double slash; an address with two trailing slashes keeps one.
        this.dashboard = address.map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    }

    /** The previews. */
    public Previews previews() {
        return previews;
    }

    /** The survey. */
    public Survey survey() {
        return survey;
    }

    /** The seed secrecy on its own. */
    public SeedSecret seed() {
        return seed;
    }

    /**
     * Read afresh on every call so a reloaded config is used at once.
     */
    private Messages messages() {
        return config.get().messages();
    }

    /**
     * Also read afresh each time, for the same reason.
     */
    private SeasonsConfig.Picker settings() {
        return config.get().config().picker();
    }

    // ── load, save, ticking ──────────────────────────────────────────────────

    /** Read the picker back, start the survey and the previews, and start ticking. */
    public void start() {
        // A missing file simply leaves the state null, so the picker starts with nothing open.
        if (Files.exists(file)) {
            try {
                // Any read or parse error, including a malformed JSON shape, is caught below and
                // leaves the state null rather than stopping the start.
                state = PickerState.fromJson(
                        JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                LOG.error("Can't read {}; the season picker starts closed: {}", file, e.getMessage());
            }
        }
        // The survey and the previews load their own files before the previews are bound and
        // started, so their remembered work is in place.
        survey.load();
        previews.load();
        // The previews runner asks for the budget lazily, reading it from whatever state is
        // current, and reports progress back through previewed.
        previews.bind(
                () -> state == null ? 0 : state.previewBudget(),
                (progress, version) -> previewed(progress, version));
        // Started only after binding, so its first report already has somewhere to go.
        previews.start();

        // Re-queue whatever was queued or rendering when the server stopped.
        PickerState now = state;
        // Only a running picker has its in-flight renders restarted; previews for a closed picker
        // are left as they were saved.
        if (now != null && now.running()) {
            // Only standing pins are considered, so removed or merged pins are never re-queued.
            for (PickerState.Pin pin : now.standing()) {
                PickerState.PreviewState s = pin.preview().state();
                // A pin saved as READY, NONE or NO_BUDGET is not queued again here.
                if (s == PickerState.PreviewState.QUEUED || s == PickerState.PreviewState.RENDERING) {
                    previews.queue(job(pin));
                }
            }
            // A running picker needs its survey for the map and verdicts, so it is started or
            // resumed at load.
            ensureSurvey();
        }
        // The tick runs on the global scheduler every second until stop cancels it.
        this.ticker = platform.scheduler().runGlobalRepeating(Duration.ofSeconds(1), this::tick);
    }

    /** Stop the previews and the ticker. */
    public void stop() {
        // The previews are stopped first; the saved picker state itself is left untouched.
        previews.stop();
        if (ticker != null) {
            // Cleared after cancelling so a second stop call does nothing.
            ticker.cancel();
            ticker = null;
        }
    }

    /**
     * After a config reload, forget the cached map and make sure the running picker has a
     * survey.
     */
    public void reloaded() {
        // The map reads config values, so a reload drops both caches and they are rebuilt on next
        // use.
        this.cachedMap = null;
        this.cachedPatches = List.of();

        PickerState now = state;
        // A closed picker gets no survey started by a reload.
        if (now != null && now.running()) {
            ensureSurvey();
        }
    }

    /** Start a survey for the running picker if it hasn't one, and pick up its result. */
    private void ensureSurvey() {
        // The survey covers out to the outer ring plus the old-season margin, at a resolution of
        // at least 16; with ringTo 5000 and a margin of 1000 it covers a bound of 6000, and a
        // configured resolution of 8 is raised to 16.
        SeasonsConfig.Picker s = settings();
        survey.ensure(s.ringTo() + s.oldSeasonMargin(), Math.max(16, s.resolution()), s.biomes(), s.ringFrom(), s.ringTo(), made -> {
            // The map depends on the survey, so the cache is dropped when it lands.
            this.cachedMap = null;
            this.cachedPatches = List.of();
            fire();
        });
    }

    /** Once a second, to close a round whose timer has run out and to act on the prepare time. */
    private void tick() {
        // The tick does nothing at all while no picker is running.
        PickerState now = state;
        if (now == null || !now.running()) {
            return;
        }
        Optional<PickerState.Round> open = now.voting();
        // A round closes when the clock has reached or passed its end time; an untimed round, with
        // no end time, is never closed here.
        if (open.isPresent()
                && open.get().endsAt().isPresent()
                && !clock.instant().isBefore(open.get().endsAt().get())) {
            // The localised by-timer text stands as the name the round was closed by in the audit
            // log.
            endRound(messages().text("picker.by-timer"));
            now = state;
        }

        // Once a day, at the configured prepare time and with a confirmed version, queue the
        // previews of the suggested pins that have none yet.
        String at = settings().prepareAt().strip();
        // A blank prepare time turns the automatic preparation off, and nothing is queued before a
        // human has confirmed a version.
        if (!at.isEmpty() && now.confirmedVersion().isPresent()) {
            try {
                // The prepare time is parsed every tick, in ISO form such as 04:30, against the
                // server's default time zone.
                LocalTime when = LocalTime.parse(at);
                ZonedDateTime local = clock.instant().atZone(ZoneId.systemDefault());
                // It fires on the first tick at or after the time each day; preparedOn is kept
                // only in memory, so after a restart past that time it fires again the same day.
                if (!local.toLocalTime().isBefore(when)
                        && !preparedOn.equals(Optional.of(local.toLocalDate()))) {
                    // Marked before queueing so even a failing queue is not retried every second
                    // that day.
                    preparedOn = Optional.of(local.toLocalDate());
                    queueSuggestions(now);
                }
            } catch (DateTimeParseException ignored) {
                // A malformed prepare time means nothing is queued automatically.
            }
        }
    }

    // ── state ────────────────────────────────────────────────────────────────

    /** The state of the picker, or empty. */
    public Optional<PickerState> state() {
        // The state as it stands, open or closed, or empty before any picker exists.
        return Optional.ofNullable(state);
    }

    /** The state, if the picker is running. */
    public Optional<PickerState> running() {
        // Empty both when there is no state and when the picker is closed.
        return Optional.ofNullable(state).filter(PickerState::running);
    }

    /**
     * The new state is in place at once, so later calls see it before it reaches disk; the bytes
     * are made here, on the caller's thread, so the writer stores this exact snapshot even if the
     * state changes again before it runs.
     */
    private void save(PickerState next) {
        this.state = next;
        byte[] bytes = next.toJson().toString().getBytes(StandardCharsets.UTF_8);
        // Every save goes through the one serial writer, so writes land in the order they were
        // made and the file ends up holding the last state.
        writer.submit(() -> {
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, bytes);
            return Boolean.TRUE;
        });
    }

    /**
     * One failing listener does not stop the others or the command that fired them.
     */
    private void fire() {
        for (Runnable listener : changed) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LOG.warn("A picker listener failed", e);
            }
        }
    }

    /**
     * Raises the picker-changed event for the passed state's season before telling the listeners.
     */
    private void changedEvent(PickerState now) {
        events.accept(new SeasonsEvent.PickerChanged(clock.instant(), now.season()));
        fire();
    }

    // ── the map ──────────────────────────────────────────────────────────────

    /** The picker's map for the running picker's season, or the next one; cached. */
    public PickerMap map() {
        // Built once and cached; the cache is cleared by reloaded, by open and when the survey
        // lands.
        PickerMap now = cachedMap;
        if (now != null) {
            return now;
        }
        // While a picker runs the map is for its season; otherwise it is for the season after the
        // current one.
        int next = running().map(PickerState::season).orElseGet(this::nextSeason);
        PickerMap made = PickerMap.of(
                settings(),
                config.get().seasons(),
                next,
                survey.result().map(Survey.Result::strongholds).orElse(List.of()),
                platform.world().gameVersion());
        this.cachedMap = made;
        return made;
    }

    /** The number of the season this picker is for. */
    private int nextSeason() {
        // Season 1 when no season exists yet.
        return season.get().map(s -> s.season() + 1).orElse(1);
    }

    /**
     * The verdict on a spot.
     *
     * <p>
     * The biome is read from the survey, so the verdict and the map agree; a spot the survey
     * has no biome for is read from the live world. With biomes turned off in the config,
     * no biome is read.
     */
    public PickerMap.Verdict verdict(int x, int z) {
        // With biomes on, the survey's biome is preferred and the live world is asked, at height
        // 96 in the overworld, only for a spot the survey has none for.
        Optional<String> biome = settings().biomes()
                ? survey.result()
                        .flatMap(r -> r.biome(x, z))
                        .or(() -> platform.world().computedBiome("minecraft:overworld", x, 96, z))
                : Optional.empty();
        // The verdict itself is made by the map, with the biome found here.
        return map().verdict(x, z, biome, messages());
    }

    /** The verdict on a spot as a view, with the seed scrubbed from its words. */
    public PickerVerdict verdictView(int x, int z) {
        // Every piece of text in the view, headline, warnings and notes, goes through the seed
        // scrubber before it leaves the service.
        PickerMap.Verdict v = verdict(x, z);
        Messages m = messages();
        return new PickerVerdict(
                x,
                z,
                v.biome(),
                v.strongholdDistance(),
                v.nearest().map(PickerMap.Land::season),
                v.nearestDistance(),
                v.fromOrigin(),
                v.kind().id(),
                v.good(),
                seed.scrub(Messages.plain(v.headline(m))),
                v.warnings().stream().map(w -> seed.scrub(Messages.plain(w))).toList(),
                v.notes().stream().map(w -> seed.scrub(Messages.plain(w))).toList());
    }

    // ── views ────────────────────────────────────────────────────────────────

    /**
     * What the survey knows, as a view — or none, while there is no running picker or the
     * config has the biomes off.
     */
    public Optional<PickerSurvey> surveyView() {
        // Nothing is shown while no picker runs or biomes are off, even if a survey exists.
        if (running().isEmpty() || !settings().biomes()) {
            return Optional.empty();
        }
        // A survey result made without biomes is also not shown.
        return survey.result().filter(Survey.Result::biomes).map(r ->
                new PickerSurvey(r.bound(), r.resolution(), r.palette(), r.rows(), r.made()));
    }

    /**
     * The whole picker as a view a player can read — or empty while there is no running
     * picker.
     */
    public Optional<PickerView> view(Optional<UUID> viewer) {
        // Read once so the view is drawn from one consistent state.
        PickerState now = state;
        if (now == null || !now.running()) {
            return Optional.empty();
        }
        PickerMap map = map();
        SeasonsConfig.Picker s = settings();

        // The lands of earlier seasons drawn as rings on the map.
        List<PickerView.Land> lands = map.lands().stream()
                .map(l -> new PickerView.Land(l.season(), l.x(), l.z(), l.radius(), l.versions()))
                .toList();

        List<PickerView.ZoneOutline> zones = new ArrayList<>();
        // A zone can have several outlines, one per part, so one zone may add several entries
        // sharing the same id.
        for (PickerMap.Locked locked : map.zones()) {
            for (List<PickerView.Point> corners : outlines(locked.zone().shape())) {
                zones.add(new PickerView.ZoneOutline(locked.zone().id(), locked.zone().displayName(), corners));
            }
        }

        // The patches cost the most to build, so they are cached; only the red, near, far and good
        // kinds are drawn, in squares of PATCH blocks.
        if (cachedPatches.isEmpty()) {
            cachedPatches = map.patches(PATCH, EnumSet.of(
                            PickerMap.Kind.RED, PickerMap.Kind.NEAR, PickerMap.Kind.FAR, PickerMap.Kind.GOOD))
                    .stream()
                    .map(p -> new PickerView.Patch(p.kind().id(), p.minX(), p.minZ(), p.maxX(), p.maxZ()))
                    .toList();
        }
        // Strongholds are shown only when the config says all of them are; any other setting shows
        // none.
        List<PickerView.Point> strongholds =
                s.strongholds() == SeasonsConfig.StrongholdsShown.ALL
                        ? map.strongholds().stream()
                                .map(h -> new PickerView.Point(h.x(), h.z()))
                                .toList()
                        : List.of();

        // The counts of the last round show beside each pin.
        Optional<PickerState.Round> last = now.lastRound();
        // Counted from the last round, open or closed, so counts stay beside the pins after a
        // round ends; a pin with no votes shows 0.
        Map<String, Integer> counts = new HashMap<>();
        last.ifPresent(r -> r.count().counts().forEach(c -> counts.put(c.choice(), c.votes())));

        List<PickerView.Pin> pins = new ArrayList<>();
        for (PickerState.Pin pin : now.standing()) {
            pins.add(pinView(pin, counts.getOrDefault(pin.id(), 0)));
        }

        Optional<PickerView.Round> round = last.map(this::roundView);

        // The personal part is built only when a viewer is given.
        Optional<PickerView.You> you = viewer.map(id -> {
            PlayerId player = new PlayerId(id);
            // The ballot is looked up under the voter's main character, since ballots are kept
            // under that id.
            UUID voter = voter(player).uuid();
            int mine = (int) now.standing().stream().filter(p -> owned(p, voter(player))).count();
            List<String> ballot = now.voting()
                    .flatMap(r -> Optional.ofNullable(r.ballots().get(voter)))
                    .map(PickerState.Ballot::choices)
                    .orElse(List.of());
            // The remaining pin count never goes below zero: with three allowed and one owned, two
            // are left.
            return new PickerView.You(
                    mayTakePart(player).isEmpty(),
                    Math.max(0, s.pinsPerPlayer() - mine),
                    ballot,
                    platform.permissions().has(player, PERMISSION_MODERATE));
        });

        // The second value is always true, since this point is reached only for a running picker.
        return Optional.of(new PickerView(
                now.season(),
                true,
                now.pinning(),
                now.opened(),
                List.of(s.ringFrom(), s.ringTo()),
                lands,
                zones,
                cachedPatches,
                strongholds,
                pins,
                round,
                winner(now).map(PickerState.Pin::id),
                now.accepted(),
                you,
                new PickerView.Previews(previews.used(), now.previewBudget(), previews.busy()),
                platform.world().gameVersion(),
                focus.filter(id -> now.pin(id).isPresent()),
                presenterView));
    }

    /**
     * The pin's name and bypass reason are scrubbed again here, and the verdict is computed fresh
     * for every pin on every view.
     */
    private PickerView.Pin pinView(PickerState.Pin pin, int votes) {
        return new PickerView.Pin(
                pin.id(),
                seed.scrub(pin.name()),
                pin.x(),
                pin.z(),
                pin.owner(),
                pin.suggested(),
                verdictView(pin.x(), pin.z()),
                pin.bypass().map(b -> seed.scrub(b.reason())),
                pin.preview().state().id(),
                pin.preview().done(),
                pin.preview().total(),
                pin.preview().version(),
                votes);
    }

    /**
     * A closed round shows its stored outcome; an open one is counted live from its ballots.
     */
    private PickerView.Round roundView(PickerState.Round r) {
        Tally.Outcome outcome = r.outcome().orElseGet(r::count);
        Map<String, Integer> counts = new LinkedHashMap<>();
        outcome.counts().forEach(c -> counts.put(c.choice(), c.votes()));
        // Voter names are sorted so the list does not reveal the order ballots were cast.
        return new PickerView.Round(
                r.number(),
                r.kind().id(),
                r.method().id(),
                r.candidates(),
                counts,
                r.ballots().values().stream()
                        .map(PickerState.Ballot::name)
                        .sorted()
                        .toList(),
                r.endsAt(),
                r.closed().isPresent(),
                r.closed().isPresent() && r.kind() == PickerState.RoundKind.SHORTLIST
                        ? outcome.top(r.through())
                        : List.of(),
                r.closed().isPresent() ? outcome.winner() : Optional.empty(),
                r.closed().isPresent() && outcome.tie());
    }

    /** The outline of a zone, as map coordinates — one ring of points per part. */
    static List<List<PickerView.Point>> outlines(ZoneShape shape) {
        // Block coordinates name whole blocks, so a box's far edges are drawn one past its max; a
        // box from 0 to 9 on x is outlined from 0 to 10.
        return switch (shape) {
            // A box's outline is its footprint's four corners.
            case ZoneShape.Box b -> List.of(List.of(
                    new PickerView.Point(b.minX(), b.minZ()),
                    new PickerView.Point(b.maxX() + 1, b.minZ()),
                    new PickerView.Point(b.maxX() + 1, b.maxZ() + 1),
                    new PickerView.Point(b.minX(), b.maxZ() + 1)));
            // A cylinder's outline is a circle, drawn with 32 points.
            case ZoneShape.Cylinder c -> {
                // The circle is approximated by 32 points, each rounded to the nearest whole
                // coordinate.
                int sides = 32;
                List<PickerView.Point> corners = new ArrayList<>();
                for (int i = 0; i < sides; i++) {
                    double a = 2 * Math.PI * i / sides;
                    corners.add(new PickerView.Point(
                            (int) Math.round(c.centerX() + Math.cos(a) * c.radius()),
                            (int) Math.round(c.centerZ() + Math.sin(a) * c.radius())));
                }
                yield List.of(corners);
            }
            // Polygon corners are rounded to whole coordinates.
            case ZoneShape.Polygon p -> List.of(p.corners().stream()
                    .map(k -> new PickerView.Point((int) Math.round(k.x()), (int) Math.round(k.z())))
                    .toList());
            // Each part of a union is outlined on its own, so overlapping parts are drawn as
            // separate rings.
            case ZoneShape.Union u -> {
                List<List<PickerView.Point>> out = new ArrayList<>();
                u.of().forEach(part -> out.addAll(outlines(part)));
                yield out;
            }
            // A difference is drawn the same way: every part, including what is taken away, gets
            // its own ring.
            case ZoneShape.Difference d -> {
                List<List<PickerView.Point>> out = new ArrayList<>();
                d.of().forEach(part -> out.addAll(outlines(part)));
                yield out;
            }
            // Any other shape draws no outline.
            default -> List.of();
        };
    }

    /**
     * The map, board-neutral: what the picker draws and, when there is a prune report,
     * the chunks it shows. Empty while there is neither.
     */
    public Optional<PickerLayer> layer(java.util.List<Pruner.Shown> prune) {
        // Built from the anonymous view, so no player-specific part is included.
        Optional<PickerView> view = view(Optional.empty());
        // A closed picker can still produce a layer when there is a prune report to show.
        if (view.isEmpty() && prune.isEmpty()) {
            return Optional.empty();
        }
        Messages m = messages();
        List<PickerLayer.Patch> patches = new ArrayList<>();
        List<PickerLayer.Ring> rings = new ArrayList<>();
        List<PickerLayer.Mark> marks = new ArrayList<>();

        view.ifPresent(v -> {
            for (PickerView.Patch p : v.patches()) {
                // The patch kinds are matched by upper-casing their ids to the layer's enum names,
                // so each view kind must have a layer kind of the same name.
                patches.add(new PickerLayer.Patch(
                        PickerLayer.Kind.valueOf(p.kind().toUpperCase(Locale.ROOT)),
                        p.minX(), p.minZ(), p.maxX(), p.maxZ()));
            }
            for (PickerView.Land l : v.lands()) {
                rings.add(new PickerLayer.Ring(
                        "land-" + l.season(),
                        m.text("picker.map.land", "season", Integer.toString(l.season()), "versions", l.versions()),
                        l.x(), l.z(), l.radius()));
            }
            // Strongholds have no id of their own, so they are numbered in the order they come.
            int n = 0;
            for (PickerView.Point s : v.strongholds()) {
                marks.add(new PickerLayer.Mark("stronghold-" + n++, m.text("picker.map.stronghold"), s.x(), s.z(), false));
            }
            for (PickerView.Pin pin : v.pins()) {
                marks.add(new PickerLayer.Mark(
                        "pin-" + pin.id(),
                        m.text("picker.map.pin",
                                "name", pin.name().isBlank() ? pin.id() : pin.name(),
                                "verdict", pin.verdict().headline(),
                                "votes", Integer.toString(pin.votes())),
                        pin.x(), pin.z(), true));
            }
        });

        // Prune chunks are merged into runs first so a long line of chunks becomes one patch.
        for (Run run : merge(prune)) {
            patches.add(run.patch());
        }
        return Optional.of(new PickerLayer(m.text("picker.map.label"), patches, rings, marks));
    }

    /** Merge chunks into runs of adjacent chunks along x, per mark and row. */
    private static java.util.List<Run> merge(java.util.List<Pruner.Shown> chunks) {
        // Chunks are grouped by mark and row, so a row of going chunks and a row of kept chunks at
        // the same z stay apart; the map keeps the order rows were first seen.
        Map<String, java.util.List<Pruner.Shown>> rows = new LinkedHashMap<>();
        for (Pruner.Shown c : chunks) {
            rows.computeIfAbsent(c.mark() + "/" + c.z(), k -> new ArrayList<>()).add(c);
        }
        java.util.List<Run> out = new ArrayList<>();
        for (java.util.List<Pruner.Shown> row : rows.values()) {
            // Sorting by x lets a single pass find runs of neighbours.
            java.util.List<Pruner.Shown> sorted = row.stream()
                    .sorted(java.util.Comparator.comparingInt(Pruner.Shown::x))
                    .toList();
            // Every row holds at least one chunk, since a row is only made when a chunk is added
            // to it.
            int start = sorted.getFirst().x();
            int last = start;
            // The loop goes one past the end so the last run is written out; chunks at x 3, 4, 5
            // and 7 give the runs 3 to 5 and 7 to 7.
            for (int i = 1; i <= sorted.size(); i++) {
                if (i < sorted.size() && sorted.get(i).x() == last + 1) {
                    last = sorted.get(i).x();
                    continue;
                }
                // Every chunk in a row shares its mark and z, so the first one stands for them
                // all.
                Pruner.Shown first = sorted.getFirst();
                out.add(new Run(first.mark(), start, last, first.z()));
                if (i < sorted.size()) {
                    start = sorted.get(i).x();
                    last = start;
                }
            }
        }
        return out;
    }

    /** A run of adjacent chunks under one mark — one patch, not one per chunk. */
    private record Run(Pruner.Mark mark, int fromX, int toX, int z) {
        /**
         * Chunk coordinates become blocks by multiplying by 16, with the end one chunk past the
         * last; the run 3 to 5 at z 2 covers x 48 to 96 and z 32 to 48.
         */
        PickerLayer.Patch patch() {
            return new PickerLayer.Patch(
                    mark == Pruner.Mark.GOING ? PickerLayer.Kind.PRUNE_GOING : PickerLayer.Kind.PRUNE_KEPT,
                    fromX * 16.0,
                    z * 16.0,
                    (toX + 1) * 16.0,
                    (z + 1) * 16.0);
        }
    }

    /** Whether this player may take part, as an empty optional — or the refusal to show them. */
    Optional<Message> mayTakePart(PlayerId player) {
        // The permission to pick is checked only for a player who is online; an offline player
        // skips it.
        String who = settings().who().strip();
        boolean online = platform.players().find(player).isPresent();

        if (online && !platform.permissions().has(player, PERMISSION_PICK)) {
            return Optional.of(messages().get("picker.not-allowed"));
        }
        // Who may take part beyond the permission: blank or "players" lets everyone in,
        // "played" needs a recorded season, and any other value is a permission node the
        // player must hold.
        boolean allowed;
        // Blank and "players" let anyone in; "played" asks whether the player, or their main
        // character, has any recorded season.
        switch (who) {
            case "", "players" -> allowed = true;
            case "played" -> allowed = players.find(voter(player)).map(r -> !r.seasons().isEmpty()).orElse(false)
                    || players.find(player).map(r -> !r.seasons().isEmpty()).orElse(false);
            // Any other value is taken as a permission node, and an offline player can never pass
            // it.
            default -> allowed = online && platform.permissions().has(player, who);
        }
        return allowed ? Optional.empty() : Optional.of(messages().get("picker.not-allowed"));
    }

    /** The player a ballot or a pin is kept for — their main character's, if linked. */
    PlayerId voter(PlayerId player) {
        // A player with no main character linked stands for themselves.
        return roster.main(player).orElse(player);
    }

    /** The name a player's ballot or pin is known by. */
    private String nameOf(PlayerId player) {
        // The name is looked for online first, then in the player records, then in the platform's
        // known names, and at last falls back to the first eight characters of the UUID.
        return platform.players().find(player)
                .map(PlayerRef::name)
                .or(() -> players.find(player).map(PlayerRecord::lastName))
                .or(() -> platform.players().knownName(player))
                .orElse(player.uuid().toString().substring(0, 8));
    }

    /** Whether this pin is this player's. */
    private static boolean owned(PickerState.Pin pin, PlayerId player) {
        // A pin without an owner, such as a suggestion, belongs to nobody.
        return pin.owner()
                .map(o -> o.id().equals(player.uuid()))
                .orElse(false);
    }

    // ── open, close ──────────────────────────────────────────────────────────

    /** Open the picker for the next season. */
    public Reply open(String by, OptionalInt budget) {
        // Refused while a picker is running or before any season exists.
        Messages m = messages();
        Optional<PickerState> already = running();
        if (already.isPresent()) {
            return Reply.refused(
                    m.get("picker.already-open", "season", Integer.toString(already.get().season())));
        }
        if (season.get().isEmpty()) {
            return Reply.refused(m.get("season.none"));
        }
        int next = nextSeason();
        // A budget given with the command overrides the configured preview budget.
        PickerState opened = PickerState.open(next, clock.instant(), by, budget.orElse(settings().previewBudget()));

        // A picker closed without its result keeps what was agreed — the suggestions and a
        // confirmed version stay with it, so the next opening does not start again.
        PickerState before = state;
        // Carried over only from a closed picker for this same season whose result was never
        // accepted; its players' pins are dropped and only the standing suggestions remain.
        if (before != null && before.season() == next && before.accepted().isEmpty()) {
            opened = opened.withPins(
                    before.pins().stream().filter(p -> p.suggested() && !p.removed()).toList());
            if (before.confirmedVersion().isPresent()) {
                opened = opened.withConfirmedVersion(before.confirmedVersion().get());
            }
        }

        // Saved first so that the map, survey and views below already see the opened picker.
        save(opened);

        // The map may have been built for another season, so both caches are dropped.
        cachedMap = null;
        cachedPatches = List.of();
        ensureSurvey();
        audit.record(by, "picker-open", "season " + next, "opened", "");

        String season = Integer.toString(next);
        announcer.broadcast("picker.opened", "season", season);
        // The announcement carries a link to the dashboard's pick page when an address is set, and
        // a linkless text otherwise.
        announcer.discord(List.of(dashboard
                .map(url -> m.get("picker.discord.open", "season", season, "link", url + "/pick"))
                .orElseGet(() -> m.get("picker.discord.open-no-link", "season", season))));
        events.accept(new SeasonsEvent.PickerOpened(clock.instant(), next));
        fire();
        return Reply.done(m.get("picker.open-done", "season", season));
    }

    /** Close the picker without picking a winner. */
    public Reply close(String by) {
        // Only a running picker can be closed.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        // Queued and rendering previews are dropped so no more budget is spent on a closed picker.
        previews.clear();
        save(now.withClosed(clock.instant()));
        audit.record(by, "picker-close", "season " + now.season(), "closed", "");
        // The event is raised for the state before closing; only its season number is used.
        changedEvent(now);
        return Reply.done(m.get("picker.closed", "season", Integer.toString(now.season())));
    }

    // ── pins ─────────────────────────────────────────────────────────────────

    /**
     * Pin a spot, named as the player typed it.
     *
     * <p>
     * The name is cleaned and scrubbed of the seed before it is kept, because a pin's name
     * is shown to everyone.
     */
    public Reply pin(PlayerId player, int x, int z, String typed) {
        // Checked in this order: a running picker, pinning open, then whether the player may take
        // part.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (!now.pinning()) {
            return Reply.refused(m.get("picker.pinning-shut"));
        }
        Optional<Message> refused = mayTakePart(player);
        if (refused.isPresent()) {
            return Reply.refused(refused.get());
        }

        // Pins are kept under the main character, so the rate limit and the pin count apply across
        // linked characters.
        PlayerId as = voter(player);
        Instant at = clock.instant();

        // The rate limit, the map's bound and the player's pin count are checked before the
        // pin is made.
        PickerState.Pin pin;
        String id;
        {
            // With a five-second gap, a pin at 10s blocks another until 15s: one at 14s is refused
            // and one at 15s is allowed.
            Instant quietly = lastPin.get(as.uuid());
            if (quietly != null && at.isBefore(quietly.plus(PIN_EVERY))) {
                return Reply.refused(m.get("picker.too-fast"));
            }
            // The bound is checked on each axis separately, so the allowed area is a square around
            // the origin.
            int bound = map().bound();
            if (Math.abs(x) > bound || Math.abs(z) > bound) {
                return Reply.refused(m.get("picker.off-map", "bound", PickerMap.blocks(bound)));
            }
            // Only standing pins count, so removing a pin frees a place.
            long mine = now.standing().stream().filter(p -> owned(p, as)).count();
            if (mine >= settings().pinsPerPlayer()) {
                return Reply.refused(m.get("picker.too-many-pins",
                        "count", Integer.toString(settings().pinsPerPlayer())));
            }
            String name = clean(typed);
            // The id is taken from the state before the pin is added to it.
            id = now.nextPinId();
            pin = new PickerState.Pin(
                    id,
                    name,
                    x,
                    z,
                    Optional.of(new PlayerName(as.uuid(), nameOf(as))),
                    false,
                    at,
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    PickerState.Preview.NONE);
            // The time is stored only once the pin is accepted, so refused attempts do not restart
            // the wait.
            lastPin.put(as.uuid(), at);
            save(now.withPin(pin));
        }
        // The audit names the player who typed the command, while the pin is owned by their main
        // character.
        audit.record(nameOf(player), "picker-pin", id, "pinned", pin.label() + " at " + x + " " + z);
        events.accept(new SeasonsEvent.PinAdded(at, now.season(), id, pin.label()));
        fire();

        // The verdict is computed after saving and only for the reply; it is not stored on the
        // pin.
        PickerMap.Verdict verdict = verdict(x, z);
        return new Reply(true,
                m.get("picker.pinned", "pin", id, "name", pin.label(),
                        "verdict", Messages.plain(verdict.headline(m))),
                Optional.of(id));
    }

    /** A pin name without control characters or angle brackets, seed-scrubbed and capped in length. */
    String clean(String typed) {
        // Control characters and angle brackets are removed before the seed is scrubbed, and the
        // length is capped only after scrubbing, so the cut never splits the scrubbed text from
        // what replaced it.
        String name = typed.replaceAll("\\p{Cntrl}", "").replaceAll("[<>]", "").strip();
        name = seed.scrub(name);
        // A longer name is cut to 32 characters and stripped again, so a cut landing on a space
        // leaves no trailing blank.
        return name.length() > NAME_LENGTH ? name.substring(0, NAME_LENGTH).strip() : name;
    }

    /** Remove a pin the player owns, or a pin at all, for a moderator. */
    public Reply unpin(PlayerId player, String id, boolean moderator) {
        // A moderator may remove any pin; anyone else only their own, judged by their main
        // character.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        // A pin already removed counts as not found.
        Optional<PickerState.Pin> pin = now.pin(id).filter(p -> !p.removed());
        if (pin.isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", id));
        }
        if (!moderator && !owned(pin.get(), voter(player))) {
            return Reply.refused(m.get("picker.not-yours", "pin", id));
        }
        // A pin on the open round's ballot cannot be removed, so no ballot can point at a missing
        // pin.
        if (now.voting().map(r -> r.candidates().contains(id)).orElse(false)) {
            return Reply.refused(m.get("picker.on-ballot", "pin", id));
        }

        // The pin is marked removed rather than deleted, so its id is not reused and it stays in
        // the saved history.
        save(now.mapPin(id, PickerState.Pin::asRemoved));
        audit.record(nameOf(player), "picker-unpin", id, "removed", pin.get().label());
        changedEvent(now);
        return Reply.done(m.get("picker.unpinned", "pin", id, "name", pin.get().label()));
    }

    // ── voting ───────────────────────────────────────────────────────────────

    /** Cast, or change, a ballot in the open round. */
    public Reply vote(PlayerId player, List<String> choices) {
        // The ballot is checked before the player, so a closed round gives the same answer to
        // everyone.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        Optional<PickerState.Round> round = now.voting();
        if (round.isEmpty()) {
            return Reply.refused(m.get("picker.no-round"));
        }
        Optional<Message> refused = mayTakePart(player);
        if (refused.isPresent()) {
            return Reply.refused(refused.get());
        }

        // Every choice must be on the ballot — a typo must not replace a vote already cast.
        List<String> picked = new ArrayList<>();
        for (String choice : choices) {
            // Choices are trimmed and lower-cased before matching, and a repeated choice is kept
            // only once, in the place it first appeared.
            String id = choice.strip().toLowerCase(Locale.ROOT);
            if (!round.get().candidates().contains(id)) {
                return Reply.refused(m.get("picker.not-on-ballot", "pin", choice));
            }
            if (!picked.contains(id)) {
                picked.add(id);
            }
        }
        // An empty list of choices is refused rather than clearing a ballot.
        if (picked.isEmpty()) {
            return Reply.refused(m.get("picker.vote-usage"));
        }
        // A one-vote round accepts exactly one distinct choice; listing the same pin twice still
        // counts as one.
        if (round.get().method() == Tally.Method.ONE_VOTE && picked.size() > 1) {
            return Reply.refused(m.get("picker.one-choice"));
        }

        PlayerId as = voter(player);
        Instant at = clock.instant();
        // The rate limit is checked only after the choices are valid, so a mistyped ballot does
        // not use up the wait.
        Instant quietly = lastVote.get(as.uuid());
        if (quietly != null && at.isBefore(quietly.plus(VOTE_EVERY))) {
            return Reply.refused(m.get("picker.too-fast"));
        }
        lastVote.put(as.uuid(), at);

        // Ballots are keyed by the voter's UUID, so a second ballot replaces the first.
        boolean changedMind = round.get().ballots().containsKey(as.uuid());
        PickerState.Round next = round.get()
                .withBallot(new PickerState.Ballot(as.uuid(), nameOf(as), picked, Optional.empty(), at));
        // Only the round changes; withRound replaces the round of the same number in the state.
        save(now.withRound(next));
        audit.record(nameOf(player), "picker-vote", "round " + next.number(), changedMind ? "changed" : "cast", "");
        castEvent(next);
        fire();

        // The reply names the choices by label, falling back to the id, and scrubs the seed from
        // them.
        String label = String.join(
                ", ",
                picked.stream()
                        .map(id -> now.pin(id).map(PickerState.Pin::label).orElse(id))
                        .toList());
        return Reply.done(m.get(changedMind ? "picker.vote-changed" : "picker.voted",
                "choice", seed.scrub(label)));
    }

    /** Tell the listeners the counts of the open round have changed. */
    private void castEvent(PickerState.Round round) {
        // Counted live from the round's ballots; the map keeps the tally's order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        round.count().counts().forEach(c -> counts.put(c.choice(), c.votes()));
        // The vote is named by "picker:" and the round number, so listeners can tell picker rounds
        // apart.
        events.accept(new SeasonsEvent.VoteCast(clock.instant(), "picker:" + round.number(), counts, round.ballots().size()));
    }

    // ── rounds ───────────────────────────────────────────────────────────────

    /** Open or shut the pinning. */
    public Reply pinning(boolean open, String by) {
        // Shutting pinning leaves existing pins and any open round as they are.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        save(now.withPinning(open));
        audit.record(by, "picker-pinning", "season " + now.season(), open ? "open" : "shut", "");
        changedEvent(now);
        return Reply.done(m.get(open ? "picker.pinning-opened" : "picker.pinning-closed"));
    }

    /** Rename any pin. */
    public Reply rename(String id, String name, String by) {
        // Any standing pin can be renamed, with the same cleaning as a typed pin name.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (now.pin(id).filter(p -> !p.removed()).isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", id));
        }
        String clean = clean(name);
        save(now.mapPin(id, p -> p.withName(clean)));
        audit.record(by, "picker-rename", id, "renamed", clean);
        changedEvent(now);
        return Reply.done(m.get("picker.renamed", "pin", id, "name", clean));
    }

    /** Fold one pin into another. */
    public Reply merge(String id, String into, String by) {
        // Both pins must exist, be standing and not already merged, and must differ, so a pin can
        // never be merged into itself or into one that has itself been merged away.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (id.equals(into)
            || now.pin(id).filter(p -> !p.removed() && p.mergedInto().isEmpty()).isEmpty()
            || now.pin(into).filter(p -> !p.removed() && p.mergedInto().isEmpty()).isEmpty()) {
            return Reply.refused(m.get("picker.no-merge", "pin", id, "into", into));
        }
        // The pin being folded away may not be on the open ballot; the pin it folds into may be.
        if (now.voting().map(r -> r.candidates().contains(id)).orElse(false)) {
            return Reply.refused(m.get("picker.on-ballot", "pin", id));
        }
        save(now.mapPin(id, p -> p.mergedInto(into)));
        audit.record(by, "picker-merge", id, "merged", "into " + into);
        changedEvent(now);
        return Reply.done(m.get("picker.merged", "pin", id, "into", into));
    }

    /**
     * Let a pin past the verdict's warnings. A reason is required and the bypass is audited
     * with the warnings it overrides; the reason {@code off} takes a bypass back.
     */
    public Reply bypass(String id, String reason, String by) {
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (now.pin(id).filter(p -> !p.removed()).isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", id));
        }
        // The reason is cleaned like a pin name, so a reason made only of stripped characters
        // counts as empty.
        String why = clean(reason);
        if (why.isEmpty()) {
            return Reply.refused(m.get("picker.bypass-reason"));
        }
        // The word off, in any case, takes the bypass back instead of setting it.
        if (why.equalsIgnoreCase("off")) {
            save(now.mapPin(id, p -> p.withBypass(Optional.empty())));
            audit.record(by, "picker-bypass", id, "taken back", "");
            changedEvent(now);
            return Reply.done(m.get("picker.bypass-off", "pin", id));
        }

        // The verdict is taken before the bypass is saved so the audit records the warnings the
        // bypass overrides.
        PickerMap.Verdict verdict =
                now.pin(id).map(p -> verdict(p.x(), p.z())).orElseThrow();
        save(now.mapPin(id, p -> p.withBypass(Optional.of(new PickerState.Bypass(why, by, clock.instant())))));
        audit.record(
                by,
                "picker-bypass",
                id,
                "bypassed",
                why + " (warnings: "
                        + String.join(
                                "; ",
                                verdict.warnings().stream()
                                        .map(Messages::plain)
                                        .toList())
                        + ")");
        changedEvent(now);
        return Reply.done(m.get("picker.bypassed", "pin", id, "reason", why));
    }

    /**
     * Open a round. A shortlist or other first round is over the pins still standing; a
     * final round is over the last round's qualifiers or leaders, and waits for their
     * previews unless opened anyway.
     */
    public Reply startRound(
            PickerState.RoundKind kind,
            Optional<Tally.Method> method,
            Optional<Duration> time,
            OptionalInt through,
            boolean anyway,
            String by) {
        // Only one round may be open at a time.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (now.voting().isPresent()) {
            return Reply.refused(m.get("picker.round-open"));
        }

        List<String> candidates;
        // A final round needs a closed last round: after a shortlist its top "through" pins go
        // forward, after any other kind its leaders do.
        if (kind == PickerState.RoundKind.FINAL) {
            Optional<PickerState.Round> last = now.lastRound();
            if (last.isEmpty() || last.get().outcome().isEmpty()) {
                return Reply.refused(m.get("picker.no-shortlist"));
            }
            Tally.Outcome outcome = last.get().outcome().get();
            candidates = last.get().kind() == PickerState.RoundKind.SHORTLIST
                    ? outcome.top(last.get().through())
                    : outcome.leaders();
            // A final needs at least two candidates; fewer is refused as no shortlist.
            if (candidates.size() < 2) {
                return Reply.refused(m.get("picker.no-shortlist"));
            }
            // A final round does not open while a candidate's preview is still queued or
            // rendering, unless a moderator says to open anyway.
            List<String> rendering = candidates.stream()
                    .filter(id -> now.pin(id)
                            .map(p -> p.preview().state() == PickerState.PreviewState.QUEUED
                                    || p.preview().state() == PickerState.PreviewState.RENDERING)
                            .orElse(false))
                    .toList();
            // Previews that ran out of budget do not hold the final back; only queued or rendering
            // ones do.
            if (!rendering.isEmpty() && !anyway) {
                return Reply.refused(m.get("picker.previews-rendering", "pins", String.join(", ", rendering)));
            }
        } else {
            // Any other round is over every standing pin; even a single pin is enough to open it.
            candidates = now.standing().stream().map(PickerState.Pin::id).toList();
            if (candidates.isEmpty()) {
                return Reply.refused(m.get("picker.too-few-pins"));
            }
        }

        // A zero duration, given or configured, makes the round untimed: it has no end time and
        // only ends by hand.
        Duration lasts = time.orElse(settings().round());
        Instant at = clock.instant();
        // Rounds are numbered from 1 by how many have been held before.
        PickerState.Round round = new PickerState.Round(
                now.rounds().size() + 1,
                kind,
                method.orElse(Tally.Method.ONE_VOTE),
                candidates,
                through.orElse(settings().shortlist()),
                at,
                lasts.isZero() ? Optional.empty() : Optional.of(at.plus(lasts)),
                Optional.empty(),
                Map.of(),
                Optional.empty());
        // Starting a round clears any winner already chosen, so a new round always decides afresh.
        save(now.withRound(round).withWinner(Optional.empty()));
        audit.record(
                by,
                "picker-round",
                "round " + round.number(),
                "started",
                kind.id() + ", " + round.method().id());

        // Labels are read from the state before the round began, since the round does not change
        // them.
        String names = String.join(
                ", ",
                candidates.stream()
                        .map(id -> now.pin(id).map(PickerState.Pin::label).orElse(id))
                        .toList());
        announcer.broadcast(List.of(m.get("picker.round-started",
                "round", Integer.toString(round.number()),
                "kind", m.text("picker.kind." + kind.id()),
                "pins", seed.scrub(names),
                "time", lasts.isZero() ? m.text("picker.untimed") : Durations.format(lasts))));
        // Only a final round is announced on Discord.
        if (kind == PickerState.RoundKind.FINAL) {
            announcer.discord(List.of(dashboard
                    .map(url -> m.get("picker.discord.final", "pins", seed.scrub(names), "link", url + "/pick"))
                    .orElseGet(() -> m.get("picker.discord.final-no-link", "pins", seed.scrub(names)))));
        }
        // The event uses the earlier state; only its season number is taken.
        changedEvent(now);
        return Reply.done(m.get("picker.round-done", "round", Integer.toString(round.number())));
    }

    /** Focus the presenter's map on a pin, or on none. */
    public Reply focus(Optional<String> pin, String by) {
        // The focus and presenter view live only in memory and are not saved, so a restart resets
        // them.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        // An empty pin clears the focus; a named pin must exist and be standing.
        if (pin.isPresent() && now.pin(pin.get()).filter(p -> !p.removed()).isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", pin.get()));
        }
        this.focus = pin;
        changedEvent(now);
        return Reply.done(pin.map(id -> m.get("picker.focused", "pin", id))
                .orElseGet(() -> m.get("picker.unfocused")));
    }

    /** How the presenter sees the map: {@code flat} or {@code perspective}. */
    public Reply present(String view, String by) {
        // Only the two views the presenter knows are accepted.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (!view.equals("flat") && !view.equals("perspective")) {
            return Reply.refused(m.get("picker.present-usage"));
        }
        this.presenterView = view;
        changedEvent(now);
        return Reply.done(m.get("picker.presenting", "view", m.text("picker.view." + view)));
    }

    /** Extend the open round's timer; an untimed round gets one from now. */
    public Reply extend(Duration more, String by) {
        // Works on the open round whether or not the picker is running, so it only needs a round
        // to be open.
        Messages m = messages();
        PickerState now = state;
        Optional<PickerState.Round> round = now == null ? Optional.empty() : now.voting();
        if (now == null || round.isEmpty()) {
            return Reply.refused(m.get("picker.no-round"));
        }
        // A timed round is extended from its end time and an untimed one from now: a round ending
        // at 12:00 extended by five minutes ends at 12:05, while an untimed one extended at 12:02
        // ends at 12:07.
        Instant from = round.get().endsAt().orElse(clock.instant());
        save(now.withRound(round.get().withEndsAt(Optional.of(from.plus(more)))));
        audit.record(by, "picker-extend", "round " + round.get().number(), "extended", Durations.format(more));
        changedEvent(now);
        return Reply.done(m.get("picker.extended", "time", Durations.format(more)));
    }

    // ── the count ────────────────────────────────────────────────────────────

    /** Close the open round and count it. */
    public Reply endRound(String by) {
        // Called by a moderator or by the tick when the timer runs out, with the by-timer text as
        // the name.
        Messages m = messages();
        PickerState now = state;
        Optional<PickerState.Round> open = now == null ? Optional.empty() : now.voting();
        if (now == null || open.isEmpty()) {
            return Reply.refused(m.get("picker.no-round"));
        }
        PickerState.Round round = open.get();
        // The ballots are counted once, and the outcome is stored on the closed round so later
        // views and rounds read it rather than counting again.
        Tally.Outcome outcome = round.count();
        PickerState.Round closed = round.closedAt(clock.instant(), outcome);
        PickerState next = now.withRound(closed);

        Optional<String> winner = Optional.empty();
        Message said;
        // A shortlist never produces a winner; its top pins go on to a final and have their
        // previews queued.
        if (round.kind() == PickerState.RoundKind.SHORTLIST) {
            List<String> through = outcome.top(round.through());
            String names = labels(now, through);
            said = m.get("picker.shortlisted", "pins", names);
            announcer.discord(List.of(dashboard
                    .map(url -> m.get("picker.discord.shortlist", "pins", names, "link", url + "/pick"))
                    .orElseGet(() -> m.get("picker.discord.shortlist-no-link", "pins", names))));

            // The shortlisted pins get their previews queued, budget allowing; a pin whose
            // preview is ready is not queued again.
            for (String id : through) {
                // Each call returns the state with that pin's queue entry, so all entries are
                // saved together below.
                next = queuePreview(next, id);
            }
        } else if (outcome.winner().isPresent()) {
            winner = outcome.winner();
            next = next.withWinner(Optional.of(new PickerState.Decision(winner.get(), "vote", by, clock.instant())));
            said = m.get("picker.round-won", "name", labels(now, List.of(winner.get())));
        } else if (outcome.tie()) {
            said = m.get("picker.round-tie", "pins", labels(now, outcome.leaders()));
        } else {
            said = m.get("picker.round-empty");
        }

        // Saved once, after all the outcome's changes have been made to the state.
        save(next);
        audit.record(
                by,
                "picker-round",
                "round " + round.number(),
                "closed",
                outcome.counts().stream()
                        .map(c -> c.choice() + "=" + c.votes())
                        .reduce((a, b) -> a + " " + b)
                        .orElse(""));
        announcer.broadcast(List.of(said));
        events.accept(new SeasonsEvent.VoteClosed(
                clock.instant(), "picker:" + round.number(), winner, winner.isPresent()));
        // The winner is announced after the closing message and after the state is saved.
        if (winner.isPresent()) {
            announceWinner(next, winner.get());
        }
        fire();
        return Reply.done(said);
    }

    /** The pins' labels, joined and seed-scrubbed. */
    private String labels(PickerState now, List<String> ids) {
        // An id with no pin is shown as the id itself.
        return seed.scrub(String.join(
                ", ",
                ids.stream()
                        .map(id -> now.pin(id).map(PickerState.Pin::label).orElse(id))
                        .toList()));
    }

    /** Break a tie in the last round by choosing one of its leaders. */
    public Reply breakTie(String id, String by) {
        // The tie must be in the last round and already counted; the picker itself does not need
        // to be running.
        Messages m = messages();
        PickerState now = state;
        Optional<PickerState.Round> last = now == null ? Optional.empty() : now.lastRound();
        if (now == null
                || last.isEmpty()
                || last.get().outcome().isEmpty()
                || !last.get().outcome().get().tie()) {
            return Reply.refused(m.get("picker.no-tie"));
        }
        // Only one of the tied leaders can be chosen.
        if (!last.get().outcome().get().leaders().contains(id)) {
            return Reply.refused(m.get("picker.not-tied", "pin", id));
        }
        // The decision is recorded with "tie-break" as its source, so it can be told apart from a
        // vote or a moderator's pick.
        PickerState next = now.withWinner(Optional.of(new PickerState.Decision(id, "tie-break", by, clock.instant())));
        save(next);
        audit.record(by, "picker-tie", id, "chosen", "tie between " + String.join(", ", last.get().outcome().get().leaders()));
        announceWinner(next, id);
        changedEvent(now);
        return Reply.done(m.get("picker.round-won", "name", labels(now, List.of(id))));
    }

    /** Name a pin the winner by hand, while no round is open. */
    public Reply pickWinner(String id, String by) {
        // A manual pick is refused while a round is open so it cannot cut a vote short.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        if (now.pin(id).filter(p -> !p.removed()).isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", id));
        }
        if (now.voting().isPresent()) {
            return Reply.refused(m.get("picker.round-open"));
        }
        // Any standing pin can be picked, whether or not it was ever on a ballot.
        PickerState next = now.withWinner(Optional.of(new PickerState.Decision(id, "moderator", by, clock.instant())));
        save(next);
        audit.record(by, "picker-winner", id, "picked", "");
        announceWinner(next, id);
        changedEvent(now);
        return Reply.done(m.get("picker.round-won", "name", labels(now, List.of(id))));
    }

    /** Say who has won, and tell the admins the result is theirs to accept. */
    private void announceWinner(PickerState now, String id) {
        // Announced in game and on Discord, and offered to holders of the season admin permission,
        // who then run accept.
        Messages m = messages();
        String name = labels(now, List.of(id));
        String season = Integer.toString(now.season());
        announcer.broadcast("picker.winner", "season", season, "name", name);
        announcer.discord(List.of(m.get("picker.discord.result", "season", season, "name", name)));
        announcer.admins("seasons.admin.season", "picker.accept-offer", "name", name);
    }

    /** Enter votes for a pin that were counted by hand. */
    public Reply tally(String id, int count, String by) {
        // Requires an open round and a pin on its ballot.
        Messages m = messages();
        PickerState now = state;
        Optional<PickerState.Round> round = now == null ? Optional.empty() : now.voting();
        if (now == null || round.isEmpty()) {
            return Reply.refused(m.get("picker.no-round"));
        }
        if (!round.get().candidates().contains(id)) {
            return Reply.refused(m.get("picker.not-on-ballot", "pin", id));
        }
        PickerState.Round next = round.get();
        // Numbering continues after the moderator ballots already in the round, across all pins,
        // so repeated calls never reuse a ballot.
        int already =
                (int) next.ballots().values().stream()
                        .filter(b -> b.byModerator().isPresent())
                        .count();
        for (int i = 0; i < count; i++) {
            // With two moderator ballots already cast and a count of three, the new ballots are
            // numbered 3, 4 and 5.
            int n = already + i + 1;
            // Each hand-counted vote is a ballot under a UUID made from the season, the
            // round and its number among the hand-counted ballots.
            java.util.UUID synthetic = java.util.UUID.nameUUIDFromBytes(
                    ("seasons:picker:%d:%d:tally:%d".formatted(now.season(), next.number(), n))
                            .getBytes(StandardCharsets.UTF_8));
            // Each hand-counted vote is a one-choice ballot marked with the moderator's name, so
            // it can be counted and told apart.
            next = next.withBallot(new PickerState.Ballot(
                    synthetic,
                    m.text("picker.tally-name", "n", Integer.toString(n)),
                    List.of(id),
                    Optional.of(by),
                    clock.instant()));
        }
        // A count of zero or less adds no ballots, yet the round is still saved and the entry
        // audited.
        save(now.withRound(next));
        audit.record(by, "picker-tally", id, "entered", count + " votes by moderator in round " + next.number());
        castEvent(next);
        fire();
        return Reply.done(m.get("picker.tallied", "count", Integer.toString(count), "pin", id));
    }

    // ── the budget ───────────────────────────────────────────────────────────

    /** Set the preview budget. */
    public Reply budget(int chunks, String by) {
        // A negative budget is stored as zero, which lets no more previews be queued.
        Messages m = messages();
        PickerState now = state;
        if (now == null || !now.running()) {
            return Reply.refused(m.get("picker.not-open"));
        }
        save(now.withBudget(Math.max(0, chunks)));
        audit.record(by, "picker-budget", "season " + now.season(), "set", Integer.toString(Math.max(0, chunks)));
        changedEvent(now);
        // The reply shows how much of the budget the previews have used so far.
        return Reply.done(m.get("picker.budget-set", "budget", Integer.toString(Math.max(0, chunks)), "used", Integer.toString(previews.used())));
    }

    // ── suggestions ──────────────────────────────────────────────────────────

    /**
     * Replace the suggested pins with fresh suggestions from the survey — or, while the
     * survey is still running, say how far it has got.
     */
    public Reply suggest(String by) {
        // Suggestions may be made with or without a running picker.
        Messages m = messages();
        Optional<Survey.Result> surveyed = survey.result();

        // Without a picker, or with a closed one for another season, the suggestions go into
        // a fresh closed picker for the next season.
        PickerState now = state;
        // Read as: no state at all, or a closed picker for a different season; a running picker,
        // or a closed one for the next season, is kept.
        if (now == null || now.season() != nextSeason() && !now.running()) {
            // The new closed picker is saved only if the survey has a result; otherwise it is
            // thrown away.
            now = PickerState.open(nextSeason(), clock.instant(), by, settings().previewBudget())
                    .withClosed(clock.instant());
        }

        // Without a survey result nothing changes, and the reply gives its progress.
        if (surveyed.isEmpty()) {
            // A running picker already has its survey started.
            if (running().isEmpty()) {
                SeasonsConfig.Picker s = settings();
                // Unlike ensureSurvey, this callback only drops the caches and tells no listeners.
                survey.ensure(s.ringTo() + s.oldSeasonMargin(), Math.max(16, s.resolution()), s.biomes(), s.ringFrom(), s.ringTo(), made -> {
                    cachedMap = null;
                    cachedPatches = List.of();
                });
            }
            return Reply.refused(m.get("picker.surveying", "progress", percent(survey.progress())));
        }

        PickerMap map = map();
        // Each suggestion is an array of two numbers, x then z.
        List<int[]> picked = Suggestions.pick(map, surveyed.get(), settings().suggestions());

        // The suggested pins are replaced; the others are untouched.
        PickerState next = now.withPins(now.pins().stream()
                .filter(p -> !p.suggested() || p.removed())
                .toList());
        for (int[] spot : picked) {
            // Suggestion ids come from their own sequence, separate from players' pin ids.
            String id = next.nextSuggestionId();
            // A suggestion is named after the biome it sits in.
            String biome = surveyed.get().biome(spot[0], spot[1])
                    .map(PickerService::biomeName)
                    .orElse("");
            next = next.withPin(new PickerState.Pin(
                    id,
                    m.text("picker.suggested-name", "biome", biome),
                    spot[0],
                    spot[1],
                    Optional.empty(),
                    true,
                    clock.instant(),
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    PickerState.Preview.NONE));
        }
        save(next);
        audit.record(by, "picker-suggest", "season " + next.season(), "suggested", Integer.toString(picked.size()));
        // The event is raised for the new state, which may be a freshly made closed picker.
        changedEvent(next);
        return Reply.done(m.get("picker.suggested", "count", Integer.toString(picked.size())));
    }

    /**
     * A biome's id as a readable name: without its namespace, underscores as spaces, and
     * the first letter capitalised.
     */
    static String biomeName(String id) {
        // Only the part after the first colon is kept: "minecraft:dark_forest" becomes
        // "dark_forest", then "Dark forest".
        String bare = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String words = bare.replace('_', ' ');
        // An empty id stays empty rather than failing on the first letter.
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String percent(double progress) {
        // The progress is a fraction from 0 to 1 and is rounded to a whole percent: 0.456 gives
        // 46%.
        return Math.round(progress * 100) + "%";
    }

    /** Drop a suggested pin the moderator does not want. */
    public Reply dropSuggestion(String id, String by) {
        // Works on an open or closed picker, but only on a standing suggested pin.
        Messages m = messages();
        PickerState now = state;
        if (now == null
                || now.pin(id)
                        .filter(p -> p.suggested() && !p.removed())
                        .isEmpty()) {
            return Reply.refused(m.get("picker.no-pin", "pin", id));
        }
        save(now.mapPin(id, PickerState.Pin::asRemoved));
        audit.record(by, "picker-suggest", id, "dropped", "");
        changedEvent(now);
        return Reply.done(m.get("picker.suggestion-dropped", "pin", id));
    }

    /** Add one of the moderator's own spots by hand. */
    public Reply addSuggestion(int x, int z, String name, String by) {
        // With no picker, a closed one for the next season is made; an existing state is used as
        // it is, whatever its season or whether it runs.
        Messages m = messages();
        PickerState now = state;
        if (now == null) {
            now = PickerState.open(nextSeason(), clock.instant(), by, settings().previewBudget())
                    .withClosed(clock.instant());
        }
        String id = now.nextSuggestionId();
        // A hand-added suggestion has no owner and skips the map bound, the rate limit and the pin
        // count that players' pins face.
        PickerState next = now.withPin(new PickerState.Pin(
                id,
                clean(name),
                x,
                z,
                Optional.empty(),
                true,
                clock.instant(),
                Optional.empty(),
                Optional.empty(),
                false,
                PickerState.Preview.NONE));
        save(next);
        audit.record(by, "picker-suggest", id, "added", x + " " + z);
        changedEvent(next);
        return Reply.done(m.get("picker.suggestion-added", "pin", id));
    }

    // ── preparation and acceptance ───────────────────────────────────────────

    /**
     * Queue every surviving suggested or shortlisted pin's preview for rendering — budget
     * allowing, and only on a Minecraft version a human has confirmed.
     */
    public Reply prepare(boolean confirm, String by) {
        // Works on any picker that has standing suggestions or shortlisted pins, running or not.
        Messages m = messages();
        PickerState now = state;
        String version = platform.world().gameVersion();
        // The last shortlist's pins wait for a confirmed version as the suggestions do.
        List<String> shortlisted = now == null ? List.of() : now.lastRound()
                .filter(r -> r.kind() == PickerState.RoundKind.SHORTLIST)
                .flatMap(r -> r.outcome().map(o -> o.top(r.through()))).orElse(List.of());
        java.util.function.Predicate<PickerState.Pin> waits =
                p -> (p.suggested() || shortlisted.contains(p.id())) && !p.removed();
        if (now == null || now.pins().stream().noneMatch(waits)) {
            return Reply.refused(m.get("picker.no-suggestions"));
        }
        // Without confirm, preparation goes ahead only if the server's current version is the one
        // already confirmed.
        if (!confirm && !now.confirmedVersion().equals(Optional.of(version))) {
            return Reply.refused(m.get("picker.confirm-version", "version", version));
        }
        // The version is confirmed on the state before queueing, so queuePreview sees it and does
        // not ask for it again.
        PickerState next = now.withConfirmedVersion(version);
        int queued = 0;
        for (PickerState.Pin pin : now.pins()) {
            // Every non-ready suggestion or shortlisted pin is queued again, including those that
            // ran out of budget before.
            if (waits.test(pin) && pin.preview().state() != PickerState.PreviewState.READY) {
                next = queuePreview(next, pin.id());
                queued++;
            }
        }
        save(next);
        audit.record(by, "picker-prepare", "season " + next.season(), "queued", queued + " on " + version);
        changedEvent(next);
        return Reply.done(m.get("picker.preparing",
                "count", Integer.toString(queued),
                "used", Integer.toString(previews.used()),
                "budget", Integer.toString(next.previewBudget())));
    }

    /**
     * Queue the preview of every standing suggested pin that has none yet. Used at the
     * prepare time.
     */
    private void queueSuggestions(PickerState now) {
        // Unlike prepare, only suggestions with no preview at all are queued, so previews refused
        // for budget are not tried again automatically.
        PickerState next = now;
        for (PickerState.Pin pin : now.pins()) {
            if (pin.suggested() && !pin.removed()
                    && pin.preview().state() == PickerState.PreviewState.NONE) {
                next = queuePreview(next, pin.id());
            }
        }
        save(next);
        fire();
    }

    /**
     * Queue one pin's preview for rendering — budget allowing, and only once a version is
     * confirmed. A ready preview is not queued again. Returns the state carrying the
     * queue entry, so a caller making several changes saves them together.
     */
    private PickerState queuePreview(PickerState now, String id) {
        // A missing pin or one with a ready preview is left unchanged.
        Optional<PickerState.Pin> pin = now.pin(id);
        if (pin.isEmpty() || pin.get().preview().state() == PickerState.PreviewState.READY) {
            return now;
        }
        // Without a confirmed version nothing is marked on the pin, so the same pin can be queued
        // again once a version is confirmed.
        if (now.confirmedVersion().isEmpty()) {
            // Without a confirmed version the render waits, and the moderators are asked
            // to confirm one.
            announcer.admins(
                    PERMISSION_MODERATE,
                    "picker.confirm-version",
                    "version",
                    platform.world().gameVersion());
            return now;
        }
        // The budget compares previews already used with the state's budget; with a budget of zero
        // every pin is marked out of budget.
        if (previews.used() >= now.previewBudget()) {
            // A refused render is remembered as such, so the map and the votes can say so.
            return now.mapPin(id, p -> p.withPreview(
                    new PickerState.Preview(PickerState.PreviewState.NO_BUDGET, 0, 0, Optional.empty())));
        }
        // The job is queued before the pin is marked, and the returned state carries the QUEUED
        // mark for the caller to save.
        previews.queue(job(pin.get()));
        return now.mapPin(id, p -> p.withPreview(
                new PickerState.Preview(PickerState.PreviewState.QUEUED, 0, 0, Optional.empty())));
    }

    /** A pin's preview, as a render job. */
    private Previews.Job job(PickerState.Pin pin) {
        // The preview size is at least 16, whatever the config sets.
        return new Previews.Job(pin.id(), pin.x(), pin.z(), Math.max(16, settings().preview()));
    }

    /** The previews runner reporting in — into state, then out to the listeners. */
    private void previewed(Previews.Progress progress, String version) {
        // Called by the previews runner as chunks render; a report after the state is gone is
        // ignored.
        PickerState now = state;
        if (now == null) {
            return;
        }
        // Out of budget wins over finished, so a render stopped by the budget is never shown as
        // ready.
        PickerState.PreviewState s = progress.outOfBudget()
                ? PickerState.PreviewState.NO_BUDGET
                : progress.finished() ? PickerState.PreviewState.READY : PickerState.PreviewState.RENDERING;
        // Progress and the version rendered on are stored on the pin every time.
        PickerState next = now.mapPin(progress.pin(), p -> p.withPreview(new PickerState.Preview(
                s,
                progress.done(),
                progress.total(),
                Optional.of(version))));
        save(next);
        // Progress is saved every time, but the listeners hear only of the finish and of
        // every 32nd chunk.
        if (progress.finished()) {
            changedEvent(next);
            if (progress.outOfBudget()) {
                announcer.admins(PERMISSION_MODERATE, "picker.budget-spent", "pin", progress.pin());
            }
        } else if (progress.done() % 32 == 0) {
            fire();
        }
    }

    /** The winning pin, if the picker has one and it still exists. */
    public Optional<PickerState.Pin> winner(PickerState now) {
        // A decision naming a pin that the state no longer has gives no winner.
        return now.winner().flatMap(d -> now.pin(d.pin()));
    }

    /**
     * The spawn candidate name for a pin: {@code pick-} and a slug of its label, or of its
     * id when the label gives none starting with a letter, capped at 32 characters.
     */
    static String candidateName(PickerState.Pin pin) {
        // Runs of anything but lower-case letters and digits become one dash, and dashes at either
        // end are trimmed: "North Hills!" becomes "north-hills".
        String slug = pin.label().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // A slug that is empty or starts with a digit, such as "3-oaks", is replaced by the pin's
        // id.
        if (slug.isEmpty() || !Character.isLetter(slug.charAt(0))) {
            slug = pin.id();
        }
        String name = "pick-" + slug;
        // The name is cut to 32 characters and any dashes left at its end are trimmed.
        return name.length() > 32 ? name.substring(0, 32).replaceAll("-+$", "") : name;
    }

    /**
     * Accept the result, in two steps.
     *
     * <p>
     * First call: record the winner as a spawn candidate of the season, at the surface of its
     * spot. Second call: make that candidate the season's spawn, record the preview's version,
     * report the nearest stronghold, hand over the ending season's land zone, and offer the
     * pre-generation and the pruning — neither is started here.
     */
    public void accept(CommandSource source, boolean confirm, Optional<String> bypassReason) {
        // The hooks must be bound as well as a picker existing, or the command is answered as if
        // no picker were open.
        Messages m = messages();
        PickerState now = state;
        Accepting hooks = accepting;
        if (now == null || hooks == null) {
            source.reply(m.get("picker.not-open"));
            return;
        }
        Optional<PickerState.Pin> won = winner(now);
        if (won.isEmpty()) {
            source.reply(m.get("picker.no-winner"));
            return;
        }
        PickerState.Pin pin = won.get();

        // A winner with warnings blocks the step until someone bypasses them with a reason,
        // which is audited like every bypass.
        PickerMap.Verdict verdict = verdict(pin.x(), pin.z());
        String by = source.player().map(this::nameOf).orElse("console");
        // A winner with warnings and no bypass blocks both steps until a reason is given here or
        // through bypass.
        if (!verdict.good() && pin.bypass().isEmpty()) {
            // A reason that cleans down to nothing counts as no reason.
            if (bypassReason.isEmpty() || clean(bypassReason.get()).isEmpty()) {
                source.reply(
                        m.get(
                                "picker.accept-warned",
                                "warnings",
                                String.join("; ", verdict.warnings().stream()
                                        .map(Messages::plain)
                                        .toList())));
                return;
            }
            String why = clean(bypassReason.get());
            // The bypass is saved on the pin, so the second call and later calls do not ask again.
            now = now.mapPin(pin.id(), p -> p.withBypass(Optional.of(new PickerState.Bypass(why, by, clock.instant()))));
            save(now);
            audit.record(by, "picker-bypass", pin.id(), "bypassed at accept", why);
        }

        String name = candidateName(pin);
        int next = now.season();

        // The first step reads the surface asynchronously and returns at once; the candidate,
        // reply and audit happen later, back on the global scheduler.
        if (!confirm) {
            var where = pin;
            // The surface is read from the world; the candidate is recorded back on the
            // global scheduler.
            PickerState was = now;
            platform.world().surface("minecraft:overworld", where.x(), where.z())
                    .thenAccept(floor -> platform.scheduler().runGlobal(() -> {
                        // The spawn is placed at the centre of the block, half a block in on x and
                        // z, on the surface height read from the world.
                        hooks.candidate(source, name, new Position(
                                "minecraft:overworld", where.x() + 0.5, floor, where.z() + 0.5, 0, 0));
                        source.reply(m.get("picker.accept-candidate", "name", name));
                        audit.record(by, "picker-accept", pin.id(), "candidate", name);
                        changedEvent(was);
                    }));
            return;
        }

        // The second call needs the first: the winner must already be a spawn candidate of
        // the season.
        boolean isCandidate = config.get().season(next)
                .map(f -> f.spawnCandidates().containsKey(name))
                .orElse(false);
        if (!isCandidate) {
            source.reply(m.get("picker.accept-first"));
            return;
        }
        hooks.spawn(source, name);

        // The version is handed over only when the winner's preview recorded one.
        pin.preview().version().ifPresent(v -> hooks.generatedOn(next, v));

        // Tell the operator how far and which way the nearest stronghold is, and record it.
        Optional<PickerMap.Stronghold> stronghold = map().nearestStronghold(pin.x(), pin.z());
        stronghold.ifPresent(s -> {
            // The distance is a straight line rounded to whole blocks: 300 east and 400 south is
            // 500 blocks.
            long distance = Math.round(Math.hypot(s.x() - pin.x(), s.z() - pin.z()));
            String direction = compass(s.x() - pin.x(), s.z() - pin.z());
            source.reply(m.get("picker.stronghold",
                    "distance", PickerMap.blocks(distance),
                    "direction", direction));
            audit.record(by, "picker-stronghold", name, "recorded", distance + " blocks " + direction);
        });

        // The ending season's land zone.
        int ending = next - 1;
        hooks.zone(source, "season-" + ending + "-land");

        // Marked accepted only now, after the spawn and zone are handed over, and saved before the
        // announcements.
        PickerState done = now.withAccepted(clock.instant());
        save(done);
        audit.record(by, "picker-accept", pin.id(), "spawn", name);
        String label = labels(done, List.of(pin.id()));
        announcer.broadcast("picker.accepted", "season", Integer.toString(next), "name", label);
        announcer.discord(List.of(m.get("picker.discord.accepted", "season", Integer.toString(next), "name", label)));

        // Both offers are only messages; pregenerate and the pruning are separate commands.
        if (platform.world().pluginEnabled("Chunky")) {
            source.reply(m.get("picker.pregen-offer"));
        }
        if (settings().prune()) {
            source.reply(m.get("picker.prune-offer"));
        }
        changedEvent(done);
    }

    /** Start Chunky's pre-generation around the accepted winning pin, at this radius. */
    public Reply pregenerate(int radius, String by) {
        // Needs an accepted picker with a winner that still exists.
        Messages m = messages();
        PickerState now = state;
        Optional<PickerState.Pin> won = now == null ? Optional.empty() : winner(now);
        if (now == null || won.isEmpty() || now.accepted().isEmpty()) {
            return Reply.refused(m.get("picker.accept-first"));
        }
        if (!platform.world().pluginEnabled("Chunky")) {
            return Reply.refused(m.get("picker.no-chunky"));
        }
        // The overworld, by the name of its world folder.
        platform.world().console("chunky world " + platform.world().worldName("minecraft:overworld").orElse("world"));
        platform.world().console("chunky center " + won.get().x() + " " + won.get().z());
        platform.world().console("chunky radius " + radius);
        platform.world().console("chunky start");
        audit.record(by, "picker-pregen", won.get().id(), "started", "radius " + radius);
        return Reply.done(m.get("picker.pregen-started", "radius", PickerMap.blocks(radius)));
    }

    /** A compass heading for a direction. */
    static String compass(int dx, int dz) {
        // Angles run clockwise from north, which is negative z: (0, -100) gives 0 and north, (100,
        // 0) gives 90 and east, (0, 100) gives 180 and south.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // The angle is brought into 0 to 360 and split into 45-degree sectors centred on each
        // heading; -10 becomes 350, rounds to sector 8, and wraps to 0, north.
        int index = (int) Math.round(((angle % 360) + 360) % 360 / 45) % 8;
        return names[index];
    }

    // ── go-live support ──────────────────────────────────────────────────────

    /**
     * A warning when the server's version differs from the one the accepted winner's
     * preview was rendered on.
     */
    public List<Message> versionWarnings() {
        // Nothing is said until the picker's result has been accepted.
        PickerState now = state;
        if (now == null || now.accepted().isEmpty()) {
            return List.of();
        }
        String running = platform.world().gameVersion();
        // No warning when the winner's preview has no recorded version or matches the running
        // version.
        return winner(now)
                .flatMap(p -> p.preview().version())
                .filter(v -> !v.equals(running))
                .map(v -> List.<Message>of(messages().get("picker.version-changed", "preview", v, "running", running)))
                .orElse(List.of());
    }

    /** The ids of every pin but the winner. */
    public Set<String> losingPins() {
        // Every pin that is not the winner, removed and merged ones included; with no winner every
        // pin is listed.
        PickerState now = state;
        if (now == null) {
            return Set.of();
        }
        Optional<String> won = winner(now).map(PickerState.Pin::id);
        Set<String> out = new HashSet<>();
        for (PickerState.Pin pin : now.pins()) {
            if (won.isEmpty() || !won.get().equals(pin.id())) {
                out.add(pin.id());
            }
        }
        return out;
    }

    /** The winning pin's x and z, if there is a winner. */
    public Optional<int[]> winningSpot() {
        // The spot is returned as an array of two numbers, x then z.
        PickerState now = state;
        return now == null
                ? Optional.empty()
                : winner(now).map(p -> new int[] {p.x(), p.z()});
    }

    /** The picker has shipped its season: what it still holds becomes inert. */
    public void launched() {
        // Only a running picker is closed and its previews dropped; a closed one is left as it is.
        PickerState now = state;
        if (now != null && now.running()) {
            previews.clear();
            save(now.withClosed(clock.instant()));
            fire();
        }
    }

    // ── helpers the command path needs ───────────────────────────────────────

    /** The name to record a command by. */
    public String by(CommandSource source) {
        // The console records as "console"; a player by their current name.
        return source.player().map(this::nameOf).orElse("console");
    }

    /** A duration a command typed, or empty for a word it did not mean. */
    static Optional<Duration> time(String text) {
        // A parse failure, signalled by an IllegalArgumentException, becomes an empty result.
        try {
            return Optional.of(Durations.parse(text));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** The empty arguments. */
    static Arguments none() {
        // Hands back the shared empty Arguments.
        return Arguments.NONE;
    }

    /** Permission nodes. */
    static final class SeasonsConfigNodes {
        /**
         * The same node announceWinner offers the accept step to.
         */
        static final String ADMIN = "seasons.admin.season";

        private SeasonsConfigNodes() {}
    }

    /** Pins with the suggested ones first, each group in the order of its id's number. */
    static List<PickerState.Pin> sorted(List<PickerState.Pin> pins) {
        // Suggested pins sort first, since false sorts before true; within each group the ids are
        // compared by the number after their first character, so a 2 comes before a 10.
        return pins.stream()
                .sorted(Comparator.comparing((PickerState.Pin p) -> !p.suggested())
                        .thenComparingInt(p -> Integer.parseInt(p.id().substring(1))))
                .toList();
    }

    /**
     * Passes straight through to the game's own description.
     */
    static String describe(SeasonFile.Game game) {
        return game.describe();
    }
}
