package com.syletia.seasons.jobs.zones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** Zones, unlocking, the homecoming, spawns, markers and teleports, run from the console. */
class ZoneJobsTest extends ConsoleTest {

    /**
     * The first world's folder: the region files below are written straight under it, and the
     * plug-in's files under its seasons directory.
     */
    private Path world() {
        return ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath();
    }

    /**
     * Paths are taken from inside the world's seasons folder, so file("seasons/2.yml") reads
     * seasons/seasons/2.yml.
     */
    private String file(String path) throws Exception {
        return Files.readString(world().resolve("seasons").resolve(path));
    }

    /**
     * Used after walks, teleports and portals to check by block coordinate where a player really
     * ended up.
     */
    private Location where(String name) {
        return ((Player) server.getPlayerExact(name)).getLocation();
    }

    /**
     * Every test calls this first, either directly or through launched, so each one begins with a
     * new server in the test folder and season 1 running.
     */
    private void started() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
    }

    /** Season 2 playing, in its frontier, with town (kept out) and farm (no building) enforced; alice and bob (op) online. */
    private void launched(String... zone) throws Exception {
        started();
        say("Added zone town", "season zone add town box 100 -64 100 200 320 200 --now");
        say("Added zone farm", "season zone add farm box -200 -64 -200 -100 320 -100 --now");
        say("Zone farm is now no-build.", "season zone mode farm no-build");
        // Extra arguments come in pairs of command then expected reply, the reverse of say's
        // order, so launched("season zone until farm players-in-end 1", "farm unlocks") runs
        // say("farm unlocks", "season zone until farm players-in-end 1"). An odd count fails on
        // zone[i + 1]. They run after town and farm exist but before the season ends, so
        // conditions can still be set on them.
        for (int i = 0; i < zone.length; i += 2) say(zone[i + 1], zone[i]);
        // The point 0, -60, 0 lies outside both town (100 to 200) and farm (-200 to -100); the
        // zone clock test expects players sent out of town to land at x 0.
        say("Season 2 spawn set", "season spawn set at 0 -60 0");
        // Zones and the spawn are authored for season 2 while season 1 is still running, so they
        // must come before the end and the launch.
        say("Season 1 is over.", "season end --now");
        say("Season 2 has begun!", "season launch");
        say("[console] Setup", "season setup enforce on");
        // bob joins as op and alice does not; in the movement test, bob's teleport into town and
        // his portal there go through, while alice's are cancelled.
        say("[console] bob joined", "join alice", "join bob op");
    }

    @Test
    void zonesAreAuthoredIntoTheNextSeasonFile() throws Exception {
        started();
        // The two region files give the suggest step further down something to find; that step
        // expects 2 built areas.
        Files.createDirectories(world().resolve("region"));
        Files.writeString(world().resolve("region/r.0.0.mca"), "x");
        Files.writeString(world().resolve("region/r.1.0.mca"), "x");
        say("Added zone a: box from 0, -64, 0 to 10, 320, 10", "season zone add a box 0 -64 0 10 320 10 --now");
        // A shape added without --now stays a draft until it is confirmed, as b is on the next
        // line.
        say("Made draft b: everything above y 200", "season zone add b y-above 200");
        say("Added zone b", "season zone confirm b");
        say("Can't read that shape.", "season zone add c zigzag 4");
        // u is removed two lines later; the final assertion checks this by the absence of a u:
        // key.
        say("Added zone u", "season zone add u union a b --now");
        say("Zone a is now in group east.", "season zone group a east");
        say("Removed zone u.", "season zone remove u");
        say("[alice] Drawing zone w.", "join alice op", "as alice hof wand", "as alice season zone draw w");
        // The corners are reported by x and z only: a click at 30 -61 40 gives "Corner 3 at 30,
        // 40".
        say("Corner 3 at 30, 40.", "click alice 10 -61 10 sneak", "click alice 30 -61 10 sneak", "click alice 30 -61 40 sneak");
        // w stays a draft and is never confirmed, so it must not reach the season file.
        say("Made draft w: shape with 3 corners", "as alice season zone done");
        say("Found 2 built areas", "season zone suggest s --polygon");
        // The text after the first ": " of the reply is a's code, and pasting it as p reproduces
        // a's box as a new draft.
        String code = say("Code of zone a: ", "season zone code a").split(": ", 2)[1];
        say("Made draft p: box from 0, -64, 0 to 10, 320, 10", "season zone paste p " + code);
        String zones = file("seasons/2.yml");
        // Only confirmed zones are written: a shows up through its group, b is present, and the
        // removed u and the unconfirmed w are absent.
        assertTrue(zones.contains("group: east") && zones.contains("    b:") && !zones.contains("    u:") && !zones.contains("    w:"), zones);
    }

    @Test
    void zonesUnlockByHandByCountdownAndAtTheHomecoming() throws Exception {
        launched();
        // With --countdown 2s, alice sees a title count before the console reports town open on
        // the next line.
        say("[alice] (title) 1 / ", "season unlock town --countdown 2s");
        say("[console] town is open!");
        say("town is locked again; it is now block.", "season lock town");
        say("There is no zone nowhere.", "season unlock nowhere");
        // homecoming opens the zones, after which the list shows town as (now off), and a second
        // homecoming is refused.
        say("Homecoming! The old lands are open again.", "season unlock homecoming");
        assertTrue(say("town: box", "season zone list").endsWith("(now off)"));
        say("Homecoming only happens once", "season unlock homecoming");
    }

    @Test
    void lockedZonesKeepPlayersOutAndNoBuildZonesRefuseBuilding() throws Exception {
        launched();
        // The step from x 99 to 101 crosses town's edge at 100, so it is cancelled and alice stays
        // at 99.
        say("[server] alice's step was cancelled", "walk alice 99 -60 150", "walk alice 101 -60 150");
        assertEquals(99, where("alice").getBlockX());
        say("[server] alice's teleport was cancelled", "tp alice 150 -60 150");
        // farm is no-build but not locked, so alice can walk in while placing dirt there is
        // refused.
        say("[alice] You can't build in farm.", "give alice dirt", "walk alice -150 -60 -150", "place alice -150 -60 -150");
        // A portal at x 100, on town's lower edge, is cancelled as being inside town.
        say("[server] alice's portal was cancelled", "portal alice 100 -60 150");
        // An explosion centred inside town breaks none of the 23 blocks it reaches.
        say("[server] the explosion broke 0 of 23 blocks", "explode 150 -61 150 2");
        say("[server] bob lit a portal", "tp bob 150 -60 150", "portal bob 110 -60 150");
        // bob entered town by teleport and lit a portal at x 110 without being moved, so he is
        // still at 150.
        assertEquals(150, where("bob").getBlockX());
    }

    @Test
    void theZoneClockOpensZonesOnTheirConditionsAndSendsPlayersOut() throws Exception {
        // farm opens once 1 player is in the End, and mall, which is everything above y 300 and
        // enforced at once through --now, opens after 5s.
        launched("season zone until farm players-in-end 1", "farm unlocks", "season zone add mall y-above 300 --now", "Added zone mall",
                "season zone until mall after 5s", "mall unlocks");
        say("[console] mall is open!");
        // Sending alice to the End meets farm's players-in-end 1 condition.
        say("[console] farm is open!", "tp alice 0 -60 0 the_end");
        say("town is open!", "tp alice 99 -60 150 overworld", "season unlock town");
        // alice walks into the open town, and when it is locked again with her inside she is sent
        // to the season spawn at x 0.
        say("[alice] You were inside town, so you were sent to spawn.", "walk alice 101 -60 150", "wait 20", "season lock town");
        assertEquals(0, where("alice").getBlockX());
    }

    @Test
    void theNextSpawnAndItsCandidatesAreSetShownAndCleared() throws Exception {
        started();
        say("Added zone town", "season zone add town box 100 -64 100 200 320 200 --now");
        // A spawn inside a zone is refused, so the next line sets one at 10, -60, 10, outside
        // town.
        say("The season 2 spawn would be inside zone town.", "season spawn set at 150 -60 150");
        say("Season 2 spawn set to 10, -60, 10", "season spawn set at 10 -60 10");
        say("Added candidate north", "season spawn candidate add north 0 -60 -300");
        say("Added candidate east", "season spawn candidate add east 300 -60 0");
        // Candidate names are unique within a season, and a duplicate name is refused.
        say("Season 2 already has a candidate called north.", "season spawn candidate add north 1 1 1");
        say("Moved candidate north of season 2 to 5, -60, -305", "season spawn candidate move north 5 -60 -305");
        say("Season 2 spawn set to candidate east", "season spawn set east");
        // After the set on the line before, the list marks east as the spawn; 300 blocks out
        // matches its distance from x 0, z 0.
        say("east: 300, -60, 0 in minecraft:overworld, 300 blocks out (the spawn)", "season spawn candidate list");
        say("Removed candidate north from season 2.", "season spawn candidate remove north");
        // Removing candidate north leaves the season spawn in the file.
        assertTrue(file("seasons/2.yml").contains("spawn:") && !file("seasons/2.yml").contains("north"));
        say("Cleared the season 2 spawn.", "season spawn clear");
        say("Season 2 has no spawn set.", "season spawn show");
    }

    @Test
    void adminsTeleportToSpawnsCandidatesAndMarkers() throws Exception {
        started();
        say("Season 2 spawn set", "season spawn set at 10 -60 10");
        say("Added candidate east", "season spawn candidate add east 300 -60 0");
        say("Added marker Gate", "season marker add spawn Gate --at 40 -60 -5");
        // Each teleport is checked by the block x it lands on: 300 for east, 10 for the season 2
        // spawn and 40 for the Gate marker.
        say("[alice] Teleported.", "join alice op", "as alice season tp candidate east");
        assertEquals(300, where("alice").getBlockX());
        say("[alice] Teleported.", "as alice season tp spawn 2");
        assertEquals(10, where("alice").getBlockX());
        say("[alice] Teleported.", "as alice season tp marker spawn Gate");
        assertEquals(40, where("alice").getBlockX());
        say("[alice] Season 2 has no candidate called ghost.", "as alice season tp candidate ghost");
        // The console has no body to move, so teleports from it are refused.
        say("[console] Only a player can do that.", "season tp spawn");
    }

    @Test
    void markersAreAddedMovedListedAndRemoved() throws Exception {
        started();
        // Marker names may contain spaces: every word between the set name and --at becomes the
        // name, here Town Hall.
        say("Added marker Town Hall to spawn at 10, -60, 20", "season marker add spawn Town Hall --at 10 -60 20");
        say("Added marker Gate to spawn", "season marker add spawn Gate --at 40 -60 -5");
        // Marker names are unique within a set, and moving a name that does not exist gives an
        // error.
        say("Set spawn already has a marker called Gate.", "season marker add spawn Gate --at 1 1 1");
        say("Moved marker Gate of spawn to 41, -60, -6", "season marker move spawn Gate --at 41 -60 -6");
        say("No marker Ghost in set spawn.", "season marker move spawn Ghost --at 1 1 1");
        say("spawn/Town Hall: 10, -60, 20", "season marker list spawn");
        say("Removed marker Town Hall from spawn.", "season marker remove spawn Town Hall");
        // Markers are kept in markers.yml at the top of the seasons folder, not in the season
        // files.
        assertTrue(file("markers.yml").contains("Gate:") && !file("markers.yml").contains("Town Hall"));
    }
}
