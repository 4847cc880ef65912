/*
 * Runs the stamp command, which copies a saved template into new cells of a gallery, and finishes
 * stamps that were cut short. The command checks its options, the gallery, the template, whether a
 * stamp is already running, and region fit, then loads the chunks and checks that every target
 * block is air before calling start. start saves the template bytes and the plan under an id,
 * appends STAMP_STARTED to the journal, places each copy in turn on the server thread, then finish
 * records the cells, appends STAMP_DONE, deletes the saved files and writes an audit entry. The
 * busy flag and the gallery's hold in HallService are the shared state; recover replays the same
 * place and finish steps from the saved files.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.TemplateScan;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.setup.BlockLog;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalEntry;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * {@code /hof stamp} — copies a template into one or more new cells of a gallery.
 *
 * <p>The template and the plan are saved and the stamp is journalled before anything is placed,
 * so a stamp that stops midway is finished from those files at the next start.</p>
 */
public final class Stamper {
    private static final Logger LOG = SeasonsLog.get();

    /**
     * Splits the options text on runs of whitespace.
     */
    private static final Pattern WORDS = Pattern.compile("\\s+");
    /**
     * Pause between copies, scheduled with runGlobalLater so the next copy is placed in a later
     * task, not in the same one.
     */
    private static final Duration BETWEEN_COPIES = Duration.ofMillis(50);
    /**
     * Block type the copy's marker blocks are set to once the copy is placed.
     */
    private static final String AIR = "minecraft:air";
    private static final String ROTATE = "--rotate";
    private static final String STEP = "--step";

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final TemplateLibrary library;
    private final Journal journal;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final CrashPoints crash;
    /**
     * Each stamp keeps <id>.nbt (template bytes) and <id>.plan (the plan text) here, and recovery
     * reads them back by the journalled id.
     */
    private final Path stamps;

    /**
     * Current season, journalled with the stamp; an empty value is recorded as 0.
     */
    private final Supplier<OptionalInt> season;
    /**
     * Hands tasks to the platform's global scheduler; continuations that touch busy, the gallery
     * holds or the world are routed through it.
     */
    private final Executor serverThread;
    private final Clock clock;
    /**
     * Suffix that keeps two stamp ids started in the same millisecond apart.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /** True while a stamp is being placed or recovered. */
    private boolean busy;
    /**
     * Starts as BlockLog.NONE until bindBlocks is called; placeFrom reads the field for each copy,
     * so a new binding applies from the next copy on.
     */
    private BlockLog blockLog = BlockLog.NONE;

    /** @param stamps the directory the in-flight template and plan are kept in, until it is known they are no longer needed */
    public Stamper(Platform platform, ConfigHolder config, HallService hall, TemplateLibrary library,
            Journal journal, SerialWriter writer, AuditLog audit, CrashPoints crash, Path stamps,
            Supplier<OptionalInt> season, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.library = library;
        this.journal = journal;
        this.writer = writer;
        this.audit = audit;
        this.crash = crash;
        this.stamps = stamps;
        this.season = season;
        this.serverThread = platform.scheduler()::runGlobal;
        this.clock = clock;
    }

    /** Binds the log of the blocks replaced by stamps. */
    public void bindBlocks(BlockLog next) {
        blockLog = next;
    }

