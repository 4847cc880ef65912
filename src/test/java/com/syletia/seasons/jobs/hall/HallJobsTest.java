/*
 * Tests for building the Hall of Fame through console commands: hub, exits, galleries, cells and
 * their anchors, owners, drawing, the wand and selections, teleports, stamping and importing.
 * Before each test HallRig.build makes the hall with two cells in gallery g1, and after each the
 * server is stopped; say forwards to HallRig.say. Commands within a test build on each other's
 * results, and several tests end by reading the YAML files the plug-in writes under the world's
 * seasons folder.
 */
package com.syletia.seasons.jobs.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** Building the Hall of Fame from the console; each starts from {@link HallRig}'s hall. */
class HallJobsTest {

    @TempDir Path dir;
    private StandIn server;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.start(dir);
        // Builds gallery g1 with cells c1 and c2, both free.
        HallRig.build(server, 2);
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    private String say(String expected, String... lines) throws InterruptedException {
        return HallRig.say(server, expected, lines);
    }

    /** The plug-in's folder in the main world. */
    private Path seasons() {
        return Bukkit.getWorlds().getFirst().getWorldFolder().toPath().resolve("seasons");
    }

    private String file(String path) throws Exception {
        return Files.readString(seasons().resolve(path));
    }

    private String at(String name) {
        // Block coordinates joined by spaces, for comparison with strings such as "24 64 5".
        var l = ((Player) server.getPlayerExact(name)).getLocation();
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    @Test
    void hubSpawnExitsAndCheck() throws Exception {
        // 50 64 50 lies outside the hub, so the spawn is refused.
        say("The spawn must lie inside the hub.", "hof hall spawn 50 64 50");
        // Two exits are added; only the second reply is checked.
        say("Added a hall exit at 6 64 6.", "hof hall exit 5 64 5", "hof hall exit 6 64 6");
        say("Exit at 6, 64, 6", "hof hall exit list");
        say("2 exits, 0 links.", "hof hall info");
        say("g1 (Season 1): 2 cells, 0 owned, 2 free", "hof list");
        say("Nothing to fix.", "hof hall check");
        say("Nothing called nowhere was found.", "hof locate nowhere");
        // The undo reverts the last change to hall.yml, the second exit, leaving one.
        say("Undid the last change to hall.yml.", "hof undo");
        say("1 exits, 0 links.", "hof hall info");
        assertTrue(file("hall.yml").contains("hub:"));
    }

    @Test
    void galleries() throws Exception {
        // The legacy gallery is made for season 2 and later turned into a season gallery.
        say("Legacy gallery old for season 2 created.", "hof gallery create old 2 --legacy");
        say("Gallery g1 already exists.", "hof gallery create g1 1");
        say("Gallery old now spans 21, 64, 21 to 60, 70, 40.", "hof gallery bounds old 21 64 21 60 70 40");
        // Bounds overlapping g1 are refused, keeping the span set just before.
        say("Gallery old would overlap g1.", "hof gallery bounds old 0 64 0 30 70 30");
        say("The launch point must lie inside gallery g1.", "hof gallery launch g1 0 64 0");
        say("Gallery g1's launch point is now at 40 64 10.", "hof gallery launch g1 40 64 10");
        say("Added an exit at 23 64 10 to gallery g1.", "hof gallery exit g1 23 64 10");
        say("All gates in gallery g1 are shut.", "hof gallery gate g1 shut");
        say("Gallery old is now a season gallery for season 2.", "hof gallery kind old season 2");
        say("Unknown kind weird.", "hof gallery kind old weird");
        say("Plaques in gallery g1 are now at size 2.0.", "hof gallery plaque g1 scale 2");
        say("Gallery g1 now showcases deaths.", "hof gallery showcase g1 deaths");
        say("Drew 0 cells in gallery g1.", "hof gallery render g1");
        say("Gallery g1, season 1: 2 cells, 2 free.", "hof gallery info g1");
        say("old (Season 2): 0 cells", "hof gallery list");
        say("Gallery old removed.", "hof gallery remove old");
        say("There is no gallery old.", "hof gallery info old");
        String g1 = file("galleries/g1.yml");
        assertTrue(g1.contains("launch:") && g1.contains("showcase: deaths") && g1.contains("plaqueScale: 2.0"), g1);
        // Removing a gallery also deletes its file.
        assertFalse(Files.exists(seasons().resolve("galleries/old.yml")));
    }

    @Test
    void cells() throws Exception {
        say("Cell g1:c1 already exists.", "hof cell new g1 c1");
        // A new cell takes the next free name, c3.
        say("Cell g1:c3 now spans 34, 64, 1 to 38, 68, 5.", "hof cell new g1", "hof cell bounds g1:c3 34 64 1 38 68 5");
        say("That spot is outside cell g1:c3.", "hof cell anchor g1:c3 figure 90 64 3");
        // The figure anchor's reply isn't checked; the plaque is the second anchor, as the listing
        // shows.
        say("Added a plaque anchor to cell g1:c3 at 36 65 1.", "hof cell anchor g1:c3 figure 36 64 3", "hof cell anchor g1:c3 plaque 36 65 1");
        say("2. plaque at 36 65 1", "hof cell anchors g1:c3");
        say("Cell g1:c3's figure anchor moved to 37 64 3.", "hof cell anchor move g1:c3 figure 37 64 3");
        say("Cell g1:c3's plaque now faces north.", "hof cell plaque g1:c3 facing north");
        say("Removed 1 plaque anchors from cell g1:c3.", "hof cell unanchor g1:c3 plaque");
        say("Cell g1:c3's gate is shut.", "hof cell gate g1:c3 shut");
        // With the plaque unanchored, only the figure anchor remains.
        say("Cell g1:c3, season 1: free. Anchors: figure 1.", "hof cell info g1:c3");
        say("Cell g1:c3 is now g1:c9.", "hof cell rename g1:c3 c9");
        // Moves the cell 8 blocks in z.
        say("Cell g1:c9 moved by 0, 0, 8.", "hof cell move g1:c9 0 0 8");
        say("Cells g1:c1 and g1:c9 swapped places.", "hof cell swap g1:c1 g1:c9");
        say("Cell g1:c9 was cleared.", "hof cell clear g1:c9");
        // The undo brings back what the clear removed.
        say("Cell g1:c9 is back as it was.", "hof cell clear undo");
        say("Cell g1:c9 would get anchors: plaque", "hof cell layout g1:c9");
        // Confirming applies the layout the previous command showed.
        say("Laid out 1 cells.", "hof cell layout confirm");
        say("Cell g1:c2 removed.", "hof cell remove g1:c2");
        say("c9: free", "hof cell list g1");
        say("builder joined the game", "join builder op");
        // The figure anchor moved to 37 64 3, came to c9 by the rename, shifted 8 in z to 37 64 11
        // and went to c1 with the swap; shrinking c1 would leave it outside, so this is refused.
        say("Cell g1:c1's figure anchor at 37 64 11 would end up outside.", "as builder hof cell shrink g1:c1 --all");
        // c2 was removed earlier, so the row's new cells are named c2 to c4.
        say("3 cells would be added to gallery g1: c2 to c4.", "as builder hof cell row g1 4 --like c9 --from 22 64 1 26 68 5");
        say("Added 3 cells to gallery g1: c2 to c4.", "as builder hof cell row confirm");
        String g1 = file("galleries/g1.yml");
        assertTrue(g1.contains("c4:") && g1.contains("type: trophy"), g1);
    }

    @Test
    void ownershipAndContents() throws Exception {
        say("bob joined the game", "join alice", "join bob");
        say("Cell g1:c2 is now bob's for season 1.", "hof cell assign g1:c1 alice", "hof cell assign g1:c2 bob");
        say("No player named nobody has been seen on this server.", "hof cell assign g1:c1 nobody");
        // The dry run reports the swap without doing it.
        say("Cells g1:c1 and g1:c2 would swap", "hof cell contents swap g1:c1 g1:c2 --dry-run");
        say("Cells g1:c1 and g1:c2 swapped", "hof cell contents swap g1:c1 g1:c2");
        say("c1: bob", "hof gallery info g1");
        say("Cells g1:c1 and g1:c2 are back as they were.", "hof cell contents undo");
        // Moving contents into a cell that has an owner is refused.
        say("Cell g1:c2 isn't empty: bob.", "hof cell contents move g1:c1 g1:c2");
        say("Cell g1:c2 has no owner for season 1 now.", "hof cell unassign g1:c2");
        // Once c2 has no owner, alice's contents move there and c1 becomes free.
        say("Cell g1:c1 moved into g1:c2", "hof cell contents move g1:c1 g1:c2");
        say("c1: free", "hof gallery info g1");
        say("c2: alice");
    }

    @Test
    void displayAndDiagnosis() throws Exception {
        say("Cell g1:c1 is now alice's for season 1.", "season init 1", "join alice", "hof cell assign g1:c1 alice");
        // alice's cell needs no redraw.
        say("Cell g1:c1 was already drawn right.", "hof cell render g1:c1");
        say("There is no cell g1:zz.", "hof cell render g1:zz");
        say("Cell g1:c2 now holds a placeholder for bob in season 1.", "join bob", "hof cell placeholder g1:c2 bob");
        say("Cell g1:c1's card was saved.", "hof cell card g1:c1 edit Hello|World");
        say("World", "hof cell card g1:c1");
        say("Cell g1:c1's card was cleared.", "hof cell card g1:c1 clear");
        say("Gallery g1 checked: 0 repairs.", "hof reconcile g1");
        say("alice's season 1 was drawn again.", "hof restore alice 1");
        say("Everything is drawn.", "hof why g1:c1");
        say("zzz is neither a cell nor a known player.", "hof why zzz");
        say("Season 1: g1:c1", "hof player alice");
    }

    @Test
    void clearingAPlaceholderFreesTheCell() throws Exception {
        say("Cell g1:c2 now holds a placeholder for bob in season 1.", "join alice", "join bob", "hof cell placeholder g1:c2 bob");
        say("Cell g1:c2 no longer holds a placeholder.", "hof cell placeholder g1:c2 none");
        // The placeholder's season ownership goes with it, so the cell is free for someone else.
        say("Cell g1:c2, season 1: free.", "hof cell info g1:c2");
        say("Cell g1:c2 is now alice's for season 1.", "hof cell assign g1:c2 alice");
    }

    @Test
    void selectionAndUndo() throws Exception {
        say("bob joined the game", "join bob op");
        say("Here is the hall wand.", "as bob hof wand");
        say("The mode must be block or place.", "as bob hof wand mode fly");
        say("Select a box with the wand first.", "as bob hof sel info");
        say("Selected 31, 64, 1 to 35, 68, 5", "as bob hof sel pos1 31 64 1", "as bob hof sel pos2 35 68 5");
        // Editing loads c1's bounds, 22 64 1 to 26 68 5, in place of the box selected by pos1 and
        // pos2.
        say("Editing cell g1:c1: 22, 64, 1 to 26, 68, 5", "as bob hof sel edit cell g1:c1");
        // Expanding 1 up raises the top from y 68 to 69.
        say("Editing cell g1:c1: 22, 64, 1 to 26, 69, 5", "as bob hof sel expand 1 up");
        say("Cell g1:c1 now spans 22, 64, 1 to 26, 69, 5.", "as bob hof sel apply");
        say("You aren't editing a box.", "as bob hof sel face north");
        say("Outlines hidden.", "as bob hof show on", "as bob hof show off");
        // The undo reverts the apply, so the file no longer holds 69, as the last assertion
        // checks.
        say("Undid the last change to galleries/g1.yml.", "as bob hof undo");
        say("There is nothing to undo.", "as bob hof undo");
        say("Selection cleared.", "as bob hof sel clear");
        assertFalse(file("galleries/g1.yml").contains("- 69"));
    }

    @Test
    void wandClicksSetCornersAndCellBounds() throws Exception {
        say("Here is the hall wand.", "join bob op", "as bob hof wand");
        say("Cell c3 added to gallery g1.", "as bob hof cell new g1");
        // A left sneak-click sets the first corner; the plain sneak-click sets the other and gives
        // the new cell c3 its bounds.
        say("Corner 1 set at 34 64 1.", "click bob 34 64 1 left sneak");
        say("Cell g1:c3 now spans 34, 64, 1 to 38, 68, 5.", "click bob 38 68 5 sneak");
        say("Wand in place mode", "as bob hof wand mode place");
        // In place mode each corner is the block above the clicked one: 40 64 10 becomes 40 65 10
        // and 44 66 12 becomes 44 67 12.
        say("Selected 40, 65, 10 to 44, 67, 12", "click bob 40 64 10 left sneak", "click bob 44 66 12 sneak");
    }

    @Test
    void teleports() throws Exception {
        // Teleports need a player, so the console is refused.
        say("Only a player can do that.", "hof tp hub");
        say("Teleported.", "join bob op", "as bob hof tp hub");
        // The hub teleport lands on the hall spawn.
        assertEquals("10 64 10", at("bob"));
        say("Teleported.", "as bob hof tp cell g1:c2");
        assertEquals("30 64 5", at("bob"));
        say("alice has no cell.", "join alice", "as bob hof tp player alice");
        say("Teleported.", "hof cell assign g1:c1 alice", "as bob hof tp player alice");
        // With c1 now alice's, teleporting to her lands at her cell's spot.
        assertEquals("24 64 5", at("bob"));
        say("Teleported.", "as bob hof tp gallery g1");
        assertEquals("22 64 10", at("bob"));
        say("There is no gallery g9.", "as bob hof tp gallery g9");
        say("There is no link nope.", "as bob hof tp link nope");
    }

    @Test
    void stampAndImport() throws Exception {
        say("Only a player can stamp", "hof stamp alcove g1 1");
        say("There is no template nothing. Known templates: alcove, plinth.", "join bob op", "as bob hof stamp nothing g1 2");
        // Two stamped alcoves add cells c3 and c4 to g1.
        say("Stamped 2 copies of alcove", "tp bob 40 64 10", "as bob hof stamp alcove g1 2");
        say("c4: free", "hof gallery info g1");
        say("Cell old:c1 is now alice's for season 1.", "join alice", "hof gallery create old 1 --legacy",
                "hof gallery bounds old 21 64 21 60 70 40", "hof cell new old", "hof cell bounds old:c1 22 64 22 26 68 26",
                "hof cell new old", "hof cell bounds old:c2 28 64 22 32 68 26", "hof cell assign old:c1 alice");
        // Without --backed-up the import is refused and asks for a backup.
        say("Back up the world first", "hof import old");
        // The dry run flags c2, which has no armour stand, while c1 can be imported.
        say("Cell old:c2 needs a look: the cell has no armour stand", "hof import old --dry-run");
        say("Imported 1 cell into gallery old; 1 skipped.", "hof import old --backed-up");
        say("Undid the import of 1 cell in gallery old.", "hof import undo old");
        // The import left a checkpoint folder, still there after the undo.
        assertTrue(Files.exists(seasons().resolve("setup/checkpoints/before-import")));
    }
}
