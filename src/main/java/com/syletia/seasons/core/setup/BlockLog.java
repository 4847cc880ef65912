/*
 * Records block changes made during setup so they can later be undone: a caller snapshots block
 * states with before, makes its change, then hands the snapshot to after. after compares each
 * block with its current state and appends one tab-separated line per difference to the log file
 * on the writer. The static methods work on the file directly: length gives the offset a
 * checkpoint records, read folds the lines past an offset into one change per block, and cut trims
 * the file back to an offset after a rollback.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A log of the blocks changed during setup, as tab-separated lines
 * appended to {@code blocks.tsv}: dimension, x, y, z, before, after.
 * A checkpoint records the log's length, and rollback restores the
 * blocks changed since.
 *
 * <p>Callers snapshot the block states with {@link #before} before a
 * change and pass the snapshot to {@link #after} once it is applied;
 * only the blocks that actually changed are appended.
 */
public final class BlockLog {
    private static final Logger LOG = SeasonsLog.get();

    /** Boxes holding more blocks than this are not recorded. */
    private static final int MAX = 200_000;

    /** A log that records nothing. */
    public static final BlockLog NONE = new BlockLog(null, null, () -> false, () -> Path.of(""));

    /** The platform whose blocks are read; null for {@link #NONE}. */
    private final @Nullable Platform platform;
    /** The writer that appends to the log; null for {@link #NONE}. */
    private final @Nullable SerialWriter writer;
    /** Whether recording is on. */
    private final BooleanSupplier on;
    /** The {@code blocks.tsv} path. */
    private final Supplier<Path> file;

    /** One logged change: the block and its states on either side. */
    public record Change(Position at, String before, String after) {}

    /**
     * Creates the log.
     *
     * @param platform the platform whose blocks are read.
     * @param writer the writer that appends to the log.
     * @param on whether recording is on.
     * @param file the {@code blocks.tsv} path.
     */
    public BlockLog(@Nullable Platform platform, @Nullable SerialWriter writer, BooleanSupplier on, Supplier<Path> file) {
        this.platform = platform;
        this.writer = writer;
        this.on = on;
        this.file = file;
    }

    /**
     * Snapshots the block states in a box before a change; empty when
     * recording is off or the box holds more than {@code MAX} blocks.
     * Pair it with {@link #after}.
     */
    public Map<Position, String> before(Bounds box) {
        // The extents are inclusive, hence the +1 on each axis, and the product is taken as a long
        // so a large box can't overflow an int. For a box spanning 0..99 on every axis the size is
        // 1,000,000, above MAX, so the snapshot is empty and the matching after call writes
        // nothing.
        long size = (long) (box.maxX() - box.minX() + 1) * (box.maxY() - box.minY() + 1) * (box.maxZ() - box.minZ() + 1);
        return (on.getAsBoolean() && size <= MAX) ? before(box.blocks()) : Map.of();
    }

    /** Snapshots the states of the given blocks before a change; empty when recording is off. */
    public Map<Position, String> before(List<Position> blocks) {
        // Insertion order is kept so after writes its lines in the order the blocks were given; a
        // position listed twice keeps one entry.
        var found = new LinkedHashMap<Position, String>();
        Platform live = platform;
        // With a null platform, as for NONE, or with recording off, nothing is read and the
        // snapshot stays empty.
        if (live != null && on.getAsBoolean()) {
            blocks.forEach(at -> found.put(at, live.world().blockData(at)));
        }
        return found;
    }

    /**
     * Appends the blocks whose state now differs from the snapshot, on
     * the writer - a write failure is logged, not thrown.
     */
    public void after(Map<Position, String> before) {
        Platform live = platform;
        SerialWriter to = writer;
        // An empty snapshot, from recording being off or a box over MAX, ends here without
        // touching the file.
        if (live == null || to == null || before.isEmpty()) {
            return;
        }
        var lines = new ArrayList<String>();
        before.forEach((at, was) -> {
            String now = live.world().blockData(at);
            if (!now.equals(was)) {
                // Fields follow the format read expects: dimension, x, y, z, the snapshot state,
                // the current state, six in all.
                lines.add(String.join("\t", at.dimension(), Integer.toString(at.blockX()), Integer.toString(at.blockY()),
                        Integer.toString(at.blockZ()), was, now));
            }
        });
        if (lines.isEmpty()) {
            return;
        }
        // The path is resolved now, on the calling thread, and captured by the write task.
        Path path = file.get();
        to.submit(() -> {
            Files.createDirectories(path.getParent());
            // The lines are joined and end with a newline, so each append finishes its last line
            // and the next append starts on a fresh one.
            Files.writeString(path, String.join("\n", lines) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            return true;
        }).exceptionally(failure -> {
            LOG.error("Can't record the blocks changed in {}", path, failure);
            return false;
        });
    }

    /**
     * Reads the changes recorded after {@code from} bytes, one per
     * block: its earliest before and its latest after, in the order the
     * blocks first appear. Lines without six fields are skipped; a
     * missing log has no changes.
     */
    static List<Change> read(Path file, long from) throws IOException {
        if (Files.notExists(file)) {
            return List.of();
        }
        byte[] all = Files.readAllBytes(file);
        // The offset is clamped into the file: a negative one reads from the start, one past the
        // end reads nothing.
        int start = (int) Math.min(Math.max(0, from), all.length);
        var found = new LinkedHashMap<Position, Change>();
        for (String line : new String(all, start, all.length - start, StandardCharsets.UTF_8).lines().toList()) {
            String[] parts = line.split("\t", -1);
            if (parts.length != 6) {
                continue;
            }
            // A six-field line whose coordinates aren't integers throws NumberFormatException out
            // of read.
            Position at = Position.of(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            Change earlier = found.get(at);
            // A later line for the same block keeps the first before and takes the new after:
            // stone to dirt followed by dirt to air folds into stone to air.
            found.put(at, new Change(at, (earlier == null) ? parts[4] : earlier.before(), parts[5]));
        }
        return List.copyOf(found.values());
    }

    /** The log's size in bytes - 0 for no log. */
    static long length(Path file) throws IOException {
        return Files.exists(file) ? Files.size(file) : 0;
    }

    /** Cuts the log to {@code to} bytes. */
    static void cut(Path file, long to) throws IOException {
        if (Files.exists(file) && Files.size(file) > to) {
            byte[] all = Files.readAllBytes(file);
            // The shortened bytes are written back through AtomicFiles; a log already no longer
            // than the offset is left alone.
            AtomicFiles.write(file, Arrays.copyOf(all, (int) to));
        }
    }
}
