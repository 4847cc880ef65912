/*
 * Reads and writes the hall's link structure as YAML: named points, links with their triggers,
 * targets and access rules, and an optional upgrade record. The read side walks a parsed node tree
 * top-down and returns a Contents record. Each nested helper gets a dotted path such as
 * links.door.triggers.0 so that the first bad value throws GalleryFiles.Invalid naming where it
 * sits. The write side builds a fresh node tree from a HallLayout, leaving out knobs that equal
 * their read-side defaults. It renders that tree to a string in block style and hands the bytes to
 * AtomicFiles, which keeps backups.
 */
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

/** The link structure, {@code links.yml}.  Sparse: every knob has its default, so only what
 *  differs is written. */
public final class LinksFiles {

    /**
     * The two scalar target words, shared by target when parsing and setTarget when writing, so
     * both sides agree on the spelling.
     */
    private static final String HALL   = "hall";
    private static final String RETURN = "return";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LinksFiles() {}

    /** What a `links.yml` holds: links, named points and the upgrade record. */
    public record Contents(Map<String, HallLayout.Link> links,
                           Map<String, HallLayout.Point> points,
                           Optional<HallLayout.Upgrade> upgrade) {}

    /**
     * Read `links.yml` — throws {@link GalleryFiles.Invalid} on an operator error.
     *
     * @param defaultDimension where a bare point resolves when it names no dimension.
     */
    public static Contents read(ConfigurationNode node, String defaultDimension)
            throws GalleryFiles.Invalid {
        // Points are read before links and kept in LinkedHashMaps, so entries stay in file order.
        var points = new LinkedHashMap<String, HallLayout.Point>();
        for (var entry : node.node("points").childrenMap().entrySet()) {
            var name = String.valueOf(entry.getKey());
            var where = "points." + name;
            // Checking the name before parsing the body means a bad key is reported even if its
            // body is also wrong.
            if (!HallFiles.ID.matcher(name).matches()) {
                throw new GalleryFiles.Invalid(where,
                        "point names are lower-case letters, digits, - and _");
            }
            var pointNode  = entry.getValue();
            // The dimension is resolved first because both the position and the area dressing are
            // checked against it.
            var dimension  = dimension(pointNode.node("dimension"), defaultDimension, where + ".dimension");
            var at         = point(pointNode, dimension, where);
            // The parsed position is passed as the anchor for the optional area around the point.
            var dressing   = GalleryFiles.area(pointNode, Optional.of(at), dimension, where);
            points.put(name, new HallLayout.Point(name, at, dressing));
        }

        var links = new LinkedHashMap<String, HallLayout.Link>();
        for (var entry : node.node("links").childrenMap().entrySet()) {
            var id = String.valueOf(entry.getKey());
            var where = "links." + id;
            if (!HallFiles.ID.matcher(id).matches()) {
                throw new GalleryFiles.Invalid(where,
                        "link ids are lower-case letters, digits, - and _");
            }
            links.put(id, link(id, entry.getValue(), defaultDimension, where));
        }

        // The upgrade record exists only when an upgraded section is present. Inside it, every
        // missing field falls back to an empty string or false rather than failing.
        Optional<HallLayout.Upgrade> upgrade = Optional.empty();
        var u = node.node("upgraded");
        if (!u.virtual()) {
            var before = new LinkedHashMap<String, String>();
            for (var b : u.node("before").childrenMap().entrySet()) {
                before.put(String.valueOf(b.getKey()), b.getValue().getString(""));
            }
            upgrade = Optional.of(new HallLayout.Upgrade(
                    u.node("at").getString(""),
                    u.node("done").getBoolean(false),
                    before,
                    u.node("frozen").getString("")));
        }

        return new Contents(links, points, upgrade);
    }

    private static HallLayout.Link link(String id, ConfigurationNode node,
                                        String defaultDimension, String where)
            throws GalleryFiles.Invalid {
        // A missing name and an explicit null both give an empty Optional.
        var name = Optional.ofNullable(node.node("name").getString());

        // The target is optional: target returns empty when to is absent or null.
        var to = target(node.node("to"), defaultDimension, where + ".to");

        var access = access(node, where);

        // A missing when means ALWAYS; write omits ALWAYS, so the two sides round-trip.
        var when = HallLayout.When.ALWAYS;
        if (!node.node("when").virtual()) {
            var text = node.node("when").getString("");
            when = HallLayout.When.parse(text).orElseThrow(() -> new GalleryFiles.Invalid(
                    where + ".when",
                    "is always, after-homecoming, stage frontier, stage open or played <season>"));
        }

        Optional<Position> landing = Optional.empty();
        if (!node.node("landing").virtual()) {
            var landingNode = node.node("landing");
            var dimension = dimension(landingNode.node("dimension"), defaultDimension,
                    where + ".landing");
            landing = Optional.of(point(landingNode, dimension, where + ".landing"));
        }

        // The pair id is kept as written; nothing here checks that it names another link.
        var pair = Optional.ofNullable(node.node("pair").getString());

        var triggers = new ArrayList<HallLayout.Trigger>();
        var triggerNodes = node.node("triggers").childrenList();
        // The index is part of the error path, so a problem in the second trigger reports
        // triggers.1.
        for (var i = 0; i < triggerNodes.size(); i++) {
            triggers.add(trigger(triggerNodes.get(i), defaultDimension,
                    where + ".triggers." + i));
        }

        return new HallLayout.Link(id, name, to, triggers, access, when, landing, pair);
    }

