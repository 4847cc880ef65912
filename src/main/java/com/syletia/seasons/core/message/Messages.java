package com.syletia.seasons.core.message;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.lib.configurate.ConfigurateException;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Player-facing messages loaded from {@code messages.yml}, keyed by a dot-path. Keys the
 * file does not set fall back to the bundled defaults. Translations come from
 * {@code lang/<locale>.yml} beside it, for the lines messages.yml leaves as bundled.
 *
 * <p>{@link #get} returns a {@link Message}; {@link #text} pre-renders one as plain text.
 */
public final class Messages {

    static final String FILE_NAME = "messages.yml";
    private static final String BUNDLED = "/com/syletia/seasons/core/messages.yml";
    private static final Logger LOG = SeasonsLog.get();

    /** A markup tag, opening or closing. */
    private static final Pattern TAG =
            Pattern.compile("</?[a-z_#!:][^<>]*>");

    private final Map<String, String> templates;
    /** Key to locale to template. */
    private final Map<String, Map<String, String>> translations;
    private final List<String> problems;

    Messages(Map<String, String> templates, Map<String, Map<String, String>> translations, List<String> problems) {
        this.templates = Map.copyOf(templates);
        this.translations = Map.copyOf(translations);
        this.problems = List.copyOf(problems);
    }

    /** Loads {@code messages.yml} from the config folder, writing the bundled defaults
     * out when the file does not exist and falling back to them for any key it does not
     * set. */
    public static Messages load(Path configDirectory) throws IOException {
        Path file = configDirectory.resolve(FILE_NAME);
        if (Files.notExists(file)) {
            Files.createDirectories(configDirectory);
            try (InputStream in = bundled()) {
                Files.copy(in, file);
            }
        }

        ConfigurationNode merged = YamlConfigurationLoader.builder().path(file).build().load();
        ConfigurationNode bundled = loadBundled();
        Map<String, String> defaults = flatten(bundled);
        merged.mergeFrom(bundled);
        Map<String, String> templates = flatten(merged);
        Map<String, Map<String, String>> translations = new HashMap<>();
        List<String> problems = new ArrayList<>();
        Path lang = configDirectory.resolve("lang");
        if (Files.isDirectory(lang)) {
            try (Stream<Path> listed = Files.list(lang)) {
                for (Path found : listed.filter(p -> p.toString().endsWith(".yml")).sorted().toList()) {
                    String name = found.getFileName().toString();
                    String locale = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
                    try {
                        // A line changed in messages.yml is shown as written to everyone.
                        flatten(YamlConfigurationLoader.builder().path(found).build().load()).forEach((key, template) -> {
                            if (templates.containsKey(key) && templates.get(key).equals(defaults.get(key))) {
                                translations.computeIfAbsent(key, k -> new HashMap<>()).put(locale, template);
                            }
                        });
                    } catch (ConfigurateException e) {
                        problems.add("lang/" + name + ": " + e.getMessage());
                    }
                }
            }
        }
        return new Messages(templates, translations, problems);
    }

    /** The bundled defaults alone. */
    public static Messages defaults() {
        try {
            return new Messages(flatten(loadBundled()), Map.of(), List.of());
        } catch (ConfigurateException e) {
            throw new UncheckedIOException("Can't read the bundled messages.yml", e);
        }
    }

    /** The message for {@code key} with {@code placeholders} (name, value pairs) attached. */
    public Message get(String key, String... placeholders) {
        if (placeholders.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders come in name, value pairs");
        }
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < placeholders.length; i += 2) {
            values.put(placeholders[i], placeholders[i + 1]);
        }
        String template = templates.get(key);
        if (template == null) {
            LOG.warn("No message for key {} in {}", key, FILE_NAME);
            return new Message("<red>Missing message: <key></red>", Map.of("key", key));
        }

        return new Message(template, values, translations.getOrDefault(key, Map.of()));
    }

    /** Warnings about the translation files. */
    public List<String> problems() {
        return problems;
    }

    /** These messages without translations, so everyone sees messages.yml. */
    public Messages serverOnly() {
        return new Messages(templates, Map.of(), problems);
    }

    /** Whether {@code key} is defined. */
    public boolean has(String key) {
        return templates.containsKey(key);
    }

    /** The message for {@code key}, placeholders substituted, with tags stripped. */
    public String text(String key, String... placeholders) {
        return plain(get(key, placeholders));
    }

    /**
     * One message rendered as plain text: tags removed and placeholders substituted. The
     * substitution happens after the tags are stripped, so a value that looks like a tag
     * is kept as text.
     */
    public static String plain(Message message) {
        // Protect placeholders from the tag-strip: swap each one to a NUL-delimited token,
        // strip tags off the template, then put the values in.
        String out = message.template();
        for (var placeholder : message.placeholders().entrySet()) {
            out = out.replace("<" + placeholder.getKey() + ">", "\u0000" + placeholder.getKey() + "\u0000");
        }
        out = TAG.matcher(out).replaceAll("");
        for (var placeholder : message.placeholders().entrySet()) {
            out = out.replace("\u0000" + placeholder.getKey() + "\u0000", placeholder.getValue());
        }
        return out;
    }

    private static ConfigurationNode loadBundled() throws ConfigurateException {
        return YamlConfigurationLoader.builder()
                .source(() -> new BufferedReader(new InputStreamReader(bundled(), StandardCharsets.UTF_8)))
                .build().load();
    }

    private static InputStream bundled() {
        return Objects.requireNonNull(
                Messages.class.getResourceAsStream(BUNDLED), "bundled " + FILE_NAME + " is missing");
    }

    /** Dotted leaf keys mapped to their string values. */
    private static Map<String, String> flatten(ConfigurationNode root) {
        Map<String, String> out = new HashMap<>();
        flatten(root, null, out);
        return out;
    }

    private static void flatten(ConfigurationNode node, @Nullable String prefix, Map<String, String> out) {
        if (node.isMap()) {
            node.childrenMap().forEach(
                    (key, child) -> flatten(child, prefix == null ? String.valueOf(key) : prefix + "." + key, out));
        } else if (prefix != null && node.rawScalar() instanceof String s) {
            out.put(prefix, s);
        }
    }

}
