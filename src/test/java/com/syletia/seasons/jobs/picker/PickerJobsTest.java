/*
 * Console scenarios for the spawn picker (pins, shortlist and ranked rounds, previews,
 * acceptance), general votes, game version records and the chunk prune. started boots a fresh
 * StandIn server with any extra arguments and begins season 1. pinned joins players and pins fixed
 * overworld spots. put writes bare region files so the prune has chunks with a chosen
 * InhabitedTime to judge. until repeats a query whose answer depends on background work, and the
 * files under the world's seasons/data folder are read to check what was stored.
 */
package com.syletia.seasons.jobs.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.picker.RegionFiles;
import com.syletia.seasons.core.store.nbt.Nbt;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** The spawn picker, votes, game versions and the prune, run from the console. */
class PickerJobsTest extends ConsoleTest {

    /** Sends the line each second until {@code expected} follows it. */
    private void until(String expected, String line) throws InterruptedException {
        // 30 tries of 1 second, about the same 30 seconds say allows; the line is sent again each
        // time because each reply only shows the state at that moment.
        for (int i = 0; i < 30; i++) {
            server.send(line);
            // await gives null when nothing matches within the second.
            if (server.await(expected, Duration.ofSeconds(1)) != null) return;
        }
        throw new AssertionError("no '" + expected + "' after " + line);
    }

    private void started(String... with) throws Exception {
        // Extra start arguments go straight to StandIn.start.
        server = StandIn.start(dir, with);
        say("Season 1 has begun.", "season init 1");
    }

    private Path world() {
        return ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath();
    }

    /** alice pins North (20000, 0), bob East (0, 20000), and cy, when given, South (-20000, 0). */
    private void pinned(String... players) throws InterruptedException {
        // Each row holds a name, tp coordinates and a pin name; join uses the caller's word, which
        // may carry op, while tp and as use the bare name from the row.
        String[][] pins = {{"alice", "20000 64 0", "North"}, {"bob", "0 64 20000", "East"}, {"cy", "-20000 64 0", "South"}};
        // Pins are numbered in call order, so alice gets p1, bob p2 and cy p3.
        for (int i = 0; i < players.length; i++) {
            say("[" + pins[i][0] + "] Pinned p" + (i + 1) + " " + pins[i][2], "join " + players[i],
                    "tp " + pins[i][0] + " " + pins[i][1], "as " + pins[i][0] + " season pick here " + pins[i][2]);
        }
    }

    @Test
    void playersPinLookAndVote() throws Exception {
        started();
        say("[alice] The picker is not open.", "join alice", "as alice season pick");
        say("The season 2 picker is open.", "season pick open");
        pinned("alice", "bob");
        // Only the owner can unpin, and pins go in the overworld only.
        say("[bob] Pin p1 is not yours.", "as bob season pick unpin p1");
        say("[bob] Pins go in the overworld only.", "tp bob 0 64 0 minecraft:the_nether", "as bob season pick here Hot");
        say("[alice] p2 East by bob at 0, 20000", "as alice season pick");
        say("[alice] Pin p2 East at 0, 20000: Plains", "as alice season pick info p2");
        say("Round 1 started.", "season pick start");
        say("[alice] You voted for East.", "as alice season pick vote p2");
        // Round 1 takes a single pin, so two choices are refused.
        say("[bob] This round takes one pin", "as bob season pick vote p1 p2");
        // A pin on the ballot cannot be unpinned.
        say("[bob] Pin p2 is on the ballot", "as bob season pick unpin p2");
        say("[alice] p2 East by bob at 0, 20000 (1 votes): A good spot.", "as alice season pick");
        // picker.json stores alice's vote as a choices list holding p2.
        assertTrue(Files.readString(world().resolve("seasons/data/picker.json")).contains("\"choices\":[\"p2\"]"));
    }

