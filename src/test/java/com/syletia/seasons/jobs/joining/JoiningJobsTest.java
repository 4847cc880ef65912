/*
 * Drives a StandIn server through console lines and checks its printed replies and the files it
 * writes under the first world's seasons folder. The scenarios cover joining after a season ends,
 * which archives the old season and then places the player, the notices and recap books players
 * get, and the timed loops that flush records and retry archiving. Each test starts its own server
 * in dir, and each say step waits for its text before the next step is sent.
 */
package com.syletia.seasons.jobs.joining;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.store.nbt.Nbt;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** Players joining and leaving a season, and the loops that keep their data safe, run from the console. */
class JoiningJobsTest extends ConsoleTest {
    /**
     * Name stem of bob's data files: the tests look for it as a .json player record and as a
     * season 1 .dat archive.
     */
    static final String BOB = "8e289159-2034-3a16-96b9-9fa637848b3b";

    /**
     * Resolved again on each call because each test starts a new server.
     */
    private Path data() {
        return ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath().resolve("seasons");
    }

    @Test
    void loginArchivesThePastSeasonThenEntersTheNewOneOrGoesToTheCell() throws Exception {
        server = StandIn.start(dir);
        say("The hall spawn is now", "hof hall hub -200 -61 -200 -150 -40 -150", "hof hall spawn -175 -60 -175");
        say("Gallery g1 now spans", "hof gallery create g1 1", "hof gallery bounds g1 -200 -61 -149 -150 -40 -100");
        say("Cell g1:c1 now spans", "hof cell new g1 c1", "hof cell bounds g1:c1 -190 -61 -140 -185 -55 -135");
        // Hub, gallery g1 for season 1 and cell c1 with its entry anchor at -188 -60 -138, which
        // is where carol must turn up later.
        say("Added an entry anchor", "hof cell anchor g1:c1 entry -188 -60 -138");
        say("Season 1 has begun.", "season init 1");
        say("[console] carol joined", "join alice op", "join bob", "join carol");
        // bob and carol leave before the end, so they are the 2 players still to be archived at
        // their next login.
        say("[server] bob got 3", "give bob diamond 3", "quit bob", "quit carol");
        // Because the cell is assigned, carol's login before season 2 launches is expected to put
        // her on the cell's entry anchor.
        say("Cell g1:c1 is now carol's", "hof cell assign g1:c1 carol 1");
        say("2 more will be archived when they next log in", "season end --now");
        say("[carol] Your season 1 things are archived.", "join carol");
        // Waiting first lets her login finish before show reports where she is.
        say("[server] carol at minecraft:overworld -188 -60 -138", "wait 20", "show carol");
        say("Season 2 spawn set", "season spawn set at 100 -60 100");
        say("Season 2 has begun!", "season launch");
        // bob logs in only after the launch, so he is archived first and then placed at the season
        // 2 spawn with nothing in his inventory.
        say("[bob] Your season 1 things are archived.", "join bob");
        say("[bob] (title) Season 2");
        say("[server] bob at minecraft:overworld 100 -60 100, SURVIVAL, level 0; inventory: empty", "wait 20", "show bob");
        // The 3 diamonds given in season 1 must be in his archive file, read as NBT.
        assertTrue(Nbt.read(Files.readAllBytes(data().resolve("data/archives/s1/" + BOB + ".dat"))).toString().contains("minecraft:diamond"));
        // dave never played season 1, so he gets only the title and is listed under season 2.
        say("[dave] (title) Season 2", "join dave");
        say("[console] dave: played season 2", "season players");
    }

    @Test
    void joinNoticesHintAdminsAndTellPlayersWhatIsComing() throws Exception {
        server = StandIn.start(dir);
        say("[alice] Seasons setup is under way.", "join alice op");
        say("Season 1 has begun.", "season init 1");
        // The end is two days ahead, cut to whole minutes, so bob's join notice lists it under
        // Coming up.
        say("Season 1 ends at", "season schedule end " + Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES));
        say("[bob] Coming up:", "join bob");
        say("[bob] The season ends at");
        say("Set decorating.lateCells to final", "season config set decorating.lateCells final");
        say("Decorating is open for season 1", "season decorate open");
        say("[carol] Welcome to season 1! Play freely", "join carol");
    }

    @Test
    void joinAndQuitHandOutRecapsAndCountPlayTime() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        // carol stays online through wait 40, so she has play time to report when the season ends.
        say("[console] carol left", "join alice op", "join carol", "wait 40", "quit carol");
        say("[alice] (book) Season 1 recap", "season end --now");
        say("[carol] Your season 1 things are archived.", "join carol");
        say("[console] carol joined", "wait 40", "quit carol", "join carol");
        // The book shown after her second stretch of play must not give 0 seconds.
        assertFalse(say("[carol] (book) Season 1 recap | carol's season 1: ").contains(": 0 seconds"));
    }

    @Test
    void safetyLoopsFlushRecordsRetryArchivesAndCarryFirsts() throws Exception {
        System.setProperty("seasons.scenario", "true");
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join bob");
        // The record is not on disk at join; it appears only after the clock moves on 31 seconds.
        Path record = data().resolve("data/players/" + BOB + ".json");
        assertFalse(Files.exists(record));
        say("[server] clock now", "wait 20", "clock 31s");
        // The write can trail the clock reply, so this polls 100 times at 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !Files.exists(record); i++) Thread.sleep(50);
        assertTrue(Files.exists(record), "no flushed record");
        say("[bob] bob was first to get Diamond!", "give bob diamond 2", "clock 11s");
        // While bob is held his archive cannot be written, so the end leaves 0 players archived
        // and 1 waiting.
        say("[bob] Your things can't be archived right now", "hold bob on", "season end --now");
        say("0 players archived through season 1; 1 still waiting.", "season status");
        // Releasing the hold and moving the clock 11 seconds lets the retry archive him without a
        // new login.
        say("[bob] Your season 1 things are archived.", "hold bob off", "clock 11s");
    }
}
