// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** A flat {@code key: value} file, enough for the bStats config. */
public final class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>(), defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's entries; none when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        var config = new YamlConfiguration();
        try {
            // Splits each line at its first colon into one flat key and a string value, where
            // Bukkit parses full YAML with nested sections.
            for (String line : Files.readAllLines(file.toPath())) {
                int colon = line.indexOf(':');
                if (line.isBlank() || line.startsWith("#") || colon < 0) continue;
                String value = line.substring(colon + 1).trim();
                if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))) value = value.substring(1, value.length() - 1);
                config.values.put(line.substring(0, colon).trim(), value);
            }
        } catch (IOException missing) {
            // an empty configuration, as Bukkit gives
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }
    public boolean isSet(String path) { return values.containsKey(path); }
    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public String getString(String path) {
        Object value = values.getOrDefault(path, defaults.get(path));
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean fallback) {
        String value = getString(path);
        // Any stored text other than true gives false, not the fallback that Bukkit returns for a
        // value that is not a boolean.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    public void save(File file) throws IOException {
        var out = new StringBuilder();
        if (options.header != null) options.header.lines().forEach(line -> out.append("# ").append(line).append('\n'));
        var all = new LinkedHashMap<>(options.copyDefaults ? defaults : Map.of());
        all.putAll(values);
        all.forEach((key, value) -> out.append(key).append(": ").append(value).append('\n'));
        Files.createDirectories(file.toPath().toAbsolutePath().getParent());
        Files.writeString(file.toPath(), out);
    }
}
