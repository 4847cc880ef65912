/*
 * Tests SeasonService's lifecycle: refusals, the countdown, intermission, launch, the reminders
 * and auto end that tick drives, and recovery on restart. It also tests award, summary and recap
 * work chained onto intermission. The service() helper rebuilds config, store and service over the
 * same files, so calling it again acts as a restart. The said and done lists keep broadcast
 * templates and hook calls in the order they happened.
 */
package com.syletia.seasons.core.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.history.HistoryService;
import com.syletia.seasons.core.history.Summaries;
import com.syletia.seasons.core.history.SummaryFiles;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ProgressBar;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeasonServiceTest {

    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerId BEA = new PlayerId(new UUID(0, 2));

    @TempDir Path dir;
    private Instant now = Instant.parse("2025-06-01T12:00:00Z");
    /**
     * Reads the mutable now field, so a test moves time by reassigning it.
     */
    private final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    /**
     * Keeps the template of each broadcast, so tests compare templates and not filled-in text.
     */
    private final List<String> said = new ArrayList<>();
    /**
     * Collects lock, archive, launch, ending, intermission and book entries in the order they
     * happen.
     */
    private final List<String> done = new ArrayList<>();
    private ConfigHolder config;
    private SeasonStore store;

    /** A test-only port: Alex is online, tasks run at once, broadcasts are kept by template. */
    private <T> T port(Class<T> type) {
        // Serves every port type from one switch. runGlobal runs at once, and runGlobalRepeating
        // hands back a task that does nothing, so a test calls tick itself. Only Alex is online.
        // Anything else answers false for boolean and null otherwise.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    case "runGlobalRepeating" -> (ScheduledTask) () -> { };
                    case "online" -> List.of(new PlayerRef(ALEX, "Alex"));
                    case "broadcast" -> said.add(((Message) args[0]).template());
                    case "openBook" -> done.add("book " + args[0]);
                    case "showProgressBar" -> port(ProgressBar.class);
                    default -> method.getReturnType() == boolean.class ? false : null;
                }));
    }

    private String template(String key) {
        return config.get().messages().get(key).template();
    }

    private SeasonService service(String settings) throws Exception {
        // The config file is rewritten, but the SeasonStore is reopened on the same season.json,
        // so saved state survives a call to service().
        Files.writeString(dir.resolve("config.yml"), settings);
        config = new ConfigHolder(new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow());
        var writer = new SerialWriter(Runnable::run);
        store = new SeasonStore(dir.resolve("season.json"), writer);
        // Records lock and archive calls and completes at once. Each archive answers
        // OptionalInt.of(3).
        var archiver = new RolloverArchiver() {
            @Override public CompletableFuture<Void> lockGalleries(int season) {
                done.add("lock " + season);
                return CompletableFuture.completedFuture(null);
            }
            @Override public CompletableFuture<OptionalInt> archive(PlayerId player, int season) {
                done.add("archive " + season);
                return CompletableFuture.completedFuture(OptionalInt.of(3));
            }
        };
        // Never refuses a launch, and records the season it applies.
        var launcher = new SeasonService.Launcher() {
            @Override public Optional<String> refusal(int season) { return Optional.empty(); }
            @Override public CompletableFuture<Void> apply(SeasonState active) {
                done.add("launch " + active.season());
                return CompletableFuture.completedFuture(null);
            }
        };
        var service = new SeasonService(port(Players.class), port(Scheduler.class), clock, store, writer, config,
                new Announcer(port(Players.class), port(Permissions.class), null, config), archiver, launcher,
                dir.resolve("seasons"), dir.resolve("backups"));
        // The hooks are registered before start, so they also see work that start resumes.
        service.onEnding(season -> done.add("ending " + season));
        service.onIntermission(season -> done.add("intermission " + season));
        service.start();
        return service;
    }

    private Phase phase(SeasonService service) {
        return service.state().orElseThrow().phase();
    }

    @Test
    void lifecycleRefusesOutOfPhaseAndRunsInitEndArchiveLaunch() throws Exception {
        SeasonService service = service("");
        // With no season there is nothing to end. After init(1), a second init, a launch and a
        // cancel each have a reason to refuse.
        assertEquals(new Transition.Refused("season.none"), service.end(false));
        assertInstanceOf(Transition.Changed.class, service.init(1));
        assertEquals(new Transition.Refused("init.refused"), service.init(2));
        assertEquals(new Transition.Refused("launch.refused"), service.launch());
        assertEquals(new Transition.Refused("cancel.nothing"), service.cancel());

        var end = now.plus(Duration.ofDays(2)).atZone(ZoneOffset.UTC);
        assertInstanceOf(Transition.Changed.class, service.scheduleEnd(end));
        // A fresh loader reads the planned end back, showing that scheduleEnd writes it into
        // season 1's config file.
        var file = new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow().season(1);
        assertEquals(Optional.of(end.toInstant()), file.flatMap(SeasonFile::plannedEnd).map(ZonedDateTime::toInstant));

        service.end(false);
        assertInstanceOf(Phase.Countdown.class, phase(service));
        // A second end during the countdown is refused; cancelling returns to Active OPEN.
        assertEquals(new Transition.Refused("end.already-ending"), service.end(true));
        service.cancel();
        assertEquals(new Phase.Active(Stage.OPEN), phase(service));
        assertEquals(List.of(template("end.started"), template("end.cancelled")), said);

        service.end(false);
        now = now.plus(Duration.ofMinutes(5));
        // Five minutes later, this tick finishes the countdown. The hooks run in the order ending,
        // lock, archive and intermission.
        service.tick();
        assertEquals(new Phase.Intermission(), phase(service));
        assertEquals(List.of("ending 1", "lock 1", "archive 1", "intermission 1"), done);
        assertEquals(template("end.intermission"), said.getLast());
        // The state held in memory equals what is stored, so the move to intermission was saved.
        assertEquals(store.load(), service.state());

        done.clear();
        // Launching moves to season 2 in stage FRONTIER, marks the launch applied and keeps 1 as
        // the init season.
        assertInstanceOf(Transition.Changed.class, service.launch());
        SeasonState launched = service.state().orElseThrow();
        assertEquals(List.of("launch 2"), done);
        assertEquals(new Phase.Active(Stage.FRONTIER), launched.phase());
        assertTrue(launched.launchApplied());
        assertEquals(Optional.of(1), launched.initSeason());
    }

    @Test
    void clockSendsEachReminderOnceThenAutoEndsAtThePlannedEnd() throws Exception {
        // Reminders at 1 hour and 10 minutes before a planned end, auto end on, and a 1-minute
        // countdown.
        SeasonService service = service("schedule:\n  autoEnd: true\n  reminders: [1h, 10m]\n  endCountdown: 1m\n");
        service.init(1);
        service.scheduleEnd(now.plus(Duration.ofHours(2)).atZone(ZoneOffset.UTC));
        // At 61 minutes, 59 are left, so the 1-hour reminder is due. The second tick does not
        // repeat it.
        now = now.plus(Duration.ofMinutes(61));
        service.tick();
        service.tick();
        // At 116 minutes, 4 are left, so the 10-minute reminder is due, for exactly two reminders.
        now = now.plus(Duration.ofMinutes(55));
        service.tick();
        assertEquals(List.of(template("reminder"), template("reminder")), said);
        // The stored state equals the state in memory, so the sent reminders are saved and a
        // restart would not resend them.
        assertEquals(service.state(), store.load());
        // At 120 minutes the planned end is reached, so auto end starts the countdown and sets
        // autoEndStarted.
        now = now.plus(Duration.ofMinutes(4));
        service.tick();
        assertInstanceOf(Phase.Countdown.class, phase(service));
        assertTrue(service.state().orElseThrow().autoEndStarted());
        // One minute later the countdown is over and the season is in intermission.
        now = now.plus(Duration.ofMinutes(1));
        service.tick();
        assertEquals(new Phase.Intermission(), phase(service));
    }

    @Test
    void restartTurnsACountdownBackIntoPlayAndResumesArchivingAndLaunching() throws Exception {
        SeasonService service = service("");
        service.init(1);
        service.end(false);
        // A new service over a state saved mid-countdown brings the season back to Active OPEN and
        // stores the time the countdown was interrupted.
        assertEquals(new Phase.Active(Stage.OPEN), phase(service("")));
        assertEquals(Optional.of(now), store.load().orElseThrow().countdownInterrupted());

        store.save(SeasonState.init(1).withPhase(new Phase.Archiving())).join();
        // A state saved while archiving is carried on to intermission when the service starts.
        assertEquals(new Phase.Intermission(), phase(service("")));
        // A launched season whose launch was not yet applied gets it applied on start, recorded as
        // "launch 2".
        store.save(SeasonState.init(1).withPhase(new Phase.Intermission()).next(now)).join();
        done.clear();
        assertTrue(service("").state().orElseThrow().launchApplied());
        assertEquals(List.of("launch 2"), done);
    }

    private ArchiveRecord archive(PlayerId id, String name, Map<String, Long> statistics) {
        // Builds a season 1 archive with an empty inventory and the given statistics; only the
        // statistics differ between players.
        var nothing = new InventorySnapshot(List.of(), List.of(), Optional.empty(), List.of());
        return new ArchiveRecord(id, name, 1, now, nothing, List.of(), SeasonsConfig.EnderChestPolicy.KEEP,
                new AdvancementSnapshot(Map.of(), 0, 0), Experience.NONE, statistics, Optional.empty(),
                Position.of("minecraft:overworld", 0, 64, 0), Optional.empty(), "h");
    }

    private ArchiveRecord archive(PlayerId id, String name, long deaths, long playTime) {
        return archive(id, name, Map.of("minecraft:deaths", deaths, "minecraft:play_time", playTime));
    }

    @Test
    void awardsGoToEveryoneTiedOnTheBestValueAboveZeroAndTheDragonToItsSlayer() {
        var list = new LinkedHashMap<String, SeasonsConfig.Award>();
        list.put("most-deaths", new SeasonsConfig.Award("deaths", null));
        list.put("most-jumps", new SeasonsConfig.Award("minecraft:jump", null));
        list.put("gone", new SeasonsConfig.Award("off", null));
        list.put("dragon-slayer", new SeasonsConfig.Award("dragon", null));
        var cy = new PlayerId(new UUID(0, 3));
        // Bea and cy tie on 7 deaths and beat Alex's 5. The expected winners are in the order Bea,
        // cy and not in input order. The jump award keeps a value of 0 and no winners, the "off"
        // award is dropped, and the dragon goes to the first's player, Alex, with value 1.
        var found = List.of(archive(cy, "cy", Map.of("minecraft:deaths", 7L)), archive(ALEX, "Alex", 5, 0),
                archive(BEA, "Bea", Map.of("minecraft:deaths", 7L, "minecraft:jump", 0L)));
        assertEquals(List.of(
                new SeasonAwards.Award("most-deaths", "deaths", 7,
                        List.of(new SeasonAwards.Winner(BEA, "Bea"), new SeasonAwards.Winner(cy, "cy"))),
                new SeasonAwards.Award("most-jumps", "minecraft:jump", 0, List.of()),
                new SeasonAwards.Award("dragon-slayer", "dragon", 1, List.of(new SeasonAwards.Winner(ALEX, "Alex")))),
                Awards.compute(list, found, Optional.of(new SeasonFirst(1, "dragon", "", ALEX, "Alex", now))));
    }

    @Test
    void intermissionWorksAwardsFromArchivesCopiesThemBackAndReadiesRecaps() throws Exception {
        SeasonService service = service("");
        service.init(1);
        // Both archives have 5 deaths, and play times are 100 for Alex and 50 for Bea.
        var archives = new ArchiveFiles(dir.resolve("archives"));
        archives.write(archive(ALEX, "Alex", 5, 100), 1);
        archives.write(archive(BEA, "Bea", 5, 50), 1);
        service.addFirst(new SeasonFirst(1, "dragon", "", BEA, "Bea", now));
        var writer = new SerialWriter(Runnable::run);
        var announcer = new Announcer(port(Players.class), port(Permissions.class), null, config);
        var awards = new Awards(config, archives, writer, service, announcer, clock, Runnable::run);
        var players = new PlayerStore(dir.resolve("players"), writer);
        var summaries = new Summaries(new SummaryFiles(dir.resolve("summaries")), archives, players, writer,
                service::state, List::of, clock, Runnable::run);
        var history = new HistoryService(new Platform("test", new Capabilities(Set.of()), port(Players.class),
                null, null, null, null, null, null, null, port(Permissions.class), null, port(Scheduler.class), null,
                null, null, null, null, null), config, summaries, players,
                service::state, announcer, null, writer, clock, "test", SeasonService.ADMIN_PERMISSION);
        // Chains the work: intermission computes awards, settled awards rebuild summaries, and
        // ready summaries go to history.
        service.onIntermission(awards::intermission);
        awards.onSettled(summaries::rebuild);
        summaries.onReady(history::ready);

        // end(true) reaches intermission inside this call, and the whole chain completes before
        // the next line.
        service.end(true);
        SeasonAwards worked = service.state().orElseThrow().awards(1).orElseThrow();
        assertEquals(Optional.empty(), worked.pending());
        assertEquals(service.state(), store.load());
        // With empty settings, the awards are most-deaths (Alex and Bea tied), most-play-time
        // (Alex) and dragon-slayer (Bea, from the added first).
        assertEquals(Map.of("most-deaths", List.of("Alex", "Bea"), "most-play-time", List.of("Alex"),
                        "dragon-slayer", List.of("Bea")),
                worked.given().stream().collect(Collectors.toMap(SeasonAwards.Award::id,
                        a -> a.winners().stream().map(SeasonAwards.Winner::name).toList())));
        // Bea's awards are copied back into her archive's honours.
        assertEquals(List.of("most-deaths", "dragon-slayer"), archives.read(BEA, 1).orElseThrow().honours().awards());
        assertTrue(said.contains(template("awards.heading")));
        var summary = summaries.get(1).orElseThrow();
        // Ranks follow play time, 1 for Alex and 2 for Bea, while the tie on deaths gives both
        // rank 1.
        assertEquals(List.of(Map.of("play-time", 1, "deaths", 1), Map.of("play-time", 2, "deaths", 1)),
                summary.players().stream().map(p -> Map.of("play-time", p.ranks().get("play-time"),
                        "deaths", p.ranks().get("deaths"))).toList());
        assertEquals(List.of("most-deaths", "dragon-slayer"), summary.players().get(1).awards());
        // The deaths total is 5 + 5 = 10, and the summary read back from disk is identical.
        assertEquals(10L, summary.totals().get("deaths"));
        assertEquals(Optional.of(summary), new SummaryFiles(dir.resolve("summaries")).read(1));
        assertTrue(said.contains(template("recap.ready")));
        // Alex, the only one online, is shown the recap book last.
        assertEquals("book " + ALEX, done.getLast());
    }

    @Test
    void awardsChangedAfterAnAnnouncedFirstPaymentAreBroadcastAsACorrection() throws Exception {
        SeasonService service = service("");
        service.init(1);
        var archives = new ArchiveFiles(dir.resolve("archives"));
        archives.write(archive(ALEX, "Alex", 5, 100), 1);
        // Bea's archive can't be read, so her Dragon award isn't copied and the payment stays pending.
        Files.createDirectories(archives.path(BEA, 1));
        service.addFirst(new SeasonFirst(1, "dragon", "", BEA, "Bea", now));
        var announcer = new Announcer(port(Players.class), port(Permissions.class), null, config);
        var awards = new Awards(config, archives, new SerialWriter(Runnable::run), service, announcer, clock,
                Runnable::run);
        service.onIntermission(awards::intermission);
        service.end(true);
        // The payment stays pending, but it is already marked as announced, and the heading was
        // broadcast.
        assertTrue(service.state().orElseThrow().awards(1).orElseThrow().pending().orElseThrow().announced());
        assertTrue(said.contains(template("awards.heading")));

        said.clear();
        var cy = new PlayerId(new UUID(0, 3));
        // Cy's archive with 9 deaths arrives after the announcement and changes the most-deaths
        // winners.
        archives.write(archive(cy, "Cy", 9, 0), 1);
        awards.archived(cy, 1);
        // The change is broadcast as a correction first, and neither the awards heading nor the
        // firsts header is repeated.
        assertEquals(template("awards.changed"), said.getFirst());
        assertTrue(!said.contains(template("awards.heading")) && !said.contains(template("firsts.header")));
    }

    private static SeasonFirst first(int season, String key) {
        // Each season gets its own player id and time, so firsts from different seasons never
        // compare equal.
        return new SeasonFirst(season, key, "", new PlayerId(new UUID(0, season)), "Alex", Instant.ofEpochSecond(season));
    }

    @Test
    void removeFirstDropsOnlyThatSeasonsKeyAndSaves() throws Exception {
        SeasonService service = service("");
        // init(2) makes season 2 the current one, so first("nether") looks in season 2.
        service.init(2);
        service.addFirst(first(1, "dragon"));
        service.addFirst(first(2, "dragon"));
        service.addFirst(first(2, "nether"));
        // Only season 2's dragon is removed. Season 1's dragon and the order of the remaining
        // firsts stay, and the stored state shows the change.
        service.removeFirst(2, "dragon");
        assertEquals(List.of(first(1, "dragon"), first(2, "nether")), store.load().orElseThrow().firsts());
        assertEquals(Optional.of(first(2, "nether")), service.state().orElseThrow().first("nether"));
    }
}
