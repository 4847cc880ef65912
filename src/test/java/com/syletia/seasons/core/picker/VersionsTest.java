/*
 * Checks that Versions records the running game version and the version a season was generated on
 * into season 1's game entry. It also checks that the set command refuses bad input and changes
 * nothing, and applies its --last and --generated options.
 */
package com.syletia.seasons.core.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.SeasonFile;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionsTest {

    @Test
    void theRunningVersionIsRecordedAndAnOperatorReplacesTheRecordOnlyWithValidWords(@TempDir Path dir) throws IOException {
        var rig = new Rig(dir, "");
        var edits = new ConfigEdits(rig.platform, rig.config, rig.loader, rig.writer, rig.audit, _ -> { });
        var versions = new Versions(rig.platform, rig.config, rig.loader, edits, rig.writer, _ -> { }, rig::season,
                dir.resolve("backups"), "seasons.admin.season");
        // The running version 1.21.4 comes from the rig's World port, and generatedOn stores
        // 1.21.3 as season 1's generated version.
        versions.started();
        versions.generatedOn(1, "1.21.3");
        assertEquals(new SeasonFile.Game(List.of("1.21.4"), false, Optional.of("1.21.3")), game(rig, 1));

        var console = new Rig.Console();
        // Each of these three calls only replies. The list is refused because its word "??" is
        // bad, even though "1.20" is valid. Season 3 does not exist. "--generated" with no word
        // after it answers with the usage.
        versions.set(console, new Arguments(Map.of("season", 1, "version", "1.20,??")));
        versions.set(console, new Arguments(Map.of("season", 3, "version", "1.20")));
        versions.set(console, new Arguments(Map.of("season", 2, "version", "1.20", "options", "--generated")));
        assertEquals(List.of(rig.m("version.bad", "version", "??"), rig.m("version.no-season", "season", "3"),
                rig.m("version.usage")), console.said());
        // --last sets the flag and replaces the version list, while the generated version stays as
        // it was.
        versions.set(console, new Arguments(Map.of("season", 1, "version", "1.20,1.21", "options", "--last")));
        assertEquals(new SeasonFile.Game(List.of("1.20", "1.21"), true, Optional.of("1.21.3")), game(rig, 1));
        // "--generated unknown" clears the generated version to empty.
        versions.set(console, new Arguments(Map.of("season", 1, "version", "1.20,1.21", "options", "--last --generated unknown")));
        assertEquals(new SeasonFile.Game(List.of("1.20", "1.21"), true, Optional.empty()), game(rig, 1));
    }

    private static SeasonFile.Game game(Rig rig, int season) {
        return rig.config.get().season(season).orElseThrow().game();
    }
}
