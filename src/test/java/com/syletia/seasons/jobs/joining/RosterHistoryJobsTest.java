/*
 * Console scenarios on a fresh StandIn server that cover alt links and players returning from
 * earlier seasons, then recaps, history, records, summary rebuilds and export files of finished
 * seasons. The replies are matched as text, and the roster and export files are read from disk to
 * confirm what was stored.
 */
package com.syletia.seasons.jobs.joining;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** Alts and returning players, recaps, history, records and exports, run from the console. */
class RosterHistoryJobsTest extends ConsoleTest {

    @Test
    void altsAreLeftOutOfAwardsAndReturningPlayersAreArchivedIntoTheirSeason() throws Exception {
        server = StandIn.start(dir);
        // dave is seen before season 3 exists, so he can later be marked as returning from an
        // earlier season.
        say("[console] dave left", "join dave", "quit dave");
        say("Season 3 has begun.", "season init 3");
        say("[console] alice joined", "join bob", "wait 40", "join alice op");
        // A link needs a player who has been seen, and a main cannot be made the alt of its own
        // alt; the reply names the main to use.
        say("No player named zed has been seen on this server.", "season alt add bob zed");
        say("bob is now an alt of alice.", "season alt add bob alice");
        say("bob is an alt of alice; link to alice instead.", "season alt add alice bob");
        say("bob is an alt of alice", "season alt list");
        // Season 4 is refused because it is not over, and season 2 is accepted.
        say("Season 4 is not over yet.", "season returning set dave 4");
        say("dave returns from season 2.", "season returning set dave 2");
        Path roster = ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath().resolve("seasons/data/roster.json");
        // roster.json stores dave's mark as his id mapped to 2.
        assertTrue(Files.readString(roster).contains("\"c2583fbf-5ec9-3d18-b0b1-9b4ceaff58d6\": 2"));
        say("dave returns from season 2", "season returning list");
        // His join archives him into season 2 and clears the mark.
        say("[dave] Your season 2 things are archived.", "join dave");
        say("No players are marked as returning.", "season returning list");
        assertTrue(say("[console] dave: ", "season players 2").contains("archived through 2"));
        // bob played longer than alice, but as her alt he is passed over, so Most play time goes
        // to alice.
        say("[console] Most play time: alice", "season end --now");
    }

    @Test
    void recapsHistoryRecordsAndExportsComeFromFinishedSeasons() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join alice op", "join bob");
        // No season has ended yet, so there is no recap.
        say("[bob] No season has a recap yet.", "as bob season recap");
        say("Recaps of season 1 are ready.", "wait 40", "season end --now");
        say("[bob] (book) Season 1 recap | bob's season 1:", "as bob season recap");
        say("[console] alice's season 1:", "season recap 1 alice");
        say("zed has no recap for season 1.", "season recap 1 zed");
        say("Season 1: ", "season history");
        say("Play time: ", "season records");
        // The summary covers the 2 players of season 1, alice and bob.
        say("Rebuilt the season 1 summary for 2 players.", "season summary rebuild 1");
        say("Season 5 has not finished yet.", "season summary rebuild 5");
        say("There is no season 7 to export.", "season export 7");
        String done = say("[console] Exported ", "season export all");
        // Cuts the file name out of the reply, from seasons-all- up to but not including the
        // reply's last character.
        String name = done.substring(done.indexOf("seasons-all-"), done.length() - 1);
        assertTrue(Files.isRegularFile(dir.resolve("plugins/Seasons/exports").resolve(name)));
        say(name + " is intact", "season export verify " + name);
        say("No export called nothing in plugins/Seasons/exports.", "season export verify nothing");
    }
}
