/*
 * Runs the season lifecycle from the console of a StandIn server and checks each reply with say,
 * which shares the server and dir fields with ConsoleTest. Most tests follow a single season
 * through init, joins, end and launch, then check both replies and the files under the world's
 * seasons folder that data() resolves. holds polls a file until the plug-in's writer has put the
 * expected text in it. The last test stops and restarts the server on the same directory to check
 * how the plug-in starts after an interrupted countdown and after an unfinished reset.
 */
package com.syletia.seasons.jobs.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** The season lifecycle, its clock, reports, archiving by hand, firsts, the reset and the start, run from the console. */
class SeasonJobsTest extends ConsoleTest {

    private Path data() {
        // Reads the folder of the first loaded world, so it can only be called once the server is
        // running.
        return ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath().resolve("seasons");
    }

    /** Season 1 on record with alice (op) and bob online. */
    private void playing() throws Exception {
        server = StandIn.start(dir);
        // alice joins as op, which the reset test needs for its confirmations.
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join alice op", "join bob");
    }

    /** Waits up to 5 s for the file, written on the plug-in's writer, to hold the text. */
    private static void holds(Path file, String text) throws Exception {
        // Tries up to 100 times, 50 ms apart, checking that the file exists before reading it. The
        // final assertion reads again, so a file that never appeared throws instead of passing.
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).contains(text)); i++) Thread.sleep(50);
        assertTrue(Files.readString(file).contains(text), file + " lacks " + text);
    }

    private static String inTwoDays() {
        // Truncated to the minute so that the time sent to schedule end matches what holds looks
        // for in plannedEnd.
        return Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES).toString();
    }

    @Test
    void reportsShowTheSeasonItsPlayersAndTheAuditTrail() throws Exception {
        server = StandIn.start(dir);
        say("No season has started yet.", "season status");
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join alice op", "join bob");
        say("[bob] You have no cell this season.", "as bob season info");
        say("Season 1 ends at", "season schedule end " + inTwoDays());
        // "bogus" is none of the accepted filters, so the reply lists the valid ones.
        say("Choose online, archived or pending.", "season players 1 bogus");
        // Until the season ends nobody is archived, so bob is pending; after end --now both
        // players are archived through season 1.
        say("[console] bob: played season 1, waiting to be archived", "season players pending");
        say("Season 1 is over.", "season end --now");
        say("[console] alice: played season 1, archived through 1", "season players archived");
        say("Season 1 (intermission) - no spawn set, no galleries, 2 archived", "season list");
        say("Console schedule-set season-1: ok", "season audit");
        say("No audit entries for nobody.", "season audit nobody");
        say("Phase: intermission", "season status");
        // Sends nothing and looks for one more line from the status output above.
        say("2 players archived through season 1; 0 still waiting.");
    }

    @Test
    void lifecycleInitsSchedulesEndsCancelsAndLaunches() throws Exception {
        server = StandIn.start(dir);
        say("No season has started yet.", "season end");
        say("Season 1 has begun.", "season init 1");
        // A second init is refused once any season is on record.
        say("A season is already on record", "season init 2");
        say("Can't read that time", "season schedule end tomorrow");
        String end = inTwoDays();
        say("Season 1 ends at", "season schedule end " + end);
        // The planned end reaches the season file only through the writer, so holds waits for it.
        holds(data().resolve("seasons/1.yml"), "plannedEnd: '" + end);
        say("Planned end:", "season schedule show");
        say("The planned end of season 1 was cleared.", "season schedule clear");
        say("Unknown option --nwo.", "season end --nwo");
        // The dry run reports without starting anything. The plain end then starts a five-minute
        // countdown: a second end is refused, cancel stops it, and a second cancel finds nothing
        // to stop.
        say("Ending season 1 would:", "season end --dry-run");
        say("Season 1 ends in 5 minutes.", "season end");
        say("Season 1 is already ending.", "season end");
        say("The end of season 1 was cancelled.", "season cancel");
        say("There is no end countdown to cancel.", "season cancel");
        // Launch is refused until season 1 has ended, and after that it still needs a spawn.
        say("Season 2 can only launch once season 1 has ended.", "season launch");
        say("[console] alice joined", "join alice");
        say("Season 1 is over.", "season end --now");
        say("Season 2 has no spawn.", "season launch");
        say("Season 2 spawn set", "season spawn set at 10 64 10");
        // The dry run counts alice as the one online player bound for the spawn.
        say("send 1 players online to 10, 64, 10", "season launch --dry-run");
        say("Season 2 has begun!", "season launch");
        say("Phase: active, frontier", "season status");
        // Only x and z are compared with the spawn; y is not checked.
        var at = ((Player) server.getPlayerExact("alice")).getLocation();
        assertEquals(10, at.getBlockX());
        assertEquals(10, at.getBlockZ());
    }

    @Test
    void archivingByHandArchivesRestoresAndRetries() throws Exception {
        playing();
        // alice has nothing yet; the diamonds given next are what end --now archives.
        say("alice has nothing to archive.", "season archive alice");
        say("[server] alice got 3", "give alice diamond 3");
        say("Season 1 is over.", "season end --now");
        say("Unknown option --forse.", "season unarchive alice 1 --forse");
        // Unarchiving returns alice's items and puts her back among the pending players, which is
        // why archiving her by hand then succeeds.
        say("Restored season 1 for alice.", "season unarchive alice 1");
        say("[console] alice: played season 1, waiting to be archived", "season players pending");
        say("Archived season 1 for alice.", "season archive alice");
        say("[server] alice got 2", "give alice dirt 2");
        // The dirt makes a plain unarchive fail. With --force, the held items go to a file named
        // by the reply's last word minus its final character, and that file must exist in the s1
        // archives.
        say("alice's inventory is not empty.", "season unarchive alice 1");
        String line = say("2 items they held went to", "season unarchive alice 1 --force");
        assertTrue(Files.exists(data().resolve("data/archives/s1").resolve(line.substring(line.lastIndexOf(' ') + 1, line.length() - 1))));
        // These lines cover the error replies: a season she has no archive of, an offline player,
        // an unknown option and nothing left to reprocess.
        say("alice has no archive of season 3.", "season unarchive alice 3");
        say("nobody is not online.", "season archive nobody");
        say("Unknown option --now.", "season reprocess alice --now");
        say("alice has nothing left to reprocess.", "season reprocess alice");
    }

    @Test
    void firstsOfPastSeasonsAreCorrectedAndTheEggGivenAgain() throws Exception {
        playing();
        // Firsts of a running season cannot be edited, so season 1 is ended and season 2 launched
        // first.
        say("Only past seasons can be edited; season 1 is still running.", "season firsts add 1 dragon alice");
        say("Season 1 is over.", "season end --now");
        say("Season 2 spawn set", "season spawn set at 10 64 10");
        say("Season 2 has begun!", "season launch");
        say("Season 1: alice slew the dragon first.", "season firsts add 1 dragon alice");
        // An optional date after the player is stored and shown when the firsts are listed.
        say("Season 1: bob entered the Nether first.", "season firsts add 1 nether bob 2026-12-01");
        say("Unknown first. Choose one of: dragon, nether, end", "season firsts add 1 moon alice");
        say("No player called nobody is known.", "season firsts add 1 end nobody");
        say("bob entered the Nether first at 2026-12-01", "season firsts 1");
        // The season 1 egg goes to bob, while the message credits alice as the slayer. Season 2
        // has no dragon first, so no egg can be given.
        say("Gave bob the season 1 dragon egg (slain by alice).", "season egg give 1 bob");
        say("Nobody is recorded as slaying the dragon of season 2.", "season egg give 2");
        say("Removed the nether first of season 1.", "season firsts remove 1 nether");
        say("Season 1 has no nether first.", "season firsts remove 1 nether");
        say("Console egg-give bob: ok Season 1, slain by alice", "season audit");
    }

    @Test
    void resetBacksUpClearsAndStopsOnlyForAnOperatorWhoTypesDelete() throws Exception {
        playing();
        // bob is not an op and is refused; an unknown flag prints the usage; confirm without a
        // pending reset finds nothing.
        say("[bob] Only server operators can reset Seasons.", "as bob season reset");
        say("Usage: /season reset [--keep-hall]", "season reset --keep-everything");
        say("There is no reset waiting.", "season reset confirm");
        say("[alice] If you are sure, run /season reset confirm", "as alice season reset");
        say("[alice] Type DELETE in chat", "as alice season reset confirm");
        // Lower-case "delete" cancels; only the exact DELETE proceeds, so the reset is requested
        // and confirmed again.
        say("[alice] Reset cancelled. Nothing was deleted.", "chat alice delete");
        say("[alice] Type DELETE in chat", "as alice season reset", "as alice season reset confirm");
        say("[alice] World backed up to", "chat alice DELETE");
        say("[alice] Seasons has been reset.");
        // After the reset the season command no longer exists.
        say("Unknown or incomplete command: season status", "season status");
        try (var backups = Files.list(dir.resolve("plugins/Seasons/reset-backups"))) {
            // The reset leaves exactly one backup and removes season.json.
            assertEquals(1, backups.count());
        }
        assertFalse(Files.exists(data().resolve("data/season.json")));
    }

    @Test
    void theClockEndsAPlannedSeasonAndTheNextKeepsAReturningPlayersArchive() throws Exception {
        // Set before playing() starts the server, so the property is in place when the plug-in
        // loads.
        System.setProperty("seasons.scenario", "true");
        playing();
        say("[console] carol joined", "join carol");
        say("Set schedule.autoEnd to true", "season config set schedule.autoEnd true");
        say("the countdown starts by itself", "season schedule end " + inTwoDays());
        // carol leaves before the end, so she is the one player still waiting after the other two
        // are archived.
        say("[console] carol left", "quit carol");
        // Each clock step moves the time forward: one day leaves a day to go, the next day starts
        // the five-minute countdown, and six more minutes end the season.
        say("[alice] Season 1 ends in 1 day", "clock 1d");
        say("[alice] Season 1 ends in 5 minutes.", "clock 1d");
        say("Archived 2 players into Season 1", "clock 6m");
        say("[alice] Season 1 is over.");
        say("1 still waiting", "season status");
        say("Season 2 spawn set", "season spawn set at 10 64 10");
        say("[bob] Season 2 has begun!", "season launch");
        // carol is archived into season 1 when she logs in during season 2, and both of her
        // seasons are kept.
        say("Archived carol into Season 1 at login", "join carol");
        say("carol: played seasons 1, 2, archived through 1", "season players 1");
        try (var archives = Files.list(data().resolve("data/archives/s1"))) {
            // Three entries in s1, matching alice, bob and carol.
            assertEquals(3, archives.count());
        }
    }

    @Test
    void theEndWorksOutAwardsFromArchivesAndReadiesRecaps() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        // The wait between the joins gives alice more play time than bob, so she leads that award.
        say("[console] bob joined", "join alice op", "wait 40", "join bob");
        say("Awards of season 1:", "season end --now");
        say("Most play time: alice (");
        say("[alice] Recaps of season 1 are ready.");
        // bob gets a recap book for the season.
        say("[bob] (book) Season 1 recap | bob's season 1");
        // The firsts listing of season 1 also shows the awards.
        say("Most play time: alice (", "season firsts 1");
        assertTrue(Files.exists(data().resolve("data/summaries/s1.json")));
    }

    @Test
    void startFinishesAnInterruptedResetAndNotesAnInterruptedCountdown() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        // The end countdown is started and the server is stopped before it can finish.
        say("Season 1 ends in 5 minutes.", "season end");
        assertTrue(Files.exists(dir.resolve("plugins/Seasons/config.yml")));
        server.stop();
        server = StandIn.start(dir);
        // On restart the interrupted countdown is reported and the season stays active.
        say("The end countdown of season 1 was interrupted by a restart.");
        say("Phase: active", "season status");
        server.stop();
        // This marker, with keepHall false, makes the next start finish the reset: afterwards
        // there is no season, and both the marker and season.json are gone.
        Files.writeString(dir.resolve("plugins/Seasons/reset-pending"), "keepHall false\n");
        server = StandIn.start(dir);
        say("Finishing a /season reset that didn't finish");
        say("No season has started yet.", "season status");
        assertFalse(Files.exists(dir.resolve("plugins/Seasons/reset-pending")));
        assertFalse(Files.exists(data().resolve("data/season.json")));
    }
}
