package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/** The reading and writing of the hall layout file, in the shapes
 * {@link GalleryFiles} reads a gallery in - the same point, the same
 * {@code exits} handling. */
public final class HallFiles {

    public static final Pattern ID = GalleryFiles.ID;

    private static final String HALL = "hall";

    private HallFiles() {}

    public static HallLayout read(ConfigurationNode root) throws GalleryFiles.Invalid {
        String dimension = dimension(root.node("dimension"), HallLayout.OVERWORLD, "dimension");
        Optional<Bounds> hub = GalleryFiles.bounds(root.node("hub"), dimension, "hub");
        Optional<Position> spawn = root.node("spawn").virtual()
                ? Optional.empty()
                : Optional.of(GalleryFiles.point(root.node("spawn"), dimension, "spawn"));
        Optional<Bounds> spawnArea = GalleryFiles.area(root.node("spawn"), spawn, dimension, "spawn");

        List<Position> exits = new ArrayList<>();
        List<Bounds> exitAreas = new ArrayList<>();
        GalleryFiles.readExits(root.node("exits"), dimension, exits, exitAreas);

        Map<String, HallLayout.Link> links = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : root.node("links").childrenMap().entrySet()) {
            String id = String.valueOf(entry.getKey());
            String path = "links." + id;
            if (!ID.matcher(id).matches())
                throw new GalleryFiles.Invalid(path, "link ids are lower-case letters, digits, - and _");
            ConfigurationNode node = entry.getValue();
            String at = dimension(node.node("dimension"), dimension, path + ".dimension");
            Optional<Bounds> area = GalleryFiles.bounds(node.node("area"), at, path + ".area");
            if (area.isPresent()) GalleryFiles.checkArea(area.get(), path + ".area");
            Position block = node.node("pos").virtual() && area.isPresent()
                    ? area.get().min()
                    : GalleryFiles.xyz(node.node("pos"), at, 0f, path + ".pos");
            links.put(id, new HallLayout.Link(id, block,
                    target(node.node("to"), at, path + ".to"), area));
        }
        return new HallLayout(dimension, hub, spawn, exits, links, new Gallery.Areas(spawnArea, exitAreas));
    }

    private static Optional<HallLayout.Target> target(ConfigurationNode node, String dimension, String path)
            throws GalleryFiles.Invalid {
        if (node.virtual() || node.isNull()) return Optional.empty();
        if (!node.isMap()) {
            if (HALL.equals(node.getString())) return Optional.of(new HallLayout.Target.Hall());
            throw new GalleryFiles.Invalid(path, "is hall, { season: <n> } or { pos: [x, y, z], yaw: <yaw> }");
        }
        if (!node.node("season").virtual()) {
            int season = node.node("season").getInt(0);
            if (season < 1) throw new GalleryFiles.Invalid(path + ".season", "is a season number");
            return Optional.of(new HallLayout.Target.SeasonSpawn(season));
        }
        String at = dimension(node.node("dimension"), dimension, path + ".dimension");
        return Optional.of(new HallLayout.Target.At(GalleryFiles.point(node, at, path)));
    }

    private static String dimension(ConfigurationNode node, String fallback, String path)
            throws GalleryFiles.Invalid {
        String dimension = node.getString(fallback);
        if (!GalleryFiles.DIMENSION.matcher(dimension).matches())
            throw new GalleryFiles.Invalid(path, "'" + dimension + "' is not a dimension id");
        return dimension;
    }

    public static void write(Path file, Path backupDir, HallLayout hall) throws IOException {
        ConfigurationNode root = YamlConfigurationLoader.builder().build().createNode();
        root.node("schema-version").set(1);
        root.node("dimension").set(hall.dimension());
        if (hall.hub().isPresent()) GalleryFiles.setBounds(root.node("hub"), hall.hub().get());
        if (hall.spawn().isPresent())
            GalleryFiles.setPoint(root.node("spawn"), hall.spawn().get(), hall.areas().entry());
        GalleryFiles.writeExits(root.node("exits"), hall.exits(), hall.areas().exits());

        for (HallLayout.Link link : hall.links().values()) {
            ConfigurationNode node = root.node("links", link.id());
            if (!link.block().dimension().equals(hall.dimension()))
                node.node("dimension").set(link.block().dimension());
            if (link.area().isPresent()) GalleryFiles.setBounds(node.node("area"), link.area().get());
            else GalleryFiles.setXyz(node.node("pos"), link.block());
            if (link.to().isPresent()) setTarget(node.node("to"), link.to().get(), link.block().dimension());
        }
        StringWriter out = new StringWriter();
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out)).build().save(root);
        AtomicFiles.writeKeepingBackups(file, out.toString().getBytes(StandardCharsets.UTF_8), backupDir);
    }

    private static void setTarget(ConfigurationNode node, HallLayout.Target to, String dimension)
            throws SerializationException {
        switch (to) {
            case HallLayout.Target.Hall h -> node.set(HALL);
            case HallLayout.Target.SeasonSpawn s -> node.node("season").set(s.season());
            case HallLayout.Target.At a -> {
                Position at = a.at();
                if (!at.dimension().equals(dimension)) node.node("dimension").set(at.dimension());
                GalleryFiles.setPoint(node, at);
            }
        }
    }
}
