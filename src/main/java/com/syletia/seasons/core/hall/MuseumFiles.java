/*
 * Keeps a museum's displays on disk as a YAML manifest with trophies, removed and stories
 * sections, plus one item byte file per anchor in the data directory and taken-out copies under
 * removed/. No state is cached between calls: every public method reloads the whole manifest
 * through load, edits that tree and writes all of it back through save. Item files and manifest
 * lines change in a fixed order, so a failure partway leaves at worst an unlisted or duplicate
 * file, never a line whose bytes are gone.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The museum's files: a YAML manifest and one item file per anchor
 * ({@code <anchor-sanitised>.dat}) in the data directory, with taken-out
 * items held aside under {@code removed/<id>.dat}.
 *
 * <p>Blocking I/O.
 */
public final class MuseumFiles {

    /**
     * Stamped as schema-version only when load builds a manifest from scratch; save then keeps
     * whatever value the tree holds.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Path of the YAML manifest; its parent directory is created on every save.
     */
    private final Path file;
    /**
     * Directory holding the per-anchor item files and the removed subdirectory.
     */
    private final Path data;

    /** A display held in the museum, as stored. */
    public record Trophy(String anchor, Optional<String> label, int season,
                         String credit, Instant at, String id) {}

    public MuseumFiles(final Path file, final Path data) {
        this.file = file;
        this.data = data;
    }

    /** Every trophy, by anchor key. Blocking read. */
    public Map<String, Trophy> trophies() throws IOException {
        // The keys are anchor keys in manifest order, because section fills a LinkedHashMap.
        return section(load().node("trophies"));
    }

    /** Every written story, by anchor key. */
    public Map<String, String> stories() throws IOException {
        final Map<String, String> found = new LinkedHashMap<>();
        // A story node with no text reads as the empty string, and keys keep file order.
        load().node("stories").childrenMap()
                .forEach((key, node) -> found.put(String.valueOf(key), node.getString("")));
        return found;
    }

    /** Writes — or, when the text is absent, clears — a story against its anchor. */
    public void story(final String anchor,
                      final Optional<String> text) throws IOException {
        final ConfigurationNode root = load();
        if (text.isPresent()) {
            // The two-part path creates the stories section on first use.
            root.node("stories", anchor).set(text.get());
        } else {
            // An anchor that has no story leaves the tree unchanged, but the manifest is still
            // rewritten below.
            root.node("stories").removeChild(anchor);
        }
        save(root);
    }

    /** One trophy, if present. */
    public Optional<Trophy> trophy(final String anchor) throws IOException {
        // Parses every trophy to return one, so the cost grows with the manifest.
        return Optional.ofNullable(trophies().get(anchor));
    }

    /** The stored item's bytes, if its file exists. */
    public Optional<NeutralItem> item(final String anchor) throws IOException {
        final Path at = itemPath(anchor);
        // Only the file's existence is checked, not the manifest, so an unlisted item file is
        // still returned.
        return Files.exists(at) ? Optional.of(
                new NeutralItem(Files.readAllBytes(at))) : Optional.empty();
    }

    /**
     * Accession: item file first, manifest second, both through
     * {@link AtomicFiles#write}.
     */
    public void put(final Trophy trophy, final NeutralItem item) throws IOException {
        // The data directory may not exist yet on the first accession.
        Files.createDirectories(data);
        // The bytes land before the manifest line, so a failed save leaves only an unlisted file
        // that a later put for the same anchor overwrites.
        AtomicFiles.write(itemPath(trophy.anchor()), item.nbt());
        // Loaded after the item write; set writes onto any existing entry for this anchor.
        final ConfigurationNode root = load();
        set(root.node("trophies", trophy.anchor()), trophy);
        save(root);
    }

    /** Removes the manifest entry first, the item file second. */
    public void delete(final String anchor) throws IOException {
        final ConfigurationNode root = load();
        // The line goes before the file, so a failure between the two leaves an orphan file rather
        // than a line without bytes.
        root.node("trophies").removeChild(anchor);
        save(root);
        Files.deleteIfExists(itemPath(anchor));
    }

    /**
     * Takes a display out and holds it aside under the given id: the
     * item is copied aside first, then the trophy line leaves and a
     * removed line arrives, then the original item file is deleted.
     * Empty when either the trophy or its item is missing.
     */
    public Optional<NeutralItem> takeOut(final String anchor,
                                         final String id) throws IOException {
        final Optional<Trophy> trophy = trophy(anchor);
        final Optional<NeutralItem> item = item(anchor);
        // Both halves are read before anything changes, so when either is missing the disk stays
        // untouched.
        if (trophy.isEmpty() || item.isEmpty()) {
            return Optional.empty();
        }
        // The removed subdirectory may not exist yet.
        Files.createDirectories(removedPath(id).getParent());
        // The copy is written before the manifest changes, so bytes exist under the id before any
        // line points at them.
        AtomicFiles.write(removedPath(id), item.get().nbt());
        // The trophy line's removal and the removed line's arrival share this one save.
        final ConfigurationNode root = load();
        root.node("trophies").removeChild(anchor);
        // The held-aside record keeps its anchor, label, season, credit and time but takes the
        // given id, which also keys the removed section.
        final Trophy taken = trophy.get();
        set(root.node("removed", id), new Trophy(taken.anchor(), taken.label(),
                taken.season(), taken.credit(), taken.at(), id));
        save(root);
        // The original file goes last, when its bytes already live under removed/<id>.dat.
        Files.deleteIfExists(itemPath(anchor));
        // Returns the bytes read at the start, the same bytes that were copied aside.
        return item;
    }

