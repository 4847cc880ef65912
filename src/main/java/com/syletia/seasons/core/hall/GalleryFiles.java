/*
 * Turns a gallery's YAML node tree into a Gallery and writes a Gallery back out in the same shape.
 * Reading checks each field in turn and stops at the first bad one. It throws Invalid with a
 * dotted path to that field, such as cells.a.anchors.0.type. The small helpers xyz, point and
 * bounds are used by both directions, and so is setPoint, which writes an area's far corner so
 * that area can be read back. The top-level dimension is stamped onto every position read. Writing
 * builds a fresh node tree, renders it to a string and hands the bytes to AtomicFiles, which keeps
 * backups.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.port.PlayerId;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Reads a gallery from its YAML node and writes it back as a block-style YAML file.
 */
public final class GalleryFiles {

    /** The most blocks an area may span along any side. */
    public static final int MAX_AREA = 32;

    /**
     * Every method is static and works only on the nodes and values it is given.
     */
    private GalleryFiles() {}

    /** A file that cannot be the gallery it says it is. */
    public static final class Invalid extends Exception {

        private static final long serialVersionUID = 1;
        /**
         * A dotted key path into the file, with list items by index, for example exits.2 for the
         * third exit.
         */
        private final String path;

        public Invalid(String path, String message) {
            super(message);
            this.path = path;
        }

        /** The field the file got wrong: {@code cells.full-1.anchors.3.type}. */
        public String path() {
            return path;
        }
    }

