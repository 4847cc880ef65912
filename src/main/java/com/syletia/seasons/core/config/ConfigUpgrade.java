/*
 * Compares config.yml and messages.yml on disk with the copies bundled in the jar and acts on the
 * difference. look parses both texts as configurate node trees and walks them twice: once for
 * paths the bundle has and the file lacks, and once for the reverse. check only reports these.
 * upgrade feeds the missing paths to YamlUpgrade to get new file text, writes it on the
 * SerialWriter and reloads once. Only a reload that yields a snapshot is swapped into
 * ConfigHolder, audited and reported. preset compares a named preset with the live settings and
 * writes the differences to config.yml through ConfigEdits. Both upgrade and preset take
 * --dry-run, which reports the changes and stops before writing.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.setup.Presets;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * {@code /seasons config check | upgrade | preset} — compares the config files
 * with the bundled ones, fills in what is missing, and applies presets.
 */
public final class ConfigUpgrade {

    /**
     * The only accepted option text after stripping, and the only tab-completion offered for
     * options.
     */
    private static final String DRY_RUN = "--dry-run";
    /** Key that is never filled in from the bundle. */
    private static final String SCHEMA = "schema-version";

    /** Where the bundled files are kept inside the jar. */
    private static final String BUNDLED = "/com/syletia/seasons/core/";

    /** The files the updater reports on. */
    static final List<String> FILES = List.of("config.yml", "messages.yml");

    /** Paths whose children are not compared with the bundle. */
    private static final List<String> FREE_FORM = ConfigLoader.FREE_FORM;

    private final Platform platform;
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final ConfigEdits edits;
    /**
     * The writer that upgrade's reads, writes and reload are submitted to as one task.
     */
    private final SerialWriter writer;
    private final AuditLog audit;
    private final Path backups;
    /** Given the swapped-in config once it is live. */
    private final Consumer<ConfigSnapshot> reloaded;

    public ConfigUpgrade(
            Platform platform,
            ConfigHolder config,
            ConfigLoader loader,
            ConfigEdits edits,
            SerialWriter writer,
            AuditLog audit,
            Path backups,
            Consumer<ConfigSnapshot> reloaded) {
        this.platform = platform;
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.writer = writer;
        this.audit = audit;
        this.backups = backups;
        this.reloaded = reloaded;
    }