    @Test
    void moderatorsRunTheRoundsPreviewAndAcceptTheWinner() throws Exception {
        started();
        // The preview setting is in place before any previews are prepared.
        say("Set picker.preview to 32", "season config set picker.preview 32");
        say("The season 2 picker is open.", "season pick open");
        pinned("alice op", "bob", "cy");
        say("Renamed pin p3 to Southern Cross.", "season pick rename p3 Southern Cross");
        say("There is no pin p9.", "season pick rename p9 Nowhere");
        // East gets 2 votes, North the 1 tallied by hand and South none, so a shortlist through 2
        // keeps East and North.
        say("Round 1 started.", "season pick start shortlist --through 2");
        say("[bob] You voted for East.", "as alice season pick vote p2", "as bob season pick vote p2");
        say("Added 1 votes for p1.", "season pick tally p1 1");
        say("Shortlisted: East, North", "season pick end");
        // Without --confirm, prepare only reports where previews would render; with it, rendering
        // runs in the background, so until polls for ready.
        say("Previews would render on 26.1.", "season pick prepare");
        say("Rendering previews of 2 pins", "season pick prepare --confirm");
        until("Preview: ready", "season pick info p1");
        say("Round 2 started.", "season pick start final --ranked");
        // alice ranks North over East and bob East over North, which ties the round; the tie can
        // only be broken with a tied pin.
        say("[bob] You voted for East, North.", "wait 40", "as alice season pick vote p1 p2", "as bob season pick vote p2 p1");
        say("The round is a tie between East, North.", "season pick end");
        say("Pin p3 is not one of the tied pins.", "season pick tie p3");
        say("East won.", "season pick tie p2");
        // pregen is refused until a winner is accepted.
        say("Accept the winner first", "season pick pregen");
        // accept first shows candidate pick-east at 0, -60, 20000, and only --confirm sets it as
        // season 2's spawn.
        say("spawn candidate pick-east", "season pick accept");
        say("Added candidate pick-east for season 2 at 0, -60, 20000");
        say("Season 2 will start at East.", "season pick accept --confirm");
        say("Season 2 spawn set to candidate pick-east");
        // Season 2's version line is polled until it shows generated on 26.1.
        until("Season 2: unknown, generated on 26.1", "season version show");
    }

    @Test
    void votesAreCastCountedClosedAndCancelled() throws Exception {
        started();
        // A custom vote with two options and a quorum of 2; alice votes by name, bob by option
        // number 2.
        say("Vote 1 started.", "join alice", "join bob", "season vote start custom Best biome? | desert | jungle --quorum 2");
        say("Usage: /season vote start", "season vote start weird");
        say("[alice] You voted jungle in vote 1.", "as alice season vote 1 jungle");
        // An unknown option is refused, and the reply lists the choices.
        say("[bob] Choose one of: desert, jungle", "as bob season vote 1 pizza");
        say("[bob] You voted jungle in vote 1.", "as bob season vote 1 2");
        say("1 2. jungle: 2", "season vote");
        say("The vote \"Best biome?\" passed: jungle.", "season vote close 1");
        say("Vote 2 started.", "season vote start homecoming --for 2h");
        // Once vote 2 is cancelled, closing it finds no open vote.
        say("Vote 2 (Should homecoming start now in season 1?) was cancelled.", "season vote cancel 2");
        say("There is no open vote 2.", "season vote close 2");
        say("No votes are open.", "season vote");
        // split yields one more piece than there are matches, so minus 1 counts the 2 closed
        // votes.
        assertEquals(2, Files.readString(world().resolve("seasons/data/votes.json")).split("\"closed\"").length - 1);
    }

    @Test
    void gameVersionsAreSetShownAndRecordedAtStart() throws Exception {
        started();
        // A malformed version and a season that does not exist are refused; --last adds or earlier
        // and --generated sets generated on.
        say("Season 1: 1.21.4, generated on unknown.", "season version set 1 1.21.4");
        say("26/1 is not a game version.", "season version set 1 26/1");
        say("There is no season 3.", "season version set 3 26.1");
        say("Season 2: 1.21.4, 26.1 or earlier, generated on 26.1.", "season version set 2 1.21.4,26.1 --last --generated 26.1");
        // After the restart the server adds 26.1 to season 1's versions, while season 2's entry is
        // unchanged.
        server.stop();
        server = StandIn.start(dir);
        say("Season 1 now records game version 26.1");
        until("Season 1: 1.21.4, 26.1, generated on unknown", "season version show");
        say("Season 2: 1.21.4, 26.1 or earlier, generated on 26.1");
    }

