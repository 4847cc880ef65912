package com.syletia.seasons.core.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Crash-safe file replacement.
 *
 * <p>{@link #write} stages the bytes beside the target in the same directory (a cross-volume
 * rename would not be atomic), forces them to disk, then swaps them in with an atomic rename.
 * A reader sees the old file or the new file — never half of each — and a crash at any point
 * leaves one of the two intact. Directories are synced by opening them as files; where the
 * platform refuses, the sync is skipped, so it is best-effort.
 */
public final class AtomicFiles {

    /**
     * Pre-overwrite copies kept per file.
     */
    public static final int BACKUPS_KEPT = 5;

    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter
        .ofPattern("uuuuMMdd'T'HHmmss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC);

    private AtomicFiles() {
    }

    /**
     * Atomically replaces {@code file} with {@code data}, creating parent directories as needed.
     * Blocking I/O — run it off the server thread.
     */
    public static void write(Path file, byte[] data) throws IOException {
        Path target = file.toAbsolutePath();
        Path dir = Objects.requireNonNull(target.getParent(), "a file has a parent directory");
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, "." + target.getFileName(), ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        syncDirectory(dir);
    }

    /**
     * Replaces {@code to} with a copy of {@code from}, as crash-safely as {@link #write}.
     */
    public static void copy(Path from, Path to) throws IOException {
        write(to, Files.readAllBytes(from));
    }

    /**
     * {@link #write} after copying the file's current contents aside, pruning so only the newest {@link #BACKUPS_KEPT}
     * copies survive.
     */
    public static void writeKeepingBackups(Path file, byte[] data, Path backupDir) throws IOException {
        String name = file.getFileName().toString();
        if (Files.exists(file)) {
            Files.createDirectories(backupDir);
            Path backup = backupDir.resolve(name + "." + BACKUP_STAMP.format(Instant.now()));
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            List<Path> copies;
            try (Stream<Path> listed = Files.list(backupDir)) {
                copies = listed.filter(p -> p.getFileName().toString().startsWith(name + "."))
                    .sorted()
                    .toList();
            }
            // The stamp is fixed-width UTC, so lexicographic order is chronological order.
            for (int i = 0; i < copies.size() - BACKUPS_KEPT; i++) {
                Files.deleteIfExists(copies.get(i));
            }
        }
        write(file, data);
    }

    /**
     * Copies {@code file} aside and deletes it, all durably.
     */
    public static void deleteKeepingBackup(Path file, Path backupDir) throws IOException {
        if (Files.exists(file)) {
            Files.createDirectories(backupDir);
            String name = file.getFileName().toString();
            copy(
                file,
                backupDir.resolve(name + "." + BACKUP_STAMP.format(Instant.now())));
            Files.delete(file);
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                syncDirectory(parent);
            }
        }
    }

    private static void syncDirectory(Path dir) {
        try (FileChannel channel = FileChannel.open(dir, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Directories are not synced on this platform; the renames themselves still happen.
        }
    }

}