    /**
     * upgrade runs bare or with options. preset needs a name before its optional options. Both
     * routes reach the same handlers, which treat options as optional.
     */
    public CommandNode node() {
        return CommandNode.literal("config")
                .permission(ConfigCommands.PERMISSION)
                .then(CommandNode.literal("check")
                        .executes(this::check))
                .then(CommandNode.literal("upgrade")
                        .executes(this::upgrade)
                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                .suggests((ctx, toComplete) -> List.of(DRY_RUN))
                                .executes(this::upgrade)))
                .then(CommandNode.literal("preset")
                        .then(CommandNode.argument("preset", ArgumentType.word())
                                .suggests((ctx, toComplete) -> Presets.NAMES)
                                .executes(this::preset)
                                .then(CommandNode.argument("options", ArgumentType.greedy())
                                        .suggests((ctx, toComplete) -> List.of(DRY_RUN))
                                        .executes(this::preset))))
                .build();
    }

    /**
     * How one file differs from the bundled one.
     *
     * @param missing paths the bundle has that have no value here
     * @param unknown paths here that the bundle does not have
     */
    public record Found(List<List<String>> missing, List<String> unknown) {}

    /** Compares one file with the bundled one. */
    public Found look(String file) throws IOException {
        // directory() is config.yml's folder, so messages.yml is expected beside it.
        Path path = directory().resolve(file);
        if (Files.notExists(path)) {
            // Not written yet — there is nothing to compare.
            return new Found(List.of(), List.of());
        }
        // Both texts go through the same parser; a parse error on either ends the comparison as
        // IOException.
        ConfigurationNode written = node(Files.readString(path, StandardCharsets.UTF_8));
        ConfigurationNode bundled = node(bundled(file));

        List<List<String>> missing = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        // Example: bundle {a: {x: 1, y: 2}, b: 3} against file {a: {x: 1}, c: 4} gives missing
        // [[a, y], [b]] and unknown [c].
        missing(written, bundled, List.of(), missing);
        unknown(written, bundled, List.of(), unknown);
        return new Found(missing, unknown);
    }

    /** Collects the paths the bundle has that {@code written} lacks. */
    private static void missing(
            ConfigurationNode written,
            ConfigurationNode bundled,
            List<String> prefix,
            List<List<String>> out) {
        for (Map.Entry<Object, ? extends ConfigurationNode> e :
                bundled.childrenMap().entrySet()) {
            List<String> path = with(prefix, e.getKey());
            ConfigurationNode mine = written.node(e.getKey());
            // Only the top-level schema-version is skipped. A key with that name deeper down is
            // compared like any other.
            if (path.equals(List.of(SCHEMA))) {
                // Records the version the file was written against; not filled in.
                continue;
            }
            // An absent section is reported once at its own path, not per leaf. A file without a
            // lacks [a], not [a, x] and [a, y].
            if (mine.virtual()) {
                out.add(path);
            } else if (e.getValue().isMap() && mine.isMap()
                    && !FREE_FORM.contains(String.join(".", path))) {
                // Recursion happens only where both sides are maps and the path is not free-form.
                // A scalar on one side with a map on the other is not reported, and nothing below
                // awards or announcements is.
                missing(mine, e.getValue(), path, out);
            }
        }
    }

    /** Collects the paths {@code written} has that the bundle lacks. */
    private static void unknown(
            ConfigurationNode written,
            ConfigurationNode bundled,
            List<String> prefix,
            List<String> out) {
        for (Map.Entry<Object, ? extends ConfigurationNode> e :
                written.childrenMap().entrySet()) {
            List<String> path = with(prefix, e.getKey());
            ConfigurationNode known = bundled.node(e.getKey());
            if (known.virtual()) {
                // Unknown paths are only displayed, so they are joined to dotted text here.
                // missing keeps the key lists that YamlUpgrade.add is given.
                out.add(String.join(".", path));
            } else if (known.isMap() && e.getValue().isMap()
                    && !FREE_FORM.contains(String.join(".", path))) {
                unknown(e.getValue(), known, path, out);
            }
        }
    }

    /**
     * Non-string keys, such as YAML numbers, become their string form.
     */
    private static List<String> with(List<String> prefix, Object key) {
        List<String> path = new ArrayList<>(prefix);
        path.add(String.valueOf(key));
        return path;
    }

    /** How many paths the files lack in total; 0 if one cannot be read. */
    public int lacking() {
        int count = 0;
        for (String file : FILES) {
            try {
                count += look(file).missing().size();
            } catch (IOException e) {
                // One unreadable file makes the whole count 0, dropping what earlier files added.
                return 0;
            }
        }
        return count;
    }

    void check(CommandSource source, Arguments arguments) {
        boolean clean = true;
        for (String file : FILES) {
            Found found;
            try {
                found = look(file);
            } catch (IOException e) {
                // Unlike upgrade, check reports an unreadable file and goes on to the next one.
                source.reply(messages().get("config.unreadable", "file", file));
                clean = false;
                continue;
            }
            for (List<String> path : found.missing()) {
                clean = false;
                source.reply(messages().get("config.lacks",
                        "file", file, "path", String.join(".", path)));
            }
            for (String path : found.unknown()) {
                clean = false;
                source.reply(messages().get("config.not-known",
                        "file", file, "path", path));
            }
        }
        // check-ok appears only when every file was read and had neither missing nor unknown
        // paths.
        source.reply(messages().get(clean ? "config.check-ok" : "config.check-next"));
    }

    void upgrade(CommandSource source, Arguments arguments) {
        // Dry-run is set only by options equal to --dry-run after stripping, so " --dry-run "
        // counts.
        boolean dryRun = arguments.optionalString("options")
                .map(String::strip)
                .filter(given -> DRY_RUN.equals(given))
                .isPresent();
        // Any other non-blank options text is rejected. Blank or absent options mean a real
        // upgrade.
        if (!dryRun && arguments.optionalString("options").filter(o -> !o.isBlank()).isPresent()) {
            source.reply(messages().get("config.upgrade-usage"));
            return;
        }
        // Keeps FILES order, so reports and writes go config.yml before messages.yml.
        Map<String, YamlUpgrade.Result> results = new LinkedHashMap<>();
        for (String file : FILES) {
            try {
                Found found = look(file);
                // A file with nothing missing gets no entry, including one that does not exist, so
                // it is neither reported nor written.
                if (!found.missing().isEmpty()) {
                    results.put(file, YamlUpgrade.add(
                            Files.readString(directory().resolve(file), StandardCharsets.UTF_8),
                            bundled(file), found.missing()));
                }
            } catch (IOException e) {
                source.reply(messages().get("config.unreadable", "file", file));
                // Returns before anything is written, so one unreadable file stops the whole
                // upgrade.
                return;
            }
        }
        if (results.isEmpty()) {
            source.reply(messages().get("config.up-to-date"));
            return;
        }

        // Added paths are reported in both modes, with would-add for a dry run.
        results.forEach((fileName, result) -> {
            result.added().forEach(path -> source.reply(messages().get(
                    dryRun ? "config.would-add" : "config.adds", "file", fileName, "path", path)));
            // What could not be added automatically is left for the admin.
            result.byHand().forEach(line -> source.reply(messages().get(
                    "config.by-hand", "file", fileName, "what", line)));
        });
        if (dryRun) {
            source.reply(messages().get("config.upgrade-dry"));
            return;
        }

        Map<Path, String> texts = new LinkedHashMap<>();
        // File names become paths in the same folder; texts keeps the order of results.
        results.forEach((fileName, result) -> texts.put(directory().resolve(fileName), result.text()));
        // The audit target lists the files written, e.g. config.yml, messages.yml.
        write(source, texts, "config upgrade", String.join(", ", results.keySet()),
                () -> source.reply(messages().get("config.upgraded")));
    }

    void preset(CommandSource source, Arguments arguments) {
        // Unlike upgrade, options text other than --dry-run is not rejected here; it just means a
        // real apply.
        boolean dryRun = arguments.optionalString("options")
                .map(String::strip)
                .filter(given -> DRY_RUN.equals(given))
                .isPresent();
        // The command passes a no-op done. Other callers can chain work after the preset.
        preset(source, arguments.string("preset"), dryRun, () -> {});
    }

    /**
     * Applies a preset after listing what it changes. {@code done} runs when the
     * preset changes nothing or once it has been written.
     */
    public void preset(
            CommandSource source, String name, boolean dryRun, Runnable done) {
        // An empty map is treated as an unknown name.
        Map<String, String> wanted = Presets.settings(name);
        if (wanted.isEmpty()) {
            source.reply(messages().get("config.preset-unknown", "preset", name));
            return;
        }
        // Only what would change
        Map<String, String> now = config.get().settings();
        Map<String, String> changing = new LinkedHashMap<>();
        wanted.forEach((path, value) -> {
            // A path absent from the live settings gives null here, so it always counts as
            // changing and is listed with ? as its before value. Example: wanted {a: 1, b: 2}
            // against live {a: 1, b: 3} leaves only b: 2.
            if (!value.equals(now.get(path))) {
                changing.put(path, value);
            }
        });
        if (changing.isEmpty()) {
            source.reply(messages().get("config.preset-same", "preset", name));
            // done runs here and in the success reply only. An unknown name or a dry run returns
            // without it.
            done.run();
            return;
        }
        changing.forEach((path, value) -> source.reply(messages().get("config.preset-line",
                "path", path, "before", now.getOrDefault(path, "?"), "value", value)));

        if (dryRun) {
            source.reply(messages().get("config.preset-dry", "preset", name));
            return;
        }
        // All changed settings are written in one edit.
        Path file = loader.configFile();
        // The change is recorded with an empty before and the preset name as after, because it
        // covers several paths.
        edits.edit(source, new ConfigEdits.Change("config.yml preset", "", name),
                file,
                () -> {
                    // Reads the file when the write runs, not when the changes were computed, and
                    // applies only the changing paths to that text.
                    String text = Files.exists(file)
                            ? Files.readString(file, StandardCharsets.UTF_8) : "";
                    AtomicFiles.writeKeepingBackups(file,
                            Presets.apply(text, changing).getBytes(StandardCharsets.UTF_8),
                            backups);
                },
                "config.preset-failed",
                () -> {
                    source.reply(messages().get("config.preset-done", "preset", name));
                    done.run();
                });
    }

    /**
     * Writes the files and reloads once. If the reload fails, every file gets its
     * previous bytes back.
     */
    private void write(CommandSource source, Map<Path, String> texts,
            String action, String target, Runnable done) {
        // The reads, writes, reload and any rollback all run inside this one submitted task, in
        // that order.
        writer.submit(() -> {
            // Captured first, so a failed reload can be undone.
            Map<Path, byte[]> before = new LinkedHashMap<>();
            for (Path file : texts.keySet()) {
                // readAllBytes needs each file to exist. upgrade only passes files that look found
                // and read.
                before.put(file, Files.readAllBytes(file));
            }
            // Each text is built again from the file as it is now, so edits queued earlier are kept.
            Map<Path, String> fresh = new LinkedHashMap<>();
            for (Path file : texts.keySet()) {
                String name = file.getFileName().toString();
                String current = Files.readString(file, StandardCharsets.UTF_8);
                List<List<String>> missing = look(name).missing();
                fresh.put(file, missing.isEmpty() ? current
                        : YamlUpgrade.add(current, bundled(name), missing).text());
            }
            for (Map.Entry<Path, String> e : fresh.entrySet()) {
                AtomicFiles.writeKeepingBackups(
                        e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8), backups);
            }
            // One reload covers every file written, so the new snapshot reflects them together.
            ConfigLoader.Result result = loader.load();
            if (result.snapshot().isEmpty()) {
                for (Map.Entry<Path, byte[]> e : before.entrySet()) {
                    // The restore goes through AtomicFiles.write rather than writeKeepingBackups.
                    AtomicFiles.write(e.getKey(), e.getValue());
                }
            }
            // A failed result is still returned, so its first problem can be shown.
            return result;
        }).whenCompleteAsync((result, failure) -> {
            // Runs through the platform's runGlobal, not inside the writer task. failure is
            // checked first because result is null when the task threw.
            if (failure == null && !result.snapshot().isEmpty()) {
                // The holder is set first, which also runs its own listeners; reloaded then gets
                // the same snapshot.
                config.set(result.snapshot().get());
                reloaded.accept(result.snapshot().get());
                audit.record(edits.actor(source), "config", target, "ok", action);
                done.run();
            } else {
                // The error text is the thrown exception's message. Failing that, it is the first
                // load problem described with the current messages, and failing that, ?.
                source.reply(messages().get("config.upgrade-failed", "error",
                        failure != null ? String.valueOf(failure.getMessage())
                                : result.problems().stream().findFirst()
                                        .map(p -> p.describe(messages()))
                                        .orElse("?")));
            }
        }, platform.scheduler()::runGlobal);
    }

    private Path directory() {
        // requireNonNull throws if the config file path has no parent folder.
        return Objects.requireNonNull(loader.configFile().getParent());
    }

    private static ConfigurationNode node(String text) throws IOException {
        // Parses from an in-memory string, so bundled text and file text go through the same
        // loader.
        return YamlConfigurationLoader.builder()
                .source(() -> new BufferedReader(new StringReader(text)))
                .build()
                .load();
    }

    private static String bundled(String file) throws IOException {
        try (InputStream in = ConfigUpgrade.class.getResourceAsStream(
                BUNDLED + file)) {
            // A missing resource fails with NullPointerException whose message is the file name.
            return new String(Objects.requireNonNull(in, file)
                    .readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Messages messages() {
        return config.get().messages();
    }
}
