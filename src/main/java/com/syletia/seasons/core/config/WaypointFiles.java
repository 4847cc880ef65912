package com.syletia.seasons.core.config;

import com.syletia.seasons.core.map.Waypoint;
import com.syletia.seasons.core.map.Waypoints;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Reading and editing the waypoints file: named positions grouped into sets.
 *
 * <p>Reading is strict: the first bad set or waypoint stops it with {@link Invalid}. Editing loads
 * the file, changes one node and writes it back atomically, keeping backups.
 */
public final class WaypointFiles {

    private WaypointFiles() {}

    /** The entry that spoiled the file, as a path in {@code "sets.valley"} style. */
    public static final class Invalid extends Exception {
        private static final long serialVersionUID = 1L;

        private final String path;

        Invalid(String path, String message) {
            super(message);
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    /**
     * Read what is written. A set with a bad name, a waypoint with a bad or repeated name, a
     * missing position or a dimension the server does not have throws; a set with no waypoints is
     * left out.
     */
    public static Waypoints read(ConfigurationNode node, Predicate<String> dimensionExists)
            throws Invalid {
        Map<String, List<Waypoint>> sets = new TreeMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> set
                : node.node("sets").childrenMap().entrySet()) {
            String id = String.valueOf(set.getKey());
            String setPath = "sets." + id;
            if (!Waypoints.SET.matcher(id).matches()) {
                throw new Invalid(setPath, "set names are lower-case letters, digits and dashes");
            }
            List<Waypoint> waypoints = new ArrayList<>();
            Set<String> names = new HashSet<>();
            for (Map.Entry<Object, ? extends ConfigurationNode> waypoint
                    : set.getValue().childrenMap().entrySet()) {
                String name = String.valueOf(waypoint.getKey());
                String path = setPath + "." + name;
                if (!Waypoints.validName(name)) {
                    throw new Invalid(path, "a waypoint's name is 1 to 64 characters");
                }
                if (!names.add(Waypoints.key(name))) {
                    throw new Invalid(path,
                            "the set already has a waypoint by that name, ignoring case");
                }
                Optional<Position> at;
                try {
                    at = ConfigLoader.spawn(waypoint.getValue());
                } catch (IllegalArgumentException e) {
                    throw new Invalid(path, String.valueOf(e.getMessage()));
                }
                if (at.isEmpty()) {
                    throw new Invalid(path, "pos needs three numbers, [x, y, z]");
                }
                if (!dimensionExists.test(at.get().dimension())) {
                    throw new Invalid(path + ".dimension",
                            "this server has no dimension " + at.get().dimension());
                }
                waypoints.add(new Waypoint(name, at.get()));
            }
            if (!waypoints.isEmpty()) {
                sets.put(id, waypoints);
            }
        }
        return new Waypoints(sets);
    }

    /**
     * Add a point under a set, creating the set the first time one is added to it.
     *
     * @throws IOException when the file cannot be written
     */
    public static void add(Path file, Path backupDir, String set, Waypoint waypoint)
            throws IOException {
        edit(file, backupDir, node -> SeasonFiles.writePosition(
                node.node("sets", set, waypoint.name()), waypoint.at()));
    }

    /**
     * Take a point out, and with it a set that has nothing left in it.
     *
     * @throws IOException when the file cannot be written
     */
    public static void remove(Path file, Path backupDir, String set, String name)
            throws IOException {
        edit(file, backupDir, node -> {
            ConfigurationNode waypoints = node.node("sets", set);
            waypoints.removeChild(name);
            if (waypoints.empty()) {
                node.node("sets").removeChild(set);
            }
        });
    }

    /**
     * Load the file, or start a bare one, stamp the schema version, apply the edit and write it
     * back atomically, keeping backups.
     */
    private static void edit(Path file, Path backupDir, Edit edit) throws IOException {
        ConfigurationNode node = Files.exists(file)
                ? YamlConfigurationLoader.builder().path(file).build().load()
                // First use: the bare document.
                : YamlConfigurationLoader.builder().build().createNode();
        node.node("schema-version").set(1);
        edit.apply(node);

        StringWriter out = new StringWriter();
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out)).build().save(node);
        AtomicFiles.writeKeepingBackups(file, out.toString().getBytes(StandardCharsets.UTF_8), backupDir);
    }

    private interface Edit {
        void apply(ConfigurationNode node) throws IOException;
    }
}
