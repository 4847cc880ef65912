/*
 * Tests the small helpers behind hall exhibits. It covers how link commands tell the new word
 * grammar from the old coordinate form, and how the link editor writes destinations back as words.
 * It also covers how museum text breaks into book pages and how displays snap their facing and
 * print their scale. The last test checks that one bad entry in displays.yml is dropped while the
 * rest still load.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.port.Position;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the link commands and editor, museum stories and display placement. */
class ExhibitRulesTest {

    @Test
    void linkCommandsPickTheirGrammarAndTheEditorSeesUnchangedDestinations() {
        assertTrue(LinkCommands.newGrammar("from looked to hall"));
        assertTrue(LinkCommands.newGrammar("10 64 5 --two-way"));
        assertFalse(LinkCommands.newGrammar("season 3 10 64 5"));
        assertTrue(LinkCommands.newDestination("season 3"));
        assertFalse(LinkCommands.newDestination("10 64 5"));
        // Coordinates are written as the block they fall in, so 10.7 becomes 10 and -2.5 becomes
        // -3. The yaw of 89.6 is rounded to 90.
        assertEquals("10 64 -3 90", LinkEditor.words(new HallLayout.Target.At(
                new Position("minecraft:overworld", 10.7, 64, -2.5, 89.6f, 0))));
        assertEquals("season 2", LinkEditor.words(new HallLayout.Target.SeasonSpawn(2)));
    }

    @Test
    void storiesSplitIntoBookPagesOnWholeWords() {
        String word = "x".repeat(59);
        // Each x word is 59 characters long. Three of them joined by spaces make 179 characters
        // and share a page, while a fourth moves to a page of its own. The 200-character word is
        // kept whole on its own page.
        List<String> pages = Museum.paragraphs(String.join(" ", word, word, word, word) + " " + "y".repeat(200));
        assertEquals(List.of(String.join(" ", word, word, word), word, "y".repeat(200)), pages);
        assertEquals(List.of(), Museum.paragraphs("  "));
    }

    @Test
    void displaysFaceWholeQuarterTurns() {
        // Angles snap to the nearest of 0, 90, 180 and 270. -100 is the same as 260, which is
        // nearest 270; 350 wraps round to 0; 46 is past 45 and so goes to 90.
        assertEquals(270f, HallDisplays.quarter(-100));
        assertEquals(0f, HallDisplays.quarter(350));
        assertEquals(90f, HallDisplays.quarter(46));
        // A whole-number scale is printed without a trailing .0.
        assertEquals("2", HallDisplays.scaleText(2.0));
        assertEquals("1.5", HallDisplays.scaleText(1.5));
    }

    @Test
    void aDisplayWithABadPositionIsLeftOutAndTheNextOneStillReads(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("displays.yml");
        // Entry a has a non-numeric y, so only b is read. b's pos gives no dimension or facing,
        // and these read back as the overworld and 0 0.
        Files.writeString(file, "displays:\n  a: {kind: podium, pos: [1, x, 3]}\n  b: {kind: clock, pos: [4, 64, 6]}\n");
        var displays = DisplaysFile.read(file);
        assertEquals(List.of("b"), List.copyOf(displays.keySet()));
        assertEquals(new Position("minecraft:overworld", 4, 64, 6, 0f, 0f), displays.get("b").at());
    }
}