    /** {@code /hof stamp <gallery> <template> <count> [options]} from {@code source}. */
    public void stamp(CommandSource source, Arguments arguments) {
        // Only a player can stamp, because the copies are placed relative to that player's
        // position.
        var messages = messages();
        if (source.player().isEmpty()) {
            source.reply(messages.get("hof.stamp.player-only"));
            return;
        }
        var player = source.player().get();

        // Everything is checked before the world is touched, so a refused command costs nothing.
        var options = options(source, arguments.optionalString("options"));
        if (options.isEmpty()) {
            return;
        }

        var galleryId = arguments.string("gallery");
        var gallery = hall.gallery(galleryId);
        if (gallery.isEmpty()) {
            source.reply(messages.get("hof.no-gallery", "gallery", galleryId));
            return;
        }

        var name = arguments.string("template");
        // The template is read and scanned here and checked against the gallery's kind; an empty
        // result means a refusal was already sent.
        var template = template(source, name, gallery.get().kind());
        if (template.isEmpty()) {
            return;
        }

        // One stamp at a time across all galleries: busy covers both a live stamp and a recovery
        // in progress.
        if (busy) {
            source.reply(messages.get("hof.stamp.busy"));
            return;
        }
        // A gallery still held, for example by a journalled stamp that failed, refuses new stamps
        // until its hold is released.
        if (hall.heldForStamp(gallery.get().id())) {
            source.reply(messages.get("hof.stamp.held", "gallery", gallery.get().id()));
            return;
        }

        var count = arguments.integer("count");
        // Cell ids are chosen before placement; for a gallery with cells c1 and c3 and a count of
        // 2 they are c2 and c4.
        var ids = nextIds(gallery.get(), count);
        var at = platform.players().position(player);
        // An explicit --step wins; otherwise the plan derives a step from the template's scan and
        // the rotation.
        var step = options.get().step().orElseGet(
                () -> StampPlan.defaultStep(template.get().scan(), options.get().rotation()));
        // The plan starts at the player's block position and dimension; the actor is the player's
        // name, or the id's string form when no player reference is found.
        var plan = new StampPlan(gallery.get().id(), name, template.get().source(), at.dimension(),
                at.blockX(), at.blockY(), at.blockZ(), options.get().rotation(), step[0], step[1],
                step[2], ids, platform.players().find(player).map(PlayerRef::name)
                        .orElse(player.toString()));
        // The concrete copies (origin, bounds, blocks to set, markers, anchors) for each new cell
        // id.
        var copies = plan.copies(template.get());

        // Region checks only see where cells and galleries are drawn; the blocks themselves are
        // checked once the chunks are loaded.
        if (!fits(source, gallery.get(), copies)) {
            return;
        }

        // busy and the hold are set before the asynchronous chunk load, so a second command issued
        // meanwhile is refused.
        busy = true;
        hall.holdForStamp(gallery.get().id());
        // The air check runs on the server thread after every chunk is loaded, since it reads
        // block types from the world.
        loadChunks(copies).thenRunAsync(() -> {
            // Every block a copy would set has to be air, or the stamp is refused.
            if (overAir(source, copies)) {
                start(source, player, plan, template.get(), copies);
            } else {
                busy = false;
                hall.releaseStamp(gallery.get().id());
            }
        }, serverThread).exceptionally(failure -> {
            // exceptionally may run on whichever thread completed the future, so the reset and the
            // reply are handed back to the server thread.
            serverThread.execute(() -> {
                busy = false;
                hall.releaseStamp(gallery.get().id());
                LOG.error("A stamp couldn't load its chunks", failure);
                source.reply(messages().get("hof.stamp.failed", "error", String.valueOf(failure)));
            });
            return null;
        });
    }

    /**
     * Refuses in four ways: the library can't read the name, the name is unknown (the reply lists
     * the known names), the platform can't scan the bytes, or the template has a problem for this
     * gallery kind.
     */
    private Optional<Template> template(CommandSource source, String name, Gallery.Kind kind) {
        var messages = messages();
        Optional<TemplateLibrary.Found> found;
        try {
            // A failing library read is logged as well as reported, unlike a scan failure below,
            // which only replies.
            found = library.find(name);
        } catch (RuntimeException e) {
            LOG.error("Can't read template {}", name, e);
            source.reply(messages.get("hof.stamp.refused", "template", name,
                    "reason", messages.text("hof.stamp.reasons.damaged", "error",
                            String.valueOf(e.getMessage()))));
            return Optional.empty();
        }
        if (found.isEmpty()) {
            source.reply(messages.get("hof.stamp.unknown", "template", name,
                    "templates", String.join(", ", library.names())));
            return Optional.empty();
        }

        TemplateScan scan;
        try {
            scan = platform.templates().scan(found.get().data());
        } catch (RuntimeException e) {
            source.reply(messages.get("hof.stamp.refused", "template", name,
                    "reason", messages.text("hof.stamp.reasons.damaged", "error",
                            String.valueOf(e.getMessage()))));
            return Optional.empty();
        }
        var template = new Template(name, found.get().source(), found.get().data(), scan);
        var problem = template.problem(kind, messages);
        if (problem.isPresent()) {
            source.reply(messages.get("hof.stamp.refused", "template", name, "reason", problem.get()));
            return Optional.empty();
        }
        return Optional.of(template);
    }