    /** Whether a line is currently held aside under this id. */
    public boolean takenOut(final String id) throws IOException {
        // A looked-up path with no stored entry is virtual, so this is true only when the id has a
        // stored line.
        return !load().node("removed", id).virtual();
    }

    /**
     * Puts a held-aside display back as a trophy and forgets the
     * removed line. {@code false} when either the line or its item
     * file is gone.
     */
    public boolean putBack(final String id) throws IOException {
        final ConfigurationNode root = load();
        final Optional<Trophy> trophy = Optional.ofNullable(
                section(root.node("removed")).get(id));
        // Both the removed line and its file must exist, otherwise nothing changes.
        if (trophy.isEmpty() || Files.notExists(removedPath(id))) {
            return false;
        }
        // put rewrites the item under the anchor's path and restores the trophy line; the record's
        // id is still the removed id.
        put(trophy.get(), new NeutralItem(Files.readAllBytes(removedPath(id))));
        // Runs only after put succeeded, so a failure here leaves the display both restored and
        // held aside rather than lost.
        forget(id);
        return true;
    }

    /** Clears a held-aside line and its item file. */
    public void forget(final String id) throws IOException {
        final ConfigurationNode root = load();
        // Line first, file second, the same order as delete.
        root.node("removed").removeChild(id);
        save(root);
        Files.deleteIfExists(removedPath(id));
    }

    /** Anchor keys contain {@code :}, which is not legal in every file name. */
    private Path itemPath(final String anchor) {
        // For example the anchor world:1:2:3 maps to world.1.2.3.dat.
        return data.resolve(anchor.replace(':', '.') + ".dat");
    }

    private Path removedPath(final String id) {
        // The id is used unchanged as the file name.
        return data.resolve("removed").resolve(id + ".dat");
    }

    /**
     * Turns a trophies or removed section into records; a missing anchor or id falls back to the
     * map key, season to 0, credit to empty, label to absent and time to the epoch, while a
     * malformed at value makes Instant.parse throw.
     */
    private static Map<String, Trophy> section(final ConfigurationNode node) {
        final Map<String, Trophy> found = new LinkedHashMap<>();
        for (final var entry : node.childrenMap().entrySet()) {
            final ConfigurationNode t = entry.getValue();
            final String key = String.valueOf(entry.getKey());
            final String text = t.node("at").getString();
            found.put(key, new Trophy(t.node("anchor").getString(key),
                    Optional.ofNullable(t.node("label").getString()),
                    t.node("season").getInt(0),
                    t.node("credit").getString(""),
                    text == null ? Instant.EPOCH : Instant.parse(text),
                    t.node("id").getString(key)));
        }
        return found;
    }

    /**
     * Writes onto the given node; label is written only when present, and time as ISO-8601 text
     * that section parses back.
     */
    private static void set(final ConfigurationNode node,
                            final Trophy trophy) throws SerializationException {
        node.node("anchor").set(trophy.anchor());
        if (trophy.label().isPresent()) {
            node.node("label").set(trophy.label().get());
        } else {
            node.removeChild("label");
        }
        node.node("season").set(trophy.season());
        node.node("credit").set(trophy.credit());
        node.node("at").set(trophy.at().toString());
        node.node("id").set(trophy.id());
    }

    /**
     * Reads the manifest into a document of its own; a missing file
     * yields a fresh document carrying only the schema version.
     */
    private ConfigurationNode load() throws IOException {
        if (Files.notExists(file)) {
            // The sinkless loader only supplies node options here; nothing is read or written.
            final ConfigurationNode root = loader(null).createNode();
            root.node("schema-version").set(SCHEMA_VERSION);
            return root;
        }
        // Read fully into a string first, so the parser works from memory rather than the open
        // file.
        final String text = Files.readString(file, StandardCharsets.UTF_8);
        return YamlConfigurationLoader.builder()
                .source(() -> new BufferedReader(new java.io.StringReader(text)))
                .build().load();
    }

    /** Renders the manifest in memory, then writes it through {@link AtomicFiles#write}. */
    private void save(final ConfigurationNode root) throws IOException {
        // Rendered fully in memory before disk is touched, so a serialisation failure leaves the
        // old manifest in place.
        final StringWriter out = new StringWriter();
        loader(out).save(root);
        // Creates the manifest's directory on first save.
        Files.createDirectories(file.getParent());
        AtomicFiles.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Block style throughout. */
    private static YamlConfigurationLoader loader(final @Nullable StringWriter out) {
        final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder()
                .nodeStyle(NodeStyle.BLOCK);
        // Without a sink the loader can still create nodes, which is all load needs for a fresh
        // manifest.
        if (out != null) {
            builder.sink(() -> new BufferedWriter(out));
        }
        return builder.build();
    }
}