    /** The flat `access` word plus the permission `node` field. */
    private static HallLayout.Access access(ConfigurationNode node, String where)
            throws GalleryFiles.Invalid {
        // An absent access word means everyone. The node field is read every time but only carried
        // into the PERMISSION case; the other two words ignore it.
        var word = node.node("access").getString("everyone");
        var permission = Optional.ofNullable(node.node("node").getString());
        return switch (word) {
            case "everyone"   -> HallLayout.Access.EVERYONE;
            case "op"         -> HallLayout.Access.OP;
            case "permission" -> new HallLayout.Access(HallLayout.Access.Kind.PERMISSION, permission);
            default -> throw new GalleryFiles.Invalid(where + ".access",
                    "is everyone, op or permission");
        };
    }

    private static HallLayout.Trigger trigger(ConfigurationNode node, String defaultDimension,
                                              String where) throws GalleryFiles.Invalid {
        // Block kinds are tried in enum order and the first key present wins. If a trigger names
        // two kinds, the later one is silently ignored.
        for (var kind : HallLayout.BlockKind.values()) {
            var blockNode = node.node(kind.word());
            if (!blockNode.virtual()) {
                var dimension = dimension(blockNode.node("dimension"), defaultDimension,
                        where + ".dimension");
                var pos = GalleryFiles.xyz(blockNode.node("pos"), dimension, 0f, where + ".pos");
                return new HallLayout.Trigger.OnBlock(pos, kind);
            }
        }
        var areaNode = node.node("area");
        if (!areaNode.virtual()) {
            var dimension = dimension(areaNode.node("dimension"), defaultDimension,
                    where + ".dimension");
            // The area node has just been found present, so the bounds are expected to parse or
            // throw; checkArea then applies its own limits to the box.
            var bounds = GalleryFiles.bounds(areaNode, dimension, where + ".area").orElseThrow();
            GalleryFiles.checkArea(bounds, where + ".area");
            return new HallLayout.Trigger.Area(bounds);
        }
        var textNode = node.node("text");
        if (!textNode.virtual()) {
            var dimension = dimension(textNode.node("dimension"), defaultDimension,
                    where + ".dimension");
            var lines = new ArrayList<String>();
            for (var line : textNode.node("lines").childrenList()) lines.add(line.getString(""));
            var scale = textNode.node("scale").getDouble(1.0);
            // The accepted range is inclusive at both ends: 0.25 and 4 pass, 0.2 and 4.5 throw.
            if (scale < 0.25 || scale > 4.0) {
                throw new GalleryFiles.Invalid(where + ".text.scale", "is 0.25 to 4");
            }
            // The text position is read with fine, so fractional coordinates survive. The yaw
            // comes from a sibling key rather than from the position list.
            return new HallLayout.Trigger.Text(
                    fine(textNode.node("pos"), dimension,
                            (float) textNode.node("yaw").getDouble(0), where + ".text.pos"),
                    lines,
                    scale,
                    textNode.node("billboard").getString("center"),
                    textNode.node("walk").getDouble(0),
                    textNode.node("left").getBoolean(false));
        }
        // Reached only when no block kind, area or text key exists in the trigger map.
        throw new GalleryFiles.Invalid(where,
                "is one of use, step, both, area or text");
    }