    @Test
    void prunePlansAreMadeConfirmedAndCancelled() throws Exception {
        started();
        // Chunk -186, 0 is given InhabitedTime 100000, and the other five have none.
        Path region = world().resolve("region");
        for (int[] c : new int[][] {{-188, 0}, {-187, 0}, {-188, 1}, {-189, -1}, {-185, 0}}) put(region, c[0], c[1], 0);
        put(region, -186, 0, 100_000);
        // With no spawn candidate yet, nothing qualifies.
        say("There is nothing to prune.", "season prune candidates");
        // -3000 / 16 = -187.5, rounded down, puts candidate west in chunk -188, among the written
        // chunks.
        say("Added candidate west", "season spawn candidate add west -3000 70 0");
        // -186, 0 is kept for play time; -187, 0 and -185, 0 touch it, -188, 0 touches -187, 0 and
        // -188, 1 touches -188, 0. That keeps 4 next to a kept chunk, and -189, -1, diagonal to
        // -188, 0, can go.
        say("1 chunks can go; 5 are kept", "season prune candidates --dry-run");
        say("1 kept: players spent time there");
        say("4 kept: next to a kept chunk");
        say("1 chunks are pruned at the next restart, after a backup.", "season prune confirm");
        say("1 chunks are pruned at the next restart.", "season prune status");
        Path plan = world().resolve("seasons/data/prune.json");
        // The plan lists the chunk that can go by its coordinates.
        assertTrue(Files.readString(plan).contains("[-189,-1,"));
        say("The prune plan was cancelled.", "season prune cancel");
        say("There is no prune plan to confirm.", "season prune confirm");
        say("No prune is planned.", "season prune status");
        // Cancelling removes the plan file.
        assertFalse(Files.exists(plan));
        // A zone high above the ground, in one corner of chunk -189, -1, keeps that chunk.
        say("Added zone small", "season zone add small box -3020 100 -10 -3018 120 -8 --now");
        // The same chunk is now kept because of the zone.
        say("1 kept: inside a zone", "season prune candidates --dry-run");
    }

    @Test
    void aConfirmedPruneRunsAtTheNextStartAfterPuttingBackOneCutShort() throws Exception {
        started();
        Path world = world();
        Path region = world.resolve("region");
        Path seasons = world.resolve("seasons");
        // 40 / 32 and 60 to 62 / 32 all round down to 1, so all four chunks share region file
        // r.1.1.
        for (int[] c : new int[][] {{60, 60}, {61, 61}, {62, 62}, {40, 40}}) put(region, c[0], c[1], 0);
        // The area around block 1000, 1000 (chunk 62, 62) takes 60 to 62 and leaves 40, 40 out.
        say("3 chunks can go", "season prune area 1000 1000 40");
        say("3 chunks are pruned at the next restart", "season prune confirm");
        server.stop();
        // An earlier attempt stopped after its backup, having cleared the live file's chunks.
        Files.createDirectories(seasons.resolve("backups/prune-cut/region"));
        // Moving r.1.1.mca into the backup leaves the live folder without any of the four chunks,
        // as a prune cut short after its backup would.
        Files.move(region.resolve("r.1.1.mca"), seasons.resolve("backups/prune-cut/region/r.1.1.mca"));
        // The journal ends at PRUNE_BACKED_UP with no done line.
        Files.writeString(seasons.resolve("data/prune.journal"), "t PRUNE_STARTED backups/prune-cut\nt PRUNE_BACKED_UP backups/prune-cut\n");

        server = StandIn.start(dir);
        // On start the backup is put back first, and only then does the plan run.
        say("A prune was cut short; putting back backups/prune-cut first");
        say("Pruned 3 chunks of candidates' land nobody chose; 0 changed since the plan");
        say("The last prune removed 3 chunks and skipped 0", "season prune status");
        // 61, 61 is gone, while 40, 40 came back from the backup and was kept.
        assertFalse(RegionFiles.raw(region, 61, 61).isPresent());
        assertTrue(RegionFiles.raw(region, 40, 40).isPresent());
        // The journal's last line marks this prune done, with its own new backup folder.
        assertTrue(Files.readAllLines(seasons.resolve("data/prune.journal")).getLast().contains("PRUNE_DONE backups/prune-"));
        // The two folders are the restored prune-cut one and the new one.
        say("Removed 2 old prune backups.", "season prune clean");
    }