    /**
     * Reads --rotate <degrees> and --step <x> <y> <z> in any order; a repeated flag overwrites the
     * earlier value. For "--rotate 90 --step 10 0 0" the result is rotation 90 and step [10, 0,
     * 0], and with no text it is rotation 0 and no step.
     */
    private Optional<Options> options(CommandSource source, Optional<String> text) {
        var messages = messages();
        // An unknown word is refused by name rather than quietly ignored.
        var words = WORDS.splitAsStream(text.orElse("").trim())
                .filter(word -> !word.isEmpty())
                .toArray(String[]::new);

        var rotation = 0;
        var step = Optional.<int[]>empty();
        for (var i = 0; i < words.length; i++) {
            switch (words[i]) {
                case ROTATE -> {
                    // A --rotate at the end of the words has no value and is refused like a bad
                    // one.
                    var degrees = i + 1 < words.length ? parse(words[i + 1]) : OptionalInt.empty();
                    // Only quarter turns are accepted; 45 or -90 is refused.
                    if (degrees.isEmpty() || !List.of(0, 90, 180, 270).contains(degrees.getAsInt())) {
                        source.reply(messages.get("hof.stamp.bad-rotate"));
                        return Optional.empty();
                    }
                    rotation = degrees.getAsInt();
                    // Skips the degrees word so it isn't read as a flag.
                    i++;
                }
                case STEP -> {
                    // Needs three more words: for ["--step", "1", "2"], i is 0 and 0 + 3 >= 3, so
                    // it is refused.
                    if (i + 3 >= words.length) {
                        source.reply(messages.get("hof.stamp.bad-step"));
                        return Optional.empty();
                    }
                    var values = new int[3];
                    for (var axis = 0; axis < 3; axis++) {
                        var value = parse(words[i + 1 + axis]);
                        if (value.isEmpty()) {
                            source.reply(messages.get("hof.stamp.bad-step"));
                            return Optional.empty();
                        }
                        values[axis] = value.getAsInt();
                    }
                    step = Optional.of(values);
                    // Together with the loop's own i++, moves past the flag and its three values.
                    i += 3;
                }
                default -> {
                    source.reply(messages.get("hof.stamp.unknown-flag", "flag", words[i]));
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new Options(rotation, step));
    }

    /**
     * Signed decimal integers only; a word out of int range also gives an empty result.
     */
    private static OptionalInt parse(String word) {
        try {
            return OptionalInt.of(Integer.parseInt(word));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    /** The first {@code count} free cell ids c1, c2, …, filling any gaps among the ids in use. */
    private static List<String> nextIds(Gallery gallery, int count) {
        var taken = new HashSet<String>();
        for (var cell : gallery.cells()) {
            taken.add(cell.id());
        }
        var ids = new ArrayList<String>();
        // Numbering starts at 1, and ids in use that aren't of the form c<n> never block a number.
        var n = 1;
        while (ids.size() < count) {
            if (!taken.contains("c" + n)) {
                ids.add("c" + n);
            }
            n++;
        }
        return ids;
    }

    /**
     * Checks copies in order and stops at the first failure, naming the copy by its 1-based
     * position: it must lie inside the gallery, miss every existing cell, miss every earlier copy
     * and miss every other gallery. It then checks the gallery rules with all copies added.
     */
    private boolean fits(CommandSource source, Gallery gallery, List<StampPlan.Copy> copies) {
        var messages = messages();
        for (var i = 0; i < copies.size(); i++) {
            var copy = copies.get(i);
            var number = Integer.toString(i + 1);
            // A gallery with no bounds refuses every copy.
            if (gallery.bounds().isEmpty() || !gallery.bounds().get().contains(copy.bounds())) {
                source.reply(messages.get("hof.stamp.outside", "copy", number, "gallery", gallery.id()));
                return false;
            }
            for (var cell : gallery.cells()) {
                if (cell.bounds().map(b -> b.overlaps(copy.bounds())).orElse(false)) {
                    source.reply(messages.get("hof.stamp.overlaps", "copy", number,
                            "cell", gallery.id() + ":" + cell.id()));
                    return false;
                }
            }
            // Only earlier copies are compared, so each pair is checked once.
            for (var j = 0; j < i; j++) {
                if (copies.get(j).bounds().overlaps(copy.bounds())) {
                    source.reply(messages.get("hof.stamp.overlaps", "copy", number,
                            "cell", gallery.id() + ":" + copies.get(j).cell()));
                    return false;
                }
            }
            for (var other : hall.galleries()) {
                if (!other.id().equals(gallery.id())
                        && other.bounds().map(b -> b.overlaps(copy.bounds())).orElse(false)) {
                    source.reply(messages.get("hof.stamp.other-gallery", "copy", number, "other", other.id()));
                    return false;
                }
            }
        }

        // The stamp is refused when the gallery with all its new cells breaks a gallery rule.
        // Problems the gallery already had are not this stamp's to fix.
        var next = withCopies(gallery, copies);
        // Problems are compared by path plus message text, so a problem that already existed
        // matches its repeat after the copies are added.
        var before = new HashSet<String>();
        var others = new ArrayList<Gallery>();
        for (var g : hall.galleries()) {
            if (!g.id().equals(gallery.id())) {
                others.add(g);
            }
        }
        // The baseline is taken over all galleries as they are now, including this one without its
        // new cells.
        for (var problem : GalleryRules.check(hall.galleries())) {
            before.add(problem.path() + problem.message());
        }
        // The list holds every other gallery plus this gallery with its new cells.
        others.add(next);
        for (var problem : GalleryRules.check(others)) {
            // Only new problems reported against this gallery refuse the stamp; problems listed
            // under other galleries are not looked at here.
            if (problem.gallery().equals(gallery.id())
                    && !before.contains(problem.path() + problem.message())) {
                source.reply(messages.get("hof.stamp.broken", "copy", "1",
                        "problem", problem.path() + " " + problem.message()));
                return false;
            }
        }
        return true;
    }

    /**
     * The gallery with a new cell, bounds and anchors, for every copy whose cell id it doesn't
     * have yet.
     */
    private static Gallery withCopies(Gallery gallery, List<StampPlan.Copy> copies) {
        // Copies whose cell id already exists are skipped, so finish can add only the missing
        // cells if it runs again on a gallery that got some of them.
        var next = gallery;
        for (var copy : copies) {
            if (next.cell(copy.cell()).isEmpty()) {
                next = next.withCell(Cell.create(copy.cell()).withBounds(copy.bounds())
                        .withAnchors(copy.anchors()));
            }
        }
        return next;
    }

    /** Loads every chunk the copies touch, each once. */
    private CompletableFuture<Void> loadChunks(List<StampPlan.Copy> copies) {
        // Chunk coordinates are the block coordinates shifted right by 4, which rounds toward
        // negative infinity: bounds from x 10 to 40 cover chunks 0 to 2, and x -1 falls in chunk
        // -1.
        var seen = new LinkedHashSet<String>();
        var loads = new ArrayList<CompletableFuture<Void>>();
        for (var copy : copies) {
            var b = copy.bounds();
            for (var cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++) {
                for (var cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
                    if (seen.add(cx + "," + cz)) {
                        // Each chunk is loaded once, through a position at its corner block at the
                        // copy's lowest y.
                        loads.add(platform.world().loadChunk(
                                Position.of(b.dimension(), cx * 16, b.minY(), cz * 16)));
                    }
                }
            }
        }
        // Completes when every load completes, and fails if any load fails.
        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new));
    }

    /** Whether every block a copy would set is air, refusing with the first block that is not. */
    private boolean overAir(CommandSource source, List<StampPlan.Copy> copies) {
        // Reads the world, so it must run after loadChunks and on the server thread.
        for (var i = 0; i < copies.size(); i++) {
            for (var at : copies.get(i).sets()) {
                var type = platform.world().block(at).type();
                if (!Template.isAir(type)) {
                    source.reply(messages().get("hof.stamp.not-air",
                            "copy", Integer.toString(i + 1), "block", type,
                            "x", Integer.toString(at.blockX()),
                            "y", Integer.toString(at.blockY()),
                            "z", Integer.toString(at.blockZ())));
                    return false;
                }
            }
        }
        return true;
    }

    /** Saves the template and plan through the writer, journals the stamp, then places and finishes it. */
    private void start(CommandSource source, PlayerId player, StampPlan plan, Template template,
            List<StampPlan.Copy> copies) {
        // Base-36 milliseconds plus the counter, e.g. a clock at 36 ms and the first stamp give
        // "10-1"; this id names the saved files and is the journal payload.
        var id = Long.toString(clock.millis(), 36) + "-" + counter.incrementAndGet();
        var playing = season.get().orElse(0);
        // Set once both files are saved, just before the journal append; from then on a failure
        // keeps the gallery held for recovery, including a failure of the append itself.
        var journalled = new AtomicBoolean();

        // Both files are written through the serial writer before the journal records anything, so
        // a journalled stamp always has its files on disk.
        writer.submit(() -> {
            AtomicFiles.write(stamps.resolve(id + ".nbt"), template.data());
            AtomicFiles.write(stamps.resolve(id + ".plan"), plan.write().getBytes(StandardCharsets.UTF_8));
            return true;
        }).thenCompose(saved -> {
            journalled.set(true);
            return journal.append(JournalKind.STAMP_STARTED, player, playing, id);
        }).thenComposeAsync(started -> {
            crash.reached(CrashPoint.STAMP_STARTED, player);
            return place(id, plan, template, copies, player);
        }, serverThread).thenCompose(placed -> finish(id, plan, copies, player, playing, "done"))
                .whenCompleteAsync((done, failure) -> {
                    busy = false;
                    // A failure before journalling leaves nothing for recovery, so the hold is
                    // released as for success.
                    if (failure == null || !journalled.get()) {
                        // A journalled stamp that failed keeps its hold; it is finished at the
                        // next start.
                        hall.releaseStamp(plan.gallery());
                    }
                    if (failure != null) {
                        LOG.error("Stamp {} stopped; it finishes at the next start", id, failure);
                        source.reply(messages().get("hof.stamp.failed",
                                "error", String.valueOf(failure.getMessage())));
                        return;
                    }
                    // One copy picks the singular message key and more copies the plural one.
                    source.reply(messages().get(
                            copies.size() == 1 ? "hof.stamp.done" : "hof.stamp.done-many",
                            "count", Integer.toString(copies.size()), "template", plan.template(),
                            "source", messages().text(plan.source().message()),
                            "gallery", plan.gallery(), "cells", String.join(", ", plan.cells())));
                }, serverThread);
    }

    /**
     * Places every copy, one after another with {@link #BETWEEN_COPIES} between them, clearing each
     * copy's marker blocks to air once it is placed, then saves the dimension.
     */
    private CompletableFuture<Void> place(String id, StampPlan plan, Template template,
            List<StampPlan.Copy> copies, @Nullable PlayerId player) {
        // Completed by placeFrom after the last copy, or failed by the first error.
        var done = new CompletableFuture<Void>();
        var data = template.data();
        // Loads the chunks itself because recovery calls place without the chunk load in stamp.
        loadChunks(copies).thenRunAsync(
                () -> placeFrom(id, 0, plan, data, copies, player, done), serverThread)
                .exceptionally(failure -> {
                    done.completeExceptionally(failure);
                    return null;
                });
        return done;
    }

    /**
     * Places copies[index], then schedules itself with index + 1 after the pause; each placement
     * is labelled <id>/<index>.
     */
    private void placeFrom(String id, int index, StampPlan plan, byte[] data,
            List<StampPlan.Copy> copies, @Nullable PlayerId player, CompletableFuture<Void> done) {
        try {
            // After the last copy the dimension is saved; with no copies this happens at once.
            if (index == copies.size()) {
                platform.imports().saveWorld(plan.dimension());
                if (player != null) {
                    // Recovery places with no player, so it reaches no crash point.
                    crash.reached(CrashPoint.STAMP_PLACED, player);
                }
                done.complete(null);
                return;
            }
            var copy = copies.get(index);
            // the block log sees the copy's blocks before and after it is placed
            var before = blockLog.before(copy.bounds());
            platform.templates().place(data, copy.origin(), plan.rotation(),
                    copy.bounds().min(), copy.bounds().max(), id + "/" + index)
                    .thenRun(() -> {
                        // Markers are cleared only after the template is placed, since placing
                        // writes them.
                        platform.world().setBlocks(copy.markers(), AIR);
                        blockLog.after(before);
                        // Scheduling the next copy, rather than calling it directly, keeps each
                        // copy in its own server task.
                        platform.scheduler().runGlobalLater(BETWEEN_COPIES,
                                () -> placeFrom(id, index + 1, plan, data, copies, player, done));
                    })
                    .exceptionally(failure -> {
                        done.completeExceptionally(failure);
                        return null;
                    });
        } catch (RuntimeException e) {
            // Catches errors thrown before an asynchronous placement starts, so done is always
            // completed.
            done.completeExceptionally(e);
        }
    }

    /**
     * Record the cells on the live gallery, close the journal entry and clear the working files.
     *
     * <p>The cells are written onto the gallery that is loaded now, not one read at the start, so
     * changes made to it while the copies were placed are kept.</p>
     */
    private CompletableFuture<Void> finish(String id, StampPlan plan, List<StampPlan.Copy> copies,
            @Nullable PlayerId player, int playing, String result) {
        // The live gallery is read on the server thread, and a gallery deleted while the copies
        // were placed fails the stamp.
        return CompletableFuture.supplyAsync(() -> {
            var gallery = hall.gallery(plan.gallery()).orElseThrow(
                    () -> new IllegalStateException("gallery " + plan.gallery() + " is gone"));
            return withCopies(gallery, copies);
        }, serverThread).thenCompose(hall::save)
                .thenCompose(saved -> journal.append(JournalKind.STAMP_DONE, player, playing, id))
                .thenCompose(closed -> writer.submit(() -> {
                    Files.deleteIfExists(stamps.resolve(id + ".nbt"));
                    Files.deleteIfExists(stamps.resolve(id + ".plan"));
                    return true;
                }))
                .thenRun(() -> audit.record(plan.actor(), "stamp", plan.gallery(), result,
                        copies.size() + " × " + plan.template()
                                + " (" + plan.source().name().toLowerCase(Locale.ROOT) + ")"
                                + " as " + String.join(", ", plan.cells())
                                + " from " + plan.originX() + ", " + plan.originY() + ", " + plan.originZ()
                                + " turned " + plan.rotation()));
    }

    /** The handler recovery uses to finish unfinished stamps. */
    public RecoveryHandler recovery() {
        return this::recover;
    }

    /**
     * Finish a stamp the journal shows started but not done.
     *
     * <p>Everything needed to redo it was written to disk before the journal recorded anything, so
     * it is read back from there. The placement is redone whole.</p>
     */
    private CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        // The first journal step carries the stamp id that start appended as the payload.
        var id = operation.steps().getFirst().payloadHash();
        // A stamp journalled without a player is replayed with null, which also skips the
        // STAMP_PLACED crash point in placeFrom.
        var player = operation.player().orElse(null);

        StampPlan plan;
        byte[] data;
        try {
            // Missing or unreadable files give a failed outcome without setting busy or taking a
            // hold.
            plan = StampPlan.read(Files.readString(stamps.resolve(id + ".plan"), StandardCharsets.UTF_8));
            data = Files.readAllBytes(stamps.resolve(id + ".nbt"));
        } catch (IOException | IllegalArgumentException e) {
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("stamp " + id + "'s saved plan can't be read: " + e.getMessage()));
        }
        if (hall.gallery(plan.gallery()).isEmpty()) {
            // Its cells would have nowhere to go.
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("stamp " + id + "'s gallery " + plan.gallery() + " is gone"));
        }
        Template template;
        try {
            // The template is rebuilt from the saved bytes, not looked up in the library, so it
            // matches what was first stamped.
            template = new Template(plan.template(), plan.source(), data, platform.templates().scan(data));
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("stamp " + id + "'s template can't be read: " + e.getMessage()));
        }
        var copies = plan.copies(template);
        // The hold may already be in place from the stamp that failed; it is taken again before
        // placing.
        busy = true;
        hall.holdForStamp(plan.gallery());

        // Placement gets no player; finish gets the journalled one and the journalled season.
        return place(id, plan, template, copies, null)
                .thenCompose(placed -> finish(id, plan, copies, player, operation.season(), "recovered"))
                .handle((done, failure) -> {
                    // The reset goes to the server thread; on failure the hold is kept, so the
                    // gallery stays locked.
                    serverThread.execute(() -> {
                        busy = false;
                        if (failure == null) {
                            hall.releaseStamp(plan.gallery());
                        }
                    });
                    if (failure != null) {
                        LOG.error("Couldn't finish stamp {}", id, failure);
                        return RecoveryOutcome.failed(String.valueOf(failure.getMessage()));
                    }
                    LOG.info("Finished stamp {} of {} into {}", id, plan.template(), plan.gallery());
                    return RecoveryOutcome.finished();
                });
    }

    /**
     * Read from the config on every call, so replies follow the currently loaded messages.
     */
    private Messages messages() {
        return config.get().messages();
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) and an optional x, y, z step.
     */
    private record Options(int rotation, Optional<int[]> step) {
    }
}
