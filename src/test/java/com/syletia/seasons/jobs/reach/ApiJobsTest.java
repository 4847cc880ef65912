/*
 * Drives the Seasons plug-in on a StandIn server and checks what its SeasonsApi reports, loading
 * the API from the Bukkit services manager the way another plug-in would. The helpers send console
 * lines and wait for expected output, block on futures for at most 30 seconds, and poll a value or
 * an event list until it matches or the same deadline passes. The first test calls the API in the
 * order a season needs: set up season 1, open the picker, start a vote, then end the season. The
 * second test subscribes a listener, checks that each kind of event arrives, and checks that
 * closing the subscription stops delivery.
 */
package com.syletia.seasons.jobs.reach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.api.OnlinePlayer;
import com.syletia.seasons.api.PickerReply;
import com.syletia.seasons.api.SeasonView;
import com.syletia.seasons.api.SeasonsApi;
import com.syletia.seasons.api.WaypointView;
import com.syletia.seasons.api.event.SeasonsEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** SeasonsApi as another plug-in gets it from the services manager, and the ApiService tick. */
class ApiJobsTest {
    /**
     * This one deadline bounds every wait in this class and, through a static import, every wait
     * in ReachJobsTest.
     */
    static final Duration T = Duration.ofSeconds(30);
    static final UUID ALICE = id("alice"), BOB = id("bob");

    /**
     * Builds the name-based UUID that Bukkit gives offline-mode players, which hashes
     * "OfflinePlayer:" followed by the name, so ALICE and BOB equal the ids of players joined by
     * name.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static <V> V get(Future<V> future) throws Exception {
        // The bounded get makes a future that never completes fail the test with a
        // TimeoutException instead of hanging it.
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Sends the lines, then waits for the text; the line found. */
    static String run(StandIn server, String text, String... lines) throws InterruptedException {
        // All lines are sent before the wait starts. The awaited text doubles as the assertion
        // message, so a null result on timeout names the line that never appeared.
        for (String line : lines) server.send(line);
        String found = server.await(text, T);
        assertNotNull(found, text);
        return found;
    }

    static SeasonsApi api() {
        // Only works once the server has started and the plug-in has registered its service.
        return Bukkit.getServer().getServicesManager().load(SeasonsApi.class);
    }

