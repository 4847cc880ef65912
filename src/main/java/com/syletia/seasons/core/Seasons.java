/*
 * Builds every service of the seasons plugin in one start call, wires them to one another and to
 * the platform, and then answers the public API by handing each query to the service that owns it.
 * start runs in a fixed order: it finishes an interrupted reset and loads the config, then opens
 * the journal and reads the player records. Next it builds the hall, archive, vault, season, zone,
 * API, picker and setup services, replays open journal operations, starts the services and
 * registers commands and event handlers. Services that need the journal are built only when it
 * opened; the rest of the code sees them as empty Optionals or null fields. Every service field
 * stays null until start assigns it, so the API methods check it and fall back to an empty answer,
 * and many queries hop to the server thread through a future. stop tears everything down once,
 * ending with the player flush, the writer, the alerts, the webhooks and the map publisher.
 */
package com.syletia.seasons.core;

import com.syletia.seasons.api.ArchiveView;
import com.syletia.seasons.api.AuditEntry;
import com.syletia.seasons.api.AuditPage;
import com.syletia.seasons.api.AuditQuery;
import com.syletia.seasons.api.FirstClaim;
import com.syletia.seasons.api.GalleryView;
import com.syletia.seasons.api.HallDisplayView;
import com.syletia.seasons.api.HallMap;
import com.syletia.seasons.api.HallPlan;
import com.syletia.seasons.api.Leaderboards;
import com.syletia.seasons.api.LiveCell;
import com.syletia.seasons.api.LivePrivacy;
import com.syletia.seasons.api.MuseumView;
import com.syletia.seasons.api.OnlinePlayer;
import com.syletia.seasons.api.PendingPlayer;
import com.syletia.seasons.api.PickerReply;
import com.syletia.seasons.api.PickerSurvey;
import com.syletia.seasons.api.PickerVerdict;
import com.syletia.seasons.api.PickerView;
import com.syletia.seasons.api.PlayerAdvancements;
import com.syletia.seasons.api.PlayerProfile;
import com.syletia.seasons.api.RecapView;
import com.syletia.seasons.api.SeasonFigures;
import com.syletia.seasons.api.SeasonSummary;
import com.syletia.seasons.api.SeasonView;
import com.syletia.seasons.api.SeasonsApi;
import com.syletia.seasons.api.SetupView;
import com.syletia.seasons.api.VoteView;
import com.syletia.seasons.api.WaypointView;
import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.announce.AdminAlerts;
import com.syletia.seasons.core.announce.Announcements;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.announce.Webhooks;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.Archiver;
import com.syletia.seasons.core.archive.Unarchiver;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigCommands;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.ConfigProblem;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.ConfigUpgrade;
import com.syletia.seasons.core.curate.Curation;
import com.syletia.seasons.core.dragon.Dragon;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.guard.Immunity;
import com.syletia.seasons.core.guard.IntentRouter;
import com.syletia.seasons.core.guard.Tripwire;
import com.syletia.seasons.core.hall.AnchorDrag;
import com.syletia.seasons.core.hall.BoxEdits;
import com.syletia.seasons.core.hall.CellCards;
import com.syletia.seasons.core.hall.CellEdits;
import com.syletia.seasons.core.hall.CellFixes;
import com.syletia.seasons.core.hall.CellKit;
import com.syletia.seasons.core.hall.CellLayoutCommands;
import com.syletia.seasons.core.hall.CellLayouts;
import com.syletia.seasons.core.hall.CellMoveCommands;
import com.syletia.seasons.core.hall.CellMoves;
import com.syletia.seasons.core.hall.CellRows;
import com.syletia.seasons.core.hall.CellShrink;
import com.syletia.seasons.core.hall.Dealer;
import com.syletia.seasons.core.hall.DisplayDrag;
import com.syletia.seasons.core.hall.Exchange;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.GalleryOrder;
import com.syletia.seasons.core.hall.Gates;
import com.syletia.seasons.core.hall.HallAudit;
import com.syletia.seasons.core.hall.HallCheck;
import com.syletia.seasons.core.hall.HallCommands;
import com.syletia.seasons.core.hall.HallDisplays;
import com.syletia.seasons.core.hall.HallImporter;
import com.syletia.seasons.core.hall.HallLists;
import com.syletia.seasons.core.hall.HallOutlines;
import com.syletia.seasons.core.hall.HallRenderer;
import com.syletia.seasons.core.hall.HallRules;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.hall.HallVisits;
import com.syletia.seasons.core.hall.HallWhy;
import com.syletia.seasons.core.hall.Interactions;
import com.syletia.seasons.core.hall.LinkCommands;
import com.syletia.seasons.core.hall.LinkEditor;
import com.syletia.seasons.core.hall.LinkService;
import com.syletia.seasons.core.hall.LinkWorld;
import com.syletia.seasons.core.hall.LiveHall;
import com.syletia.seasons.core.hall.Museum;
import com.syletia.seasons.core.hall.MuseumCommands;
import com.syletia.seasons.core.hall.PlaqueScale;
import com.syletia.seasons.core.hall.Reconciler;
import com.syletia.seasons.core.hall.SeasonCard;
import com.syletia.seasons.core.hall.Stamper;
import com.syletia.seasons.core.hall.TemplateLibrary;
import com.syletia.seasons.core.hall.Wand;
import com.syletia.seasons.core.history.HistoryService;
import com.syletia.seasons.core.history.Summaries;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.map.MapService;
import com.syletia.seasons.core.map.MarkerCommands;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.pet.Pets;
import com.syletia.seasons.core.picker.PickerCommands;
import com.syletia.seasons.core.picker.PickerService;
import com.syletia.seasons.core.picker.Pruner;
import com.syletia.seasons.core.picker.SeedSecret;
import com.syletia.seasons.core.picker.Versions;
import com.syletia.seasons.core.picker.Votes;
import com.syletia.seasons.core.player.FurthestTracker;
import com.syletia.seasons.core.player.LoginService;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.player.RosterCommands;
import com.syletia.seasons.core.player.SeasonEntry;
import com.syletia.seasons.core.port.Milestones;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Sessions;
import com.syletia.seasons.core.reach.Reach;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.scenario.ScenarioHooks;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.FirstsTracker;
import com.syletia.seasons.core.season.LaunchSequence;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.RolloverArchiver;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.SeasonStore;
import com.syletia.seasons.core.setup.BlockLog;
import com.syletia.seasons.core.setup.Presets;
import com.syletia.seasons.core.setup.Setup;
import com.syletia.seasons.core.setup.SetupChecks;
import com.syletia.seasons.core.setup.SetupCommands;
import com.syletia.seasons.core.setup.SetupWizard;
import com.syletia.seasons.core.snapshot.ApiEvents;
import com.syletia.seasons.core.snapshot.ApiService;
import com.syletia.seasons.core.snapshot.Measures;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.Operation;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.vault.Vault;
import com.syletia.seasons.core.zone.Upcoming;
import com.syletia.seasons.core.zone.ZoneCommands;
import com.syletia.seasons.core.zone.ZoneDrafts;
import com.syletia.seasons.core.zone.Zones;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The plugin singleton: builds the services and holds their state.
 */
public final class Seasons implements SeasonsApi {

    /**
     * Static so that static helpers such as logFailure can log too.
     */
    private static final Logger LOG = SeasonsLog.get();
    /**
     * The admin-season node gates the join-time admin notices and the setup hint here, and it is
     * handed to the history, pruner, versions, picker and roster commands.
     */
    public static final String PERMISSION_ADMIN_SEASON = "seasons.admin.season";
    public static final String PERMISSION_ADMIN_CONFIG = "seasons.admin.config";
    public static final String PERMISSION_INFO = "seasons.info";

    /**
     * The one gateway to the server: storage paths, scheduler, world, players, permissions,
     * commands, events and displays all come from it.
     */
    private final Platform platform;
    private final String version;
    private final Clock clock;
    private final Webhooks webhooks;
    /**
     * Publishes the picker layer and map markers; it is closed last in stop.
     */
    private final MapPublisher maps;
    /**
     * An immutable copy made in the constructor, so later changes to the caller's map never reach
     * the config loader.
     */
    private final Map<String, String> environment;
    /**
     * The serial writer shared by every store and service built in start; stop closes it only
     * after the final player flush has been started.
     */
    private final SerialWriter writer;
    /**
     * When present, the same object also serves as the crash points handed to the journalled
     * services, and after start it receives the wiring for scenario tests.
     */
    private final Optional<ScenarioHooks> hooks;
    /** The one mutable config reference the services read; {@code /season reload} swaps it. */
    private final ConfigHolder config = new ConfigHolder(ConfigLoader.defaults());
    /**
     * Null until start; currentSeason, state and the join notices read it and treat null as no
     * season.
     */
    private @Nullable SeasonService service;
    private @Nullable SeasonCommands commands;
    private @Nullable CommandHelp commandHelp;
    private @Nullable PlayerStore store;
    private @Nullable Tripwire tripwire;
    private @Nullable LoginService loginService;
    private @Nullable FirstsTracker firsts;
    private @Nullable Pets pets;
    private @Nullable Dragon dragon;
    private @Nullable AdminAlerts alerts;
    private @Nullable Curation curation;
    private @Nullable Wand wand;
    private @Nullable HallOutlines outlines;
    private @Nullable PlaqueScale plaqueScale;
    /**
     * Kept so the leave handler can tell the reset command that a player left.
     */
    private @Nullable ResetCommand reset;
    /**
     * Makes stop run its teardown only once; the reset command is given stop too, so a second call
     * is expected.
     */
    private boolean stopped;
    /**
     * Both join-time notices wait this long after the join, and each checks again that the player
     * is still online before it speaks.
     */
    private static final java.time.Duration LEFT_OUT_NOTICE_DELAY =
            java.time.Duration.ofSeconds(3);
    /** How recently a player must first have been seen this season to count as new to it. */
    private static final java.time.Duration FIRST_JOIN = java.time.Duration.ofMinutes(2);
    /**
     * The repeating flush of player records; stop cancels it before the last flush so the two
     * never overlap.
     */
    private @Nullable ScheduledTask flusher;
    /**
     * Run by the launch sequence once the season has launched. Entries are added later in start
     * than the launch sequence is built, and the copy-on-write list lets the launch callback
     * iterate while another thread might still add, without a lock.
     */
    private final List<Runnable> afterLaunch = new java.util.concurrent.CopyOnWriteArrayList<>();
    private @Nullable HallService hallService;
    private @Nullable LinkService linkService;
    private @Nullable LinkWorld linkWorld;
    private @Nullable HallVisits visits;
    private @Nullable Reconciler reconciler;
    /**
     * Present only when the cell-move registry exists, which needs the journal.
     */
    private java.util.Optional<GalleryOrder> galleryOrder = java.util.Optional.empty();
    private @Nullable HallRenderer hallRenderer;
    private @Nullable Gates gates;
    private @Nullable HallRules rules;
    private @Nullable Exchange exchange;
    private @Nullable CellKit kit;
    private @Nullable Setup setup;
    /**
     * Empty until start replaces it with a live run of the setup checks, which the setup view and
     * the setup commands both read.
     */
    private java.util.function.Supplier<List<SetupChecks.Line>> setupChecks = List::of;
    /**
     * A no-op until the setup commands exist; the leave handler always calls it, so it must never
     * be null.
     */
    private java.util.function.Consumer<com.syletia.seasons.core.port.PlayerId> setupLeft =
            player -> {};
    /**
     * The fields from here on are null until start assigns them, and the join and leave handlers
     * and the API methods read them at call time.
     */
    private @Nullable ZoneDrafts zoneDrafts;
    private @Nullable Vault vaultService;
    private @Nullable Zones zones;
    private @Nullable MapService map;
    private @Nullable ApiService api;
    private @Nullable LiveHall live;
    private @Nullable HallDisplays hallDisplays;
    private @Nullable Reach reach;
    private @Nullable Measures measures;
    private @Nullable HistoryService history;
    /** The world seed, scrubbed from every outgoing webhook body and picker reply. */
    private final SeedSecret seed = new SeedSecret();
    /**
     * Null until start; the picker API methods answer "Seasons isn't running" or empty while it
     * is.
     */
    private @Nullable PickerService picker;
    private @Nullable PickerCommands pickerCommands;
    private @Nullable Votes votes;
    private @Nullable Pruner pruner;
    private @Nullable Announcements announcements;
    /** The API's own worker, so answering a query never lands on the game thread. */
    private final java.util.concurrent.ExecutorService apiWorker =
            Executors.newThreadPerTaskExecutor(
                    Thread.ofVirtual().name("seasons-api-", 0).factory());
    /** Bus delivery, off the game thread: a slow listener can't stall the server. */
    private final java.util.concurrent.ExecutorService apiEvents =
            Executors.newSingleThreadExecutor(
                    Thread.ofVirtual().name("seasons-api-events").factory());
    /** The archiver a test wires in instead of the real one; null otherwise. */
    private @Nullable RolloverArchiver archiverForTests;
    /** The clock that times intervals; tests replace it. */
    private java.util.function.LongSupplier nanoTime = System::nanoTime;
    /** Whether the first-run setup is offered; a fresh install then starts from the friendly
     *  preset. */
    private boolean offersSetup;

