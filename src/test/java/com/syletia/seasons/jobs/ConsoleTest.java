package com.syletia.seasons.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** A job test's stand-in server, driven with console lines as the README's start reads them. */
public abstract class ConsoleTest {

    @TempDir protected Path dir;
    protected StandIn server;

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) server.stop();
        System.clearProperty("seasons.scenario");
    }

    /** Sends console lines, then waits for a line containing {@code expected}; that line. */
    protected String say(String expected, String... lines) throws InterruptedException {
        for (String line : lines) server.send(line);
        String found = server.await(expected, Duration.ofSeconds(30));
        assertNotNull(found, "no '" + expected + "' after " + String.join(" / ", lines));
        return found;
    }
}
