/*
 * Loads messages from a folder that has a messages.yml override, a German translation and a broken
 * translation file. It checks the order in which a line is chosen: the messages.yml override beats
 * a translation, and a translation beats the English default. It also checks that an unreadable
 * file is reported instead of stopping the load.
 */
package com.syletia.seasons.core.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @Test
    void playersGetTheirTranslationUnlessMessagesYmlChangedTheLine(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("messages.yml"), "end:\n  cancelled: Called off here\n");
        Files.createDirectories(dir.resolve("lang"));
        Files.writeString(dir.resolve("lang/de_de.yml"), "end:\n  started: Gestartet\n  cancelled: Abgebrochen\n");
        Files.writeString(dir.resolve("lang/xx.yml"), "end: [broken\n");
        var messages = Messages.load(dir);
        String english = Messages.defaults().get("end.started").template();

        // The de_DE locale is served from lang/de_de.yml.
        assertEquals("Gestartet", messages.get("end.started").in("de_DE").template());
        // There is no French file, so fr_FR falls back to English.
        assertEquals(english, messages.get("end.started").in("fr_FR").template());
        // The messages.yml line wins over the German translation of the same key.
        assertEquals("Called off here", messages.get("end.cancelled").in("de_DE").template());
        // serverOnly leaves translations out, so the English default comes back.
        assertEquals(english, messages.serverOnly().get("end.started").in("de_DE").template());
        // Each problem starts with the file's path, followed by a colon.
        assertEquals(List.of("lang/xx.yml"), messages.problems().stream().map(p -> p.split(":")[0]).toList());
    }
}
