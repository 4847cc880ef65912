/*
 * Console-driven tests for links between places, hall displays, the museum, curating archived
 * items and chest menus. server, dir and say come from ConsoleTest; start runs before each test,
 * beginning season 1, joining alice as op and bob, setting the hub and its spawn, and creating
 * museum m1 with bounds and an entry beside the hub. Commands in a test build on each other's
 * effects, and several tests end by reading YAML the plug-in writes under the world's seasons
 * folder.
 */
package com.syletia.seasons.jobs.exhibits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/**
 * Links, hall displays, the museum, curation and menus, run from the console.
 * Each starts with season 1, alice (op) and bob online, a hub 1000 60 1000 to 1040 80 1040 and museum m1 beside it.
 */
class ExhibitJobsTest extends ConsoleTest {

    @BeforeEach
    void start() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join alice op", "join bob");
        say("The hall spawn is now at", "hof hall hub 1000 60 1000 1040 80 1040", "hof hall spawn 1010 61 1010");
        say("Museum m1 created.", "hof museum create m1");
        // m1 spans x 940 to 980, west of the hub that starts at x 1000, so the two don't overlap.
        say("Gallery m1's entry is now at", "hof gallery bounds m1 940 60 1000 980 80 1040", "hof gallery entry m1 960 61 1020");
    }

    private org.bukkit.Location where(String name) {
        return ((org.bukkit.entity.Player) server.getPlayerExact(name)).getLocation();
    }

    private String file(String name) throws Exception {
        var world = ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath();
        return Files.readString(world.resolve("seasons").resolve(name));
    }

    @Test
    void linksAreMadeEditedAndTaken() throws Exception {
        // A link is made from a click on a block to a destination.
        say("Link door made from click on 1005 61 1005 to the hall.", "hof link add door from 1005 61 1005 to hall");
        say("Link back made from click on 962 61 1025 to gallery m1.", "hof link add back from 962 61 1025 to museum m1");
        // Adding a link with a name already used is refused.
        say("Link door already exists.", "hof link add door to hall");
        say("Link door is now called Front door.", "hof link name door Front door");
        say("Links door and back are now a pair.", "hof link pair door back");
        // Only everyone, op or permission with a node is accepted as access.
        say("Use everyone, op or permission [node].", "hof link access door nobody");
        say("Link back got trigger text at 964 61 1025.", "hof link text add back 964 61 1025 Home");
        say("back at 962 61 1025, leads to gallery m1", "hof link list");
        // bob is refused while far away; teleported next to the trigger at 1005 61 1005, the same
        // command works.
        say("[bob] You are too far from link door.", "as bob hof link go door");
        say("[bob] Welcome to the hall.", "tp bob 1005 61 1006", "as bob hof link go door");
        // An op's sneak-click on a trigger opens the link's editing dialog.
        say("[carol] (dialog) Link door", "join carol op", "wait 20", "click carol 1005 61 1005 sneak");
        // The menu lists the dialog's choices; choice 3, removing the trigger, is used below.
        say("[3] Remove this trigger", "menu carol");
        say("[carol] Link door may now be used by operators.", "choose carol save access=op");
        say("[carol] (dialog) Link door", "click carol 1005 61 1005 sneak");
        say("[carol] Removed trigger 1 of link door", "choose carol 3");
        say("Link back is now back2.", "hof link rename back back2");
        // A paired link can't be removed alone, so it is unpaired first.
        say("Link back2 is paired with door. Add --both to remove both.", "hof link remove back2");
        say("Link back2 removed.", "hof link unpair back2", "hof link remove back2");
        String links = file("links.yml");
        // The file keeps the new name and access, and "back" appears nowhere, which also rules out
        // its renamed form back2.
        assertTrue(links.contains("name: Front door") && links.contains("access: op") && !links.contains("back"), links);
    }

    @Test
    void linkItemsSignsAndTextsWorkInTheWorld() throws Exception {
        say("Link door got trigger text at 1003 61 1003.", "hof link add door from 1005 61 1005 to museum m1",
                "hof link text add door 1003 61 1003 To the museum");
        say("Gave alice a link item for door.", "hof link item door 1 alice");
        // Placing the link item at 1007 61 1007 adds a third trigger after the click block and the
        // text.
        say("3. click on 1007 61 1007", "tp alice 1008 61 1008", "place alice 1007 61 1007", "wait 5", "hof link trigger list door");
        say("Line 2 of link door's sign: Hello", "hof link sign door line 2 Hello");
        say("[bob] You can't build here.", "break bob 1007 61 1007");
        // bob can't break the placed sign, but alice can, and its trigger goes with it, so no sign
        // is left.
        say("Link door has no sign among its triggers.", "break alice 1007 61 1007", "wait 5", "hof link sign door glow on");
        // Placing another item gives a new third trigger at 1009 61 1009.
        say("3. click on 1009 61 1009", "place alice 1009 61 1009", "wait 5", "hof link trigger list door");
        // Clicking the text trigger is logged as a click on an INTERACTION entity, then bob is
        // taken through the link.
        say("[server] bob clicked INTERACTION", "tp bob 1003 61 1005", "wait 40", "click bob 1003 61 1003");
        say("[bob] Welcome to the hall.");
        // An op who sneaks gets the editing dialog instead of travelling.
        say("[alice] (dialog) Link door", "click alice 1003 61 1003 sneak");
    }

    @Test
    void hallDisplaysAreKeptAndDrawn() throws Exception {
        say("Display top1 (leaderboard) added.", "hof display add top1 leaderboard play-time --at 1005 60 1005");
        say("Display clk (clock) added.", "hof display add clk clock --at 1020 60 1005");
        say("Unknown display kind dial.", "hof display add d dial --at 1020 60 1008");
        // A display outside the hub, here at 0 60 0, is refused.
        say("A display must stand in the hall.", "hof display add out clock --at 0 60 0");
        say("Display clk: facing viewer, scale 2.", "hof display set clk scale 2");
        say("Display top1 turned.", "hof display turn top1");
        // The listing shows defaults for what wasn't set, beside the new scale.
        say("clk: clock, measure -, season this, top 5, at 1020 60 1005, facing viewer, scale 2", "hof display list");
        // The clock placed at 1020 60 1005 shows at the block's centre in x and z and 2.5 blocks
        // up: 1020.5 62.5 1005.5.
        say("alice sees TEXT_DISPLAY at 1020.5 62.5 1005.5: Season 1, day 1", "tp alice 1012 61 1006", "wait 40", "see alice 12");
        // Corners are inclusive, so 1100 to 1110 gives 11 blocks on each side.
        say("Display area a1 added (11x11x11).", "as alice hof sel pos1 1100 60 1100", "as alice hof sel pos2 1110 70 1110",
                "as alice hof area add a1");
        say("a1: 1100 60 1100 to 1110 70 1110", "hof area list");
        say("Display clk removed.", "hof display remove clk");
        server.stop(); // displays.yml is written behind the reply
        String displays = file("displays.yml");
        // Turning the leaderboard shows as a yaw of 90.0, and the removed clock is gone.
        assertTrue(displays.contains("top1:") && displays.contains("yaw: 90.0") && !displays.contains("clk:"), displays);
    }

    @Test
    void museumsAreFurnished() throws Exception {
        say("Added plinth m1:p1 at 950 61 1010.", "hof museum plinth add m1 950 61 1010");
        say("Added plinth m1:p2 at 955 61 1010.", "hof museum plinth add m1 955 61 1010");
        // A plinth outside the museum's bounds is refused.
        say("That is outside museum m1.", "hof museum plinth add m1 2000 61 1010");
        say("Added an egg plinth m1:egg-s1 for season 1", "hof museum plinth egg m1 1 945 61 1010");
        say("Added board m1:board-s1 for season 1", "hof museum board m1 1 960 61 1030");
        say("Museum m1 now has a tour of 3 stops.", "hof museum tour m1");
        // The sword alice holds is put on plinth p1.
        say("[alice] Placed minecraft:diamond_sword on m1:p1.", "give alice diamond_sword", "as alice museum add p1 The Sword --season 1");
        say("[alice] Story set for m1:p1.", "as alice museum story p1 A fine sword.");
        say("[alice] Plinth m1:p2 is empty.", "as alice museum remove p2");
        // A sneak-click on the plinth shows a book with title, season, giver and story.
        say("[alice] (book) The Sword | Season 1, from alice / A fine sword.", "click alice 950 61 1010 sneak");
        say("[alice] Took minecraft:diamond_sword from m1:p1.", "as alice museum remove p1");
        say("tour-m1-3-back at 944 61 1010", "hof link list");
        String museum = file("galleries/m1.yml");
        // Plinth p2 stays in the file though empty, alongside the egg plinth and board.
        assertTrue(museum.contains("p2:") && museum.contains("egg-s1:") && museum.contains("board-s1:"), museum);
    }

    @Test
    void museumsAreVisited() throws Exception {
        say("Gallery m2's entry is now at", "hof museum create m2", "hof gallery bounds m2 880 60 1000 920 80 1040",
                "hof gallery entry m2 900 61 1020");
        // A newly made museum has no plinths.
        say("m2: 0 plinths", "museum list");
        say("[alice] Museums:", "as alice museum");
        say("[alice] There is no museum called m3.", "as alice museum m3");
        say("[alice] Welcome to the hall.", "as alice museum m2");
        // The visit lands alice on m2's entry, x 900.
        assertEquals(900, where("alice").getBlockX());
        say("[alice] You are back where you left from.", "wait 50", "as alice museum leave");
        // leave returns her to x 0, where she stood before the visit.
        assertEquals(0, where("alice").getBlockX());
        say("[bob] Stand within 3 blocks of a bed first.", "as bob museum m1");
    }

    @Test
    void archivedItemsAreCurated() throws Exception {
        // bob's diamonds, sword and ingots go into his season 1 archive when the season ends.
        say("[server] bob got 2 minecraft:netherite_ingot", "give bob diamond 3", "give bob diamond_sword", "give bob netherite_ingot 2");
        say("Season 1 is over.", "season end --now");
        say("[alice] No player named carol has been seen on this server.", "as alice hof curate carol 1");
        // Slots 36, 37 and 38 hold the archived diamonds, sword and ingots, as the menu listing
        // below confirms.
        say("[alice] (opened) What to do with 3 × minecraft:diamond?", "as alice hof curate bob 1", "wait 10", "choose alice 36");
        say("[alice] Type in chat why you return", "choose alice 1");
        say("[bob] Your season 1 3 × minecraft:diamond was returned to your vault. Reason: yours", "chat alice yours");
        say("[alice] Type in chat why you destroy", "as alice hof curate bob 1", "wait 10", "choose alice 37", "choose alice 3");
        // The reply ends with the undo id followed by one trailing character.
        String undo = say("Undo with /hof curate undo ", "chat alice broken");
        say("[alice] Left 2 × minecraft:netherite_ingot where it was.", "as alice hof curate bob 1", "wait 10", "choose alice 38",
                "choose alice 2", "chat alice cancel");
        say("[alice] Nothing in the recycle bin has id nosuch.", "as alice hof curate undo nosuch");
        // Takes the last word and drops its final character, so a reply ending "undo ab12." gives
        // "ab12".
        String id = undo.substring(undo.lastIndexOf(' ') + 1, undo.length() - 1);
        say("[alice] Put 1 × minecraft:diamond_sword back in bob's season 1 archive.", "as alice hof curate undo " + id);
        // After the undo the sword is back at slot 37 beside the ingots at 38; the returned
        // diamonds are no longer listed.
        say("37 minecraft:diamond_sword x1 | 38 minecraft:netherite_ingot x2", "as alice hof curate bob 1", "wait 10", "menu alice");
    }

    @Test
    void menusRunTheirChoicesAndKeepTheirItems() throws Exception {
        say("Season 1 is over.", "give bob diamond 3", "season end --now");
        say("[alice] (opened) What to do with 3 × minecraft:diamond?", "as alice hof curate bob 1", "wait 10", "choose alice 36");
        // Choice 4 opens bob's season 1 view, from which slot 36 picks the diamonds again.
        say("[alice] (opened) bob, season 1", "choose alice 4");
        say("[bob] Your season 1 3 × minecraft:diamond was returned", "choose alice 36", "choose alice 1", "chat alice yours");
        say("[bob] (opened) Vault", "as bob vault");
        say("0 minecraft:diamond x3", "choose bob 53", "menu bob");
        say("[bob] You took 3 minecraft:diamond.", "choose bob 0");
        // Taking from the vault prints "You took 3 …", not " took minecraft:", so any such line
        // would mean an item left a menu some other way.
        assertTrue(server.printed.stream().noneMatch(line -> line.contains(" took minecraft:")), "an item left a menu");
    }
}
