/*
 * Checks that Roster writes alts and returning seasons that a new Roster on the same file reads
 * back. A file with an unknown format version makes the roster unreadable and empty, and it is
 * never overwritten.
 */
package com.syletia.seasons.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.SerialWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RosterTest {

    @Test
    void theRosterIsReadBackAndADamagedOneIsNeverWrittenOver(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("roster.json");
        var writer = new SerialWriter(Runnable::run);
        PlayerId alt = new PlayerId(UUID.randomUUID()), main = new PlayerId(UUID.randomUUID());
        var roster = new Roster(file, writer);
        // Each write is joined so that the file is complete before a second Roster reads it.
        roster.addAlt(alt, main).join();
        roster.setReturning(main, 2).join();
        var read = new Roster(file, writer);
        read.load();
        assertTrue(read.samePerson(alt, main));
        assertEquals(OptionalInt.of(2), read.returning(main));
        // A format version of 9 is one the roster does not read.
        Files.writeString(file, "{\"format-version\": 9}");
        read.load();
        assertFalse(read.readable());
        assertTrue(read.alts().isEmpty());
        // Writes against an unreadable roster fail, showing up as a CompletionException from join,
        // and the damaged file keeps its exact text.
        assertThrows(CompletionException.class, () -> read.removeAlt(alt).join());
        assertEquals("{\"format-version\": 9}", Files.readString(file));
    }
}
