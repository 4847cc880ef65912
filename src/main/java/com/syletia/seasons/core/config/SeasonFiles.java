/*
 * Each public writer expresses one change as a lambda and hands it to edit. edit loads the current
 * YAML, or starts from an empty node, stamps the schema version and the given season number, and
 * applies the change. It then renders the whole tree in block style to a string and replaces the
 * file through AtomicFiles, keeping backups. Nothing is cached between calls, so two changes mean
 * two full load-modify-save rounds.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.zone.UnlockCondition;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.ZoneFiles;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

/**
 * Writes a season file. Every edit loads the whole file, applies one change and writes it back
 * atomically, keeping backups.
 */
public final class SeasonFiles {
    private SeasonFiles() {}

    /** The schema version a season written here carries. */
    static final int SCHEMA_VERSION = 1;

    /** Create the season file if none exists. An existing file is left be. */
    public static void create(Path file, Path backupDir, int season) throws IOException {
        // The empty edit still stamps schema-version and season, so a newly created file holds
        // just those two keys.
        if (Files.notExists(file)) edit(file, backupDir, season, node -> {});
    }

    /** Set the planned end, or clear it when empty. */
    public static void writePlannedEnd(Path file, Path backupDir, int season, Optional<ZonedDateTime> plannedEnd) throws IOException {
        // The stored text is whatever ZonedTimes.format produces for the date.
        edit(file, backupDir, season, node -> node.node("schedule", "plannedEnd")
                .set(plannedEnd.map(ZonedTimes::format).orElse(null)));
    }

    /** Record where players appear without a bed. */
    public static void writeSpawn(Path file, Path backupDir, int season, Position spawn) throws IOException {
        edit(file, backupDir, season, node -> writePosition(node.node("spawn"), spawn));
    }

    /** Remove the spawn. */
    public static void clearSpawn(Path file, Path backupDir, int season) throws IOException {
        edit(file, backupDir, season, node -> node.removeChild("spawn"));
    }

    /** Record a named spawn candidate. */
    public static void writeCandidate(Path file, Path backupDir, int season, String name, Position at) throws IOException {
        // Writing under an existing name sets dimension, pos and yaw again on the same node, so
        // the old candidate's values are replaced.
        edit(file, backupDir, season, node -> writePosition(node.node("spawnCandidates", name), at));
    }

    /** Forget a named spawn candidate. */
    public static void removeCandidate(Path file, Path backupDir, int season, String name) throws IOException {
        edit(file, backupDir, season, node -> {
            var candidates = node.node("spawnCandidates");
            candidates.removeChild(name);
            // The last candidate leaves no empty map behind.
            if (candidates.empty()) node.removeChild("spawnCandidates");
        });
    }

    /**
     * Stores the block coordinates as a three-integer list [x, y, z] and the yaw rounded to a
     * whole number; Math.round rounds halves upward, so 89.5 becomes 90 and -89.5 becomes -89.
     */
    static void writePosition(ConfigurationNode at, Position position) throws IOException {
        at.node("dimension").set(position.dimension());
        at.node("pos").setList(Integer.class, List.of(position.blockX(), position.blockY(), position.blockZ()));
        at.node("yaw").set(Math.round(position.yaw()));
    }

    /** Write a zone under `zones`. */
    public static void writeZone(Path file, Path backupDir, int season, Zone zone) throws IOException {
        // The zone's own layout is left to ZoneFiles.write; only the parent key is chosen here.
        // Unlike removeCandidate, removeZone keeps an emptied zones map.
        edit(file, backupDir, season, node -> ZoneFiles.write(node.node("zones"), zone));
    }

    /** Record what unlocks the homecoming. */
    public static void writeHomecoming(Path file, Path backupDir, int season, UnlockCondition when) throws IOException {
        edit(file, backupDir, season, node -> ZoneFiles.writeHomecoming(node.node("homecoming"), when));
    }

    /** Record what the season was generated for, in the `game` block. */
    public static void writeGame(Path file, Path backupDir, int season, SeasonFile.Game game) throws IOException {
        edit(file, backupDir, season, node -> {
            var at = node.node("game");
            at.node("versions").setList(String.class, game.versions());
            at.node("lastKnown").set(game.lastKnown());
            // An absent value is written as UNKNOWN, which Game's constructor turns back into
            // empty when read.
            at.node("generatedOn").set(game.generatedOn().orElse(SeasonFile.Game.UNKNOWN));
        });
    }

    /** Remove a zone. */
    public static void removeZone(Path file, Path backupDir, int season, String id) throws IOException {
        edit(file, backupDir, season, node -> node.node("zones").removeChild(id));
    }

    /**
     * Load whatever is there (or a fresh node), apply one change, and rewrite atomically keeping
     * backups. The schema version and season number are set on every edit.
     */
    private static void edit(Path file, Path backupDir, int season, Edit edit) throws IOException {
        // When there is no file, a loader with no source is built only to create an empty root
        // node.
        ConfigurationNode node = Files.exists(file)
                ? YamlConfigurationLoader.builder().path(file).build().load()
                : YamlConfigurationLoader.builder().build().createNode();
        // These are set on every edit, before the change is applied, so a file that held another
        // season number is relabelled to the one passed in.
        node.node("schema-version").set(SCHEMA_VERSION);
        node.node("season").set(season);
        edit.apply(node);
        // The tree is rendered into memory first, so it reaches disk in one atomic write; if save
        // throws, the existing file is never touched.
        var out = new StringWriter();
        // Block style writes nested maps and lists indented over several lines rather than in
        // inline flow form.
        YamlConfigurationLoader.builder()
                .nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out))
                .build()
                .save(node);
        AtomicFiles.writeKeepingBackups(file, out.toString().getBytes(StandardCharsets.UTF_8), backupDir);
    }

    /**
     * This has its own interface because the edits call writePosition and similar methods that
     * throw IOException, which the java.util.function types can't declare.
     */
    private interface Edit {
        void apply(ConfigurationNode node) throws IOException;
    }
}
