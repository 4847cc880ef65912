/*
 * Keeps an audit trail as one JSON object per line, in files named by UTC month. It reads the
 * trail back either as the latest matching entries or as backward pages bookmarked by a Cursor.
 * Every file operation is a task submitted to the shared SerialWriter, so callers get futures;
 * only the timestamp, the file choice and the serialized line are computed on the calling thread.
 * Reads open just two month files chosen from a clock or cursor instant, and page also lists the
 * directory to decide whether a further page exists. Lines that fail to parse or lack a field are
 * skipped rather than failing a read.
 */
package com.syletia.seasons.core.audit;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParseException;
import com.syletia.seasons.lib.gson.JsonParser;
import com.syletia.seasons.lib.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/** The append-only audit trail: monthly JSONL files, one entry per line, written
 *  through the shared {@link SerialWriter}. Failed writes are logged, never thrown. */
public final class AuditLog {
    private static final Logger LOG = SeasonsLog.get();
    /**
     * The UTC zone lets the pattern format an Instant directly; the zero-padded year and month are
     * what make hasOlderFiles' plain string comparison order months correctly.
     */
    private static final DateTimeFormatter MONTH =
            DateTimeFormatter.ofPattern("uuuu-MM").withZone(ZoneOffset.UTC);

    public static final String SEASONS = "Seasons";

    private final Path directory;
    private final SerialWriter writer;
    private final Clock clock;

    public AuditLog(Path directory, SerialWriter writer, Clock clock) {
        this.directory = directory;
        this.writer = writer;
        this.clock = clock;
    }

    /** Fire-and-forget: {@link #append} logs its own failures. */
    public void record(String actor, String action, String target, String result, String details) {
        // The returned future is dropped; append already turns any failure into a log line.
        append(actor, action, target, result, details);
    }

    /** One recorded entry. */
    public record Entry(Instant time, String actor, String action,
                        String target, String result, String details) {}

    /** The newest {@code count} entries mentioning {@code player} (actor or target),
     *  in file order, from the current and previous month. */
    public CompletableFuture<List<Entry>> recent(Optional<String> player, int count) {
        // File names come from the clock rather than a directory listing.
        var now = clock.instant();
        // Month arithmetic on the UTC date clamps the day, so the 31st minus one month lands on
        // the last day of the shorter month, still naming the previous month's file.
        var lastMonth = now.atZone(ZoneOffset.UTC).minusMonths(1).toInstant();
        var files = List.of(directory.resolve(MONTH.format(lastMonth) + ".jsonl"),
                directory.resolve(MONTH.format(now) + ".jsonl"));
        // The older month is read first, so found ends in file order with the newest entries last.
        return writer.submit(() -> {
            var found = new ArrayList<Entry>();
            for (var file : files) {
                if (!Files.exists(file)) continue;
                for (var line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    entry(line).filter(e -> player.isEmpty() || e.actor().equalsIgnoreCase(player.get())
                            || e.target().equalsIgnoreCase(player.get())).ifPresent(found::add);
            }
            // Keeps the last count matches: a count of 0 gives an empty list, and a count above
            // the match total returns all of them.
            return List.copyOf(found.subList(Math.max(0, found.size() - count), found.size()));
        });
    }

    /** A browse bookmark: the oldest shown entry's timestamp plus how many entries
     *  at that exact timestamp were already shown. Wire form {@code <instant>~<n>}. */
    public record Cursor(Instant time, int shown) {
        /**
         * Instant.toString gives the ISO form that parse reads back with Instant.parse.
         */
        @Override public String toString() { return time + "~" + shown; }

        public static Optional<Cursor> parse(String text) {
            // Only what follows the final ~ is taken as the count; everything before it must parse
            // as an instant.
            int cut = text.lastIndexOf('~');
            // A missing instant before the separator is malformed too.
            if (cut <= 0) return Optional.empty();
            try {
                int shown = Integer.parseInt(text.substring(cut + 1));
                // A negative count is treated as malformed, like an unparsable one.
                if (shown < 0) return Optional.empty();
                return Optional.of(new Cursor(Instant.parse(text.substring(0, cut)), shown));
            } catch (NumberFormatException | DateTimeParseException e) {
                return Optional.empty();
            }
        }
    }

    /** One browse page plus where the next page starts. */
    public record Page(List<Entry> entries, Optional<Cursor> next) {}

    /**
     * Browse the log backwards: optional kind and player filters, at most
     * {@code count} entries per page, older than the cursor. Reads the cursor's
     * month and the month before it.
     */
    public CompletableFuture<Page> page(Optional<Cursor> before, Optional<String> kind,
                                        Optional<String> player, int count) {
        // Without a cursor the window ends now; with one, both files are picked from the cursor's
        // month, so paging walks back month by month.
        final Instant from = before.map(Cursor::time).orElseGet(clock::instant);
        var monthBefore = from.atZone(ZoneOffset.UTC).minusMonths(1).toInstant();
        var files = List.of(directory.resolve(MONTH.format(monthBefore) + ".jsonl"),
                directory.resolve(MONTH.format(from) + ".jsonl"));
        // A matching entry's action starts with the lowercased kind.
        String wanted = kind.map(k -> k.strip().toLowerCase(java.util.Locale.ROOT)).orElse("");
        return writer.submit(() -> {
            var found = new ArrayList<Entry>();
            for (var file : files) {
                if (!Files.exists(file)) continue;
                for (var line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    entry(line)
                            .filter(e -> e.action().toLowerCase(java.util.Locale.ROOT).startsWith(wanted))
                            .filter(e -> player.isEmpty() || e.actor().equalsIgnoreCase(player.get())
                                    || e.target().equalsIgnoreCase(player.get()))
                            .ifPresent(found::add);
            }
            // Cut at the cursor by timestamp: keep older entries, plus those at the
            // cursor's instant beyond the ones already shown.
            if (before.isPresent()) {
                var c = before.get();
                // Example: five matches at the cursor instant and a cursor count of 2 give keepAt
                // 3, so the first three at that instant in file order stay and the last two,
                // already shown as the newest, drop; entries after the cursor instant are dropped
                // outright.
                long at = found.stream().filter(e -> e.time().equals(c.time())).count();
                long keepAt = Math.max(0, at - c.shown());
                var older = new ArrayList<Entry>();
                long seenAt = 0;
                for (var e : found) {
                    if (e.time().isBefore(c.time())) older.add(e);
                    else if (e.time().equals(c.time())) {
                        if (seenAt++ < keepAt) older.add(e);
                    }
                }
                found = older;
            }
            // Keep the newest count entries.
            int start = Math.max(0, found.size() - count);
            // copyOf detaches the page from found's backing list.
            var page = List.copyOf(found.subList(start, found.size()));
            // The next cursor rides the oldest shown entry: its shown count is the
            // entries at that instant in this page plus those already shown before it.
            Optional<Cursor> next = Optional.empty();
            // Files.list fails on a missing directory, hence the exists check; comparing against
            // monthBefore counts only files older than both months read here.
            boolean olderMonths = Files.exists(directory) && hasOlderFiles(MONTH.format(monthBefore));
            // A next cursor is offered when older matches were cut from this window (start above
            // 0) or when an older month file exists, even if that file holds no match.
            if (!page.isEmpty() && (start > 0 || olderMonths)) {
                var oldest = page.getFirst().time();
                int shown = (int) page.stream().filter(e -> e.time().equals(oldest)).count();
                // Example: after a cursor T~2, a page holding three entries at its oldest instant
                // T yields T~5, which the next call's cut turns into skipping five entries at T.
                int already = before.filter(c -> c.time().equals(oldest)).map(Cursor::shown).orElse(0);
                next = Optional.of(new Cursor(oldest, shown + already));
            } else if (page.isEmpty() && olderMonths) {
                // Nothing left here, but older months hold entries: bookmark the start
                // of the earlier month so the next page reaches them.
                next = Optional.of(new Cursor(monthBefore.atZone(ZoneOffset.UTC)
                        .withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant(), 0));
            }
            return new Page(page, next);
        });
    }

    /** Whether any month file sorts strictly before {@code month}. */
    private boolean hasOlderFiles(String month) throws java.io.IOException {
        try (var files = Files.list(directory)) {
            // Only the name stem is compared, as text, so any .jsonl file whose stem sorts lower
            // counts regardless of its contents.
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".jsonl"))
                    .anyMatch(n -> n.substring(0, n.length() - ".jsonl".length()).compareTo(month) < 0);
        }
    }

