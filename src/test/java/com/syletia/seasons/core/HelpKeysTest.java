/*
 * Starts a test server in a temporary folder, loads the Seasons service from the Bukkit services
 * manager and checks that the command help lists no key lacking a bundled default message,
 * argument keys aside.
 */
package com.syletia.seasons.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.api.SeasonsApi;
import com.syletia.seasons.core.message.Messages;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** Every command group the help pages list has a description in the bundled messages. */
class HelpKeysTest {

    @Test
    void everyHelpGroupIsDescribed(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir);
        try {
            var seasons = (Seasons) Bukkit.getServer().getServicesManager().load(SeasonsApi.class);
            var messages = Messages.defaults();
            // Filtering down to the missing keys and comparing them with an empty list makes a
            // failure name each undescribed key instead of only reporting false.
            assertEquals(List.of(), seasons.commandHelp().orElseThrow().keys().stream()
                    .filter(key -> !key.startsWith("help.argument.") && !messages.has(key)).toList());
        } finally {
            server.stop();
        }
    }
}
