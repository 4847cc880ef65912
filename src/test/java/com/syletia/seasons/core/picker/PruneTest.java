/*
 * Exercises pruning against region files that the put helper writes byte by byte.
 * Pruner.candidates and confirm write a plan to data/prune.json. PruneRunner.run then clears the
 * planned chunks behind a backup and a journal, and PrunePlan.keep judges a single chunk. The
 * world folders and the seasons data share one temporary directory, so each step reads what the
 * step before it left on disk. The plan is built and confirmed before it is run; once a run has
 * finished, a later run finds no plan and returns empty.
 */
package com.syletia.seasons.core.picker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.nbt.Nbt;
import com.syletia.seasons.core.zone.UnlockCondition;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PruneTest {

    @TempDir Path dir;

    @Test
    void aPlanSparesUsedLandAndItsMarginAndTheRunClearsOnlyChunksUnchangedSinceWithABackup() throws IOException {
        // With empty settings, the rig serves the region folder dir/world/region, which is the
        // same folder these chunks are written to.
        var rig = new Rig(dir, "");
        Path region = dir.resolve("world/region");
        Path seasons = dir.resolve("world/seasons");
        // Chunks 8, 10, 12 and 22 on row 12 start with no inhabited time. Chunk 14 is inhabited,
        // 18 holds a hopper in its palette, and 22 also gets an entity file, so each kind of use
        // has exactly one chunk.
        for (int x : new int[] {8, 10, 12, 22}) {
            put(region, x, 12, Map.of("InhabitedTime", 0L));
        }
        put(region, 14, 12, Map.of("InhabitedTime", 100_000L));
        put(region, 18, 12, Map.of("sections", Nbt.NbtList.ofCompounds(List.of(Map.of("block_states",
                Map.of("palette", Nbt.NbtList.ofCompounds(List.of(Map.of("Name", "minecraft:hopper[facing=down]")))))))));
        put(dir.resolve("world/entities"), 22, 12,
                Map.of("Entities", Nbt.NbtList.ofCompounds(List.of(Map.of("id", "minecraft:armor_stand")))));
        // The pruner shares the rig's config, clock and picker, so the season file set below is
        // what candidates sees.
        var pruner = new Pruner(rig.platform, rig.config, rig.clock, rig.audit, rig.announcer, rig.picker(), MapPublisher.NONE,
                seasons, "seasons.admin.season");
        var console = new Rig.Console();
        // The season file is replaced before candidates runs, so the plan is built with this named
        // position in the config.
        rig.config.set(rig.config.get().withSeason(1, new SeasonFile(1, Optional.empty(), Optional.empty(), Map.of(),
                new UnlockCondition.Manual(), Map.of("unused", new Position("minecraft:overworld", 256, 64, 200, 0, 0)))));
        pruner.candidates(console, Arguments.NONE);
        pruner.confirm(console, Arguments.NONE);
        // The count of 2 matches the two chunks that end up in the plan.
        assertEquals(rig.m("prune.confirmed", "count", "2"), console.said().getLast());
        var plan = PrunePlan.read(seasons.resolve("data/prune.json")).orElseThrow();
        // Only 8 and 10 are planned. Chunks 14, 18 and 22 are kept for their use, and 12 is the
        // one left over, so it is the chunk counted under margin.
        assertEquals(List.of(8, 10), plan.chunks().stream().map(PrunePlan.Chunk::x).toList());
        assertEquals(Map.of("inhabited", 1, "built", 1, "entity", 1, "margin", 1), plan.kept());

        // Rewriting chunk 8 after confirming changes its stored bytes, so it no longer matches the
        // hash in the plan.
        put(region, 8, 12, Map.of("InhabitedTime", 1L));
        var result = PruneRunner.run(seasons, rig.clock, _ -> { }).orElseThrow();
        // The runner leaves a chunk that changed since planning in place and reports it as "x,z"
        // in skipped, instead of clearing it.
        assertEquals(List.of("8,12"), result.skipped());
        // Chunk 8 survives because it was skipped, 10 is cleared, and 12 was never in the plan.
        assertEquals(List.of(true, false, true), Stream.of(8, 10, 12).map(x -> raw(region, x, 12).isPresent()).toList());
        // The backup path in the result is relative to the seasons folder, and it holds a region
        // copy that still contains the cleared chunk.
        assertTrue(raw(seasons.resolve(result.backup()).resolve("region"), 10, 12).isPresent());
        // A finished run leaves no plan behind, so a second run returns empty.
        assertEquals(Optional.empty(), PruneRunner.run(seasons, rig.clock, _ -> { }));
        // The status line counts 1 emptied chunk (10) and 1 skipped chunk (8), and names the
        // backup.
        assertEquals(rig.m("prune.status-done", "count", "1", "skipped", "1", "backup", result.backup()), pruner.statusLine());
    }

    @Test
    void anInterruptedPruneIsPutBackOrSetAsideBeforeThePlanRunsAgain() throws IOException {
        var rig = new Rig(dir, "");
        Path region = dir.resolve("world/region");
        Path seasons = dir.resolve("world/seasons");
        put(region, 3, 3, Map.of("InhabitedTime", 0L));
        byte[] before = raw(region, 3, 3).orElseThrow();
        // The hash of an absent chunk fills the Chunk's last two hash fields, so only the first
        // one has to match the stored bytes.
        String none = RegionFiles.hash(Optional.empty());
        new PrunePlan(rig.now, "console", dir.resolve("world").toString(),
                List.of(new PrunePlan.Chunk(3, 3, RegionFiles.hash(Optional.of(before)), none, none)), Map.of(), true,
                Optional.empty()).write(seasons.resolve("data/prune.json"));

        // The first run fails in its crash hook after the chunk is already gone from the region
        // file, as the next assertion shows.
        assertThrows(IOException.class, () -> PruneRunner.run(seasons, rig.clock, _ -> { }, _ -> { throw new IOException("crash"); }));
        assertFalse(raw(region, 3, 3).isPresent());
        // Each run is moved one second later, so each backup gets its own name, which the clock
        // sets to the second.
        rig.now = rig.now.plus(Duration.ofSeconds(1));
        // This run fails once files are copied, yet afterwards chunk 3,3 has exactly its original
        // bytes again.
        assertThrows(IOException.class, () -> PruneRunner.run(seasons, rig.clock, _ -> { }, new PruneRunner.Crash() {
            @Override public void after(int count) { }
            @Override public void copied(int files) throws IOException { throw new IOException("crash"); }
        }));
        assertArrayEquals(before, raw(region, 3, 3).orElseThrow());
        rig.now = rig.now.plus(Duration.ofSeconds(1));
        List<String> log = new ArrayList<>();
        // The third run completes and empties the one chunk, logging through log::add.
        assertEquals(1, PruneRunner.run(seasons, rig.clock, log::add).orElseThrow().emptied());

        // Once its only chunk is emptied, the region file itself no longer exists.
        assertFalse(Files.exists(RegionFiles.file(region, 3, 3)));
        try (var backups = Files.list(seasons.resolve("backups"))) {
            // The names show the timestamps 12:00:00, 12:00:01 and 12:00:02. The second run's
            // backup is set aside with a -partial suffix, and the first and third runs keep plain
            // names.
            assertEquals(List.of("prune-20250601-120000", "prune-20250601-120001-partial", "prune-20250601-120002"),
                    backups.map(p -> p.getFileName().toString()).sorted().toList());
        }
        // The journal ends with DONE followed by the path of the completed run's backup.
        assertTrue(Files.readAllLines(seasons.resolve("data/prune.journal")).getLast()
                .endsWith(PruneRunner.DONE + " backups/prune-20250601-120002"));
    }

    @Test
    void aChunkInTheOlderLayoutWithABuiltBlockOrBlockEntityIsKeptAsBuilt() throws IOException {
        Path region = dir.resolve("world/region");
        // In this layout the chunk sits under Level, with capitalised Sections and Palette, and
        // block entities are listed as TileEntities. Both a palette block and a block entity are
        // expected to yield "built".
        put(region, 0, 0, Map.of("Level", Map.of("InhabitedTime", 0L, "Sections", Nbt.NbtList.ofCompounds(List.of(
                Map.of("Palette", Nbt.NbtList.ofCompounds(List.of(Map.of("Name", "minecraft:hopper")))))))));
        put(region, 1, 0, Map.of("Level", Map.of("InhabitedTime", 0L,
                "TileEntities", Nbt.NbtList.ofCompounds(List.of(Map.of("id", "minecraft:beacon"))))));
        assertEquals(Optional.of("built"), PrunePlan.keep(raw(region, 0, 0), Optional.empty(), 0));
        assertEquals(Optional.of("built"), PrunePlan.keep(raw(region, 1, 0), Optional.empty(), 0));
    }

    /**
     * Turns the checked IOException into an AssertionError, so raw can be used inside lambdas and
     * streams.
     */
    private static Optional<byte[]> raw(Path folder, int x, int z) {
        try {
            return RegionFiles.raw(folder, x, z);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes chunk x, z as {@code tag} into a fresh sector at the end of its region file. */
    private static void put(Path folder, int x, int z, Map<String, Object> tag) throws IOException {
        // A new file starts with two empty sectors for its header tables. Every call then appends
        // one sector, so a body must fit in one sector minus the 5 chunk header bytes.
        Path file = RegionFiles.file(folder, x, z);
        Files.createDirectories(folder);
        byte[] body = Nbt.writeCompressed(tag);
        byte[] old = Files.exists(file) ? Files.readAllBytes(file) : new byte[2 * RegionFiles.SECTOR];
        // The location entry at 4 × index holds (start sector << 8) | 1 sector. The chunk's header
        // holds its length, which is body + 1 to count the type byte, and then type 1. For
        // example, the first chunk in a new file starts at sector 2 and the next at sector 3.
        // Rewriting a chunk, as at x = 8, appends a new sector and repoints the entry, leaving the
        // old sector unused.
        var out = ByteBuffer.allocate(old.length + RegionFiles.SECTOR).put(old)
                .putInt(4 * RegionFiles.index(x, z), old.length / RegionFiles.SECTOR << 8 | 1)
                .putInt(old.length, body.length + 1).put(old.length + 4, (byte) 1).put(old.length + 5, body);
        Files.write(file, out.array());
    }
}
