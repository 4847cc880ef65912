/*
 * Adds and removes map markers through WaypointFiles, then reloads the markers file with
 * ConfigLoader to check the result. It also checks that each kind of malformed entry is reported
 * at its own path.
 */
package com.syletia.seasons.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.map.Waypoint;
import com.syletia.seasons.core.map.Waypoints;
import com.syletia.seasons.core.port.Position;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointFilesTest {

    @Test
    void markersReadBackAsAddedMovedAndRemovedAndBadOnesAreRefusedAtTheirPath(@TempDir Path dir) throws Exception {
        // The last argument accepts every dimension except minecraft:moon, giving the last bad
        // case an unknown dimension.
        var loader = new ConfigLoader(dir, dir, Map.of(), dimension -> !dimension.equals("minecraft:moon"));
        Path file = loader.markersFile();
        Path backups = dir.resolve("backups");
        Waypoint gate = new Waypoint("Town Gate", Position.of("minecraft:the_nether", 1, -60, 3));
        WaypointFiles.add(file, backups, "spawn", gate);
        WaypointFiles.add(file, backups, "spawn", new Waypoint("well", Position.of("minecraft:overworld", 9, 70, 9)));
        WaypointFiles.add(file, backups, "farms", new Waypoint("wheat", Position.of("minecraft:overworld", -5, 64, 5)));
        // Adding "well" to spawn a second time replaces its position rather than adding a
        // duplicate, and removing wheat leaves farms empty, so it drops out of the loaded markers.
        WaypointFiles.add(file, backups, "spawn", new Waypoint("well", Position.of("minecraft:overworld", 10, 71, 10)));
        WaypointFiles.remove(file, backups, "farms", "wheat");
        assertEquals(new Waypoints(Map.of("spawn", List.of(gate, new Waypoint("well", Position.of("minecraft:overworld", 10, 71, 10))))),
                loader.load().snapshot().orElseThrow().waypoints());

        // Each bad file maps to the path expected: an uppercase set name, a position with two
        // numbers, a name repeated with different case where the second is blamed, and the refused
        // dimension.
        for (var bad : Map.of("sets:\n  Spawn: {a: {pos: [0, 0, 0]}}\n", "sets.Spawn",
                "sets:\n  spawn: {a: {pos: [0, 0]}}\n", "sets.spawn.a",
                "sets:\n  spawn: {a: {pos: [0, 0, 0]}, A: {pos: [1, 1, 1]}}\n", "sets.spawn.A",
                "sets:\n  spawn: {a: {pos: [0, 0, 0], dimension: 'minecraft:moon'}}\n", "sets.spawn.a.dimension").entrySet()) {
            Files.writeString(file, bad.getKey());
            // Messages are blanked on both sides, so only the file and the path are compared.
            assertEquals(List.of(ConfigProblem.atPath(ConfigLoader.MARKERS, bad.getValue(), "")),
                    loader.load().problems().stream().map(p -> ConfigProblem.atPath(p.file(), p.path().orElse("?"), "")).toList());
        }
    }
}