    @Test
    void eachGroupOfCallsAnswersFromTheRunningPlugin(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir, "BlueMap");
        try {
            // The marker line is the last effect of the batch, so once it appears the asserts
            // below can query the state built by init, the two joins and the marker.
            run(server, "[console] Added marker Town Hall", "season init 1", "join alice op", "join bob",
                    "season marker add towns Town Hall --at 10 64 10");
            SeasonsApi api = api();
            assertEquals(OptionalInt.of(1), api.currentSeason());
            // The phase is polled because season() answers from a snapshot refreshed on ticks, and
            // right after init that snapshot may not yet hold the phase.
            eventually(() -> api.season().map(SeasonView::phase), Optional.of("active"));
            assertEquals(List.of(1), get(api.seasons()).stream().map(s -> s.season()).toList());
            // The names are sorted so the check does not depend on the order that online()
            // returns.
            assertEquals(List.of("alice", "bob"), api.online().stream().map(OnlinePlayer::name).sorted().toList());
            assertEquals(Optional.of(BOB), get(api.playerId("bob")));
            assertEquals(Optional.of("alice"), get(api.profile(ALICE)).map(p -> p.name()));
            assertEquals(List.of(new WaypointView("towns", "Town Hall", "minecraft:overworld", 10, 64, 10)), api.waypoints());
            assertTrue(get(api.audit(10)).stream().anyMatch(e -> e.target().contains("Town Hall")));

            run(server, "[console] The season 2 picker is open.", "season pick open");
            // The picker for season 2 must be open before pinning. Bob unpinning "p9", an id that
            // no pin has, must give a reply that is not ok rather than an exception.
            PickerReply pinned = get(api.pickerPin(ALICE, 600, 600, "Hilltop"));
            assertTrue(pinned.ok(), pinned.message());
            assertFalse(get(api.pickerUnpin(BOB, "p9")).ok());
            assertEquals(List.of("Hilltop"), get(api.picker(Optional.empty())).orElseThrow().pins().stream().map(p -> p.name()).toList());

            run(server, "[console] Vote 1 started.", "season vote start custom Best biome? | desert | jungle");
            // The vote command splits its text at "|" into a question and options. "ocean" is not
            // an option, so bob's second vote is refused and only his desert vote counts.
            assertTrue(get(api.vote(BOB, "1", "desert")).ok());
            assertFalse(get(api.vote(BOB, "1", "ocean")).ok());
            assertEquals(1, get(api.votes(Optional.empty())).getFirst().counts().get("desert"));

            // The dashboard address is set before the season ends; the last assertion finds its
            // /pick path in the picker script written to the BlueMap web folder.
            api.dashboard(Optional.of("https://dash.example"));
            run(server, "[console] Recaps of season 1 are ready", "season end --now");
            assertTrue(get(api.archive(1, ALICE)).isPresent());
            // carol never joined, so she has no season 1 archive.
            assertTrue(get(api.archive(1, id("carol"))).isEmpty());
            assertEquals(List.of("alice", "bob"), get(api.leaderboards(1)).playTime().stream().map(e -> e.player().name()).sorted().toList());
            assertEquals(Optional.of(1), get(api.recap(BOB, 1)).map(r -> r.season()));
            assertTrue(Files.readString(dir.resolve("bluemap/web/assets/seasons/seasons-picker.js")).contains("https://dash.example/pick"));
        } finally {
            server.stop();
        }
    }

    @Test
    void subscribedEventsArriveWhenTheirCauseHappens(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir);
        List<SeasonsEvent> events = new CopyOnWriteArrayList<>();
        try {
            // Waits for startup to finish so that the API is registered before subscribe is
            // called.
            run(server, "[INFO] [StandIn] Done", "wait 1");
            // A CopyOnWriteArrayList is used because the listener adds events from server threads
            // while await streams the list from the test thread.
            SeasonsApi.Subscription subscription = api().subscribe(events::add);
            // With setup enforcement on, a zone is added and confirmed and a spawn is set before
            // the season 2 picker opens. The wait lines give the plug-in ticks between steps.
            run(server, "[console] The season 2 picker is open.", "season setup enforce on", "season init 1", "join alice op",
                    "season zone add north box 100 60 100 200 90 200", "wait 10", "season zone confirm north", "wait 20",
                    "season spawn set at 0 64 0", "wait 20", "season pick open");
            // await searches the whole list by type and predicate, so the order in which events
            // arrive does not matter.
            await(events, SeasonsEvent.PhaseChanged.class, e -> e.season() == 1 && e.phase().equals("active"));
            await(events, SeasonsEvent.PlayerJoined.class, e -> e.player().id().equals(ALICE));
            await(events, SeasonsEvent.PickerOpened.class, e -> e.season() == 2);
            run(server, "[alice] Pinned p1", "tp alice 600 64 600", "as alice season pick here Hilltop");
            await(events, SeasonsEvent.PinAdded.class, e -> e.name().equals("Hilltop"));
            run(server, "You voted desert", "season vote start custom Best biome? | desert | jungle", "wait 5", "as alice season vote 1 desert");
            // The vote is identified with a "vote:" prefix, and the counts include options that
            // got no votes, such as jungle 0.
            await(events, SeasonsEvent.VoteCast.class, e -> e.vote().equals("vote:1") && e.counts().equals(Map.of("desert", 1, "jungle", 0)));
            run(server, "[console] Season 2 has begun", "season end --now", "wait 60", "season launch");
            await(events, SeasonsEvent.SeasonEnded.class, e -> e.season() == 1);
            await(events, SeasonsEvent.PhaseChanged.class, e -> e.season() == 2 && e.stage().equals(Optional.of("frontier")));
            run(server, "is open!", "season unlock north --now");
            await(events, SeasonsEvent.ZoneUnlocked.class, e -> e.zone().equals("north"));
            // Nothing is printed to wait for here; the Nether SeasonFirst event is the signal.
            server.send("tp alice 0 70 0 minecraft:the_nether");
            await(events, SeasonsEvent.SeasonFirst.class, e -> e.key().equals("nether") && e.player().id().equals(ALICE));
            subscription.close();
            // After close, the lock and unlock below would otherwise add zone events, so the size
            // must not change by the time the unlock line is printed.
            int seen = events.size();
            run(server, "[console] north is open", "season lock north", "wait 40", "season unlock north --now", "wait 40");
            assertEquals(seen, events.size());
        } finally {
            server.stop();
        }
    }

    /** The snapshot the API answers from follows the game within a few of its one-second ticks. */
    static <V> void eventually(java.util.function.Supplier<V> value, V expected) throws InterruptedException {
        // Checks every 50 ms until the value equals expected or T runs out, then asserts once more
        // so that a timeout reports the last value seen.
        long end = System.nanoTime() + T.toNanos();
        while (!expected.equals(value.get()) && System.nanoTime() < end) Thread.sleep(50);
        assertEquals(expected, value.get());
    }

    static <E extends SeasonsEvent> void await(List<SeasonsEvent> events, Class<E> type, Predicate<E> which) throws InterruptedException {
        long end = System.nanoTime() + T.toNanos();
        // isInstance is checked before the cast, so the cast cannot fail. On timeout the message
        // lists every event received so far.
        while (events.stream().noneMatch(e -> type.isInstance(e) && which.test(type.cast(e)))) {
            assertTrue(System.nanoTime() < end, () -> "no " + type.getSimpleName() + " in " + events);
            Thread.sleep(50);
        }
    }
}