    public Seasons(
            Platform platform,
            String version,
            Clock clock,
            Webhooks webhooks,
            MapPublisher maps,
            Map<String, String> environment,
            SerialWriter writer,
            Optional<ScenarioHooks> hooks) {
        // The seed field is initialised before this body runs, so the scrubbing wrapper below can
        // hold it already.
        this.platform = platform;
        this.version = version;
        this.clock = clock;
        // Every webhook post now passes through the seed scrub; because start keeps updating the
        // same seed object, a post is scrubbed with whatever seed is current when it is sent.
        this.webhooks = scrubbing(webhooks, seed);
        this.maps = maps;
        this.environment = Map.copyOf(environment);
        this.writer = writer;
        this.hooks = hooks;
    }

    /** The setup's block log; only available after {@link #start}. */
    BlockLog blockLog() {
        // Throws a NullPointerException saying "not started" when called before start.
        return java.util.Objects.requireNonNull(setup, "not started").blocks();
    }

    public void offerSetup() {
        // Must be called before start, because loadConfig and the setup's start both read the flag
        // during start.
        offersSetup = true;
    }

    /** Advisories about other installed plugins, shown by the setup checks. */
    private List<String> otherPlugins = List.of();

    public void otherPlugins(List<String> advisories) {
        // Copied once here; the setup checks read it afresh on every run.
        otherPlugins = List.copyOf(advisories);
    }

    /** The "reach" wrap-up source, absent until start. */
    public java.util.Optional<Reach> reach() {
        // Empty before start, and also if start failed before the reach service was built.
        return java.util.Optional.ofNullable(reach);
    }

    /** The "measures" catalogue, absent until {@link #start}. */
    public java.util.Optional<Measures> measures() {
        return java.util.Optional.ofNullable(measures);
    }

