/*
 * Drives the plug-in's decorating window end to end by sending console lines to a server started
 * in a fresh temporary folder and waiting for the expected reply text. Each test calls start,
 * which builds the hall with three cells, sets a zero minimum play time plus any path/value pairs
 * given, begins season 1 and joins alice and bob. The server field is shared with stop, which
 * shuts the server down and clears the seasons.scenario property so one test's flag can't reach
 * the next. Assertions check replies, game modes, block types and the files written under the
 * world's seasons folder.
 */
package com.syletia.seasons.jobs.decorating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.jobs.hall.HallRig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.StandIn;

/**
 * Decorating and dealing cells, contestants' commands, visiting the hall, its rules and its upkeep, run from the
 * console; each starts from {@link HallRig}'s hall with cells c1 to c3.
 */
class DecoratingJobsTest {

    /**
     * JUnit gives each test its own temporary directory, so saved data never carries over between
     * tests.
     */
    @TempDir Path dir;
    private StandIn server;

    @AfterEach
    void stop() throws InterruptedException {
        // server is still null if the test never reached start or if starting threw, hence the
        // guard.
        if (server != null) server.stop();
        // Only ownersLockAfterTheirArchive sets this property; clearing it after every test keeps
        // it from affecting later tests in the same JVM.
        System.clearProperty("seasons.scenario");
    }

    /**
     * Delegates to HallRig.say; callers use the returned text, as decorateCommands does when it
     * pulls alice's cell name out of it.
     */
    private String say(String expected, String... lines) throws InterruptedException {
        return HallRig.say(server, expected, lines);
    }

    /** The hall, a cell for any play time, the settings given (path, value, ...), season 1 with alice and bob online. */
    private void start(String... settings) throws Exception {
        server = StandIn.start(dir);
        HallRig.build(server, 3);
        set("cells.minPlaytime", "0s");
        // Settings arrive as path, value pairs, so the loop steps by two;
        // start("cells.assignment", "ordered") sends a single set, and an odd count would read
        // past the end and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) set(settings[i], settings[i + 1]);
        say("Season 1 has begun.", "season init 1");
        say("[console] bob joined", "join alice", "join bob");
        // Sent without an expected reply, so nothing is matched against its output.
        server.send("wait 20");
    }

    private void set(String path, String value) throws InterruptedException {
        // The reply must echo both path and value, so a rejected value fails the test here rather
        // than later.
        say("Set " + path + " to " + value, "season config set " + path + " " + value);
    }

    private World world() {
        return Bukkit.getWorlds().getFirst();
    }

    private Path seasons() {
        return world().getWorldFolder().toPath().resolve("seasons");
    }

    private Player player(String name) {
        return (Player) server.getPlayerExact(name);
    }

