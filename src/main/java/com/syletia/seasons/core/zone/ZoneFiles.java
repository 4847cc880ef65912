/*
 * Turns the zones section of a configuration tree into Zone definitions and Homecoming's unlock
 * condition, and writes them back using the same keys and layout. Reading starts at zones or
 * homecoming, goes through zone, and then into the shape, mode, condition and number helpers. Each
 * helper carries a dotted path so that any rejection surfaces as an Invalid naming the offending
 * key. Shapes and conditions nest, so shape and shapes recurse into each other, as do condition
 * and its any and all lists. Writing follows the same nesting: one key per kind, and list entries
 * for parts.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Reads and writes the zones file - grounds you own: where they are, what
    they do, when they open, and what is exempt. */
public final class ZoneFiles {

    private ZoneFiles() {}

    /** A zone, or the homecoming line, didn't match the format known. */
    public static final class Invalid extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The dotted location of the bad key, built up by appending each key or list index, for
         * example zones.spawn.shape.box.min or homecoming.unlock.
         */
        private final String path;

        public Invalid(String path, String message) {
            super(message);
            this.path = path;
        }

        /** The path in the file to the thing that is wrong. */
        public String path() {
            return this.path;
        }
    }

    /**
     * A namespace and a path joined by one colon, both lower-case: minecraft:the_nether passes,
     * while Minecraft:Overworld or a bare overworld fails.
     */
    private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Shared by both shape errors, so the accepted kinds read the same whether the node is
     * malformed or names an unknown kind.
     */
    private static final String SHAPES =
        "cylinder, box, polygon, outside, y-above, y-below, union or difference";

    // The zones themselves: id -> definition
    /** Reads the zones under {@code zones:}. A zone's group may not share
        its name with another zone. */
    public static Map<String, Zone> zones(ConfigurationNode node) throws Invalid {
        // A TreeMap keeps zones sorted by id, so the group check below visits them in id order and
        // reports the alphabetically first clash.
        Map<String, Zone> zones = new TreeMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.childrenMap().entrySet()) {
            // Keys arrive as Object, so a numeric key such as 7 becomes the id "7" and still goes
            // through Zone.validId in zone.
            String id = String.valueOf(entry.getKey());
            zones.put(id, zone(id, entry.getValue(), "zones." + id));
        }
        // Runs only after every zone is read, since a group may name a zone declared later in the
        // file.
        for (Zone zone : zones.values()) {
            // A group equal to the zone's own id passes, and only another zone's id fails: with
            // zones spawn and market, market grouped as spawn throws at zones.market.group.
            if (zone.group().filter(g -> zones.containsKey(g) && !g.equals(zone.id())).isPresent())
                throw new Invalid("zones." + zone.id() + ".group",
                    "a zone has that name: " + zone.group().get());
        }
        return zones;
    }

    /** When Homecoming opens. Absent, it is manual. */
    public static UnlockCondition homecoming(ConfigurationNode node) throws Invalid {
        ConfigurationNode unlock = node.node("unlock");
        // Absent (virtual) or written empty (null) both fall back to manual unlock.
        if (unlock.virtual() || unlock.isNull()) return new UnlockCondition.Manual();
        UnlockCondition condition = condition(unlock, "homecoming.unlock");
        // Rejected because Homecoming's own unlock would then wait on Homecoming opening.
        if (condition instanceof UnlockCondition.Homecoming)
            throw new Invalid("homecoming.unlock", "Homecoming can't wait for itself");
        return condition;
    }

    private static Zone zone(String id, ConfigurationNode node, String path) throws Invalid {
        // Checked first, so a bad id is reported at the zone's own path rather than at one of its
        // keys.
        if (!Zone.validId(id))
            throw new Invalid(path, "zone ids are lower-case letters, digits and dashes, and not homecoming");
        if (!node.isMap()) throw new Invalid(path, "a zone needs at least a dimension and a shape");
        // A missing dimension defaults to minecraft:overworld, and that default still goes through
        // the pattern check.
        String dimension = node.node("dimension").getString("minecraft:overworld");
        if (!DIMENSION.matcher(dimension).matches())
            throw new Invalid(path + ".dimension", "'" + dimension + "' is not a dimension id");
        ZoneShape shape = shape(node.node("shape"), path + ".shape");
        ZoneMode mode = mode(node.node("mode"), ZoneMode.BLOCK, path + ".mode");
        ZoneMode after = mode(node.node("afterUnlock"), ZoneMode.OFF, path + ".afterUnlock");
        // Once unlocked, a zone may only turn off or stay no-build; announce and block are
        // rejected here even though mode accepts them.
        if (after != ZoneMode.OFF && after != ZoneMode.NO_BUILD)
            throw new Invalid(path + ".afterUnlock", "is off or no-build, not " + after.id());
        ConfigurationNode until = node.node("lockedUntil");
        // Without lockedUntil, a zone opens together with Homecoming.
        UnlockCondition lockedUntil = until.virtual() || until.isNull()
            ? new UnlockCondition.Homecoming()
            : condition(until, path + ".lockedUntil");
        List<ZoneShape.Box> exempt = new ArrayList<>();
        // A missing exempt key has no children, so a zone has no exempt boxes by default; each
        // box's errors name its index, such as .exempt.2.
        List<? extends ConfigurationNode> boxes = node.node("exempt").childrenList();
        for (int i = 0; i < boxes.size(); i++) exempt.add(box(boxes.get(i), path + ".exempt." + i));
        String message = node.node("message").getString();
        // A blank or absent message is stored as empty, so whitespace-only text is never kept.
        return new Zone(id, dimension, shape, mode, lockedUntil, after, exempt,
            message == null || message.isBlank() ? Optional.empty() : Optional.of(message),
            group(node.node("group"), path + ".group"));
    }

    /** The named ground a zone belongs to, when anything does. */
    private static Optional<String> group(ConfigurationNode node, String path) throws Invalid {
        // An absent or null group leaves the zone ungrouped; any value present must pass the same
        // rule as zone ids.
        if (node.virtual() || node.isNull()) return Optional.empty();
        String group = node.getString("");
        if (!Zone.validId(group))
            throw new Invalid(path, "a group is named as a zone is, and not homecoming");
        return Optional.of(group);
    }

    private static ZoneShape shape(ConfigurationNode node, String path) throws Invalid {
        // The shape node must be a map with exactly one key, the kind; a node with both box and
        // cylinder, or with no key at all, fails here.
        if (!node.isMap() || node.childrenMap().size() != 1)
            throw new Invalid(path, "a shape is one of " + SHAPES);
        String kind = String.valueOf(node.childrenMap().keySet().iterator().next());
        ConfigurationNode shape = node.node(kind);
        return switch (kind) {
            case "cylinder" -> cylinder(shape, path + ".cylinder");
            case "box" -> box(shape, path + ".box");
            case "outside" -> outside(shape, path + ".outside");
            case "polygon" -> polygon(shape, path + ".polygon");
            case "union" -> {
                // Any IllegalArgumentException from the constructor is rewrapped with a file path.
                // Invalid thrown while reading the parts is a checked Exception, so it passes
                // through uncaught.
                try {
                    yield new ZoneShape.Union(shapes(shape, path + ".union"));
                } catch (IllegalArgumentException e) {
                    throw new Invalid(path + ".union", String.valueOf(e.getMessage()));
                }
            }
            case "difference" -> {
                try {
                    // Both of and minus must be non-empty lists, since shapes rejects an empty or
                    // missing list.
                    yield new ZoneShape.Difference(
                        shapes(shape.node("of"), path + ".difference.of"),
                        shapes(shape.node("minus"), path + ".difference.minus"));
                } catch (IllegalArgumentException e) {
                    throw new Invalid(path + ".difference", String.valueOf(e.getMessage()));
                }
            }
            // y-above and y-below take a bare number, not a map.
            case "y-above" -> new ZoneShape.YAbove(height(shape, path + ".y-above"));
            case "y-below" -> new ZoneShape.YBelow(height(shape, path + ".y-below"));
            default -> throw new Invalid(path, "a shape is one of " + SHAPES + ", not " + kind);
        };
    }

    /** A shape that has everything outside of it for a zone. */
    private static ZoneShape outside(ConfigurationNode node, String path) throws Invalid {
        if (!node.isMap() || node.childrenMap().size() != 1)
            throw new Invalid(path, "is the outside of one circle or one box");
        String kind = String.valueOf(node.childrenMap().keySet().iterator().next());
        ConfigurationNode inner = node.node(kind);
        String at = path + "." + kind;
        return switch (kind) {
            case "circle" -> {
                double[] center = numbers(inner.node("center"), 2, at + ".center", "[x, z]");
                yield new ZoneShape.OutsideCircle(center[0], center[1], radius(inner, at));
            }
            case "box" -> {
                double[] min = numbers(inner.node("min"), 2, at + ".min", "[x, z]");
                double[] max = numbers(inner.node("max"), 2, at + ".max", "[x, z]");
                // Corners are floored to block coordinates, so min [-0.5, 2.7] becomes -1, 2;
                // unlike a plain box, there are no y values.
                yield ZoneShape.OutsideBox.between(
                    (int) Math.floor(min[0]), (int) Math.floor(min[1]),
                    (int) Math.floor(max[0]), (int) Math.floor(max[1]));
            }
            default -> throw new Invalid(path, "is the outside of a circle or a box, not " + kind);
        };
    }

    /** A whole-number height, for y-above and y-below. */
    private static int height(ConfigurationNode node, String path) throws Invalid {
        // Only a Number with no fractional part is accepted: 64 and 64.0 give 64, while 64.5 or
        // the string "64" fail.
        if (node.raw() instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue()))
            return number.intValue();
        throw new Invalid(path, "needs a whole number, the y it starts at");
    }

    /** A circle's radius: a number of blocks, more than none. */
    private static double radius(ConfigurationNode node, String path) throws Invalid {
        Object radius = node.node("radius").raw();
        // The comparison rejects zero, negatives and NaN, since NaN > 0.0 is false.
        if (radius instanceof Number number && number.doubleValue() > 0.0)
            return number.doubleValue();
        throw new Invalid(path + ".radius", "needs a number of blocks more than 0");
    }

    private static ZoneShape.Cylinder cylinder(ConfigurationNode node, String path) throws Invalid {
        double[] center = numbers(node.node("center"), 2, path + ".center", "[x, z]");
        // radius looks up the radius child itself, so it takes the cylinder's node.
        double radius = radius(node, path);
        OptionalInt minY = whole(node.node("minY"), path + ".minY");
        OptionalInt maxY = whole(node.node("maxY"), path + ".maxY");
        try {
            return new ZoneShape.Cylinder(center[0], center[1], radius, minY, maxY);
        } catch (IllegalArgumentException e) {
            throw new Invalid(path, String.valueOf(e.getMessage()));
        }
    }

    private static ZoneShape.Polygon polygon(ConfigurationNode node, String path) throws Invalid {
        List<ZoneShape.Corner> corners = new ArrayList<>();
        List<? extends ConfigurationNode> points = node.node("points").childrenList();
        for (int i = 0; i < points.size(); i++) {
            // Each point is an [x, z] pair whose errors name its index, such as .points.3. No
            // corner count is checked here; an IllegalArgumentException from the constructor
            // becomes Invalid instead.
            double[] xz = numbers(points.get(i), 2, path + ".points." + i, "[x, z]");
            corners.add(new ZoneShape.Corner(xz[0], xz[1]));
        }
        try {
            return new ZoneShape.Polygon(corners,
                whole(node.node("minY"), path + ".minY"), whole(node.node("maxY"), path + ".maxY"));
        } catch (IllegalArgumentException e) {
            throw new Invalid(path, String.valueOf(e.getMessage()));
        }
    }

    /** The shapes a combinator is built from. */
    private static List<ZoneShape> shapes(ConfigurationNode node, String path) throws Invalid {
        List<? extends ConfigurationNode> list = node.childrenList();
        if (list.isEmpty()) throw new Invalid(path, "needs a list of shapes");
        // Limits nesting by counting union and difference in the path from its last shape key on,
        // so the zone id is never counted: a split with limit -1 gives
        // one piece more than there are matches. So zones.a.shape.union.0.union.0.union has three
        // matches and four pieces and passes, while a fourth level gives five pieces and fails.
        if (path.substring(path.lastIndexOf("shape")).split("(union|difference)", -1).length > 4)
            throw new Invalid(path, "unions and differences nest at most 3 deep");
        List<ZoneShape> shapes = new ArrayList<>();
        // Each element is a full shape node with its own one-key map, read recursively through
        // shape.
        for (int i = 0; i < list.size(); i++) shapes.add(shape(list.get(i), path + "." + i));
        return shapes;
    }

    private static ZoneShape.Box box(ConfigurationNode node, String path) throws Invalid {
        double[] min = numbers(node.node("min"), 3, path + ".min", "[x, y, z]");
        double[] max = numbers(node.node("max"), 3, path + ".max", "[x, y, z]");
        // Every coordinate is floored, so fractional values snap to the block that contains them.
        return ZoneShape.Box.between(
            (int) Math.floor(min[0]), (int) Math.floor(min[1]), (int) Math.floor(min[2]),
            (int) Math.floor(max[0]), (int) Math.floor(max[1]), (int) Math.floor(max[2]));
    }

    /** A list of a set number of numbers: a point, or a corner. */
    private static double[] numbers(ConfigurationNode node, int count, String path, String form)
        throws Invalid {
        List<? extends ConfigurationNode> list = node.childrenList();
        // The count must match exactly, and a missing node fails like a short list. Every element
        // must also be a Number, so [1, "2"] fails with the same message.
        if (list.size() != count) throw new Invalid(path, "needs " + count + " numbers, " + form);
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            if (!(list.get(i).raw() instanceof Number number))
                throw new Invalid(path, "needs " + count + " numbers, " + form);
            out[i] = number.doubleValue();
        }
        return out;
    }

    /** A whole number, or nothing set. */
    private static OptionalInt whole(ConfigurationNode node, String path) throws Invalid {
        if (node.virtual() || node.isNull()) return OptionalInt.empty();
        if (!(node.raw() instanceof Number number)) throw new Invalid(path, "needs a whole number");
        // Any Number is accepted and cut by intValue, so 70.9 becomes 70; only an absent or null
        // key gives empty.
        return OptionalInt.of(number.intValue());
    }

    private static ZoneMode mode(ConfigurationNode node, ZoneMode fallback, String path) throws Invalid {
        if (node.virtual() || node.isNull()) return fallback;
        Object raw = node.raw();
        if (Boolean.FALSE.equals(raw)) return ZoneMode.OFF; // YAML reads a bare off as false

        // Any other raw value is turned into text and looked up by ZoneMode.of; an unknown word
        // fails and the message lists the accepted ones.
        String text = String.valueOf(raw);
        return ZoneMode.of(text).orElseThrow(() ->
            new Invalid(path, "is off, announce, block or no-build, not " + text));
    }

    // An unlock condition is one word, or a map naming a single kind of condition
    private static UnlockCondition condition(ConfigurationNode node, String path) throws Invalid {
        if (!node.isMap()) {
            // As a scalar, a condition is one word, manual or homecoming; a bare date or number
            // falls to the default case and fails.
            return switch (String.valueOf(node.raw())) {
                case "manual" -> new UnlockCondition.Manual();
                case "homecoming" -> new UnlockCondition.Homecoming();
                default -> throw new Invalid(path, "is homecoming, manual, or one of date, after,"
                    + " dragonKilled, playersReachedEnd, any and all");
            };
        }
        // Two kinds side by side, such as date and after, must instead be written under any or
        // all.
        if (node.childrenMap().size() != 1)
            throw new Invalid(path, "names one kind of condition; combine them with any or all");
        String kind = String.valueOf(node.childrenMap().keySet().iterator().next());
        ConfigurationNode value = node.node(kind);
        String at = path + "." + kind;
        // Any IllegalArgumentException raised while building a condition is rewrapped at the
        // kind's path; Invalid from nested parts passes through untouched.
        try {
            return switch (kind) {
                case "manual" -> new UnlockCondition.Manual();
                case "homecoming" -> new UnlockCondition.Homecoming();
                case "date" -> new UnlockCondition.At(ZonedTimes.parse(value.getString("")));
                case "after" -> new UnlockCondition.After(Durations.parse(value.getString("")));
                case "dragonKilled" -> {
                    // True is the kill itself; a duration is the kill and then a wait
                    if (Boolean.TRUE.equals(value.raw())) yield new UnlockCondition.DragonKilled();
                    // false or a missing value is rejected; any other value, such as 15m, is read
                    // as text and parsed as the wait.
                    if (value.raw() instanceof Boolean || value.raw() == null)
                        throw new Invalid(at, "is true, or how long after the kill, such as 15m");
                    yield new UnlockCondition.DragonKilled(Durations.parse(value.getString("")));
                }
                case "playersReachedEnd" -> {
                    // A fractional count is cut by intValue, so 2.5 means 2, while 0.5 becomes 0
                    // and fails.
                    if (!(value.raw() instanceof Number number) || number.intValue() < 1)
                        throw new Invalid(at, "needs a number of players, 1 or more");
                    yield new UnlockCondition.PlayersReachedEnd(number.intValue());
                }
                case "any", "all" -> {
                    List<UnlockCondition> parts = new ArrayList<>();
                    List<? extends ConfigurationNode> list = value.childrenList();
                    if (list.isEmpty()) throw new Invalid(at, "needs a list of conditions");
                    // Each part is a full condition, so any and all can nest; errors name the part
                    // by index, such as .any.1.
                    for (int i = 0; i < list.size(); i++) parts.add(condition(list.get(i), at + "." + i));
                    yield kind.equals("any") ? new UnlockCondition.Any(parts) : new UnlockCondition.All(parts);
                }
                default -> throw new Invalid(path, "is homecoming, manual, or one of date, after,"
                    + " dragonKilled, playersReachedEnd, any and all, not " + kind);
            };
        } catch (IllegalArgumentException e) {
            throw new Invalid(at, String.valueOf(e.getMessage()));
        }
    }

    /** A zone, by edit: one ground changes, the rest of the file is untouched. */
    public static void write(ConfigurationNode zones, Zone zone) throws SerializationException {
        ConfigurationNode node = zones.node(zone.id());
        // One of exempt, shape and unlock can become several: make sure no old
        // boxes or clauses are left behind
        node.raw(null);
        node.node("dimension").set(zone.dimension());
        writeShape(node.node("shape"), zone.shape());
        // Optional group and message are written only when present, matching how reading treats an
        // absent key.
        if (zone.group().isPresent()) node.node("group").set(zone.group().get());
        node.node("mode").set(zone.mode().id());
        writeCondition(node.node("lockedUntil"), zone.lockedUntil());
        node.node("afterUnlock").set(zone.afterUnlock().id());
        // Each box takes one list entry, so the list ends up holding exactly zone.exempt() in
        // order; with no boxes, no exempt key is written.
        for (ZoneShape.Box box : zone.exempt()) writeBox(node.node("exempt").appendListNode(), box);
        if (zone.message().isPresent()) node.node("message").set(zone.message().get());
    }

    /** A shape, in the format that readShape reads. */
    static void writeShape(ConfigurationNode node, ZoneShape shape) throws SerializationException {
        // A pattern switch with no default must cover every ZoneShape kind. Each case writes the
        // single key that shape dispatches on.
        switch (shape) {
            case ZoneShape.Cylinder cylinder -> {
                ConfigurationNode at = node.node("cylinder");
                // number keeps whole coordinates as integers, so a center of 100.0 is written as
                // 100.
                at.node("center").appendListNode().set(number(cylinder.centerX()));
                at.node("center").appendListNode().set(number(cylinder.centerZ()));
                at.node("radius").set(number(cylinder.radius()));
                if (cylinder.minY().isPresent()) at.node("minY").set(cylinder.minY().getAsInt());
                if (cylinder.maxY().isPresent()) at.node("maxY").set(cylinder.maxY().getAsInt());
            }
            case ZoneShape.Box box -> writeBox(node.node("box"), box);
            case ZoneShape.OutsideCircle circle -> {
                ConfigurationNode at = node.node("outside", "circle");
                at.node("center").appendListNode().set(number(circle.centerX()));
                at.node("center").appendListNode().set(number(circle.centerZ()));
                at.node("radius").set(number(circle.radius()));
            }
            case ZoneShape.OutsideBox box -> {
                ConfigurationNode at = node.node("outside", "box");
                at.node("min").setList(Integer.class, List.of(box.minX(), box.minZ()));
                at.node("max").setList(Integer.class, List.of(box.maxX(), box.maxZ()));
            }
            case ZoneShape.YAbove above -> node.node("y-above").set(above.y());
            case ZoneShape.YBelow below -> node.node("y-below").set(below.y());
            case ZoneShape.Polygon polygon -> {
                ConfigurationNode at = node.node("polygon");
                for (ZoneShape.Corner corner : polygon.corners()) {
                    ConfigurationNode point = at.node("points").appendListNode();
                    point.appendListNode().set(number(corner.x()));
                    point.appendListNode().set(number(corner.z()));
                }
                if (polygon.minY().isPresent()) at.node("minY").set(polygon.minY().getAsInt());
                if (polygon.maxY().isPresent()) at.node("maxY").set(polygon.maxY().getAsInt());
            }
            case ZoneShape.Union union -> {
                // Each part gets its own list entry, and the recursion writes nested combinators
                // as nested one-key maps.
                for (ZoneShape part : union.of()) writeShape(node.node("union").appendListNode(), part);
            }
            case ZoneShape.Difference difference -> {
                for (ZoneShape part : difference.of())
                    writeShape(node.node("difference", "of").appendListNode(), part);
                for (ZoneShape part : difference.minus())
                    writeShape(node.node("difference", "minus").appendListNode(), part);
            }
        }
    }

    /** A shape read from its own node. */
    static ZoneShape readShape(ConfigurationNode node) throws Invalid {
        // Paths start at shape, so errors read like shape.box.min wherever the node sits.
        return shape(node, "shape");
    }

    /** A number, as a whole one when it is one. */
    private static Number number(double value) {
        // Whole values inside the int range become Integer: 12.0 gives 12, while 12.5 and 3e10
        // stay Double, the latter because it exceeds the int range.
        return value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE
            ? (Number) (int) value : (Number) value;
    }

    private static void writeBox(ConfigurationNode node, ZoneShape.Box box) throws SerializationException {
        // The corners are already integers, and box floors on reading, so these values read back
        // unchanged.
        node.node("min").setList(Integer.class, List.of(box.minX(), box.minY(), box.minZ()));
        node.node("max").setList(Integer.class, List.of(box.maxX(), box.maxY(), box.maxZ()));
    }

    /** Homecoming's unlock and nothing else in the file. */
    public static void writeHomecoming(ConfigurationNode node, UnlockCondition condition)
        throws SerializationException {
        // Removing the old unlock first keeps a previous map, such as an any list, from mixing
        // with the new value.
        node.removeChild("unlock");
        writeCondition(node.node("unlock"), condition);
    }

    private static void writeCondition(ConfigurationNode node, UnlockCondition condition)
        throws SerializationException {
        switch (condition) {
            case UnlockCondition.Manual unused -> node.set("manual");
            case UnlockCondition.Homecoming unused -> node.set("homecoming");
            case UnlockCondition.At at -> node.node("date").set(ZonedTimes.format(at.time()));
            case UnlockCondition.After after -> node.node("after").set(Durations.format(after.after()));
            case UnlockCondition.DragonKilled dragon -> {
                // A zero wait is written as true, the form that reading turns into a DragonKilled
                // with no wait.
                if (dragon.after().isZero()) node.node("dragonKilled").set(true);
                else node.node("dragonKilled").set(Durations.format(dragon.after()));
            }
            case UnlockCondition.PlayersReachedEnd end ->
                node.node("playersReachedEnd").set(end.players());
            case UnlockCondition.Any any -> {
                // Parts go into list entries under any or all, recursing the way condition reads
                // them.
                for (UnlockCondition part : any.any()) writeCondition(node.node("any").appendListNode(), part);
            }
            case UnlockCondition.All all -> {
                for (UnlockCondition part : all.all()) writeCondition(node.node("all").appendListNode(), part);
            }
        }
    }
}
