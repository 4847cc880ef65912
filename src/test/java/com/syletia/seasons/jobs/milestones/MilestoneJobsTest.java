/*
 * Console scenarios for season firsts, zones that open on a condition, where the dragon egg goes,
 * chat prompts that wait for one player's line, and the tripwire that deletes items it flags. Each
 * test calls playing for a fresh server with alice (op) and bob online. It then checks the replies
 * with say, scans everything printed with printed for messages that must never appear, and reads
 * the world's entities and blocks directly.
 */
package com.syletia.seasons.jobs.milestones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.syletia.seasons.jobs.ConsoleTest;
import standin.StandIn;

/** Season firsts and zone conditions from milestones, the dragon and its egg, chat prompts and the tripwire, run from the console. */
class MilestoneJobsTest extends ConsoleTest {

    /**
     * True if any line printed so far contains the text.
     */
    private boolean printed(String text) {
        return server.printed.stream().anyMatch(line -> line.contains(text));
    }

    /** Season 1 on record with alice (op) and bob online and settled in. */
    private void playing() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        // wait 20 lets the joins settle before the test goes on.
        say("[console] bob joined", "join alice op", "join bob", "wait 20");
    }

    @Test
    void milestonesClaimFirstsAndMeetZoneConditions() throws Exception {
        System.setProperty("seasons.scenario", "true");
        playing();
        // wild, outside a circle of 200, is tied to the dragon's death, so it stays closed until
        // then.
        say("Added zone wild", "join carol", "as alice season zone add wild outside circle 200 --now");
        say("wild unlocks when the dragon dies", "season zone until wild dragon");
        say("Season 2 spawn set", "season spawn set at 0 -60 0");
        say("Season 1 is over.", "season end --now");
        say("Season 2 has begun!", "season launch");
        say("[console] Setup", "season setup enforce on");
        // As bob's alt, carol cannot claim firsts.
        say("carol is now an alt of bob.", "season alt add carol bob");
        // bob's advancement under the hold earns no first, so alice claims Stone Age.
        say("[console] bob has made the advancement [Stone Age]", "hold bob on", "advancement bob story/mine_stone");
        say("[console] alice was first to earn Stone Age!", "hold bob off", "advancement alice story/mine_stone");
        say("[server] There is no advancement story/nope", "advancement alice story/nope");
        // carol reaches the Nether before alice, but as an alt she is passed over.
        say("[console] alice entered the Nether first!", "tp carol 0 60 0 minecraft:the_nether", "tp alice 0 60 0 minecraft:the_nether");
        // While wild is closed, bob respawns inside a border 400 wide.
        say("[server] bob respawned at minecraft:overworld 0 -60 0, in a border 400 wide", "respawn bob");
        say("[console] wild is open!", "tp alice 0 60 0 minecraft:the_end", "summon ender_dragon 0 80 0 minecraft:the_end",
                "hurt alice ender_dragon 200");
        // Once alice kills the dragon, wild opens and the respawn line drops the border.
        assertFalse(say("[server] bob respawned", "respawn bob").contains("border"));
        say("alice slew the dragon first", "season firsts");
        // Neither of the passed-over claims may ever have been printed.
        assertFalse(printed("bob was first") || printed("carol entered"));
    }

    @Test
    void theDragonsSlayerGetsTheEggThroughTheVault() throws Exception {
        playing();
        // bob places an egg at 0 49 0 in the End; alice's hit before any dragon is summoned finds
        // none.
        say("[server] bob got 1 minecraft:dragon_egg", "give bob dragon_egg");
        say("[server] alice sees no ender_dragon in minecraft:the_end", "tp alice 0 60 0 minecraft:the_end",
                "tp bob 5 60 5 minecraft:the_end", "place bob 0 49 0", "hurt alice ender_dragon 10");
        say("[server] Summoned ENDER_DRAGON", "summon ender_dragon 0 80 0 minecraft:the_end");
        // bob deals 120 and alice 100; alice lands the final blow and is the slayer.
        say("[console] alice has slain the Ender Dragon!", "hurt bob ender_dragon 120", "hurt alice ender_dragon 100");
        // The placed egg cannot be broken.
        say("[server] bob's breaking was cancelled", "break bob 0 49 0");
        say("The dragon was slain by alice; the egg is waiting.", "season status");
        say("[console] alice wins the season 1 dragon egg!");
        say("[alice] The dragon egg is yours");
        // After wait 20, the status reports the egg given and 1 gateway.
        say("the egg is given. Gateways: 1.", "wait 20", "season status");
        say("minecraft:dragon_egg x1 \"Season 1 Dragon Egg\"", "show alice");
        say("alice slew the dragon first", "season firsts");
        say("Seasons dragon alice: slain Season 1, final blow", "season audit");
        // The third loaded world is the one checked for the egg.
        var end = (World) server.getWorlds().get(2);
        // The egg is still at 0 49 0, with air above it.
        assertTrue(end.getBlockAt(0, 49, 0).getType() == Material.DRAGON_EGG && end.getBlockAt(0, 50, 0).getType() == Material.AIR);
    }

    @Test
    void chatPromptsTakeOnlyTheirOwnLinesWhileTheyWait() throws Exception {
        System.setProperty("seasons.scenario", "true");
        playing();
        // bob's 3 diamonds are on record at the end, so alice can curate them.
        say("Season 1 is over.", "give bob diamond 3", "season end --now");
        // alice opens curation for bob's season 1 and picks slots 36 and then 1, which leads to a
        // prompt for a reason.
        say("[alice] (opened) What to do with 3 × minecraft:diamond?", "as alice hof curate bob 1", "wait 10", "choose alice 36");
        say("[alice] Type in chat why you return", "choose alice 1");
        // alice's empty line is refused, and bob's chat still reaches her as normal chat while the
        // prompt waits.
        say("[alice] A reason is needed.", "chat alice");
        say("[alice] <bob> hello", "chat bob hello");
        // Moving the clock 3 minutes times the prompt out, and the diamonds stay where they were.
        say("[alice] Nobody gave a reason, so 3 × minecraft:diamond stays where it was.", "clock 3m");
        say("[bob] <alice> too late", "chat alice too late");
        // The reset prompt waits for DELETE from alice only; bob's DELETE is just chat, and hers
        // after 2 minutes comes too late, so nothing is deleted and the phase stays intermission.
        say("[alice] Type DELETE in chat", "as alice season reset", "as alice season reset confirm");
        say("[alice] <bob> DELETE", "chat bob DELETE");
        say("[alice] Reset cancelled. Nothing was deleted.", "clock 2m", "chat alice DELETE");
        say("Phase: intermission", "season status");
        // Only alice's line after the timeout reaches the console as chat; the empty line and the
        // late DELETE were taken by prompts.
        assertEquals(List.of("[console] <alice> too late"), server.printed.stream().filter(line -> line.startsWith("[console] <alice>")).toList());
    }

    @Test
    void archivedItemsThatTurnUpAreDeletedAndAudited() throws Exception {
        playing();
        // Ordinary diamonds drop as usual.
        say("[server] bob dropped minecraft:diamond x2", "give bob diamond 2", "drop bob");
        // The 2 netherite ingots from dupe are deleted as soon as they are on the ground.
        say("Tripwire: Deleted 2 × minecraft:netherite_ingot on the ground", "dupe bob netherite_ingot 2", "drop bob");
        say("[server] bob holds nothing", "wait 5", "drop bob");
        // Only the dropped diamonds remain as an item entity in the overworld.
        assertEquals(1, ((World) server.getWorlds().getFirst()).getEntitiesByClass(Item.class).size());
        say("[server] There is no item nosuch", "dupe bob nosuch");
        // The 3 diamonds that stray puts into the chest are deleted when bob clicks it, while the
        // diamonds he dropped earlier are left alone.
        say("Tripwire: Deleted 3 × minecraft:diamond in a container (bob)", "give bob chest", "place bob 5 -60 5",
                "stray 5 -60 5 diamond 3", "wait 5", "click bob 5 -60 5");
        say("[server] bob got minecraft:diamond_sword x1", "dupe bob diamond_sword", "click bob 5 -60 5");
        // 40 / 16 = 2.5, rounded down, puts the elytra in chunk 2 2; the audit lists it under -
        // and the sword from bob's inventory under bob.
        say("Chunk 2 2 loads with minecraft:elytra", "stray 40 -60 40 elytra");
        say("Seasons tripwire bob: deleted Deleted 1 × minecraft:diamond_sword in an inventory", "wait 5", "season audit");
        say("Seasons tripwire -: deleted Deleted 1 × minecraft:elytra on the ground");
        var items = ((World) server.getWorlds().getFirst()).getEntitiesByClass(Item.class);
        // At the end, the dropped diamonds are the only item on the ground.
        assertTrue(items.size() == 1 && items.iterator().next().getItemStack().getType() == Material.DIAMOND);
    }
}
