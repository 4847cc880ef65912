/*
 * Tests how season files hold zones. Every shape and unlock condition written through SeasonFiles
 * must load back equal through ConfigLoader. Malformed zone YAML must be refused with one problem
 * naming its path. A zone code must carry both dimension and shape and reject any damaged copy.
 * The load helper writes seasons/1.yml with a season header in front of the given YAML and runs a
 * fresh loader over the temporary directory.
 */
package com.syletia.seasons.core.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.ConfigProblem;
import com.syletia.seasons.core.config.SeasonFiles;
import com.syletia.seasons.core.config.ZonedTimes;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneFilesTest {

    private static final String OW = "minecraft:overworld";
    private static final ZoneShape.Box BOX = ZoneShape.Box.between(0, -64, 0, 9, 80, 9);
    /**
     * Corners sit at block centres; the first OptionalInt is the minimum height, here 10, and no
     * maximum is set.
     */
    private static final ZoneShape.Polygon POLYGON = new ZoneShape.Polygon(List.of(new ZoneShape.Corner(0.5, 0.5),
            new ZoneShape.Corner(10.5, 0.5), new ZoneShape.Corner(0.5, 10.5)), OptionalInt.of(10), OptionalInt.empty());

    @TempDir Path dir;

    private ConfigLoader.Result load(String season) throws Exception {
        Files.createDirectories(dir.resolve("seasons"));
        Files.writeString(dir.resolve("seasons/1.yml"), "season: 1\n" + season);
        return new ConfigLoader(dir, dir, Map.of()).load();
    }

    @Test
    void everyShapeAndConditionReadsBackAsWritten() throws Exception {
        List<ZoneShape> shapes = List.of(BOX, POLYGON,
                new ZoneShape.Cylinder(100.5, -3, 12.5, OptionalInt.of(0), OptionalInt.of(120)),
                new ZoneShape.OutsideCircle(0, 0, 3000), ZoneShape.OutsideBox.between(-500, -500, 500, 500),
                new ZoneShape.YAbove(200), new ZoneShape.YBelow(-10),
                new ZoneShape.Union(List.of(BOX, new ZoneShape.Difference(List.of(POLYGON), List.of(new ZoneShape.YBelow(0))))));
        // Homecoming is accepted here as a zone's own condition, although
        // badZonesAreRefusedAtTheirPath shows the homecoming itself may not wait on it. This list
        // must match the shapes list in length, because the loop pairs them by index.
        List<UnlockCondition> conditions = List.of(new UnlockCondition.Manual(), new UnlockCondition.Homecoming(),
                new UnlockCondition.At(ZonedTimes.parse("2026-12-06T01:00Z")), new UnlockCondition.After(Duration.ofDays(2)),
                new UnlockCondition.DragonKilled(), new UnlockCondition.DragonKilled(Duration.ofMinutes(15)),
                new UnlockCondition.PlayersReachedEnd(3),
                new UnlockCondition.Any(List.of(new UnlockCondition.All(List.of(new UnlockCondition.DragonKilled(),
                        new UnlockCondition.PlayersReachedEnd(1))), new UnlockCondition.After(Duration.ofHours(6)))));
        Path file = new ConfigLoader(dir, dir, Map.of()).seasonFile(1);
        // Map.equals ignores order, so this map matches the loaded zones whatever order the file
        // keeps.
        Map<String, Zone> written = new java.util.TreeMap<>();
        for (int i = 0; i < shapes.size(); i++) {
            // Settings vary by index: z3 is in the Nether, the mode cycles through the first four
            // ZoneMode values, and the after-unlock mode alternates OFF and NO_BUILD. Only z0 gets
            // a box list, only z1 a message, and z6 and z7 the group town.
            Zone zone = new Zone("z" + i, i == 3 ? "minecraft:the_nether" : OW, shapes.get(i), ZoneMode.values()[i % 4],
                    conditions.get(i), i % 2 == 0 ? ZoneMode.OFF : ZoneMode.NO_BUILD,
                    i == 0 ? List.of(ZoneShape.Box.between(1, 1, 1, 2, 2, 2)) : List.of(),
                    i == 1 ? Optional.of("Keep out") : Optional.empty(), i > 5 ? Optional.of("town") : Optional.empty());
            written.put(zone.id(), zone);
            SeasonFiles.writeZone(file, dir.resolve("backups"), 1, zone);
        }
        // The homecoming gets the nested Any condition, the last in the list.
        SeasonFiles.writeHomecoming(file, dir.resolve("backups"), 1, conditions.getLast());

        var season = new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow().season(1).orElseThrow();
        assertEquals(written, season.zones());
        assertEquals(conditions.getLast(), season.homecoming());
    }

    @Test
    void badZonesAreRefusedAtTheirPath() throws Exception {
        Function<String, String> box = more -> "zones:\n  a:\n    shape: {box: {min: [0, 0, 0], max: [9, 9, 9]}}\n" + more;
        // Each YAML body maps to the one path its problem must name. The cases are an upper-case
        // zone id, a box corner with two numbers, an unknown shape key, a dimension written
        // Nether, and an after-unlock mode of block. The rest are two conditions in one
        // lockedUntil, dragonKilled false, a group named like another zone, and a homecoming
        // waiting on homecoming.
        Map<String, String> refused = Map.of(
                "zones:\n  Bad: {shape: {y-above: 3}}\n", "zones.Bad",
                "zones:\n  a: {shape: {box: {min: [0, 0], max: [9, 9, 9]}}}\n", "zones.a.shape.box.min",
                "zones:\n  a: {shape: {cone: 3}}\n", "zones.a.shape",
                "zones:\n  a: {shape: {y-above: 3}, dimension: Nether}\n", "zones.a.dimension",
                box.apply("    afterUnlock: block\n"), "zones.a.afterUnlock",
                box.apply("    lockedUntil: {after: 2d, date: 2026-12-06T01:00Z}\n"), "zones.a.lockedUntil",
                box.apply("    lockedUntil: {dragonKilled: false}\n"), "zones.a.lockedUntil.dragonKilled",
                box.apply("    group: b\n  b: {shape: {y-below: 0}}\n"), "zones.a.group",
                box.apply("homecoming: {unlock: homecoming}\n"), "homecoming.unlock");
        for (var entry : refused.entrySet()) {
            ConfigLoader.Result result = load(entry.getKey());
            assertTrue(result.snapshot().isEmpty(), entry.getKey());
            // Exactly one problem is expected, given as file and path, with ? standing for an
            // absent path.
            assertEquals(List.of("seasons/1.yml " + entry.getValue()), result.problems().stream()
                    .map(p -> p.file() + " " + p.path().orElse("?")).collect(Collectors.toList()), entry.getKey());
        }
        ConfigProblem syntax = load("zones:\n  a: {shape: {y-above: 3}}}\n").problems().getFirst();
        assertEquals(List.of("seasons/1.yml", Optional.of(new ConfigProblem.Position(3, 27))), List.of(syntax.file(), syntax.line()));
    }

    @Test
    void unionsNestThreeDeepWhateverTheZoneIdSays() throws Exception {
        // The id reunion contains the word union but is read only as an id, while the shape nests
        // union three levels deep.
        ConfigLoader.Result result = load("zones:\n  reunion:\n    shape: {union: [{union: [{union: [{y-above: 3}]}]}]}\n");
        assertEquals(List.of(), result.problems());
        assertEquals(new ZoneShape.Union(List.of(new ZoneShape.Union(List.of(new ZoneShape.Union(List.of(new ZoneShape.YAbove(3))))))),
                result.snapshot().orElseThrow().season(1).orElseThrow().zones().get("reunion").shape());
    }

    @Test
    void aCodeCarriesDimensionAndShapeAndRefusesDamage() {
        ZoneShape shape = new ZoneShape.Difference(List.of(POLYGON), List.of(BOX));
        String code = ZoneCode.write("minecraft:the_end", shape);
        assertEquals(Optional.of(new ZoneCode.Contents("minecraft:the_end", shape)),
                ZoneCode.read(" " + code + "\n"));
        String body = code.substring(4, code.lastIndexOf('.'));
        // The body lies after the first four characters and before the last dot. Each damaged form
        // must read as empty: that body reversed, the first three characters replaced by SZ2, an
        // extra .x suffix, or the last dotted part cut off.
        for (String bad : List.of(code.replace(body, new StringBuilder(body).reverse()), "SZ2" + code.substring(3),
                code + ".x", code.substring(0, code.lastIndexOf('.')))) {
            assertEquals(Optional.empty(), ZoneCode.read(bad), bad);
        }
    }
}