    /**
     * Fields are checked in this order, so when a file has several mistakes only the first one is
     * reported.
     */
    public static Gallery read(String id, ConfigurationNode root) throws Invalid {
        // An absent id defaults to the expected id, so only an id that is present and different is
        // rejected.
        String declared = root.node("id").getString(id);
        if (!declared.equals(id))
            throw new Invalid("id", "says " + declared + " in the file for " + id);
        String kindName = root.node("kind").getString("season");
        final Gallery.Kind kind;
        try {
            // The kind is matched case-insensitively: "Legacy" becomes LEGACY, and an absent kind
            // means SEASON.
            kind = Gallery.Kind.valueOf(kindName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Invalid("kind", "is season, museum or legacy, not " + kindName);
        }
        // An absent season reads as 0, which only a museum may keep; a legacy gallery with no
        // season is rejected.
        int season = root.node("season").getInt(0);
        if (kind != Gallery.Kind.MUSEUM && season < 1)
            throw new Invalid("season", "a season's gallery needs its season number");
        String dimension = root.node("dimension").getString("minecraft:overworld");
        // Needs a namespace, a colon and a path, such as minecraft:the_nether; the default
        // overworld id passes.
        if (!DIMENSION.matcher(dimension).matches())
            throw new Invalid("dimension", "'" + dimension + "' is not a dimension id");
        Optional<Bounds> bounds = bounds(root.node("bounds"), dimension, "bounds");
        Optional<Position> entry = root.node("entry").virtual()
                ? Optional.empty() : Optional.of(point(root.node("entry"), dimension, "entry"));
        // The entry's optional area comes from a "to" key inside the same entry node, using the
        // entry point as one corner.
        Optional<Bounds> entryArea = area(root.node("entry"), entry, dimension, "entry");
        List<Position> exits = new ArrayList<>();
        List<Bounds> exitAreas = new ArrayList<>();
        // Exits are split into two lists, plain points and areas, which the Gallery keeps apart.
        readExits(root.node("exits"), dimension, exits, exitAreas);
        List<Cell> cells = new ArrayList<>();
        for (var cell : root.node("cells").childrenMap().entrySet()) {
            String cellId = String.valueOf(cell.getKey());
            // The map key is the cell id and also starts every error path inside that cell.
            cells.add(cell(cellId, cell.getValue(), dimension, "cells." + cellId));
        }
        Optional<Position> launch = root.node("launch").virtual() ? Optional.empty()
                : Optional.of(point(root.node("launch"), dimension, "launch"));
        // The entry area and exit areas travel in Areas, separate from the points they belong to.
        return new Gallery(id, kind, season, dimension, bounds, entry, exits, cells,
                settings(root), launch,
                new Gallery.Areas(entryArea, exitAreas));
    }

    /**
     * An exit is either a plain point {@code [x, y, z]} or a map with a {@code min} and a
     * {@code max} corner, which makes it an area.
     */
    static void readExits(ConfigurationNode node, String dimension,
            List<Position> positions, List<Bounds> areas) throws Invalid {
        List<? extends ConfigurationNode> nodes = node.childrenList();
        // The index i goes into the error path, so a bad third exit is reported as exits.2.
        for (int i = 0; i < nodes.size(); i++) {
            ConfigurationNode exit = nodes.get(i);
            // A map is read for min and max corners; anything else must be an [x, y, z] list, and
            // such an exit always has yaw 0.
            if (exit.isMap()) {
                Bounds area = bounds(exit, dimension, "exits." + i)
                        .orElseThrow(); // a map is not null, so it has two corners
                // The size limit applies to exit areas only after both corners have been read.
                checkArea(area, "exits." + i);
                areas.add(area);
            } else {
                positions.add(xyz(exit, dimension, 0.0F, "exits." + i));
            }
        }
    }

    /** An exit as the file says it: a point, or two corners where it is an area. */
    static void writeExits(ConfigurationNode node, List<Position> positions, List<Bounds> areas)
            throws SerializationException {
        // All points are written before all areas, so a file that mixes them reads back with the
        // same two lists but a different item order.
        for (Position exit : positions)
            setXyz(node.appendListNode(), exit);
        for (Bounds area : areas)
            setBounds(node.appendListNode(), area);
    }

    /** Rejects an area that spans more than {@link #MAX_AREA} blocks along any side. */
    static void checkArea(Bounds area, String path) throws Invalid {
        // Compares corner differences per axis: min x 0 and max x 31 gives 31 and passes, while
        // max x 32 gives 32 and is rejected.
        if (area.maxX() - area.minX() >= MAX_AREA || area.maxY() - area.minY() >= MAX_AREA
                || area.maxZ() - area.minZ() >= MAX_AREA)
            throw new Invalid(path, "an area is at most " + MAX_AREA + " blocks a side");
    }

    /** A point's area, if the file gives one: {@code to} is its other corner. */
    static Optional<Bounds> area(ConfigurationNode node, Optional<Position> point,
            String dimension, String path) throws Invalid {
        // There is no area without a point or without a "to" key; the point itself serves as the
        // first corner.
        if (point.isEmpty() || node.node("to").virtual()) return Optional.empty();
        Position to = xyz(node.node("to"), dimension, 0.0F, path + ".to");
        Position from = point.get();
        // Only block coordinates count here; the point's yaw does not affect the area.
        Bounds bounds = Bounds.between(dimension, from.blockX(), from.blockY(), from.blockZ(),
                to.blockX(), to.blockY(), to.blockZ());
        // The error names .to because that corner is what sets the size.
        checkArea(bounds, path + ".to");
        return Optional.of(bounds);
    }

    /** A point that has an area also keeps the opposite corner, so its size round-trips. */
    static void setPoint(ConfigurationNode node, Position point, Optional<Bounds> area)
            throws SerializationException {
        setPoint(node, point);
        if (area.isEmpty()) return;
        Bounds bounds = area.get();
        // Writes, axis by axis, whichever corner the point is not at. For a point at (5, 64, 5)
        // with min (5, 64, 5) and max (8, 66, 9), "to" becomes [8, 66, 9]. On an axis where the
        // point is not at min, min is written.
        int farX = bounds.min().blockX() == point.blockX()
                ? bounds.max().blockX() : bounds.min().blockX();
        int farY = bounds.min().blockY() == point.blockY()
                ? bounds.max().blockY() : bounds.min().blockY();
        int farZ = bounds.min().blockZ() == point.blockZ()
                ? bounds.max().blockZ() : bounds.min().blockZ();
        node.node("to").setList(Integer.class, List.of(farX, farY, farZ));
    }

    /** The gallery's own rules; an absent key stays empty. */
    private static Gallery.Settings settings(ConfigurationNode root) throws Invalid {
        Optional<SeasonsConfig.CellAssignment> assignment =
                constant(root.node("assignment"), SeasonsConfig.CellAssignment.class, "assignment");
        Optional<SeasonsConfig.CellAccess> access =
                constant(root.node("access"), SeasonsConfig.CellAccess.class, "access");
        Optional<FigureRenderer> renderer = Optional.empty();
        if (!root.node("renderer").virtual()) {
            // An empty or unknown renderer name is rejected, because only a present key reaches
            // this check.
            String name = root.node("renderer").getString("");
            renderer = Optional.of(FigureRenderer.of(name).orElseThrow(() -> new Invalid(
                    "renderer", "is mannequin or armour-stand, not '" + name + "'")));
        }
        ConfigurationNode decorating = root.node("decorating");
        Optional<Boolean> lockAtEnd = Optional.empty();
        if (!decorating.node("lockAtEnd").virtual()) {
            // Must be a real YAML boolean; a quoted "true" is a String and fails.
            if (!(decorating.node("lockAtEnd").raw() instanceof Boolean locked))
                throw new Invalid("decorating.lockAtEnd", "is true or false");
            lockAtEnd = Optional.of(locked);
        }
        Optional<Duration> afterArchive = Optional.empty();
        if (!decorating.node("afterArchive").virtual()) {
            // The raw value is turned into text, so a bare number such as 30 is handed to
            // Durations.parse as "30".
            String text = String.valueOf(decorating.node("afterArchive").raw());
            try {
                afterArchive = Optional.of(Durations.parse(text));
            } catch (IllegalArgumentException e) {
                // String.valueOf keeps the message usable even when the exception has no message.
                throw new Invalid("decorating.afterArchive", String.valueOf(e.getMessage()));
            }
        }
        Optional<Double> plaqueScale = Optional.empty();
        if (!root.node("plaqueScale").virtual()) {
            // A NaN default means a value that cannot be read as a number fails the range check,
            // because every comparison with NaN is false.
            double scale = root.node("plaqueScale").getDouble(Double.NaN);
            if (!(scale >= MIN_SCALE && scale <= MAX_SCALE))
                throw new Invalid("plaqueScale", "is between 0.25 and 4");
            plaqueScale = Optional.of(scale);
        }
        Optional<SeasonsConfig.InProgressFigure> inProgress = constant(root.node("inProgressFigure"),
                SeasonsConfig.InProgressFigure.class, "inProgressFigure");
        Optional<SeasonsConfig.DealAt> dealAt =
                constant(root.node("dealAt"), SeasonsConfig.DealAt.class, "dealAt");
        Optional<String> order = Optional.empty();
        if (!root.node("order").virtual()) {
            // Accepted in any case and with spaces around it; "off" is stored as empty, the same
            // as an absent key, so it is never written back.
            String o = root.node("order").getString("").strip().toLowerCase(Locale.ROOT);
            if (!o.equals("rank") && !o.equals("off"))
                throw new Invalid("order", "is rank or off, not '" + o + "'");
            order = o.equals("off") ? Optional.empty() : Optional.of(o);
        }
        Optional<String> showcase = Optional.empty();
        if (!root.node("showcase").virtual()) {
            String s = root.node("showcase").getString("").strip();
            // A blank value or any casing of "off" means no showcase; other text is kept stripped
            // but otherwise as written.
            showcase = s.isEmpty() || s.equalsIgnoreCase("off")
                    ? Optional.empty() : Optional.of(s);
        }
        return new Gallery.Settings(assignment, access, renderer, lockAtEnd, afterArchive,
                plaqueScale, inProgress, dealAt, order, showcase);
    }

    private static <E extends Enum<E>> Optional<E> constant(ConfigurationNode node, Class<E> type,
            String path) throws Invalid {
        // An absent key is empty. A present key must match a dashed name exactly and is
        // case-sensitive, unlike kind: a constant NAME_TWO matches only "name-two".
        if (node.virtual()) return Optional.empty();
        String name = node.getString("");
        for (E constant : type.getEnumConstants())
            if (dashed(constant).equals(name)) return Optional.of(constant);
        // The error lists every accepted spelling so the file can be corrected from the message
        // alone.
        throw new Invalid(path, "is one of "
                + String.join(", ",
                        Arrays.stream(type.getEnumConstants()).map(GalleryFiles::dashed).toList())
                + ", not '" + name + "'");
    }

    /** An enum constant as the file spells it: lower case, with dashes for underscores. */
    private static String dashed(Enum<?> constant) {
        // write uses the same spelling, so every enum setting it writes matches what constant
        // accepts.
        return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private static Cell cell(String id, ConfigurationNode node, String dimension, String path)
            throws Invalid {
        // Checked against the map key before anything inside the cell is read.
        if (!ID.matcher(id).matches())
            throw new Invalid(path, "cell ids are lower-case letters, digits, - and _");
        Optional<Bounds> bounds = bounds(node.node("bounds"), dimension, path + ".bounds");
        List<Anchor> anchors = new ArrayList<>();
        List<? extends ConfigurationNode> listed = node.node("anchors").childrenList();
        for (int i = 0; i < listed.size(); i++) {
            ConfigurationNode a = listed.get(i);
            String anchorPath = path + ".anchors." + i;
            String typeName = a.node("type").getString("");
            // The error path points at the type field, for example cells.a.anchors.3.type.
            AnchorType anchorType = AnchorType.of(typeName).orElseThrow(() -> new Invalid(
                    anchorPath + ".type", "unknown anchor type '" + typeName + "'"));
            // The anchor's position comes from its pos list, and its facing angle from a sibling
            // yaw key.
            Position at = point(a, dimension, anchorPath);
            OptionalInt page = a.node("page").virtual()
                    ? OptionalInt.empty() : OptionalInt.of(a.node("page").getInt());
            OptionalInt egg = OptionalInt.empty();
            if (!a.node("egg").virtual()) {
                int eggSeason = a.node("egg").getInt(0);
                // An egg needs both a trophy anchor and a season of at least 1; an egg value of 0
                // or an unreadable one fails here.
                if (anchorType != AnchorType.TROPHY || eggSeason < 1)
                    throw new Invalid(anchorPath + ".egg", "is a season number, and only a"
                            + " trophy anchor can be an egg plinth");
                egg = OptionalInt.of(eggSeason);
            }
            // The area is read for every anchor and rejected afterwards unless the anchor is an
            // entry, so an oversized "to" reports the size error first.
            Optional<Bounds> area = area(a, Optional.of(at), dimension, anchorPath);
            if (area.isPresent() && anchorType != AnchorType.ENTRY)
                throw new Invalid(anchorPath + ".to", "only an entry anchor can be an area");
            OptionalDouble scale = OptionalDouble.empty();
            if (!a.node("scale").virtual()) {
                double value = a.node("scale").getDouble(Double.NaN);
                // Uses the same NaN check as the gallery-wide plaqueScale, and additionally needs
                // a plaque anchor.
                if (anchorType != AnchorType.PLAQUE
                        || !(value >= MIN_SCALE && value <= MAX_SCALE))
                    throw new Invalid(anchorPath + ".scale",
                            "only a plaque has a scale, between 0.25 and 4");
                scale = OptionalDouble.of(value);
            }
            Optional<PlaqueFit.Facing> facing = Optional.empty();
            if (!a.node("facing").virtual()) {
                String value = a.node("facing").getString("");
                facing = PlaqueFit.Facing.of(value);
                // One message covers both a non-plaque anchor and an unknown direction.
                if (anchorType != AnchorType.PLAQUE || facing.isEmpty())
                    throw new Invalid(anchorPath + ".facing", "only a plaque faces a way:"
                            + " north, south, west, east or up");
            }
            anchors.add(new Anchor(anchorType, at, page, egg, area, scale, facing));
        }
        Map<Integer, PlayerId> owners = new HashMap<>();
        for (var owner : node.node("owners").childrenMap().entrySet()) {
            String ownerPath = path + ".owners." + owner.getKey();
            try {
                // The key is the season number and the value a UUID. NumberFormatException is an
                // IllegalArgumentException, so a bad key and a bad value land in one catch; a
                // missing value becomes the text "null" and fails to parse.
                owners.put(Integer.parseInt(String.valueOf(owner.getKey())), new PlayerId(
                        UUID.fromString(String.valueOf(owner.getValue().getString()))));
            } catch (IllegalArgumentException e) {
                throw new Invalid(ownerPath, "owners are season: player UUID");
            }
        }
        Optional<String> pose = Optional.empty();
        if (!node.node("pose").virtual()) {
            String name = node.node("pose").getString("");
            if (!Cell.POSES.contains(name))
                throw new Invalid(path + ".pose", "is one of " + String.join(", ", Cell.POSES)
                        + ", not '" + name + "'");
            // "standing" is stored as empty, the same as an absent pose, so write leaves it out.
            pose = name.equals("standing") ? Optional.empty() : Optional.of(name);
        }
        boolean shut = false;
        if (!node.node("gate").virtual()) {
            String gate = node.node("gate").getString("");
            if (!gate.equals("shut") && !gate.equals("open"))
                throw new Invalid(path + ".gate", "is open or shut, not '" + gate + "'");
            // An absent gate means open; only the exact lower-case words are accepted.
            shut = gate.equals("shut");
        }
        List<String> card = new ArrayList<>();
        for (ConfigurationNode line : node.node("card").childrenList())
            card.add(line.getString(""));
        // imported and placeholder default to false, and an absent board stays empty.
        return new Cell(id, bounds, anchors, owners, node.node("imported").getBoolean(false),
                pose, shut, node.node("placeholder").getBoolean(false), card,
                node.node("board").virtual()
                        ? OptionalInt.empty() : OptionalInt.of(node.node("board").getInt()));
    }

    static Optional<Bounds> bounds(ConfigurationNode node, String dimension, String path)
            throws Invalid {
        // A key present with no value, such as "bounds:" alone, counts as no bounds.
        if (node.virtual() || node.isNull()) return Optional.empty();
        // A missing min or max has no children, so xyz rejects it with the three-numbers message.
        Position min = xyz(node.node("min"), dimension, 0.0F, path + ".min");
        Position max = xyz(node.node("max"), dimension, 0.0F, path + ".max");
        return Optional.of(Bounds.between(dimension, min.blockX(), min.blockY(), min.blockZ(),
                max.blockX(), max.blockY(), max.blockZ()));
    }

    static Position point(ConfigurationNode node, String dimension, String path) throws Invalid {
        // Yaw defaults to 0 and is read beside pos, not inside it; the error path names pos.
        return xyz(node.node("pos"), dimension, (float) node.node("yaw").getDouble(0.0),
                path + ".pos");
    }

    static Position xyz(ConfigurationNode node, String dimension, float yaw, String path)
            throws Invalid {
        List<? extends ConfigurationNode> parts = node.childrenList();
        // A list of any length other than three, or a value that is not a list, is rejected.
        if (parts.size() != 3)
            throw new Invalid(path, "needs three whole numbers, [x, y, z]");
        int[] x = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(parts.get(i).raw() instanceof Number number))
                throw new Invalid(path, "needs three whole numbers, [x, y, z]");
            // Any Number is accepted and truncated toward zero: 10.7 becomes 10, and -3.5 becomes
            // -3.
            x[i] = number.intValue();
        }
        return new Position(dimension, x[0], x[1], x[2], yaw, 0.0F);
    }

