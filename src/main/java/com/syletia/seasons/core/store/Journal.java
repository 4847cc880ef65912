package com.syletia.seasons.core.store;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.PlayerId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The append-only record of operations.
 *
 * <p>Every multi-file operation writes its start entry before it runs and a matching end entry
 * when it finishes. Entries with no end mark an operation that was interrupted, and the entry's
 * kind and payload tell recovery what to replay or roll back.
 *
 * <h2>Format</h2>
 * One entry per line, tab-separated: {@code sequence, ISO-8601 time, kind, player-or-'-', season,
 * payload-hash, crc32}. A line whose crc does not match is dropped on open.
 */
public final class Journal {

    private static final Logger LOG = SeasonsLog.get();
    private static final String NO_PLAYER = "-";

    private final Path file;
    private final SerialWriter writer;
    private final Clock clock;
    private final List<JournalEntry> entries;
    private final int damagedLines;
    private volatile long lastSequence;
    private volatile @Nullable String lastError;

    private Journal(Path file, SerialWriter writer, Clock clock, List<JournalEntry> entries, int damaged) {
        this.file = file;
        this.writer = writer;
        this.clock = clock;
        this.entries = new CopyOnWriteArrayList<>(entries);
        this.damagedLines = damaged;
        this.lastSequence = entries.isEmpty() ? 0 : entries.getLast().sequence();
    }

    /**
     * Reads the journal, dropping damaged lines: a torn tail without its newline, a line
     * whose fields do not parse, or a line whose crc does not match.
     *
     * @throws IOException if the file exists but cannot be read, or cannot be rewritten
     */
    public static Journal open(Path file, SerialWriter writer, Clock clock) throws IOException {
        List<JournalEntry> entries = new ArrayList<>();
        int damaged = 0;
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (Files.exists(file)) {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            String[] lines = content.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                boolean last = i == lines.length - 1;
                if (line.isEmpty() && last) {
                    break; // a normal trailing newline, not a torn tail
                }
                // The final line has no terminating newline, so it was torn mid-write even if
                // what it managed to write happens to carry a matching crc.
                Optional<JournalEntry> entry = last ? Optional.empty() : parse(line);
                if (entry.isPresent()) {
                    entries.add(entry.get());
                } else {
                    damaged++;
                    LOG.warn("Dropping damaged journal line {} of {}", i + 1, file);
                }
            }
            if (damaged > 0) {
                // A torn tail has no newline, so the next append would fuse with it into one
                // undecodable line. Copy the original aside and rewrite the live file from the
                // valid entries.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".damaged-" + clock.millis()));
                AtomicFiles.write(file, render(entries).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Journal(file, writer, clock, entries, damaged);
    }

    /**
     * Every surviving entry, oldest first.
     */
    public List<JournalEntry> entries() {
        return List.copyOf(entries);
    }

    /**
     * Appends one entry. The append is not acknowledged until the bytes are forced to disk, and it
     * fails visibly rather than dropping the entry.
     *
     * @param player who the operation acts for, or {@code null} for server-wide operations
     * @param payloadHash a single non-empty word (no whitespace)
     * @return the entry as appended
     */
    public CompletableFuture<JournalEntry> append(
        JournalKind kind,
        @Nullable PlayerId player,
        int season,
        String payloadHash
    ) {
        if (payloadHash.isEmpty() || payloadHash.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("A payload hash is one non-empty word");
        }
        return writer.submit(() -> {
            JournalEntry entry = new JournalEntry(
                lastSequence + 1,
                clock.instant(),
                kind,
                Optional.ofNullable(player),
                season,
                payloadHash);
            // Appended in place rather than replaced through AtomicFiles.write, which would
            // rewrite the whole history to add one line.
            try (FileChannel channel = FileChannel.open(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
                ByteBuffer buffer = ByteBuffer.wrap((line(entry) + "\n").getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            } catch (IOException e) {
                lastError = e.toString();
                throw e;
            }
            lastError = null;
            lastSequence = entry.sequence();
            entries.add(entry);
            return entry;
        });
    }

    /**
     * Drops entries for which {@code keep} is false, rewriting the file. Atomically replaced, so a
     * crash keeps the old journal.
     */
    public CompletableFuture<Integer> compact(Predicate<JournalEntry> keep) {
        return writer.submit(() -> {
            List<JournalEntry> kept = entries.stream().filter(keep).toList();
            AtomicFiles.write(file, render(kept).getBytes(StandardCharsets.UTF_8));
            entries.retainAll(kept);
            return kept.size();
        });
    }

    /**
     * A snapshot of the journal's state.
     */
    public JournalHealth health() {
        return new JournalHealth(entries.size(), lastSequence, damagedLines, Optional.ofNullable(lastError));
    }

    private static String render(List<JournalEntry> entries) {
        StringBuilder out = new StringBuilder();
        for (JournalEntry entry : entries) {
            out.append(line(entry)).append('\n');
        }
        return out.toString();
    }

    /**
     * One journal line, crc included (no trailing newline).
     */
    static String line(JournalEntry entry) {
        String body = String.join(
            "\t",
            Long.toString(entry.sequence()),
            entry.time().toString(),
            entry.kind().name(),
            entry.player().map(PlayerId::toString).orElse(NO_PLAYER),
            Integer.toString(entry.season()),
            entry.payloadHash());
        return body + "\t" + crc(body);
    }

    /**
     * Parses one line, empty when it is torn, its fields do not decode, or its crc disagrees.
     */
    static Optional<JournalEntry> parse(String line) {
        int split = line.lastIndexOf('\t');
        if (split < 0 || !line.substring(split + 1).equals(crc(line.substring(0, split)))) {
            return Optional.empty();
        }
        String[] fields = line.substring(0, split).split("\t", -1);
        if (fields.length != 6) {
            return Optional.empty();
        }
        try {
            Optional<PlayerId> player = fields[3].equals(NO_PLAYER)
                ? Optional.empty()
                : Optional.of(new PlayerId(UUID.fromString(fields[3])));
            return Optional.of(new JournalEntry(
                Long.parseLong(fields[0]),
                Instant.parse(fields[1]),
                JournalKind.valueOf(fields[2]),
                player,
                Integer.parseInt(fields[4]),
                fields[5]));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            return Optional.empty();
        }
    }

    private static String crc(String body) {
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().toHexDigits((int) crc.getValue());
    }

}
