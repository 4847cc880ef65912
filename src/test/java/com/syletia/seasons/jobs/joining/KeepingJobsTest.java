/*
 * Checks from the console what players keep between seasons: the past ender chest, handed back
 * through the vault menu, and registered pets. Before each test, JUnit gives it a new temporary
 * folder, playing starts a StandIn server there, begins season 1 and joins alice as op. After each
 * test, stop shuts the server down.
 */
package com.syletia.seasons.jobs.joining;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** What players keep from season to season: the vault and their pets, run from the console. */
class KeepingJobsTest {

    /**
     * A new folder for each test, used as the server's root.
     */
    @TempDir Path dir;
    private StandIn server;

    /** Season 1 on record with alice (op) online. */
    @BeforeEach
    void playing() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        say("[console] alice joined", "join alice op");
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    /**
     * Sends every line, then fails, naming the lines sent, if the text does not appear within 30
     * seconds.
     */
    private void say(String expected, String... lines) throws InterruptedException {
        for (String line : lines) server.send(line);
        assertNotNull(server.await(expected, Duration.ofSeconds(30)), "no '" + expected + "' after " + String.join(" / ", lines));
    }

    @Test
    void vaultHandsBackThePastSeasonsEnderChestOnceTheSeasonOpens() throws Exception {
        // 3 diamonds and 10 oak logs go into alice's ender chest, yet during the season her vault
        // shows empty.
        say("[server] alice put 10", "ender alice diamond 3", "ender alice oak_log 10");
        say("[alice] Your vault is empty.", "as alice vault");
        say("[console] Only a player has a vault.", "vault");
        say("Season 1 is over.", "season end --now");
        // After the end, the vault lists the past ender chest as slots 0 and 1.
        say("[alice] Between seasons you can only take returned items.", "as alice vault");
        say("[server] alice's menu Vault: 0 minecraft:diamond x3 | 1 minecraft:oak_log x10", "wait 5", "menu alice");
        // Taking an item during the intermission is refused.
        say("[alice] Your archives unlock when the next season opens.", "choose alice 0");
        say("Season 2 spawn set", "season spawn set at 100 -60 100");
        say("Season 2 has begun!", "season launch");
        // The launch alone does not open the vault; the homecoming unlock does.
        say("[alice] Your archives stay sealed until the season opens", "as alice vault");
        say("Homecoming!", "season unlock homecoming");
        say("[alice] Click an item to take it.", "as alice vault");
        // Taking slot 0 moves the diamonds into the inventory, the oak logs move up to slot 0, and
        // the ender chest stays empty.
        say("[alice] You took 3 minecraft:diamond.", "wait 5", "choose alice 0");
        say("[server] alice's menu Vault: 1 minecraft:oak_log x10", "wait 5", "menu alice");
        say("inventory: minecraft:diamond x3; ender chest: empty", "show alice");
    }

    @Test
    void petsAreRegisteredListedAndRemoved() throws Exception {
        // Adding needs a pet within 5 blocks, so the first try fails; once Rex is tamed the count
        // is 1 of 3, and adding Rex a second time is refused.
        say("[alice] Look at your pet within 5 blocks.", "as alice pet add");
        say("[alice] Rex the wolf will travel with you to the next season (1 of 3).", "tame alice wolf Rex", "as alice pet add");
        say("[alice] Rex is already registered.", "as alice pet add");
        // A cat tamed without a name is registered as Cat, making 2 of 3.
        say("[alice] Cat the cat will travel with you to the next season (2 of 3).", "tp alice 5 -60 5", "tame alice cat", "as alice pet add");
        say("[alice] Your pets (2 of 3):", "as alice pet list");
        say("[alice] Rex the wolf, last seen at 0, -60, 2 in minecraft:overworld");
        say("[alice] You have no pet called Nope.", "as alice pet remove Nope");
        // The lower-case rex still finds Rex.
        say("[alice] Rex no longer travels with you.", "as alice pet remove rex");
        say("[alice] Your pets (1 of 3):", "as alice pet list");
        say("[alice] Cat the cat");
    }

    @Test
    void registeredPetsTravelWithTheirOwnerIntoTheNextSeason() throws Exception {
        say("[alice] Rex the wolf will travel", "tame alice wolf Rex", "as alice pet add");
        // alice is moved away before the end, and Rex is expected at the season 2 spawn block
        // centre, 100.5 -60 100.5.
        say("Season 1 is over.", "tp alice 30 -60 30", "season end --now");
        say("Season 2 spawn set", "season spawn set at 100 -60 100");
        say("[alice] Rex came with you to the new season.", "season launch");
        say("[server] alice sees WOLF at 100.5 -60.0 100.5", "see alice 2");
        // A pet that has been carried over is no longer registered.
        say("[alice] You have no registered pets.", "as alice pet list");
    }
}
