package com.syletia.seasons.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syletia.seasons.core.port.Position;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** The plug-in starts in the stand-in server as the console starts it, and answers there. */
class StartTest {

    @Test
    void startsAndAnswersTheConsoleAndPlayers(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir);
        try {
            server.send("season status");
            assertNotNull(server.await("[console] No season has started yet.", Duration.ofSeconds(30)));
            server.send("join alice op");
            server.send("as alice season info");
            assertNotNull(server.await("[alice] No season is running.", Duration.ofSeconds(30)));
            Position at = new Position("minecraft:the_nether", 10.5, 64, -3.25, 90F, 15F);
            assertEquals(at, PaperPositions.toPosition(PaperPositions.toLocation(at)));
        } finally {
            // The stop runs even when an await or an assertion fails, so a failed run never leaves
            // the server running.
            server.stop();
        }
    }
}
