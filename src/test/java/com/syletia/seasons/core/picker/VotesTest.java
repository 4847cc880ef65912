/*
 * Drives Votes through the rig: starting votes, casting and closing them, the repeating clock task
 * that warns and closes at the deadline, and reading saved votes back into a new Votes. start()
 * with no arguments readies the service, and it is called before any vote is started or read.
 */
package com.syletia.seasons.core.picker;

import static com.syletia.seasons.core.picker.Rig.ALEX;
import static com.syletia.seasons.core.picker.Rig.BEA;
import static com.syletia.seasons.core.picker.Rig.CY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.api.event.SeasonsEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VotesTest {

    @TempDir Path dir;

    @Test
    void votesNeedTwoOptionsAndTakeAnOptionByWordOrNumberOnceEach() throws IOException {
        var rig = new Rig(dir, "");
        var votes = rig.votes();
        votes.start();
        // A custom vote needs a question and at least two options. "soon" is not accepted as an
        // end time, spawn votes are refused with picker.not-open, and a quorum that is not a
        // number gives the usage.
        rig.refused(votes.start(Votes.Kind.CUSTOM, "Best biome? | desert", "console"), "vote.usage");
        rig.refused(votes.start(Votes.Kind.END, "soon later", "console"), "vote.bad-time", "time", "soon");
        rig.refused(votes.start(Votes.Kind.SPAWN, "", "console"), "picker.not-open");
        rig.refused(votes.start(Votes.Kind.CUSTOM, "Best biome? | desert | jungle --quorum x", "console"), "vote.usage");
        assertTrue(votes.start(Votes.Kind.CUSTOM, "Best biome? | desert | jungle --quorum 2", "console").ok());

        // The started vote got id 1, so id 2 does not exist yet.
        rig.refused(votes.cast(ALEX, "2", "desert"), "vote.no-vote", "id", "2");
        rig.refused(votes.cast(ALEX, "1", "tundra"), "vote.no-option", "options", "desert, jungle");
        // An option can be picked by its 1-based number (2 is jungle) or by its word in any case.
        // A second cast from the same player answers vote.changed instead of counting twice.
        assertEquals(rig.m("vote.cast", "option", "jungle", "id", "1"), votes.cast(ALEX, "1", "2").message());
        assertEquals(rig.m("vote.changed", "option", "desert", "id", "1"), votes.cast(ALEX, "1", "DESERT").message());
        votes.cast(BEA, "1", "jungle");
        votes.cast(CY, "1", "jungle");
        // The tally is jungle 2 (Bea, Cy) and desert 1 (Alex), which meets the quorum of 2, so
        // jungle passes.
        assertEquals(rig.m("vote.passed", "question", "Best biome?", "option", "jungle", "counts", "jungle 2, desert 1"),
                votes.close("1", "console", false).message());
        // A closed vote takes no more ballots and is answered as if it did not exist.
        rig.refused(votes.cast(ALEX, "1", "jungle"), "vote.no-vote", "id", "1");

        votes.start(Votes.Kind.CUSTOM, "Again? | yes | no", "console");
        votes.cast(ALEX, "2", "yes");
        // Closing vote 2 with the flag set publishes a VoteClosed whose last field is false,
        // although yes holds the only ballot.
        votes.close("2", "console", true);
        assertEquals(new SeasonsEvent.VoteClosed(rig.now, "vote:2", Optional.empty(), false), rig.events.getLast());
    }

    @Test
    void theClockWarnsOnceClosesAtTheDeadlineAndAPassedHomecomingOffersItsCommand() throws IOException {
        var rig = new Rig(dir, "");
        var votes = rig.votes();
        votes.start();
        votes.start(Votes.Kind.HOMECOMING, "--quorum 1 --for 30m", "console");
        votes.cast(ALEX, "1", "now");
        // The clock task was registered with a 5-second period through the rig's scheduler; the
        // test runs it by hand.
        var tick = rig.ticks.get(Duration.ofSeconds(5));
        rig.now = rig.now.plus(Duration.ofMinutes(20));
        // With 10 minutes of 30 left, two runs in a row still broadcast the closing warning only
        // once.
        tick.run();
        tick.run();
        var closing = rig.m("vote.closing", "id", "1", "question", votes.all().getFirst().question(), "left", "10 minutes");
        assertEquals(1, rig.broadcasts.stream().filter(closing::equals).count());
        rig.now = rig.now.plus(Duration.ofMinutes(10));
        // At 30 minutes the deadline is reached and this run closes the vote.
        tick.run();

        // A new Votes over the same data folder reads the closed vote back from disk.
        var reread = rig.votes();
        reread.start();
        var view = reread.views(Optional.of(ALEX.uuid())).getFirst();
        assertTrue(view.closed() && view.passed());
        assertEquals(Optional.of("/season unlock homecoming --now"), view.command());
        assertEquals(Optional.of("now"), view.yours());
    }
}