    @Test
    void theClocksCloseRoundsQueuePreviewsAndCloseVotes() throws Exception {
        // Clearing the property right after start keeps it from reaching later tests; the clock
        // lines below still work after it is cleared.
        System.setProperty("seasons.scenario", "true");
        try {
            started();
        } finally {
            System.clearProperty("seasons.scenario");
        }
        // With prepareAt at 00:00, advancing a day passes that time and queues the preview of s2,
        // which was added after the manual prepare.
        say("Set picker.prepareAt to 00:00", "season config set picker.prepareAt 00:00");
        say("Set picker.preview to 32", "season config set picker.preview 32");
        say("Added suggestion s1.", "season pick open", "season pick suggest add 18000 500 Harbour");
        say("Rendering previews of 1 pins", "season pick prepare --confirm");
        say("Added suggestion s2.", "wait 40", "season pick suggest add 17000 -500 Cove");
        say("[server] clock now", "clock 1d");
        until("Preview: ready", "season pick info s2");
        // The 5 minute round ends when the clock moves 6 minutes, and alice's single vote makes
        // Harbour the winner.
        say("Round 1 started.", "join alice", "season pick start --time 5m");
        say("[alice] You voted for Harbour.", "as alice season pick vote s1");
        say("Harbour is the spot for season 2.", "clock 6m");
        // After 6 minutes a reminder gives 10 minutes left; 10 more minutes close the vote
        // unpassed, with 0 of 3 needed votes.
        say("Vote 1 started.", "season vote start custom Colour? | red | blue --for 15m");
        say("Vote 1 closes in 10 minutes: Colour?", "clock 6m");
        say("The vote \"Colour?\" did not pass: only 0 of 3 needed votes.", "clock 10m");
    }

    /** Writes chunk x, z with this InhabitedTime into a fresh sector at the end of its region file. */
    private static void put(Path folder, int x, int z, long inhabited) throws Exception {
        // RegionFiles.file picks the region file that holds chunk x, z.
        Path file = RegionFiles.file(folder, x, z);
        Files.createDirectories(folder);
        byte[] body = Nbt.writeCompressed(Map.of("InhabitedTime", inhabited));
        // A new file starts as 8192 zero bytes: the 4096-byte location table and the 4096-byte
        // timestamp table, with no chunk present.
        byte[] old = Files.exists(file) ? Files.readAllBytes(file) : new byte[8192];
        // Appends one 4096-byte sector and points the chunk's location entry at it. The entry is
        // at 4 × ((x & 31) + 32 × (z & 31)), and holds the sector number old.length / 4096 shifted
        // left by 8, OR a count of 1. The sector holds the body length plus 1, the compression
        // type byte 1, then the body. For chunk 60, 60 the local position is 28, 28, and the entry
        // is at 4 × 924 = 3696.
        var out = ByteBuffer.allocate(old.length + 4096).put(old)
                .putInt(4 * ((x & 31) + (z & 31) * 32), old.length / 4096 << 8 | 1)
                .putInt(old.length, body.length + 1).put(old.length + 4, (byte) 1).put(old.length + 5, body);
        Files.write(file, out.array());
    }
}