    /** Writes {@code gallery} to {@code file} as block-style YAML, keeping backups in {@code backupDir}. */
    public static void write(Path file, Path backupDir, Gallery gallery) throws IOException {
        ConfigurationNode root = YamlConfigurationLoader.builder().build().createNode();
        // Always written as 1; read does not look at this key.
        root.node("schema-version").set(1);
        root.node("id").set(gallery.id());
        // Written in lower case, which read accepts through its upper-casing.
        root.node("kind").set(gallery.kind().name().toLowerCase(Locale.ROOT));
        // Written for every kind; a museum's 0 reads back without complaint because only other
        // kinds need a season.
        root.node("season").set(gallery.season());
        root.node("dimension").set(gallery.dimension());
        if (gallery.bounds().isPresent()) setBounds(root.node("bounds"), gallery.bounds().get());
        if (gallery.entry().isPresent()) {
            setPoint(root.node("entry"), gallery.entry().get(), gallery.areas().entry());
        }
        writeExits(root.node("exits"), gallery.exits(), gallery.areas().exits());
        // The launch point is written without an area, because read never looks for one.
        if (gallery.launch().isPresent()) setPoint(root.node("launch"), gallery.launch().get());
        Gallery.Settings settings = gallery.settings();
        if (settings.assignment().isPresent()) root.node("assignment").set(dashed(settings.assignment().get()));
        if (settings.access().isPresent()) root.node("access").set(dashed(settings.access().get()));
        if (settings.renderer().isPresent()) root.node("renderer").set(settings.renderer().get().id());
        if (settings.lockAtEnd().isPresent()) root.node("decorating", "lockAtEnd").set(settings.lockAtEnd().get());
        if (settings.afterArchive().isPresent())
            root.node("decorating", "afterArchive").set(Durations.format(settings.afterArchive().get()));
        if (settings.inProgressFigure().isPresent())
            root.node("inProgressFigure").set(dashed(settings.inProgressFigure().get()));
        if (settings.dealAt().isPresent()) root.node("dealAt").set(dashed(settings.dealAt().get()));
        if (settings.order().isPresent()) root.node("order").set(settings.order().get());
        if (settings.showcase().isPresent()) root.node("showcase").set(settings.showcase().get());
        if (settings.plaqueScale().isPresent()) root.node("plaqueScale").set(settings.plaqueScale().get());
        // Creates an ordered map, so the key exists even when there are no cells and the cells
        // keep the gallery's list order.
        root.node("cells").raw(new LinkedHashMap<>());
        for (Cell cell : gallery.cells()) {
            ConfigurationNode node = root.node("cells", cell.id());
            if (cell.bounds().isPresent()) setBounds(node.node("bounds"), cell.bounds().get());
            if (cell.imported()) node.node("imported").set(true);
            if (cell.pose().isPresent()) node.node("pose").set(cell.pose().get());
            if (cell.gateShut()) node.node("gate").set("shut");
            if (cell.placeholder()) node.node("placeholder").set(true);
            if (cell.board().isPresent()) node.node("board").set(cell.board().getAsInt());
            if (!cell.card().isEmpty()) node.node("card").setList(String.class, cell.card());
            for (Anchor anchor : cell.anchors()) {
                ConfigurationNode a = node.node("anchors").appendListNode();
                a.node("type").set(anchor.type().id());
                // An entry anchor's area goes out as a "to" corner, and the check in cell accepts
                // it because the type is written with it.
                setPoint(a, anchor.at(), anchor.area());
                if (anchor.scale().isPresent()) a.node("scale").set(anchor.scale().getAsDouble());
                if (anchor.facing().isPresent()) a.node("facing").set(anchor.facing().get().id());
                if (anchor.page().isPresent()) a.node("page").set(anchor.page().getAsInt());
                if (anchor.egg().isPresent()) a.node("egg").set(anchor.egg().getAsInt());
            }
            // The owners are sorted by season so the output is stable from one save to the next.
            for (var owner : new TreeMap<>(cell.owners()).entrySet())
                node.node("owners", Integer.toString(owner.getKey())).set(owner.getValue().toString());
            // A cell with nothing set is still written as an empty map, so it reads back as a cell
            // instead of vanishing.
            if (node.virtual() || node.empty()) node.raw(new LinkedHashMap<>());
        }
        StringWriter out = new StringWriter();
        // Rendering into a StringWriter first means a serialization failure throws before the
        // target file is touched.
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(out)).build().save(root);
        // The finished text is saved as UTF-8 bytes, with older copies kept in backupDir.
        AtomicFiles.writeKeepingBackups(file, out.toString().getBytes(StandardCharsets.UTF_8), backupDir);
    }

    static void setBounds(ConfigurationNode node, Bounds bounds) throws SerializationException {
        setXyz(node.node("min"), bounds.min());
        setXyz(node.node("max"), bounds.max());
    }

    static void setPoint(ConfigurationNode node, Position position) throws SerializationException {
        setXyz(node.node("pos"), position);
        // A yaw of 0 is left out, matching read's default; any other yaw is rounded to a whole
        // number, so 89.6 is written as 90.
        if (position.yaw() != 0.0F) node.node("yaw").set(Math.round(position.yaw()));
    }

    static void setXyz(ConfigurationNode node, Position position) throws SerializationException {
        // Only block coordinates are written; any fractional part of the position does not
        // survive.
        node.setList(Integer.class, List.of(position.blockX(), position.blockY(), position.blockZ()));
    }

    /** Allowed ids: lower-case letters, digits, - and _, at most 32 characters. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

    /** The accepted plaque scale range. */
    public static final double MIN_SCALE = 0.25;
    /**
     * Both ends are allowed, since the checks use >= and <=.
     */
    public static final double MAX_SCALE = 4.0;

    /** A namespaced dimension id. */
    static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
}
