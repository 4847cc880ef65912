/*
 * Reads the hall layout from a configuration node tree into a HallLayout and writes one back out
 * as block-style YAML. Reading validates as it goes and throws GalleryFiles.Invalid with the
 * dotted path of the bad entry. The hall's top-level dimension is read first and becomes the
 * default for every link and display area. Writing omits each dimension equal to that default, so
 * a written file reads back to the same values.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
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
 * {@code exits} handling. Its {@code links} are the frozen ones from before
 * {@code links.yml}, which {@link LinkService} copies there and {@link LinksFiles}
 * keeps; its {@code display-areas} are the hall's named display areas. */
public final class HallFiles {

    /**
     * Link and display-area ids follow the same pattern as gallery ids.
     */
    public static final Pattern ID = GalleryFiles.ID;

    private HallFiles() {}

    /**
     * Reads the dimension before anything else because the hub, spawn, exits, links and display
     * areas are all parsed against it.
     */
    public static HallLayout read(ConfigurationNode root) throws GalleryFiles.Invalid {
        String dimension = dimension(root.node("dimension"), HallLayout.OVERWORLD, "dimension");
        Optional<Bounds> hub = GalleryFiles.bounds(root.node("hub"), dimension, "hub");
        // A missing spawn node gives an empty spawn rather than an error; the spawn area is then
        // derived from the same node together with that point.
        Optional<Position> spawn = root.node("spawn").virtual()
                ? Optional.empty()
                : Optional.of(GalleryFiles.point(root.node("spawn"), dimension, "spawn"));
        Optional<Bounds> spawnArea = GalleryFiles.area(root.node("spawn"), spawn, dimension, "spawn");

        List<Position> exits = new ArrayList<>();
        List<Bounds> exitAreas = new ArrayList<>();
        GalleryFiles.readExits(root.node("exits"), dimension, exits, exitAreas);

        Map<String, HallLayout.Link> frozen = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : root.node("links").childrenMap().entrySet()) {
            String id = String.valueOf(entry.getKey());
            String path = "links." + id;
            if (!ID.matcher(id).matches())
                throw new GalleryFiles.Invalid(path, "link ids are lower-case letters, digits, - and _");
            ConfigurationNode node = entry.getValue();
            // Each link may name its own dimension; without one it takes the hall's.
            String at = dimension(node.node("dimension"), dimension, path + ".dimension");
            Optional<Bounds> area = GalleryFiles.bounds(node.node("area"), at, path + ".area");
            if (area.isPresent()) GalleryFiles.checkArea(area.get(), path + ".area");
            // The pos key may be left out only when an area is given, and then the link block is
            // the area's min corner; otherwise pos is required and parsed as coordinates.
            Position block = node.node("pos").virtual() && area.isPresent()
                    ? area.get().min()
                    : GalleryFiles.xyz(node.node("pos"), at, 0f, path + ".pos");
            frozen.put(id, new HallLayout.Link(id, block,
                    LinksFiles.target(node.node("to"), at, path + ".to"), area));
        }

        Map<String, Bounds> displayAreas = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : root.node("display-areas").childrenMap().entrySet()) {
            String id = String.valueOf(entry.getKey());
            String path = "display-areas." + id;
            if (!ID.matcher(id).matches())
                throw new GalleryFiles.Invalid(path, "display area ids are lower-case letters, digits, - and _");
            ConfigurationNode node = entry.getValue();
            String at = dimension(node.node("dimension"), dimension, path + ".dimension");
            // Unlike hub, a display area must have bounds, so an entry without min and max fails
            // the whole read.
            displayAreas.put(id, GalleryFiles.bounds(node, at, path)
                    .orElseThrow(() -> new GalleryFiles.Invalid(path, "needs min and max")));
        }
        // Constructor slots this file does not fill are passed as empty maps and an empty
        // Optional.
        return new HallLayout(dimension, hub, spawn, exits, Map.of(), new Gallery.Areas(spawnArea, exitAreas),
                Map.of(), frozen, Optional.empty(), displayAreas);
    }

    /**
     * Returns the node's string or the fallback when it has none, then checks it against the
     * dimension pattern; for example a link with no dimension gets the hall's dimension, which is
     * checked again here.
     */
    private static String dimension(ConfigurationNode node, String fallback, String path)
            throws GalleryFiles.Invalid {
        String dimension = node.getString(fallback);
        if (!GalleryFiles.DIMENSION.matcher(dimension).matches())
            throw new GalleryFiles.Invalid(path, "'" + dimension + "' is not a dimension id");
        return dimension;
    }

    /**
     * Builds a fresh node tree in the same shape read expects, renders it to text and only then
     * touches the disk.
     */
    public static void write(Path file, Path backupDir, HallLayout hall) throws IOException {
        ConfigurationNode root = YamlConfigurationLoader.builder().build().createNode();
        root.node("schema-version").set(1);
        root.node("dimension").set(hall.dimension());
        if (hall.hub().isPresent()) GalleryFiles.setBounds(root.node("hub"), hall.hub().get());
        if (hall.spawn().isPresent())
            GalleryFiles.setPoint(root.node("spawn"), hall.spawn().get(), hall.areas().entry());
        GalleryFiles.writeExits(root.node("exits"), hall.exits(), hall.areas().exits());

        for (HallLayout.Link link : hall.frozen().values()) {
            ConfigurationNode node = root.node("links", link.id());
            // Writes a link's dimension only when it differs from the hall's, matching read's
            // default.
            if (!link.block().dimension().equals(hall.dimension()))
                node.node("dimension").set(link.block().dimension());
            // With an area present, pos is not written; reading back takes the block from the
            // area's min corner.
            if (link.area().isPresent()) GalleryFiles.setBounds(node.node("area"), link.area().get());
            else GalleryFiles.setXyz(node.node("pos"), link.block());
            if (link.to().isPresent()) LinksFiles.setTarget(node.node("to"), link.to().get());
        }
        for (Map.Entry<String, Bounds> area : hall.displayAreas().entrySet()) {
            ConfigurationNode node = root.node("display-areas", area.getKey());
            if (!area.getValue().dimension().equals(hall.dimension()))
                node.node("dimension").set(area.getValue().dimension());
            GalleryFiles.setBounds(node, area.getValue());
        }
        // Rendering into memory first lets the file be replaced in one atomic step, with the
        // previous contents kept as backups.
        StringWriter out = new StringWriter();
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out)).build().save(root);
        AtomicFiles.writeKeepingBackups(file, out.toString().getBytes(StandardCharsets.UTF_8), backupDir);
    }
}
