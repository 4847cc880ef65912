/*
 * Reads and writes the YAML file of hand-placed displays, kept under "displays" and keyed by id.
 * `read` builds an insertion-ordered map of `HallDisplays.Display`, applying defaults for optional
 * fields and warning about entries it skips or adjusts. It returns an empty map when the file is
 * missing. `encode` turns displays back into block-style YAML bytes, writing optional fields only
 * when they carry something: measure, goal, a fixed facing, and a scale other than 1.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;

/**
 * The file of hand-placed displays: where each stands and what it shows.
 *
 * An entry without a kind or a position is left out and warned about.
 */
final class DisplaysFile {

    private static final Logger LOG = SeasonsLog.get();

    private DisplaysFile() {
    }

    static Map<String, HallDisplays.Display> read(Path file) {
        Map<String, HallDisplays.Display> displays = new LinkedHashMap<>();
        // A missing file is not an error: no displays, no warning.
        if (!Files.exists(file)) {
            return displays;
        }
        try {
            ConfigurationNode root = YamlConfigurationLoader.builder().path(file).build().load();
            for (Map.Entry<Object, ? extends ConfigurationNode> entry :
                    root.node("displays").childrenMap().entrySet()) {
                String id = String.valueOf(entry.getKey());
                ConfigurationNode node = entry.getValue();
                Optional<HallDisplays.Kind> kind = HallDisplays.Kind.of(node.node("kind").getString(""));
                // A position needs exactly three integers; any other count drops the entry.
                List<Integer> pos;
                try {
                    pos = node.node("pos").getList(Integer.class, List.of());
                } catch (IOException e) {
                    pos = List.of();
                }
                if (kind.isEmpty() || pos.size() != 3) {
                    LOG.warn("{}: display {} has no kind or position; left out", file, id);
                    continue;
                }
                // Dimension defaults to the overworld; pitch is always 0.
                Position at = new Position(node.node("dimension").getString("minecraft:overworld"),
                        pos.get(0), pos.get(1), pos.get(2),
                        (float) node.node("yaw").getDouble(0), 0f);
                String measure = node.node("measure").getString("");
                // A goal of 0 or below is read as no goal.
                long goal = node.node("goal").getLong(0);
                // Without a facing, or with an unknown one, the display turns
                // to its reader.
                String facing = node.node("facing").getString("viewer");
                // An unknown facing is warned about and treated as not fixed.
                Optional<Boolean> fixed = HallDisplays.fixedOf(facing);
                if (fixed.isEmpty()) {
                    LOG.warn("{}: display {} has facing {}; it turns to its reader", file, id, facing);
                }
                double asked = node.node("scale").getDouble(1.0);
                // Scale is clamped to 0.25..4: a scale of 10 is drawn at 4.0 with a warning.
                double scale = Math.max(0.25, Math.min(4.0, asked));
                if (scale != asked) {
                    LOG.warn("{}: display {} has scale {}; drawn at {}", file, id, asked, scale);
                }
                displays.put(id, new HallDisplays.Display(id, kind.get(), at,
                        measure.isEmpty() ? Optional.empty() : Optional.of(measure),
                        node.node("top").getInt(kind.get() == HallDisplays.Kind.PODIUM ? 3 : 5),
                        node.node("season").getString("this"),
                        goal > 0 ? OptionalLong.of(goal) : OptionalLong.empty(),
                        fixed.orElse(false),
                        scale));
            }
        } catch (IOException e) {
            // A read failure is logged, and whatever was collected so far is returned.
            LOG.warn("Can't read {}; no Hall displays are drawn", file, e);
        }
        return displays;
    }

    /** The displays as UTF-8 YAML in block style. */
    static byte[] encode(Collection<HallDisplays.Display> displays) throws IOException {
        ConfigurationNode root = YamlConfigurationLoader.builder().build().createNode();
        // A schema version is written, but read does not check it.
        root.node("schema-version").set(1);
        for (HallDisplays.Display display : displays) {
            ConfigurationNode node = root.node("displays", display.id());
            node.node("kind").set(display.kind().id());
            node.node("dimension").set(display.at().dimension());
            node.node("pos").setList(Integer.class, List.of(
                    display.at().blockX(), display.at().blockY(), display.at().blockZ()));
            // Yaw is stored as a double; only block coordinates are kept for the position.
            node.node("yaw").set((double) display.at().yaw());
            if (display.measure().isPresent()) {
                node.node("measure").set(display.measure().get());
            }
            node.node("top").set(display.top());
            node.node("season").set(display.span());
            if (display.goal().isPresent()) {
                node.node("goal").set(display.goal().getAsLong());
            }
            if (display.fixed()) {
                node.node("facing").set("fixed");
            }
            if (display.scale() != 1.0) {
                node.node("scale").set(display.scale());
            }
        }
        // Everything is rendered in memory and returned as UTF-8 bytes; nothing is written to a
        // file here.
        StringWriter out = new StringWriter();
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out))
                .build().save(root);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
