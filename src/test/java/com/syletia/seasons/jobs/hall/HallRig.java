package com.syletia.seasons.jobs.hall;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.time.Duration;
import standin.StandIn;

/**
 * Builds the smallest Hall of Fame from the console: hub 0 64 0 to 20 70 20 with its spawn, gallery g1 for season 1
 * beside it (x 21 to 60) with an entry, and cells c1, c2, ... of 5 × 5 × 5 along +x, each with a figure anchor.
 */
public final class HallRig {
    private HallRig() {
    }

    /** Runs the console lines that build the hall with {@code cells} cells (1 to 6); needs no season or player. */
    public static void build(StandIn server, int cells) throws InterruptedException {
        say(server, "The hall spawn is now at", "hof hall hub 0 64 0 20 70 20", "hof hall spawn 10 64 10");
        say(server, "Gallery g1's entry is now", "hof gallery create g1 1", "hof gallery bounds g1 21 64 0 60 70 20",
                "hof gallery entry g1 22 64 10");
        for (int i = 1, x = 22; i <= cells; i++, x += 6) {
            say(server, "Added a figure anchor to cell g1:c" + i, "hof cell new g1",
                    "hof cell bounds g1:c" + i + " " + x + " 64 1 " + (x + 4) + " 68 5", "hof cell anchor g1:c" + i + " figure " + (x + 2) + " 64 3");
        }
    }

    /** Sends console lines, then waits for a line containing {@code expected}, printed after the last one found; that line. */
    public static String say(StandIn server, String expected, String... lines) throws InterruptedException {
        for (String line : lines) server.send(line);
        String found = server.await(expected, Duration.ofSeconds(30));
        assertNotNull(found, "no '" + expected + "' after " + String.join(" / ", lines));
        return found;
    }
}