    private static final java.util.List<String> FIELDS = java.util.List.of(
            "time", "actor", "action", "target", "result", "details");

    /** One stored line to an entry, or empty for an unparsable line. Every field
     *  is checked before extraction, so a corrupt line is dropped whole. */
    private static Optional<Entry> entry(String line) {
        try {
            // A line that parses to anything but an object, or whose field is missing, null or
            // nested, yields empty before any field is read.
            if (!(JsonParser.parseString(line) instanceof JsonObject json)
                    || !FIELDS.stream().allMatch(k -> json.get(k) instanceof JsonPrimitive))
                return Optional.empty();
            // A time that is not an ISO instant throws DateTimeParseException, caught below, so
            // the line is skipped.
            return Optional.of(new Entry(
                    Instant.parse(json.get("time").getAsString()),
                    json.get("actor").getAsString(),
                    json.get("action").getAsString(),
                    json.get("target").getAsString(),
                    json.get("result").getAsString(),
                    json.get("details").getAsString()));
        } catch (JsonParseException | java.time.format.DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /** Append one entry to the current month's file. The returned future always
     *  completes normally; failures are logged. */
    public CompletableFuture<Void> append(String actor, String action, String target,
                                          String result, String details) {
        // The timestamp is taken on the calling thread when append is called, not when the task
        // writes.
        Instant time = clock.instant();
        // JsonObject escapes the fields, so every entry stays on one line.
        var entry = new JsonObject();
        entry.addProperty("time", time.toString());
        entry.addProperty("actor", actor);
        entry.addProperty("action", action);
        entry.addProperty("target", target);
        entry.addProperty("result", result);
        entry.addProperty("details", details);
        // The JsonObject's string form is its compact one-line serialization; the newline ends the
        // record for readAllLines.
        String line = entry + "\n";
        // The month is fixed when the entry is created.
        var file = directory.resolve(MONTH.format(time) + ".jsonl");
        return writer.submit(() -> {
            // Creating the directory inside every write task lets an append succeed when the
            // directory does not exist yet.
            Files.createDirectories(directory);
            // CREATE starts a month file on its first entry, and APPEND puts each write at the end
            // of the file.
            try (var channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                var buffer = ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) channel.write(buffer);
                // A channel write may be partial, hence the loop above; force(true) then pushes
                // the data and file metadata to storage before the task reports success.
                channel.force(true);
            }
            // The Boolean only gives the task a value; thenApply discards it to fit the Void
            // signature.
            return Boolean.TRUE;
        }).thenApply(done -> (Void) null).exceptionally(failure -> {
            // Returning null completes the future normally after logging, so callers never see the
            // failure; the trailing throwable argument lets SLF4J log its stack trace.
            LOG.error("Can't write the audit log: {} {} {}", action, target, details, failure);
            return null;
        });
    }
}