    /** A point target, scalar or map form. */
    static Optional<HallLayout.Target> target(ConfigurationNode node, String defaultDimension,
                                              String where) throws GalleryFiles.Invalid {
        // An absent or explicitly null to gives no target instead of an error.
        if (node.virtual() || node.isNull()) return Optional.empty();

        // Any scalar other than the two words is rejected, including numbers and an empty string.
        if (!node.isMap()) {
            var word = node.getString("");
            if (HALL.equals(word))   return Optional.of(new HallLayout.Target.Hall());
            if (RETURN.equals(word)) return Optional.of(new HallLayout.Target.Return());
            throw new GalleryFiles.Invalid(where, "is hall, return, { season: <n> }, { point:"
                    + " <name> }, { link: <id> }, { gallery: <id> } or { pos: [x, y, z], yaw: <yaw> }");
        }

        // Map keys are checked in a fixed order: season, point, link, gallery, then a plain
        // position. If a map carries several of these, the earlier key decides.
        if (!node.node("season").virtual()) {
            var season = node.node("season").getInt(0);
            // A season below 1, such as 0 or -3, is rejected.
            if (season < 1) {
                throw new GalleryFiles.Invalid(where + ".season", "is a season number");
            }
            return Optional.of(new HallLayout.Target.SeasonSpawn(season));
        }
        if (!node.node("point").virtual()) {
            // The point, link and gallery names are stored as given; whether they resolve is not
            // checked here.
            return Optional.of(new HallLayout.Target.AtPoint(node.node("point").getString("")));
        }
        if (!node.node("link").virtual()) {
            return Optional.of(new HallLayout.Target.ToLink(node.node("link").getString("")));
        }
        if (!node.node("gallery").virtual()) {
            return Optional.of(new HallLayout.Target.ToGallery(node.node("gallery").getString("")));
        }
        // With no keyword key, the map is taken as a position with its own optional dimension.
        var dimension = dimension(node.node("dimension"), defaultDimension, where + ".dimension");
        return Optional.of(new HallLayout.Target.At(point(node, dimension, where)));
    }

    private static Position point(ConfigurationNode node, String dimension, String where)
            throws GalleryFiles.Invalid {
        // GalleryFiles.point supplies x, y, z and yaw; this helper adds pitch, which defaults to
        // 0.
        var base  = GalleryFiles.point(node, dimension, where);
        var pitch = (float) node.node("pitch").getDouble(0);
        return new Position(dimension, base.x(), base.y(), base.z(), base.yaw(), pitch);
    }

    /** A three-number list that may carry fractions. */
    private static Position fine(ConfigurationNode node, String dimension, float yaw, String where)
            throws GalleryFiles.Invalid {
        // Exactly three list children are required. A map, a scalar or a list of two or four
        // numbers all fail the same way.
        var parts = node.childrenList();
        if (parts.size() != 3) throw new GalleryFiles.Invalid(where, "needs three numbers, [x, y, z]");
        var xyz = new double[3];
        for (var i = 0; i < 3; i++) {
            // Only raw numbers pass: a quoted "1.5" is rejected. Integers and decimals both become
            // doubles, so [1.5, 64, -2.25] gives x 1.5, y 64.0, z -2.25.
            if (!(parts.get(i).raw() instanceof Number number)) {
                throw new GalleryFiles.Invalid(where, "needs three numbers, [x, y, z]");
            }
            xyz[i] = number.doubleValue();
        }
        // Text positions carry no pitch, so it is fixed at 0.
        return new Position(dimension, xyz[0], xyz[1], xyz[2], yaw, 0f);
    }

    /** A dimension id, the default when absent; anything that is not an id is rejected. */
    static String dimension(ConfigurationNode node, String defaultDimension, String where)
            throws GalleryFiles.Invalid {
        // An absent node yields the caller's default, which is then checked by the same pattern as
        // an explicit value.
        var dimension = node.getString(defaultDimension);
        if (!GalleryFiles.DIMENSION.matcher(dimension).matches()) {
            throw new GalleryFiles.Invalid(where, "'" + dimension + "' is not a dimension id");
        }
        return dimension;
    }