    /**
     * Builds every service, opens the journal, replays interrupted operations, registers
     * commands and listeners, and restores an in-progress season.
     */
    public void start() {
        // Start time on the interval clock; the startup summary reports the difference in
        // milliseconds.
        long began = nanoTime.getAsLong();
        var world = platform.storage().worldDataDirectory();
        // Work handed to this runs on the server thread.
        java.util.concurrent.Executor serverThread = platform.scheduler()::runGlobal;
        try {
            // An interrupted reset is finished before anything reads the config or the world data.
            // The displays it left behind are removed later on the server thread, and a failure is
            // only logged so startup goes on.
            var leftover = ResetCommand.finishInterrupted(world, platform.storage().configDirectory());
            if (!leftover.isEmpty()) {
                serverThread.execute(() -> ResetCommand.removeDisplays(platform, leftover));
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Can't finish the interrupted /season reset; remove what is left by hand", e);
        }
        // The loader is given the platform's checks for dimension, item and gate-block names, so
        // the config can be validated against the running world.
        var loader = new ConfigLoader(
                platform.storage().configDirectory(),
                world,
                environment,
                platform.world()::dimensionExists,
                platform.world()::isItem,
                platform.world()::isGateBlock);
        // Sets the config holder; the returned list is empty whenever a snapshot loaded, and
        // otherwise lists the problems that kept the bundled defaults in force.
        var startupProblems = loadConfig(loader);

        // The configured seed is set first, then the detected world seed is added where the
        // platform can read it, and a reload keeps the configured seed in step through the onSet
        // listener.
        seed.set(config.get().secrets().seed());
        // The world's own seed, where the platform can read it.
        try {
            seed.detected(platform.world().seed());
        } catch (RuntimeException e) {
            LOG.debug("The world's seed can't be read here", e);
        }
        config.onSet(next -> seed.set(next.secrets().seed()));
        // Stays null when the journal can't open; every journal-dependent service is then left
        // out, and the error text goes to the commands and the setup checks.
        Journal journal = null;
        var journalError = Optional.<String>empty();
        try {
            journal = Journal.open(world.resolve("data/journal.log"), writer, clock);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing exception message into the text "null" rather than
            // failing.
            journalError = java.util.Optional.of(String.valueOf(e.getMessage()));
            LOG.error("Can't open the journal; nobody can be archived until it is fixed", e);
        }

        // Assigned at once so the join handlers and stop can reach the store even if loading
        // fails.
        var players = new PlayerStore(world.resolve("data/players"), writer);
        store = players;
        // Startup waits until every record is read.
        try {
            // join blocks startup until every record is read; a failure is logged and startup
            // continues with whatever records loaded.
            players.loadAll().join();
        } catch (RuntimeException e) {
            LOG.error("Can't read the player records", e);
        }
        var roster = new Roster(world.resolve("data/roster.json"), writer);
        roster.load();
        var archives = new ArchiveFiles(world.resolve("data/archives"));
        var vaults = new VaultFiles(world.resolve("data/vaults"));
        var audit = new AuditLog(world.resolve("audit"), writer, clock);
        // One hold shared by the archiver, unarchiver, vault, exchange, visits, firsts and launch:
        // a held player is kept out of each of them.
        var hold = new ArchiveHold();
        var immunity = new Immunity(clock);
        var announcer = new Announcer(platform.players(), platform.permissions(), webhooks, config);
        var adminAlerts = new AdminAlerts(platform.scheduler(), webhooks, config);
        alerts = adminAlerts;
        // The cast means a scenario hook must also implement CrashPoints, or this throws
        // ClassCastException; without hooks the no-op crash points are used.
        CrashPoints crash = hooks.map(h -> (CrashPoints) h).orElse(CrashPoints.NONE);
        var pets = new Pets(platform, config, players, audit, Optional.ofNullable(journal));
        this.pets = pets;
        // A player entering the season takes their pets along.
        var entry = new SeasonEntry(
                platform,
                config,
                players,
                immunity,
                clock,
                player -> pets.travel(player));
        // The hall service is the hub most later services are built on; it gets the default random
        // generator.
        var halls = new HallService(
                platform,
                config,
                loader::galleryFile,
                world.resolve("backups"),
                writer,
                clock,
                players,
                archives,
                announcer,
                audit,
                RandomGenerator.getDefault());
        hallService = halls;
        // The roster is bound before the hall file is set and before any service asks the hall
        // about players.
        halls.bindRoster(roster);
        halls.hallFile(loader.hallFile());
        var hallAudit = new HallAudit(audit, clock);
        // Visits spawn players through the season entry, so a visitor sent back lands where a
        // season entrant would.
        var visiting = new HallVisits(
                platform,
                config,
                halls,
                hallAudit,
                players,
                immunity,
                clock,
                entry::spawn);
        visits = visiting;
        var linking = new LinkService(platform, config, halls, players, entry::spawn, clock);
        linkService = linking;
        // Visits and links need each other, so the link service is bound after both exist.
        visiting.bindLinks(linking);
        var linkWorld = new LinkWorld(platform, config, halls, visiting);
        this.linkWorld = linkWorld;
        var renderer = new HallRenderer(platform, config, writer, archives, halls);
        // The renderer itself is built from the hall service, so the redraw is bound afterwards to
        // close the cycle.
        halls.bindRedraw((player, season) -> renderer.render(player, season));
        hallRenderer = renderer;
        // The hall view built with the renderer; the archiver, unarchiver and furthest tracker use
        // it, the last one for its bounds.
        var hall = halls.hall(renderer);
        var museumFiles = new com.syletia.seasons.core.hall.MuseumFiles(
                world.resolve("museum.yml"),
                world.resolve("data/museum"));
        var museum = new Museum(
                platform,
                config,
                halls,
                museumFiles,
                writer,
                Optional.ofNullable(journal),
                hold,
                audit,
                crash,
                clock);
        // The reconciler gets the interval clock and the alerts, so a reconcile can be timed and
        // reported.
        var reconciling = new Reconciler(
                platform,
                halls,
                renderer,
                writer,
                audit,
                museum,
                nanoTime,
                adminAlerts);
        reconciler = reconciling;
        var policy = new Interactions(config, halls);
        // The item-return function reads the vault field when it runs, not when it is built: the
        // vault is made later and only when the journal opened, so until then every return fails
        // with an IllegalStateException.
        var trading = new Exchange(platform, config, halls, this::state, hold::isHeld,
                (player, item, why, ref) -> {
                    var to = vaultService;
                    // The vault exists only when the journal opened.
                    return to == null
                            ? java.util.concurrent.CompletableFuture.failedFuture(
                                    new IllegalStateException(
                                            "there is no vault without the journal"))
                            : to.returnItem(player, item, why, java.util.Optional.of(ref));
                },
                audit, adminAlerts);
        exchange = trading;
        var hallRules = new HallRules(platform, config, halls, hallAudit, reconciling, policy,
                trading);
        rules = hallRules;
        // These all start empty and are filled only inside the journal branch below; everything
        // after that branch has to cope with their absence.
        Optional<HallImporter> importer = Optional.empty();
        var cellEdits = new CellEdits(platform, config, halls);
        var wanding = new Wand(platform, config, halls, cellEdits, this::currentSeason);
        wand = wanding;
        Optional<Stamper> stamper = Optional.empty();
        Optional<CellLayouts> layouts = Optional.empty();
        Optional<CellMoves> cellMoves = Optional.empty();
        Optional<Archiver> archiver = Optional.empty();
        Optional<Unarchiver> unarchiver = Optional.empty();
        Optional<JournalRecovery> recovery = Optional.empty();
        Optional<Vault> vault = Optional.empty();
        // The count of journal operations still open at startup, for the summary; it stays 0
        // without a journal.
        int interrupted = 0;
        // Every archive fails until the journal branch replaces this with the real archiver, so a
        // season can never roll over into an archive without a journal.
        RolloverArchiver rollover = refusingArchiver();
        if (journal != null) {
            // Recovered operations run on the server thread, and each finished or failed one is
            // reported to admins through recoveryAlerts.
            var replay = new JournalRecovery(journal, serverThread, recoveryAlerts(adminAlerts));
            var archiving = new Archiver(
                    platform,
                    config,
                    clock,
                    writer,
                    journal,
                    replay,
                    archives,
                    vaults,
                    players,
                    hall,
                    audit,
                    announcer,
                    hold,
                    immunity,
                    crash);
            var unarchiving = new Unarchiver(
                    platform,
                    clock,
                    writer,
                    journal,
                    archives,
                    vaults,
                    players,
                    hall,
                    audit,
                    hold);
            // Every recovery handler is registered before recoverAll runs further down, so replay
            // finds one for each operation kind the journal may hold.
            replay.register(Operation.ARCHIVE, archiving.recovery());
            replay.register(Operation.UNARCHIVE, unarchiving.recovery());
            // The curating check reads the curation field when it is called; that field is set
            // later in this branch, so until then no owner counts as curating.
            var importing = new HallImporter(
                    platform,
                    writer,
                    journal,
                    archives,
                    players,
                    halls,
                    renderer,
                    audit,
                    crash,
                    clock,
                    world,
                    hold,
                    owner -> curation != null && curation.curating(owner));
            replay.register(Operation.IMPORT, importing.recovery());
            replay.register(Operation.IMPORT_UNDO, importing.undoRecovery());
            var vaulting = new Vault(
                    platform,
                    config,
                    this::state,
                    writer,
                    journal,
                    vaults,
                    hold,
                    audit,
                    crash,
                    clock);
            replay.register(Operation.VAULT_WITHDRAW, vaulting.recovery());
            // Whether the player's archive of that season is still open in the journal.
            vaulting.bindArchiveOpen((player, season) -> replay.open(player).stream()
                    .anyMatch(op -> op.operation() == Operation.ARCHIVE
                            && op.season() == season.intValue()));
            replay.register(Operation.MUSEUM, museum.recovery());
            // Items curation gives back go through the vault, tagged with the reason and reference
            // the curation supplies.
            var curating = new Curation(
                    platform,
                    config,
                    archives,
                    vaults,
                    new com.syletia.seasons.core.curate.CurateFiles(world.resolve("data")),
                    museum,
                    renderer,
                    players,
                    writer,
                    journal,
                    replay,
                    hold,
                    audit,
                    announcer,
                    adminAlerts,
                    crash,
                    clock,
                    back -> vaulting.returnItem(back.owner(), back.item(), back.why(),
                            java.util.Optional.of(back.ref())));
            replay.register(Operation.CURATE, curating.recovery());
            // The stamper reads templates from the world's templates folder and keeps its own
            // state under data/stamps.
            var stamping = new Stamper(platform, config, halls,
                    new TemplateLibrary(world.resolve("templates"), platform.templates()),
                    journal, writer, audit, crash, world.resolve("data/stamps"),
                    this::currentSeason, clock);
            replay.register(Operation.STAMP, stamping.recovery());
            stamper = Optional.of(stamping);
            // Cell layouts get their own template library over the same folder the stamper uses.
            var laying = new CellLayouts(platform, config, halls, journal, writer, audit,
                    world.resolve("data/cells"), clock,
                    Optional.of(new TemplateLibrary(world.resolve("templates"),
                            platform.templates())));
            // Admins are told when a cell's template can't be used and the default is laid.
            laying.bindNotice((ref, key) -> {
                var why = config.get().messages().text(key,
                        "cell", ref.key(),
                        "template", config.get().config().cells().defaultLayout());
                announcer.admins("seasons.admin.hof", "alerts.layout-template",
                        "cell", ref.key(), "why", why);
            });
            replay.register(Operation.CELL_CLEAR, laying.recovery());
            layouts = Optional.of(laying);
            var moving = new CellMoves(
                    platform, config, halls, journal, writer, audit,
                    world.resolve("data/cells/moves"), clock, laying);
            // A moved cell's old drawing is cleared first, then its owner for the gallery's
            // season, if any, is drawn again.
            moving.bindRedraw(ref -> {
                renderer.clear(ref);
                ref.cell().owner(ref.gallery().season())
                        .ifPresent(owner -> renderer.render(owner, ref.gallery().season()));
            });
            moving.bindCrash(crash);
            replay.register(Operation.CELL_MOVE, moving.recovery());
            cellMoves = Optional.of(moving);
            curation = curating;
            vault = Optional.of(vaulting);
            vaultService = vaulting;
            importer = Optional.of(importing);
            // Counted before recoverAll, so the summary reports how many operations were open at
            // startup rather than how many remain.
            interrupted = JournalRecovery.openOperations(journal.entries()).size();
            // Runs only now that every handler above is registered.
            replay.recoverAll();
            archiver = Optional.of(archiving);
            unarchiver = Optional.of(unarchiving);
            recovery = Optional.of(replay);
            rollover = archiving;
            // Gates exist only with the journal; later code checks the field for null.
            gates = new Gates(platform, config, halls, journal, audit, crash, announcer);
        }
        // Built before the launch sequence, which tells it when the season launched.
        var fight = new Dragon(platform, config, announcer, audit, Optional.ofNullable(journal),
                vault, vaults, writer, crash, clock);
        dragon = fight;
        // The launch sequence refuses while a held or unsettled player remains, and its completion
        // callback starts the dragon fight and then runs every afterLaunch entry.
        var launch = new LaunchSequence(
                platform,
                config,
                announcer,
                entry,
                hold::held,
                unsettled(players, recovery),
                Optional.ofNullable(journal),
                () -> {
                    // Runs once the season has launched.
                    fight.launched();
                    afterLaunch.forEach(Runnable::run);
                });
        // A test archiver set through useArchiver before start takes the place of the rollover
        // archiver.
        var seasons = new SeasonService(
                platform.players(),
                platform.scheduler(),
                clock,
                new SeasonStore(world.resolve("data/season.json"), writer),
                writer,
                config,
                announcer,
                archiverForTests != null ? archiverForTests : rollover,
                launch,
                world.resolve("seasons"),
                world.resolve("backups"));
        service = seasons;
        var settingUp = new Setup(platform, writer, clock, world,
                platform.storage().configDirectory());
        setup = settingUp;
        // The season service asks whether the setup is active and how many players still wait to
        // be archived through a season.
        seasons.bindSetup(settingUp::active);
        seasons.bindWaiting(season -> waitingFor(season, players));
        var zoning = new Zones(platform, config, announcer, audit, clock, halls::inHall,
                entry::spawn, hold::isHeld, players);
        zones = zoning;
        zoning.bind(seasons);
        zoning.bindPaused(settingUp::zonesPaused);
        // Pets learn the season state and follow the zones' decisions.
        pets.bind(seasons::state, zoning::decide);
        fight.bind(seasons);
        museum.bind(seasons::state, reconciling);
        // The museum hears of a slain dragon only after the season has been saved.
        fight.bindSlain(season -> seasons.afterSave(() -> museum.dragonSlain(season)));
        seasons.onEnding(museum::seasonEnded);
        archiver.ifPresent(a -> a.bind(seasons::state));
        // Awards run their follow-up work on the server thread and leave alts out.
        var awarding = new Awards(config, archives, writer, seasons, announcer, clock,
                serverThread);
        awarding.exclude(roster::isAlt);
        awarding.bind((season, winners) -> {
            // Redraw the winners' cells, then the museum.
            for (PlayerId player : winners) {
                renderer.render(player, season);
            }
            museum.seasonEnded(season);
        });
        // API events are delivered off the game thread.
        var bus = new ApiEvents(apiEvents);
        // The API service answers queries on its own worker and publishes events through the bus,
        // so neither runs on the game thread.
        var apiService = new ApiService(platform, config, clock, players, archives,
                seasons::state, zoning::inForce, apiWorker, bus, museumFiles, audit, writer);
        apiService.exclude(roster::isAlt);
        var measuring = new Measures(platform, players, apiService, seasons::state, apiWorker,
                writer, world.resolve("data/typed-baselines.json"), clock);
        measuring.exclude(roster::isAlt);
        // The display interval is read once here; a later reload doesn't reach this call.
        measuring.keepFor(config.get().config().hof().displays().every());
        measures = measuring;
        entry.bindBaselined(measuring::entered);
        halls.bindRanking(measuring::ranking);
        // Live cells keep their state under data/live and draw through the renderer.
        var living = new LiveHall(platform, config, halls, players, renderer, writer,
                world.resolve("data/live"), clock);
        live = living;
        living.bindBlocked(zoning::blocks);
        renderer.bindLive(living::look);
        // A live cell opens its viewing menu.
        halls.bindLiveView((viewer, ref) -> {
            if (!living.live(ref)) {
                return false;
            }
            // The view opens on the server thread later; returning true at once tells the hall the
            // click was handled.
            platform.scheduler().runGlobal(() -> living.openView(viewer, ref));
            return true;
        });
        // The dealer reads its saved deals before the hall asks it anything.
        var dealer = new Dealer(halls, config, layouts, renderer, writer, audit,
                world.resolve("data/deals.properties"), serverThread);
        dealer.load();
        halls.bindDealt(dealer::dealt);
        cellMoves.ifPresent(m -> m.bindDealer(dealer));
        // The hall asks the dealer whether a cell needs preparing and has it prepare it.
        halls.bindPrepare(dealer::needsPreparing, dealer::prepare);
        var displays = new HallDisplays(platform, config, halls, measuring, living, renderer,
                writer, world.resolve("displays.yml"), clock);
        hallDisplays = displays;
        displays.bindSelection(wanding::selection);
        reconciling.bindShowcase(displays::shownIn);
        seasons.onEnding(displays::seasonEnding);
        seasons.onEnding(halls::prepareForEnd);
        // Admins hear of the dealer's problems before the homecoming.
        zoning.bindBeforeHomecoming(() -> {
            for (var problem : dealer.problems()) {
                // Each problem is a message key suffix with its placeholder values.
                announcer.admins("seasons.admin.hof", "decorate.problem." + problem.getKey(),
                        problem.getValue().toArray(String[]::new));
            }
        });
        // A layout the dealer refuses is told to admins in game and by alert.
        dealer.bindAlert(no -> {
            // The cell is named by key when the refusal has one, otherwise as an empty string.
            String cell = no.ref().map(HallService.CellRef::key).orElse("");
            String why = config.get().messages()
                    .text("hof.layout." + no.key(), no.placeholders().toArray(String[]::new));
            announcer.admins("seasons.admin.hof", "alerts.layout-refused", "cell", cell,
                    "why", why);
            adminAlerts.alert("alerts.layout-refused", "cell", cell, "why", why);
        });
        apiService.bindUpcoming(zoning::upcoming);
        zoning.onHomecoming(halls::homecomingCame);
        api = apiService;
        zoning.onEntered(apiService::zoneEntered);
        // The galleries are copied from the current config on every call, so a reload is seen.
        var summarising = new Summaries(
                new com.syletia.seasons.core.history.SummaryFiles(
                        world.resolve("data/summaries")),
                archives,
                players,
                writer,
                seasons::state,
                () -> List.copyOf(config.get().allGalleries()),
                clock,
                serverThread);
        summarising.exclude(roster::isAlt);
        var historyService = new HistoryService(platform, config, summarising, players,
                seasons::state, announcer, audit, writer, clock, version,
                PERMISSION_ADMIN_SEASON);
        history = historyService;
        // A ready recap is told both to the API and to the history service.
        summarising.onReady(season -> {
            apiService.recapsReady(season);
            historyService.ready(season);
        });
        awarding.onSettled(season -> summarising.rebuild(season));
        halls.bindRecapLine(historyService::cardLine);
        // One archive event fans out to the awards, the API, the summaries and the live hall.
        archiver.ifPresent(a -> a.onArchived((player, season) -> {
            awarding.archived(player, season);
            apiService.archived(player, season);
            summarising.archived(player, season);
            living.archived(player);
        }));
        seasons.onIntermission(awarding::intermission);
        seasons.onIntermission(living::ended);
        // The picker holds the seed, so what it says can be scrubbed, and it publishes events
        // through the bus.
        var picking = new PickerService(platform, config, writer, clock, audit, announcer,
                players, roster, seasons::state, seed, world.resolve("data"), bus::publish);
        picker = picking;
        var voting = new Votes(platform, config, writer, clock, audit, announcer, players,
                roster, seasons::state, world.resolve("data"), bus::publish);
        voting.bindPicker(picking);
        votes = voting;
        var pruning = new Pruner(platform, config, clock, audit, announcer, picking, maps,
                world, PERMISSION_ADMIN_SEASON);
        pruner = pruning;
        // Publishes the picker layer with the pruner's shown set; it runs when the picker or
        // pruner change, after each reload and once when startup ends.
        Runnable redrawPicker = () -> maps.picker(picking.layer(pruning.shown()));
        picking.onChanged(redrawPicker);
        pruning.onChanged(redrawPicker);
        var announcing = new Announcements(platform.scheduler(), config, announcer, writer,
                clock, world.resolve("data"));
        announcements = announcing;
        // A second onSet listener: after a reload the picker reloads and redraws on the server
        // thread.
        config.onSet(next -> platform.scheduler().runGlobal(() -> {
            picking.reloaded();
            redrawPicker.run();
        }));
        // The season service restores its state first, so the setup can be told whether a season
        // state exists or failed to load; only when both are false does it see none.
        seasons.start();
        settingUp.start(offersSetup, seasons.state().isPresent() || seasons.loadError().isPresent());
        // The gate and stamper block logs come from the setup, so they can only be bound once the
        // setup has started.
        if (gates != null) {
            gates.bindBlocks(settingUp.blocks());
        }
        stamper.ifPresent(s -> s.bindBlocks(settingUp.blocks()));
        fight.start();
        // At intermission, owners not yet archived through the season have their cells redrawn.
        seasons.onIntermission(season -> {
            for (var gallery : halls.seasonGalleries(season)) {
                for (var cell : gallery.cells()) {
                    // For example, in season 5 an owner archived through 4 is redrawn, one
                    // archived through 5 is not, and an owner with no record is skipped.
                    cell.owner(season)
                            .filter(owner -> players.find(owner)
                                    .map(r -> r.archivedThrough() < season)
                                    .orElse(false))
                            .ifPresent(owner -> renderer.render(owner, season));
                }
            }
        });
        // A player given a cell late is recorded and reported to admins.
        halls.bindLateCell((player, ref) -> {
            audit.record("Seasons", "late-cell", ref.key(), "assigned", halls.nameOf(player));
            for (var online : platform.players().online()) {
                if (platform.permissions().has(online.id(), "seasons.admin.hof")) {
                    platform.players().sendMessage(online.id(), config.get().messages()
                            .get("hof.late-cell", "name", halls.nameOf(player),
                                    "cell", ref.key()));
                }
            }
            adminAlerts.alert("alerts.late-cell", "name", halls.nameOf(player),
                    "cell", ref.key());
        });
        // The hall learns the season state and can update the season's decorating.
        halls.bind(seasons::state, seasons::updateDecorating);
        if (curation != null) {
            halls.bindCuration(curation);
            curation.start();
        }
        halls.start();
        if (gates != null) {
            gates.start();
        }
        visiting.bind(seasons::state);
        linking.bind(seasons::state);
        // The upgrade finishes later; when it copied anything, the first count is the links copied
        // and the second those now click-only.
        linking.upgrade().thenAccept(copied -> copied.ifPresent(counts -> LOG.info(
                "Links upgraded: {} copied to links.yml; {} are now click-only (buttons, signs and doors); hall.yml kept as it was. /hof link upgrade report lists them.",
                counts[0],
                counts[1])));
        visiting.bindZones(zoning::lockedFor);
        // The museum sends its gallery visits and departures through the hall visits, so the same
        // rules apply.
        museum.bindVisits(new Museum.Visits() {
            @Override
            public void visit(PlayerId player, Gallery gallery) {
                visiting.visitGallery(player, gallery);
            }

            @Override
            public void leave(PlayerId player) {
                visiting.leave(player);
            }
        });
        visiting.bindPolicy(policy, trading);
        visiting.bindHold(hold::isHeld);
        // Services start only after all their bindings above are in place.
        visiting.start();
        reconciling.start();
        hallRules.start();
        trading.start();
        zoning.start();
        awarding.start();
        summarising.start();
        var mapping = new MapService(platform, config, seasons::state, zoning, maps);
        map = mapping;
        mapping.start();
        apiService.start();
        picking.start();
        voting.start();
        announcing.start();
        pruning.started();
        redrawPicker.run();

        var furthest = new FurthestTracker(seasons::state, config, players, hall.bounds(),
                platform.world());
        // An effectively final copy for the lambda; orElseThrow cannot throw because the archiver
        // and the recovery are set together in the journal branch.
        Optional<JournalRecovery> replaying = recovery;
        var login = archiver.map(a -> new LoginService(
                seasons::state, players, replaying.orElseThrow(), a, hold, entry,
                platform.scheduler(), clock, pets::loggedIn));
        login.ifPresent(l -> l.bind(roster));
        login.ifPresent(LoginService::start);
        loginService = login.orElse(null);
        var wire = new Tripwire(platform.players(), platform.inventories(), platform.scheduler(),
                audit, adminAlerts);
        tripwire = wire;
        wire.start();
        // A claimed first is added to the season and the museum's boards for that season are
        // redrawn.
        var firstsTracker = new FirstsTracker(
                platform.players(),
                platform.inventories(),
                platform.scheduler(),
                seasons::state,
                first -> {
                    seasons.addFirst(first);
                    museum.redrawBoards(first.season());
                },
                // Held players and alts claim no firsts.
                player -> hold.isHeld(player) || roster.isAlt(player),
                config,
                announcer,
                clock);
        firsts = firstsTracker;
        firstsTracker.start();
        // The platform takes one milestones listener, so the firsts tracker and the zones are
        // joined into one, in that order.
        platform.events().milestones(both(firstsTracker, zoning));
        // Flushes the player records every PlayerStore.COALESCE; a failed flush is only logged.
        flusher = platform.scheduler().runGlobalRepeating(PlayerStore.COALESCE, () ->
                logFailure(players.flush()));

        var built = new SeasonCommands(
                platform,
                version,
                clock,
                seasons,
                announcer,
                config,
                loader,
                writer,
                Optional.ofNullable(journal),
                journalError,
                startupProblems,
                new SeasonCommands.Services(
                        archiver, unarchiver, recovery, players, furthest, login, archives, vaults,
                        halls, pets::waiting, maps, audit, roster, fight, zoning, museum, dealer));
        commands = built;
        // A launch started from the hall runs the launch command as that player, and the replies
        // go to that player.
        halls.bindLaunch(player -> built.launch(
                new CommandSource() {
                    @Override
                    public Optional<PlayerId> player() {
                        return java.util.Optional.of(player);
                    }

                    @Override
                    public void reply(Message message) {
                        platform.players().sendMessage(player, message);
                    }
                },
                Arguments.NONE));
        // Example: if visiting allows but the zones deny, the zone denial wins; if visiting
        // denies, it is returned without asking the zones; with no denial or redirect on either
        // side, the first non-empty answer is used.
        linkWorld.bindRules(intent -> {
            Optional<Decision> ruled = visiting.decide(intent)
                    .or(() -> halls.decide(intent))
                    .or(() -> hallRules.decide(intent));
            if (ruled.isPresent()
                    && (ruled.get() instanceof Decision.Deny
                            || ruled.get() instanceof Decision.Redirect)) {
                return ruled;
            }
            // The zones get their say too; a denial or redirect there wins.
            Optional<Decision> zoned = zoning.decide(intent);
            if (zoned.isPresent()
                    && (zoned.get() instanceof Decision.Deny
                            || zoned.get() instanceof Decision.Redirect)) {
                return zoned;
            }
            return ruled.or(() -> zoned);
        });
        var movingCells = cellMoves;
        // The first service in this chain that decides wins, so the order sets precedence; the kit
        // and the plaque scale are read as fields at call time because they are built further
        // down.
        platform.events().handle(new IntentRouter(
                hold,
                immunity,
                furthest,
                intent -> movingCells
                        .flatMap(m -> m.decide(intent))
                        .or(() -> kit == null ? java.util.Optional.empty() : kit.decide(intent))
                        .or(() -> wanding.decide(intent))
                        .or(() -> plaqueScale == null
                                ? java.util.Optional.empty()
                                : plaqueScale.decide(intent))
                        .or(() -> linkWorld.decide(intent))
                        .or(() -> visiting.decide(intent))
                        .or(() -> museum.decide(intent))
                        .or(() -> halls.decide(intent))
                        .or(() -> hallRules.decide(intent))
                        .or(() -> zoning.decide(intent)),
                visiting::damaged,
                player -> platform.permissions().has(player, PERMISSION_ADMIN_SEASON),
                () -> config.get().messages()));
        // Join and leave go through the session wiring below, which also handles the case of no
        // login service.
        platform.events().sessions(sessions(login));
        platform.events().tripwire(wire);
        platform.events().hall(hallRules);
        platform.events().zones(zoning);
        var edits = new ConfigEdits(platform, config, loader, writer, audit, seasons::reloaded);
        // The help lists only what the sender may use.
        var help = new CommandHelp(
                () -> config.get().messages(),
                (source, node) -> source.player()
                        .map(p -> platform.permissions().has(p, node))
                        .orElse(true),
                () -> config.get().config().admin().hints());
        var library = new TemplateLibrary(world.resolve("templates"), platform.templates());
        var suggestions = new CommandSuggestions(
                platform, config, () -> java.util.Optional.of(players), seasons::state,
                library::names);
        help.choices(suggestions);
        commandHelp = help;
        cellEdits.bindHelp(help);
        // Backups of season files, shared by the spawn, zone and versions commands.
        Path seasonBackups = world.resolve("backups").resolve("seasons");
        List<CommandNode> nodes = new ArrayList<>();
        var spawnCommands = new SpawnCommands(
                platform, config, loader, edits, seasons, seasonBackups, help, visiting::adminGo);
        nodes.add(spawnCommands.node());
        nodes.add(spawnCommands.tpNode());
        // The reset command can stop the plugin itself, through this::stop.
        var resetting = new ResetCommand(
                platform,
                config,
                seasons::state,
                Optional.ofNullable(journal),
                hold,
                halls,
                players,
                world,
                platform.storage().configDirectory(),
                clock,
                this::stop);
        reset = resetting;
        nodes.add(resetting.node());
        // One chat hook for the reset and the curation; each takes only what it expects.
        var chatting = curation;
        // The || short-circuits, so a message the reset takes never reaches the curation.
        platform.events().chat((player, message) ->
                resetting.typed(player, message)
                        || (chatting != null && chatting.typed(player, message)));
        // Zone drafts start now so the map and the suggestions can read them.
        var drawing = new ZoneDrafts(platform);
        zoneDrafts = drawing;
        drawing.start();
        mapping.bindDrafts(drawing::all);
        suggestions.bindDrafts(() -> List.copyOf(drawing.ids()));
        var zoneCommands = new ZoneCommands(
                platform, config, loader, edits, seasons, zoning, seasonBackups, wanding::selection,
                drawing);
        // While a player walks a zone draft, the wand adds corners.
        wanding.bindCorners(
                player -> drawing.walk(player).isPresent(), zoneCommands::addCorner);
        nodes.addAll(zoneCommands.nodes());
        var versioning = new Versions(platform, config, loader, edits, writer,
                seasons::reloaded, seasons::state, seasonBackups, PERMISSION_ADMIN_SEASON);
        versioning.started();
        // Added after the launch sequence was built; they run only if the launch comes after this
        // point.
        afterLaunch.add(() -> seasons.state().ifPresent(st -> versioning.launched(st.season())));
        afterLaunch.add(picking::launched);
        afterLaunch.add(() -> seasons.state().ifPresent(st -> measuring.launched(st.season())));
        // One place where the picker's chosen settings reach the commands that apply them.
        picking.bindAccepting(new PickerService.Accepting() {
            @Override
            public void candidate(CommandSource source, String name, Position at) {
                // The position is passed as the text "x y z" of block coordinates, the form the
                // command's "at" argument takes.
                spawnCommands.add(
                        source,
                        new Arguments(Map.of(
                                "name",
                                name,
                                "at",
                                at.blockX() + " " + at.blockY() + " " + at.blockZ())));
            }

            @Override
            public void spawn(CommandSource source, String candidate) {
                spawnCommands.set(source, new Arguments(Map.of("candidate", candidate)));
            }

            @Override
            public void zone(CommandSource source, String id) {
                // A picked zone is suggested as a polygon over inhabited ground.
                zoneCommands.suggest(
                        source, new Arguments(Map.of("id", id, "options", "--polygon --inhabited")));
            }

            @Override
            public void generatedOn(int season, String version) {
                versioning.generatedOn(season, version);
            }
        });
        var pickCommands =
                new PickerCommands(platform, config, picking, PERMISSION_ADMIN_SEASON,
                        visiting::adminGo);
        pickerCommands = pickCommands;
        nodes.add(pickCommands.node());
        nodes.add(voting.node());
        nodes.add(versioning.node());
        nodes.add(pruning.node());
        nodes.add(new MarkerCommands(
                        platform, config, loader, edits, world.resolve("backups"), maps::status)
                .node());
        // journalError is assigned in two places, so it isn't effectively final; this copy lets
        // the lambdas below capture it.
        Optional<String> noJournal = journalError;
        var upgrading = new ConfigUpgrade(
                platform, config, loader, edits, writer, audit, world.resolve("backups"),
                seasons::reloaded);
        int lacking = upgrading.lacking();
        if (lacking > 0) {
            // One missing entry is logged as a "setting", any other count as "settings or
            // messages".
            LOG.info(
                    "config.yml and messages.yml lack {} {} this version has; /season config upgrade adds them",
                    lacking,
                    lacking == 1 ? "setting" : "settings or messages");
        }
        var configuring = new ConfigCommands(config, loader, edits, world.resolve("backups"));
        // The config and upgrade commands share one node.
        nodes.add(configuring.node().merge(upgrading.node()));
        // Filled in further down, once those commands exist.
        HallCommands[] hallOf = new HallCommands[1];
        MuseumCommands[] museumOf = new MuseumCommands[1];
        Optional<HallImporter> undoing = importer;
        settingUp.bind(new Setup.World() {
            @Override
            public Optional<String> refusal() {
                // Too late once the season is past active or has launched.
                var now = seasons.state();
                // Example: an active season not yet launched allows setup; an active season that
                // has launched, or any other phase, refuses; no season at all allows.
                boolean past = now.isPresent()
                        && (!(now.get().phase() instanceof Phase.Active) || now.get().launchedAt().isPresent());
                return past ? Optional.of("setup.too-late") : Optional.empty();
            }

            @Override
            public List<String> imported() {
                // Lists imported cells as "gallery:cell".
                List<String> cells = new ArrayList<>();
                for (var gallery : halls.galleries()) {
                    for (var cell : gallery.cells()) {
                        if (cell.imported()) {
                            cells.add(gallery.id() + ":" + cell.id());
                        }
                    }
                }
                return cells;
            }

            @Override
            public java.util.concurrent.CompletableFuture<Optional<String>> undoImport(
                    String key, String actor) {
                // Refused when there is no importer, because the journal didn't open, or when the
                // key doesn't resolve to a cell.
                if (undoing.isEmpty() || !(halls.resolve(key) instanceof HallService.Resolved.Found found)) {
                    return java.util.concurrent.CompletableFuture.completedFuture(
                            Optional.of(key + "'s import can't be undone now"));
                }
                // Only an Undone result counts as success; any other result is named in the reply.
                return undoing.get()
                        .undo(found.ref().gallery(), Optional.of(found.ref().cell().id()), actor)
                        .thenApply(result -> result instanceof HallImporter.Result.Undone
                                ? Optional.<String>empty()
                                : Optional.<String>of(
                                        key + "'s import couldn't be undone: " + result));
            }

            @Override
            public void clearDisplays() {
                // Removes the displays tagged with "gallery/cell/" inside each cell's bounds;
                // cells with no bounds are skipped.
                for (var gallery : halls.galleries()) {
                    for (var cell : gallery.cells()) {
                        cell.bounds().ifPresent(
                                b -> platform.displays().removeTagged(b.min(), b.max(),
                                        gallery.id() + "/" + cell.id() + "/"));
                    }
                }
            }

            @Override
            public java.util.concurrent.CompletableFuture<Optional<String>> reload() {
                // The state before the reload is taken on the calling thread; the load runs on the
                // writer, and the rest continues on the server thread.
                var before = seasons.state();
                return writer.submit(loader::load).thenApplyAsync(result -> {
                    seasons.restored();
                    if (before.isPresent() && seasons.state().isEmpty()) {
                        // The season that was there is gone: drop it from the player records.
                        int number = before.get().season();
                        players.all().forEach(r -> players.put(r.withoutSeason(number)));
                    }
                    // With no snapshot, the first problem is described in the current messages, or
                    // "?" if there is none, and the old config stays.
                    if (result.snapshot().isEmpty()) {
                        return Optional.of(result.problems().stream().findFirst()
                                .map(p -> p.describe(config.get().messages())).orElse("?"));
                    }
                    // The new config is set, the season service is told, and then every gallery is
                    // reconciled against it.
                    config.set(result.snapshot().get());
                    seasons.reloaded(result.snapshot().get());
                    halls.galleries().forEach(g -> reconciling.reconcile(g));
                    return Optional.<String>empty();
                }, serverThread);
            }
        });
        // Reads the readiness facts live from the services registered above.
        setupChecks = () -> SetupChecks.run(new SetupChecks.Facts(
                config.get(), seasons.state(), hallOf[0] == null
                        ? List.of()
                        : hallOf[0].checkReport().findings(), noJournal, startupProblems,
                maps.status() instanceof MapPublisher.Status.Published,
                Files.isDirectory(platform.storage().configDirectory().resolveSibling("SeasonsWeb")),
                upgrading.lacking(),
                otherPlugins));
        var setupCommands = new SetupCommands(
                platform,
                config,
                settingUp,
                seasons::state,
                players,
                setupChecks,
                audit,
                clock,
                new SetupCommands.Actions() {
                    @Override
                    public void init(CommandSource source, int season) {
                        // Init runs the season command's init with that season number.
                        built.init(source, new Arguments(Map.of("season", season)));
                    }

                    @Override
                    public void preset(CommandSource source, String name, Runnable done) {
                        upgrading.preset(source, name, false, done);
                    }

                    @Override
                    public void set(CommandSource source, String path, String value) {
                        configuring.set(source, new Arguments(Map.of("path", path, "value", value)));
                    }

                    @Override
                    public void museum(CommandSource source) {
                        // Creates a museum named "museum"; the slot is filled further down, before
                        // start returns.
                        museumOf[0].create(source, new Arguments(Map.of("museum", "museum")));
                    }

                    @Override
                    public void suggestZone(CommandSource source, String mode) {
                        // Suggests a zone with id "old-world" in the chosen mode.
                        zoneCommands.suggest(
                                source,
                                new Arguments(Map.of("id", "old-world", "options", "--mode " + mode)));
                    }

                    @Override
                    public void hallCheck(CommandSource source) {
                        hallOf[0].hallCheck(source, Arguments.NONE);
                    }

                    @Override
                    public List<Message> integrations() {
                        // Only the integrations lines, from a fresh run of the checks.
                        return setupChecks.get().stream()
                                .filter(l -> l.area().equals("integrations"))
                                .map(SetupChecks.Line::message)
                                .toList();
                    }
                });
        nodes.add(setupCommands.node());

        nodes.addAll(new RosterCommands(
                        platform, config, roster, players, halls, seasons::state, audit,
                        PERMISSION_ADMIN_SEASON)
                .nodes());
        if (history != null) {
            nodes.addAll(history.nodes());
        }
        setupLeft =
                setupCommands::left;
        built.bindHelp(help);
        // The status notes are the picker's version warnings, the running pick's pin count and the
        // pruner's status line.
        built.bindNotes(
                () -> {
                    List<Message> lines = new ArrayList<>(picking.versionWarnings());
                    picking.running()
                            .ifPresent(
                                    p -> lines.add(config.get().messages().get(
                                            "picker.status-line",
                                            "season", Integer.toString(p.season()),
                                            "pins", Integer.toString(p.standing().size()))));
                    lines.add(pruning.statusLine());
                    return lines;
                },
                picking::versionWarnings);
        // Registers the season commands; the hall tree is built and registered separately below.
        platform.commands().register(
                help.decorate(built.root(nodes), suggestions), List.of("seasons"));
        var hallCommands = new HallCommands(
                platform,
                config,
                halls,
                visiting,
                renderer,
                reconciling,
                importer,
                players,
                cellEdits,
                wanding,
                stamper,
                help);
        hallOf[0] = hallCommands;
        // Before an import the setup records a checkpoint.
        hallCommands.bindBeforeImport(
                () -> settingUp.checkpoint("before-import"));
        var rows = new CellRows(platform, config, halls, cellEdits, wanding, clock, help);
        var shrinking = new CellShrink(platform, config, halls, cellEdits, clock);
        var plaques = new PlaqueScale(platform, config, halls, cellEdits);
        plaqueScale = plaques;
        var outlining = new HallOutlines(platform, config, halls, wanding);
        outlining.bindPreviews(rows::previews);
        outlines = outlining;
        hallCommands.bindOutlines(outlining);
        outlining.start();
        var linkCommands = new LinkCommands(
                platform, config, halls, cellEdits, wanding, linking, visiting);
        hallCommands.bindLinks(linkCommands);
        wanding.bindLinks(linkCommands, hallCommands);
        var boxEdits = new BoxEdits(platform, config, halls, wanding);
        boxEdits.bindCommands(hallCommands);
        var anchorDrag = new AnchorDrag(platform, config, halls, cellEdits);
        wanding.bindEdits(boxEdits, anchorDrag);
        HallDisplays movableDisplays = hallDisplays;
        java.util.Optional<DisplayDrag> displayDrag = movableDisplays == null
                ? java.util.Optional.empty()
                : java.util.Optional.of(new DisplayDrag(platform, config, movableDisplays));
        displayDrag.ifPresent(wanding::bindDisplays);
        // The kit field is read by the intent chain and the join and leave handlers.
        var cellKit = new CellKit(platform, config, halls, cellEdits, anchorDrag, audit, clock);
        kit = cellKit;
        halls.bindLocking(cellKit::lockAll);
        outlining.bindKit(cellKit::outlines);
        cellKit.start();
        var layoutCommands = new CellLayoutCommands(
                platform, config, halls, layouts, renderer, clock);
        // A cell that doesn't resolve is passed on as empty, and the layout commands decide what
        // to say.
        hallCommands.bindCellUndo(
                (source, cell) -> {
                    var resolved = halls.resolve(cell);
                    layoutCommands.undoCell(
                            source,
                            resolved instanceof HallService.Resolved.Found(var r) ? Optional.of(r)
                                    : Optional.empty(),
                            false);
                });
        // The outlines of every cell edit, gathered for one player.
        outlining.bindPreviews(player -> {
            List<com.syletia.seasons.core.port.Displays.Outline> all =
                    new ArrayList<>(rows.previews(player));
            all.addAll(shrinking.previews(player));
            all.addAll(boxEdits.outlines(player));
            all.addAll(anchorDrag.outlines(player));
            displayDrag.ifPresent(d -> all.addAll(d.outlines(player)));
            all.addAll(layoutCommands.previews(player));
            return all;
        });
        // The link commands and the link world open the same editor.
        var linkEditor = new LinkEditor(platform, config, halls, linkCommands, visiting);
        linkCommands.bindEditor(linkEditor::open);
        linkWorld.bindEditor(linkEditor::open);
        // Scenario tests can open and answer the link editor's dialogs directly.
        hooks.ifPresent(h -> h.bindDialogs(linkEditor::openFor, linkEditor::answerFor));
        linkWorld.start();
        var museumCommands = new MuseumCommands(platform, config, halls, cellEdits,
                reconciling);
        museumOf[0] = museumCommands;
        // Every hall command tree merges into one /hof root.
        CommandNode hof = hallCommands
                .root()
                .merge(new HallLists(platform, config, halls, players, cellEdits)
                        .bindLinks(linkCommands)
                        .root())
                .merge(linkCommands.root())
                .merge(boxEdits.root())
                .merge(anchorDrag.root())
                .merge(cellKit.root())
                .merge(museumCommands.root())
                .merge(layoutCommands.root())
                .merge(new CellCards(
                                platform,
                                config,
                                halls,
                                renderer,
                                reconciling,
                                players,
                                cellEdits)
                        .root())
                .merge(new HallWhy(
                                platform, config, halls, renderer, archives, writer, players)
                        .root())
                .merge(new CellFixes(
                                platform, config, halls, players, cellEdits, wanding, reconciling)
                        .root())
                .merge(rows.root())
                .merge(shrinking.root())
                .merge(plaques.root());
        LiveHall livingCells = live;
        if (livingCells != null) {
            // Live cells add their commands and start here.
            hof = hof.merge(livingCells.root());
            livingCells.start();
        }
        HallDisplays drawingDisplays = hallDisplays;
        if (drawingDisplays != null) {
            // The hall's undo can also undo display edits.
            hof = hof.merge(drawingDisplays.root());
            hallCommands.bindDisplayUndo(drawingDisplays::undo);
            drawingDisplays.start();
        }
        // The wrap-up assembles last: every catalogue it reads is started above.
        Zones zoned = zoning;
        PlayerStore records = players;
        // Reach gets its sources as suppliers, so each one is read live when reach asks.
        var reaching = new Reach(
                platform,
                config,
                measuring,
                new Reach.Sources(
                        this::season,
                        seasons::state,
                        () -> zoned.inForce().stream()
                                .map(Zones.InForce::zone)
                                .toList(),
                        (player, season) -> halls.cellOf(player, season)
                                .map(ref -> ref.gallery().id() + " " + ref.cell().id()),
                        player -> records
                                .find(player)
                                .map(PlayerRecord::leaderboardHidden)
                                .orElse(false),
                        // The measures in use: the configured ranking and every display's.
                        () -> {
                            var used = new java.util.HashSet<String>();
                            // For example, the configured ranking plus two displays measuring the
                            // same thing give a set of two.
                            used.add(config.get().config().cells().rankBy());
                            HallDisplays shown = hallDisplays;
                            if (shown != null) {
                                shown.displays().values().forEach(d -> d.measure().ifPresent(used::add));
                            }
                            return used;
                        }),
                clock);
        reach = reaching;
        reaching.start();
        // The mover comes up only when the move registry did (a world with no journal has no
        // moves to run).
        if (cellMoves.isPresent()) {
            var ordering = new GalleryOrder(
                    platform, config, halls, players, cellMoves.get(), clock);
            // Admins see the gallery and how many moves are done out of the total.
            ordering.bindNotice(
                    (gallery, done, total, why) ->
                            announcer.admins(
                                    "seasons.admin.hof", "hof.move.auto",
                                    "gallery", gallery,
                                    "done", Integer.toString(done),
                                    "count", Integer.toString(total)));
            halls.bindWindow(ordering::windowChanged);
            ordering.start();
            galleryOrder = java.util.Optional.of(ordering);
            var moveCommands = new CellMoveCommands(
                    platform, config, halls, cellMoves.get(), ordering);
            // The hall's undo can also undo cell moves.
            hallCommands.bindMoveUndo(moveCommands::undoFor);
            hof = hof.merge(moveCommands.root());
        }
        // Curation's command joins the /hof tree.
        if (curation != null) {
            // The tree is rebuilt with the curation command appended to a copy of its children,
            // keeping the name, argument, permission and action.
            var children = new java.util.ArrayList<>(hof.children());
            children.add(curation.command());
            hof = new CommandNode(hof.name(), hof.argument(), hof.permission(), children,
                    hof.action());
        }
        // Registers the /hof tree with the alias "halloffame".
        platform.commands().register(
                help.decorate(hof, suggestions), List.of("halloffame"));
        // The vault command exists only with the journal.
        vault.ifPresent(v -> platform.commands().register(
                help.decorate(v.command(), suggestions), List.of()));
        platform.commands().register(help.decorate(pets.command(), suggestions), List.of());
        platform.commands().register(help.decorate(museum.command(), suggestions), List.of());
        platform.events().pets(pets);
        platform.events().dragon(fight);
        // Players already online when the service started are playing now.
        login.ifPresent(l -> l.markPlaying(platform.players().online()));
        // Wiring needs the vault, which exists whenever the recovery does, so orElseThrow cannot
        // throw here.
        if (hooks.isPresent() && recovery.isPresent()) {
            hooks.get()
                    .wire(new ScenarioHooks.Wiring(
                            archives,
                            vaults,
                            vault.orElseThrow(),
                            players,
                            recovery.get(),
                            platform.menus(),
                            writer,
                            config,
                            serverThread,
                            (player, season) -> halls.card(player, season)
                                    .thenApply(card -> card
                                            .map(SeasonCard::plainLines)
                                            .orElse(List.of())),
                            hold));
        }
        // Logged only when the config asks for a startup summary.
        if (config.get().config().logging().startupSummary()) {
            StartupSummary.lines(new StartupSummary.Facts(
                            version,
                            platform.name(),
                            Runtime.version().feature(),
                            seasons.state().map(state -> summarySeason(state, zoning)),
                            summaryHall(halls),
                            journalError,
                            interrupted,
                            players.all().size(),
                            waitingToArchive(seasons.state(), players),
                            config.get().secrets().discordWebhook().isPresent(),
                            config.get().secrets().adminWebhook().isPresent(),
                            maps.status(),
                            maps.name(),
                            startupProblems.size(),
                            HallCheck.run(
                                            halls.layout(),
                                            halls.galleries(),
                                            at -> false,
                                            visiting::seasonSpawn,
                                            config.get().messages())
                                    .findings()
                                    .size(),
                            (nanoTime.getAsLong() - began) / 1_000_000))
                    .forEach(LOG::info);
        }
    }

    /**
     * The season's number, its phase in the configured messages, its planned end in local time if
     * set, and how many zones are in force.
     */
    private StartupSummary.Season summarySeason(SeasonState state, Zones zoning) {
        return new StartupSummary.Season(
                state.season(),
                SeasonCommands.phase(config.get().messages(), state.phase()),
                state.plannedEnd()
                        .map(end -> com.syletia.seasons.core.season.HumanTime.time(
                                end,
                                java.time.ZoneId.systemDefault())),
                zoning.inForce().size());
    }

    /**
     * Example: a gallery with 10 cells, 3 of them without an owner for the gallery's season, gives
     * 10 cells and 3 free.
     */
    private static StartupSummary.Hall summaryHall(HallService halls) {
        int cells = 0;
        int free = 0;
        for (var gallery : halls.galleries()) {
            cells += gallery.cells().size();
            for (var cell : gallery.cells()) {
                if (cell.owner(gallery.season()).isEmpty()) {
                    free += 1;
                }
            }
        }
        return new StartupSummary.Hall(
                halls.layout().hub().isPresent(),
                halls.galleries().size(),
                cells,
                free);
    }

    /**
     * How many players played the last ended season and aren't archived through it yet;
     * 0 without a season.
     */
    static int waitingToArchive(Optional<SeasonState> state, PlayerStore players) {
        if (state.isEmpty()) {
            return 0;
        }
        // During an active season the ended one is the previous one: active season 6 checks 5; any
        // other phase checks 6 itself.
        int ended = state.get().phase() instanceof Phase.Active
                ? state.get().season() - 1
                : state.get().season();
        return waitingFor(ended, players);
    }

    /**
     * Counts the records that played the season and whose archivedThrough is below it; with season
     * 5, a record archived through 4 counts and one archived through 5 does not.
     */
    private static int waitingFor(int season, PlayerStore players) {
        int waiting = 0;
        for (var record : players.all()) {
            if (record.seasons().containsKey(season) && record.archivedThrough() < season) {
                waiting += 1;
            }
        }
        return waiting;
    }

    /**
     * The join and leave wiring; the login service is optional.
     */
    private Sessions sessions(Optional<LoginService> login) {
        // The services are read as fields at call time, so anything not yet built is skipped.
        return new Sessions() {
            @Override
            public void arriving(PlayerId player) {
                // Only the login service hears of a player still arriving.
                login.ifPresent(l -> l.arriving(player));
            }

            @Override
            public void joined(PlayerRef player, boolean playedBefore) {
                if (kit != null) {
                    kit.joined(player.id());
                }
                login.ifPresent(l -> l.joined(player, playedBefore));
                if (api != null) {
                    api.joined(player);
                }
                if (history != null) {
                    history.joined(player);
                }
                // Told a few seconds after the join.
                platform.scheduler().runGlobalLater(LEFT_OUT_NOTICE_DELAY, () -> tellAboutLeftOutFiles(player));
                platform.scheduler().runGlobalLater(LEFT_OUT_NOTICE_DELAY, () -> tellWhatsNext(player));
            }

            /**
             * Tells a joining player what is coming next this season.
             */
            private void tellWhatsNext(PlayerRef player) {
                var zoning = zones;
                var halls = hallService;
                // Nothing is said without zones or when the player has already gone.
                if (zoning == null || platform.players().find(player.id()).isEmpty()) {
                    return;
                }
                var snapshot = config.get();
                java.util.Optional<SeasonState> now =
                        service == null ? java.util.Optional.empty() : service.state();
                // Free play holds only when there is a hall and a season and the hall says so.
                boolean freePlay = halls != null && now.map(halls::freePlay).orElse(false);
                if (freePlay && halls != null) {
                    greetFreePlay(player, now.get(), halls, snapshot);
                }
                List<Message> lines = new ArrayList<>();
                for (var moment : zoning.upcoming()) {
                    // In free play the decorating moment is left out, since the free-play greeting
                    // has already spoken.
                    if (freePlay && moment.kind() == Upcoming.Kind.DECORATING) {
                        continue;
                    }
                    switch (moment.when()) {
                        // Moments without a known time aren't told.
                        case MANUAL, NONE, BEFORE_END -> {}
                        default -> {
                            if (moment.kind() == Upcoming.Kind.ZONE) {
                                // Zones aren't told here.
                            } else if (moment.kind() == Upcoming.Kind.END) {
                                if (moment.when() != Upcoming.When.NONE) {
                                    lines.add(zoning.say(moment));
                                }
                            } else if (moment.kind() == Upcoming.Kind.DECORATING) {
                                // Once decorating opens, a player with a cell is told which one.
                                java.util.Optional<HallService.CellRef> cell =
                                        moment.when() == Upcoming.When.OPEN
                                                        && halls != null
                                                && service != null
                                                        ? service.state()
                                                                .flatMap(s -> halls.cellOf(
                                                                        player.id(), s.season()))
                                                        : java.util.Optional.empty();
                                lines.add(cell
                                        .map(ref -> snapshot.messages()
                                                .get("coming.your-cell", "cell", ref.key()))
                                        .orElseGet(() -> zoning.say(moment)));
                            } else {
                                lines.add(zoning.say(moment));
                            }
                        }
                    }
                }
                // With nothing to tell, not even the header is sent.
                if (lines.isEmpty()) {
                    return;
                }
                platform.players()
                        .sendMessage(player.id(),
                                snapshot.messages().get("coming.header"));
                for (Message line : lines) {
                    platform.players().sendMessage(player.id(), line);
                }
            }

            /**
             * What a player joining during free play is told: their cell if they have one,
             * otherwise a welcome for new players or a short free-play line.
             */
            private void greetFreePlay(
                    PlayerRef player, SeasonState now, HallService halls, ConfigSnapshot snapshot) {
                var messages = snapshot.messages();
                int season = now.season();
                String number = Integer.toString(season);
                var cell = halls.cellOf(player.id(), season);
                // An owner hears only of their cell, and no welcome.
                if (cell.isPresent()) {
                    platform.players().sendMessage(
                            player.id(),
                            messages.get(
                                    "decorate.free-play-owner",
                                    "season", number, "cell", cell.get().key()));
                    return;
                }
                var records = store;
                var record = records == null ? java.util.Optional.<PlayerRecord>empty()
                        : records.find(player.id());
                boolean waits = record.map(r -> halls.waitsForFinal(r, now)).orElse(false);
                // True when the player's first sighting this season is within FIRST_JOIN of now,
                // or when there is no entry for the season; for example first seen a minute ago is
                // true, five minutes ago false.
                boolean firstTime = record
                        .flatMap(r -> java.util.Optional.ofNullable(r.seasons().get(season)))
                        .map(play -> !play.firstSeen().isBefore(clock.instant().minus(FIRST_JOIN)))
                        .orElse(true);
                // Only a first-time player who waits for the final cells gets the welcome;
                // everyone else gets the short free-play line.
                if (waits && firstTime) {
                    var decorating = snapshot.config().decorating();
                    // When a cell can still be had.
                    String cellWhen = decorating.finalStarts()
                    == com.syletia.seasons.core.config.SeasonsConfig.FinalStarts.BEFORE_END
                            ? messages.text("decorate.free-play-cell-final", "before",
                                    com.syletia.seasons.core.season.HumanTime.duration(
                                            messages, decorating.finalBefore()))
                            : messages.text("decorate.free-play-cell-end");
                    // The day the dragon fell, if it has.
                    var dragon = now.firsts(season).stream()
                            .filter(f -> f.key().equals("dragon"))
                            .findFirst()
                            .map(f -> com.syletia.seasons.core.season.HumanTime.day(
                                    f.at().atZone(java.time.ZoneId.systemDefault())));
                    platform.players().sendMessage(
                            player.id(),
                            dragon.isPresent()
                                    ? messages.get(
                                            "decorate.free-play-welcome",
                                            "season", number,
                                            "dragon", dragon.get(),
                                            "cell", cellWhen)
                                    : messages.get(
                                            "decorate.free-play-welcome-no-dragon",
                                            "season", number, "cell", cellWhen));
                    return;
                }
                platform.players().sendMessage(
                        player.id(),
                        messages.get("decorate.free-play", "season", number));
            }

            /**
             * Points an online admin to the setup: the running setup, or a one-time hint.
             */
            private void tellAboutSetup(
                    PlayerId player, ConfigSnapshot snapshot) {
                // Only an online season admin, only when setup is offered.
                if (setup == null || !offersSetup
                        || platform.players().find(player).isEmpty()
                        || !platform.permissions().has(player, PERMISSION_ADMIN_SEASON)) {
                    return;
                }
                // An active setup hints every time; otherwise takeHint gives each player the
                // existing-setup hint once.
                if (setup.active()) {
                    platform.players()
                            .sendMessage(player, snapshot.messages().get("setup.hint"));
                } else if (setup.takeHint(player)) {
                    platform.players()
                            .sendMessage(player, snapshot.messages().get("setup.hint-existing"));
                }
            }

            private void tellAboutLeftOutFiles(PlayerRef player) {
                ConfigSnapshot snapshot = config.get();
                if (platform.players().find(player.id()).isPresent()
                        && platform.permissions().has(player.id(), PERMISSION_ADMIN_SEASON)
                        && service != null
                        && service.state().isPresent()
                        && store != null) {
                    // Admins hear of player records ahead of the current season.
                    SeasonCommands.recordsAhead(
                                    snapshot.messages(), service.state().get(), store)
                            .forEach(line ->
                                    platform.players().sendMessage(player.id(), line));
                }
                tellAboutSetup(player.id(), snapshot);
                // An unfinished links upgrade is a reminder for link admins.
                if (platform.players().find(player.id()).isPresent()
                        && snapshot
                                .hall()
                                .upgrade()
                                .filter(u -> !u.done() && !u.before().isEmpty())
                                .isPresent()
                        && platform.permissions().has(player.id(), "seasons.admin.links")) {
                    platform.players()
                            .sendMessage(player.id(), snapshot.messages().get("hof.link.upgrade.reminder"));
                }
                // The left-out notices need an online season admin and at least one gallery or
                // marker problem.
                if (platform.players().find(player.id()).isEmpty()
                        || !(snapshot.anyGalleryLeftOut() || !snapshot.markersLeftOut().isEmpty())
                        || !platform.permissions().has(player.id(), PERMISSION_ADMIN_SEASON)) {
                    return;
                }
                snapshot.galleriesLeftOut().forEach((gallery, problems) -> problems.forEach(problem ->
                        platform
                                .players()
                                .sendMessage(
                                        player.id(), SeasonCommands.galleryLeftOut(snapshot.messages(), gallery, problem))));
                snapshot.markersLeftOut().forEach(problem -> platform
                        .players()
                        .sendMessage(player.id(), SeasonCommands.markersLeftOut(snapshot.messages(), problem)));
                // Problems in the hall file are sent together with the gallery and marker ones.
                snapshot.hallLeftOut().forEach(problem -> platform
                        .players()
                        .sendMessage(player.id(), SeasonCommands.hallLeftOut(snapshot.messages(), problem)));
            }

            @Override
            public void left(PlayerId player) {
                // Each service built so far forgets the leaving player; setupLeft is always set,
                // so it is called without a check.
                if (exchange != null) {
                    exchange.leaving(player);
                }
                if (kit != null) {
                    kit.left(player);
                }
                if (zoneDrafts != null) {
                    zoneDrafts.left(player);
                }
                setupLeft.accept(
                        player);
                login.ifPresent(l -> l.left(player));
                if (api != null) {
                    api.left(player);
                }
                if (live != null) {
                    live.left(player);
                }
                if (wand != null) {
                    wand.left(player);
                }
                if (outlines != null) {
                    outlines.left(player);
                }
                if (reset != null) {
                    reset.left(player);
                }
                if (curation != null) {
                    curation.left(player);
                }
            }
        };
    }

    /** The admin alerts for journal operations recovered at startup. */
    private JournalRecovery.Reporter recoveryAlerts(AdminAlerts adminAlerts) {
        return (operation, outcome) -> {
            // The player's known name, otherwise their id as text, or "nobody" for an operation
            // with no player.
            String name = operation
                    .player()
                    .map(p -> platform.players().knownName(p).orElse(p.toString()))
                    .orElse("nobody");
            // The operation name in lower case, for example ARCHIVE becomes "archive".
            String kind = operation.operation().name().toLowerCase(Locale.ROOT);
            String season = Integer.toString(operation.season());
            // There is no default, so this switch compiles only while these three cases cover
            // every outcome; a new outcome kind must be added here.
            switch (outcome) {
                case RecoveryOutcome.Finished f -> adminAlerts.alert(
                        "alerts.recovery-finished", "operation", kind, "name", name, "season", season);
                case RecoveryOutcome.Failed f -> adminAlerts.alert(
                        "alerts.recovery-failed",
                        "operation",
                        kind,
                        "name",
                        name,
                        "season",
                        season,
                        "reason",
                        f.reason());
                case RecoveryOutcome.WaitForPlayer ignored -> {
                    // Nothing to tell yet.
                }
            }
        };
    }

    /** Two listeners, one report: the firsts catalog and the zone manager both need to hear. */
    private static Milestones both(Milestones first, Milestones second) {
        // Each report goes to the first listener, then to the second; an exception from the first
        // keeps it from the second.
        return new Milestones() {
            @Override
            public void advancementDone(PlayerId player, String advancement, String title) {
                first.advancementDone(player, advancement, title);
                second.advancementDone(player, advancement, title);
            }

            @Override
            public void enteredDimension(PlayerId player, String dimension) {
                first.enteredDimension(player, dimension);
                second.enteredDimension(player, dimension);
            }

            @Override
            public void respawned(PlayerId player) {
                first.respawned(player);
                second.respawned(player);
            }

            @Override
            public void dragonKilled() {
                first.dragonKilled();
                second.dragonKilled();
            }
        };
    }

    /** Test-only: time intervals on a test-owned clock. */
    void useNanoTime(java.util.function.LongSupplier clock) {
        // Must be set before start, which reads the start time from it and hands it to the
        // reconciler.
        nanoTime = clock;
    }

    /** Test-only: the archiver the season service uses instead of the real one. */
    void useArchiver(RolloverArchiver archiver) {
        // Must be set before start, which reads it when building the season service.
        archiverForTests = archiver;
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Services stop first, roughly the reverse of how they were wired, before the executors,
        // the flush and the writer.
        if (service != null) {
            service.stop();
        }
        if (hallService != null) {
            hallService.stop();
            if (linkWorld != null) {
                linkWorld.stop();
            }
        }
        if (visits != null) {
            visits.stop();
        }
        if (reconciler != null) {
            reconciler.stop();
        }
        galleryOrder.ifPresent(GalleryOrder::stop);
        if (live != null) {
            live.stop();
        }
        if (hallDisplays != null) {
            hallDisplays.stop();
        }
        if (reach != null) {
            reach.stop();
        }
        if (hallRenderer != null) {
            hallRenderer.stop();
        }
        if (outlines != null) {
            outlines.stop();
        }
        if (gates != null) {
            gates.stop();
        }
        if (rules != null) {
            rules.stop();
        }
        if (exchange != null) {
            exchange.stop();
        }
        if (kit != null) {
            kit.stop();
        }
        if (zoneDrafts != null) {
            zoneDrafts.stop();
        }
        if (tripwire != null) {
            tripwire.stop();
        }
        if (loginService != null) {
            loginService.stop();
        }
        if (zones != null) {
            zones.stop();
        }
        if (map != null) {
            map.stop();
        }
        if (picker != null) {
            picker.stop();
        }
        if (votes != null) {
            votes.stop();
        }
        if (announcements != null) {
            announcements.stop();
        }
        if (api != null) {
            api.stop();
        }
        // shutdown takes no new tasks but lets queued ones finish; this doesn't wait for them.
        apiWorker.shutdown();
        apiEvents.shutdown();
        if (firsts != null) {
            firsts.stop();
        }
        if (pets != null) {
            pets.stop();
        }
        if (dragon != null) {
            dragon.stop();
        }
        if (curation != null) {
            curation.stop();
        }
        // The repeating flush is cancelled before the last flush, then that flush is started
        // before the writer closes.
        if (flusher != null) {
            flusher.cancel();
        }
        if (store != null) {
            logFailure(store.flush());
        }
        writer.close();
        if (store != null) {
            LOG.info("Stopped; {} saved", StartupSummary.count(store.all().size(), "player record"));
        }
        // After everything that can alert.
        if (alerts != null) {
            alerts.flush();
        }
        webhooks.close();
        maps.close();
    }

    @Override
    public String version() {
        return version;
    }

    /**
     * Empty before start, like every query that needs the season service.
     */
    private java.util.Optional<SeasonState> state() {
        return service == null ? java.util.Optional.empty() : service.state();
    }

    @Override
    public OptionalInt currentSeason() {
        if (service == null) {
            return OptionalInt.empty();
        }
        // Empty both before start and when no season exists.
        return service.state()
                .map(state -> OptionalInt.of(state.season()))
                .orElse(OptionalInt.empty());
    }

    @Override
    public Optional<SeasonView> season() {
        // The API methods below hand off to the API service; before start they answer with an
        // empty result.
        return api == null ? Optional.empty() : api.season();
    }

    @Override
    public List<OnlinePlayer> online() {
        return api == null ? List.of() : api.online();
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<PlayerProfile>> profile(UUID player) {
        return api == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : api.profile(player);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<UUID>> playerId(String name) {
        return api == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : api.playerId(name);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<GalleryView>> gallery(int season) {
        return api == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : api.gallery(season);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<ArchiveView>> archive(
            int season, UUID player) {
        return api == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : api.archive(season, player);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Leaderboards> leaderboards(int season) {
        // An empty leaderboard still carries the season asked for.
        return api == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        new Leaderboards(season, List.of(), List.of(), List.of()))
                : api.leaderboards(season);
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<SeasonSummary>> seasons() {
        // The field is read once into a local, so the null check and the call see the same
        // service.
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : running.seasons();
    }

    @Override
    public java.util.concurrent.CompletableFuture<SetupView> setup() {
        // Returns SetupView.NONE before start; otherwise the view is built on the server thread,
        // and a runtime failure fails the future.
        var now = setup;
        if (now == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(SetupView.NONE);
        }
        // Read on the server thread.
        var view = new java.util.concurrent.CompletableFuture<SetupView>();
        platform.scheduler().runGlobal(() -> {
            try {
                view.complete(setupView(now));
            } catch (RuntimeException e) {
                view.completeExceptionally(e);
            }
        });
        return view;
    }

    /** A {@link SetupView} in the configured messages; the check lines cross as plain text. */
    private SetupView setupView(Setup now) {
        var m = config.get().messages();
        List<SetupView.Step> steps = new ArrayList<>();
        for (var step : SetupWizard.Step.values()) {
            // A step with no saved status shows as "to-do".
            steps.add(new SetupView.Step(
                    step.id(),
                    m.text("setup.step." + step.id() + ".title"),
                    now.state().steps().getOrDefault(step.id(), "to-do")));
        }
        List<SetupView.Check> checks = new ArrayList<>();
        for (var line : setupChecks.get()) {
            // Each check crosses as its level in lower case, its area and its message as plain
            // text.
            checks.add(new SetupView.Check(
                    line.level().name().toLowerCase(Locale.ROOT),
                    line.area(),
                    com.syletia.seasons.core.message.Messages.plain(line.message())));
        }
        return new SetupView(now.active(), steps, checks);
    }

    @Override
    public java.util.concurrent.CompletableFuture<MuseumView> museum() {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        new MuseumView(List.of(), List.of()))
                : running.museum();
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<PendingPlayer>> pending() {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : running.pending();
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<AuditEntry>> audit(int limit) {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : running.audit(limit);
    }

    @Override
    public java.util.concurrent.CompletableFuture<AuditPage> audit(AuditQuery query) {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        new AuditPage(List.of(), Optional.empty()))
                : running.audit(query);
    }

    @Override
    public com.syletia.seasons.api.AdvancementCatalogue catalogue() {
        var running = api;
        return running == null
                ? com.syletia.seasons.api.AdvancementCatalogue.EMPTY
                : running.catalogue();
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<PlayerAdvancements>> advancements(
            UUID player) {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : running.advancements(player);
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<PlayerAdvancements>> allAdvancements() {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : running.allAdvancements();
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<FirstClaim>> firsts(int season) {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : running.firsts(season);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<HallPlan>> hallPlan(int season) {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : running.hallPlan(season);
    }

    @Override
    public java.util.concurrent.CompletableFuture<HallMap> hallMap() {
        var running = api;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        new HallMap(Optional.empty(), List.of()))
                : running.hallMap();
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<LiveCell>> liveCells(int season) {
        var running = api;
        var living = live;
        var halls = hallService;
        var records = store;
        // Any missing service gives an empty list instead of a failure.
        if (running == null || living == null || halls == null || records == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(List.of());
        }
        // Read on the server thread.
        return onServer(
                () -> {
                    List<LiveCell> out = new ArrayList<>();
                    for (var gallery : halls.seasonGalleries(season)) {
                        for (var cell : gallery.cells()) {
                            var owner = cell.owner(season);
                            // Only owned cells with a live status are listed.
                            if (owner.isEmpty()) {
                                continue;
                            }
                            var status = living.status(new HallService.CellRef(gallery, cell));
                            if (status.isEmpty()) {
                                continue;
                            }
                            // A player with no record counts as not hidden.
                            boolean hidden = records.find(owner.get())
                                    .map(PlayerRecord::leaderboardHidden)
                                    .orElse(false);
                            out.add(new LiveCell(
                                    season,
                                    gallery.id(),
                                    cell.id(),
                                    running.playerName(owner.get()),
                                    // A hidden player's status and last-seen time aren't shown.
                                    hidden ? "none" : status.get().status(),
                                    hidden ? Optional.empty() : status.get().lastSeen()));
                        }
                    }
                    return List.copyOf(out);
                });
    }

    @Override
    public java.util.concurrent.CompletableFuture<HallDisplayView> hallDisplays() {
        var running = api;
        var showing = hallDisplays;
        // Returns HallDisplayView.NONE before the displays exist.
        if (running == null || showing == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(HallDisplayView.NONE);
        }
        return onServer(() -> running.hallDisplays(showing.displays().values()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<LivePrivacy>> livePrivacy(UUID player) {
        var living = live;
        if (living == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(Optional.empty());
        }
        // Privacy is read on the server thread.
        return onServer(() -> Optional.of(living.privacy(new PlayerId(player))));
    }

    @Override
    public java.util.concurrent.CompletableFuture<LivePrivacy> setLivePrivacy(
            UUID player, String part, boolean shown) {
        var living = live;
        var which = LiveHall.Part.of(part);
        // An unknown part, or a missing live hall, fails the future at once with an
        // IllegalArgumentException.
        if (living == null || which.isEmpty()) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new IllegalArgumentException("No live-cell part " + part));
        }
        return onServer(() -> {
            var id = new PlayerId(player);
            living.set(id, which.get(), shown);
            // Returns the privacy as it stands after the change.
            return living.privacy(id);
        });
    }

    @Override
    public List<WaypointView> waypoints() {
        return api == null ? List.of() : api.waypoints();
    }

    @Override
    public SeasonsApi.Subscription subscribe(java.util.function.Consumer<SeasonsEvent> listener) {
        var running = api;
        // Before the API is up there is nothing to hear: the handle is valid, the stream is empty.
        return running == null ? (() -> {}) : running.subscribe(listener);
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<SeasonFigures>> figures() {
        var running = history;
        if (running == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(List.of());
        }
        var out = new java.util.concurrent.CompletableFuture<List<SeasonFigures>>();
        // The history service's figures and recaps are read on the server thread.
        platform.scheduler().runGlobal(() -> complete(out, running::figures));
        return out;
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<RecapView>> recap(
            UUID player, int season) {
        var running = history;
        if (running == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(Optional.empty());
        }
        var out = new java.util.concurrent.CompletableFuture<Optional<RecapView>>();
        platform.scheduler().runGlobal(() -> complete(out, () -> running.recapView(player, season)));
        return out;
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> setRecapHidden(UUID player, boolean hidden) {
        // Fails with an IllegalStateException before start instead of returning an empty result.
        return api == null
                ? java.util.concurrent.CompletableFuture.failedFuture(
                        new IllegalStateException("Seasons isn't running"))
                : api.setRecapHidden(player, hidden);
    }

    /**
     * Completes the future with the work's result; only runtime exceptions complete it
     * exceptionally.
     */
    private static <T> void complete(CompletableFuture<T> out, Supplier<T> work) {
        try {
            out.complete(work.get());
        } catch (RuntimeException e) {
            out.completeExceptionally(e);
        }
    }

    /** Scrubs the seed from every webhook post. */
    private static Webhooks scrubbing(Webhooks inner, SeedSecret seed) {
        return new Webhooks() {
            @Override
            public void post(java.net.URI webhook, String text) {
                // The scrub runs when a post is sent, so the seed current at that moment is
                // removed.
                inner.post(webhook, seed.scrub(text));
            }

            @Override
            public void close() {
                inner.close();
            }
        };
    }

    /** The picker service; empty before {@link #start}. */
    java.util.Optional<PickerService> pickerService() {
        return java.util.Optional.ofNullable(picker);
    }

    /** The pruner; empty before {@link #start}. */
    java.util.Optional<Pruner> prunerService() {
        return java.util.Optional.ofNullable(pruner);
    }

    /** The votes service; empty before {@link #start}. */
    java.util.Optional<Votes> voteService() {
        return java.util.Optional.ofNullable(votes);
    }

    /** The live messages bundle, for in-game renderers. */
    public com.syletia.seasons.core.message.Messages messages() {
        return config.get().messages();
    }

    /**
     * The leaderboard placeholder settings, read live, so {@code /season reload} changes them.
     */
    public com.syletia.seasons.core.config.SeasonsConfig.Placeholders placeholderSettings() {
        return config.get().config().placeholders();
    }

    /** The live snapshot, for platform adapters that format on the server thread. */
    com.syletia.seasons.core.config.ConfigSnapshot configSnapshot() {
        return config.get();
    }

    /** The seed guard. */
    SeedSecret seedSecret() {
        return seed;
    }

    /** Runs the work on the server thread and completes the future with its result. */
    private <T> java.util.concurrent.CompletableFuture<T> onServer(
            java.util.function.Supplier<T> work) {
        // The future completes on the server thread, after the work has run there.
        var out = new java.util.concurrent.CompletableFuture<T>();
        platform.scheduler().runGlobal(() -> complete(out, work));
        return out;
    }

    /** Picker replies are scrubbed of the seed before they leave. */
    private static PickerReply reply(PickerService.Reply reply, SeedSecret seed) {
        // The reply's message is made plain text before the seed is scrubbed from it; the ok flag
        // and id pass through.
        return new PickerReply(reply.ok(), seed.scrub(Messages.plain(reply.message())), reply.id());
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<PickerView>> picker(Optional<UUID> viewer) {
        var running = picker;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : onServer(() -> running.view(viewer));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<PickerVerdict>> pickerVerdict(
            int blockX, int blockZ) {
        var running = picker;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : onServer(() -> running.running().isPresent()
                        ? Optional.of(running.verdictView(blockX, blockZ))
                        : Optional.empty());
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<PickerSurvey>> pickerSurvey() {
        var running = picker;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(Optional.empty())
                : onServer(running::surveyView);
    }

    @Override
    public java.util.concurrent.CompletableFuture<PickerReply> pickerPin(
            UUID voter, int blockX, int blockZ, String displayName) {
        var running = picker;
        if (running == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    PickerReply.refused("Seasons isn't running"));
        }
        // The pin runs on the server thread, and the reply is scrubbed of the seed.
        return onServer(() -> reply(running.pin(new PlayerId(voter), blockX, blockZ, displayName), seed));
    }

    @Override
    public java.util.concurrent.CompletableFuture<PickerReply> pickerUnpin(UUID voter, String pinId) {
        var running = picker;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        PickerReply.refused("Seasons isn't running"))
                : onServer(() -> reply(running.unpin(new PlayerId(voter), pinId, false), seed));
    }

    @Override
    public java.util.concurrent.CompletableFuture<PickerReply> pickerVote(UUID voter, List<String> pinIds) {
        var running = picker;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        PickerReply.refused("Seasons isn't running"))
                : onServer(() -> reply(running.vote(new PlayerId(voter), pinIds), seed));
    }

    @Override
    public java.util.concurrent.CompletableFuture<PickerReply> pickerModerate(
            UUID admin, String verb, List<String> arguments) {
        // Before start this is refused with "Seasons isn't running".
        var running = pickerCommands;
        if (running == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    PickerReply.refused("Seasons isn't running"));
        }
        // The same words the in-game commands accept; what they say comes back as text.
        return onServer(() -> {
            List<Message> said = new ArrayList<>();
            var who = new PlayerId(admin);
            CommandSource source = new CommandSource() {
                @Override
                public Optional<PlayerId> player() {
                    return Optional.of(who);
                }

                @Override
                public void reply(Message message) {
                    said.add(message);
                }
            };
            var refused = running.moderate(source, verb, arguments);
            // Scrubbed of the seed like the player replies.
            var text = seed.scrub(String.join(
                    "\n",
                    (refused.isPresent() ? List.of(refused.get()) : said).stream()
                            .map(com.syletia.seasons.core.message.Messages::plain)
                            .toList()));
            return new PickerReply(refused.isEmpty(), text, Optional.empty());
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<VoteView>> votes(Optional<UUID> viewer) {
        var running = votes;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                : onServer(() -> running.views(viewer));
    }

    @Override
    public java.util.concurrent.CompletableFuture<PickerReply> vote(UUID voter, String vote, String option) {
        var running = votes;
        return running == null
                ? java.util.concurrent.CompletableFuture.completedFuture(
                        PickerReply.refused("Seasons isn't running"))
                : onServer(() -> reply(running.cast(new PlayerId(voter), vote, option), seed));
    }

    @Override
    public void dashboard(Optional<String> base) {
        // Only http and https links are kept; the picker, the votes and the map share it.
        var clean = base.filter(b -> b.startsWith("https://") || b.startsWith("http://"));
        // Handed over on the server thread, where the picker and votes fields are read.
        platform.scheduler().runGlobal(() -> {
            if (picker != null) {
                picker.dashboard(clean);
            }
            if (votes != null) {
                votes.dashboard(clean);
            }
            maps.addon(clean);
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> setLeaderboardHidden(
            UUID player, boolean hidden) {
        // Fails with an IllegalStateException before start.
        return api == null
                ? java.util.concurrent.CompletableFuture.failedFuture(
                        new IllegalStateException("Seasons isn't running"))
                : api.setLeaderboardHidden(player, hidden);
    }

    /** The anonymous usage chart values. */
    public Map<String, String> usage(boolean webInstalled) {
        // Built from the current config and season, read at call time.
        return com.syletia.seasons.core.usage.UsageCharts.values(
                config.get().config(), currentSeason(), webInstalled);
    }

    /** The season commands, for platform adapters. */
    Optional<SeasonCommands> commands() {
        return Optional.ofNullable(commands);
    }

    /** The command help decorator. */
    Optional<CommandHelp> commandHelp() {
        return Optional.ofNullable(commandHelp);
    }

    /** The link service; empty before startup. */
    Optional<com.syletia.seasons.core.hall.LinkService> links() {
        return Optional.ofNullable(linkService);
    }

    /** The hall service; empty before startup. */
    Optional<HallService> hall() {
        return Optional.ofNullable(hallService);
    }

    /** The player records; empty before startup. */
    Optional<PlayerStore> players() {
        return Optional.ofNullable(store);
    }

    /** Without a working journal nothing may be archived; every attempt fails. */
    private static RolloverArchiver refusingArchiver() {
        // Both calls fail with the same IllegalStateException, so rollover can't lock galleries or
        // archive anyone without the journal.
        return new RolloverArchiver() {
            @Override
            public CompletableFuture<Void> lockGalleries(int season) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException("the journal is unavailable, so nobody can be archived"));
            }

            @Override
            public CompletableFuture<OptionalInt> archive(PlayerId player, int season) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException("the journal is unavailable, so nobody can be archived"));
            }
        };
    }

    /**
     * Whether a player is unsettled for an ended season: an operation of theirs is still open
     * in the journal, or they played that season and aren't archived through it.
     */
    private static java.util.function.BiPredicate<PlayerId, Integer> unsettled(
            PlayerStore players, Optional<JournalRecovery> recovery) {
        // Example: a player with an open journal operation is unsettled for any season; one who
        // played season 5 and is archived through 4 is unsettled for 5; without recovery only the
        // record counts.
        return (player, season) ->
                recovery.map(r -> !r.open(player).isEmpty()).orElse(false)
                        || players.find(player)
                                .map(record -> record.played(season) && record.archivedThrough() < season)
                                .orElse(false);
    }

    private static void logFailure(CompletableFuture<?> future) {
        // Only logs; exceptionally returns a new future that completes normally, and the one
        // passed in is left as it is.
        future.exceptionally(error -> {
            LOG.error("Saving player records failed", error);
            return null;
        });
    }

    /**
     * Writes the default config files if absent and loads the config; on problems the bundled
     * defaults stay in force.
     */
    private List<ConfigProblem> loadConfig(ConfigLoader loader) {
        // Checked before the defaults are written, so it says whether this is a fresh install.
        boolean fresh = Files.notExists(loader.configFile());
        try {
            loader.writeDefaults();
            // A fresh install offered the setup starts from the friendly preset.
            if (fresh && offersSetup) {
                // The friendly preset is applied only on a fresh install with setup offered, never
                // over an existing config.
                Files.writeString(
                        loader.configFile(),
                        Presets.apply(
                                Files.readString(loader.configFile()),
                                Presets.settings("friendly")));
            }
        } catch (IOException e) {
            // A write failure is logged, and loading still goes ahead.
            LOG.error("Can't write the default config files", e);
        }
        var result = loader.loadAtStartup();
        result.warnings().forEach(warning -> LOG.warn("{}", warning));
        if (result.snapshot().isPresent()) {
            // With a snapshot the config is set, and the left-out galleries, markers and hall are
            // logged, yet no problems are returned.
            config.set(result.snapshot().get());
            result.snapshot().get().galleriesLeftOut()
                    .forEach((gallery, problems) -> problems.forEach(problem -> LOG.error(
                            "Gallery {} is left out until it is fixed and /season reload succeeds; /season end and /season launch are refused until then: {}",
                            gallery,
                            problem)));
            result.snapshot().get().markersLeftOut()
                    .forEach(problem -> LOG.error(
                            "markers.yml is left out, so no shared waypoints are shown, until it is fixed and /season reload succeeds: {}",
                            problem));
            result.snapshot().get().hallLeftOut()
                    .forEach(problem -> LOG.error(
                            "hall.yml is left out, so the Hall has no hub, spawn or links, until it is fixed and /season reload succeeds; /season end and /season launch are refused until then: {}",
                            problem));
            return List.of();
        }
        for (var problem : result.problems()) {
            LOG.error("Config problem, using the bundled defaults: {}", problem);
        }
        // Without a snapshot the holder keeps the bundled defaults it was built with, and these
        // problems are passed on to the commands and the setup checks.
        return result.problems();
    }
}
