package com.syletia.seasons.core.config;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Performs an edit of a config file on the writer thread, puts the whole file back if the
 * resulting reload reports an error, and on success both flips the live config and writes one
 * audit line.
 */
public final class ConfigEdits {

    public static final String NONE = "none";

    private static final Logger LOG = SeasonsLog.get();

    private final Platform platform;
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final Consumer<ConfigSnapshot> reloaded;

    public ConfigEdits(Platform platform, ConfigHolder config, ConfigLoader loader,
                       SerialWriter writer, AuditLog audit, Consumer<ConfigSnapshot> reloaded) {
        this.platform = platform;
        this.config = config;
        this.loader = loader;
        this.writer = writer;
        this.audit = audit;
        this.reloaded = reloaded;
    }

    /**
     * What an edit does to the file, run once on the writer thread.
     */
    public interface FileEdit {

        void apply() throws IOException;
    }

    /**
     * What one edit changed, for the audit line.
     */
    public record Change(String target, String before, String after) {
    }

    /**
     * Submit {@code edit} with no extra placeholders for the failure message.
     */
    public void edit(CommandSource source, Change change, Path file, FileEdit edit, String failed,
                     Runnable done) {
        edit(source, change, file, edit, failed, done, new String[0]);
    }

    /**
     * Submit {@code edit} and tell the outcome to the operator.
     *
     * @param source       the operator, told whether it took
     * @param change       what {@code edit} changes, for the audit line
     * @param edit         the rewrite itself, running on the writer thread
     * @param failed       the message key a failed edit is told with; it gets an {@code error}
     *                     placeholder after {@code placeholders}
     * @param done         what runs after the edit takes
     * @param placeholders placeholder names and values for the failure message
     */
    public void edit(CommandSource source, Change change, Path file, FileEdit edit, String failed,
                     Runnable done, String... placeholders) {
        this.writer.submit(() -> writeAndLoad(file, edit))
                .whenComplete((result, failure) -> this.platform.scheduler().runGlobal(() -> {
                    // A failed edit keeps the snapshot already in force.
                    if (failure != null || result.snapshot().isEmpty()) {
                        var reason = failure != null
                                ? reason(failure)
                                : firstProblem(result);
                        LOG.error("A config edit ({}) failed: {}", change.target(), reason, failure);
                        var shown = Arrays.copyOf(placeholders, placeholders.length + 2);
                        shown[placeholders.length] = "error";
                        shown[placeholders.length + 1] = reason;
                        source.reply(this.messages().get(failed, shown));
                        return;
                    }
                    this.config.set(result.snapshot().get());
                    this.reloaded.accept(result.snapshot().get());
                    this.audit.record(this.actor(source), "config", change.target(), "ok",
                            change.before() + " -> " + change.after());
                    done.run();
                }));
    }

    /**
     * Apply the edit and reload, putting the file back if either fails or the reload finds a
     * problem.
     */
    private ConfigLoader.Result writeAndLoad(Path file, FileEdit edit) throws IOException {
        var before = Files.exists(file)
                ? Optional.of(Files.readAllBytes(file))
                : Optional.<byte[]>empty();
        ConfigLoader.Result result;
        try {
            edit.apply();
            result = this.loader.load();
        } catch (IOException | RuntimeException e) {
            putBack(file, before, String.valueOf(e.getMessage()));
            throw e;
        }
        if (result.snapshot().isEmpty()) {
            putBack(file, before, firstProblem(result));
        }
        return result;
    }

    /**
     * Restore the file to what it held before the edit, or remove it if it didn't exist.
     *
     * <p>If that fails too, the thrown exception still carries why the edit failed.
     *
     * @param reason why the edit failed
     */
    private static void putBack(Path file, Optional<byte[]> before, String reason)
            throws IOException {
        try {
            if (before.isEmpty()) {
                Files.deleteIfExists(file);
            } else if (!Files.exists(file)
                    || !Arrays.equals(Files.readAllBytes(file), before.get())) {
                AtomicFiles.write(file, before.get());
            }
        } catch (IOException e) {
            LOG.error("{} couldn't be put back after an edit that didn't take; it still holds it",
                    file, e);
            throw new IOException(reason + "; " + file.getFileName()
                    + " couldn't be put back, so it still holds the edit (" + e.getMessage() + ")", e);
        }
    }

    private static String reason(Throwable failure) {
        // Unwrap the wrappers around the underlying failure.
        var cause = failure;
        while ((cause instanceof CompletionException || cause instanceof UncheckedIOException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return String.valueOf(cause.getMessage());
    }

    private String firstProblem(ConfigLoader.Result result) {
        return result.problems().stream().findFirst()
                .map(problem -> problem.describe(this.messages())).orElse("?");
    }

    /**
     * A place named as an operator can see what they named.
     */
    public static String describe(Position at) {
        return at.blockX() + ", " + at.blockY() + ", " + at.blockZ() + " in " + at.dimension();
    }

    /**
     * Who did the editing, by name; the console's name when no player did.
     */
    public String actor(CommandSource source) {
        return source.player().flatMap(id -> this.platform.players().find(id)).map(PlayerRef::name)
                .orElse(this.messages().text("config.console-name"));
    }

    private Messages messages() {
        return this.config.get().messages();
    }
}