    private String at(String name) {
        var l = player(name).getLocation();
        // Block coordinates joined by spaces, for comparison with strings such as "10 64 10".
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /** Waits up to 10 s for the condition, which the plug-in's clocks bring about. */
    private static void eventually(Supplier<Boolean> condition, String what) throws InterruptedException {
        // 200 polls of 50 ms cap the wait at about 10 s; the condition is checked once more in the
        // assertion, so a change that lands on the last poll still passes.
        for (int i = 0; i < 200 && !condition.get(); i++) Thread.sleep(50);
        assertTrue(condition.get(), what);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // Wrapped unchecked so read can be called inside the Supplier lambdas given to
            // eventually, which can't throw checked exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void decorateCommands() throws Exception {
        start();
        say("Decorating is not open for season 1.", "season decorate deal");
        say("Shut. It opens by itself before the season ends.", "season decorate status");
        // With no lines given, this only looks for a further line of the status reply above.
        say("2 players will get a cell once it opens: alice, bob");
        say("Decorating is open for season 1; 2 players have cells.", "tp alice 18 64 10", "tp bob 40 64 10", "season decorate open");
        say("Decorating is already open for season 1.", "season decorate open");
        say("Cells: random; 2 owned, 1 free.", "season decorate status");
        say("2 cells dealt by Seasons so far.");
        // The regex keeps just the cell id after "g1:", so a reply holding "Season 1: g1:c2"
        // yields "c2".
        String cell = say("Season 1: g1:c", "hof player alice").replaceAll(".*g1:(c\\d).*", "$1");
        say("[server] alice got", "give alice stone");
        // x = 17 + 6 × the cell's number, so c1 gives 23, c2 29 and c3 35, a block inside each
        // cell since cells start at x 22 and are six blocks apart; having built there is what
        // makes undeal keep alice's cell.
        server.send("place alice " + (17 + 6 * Integer.parseInt(cell.substring(1))) + " 64 2");
        // One cell is taken back: bob's, since alice's is kept for her building, which is why bob
        // is the one left waiting below.
        say("Undealing would take back 1 cells:", "season decorate undeal --dry-run");
        say("Kept g1:" + cell + ": its owner has built in it");
        say("Took back 1 cells:", "season decorate undeal");
        say("1 players wait for a cell: bob", "season decorate status");
        say("A deal would give out 1 cells:", "season decorate deal --dry-run");
        say("Cells went out at random.");
        say("Unknown option --bogus.", "season decorate deal --bogus");
        say("Dealt 1 cells:", "season decorate deal");
        // redeal takes the cell back and deals it again, so both replies are expected.
        say("Took back 1 cells:", "season decorate redeal");
        say("Dealt 1 cells:");
        say("The final deal of season 1 has started.", "season decorate final");
        say("The final deal of season 1 has already started.", "season decorate final");
        say("Decorating is closed for season 1.", "season decorate close");
        say("Decorating is not open for season 1.", "season decorate close");
        // Properties files escape ':' in keys as "\:", so the key "1/g1:c…" is searched for as
        // "1/g1\:c", written with a doubled backslash in Java source.
        assertTrue(Files.readString(seasons().resolve("data/deals.properties")).contains("1/g1\\:c"));
    }

    /** A dry run only reports: the book keeps the lines of cells that moved on, and the next save writes them. */
    @Test
    void undealDryRunLeavesTheBookAlone() throws Exception {
        start();
        say("2 players have cells.", "tp alice 18 64 10", "tp bob 40 64 10", "season decorate open");
        String cell = say("Season 1: g1:c", "hof player alice").replaceAll(".*g1:(c\\d).*", "$1");
        // Handing the cell to bob makes the dry run report it as moved and keep it.
        say("Cell g1:" + cell + " is now bob's", "hof cell assign g1:" + cell + " bob");
        say("Kept g1:" + cell + ": it was moved since", "season decorate undeal --dry-run");
        say("Dealt 1 cells:", "season decorate deal");
        Path book = seasons().resolve("data/deals.properties");
        // Stopping the server comes first so the save that writes the book has happened before the
        // file is read.
        server.stop();
        // The trailing "=" makes this match the exact key of the cell that moved, not a longer
        // one.
        assertTrue(read(book).contains("1/g1\\:" + cell + "="), "the dry run dropped g1:" + cell + " from the book");
    }

    /**
     * Each row is mode | reply on opening | follow-up command | reply expected to it; '|' is the
     * delimiter because several texts contain commas and periods.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "ordered | [bob] You got cell c2 in gallery g1 | hof gallery info g1 | c2: bob",
            "ranked | ranking players by play-time. | wait 1 | [alice] You got cell c",
            "claim | [alice] You can now claim a cell for season 1 with /hof claim. | as alice hof claim c3 | [alice] You got cell c3",
            "manual | Decorating is open for season 1; 0 players have cells. | hof cell assign g1:c3 bob | Cell g1:c3 is now bob's"})
    void eachAssignment(String mode, String opened, String then, String shows) throws Exception {
        start("cells.assignment", mode);
        say(opened, "season decorate open");
        say(shows, then);
        // The status line names the assignment mode, confirming the setting took effect.
        say("Cells: " + mode, "season decorate status");
    }

    @Test
    void windowOpensBeforeTheEndNotByHand() throws Exception {
        start("decorating.opens", "manual");
        // The end is set one hour ahead, cut to whole minutes.
        say("Season 1 ends at", "season schedule end " + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES));
        // With manual opening the window stays shut even though the end is near.
        say("Shut. It opens when an admin opens it.", "wait 40", "season decorate status");
        // An unknown value is refused and the setting is left as it was.
        say("decorating.opens was not changed", "season config set decorating.opens sometimes");
        set("decorating.opens", "before-end");
        // Once the mode is before-end, the near end opens the window, which alice is told.
        say("[alice] Decorating is open!");
        say("Open since", "season decorate status");
    }

    @Test
    void windowOpensAtHomecoming() throws Exception {
        start("decorating.opens", "homecoming");
        // A second gallery with one cell and a figure anchor gives season 2 a cell to hand out at
        // homecoming.
        say("Gallery g2 now spans", "hof gallery create g2 2", "hof gallery bounds g2 21 64 21 60 70 40");
        say("Added a figure anchor to cell g2:c1", "hof cell new g2", "hof cell bounds g2:c1 22 64 22 26 68 26", "hof cell anchor g2:c1 figure 24 64 24");
        say("Season 1 is over.", "season end --now");
        say("Season 2 spawn set", "season spawn set at 100 64 100");
        say("Season 2 has begun!", "season launch");
        say("Shut. It opens by itself at homecoming.", "season decorate status");
        say("Homecoming!", "season unlock homecoming");
        say("You got cell c1 in gallery g2 for season 2.");
        say("Open since", "season decorate status");
    }

    @Test
    void ownersLockAfterTheirArchive() throws Exception {
        // Set before start so the server has it from boot; stop clears it.
        System.setProperty("seasons.scenario", "true");
        start("cells.assignment", "ordered");
        say("2 players have cells.", "season decorate open");
        // alice stands at 24 64 3, inside cell c1 (x 22 to 26, z 1 to 5), when the season ends.
        say("[alice] You can decorate your cell for 1 day now that you are archived.", "tp alice 24 64 3", "season end --now");
        eventually(() -> player("alice").getGameMode() == GameMode.SURVIVAL, "alice decorates after her archive");
        // Moving the clock on a day ends her one-day decorating allowance, and her game mode
        // follows.
        say("[alice] Cells are locked now; decorating is over.", "clock 1d");
        eventually(() -> player("alice").getGameMode() == GameMode.ADVENTURE, "alice is locked out of her cell");
    }

    @Test
    void contestants() throws Exception {
        // Players claim cells themselves and cells are closed off by gates.
        start("cells.assignment", "claim", "cells.access", "gate");
        // Two gate anchors go on c1; only the second reply is checked.
        say("Added a gate anchor to cell g1:c1 at 25 66 1.", "hof cell anchor g1:c1 gate 23 64 1", "hof cell anchor g1:c1 gate 25 66 1");
        say("You can now claim a cell", "season decorate open");
        say("Free cells: c1, c2, c3.", "as alice hof claim");
        say("[alice] You got cell c1 in gallery g1 for season 1.", "as alice hof claim c1");
        say("Cell c1 is already taken.", "as bob hof claim c1");
        say("There is no cell zz.", "as bob hof claim zz");
        say("[bob] You got cell c2", "as bob hof claim c2");
        say("Say open or shut.", "as alice hof gate sideways");
        say("[bob] You have no cell with a gate.", "as bob hof gate shut");
        say("[alice] Your cell's gate is shut.", "as alice hof gate shut");
        // The gate between the anchors at x 23 and x 25 shows as iron bars at 24 65 1; the blocks
        // change a little after the reply, hence eventually.
        eventually(() -> world().getBlockAt(24, 65, 1).getType() == Material.IRON_BARS, "the gate shuts");
        // alice isn't in her cell yet, so the kit is refused; the next line moves her inside.
        say("Stand in your own cell to use the kit.", "as alice hof kit");
        say("Here is your cell kit.", "tp alice 24 64 3", "as alice hof kit");
        say("Shown to others: figure hidden by you, inventory shown, online shown.", "as bob hof privacy figure off");
        say("Use /hof privacy [figure|inventory|online] [on|off].", "as bob hof privacy weird on");
        say("zed isn't online.", "as alice hof swap zed");
        say("[bob] alice wants to swap cells with you.", "as alice hof swap bob");
        // A swap needs both sides: alice asks, then bob answers with her name.
        say("[alice] You swapped cells with bob. Your cell is now c2.", "as bob hof swap alice");
        say("c1: bob", "hof gallery info g1");
    }

    @Test
    void visiting() throws Exception {
        start("cells.assignment", "ordered");
        say("2 players have cells.", "season decorate open");
        say("[alice] Stand within 3 blocks of a bed first.", "as alice hof");
        // A bed with stone beneath and alice beside it meets the bed rule, yet the refused try
        // just before has started a cooldown.
        say("[alice] Slow down a little before trying again.", "setblock 100 64 100 red_bed", "setblock 101 63 100 stone", "tp alice 101 64 100", "as alice hof");
        // After the wait the visit goes through and lands on the hall spawn.
        say("[alice] Welcome to the hall.", "wait 45", "as alice hof");
        assertEquals("10 64 10", at("alice"));
        // Naming bob lands alice at his cell's spot instead.
        say("[alice] Welcome to the hall.", "wait 45", "as alice hof bob");
        assertEquals("30 64 5", at("alice"));
        say("[alice] No player named nobody has been seen", "wait 45", "as alice hof nobody");
        say("[alice] You are back where you left from.", "as alice hof leave");
        // leave returns her beside the bed she left from.
        assertEquals("101 64 100", at("alice"));
        say("[alice] You aren't in the hall.", "as alice hof leave");
        say("[alice] You can visit the hall again in", "wait 45", "as alice hof");
        set("cells.access", "bounds");
        // bob walks from 24 64 7 toward 24 64 5, into alice's cell c1.
        say("[bob] That cell is closed.", "tp bob 24 64 7", "walk bob 24 64 5");
        say("[bob] You walked out of the hall.", "walk bob 24 64 30");
    }

    @Test
    void hallRules() throws Exception {
        start("cells.assignment", "ordered");
        say("2 players have cells.", "join carol op", "season decorate open");
        say("[server] carol got", "give alice stone 5", "give bob stone 5", "give carol stone 5", "tp alice 24 64 3", "tp bob 24 64 7", "tp carol 24 64 4");
        // alice builds in her own cell and carol, an op, builds there too; bob, standing just
        // outside, is refused at 23 64 4 inside c1.
        say("[bob] You can't build here.", "place alice 23 64 2", "place carol 25 64 2", "place bob 23 64 4");
        assertEquals(Material.STONE, world().getBlockAt(23, 64, 2).getType());
        assertEquals(Material.STONE, world().getBlockAt(25, 64, 2).getType());
        // A visiting non-owner is switched to adventure, and back to survival on leaving.
        eventually(() -> player("bob").getGameMode() == GameMode.ADVENTURE, "bob visits in adventure");
        say("[bob] You walked out of the hall.", "walk bob 24 64 30");
        eventually(() -> player("bob").getGameMode() == GameMode.SURVIVAL, "bob leaves in survival");
        say("the explosion broke 0 of", "explode 24 65 3 2");
        // A piston at x 21, outside c1, pushing the stone at x 22 at the cell's edge is cancelled;
        // one at x 23 pushing within the cell goes ahead.
        say("the piston push was cancelled", "setblock 21 65 2 piston", "setblock 22 65 2 stone", "piston 21 65 2 east");
        say("the piston push went ahead", "setblock 23 65 2 piston", "setblock 24 65 2 stone", "piston 23 65 2 east");
        say("the flow was cancelled", "setblock 10 66 10 water", "flow 10 66 10 down");
        // Burning inside a cell is cancelled; at 90 64 0, away from the hall, it goes ahead.
        say("the burning was cancelled", "burn 23 64 2");
        say("the burning went ahead", "setblock 90 64 0 oak_planks", "burn 90 64 0");
        // Once decorating closes, even alice can't build in her own cell.
        say("[alice] You can't build here.", "season decorate close", "place alice 23 64 3");
    }

    @Test
    void upkeep() throws Exception {
        start("cells.assignment", "ordered", "hof.exchange", "always");
        say("2 players have cells.", "quit alice", "wait 100", "join alice", "season decorate open");
        Path g1 = seasons().resolve("galleries/g1.yml");
        // Splitting on "'1':" gives three parts when that key appears twice, i.e. once for each
        // owner's season 1 entry.
        eventually(() -> read(g1).split("'1':").length == 3, "both owners are saved");
        // Appending an order and reloading makes closing reorder the gallery, after which bob
        // holds c1.
        Files.writeString(g1, "order: rank\n", java.nio.file.StandardOpenOption.APPEND);
        say("Config reloaded.", "season reload");
        say("Ordering gallery g1: 1 of 1 moves done.", "season decorate close");
        say("c1: bob", "hof gallery info g1");
        say("[alice] An item you dropped in the hub was given back to you.", "give alice stone 3", "tp alice 5 64 5", "drop alice",
                "season config set hof.exchange never");
        // Removing what stands at 30 64 3 in bob's old cell leaves one thing for reconcile to
        // repair.
        say("Gallery g1 checked: 1 repair.", "kill 30 64 3", "hof reconcile g1");
        server.send("give bob diamond_sword");
        server.send("tp bob 30 64 8");
        // bob now owns c1, whose figure stands at x 24; the figure shows the sword he was given,
        // checked by its main-hand item.
        eventually(() -> world().getEntitiesByClass(Mannequin.class).stream().anyMatch(m -> m.getLocation().getBlockX() == 24
                && m.getEquipment().getItem(org.bukkit.inventory.EquipmentSlot.HAND).getType() == Material.DIAMOND_SWORD), "bob's live figure holds his sword");
    }
}