    /** Write the hall as a sparse `links.yml` — every omitted knob is the default. */
    public static void write(Path file, Path backupDirectory, HallLayout hall) throws IOException {
        // A new empty node tree is built each time, so nothing from the previous file survives a
        // write.
        var root = YamlConfigurationLoader.builder().build().createNode();
        root.node("schema-version").set(1);

        if (hall.upgrade().isPresent()) {
            var upgrade = hall.upgrade().get();
            var u = root.node("upgraded");
            // from is written with a fixed value, and read never looks at it.
            u.node("from").set("hall.yml");
            u.node("at").set(upgrade.at());
            u.node("done").set(upgrade.done());
            u.node("frozen").set(upgrade.frozen());
            // Each before entry becomes its own child of before, mirroring how read collects them.
            for (var b : upgrade.before().entrySet()) u.node("before", b.getKey()).set(b.getValue());
        }

        for (var point : hall.points().values()) {
            var node = root.node("points", point.name());
            node.node("dimension").set(point.at().dimension());
            setPoint(node, point.at());
            // When an area is present, GalleryFiles.setPoint is called again with it, after the
            // position has been written.
            if (point.area().isPresent()) {
                GalleryFiles.setPoint(node, point.at(), point.area());
            }
        }

        for (var link : hall.links().values()) {
            var node = root.node("links", link.id());
            if (link.name().isPresent()) node.node("name").set(link.name().get());
            if (link.to().isPresent())   setTarget(node.node("to"), link.to().get());
            // The access word is written even when it is the everyone default.
            node.node("access").set(link.access().word());
            if (link.access().node().isPresent()) node.node("node").set(link.access().node().get());
            // This is the counterpart of the ALWAYS default applied on read.
            if (!link.when().equals(HallLayout.When.ALWAYS)) node.node("when").set(link.when().text());
            if (link.landing().isPresent()) {
                node.node("landing", "dimension").set(link.landing().get().dimension());
                setPoint(node.node("landing"), link.landing().get());
            }
            if (link.pair().isPresent()) node.node("pair").set(link.pair().get());
            var triggers = node.node("triggers");
            for (var trigger : link.triggers()) {
                // Each trigger becomes a new list element holding a single key, the same shape
                // that trigger expects on read.
                var t = triggers.appendListNode();
                switch (trigger) {
                    case HallLayout.Trigger.OnBlock(Position block, HallLayout.BlockKind kind) -> {
                        var b = t.node(kind.word());
                        b.node("dimension").set(block.dimension());
                        GalleryFiles.setXyz(b.node("pos"), block);
                    }
                    case HallLayout.Trigger.Area(Bounds box) -> {
                        var a = t.node("area");
                        a.node("dimension").set(box.dimension());
                        GalleryFiles.setBounds(a, box);
                    }
                    case HallLayout.Trigger.Text text -> {
                        var x = t.node("text");
                        x.node("dimension").set(text.at().dimension());
                        // Coordinates are rounded to hundredths, so 10.456 is saved as 10.46 and a
                        // later read sees the rounded value.
                        x.node("pos").setList(Double.class, List.of(
                                round(text.at().x()), round(text.at().y()), round(text.at().z())));
                        // The yaw is stored as a whole number: 37.6 is saved as 38.
                        if (text.at().yaw() != 0) x.node("yaw").set(Math.round(text.at().yaw()));
                        x.node("lines").setList(String.class, text.lines());
                        x.node("scale").set(text.scale());
                        x.node("billboard").set(text.billboard());
                        // Each of these is written only when it differs from the read-side
                        // default: walk 0, left false. Scale and billboard are always written.
                        if (text.walk() != 0) x.node("walk").set(text.walk());
                        if (text.left()) x.node("left").set(true);
                    }
                }
            }
        }

        // The YAML is rendered into memory first, so the file is touched only once, through the
        // atomic write.
        var buffer = new StringWriter();
        YamlConfigurationLoader.builder().nodeStyle(NodeStyle.BLOCK)
                .sink(() -> new BufferedWriter(buffer)).build().save(root);
        AtomicFiles.writeKeepingBackups(file, buffer.toString().getBytes(StandardCharsets.UTF_8),
                backupDirectory);
    }

    /** Rounds a coordinate to the hundredth, for readable files. */
    private static double round(double value) {
        // Scaling by 100, rounding and dividing back keeps two decimals: 12.3456 becomes 1234.56,
        // then 1235, then 12.35. Math.round rounds halves upward, so -1.235 becomes -1.23.
        return Math.round(value * 100) / 100.0;
    }

    private static void setPoint(ConfigurationNode node, Position at)
            throws SerializationException {
        GalleryFiles.setPoint(node, at);
        // Pitch is written only when non-zero and rounded to a whole number, so 12.6 comes back as
        // 13 on the next read.
        if (at.pitch() != 0) node.node("pitch").set(Math.round(at.pitch()));
    }

    /** Write a target in its compact form. */
    static void setTarget(ConfigurationNode node, HallLayout.Target to)
            throws SerializationException {
        // Each case writes the form target parses. The two words become a plain scalar; the others
        // become a map with a single key, or a dimension plus coordinates for a bare position.
        switch (to) {
            case HallLayout.Target.Hall hall -> node.set(HALL);
            case HallLayout.Target.Return r -> node.set(RETURN);
            case HallLayout.Target.SeasonSpawn season -> node.node("season").set(season.season());
            case HallLayout.Target.AtPoint at -> node.node("point").set(at.point());
            case HallLayout.Target.ToLink link -> node.node("link").set(link.link());
            case HallLayout.Target.ToGallery gallery -> node.node("gallery").set(gallery.gallery());
            case HallLayout.Target.At at -> {
                node.node("dimension").set(at.at().dimension());
                setPoint(node, at.at());
            }
        }
    }
}
