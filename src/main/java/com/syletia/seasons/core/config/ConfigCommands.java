/*
 * Serves the config get and set subcommands against the flat path → value map in the live
 * snapshot's settings. Both first refuse credential-looking paths. They then tell a leaf, which is
 * an exact key, from a section, which is the keys under path + "."; get lists a section's leaves,
 * while set refuses it. A set turns the value into stored form with YamlEdits, skips changes that
 * alter nothing, and hands ConfigEdits a callback that edits config.yml text and writes it with
 * backups, plus a success reply. Every message lookup reads the live snapshot, so replies use the
 * messages in effect when they are sent.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.store.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@code /seasons config get} and {@code /seasons config set} — read or change a
 * single value of {@code config.yml} from the game.
 *
 * <p>Changes go through {@link ConfigEdits}, which writes the file and reports the
 * change as {@code <field>} {@code <old>} {@code →} {@code <new>}. Paths that look
 * like credentials are neither shown nor changed.
 */
public final class ConfigCommands {

    /** Permission needed for the config commands. */
    public static final String PERMISSION = "seasons.admin.config";

    /** Words that mean "this value is a credential". */
    private static final List<String> SECRET_WORDS =
            List.of("webhook", "secret", "token", "password", "seed");

    /**
     * Read on every call and never cached, so each command sees the snapshot swapped in by the
     * latest reload.
     */
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final ConfigEdits edits;
    /**
     * Directory given to AtomicFiles for the copies kept when config.yml is overwritten.
     */
    private final Path backups;

    public ConfigCommands(
            ConfigHolder config, ConfigLoader loader, ConfigEdits edits, Path backups) {
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.backups = backups;
    }

    /**
     * Builds config get <path> and config set <path> <value>. The permission sits on the config
     * literal, above both branches. value is greedy, so it may contain spaces.
     */
    public CommandNode node() {
        return CommandNode.literal("config")
                .permission(PERMISSION)
                .then(CommandNode.literal("get")
                        .then(CommandNode.argument("path", ArgumentType.word())
                                .executes(this::get)))
                .then(CommandNode.literal("set")
                        .then(CommandNode.argument("path", ArgumentType.word())
                                .then(CommandNode.argument("value", ArgumentType.greedy())
                                        .executes(this::set))))
                .build();
    }

    void get(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String path = arguments.string("path");
        // Checked before any lookup, so a credential path gets the same reply whether or not it
        // exists.
        if (secret(path)) {
            source.reply(messages.get("config.secret"));
            return;
        }
        Map<String, String> settings = config.get().settings();
        // Leaf keys are full dotted paths, so only an exact match is a value.
        String value = settings.get(path);
        if (value != null) {
            source.reply(messages.get("config.value", "path", path, "value", value));
            return;
        }
        // A section, not a leaf — list its values instead of saying "unknown".
        List<String> section = section(settings, path);
        // Example: with keys timer.length and timer.warn, get timer finds both and replies with
        // the section line plus one value line each. get tim finds none, because matching needs
        // the trailing dot.
        if (section.isEmpty()) {
            source.reply(messages.get("config.unknown", "path", path));
            return;
        }
        source.reply(messages.get("config.section", "path", path));
        section.stream().filter(key -> !secret(key)).forEach(key -> source.reply(messages.get("config.value",
                "path", key, "value", settings.getOrDefault(key, ""))));
    }

    public void set(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String path = arguments.string("path");
        if (secret(path)) {
            source.reply(messages.get("config.secret"));
            return;
        }
        Map<String, String> settings = config.get().settings();
        // The section test comes before the leaf test. A path such as timer that only prefixes
        // other keys is refused, with its first child given as an example.
        List<String> section = section(settings, path);
        if (!section.isEmpty()) {
            source.reply(messages.get("config.is-section",
                    "path", path, "example", section.getFirst()));
            return;
        }
        String before = settings.get(path);
        // Only existing leaves can be set; no new key is created here.
        if (before == null) {
            source.reply(messages.get("config.unknown", "path", path));
            return;
        }
        // A value that cannot be written is refused before anything is previewed.
        String value;
        try {
            // YamlEdits.value turns the stripped argument into the text that is both compared with
            // settings and written to the file.
            value = YamlEdits.value(arguments.string("value").strip());
        } catch (YamlEdits.Refused e) {
            // String.valueOf turns a null exception message into the text null instead of failing.
            source.reply(messages.get("config.not-set", "path", path, "error", String.valueOf(e.getMessage())));
            return;
        }
        // Equal text means a write would change nothing, so ConfigEdits is never called.
        if (value.equals(before)) {
            source.reply(messages.get("config.already", "path", path, "value", value));
            return;
        }

        Path file = loader.configFile();
        // ConfigEdits gets the change as config.yml <path>, old, new; the write callback; the key
        // for a failed write; and the success reply. The dotted path is split into keys for
        // YamlEdits, e.g. timer.length → [timer, length]. The reply calls messages() again, so it
        // reads the snapshot current when it is sent.
        edits.edit(source,
                new ConfigEdits.Change("config.yml " + path, before, value),
                file,
                () -> write(file, List.of(path.split("\\.")), value),
                "config.not-set",
                () -> source.reply(messages().get("config.set",
                        "path", path, "value", value, "before", before)),
                new String[]{"path", path});
    }

    /**
     * Sets one value in the file, keeping backups. A missing file is edited as if
     * it were empty.
     */
    private void write(Path file, List<String> path, String value) throws IOException {
        String text = Files.exists(file)
                ? Files.readString(file, StandardCharsets.UTF_8) : "";
        String edited;
        try {
            edited = YamlEdits.set(text, path, value);
        } catch (YamlEdits.Unreadable e) {
            // A parse failure becomes an IOException whose message is a ConfigProblem description.
            // The column is raised to at least 1, so a reported 0 shows as column 1.
            throw new IOException(ConfigProblem.at(
                    "config.yml", e.line(), Math.max(1, e.column()), String.valueOf(e.getMessage()))
                    .describe(messages()), e);
        } catch (YamlEdits.Refused e) {
            throw new IOException("config.yml: " + e.getMessage(), e);
        }
        // Reached only after YamlEdits succeeded, so a refused or unreadable edit leaves the file
        // untouched.
        AtomicFiles.writeKeepingBackups(
                file, edited.getBytes(StandardCharsets.UTF_8), backups);
    }

    /** The exact keys that live under {@code path}, in the file's order. */
    private static List<String> section(Map<String, String> settings, String path) {
        // Appending the dot keeps a sibling such as timers.x from matching timer.
        return settings.keySet().stream()
                .filter(key -> key.startsWith(path + "."))
                .toList();
    }

    /** Names under {@code secrets.} or containing a credential word are secret. */
    static boolean secret(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive and by substring. Discord.Webhook-Url lowers to
        // discord.webhook-url and hits webhook. secrets and secrets.anything hit the first two
        // tests. A word inside a longer name, such as seeds, also counts.
        return lower.equals("secrets") || lower.startsWith("secrets.")
                || SECRET_WORDS.stream().anyMatch(lower::contains);
    }

    private Messages messages() {
        return config.get().messages();
    }
}
