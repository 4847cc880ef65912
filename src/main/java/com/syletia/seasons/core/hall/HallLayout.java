/*
 * An immutable description of a hall: where it sits, its hub box, spawn, exit positions and areas,
 * named links and points, frozen links, an optional upgrade in progress and named display areas.
 * Every change goes through a with or without method that copies the affected collection, edits
 * the copy and builds a new layout. The compact constructor then copies each collection again into
 * an unmodifiable, insertion-ordered form, so a layout never shares mutable state with its
 * callers. Links bundle triggers, access and a When rule, and the lookups by id, name or block
 * position read these maps in insertion order.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/// The hall, plain data: its dimension, the optional hub area, where it is
/// entered, its exits, where the links are placed, custom points and display
/// areas.
///
/// Exits are multiple: several paths out of one hall. Hub is optional because a
/// hall without one is a real state: no hub area has been drawn yet.
///
/// Triggers are where a link's doorway sits: OnBlock(at, kind) fires on a click,
/// a step, or both; Area(box) fires on entry. A link with no trigger and no
/// landing is recorded but not yet placed.
public record HallLayout(String dimension, Optional<Bounds> hub, Optional<Position> spawn,
                         List<Position> exits, Map<String, Link> links,
                         Gallery.Areas areas,
                         Map<String, Point> points, Map<String, Link> frozen,
                         Optional<Upgrade> upgrade, Map<String, Bounds> displayAreas) {

    /**
     * Used as the dimension of NONE and of the parked position that Link.block falls back to.
     */
    public static final String OVERWORLD = "minecraft:overworld";

    /**
     * Chains through the six-argument constructor, so the areas become Gallery.Areas.NONE.
     */
    public HallLayout(String dimension, Optional<Bounds> hub, Optional<Position> spawn,
                      List<Position> exits, Map<String, Link> links) {
        this(dimension, hub, spawn, exits, links, Gallery.Areas.NONE);
    }

    public HallLayout(String dimension, Optional<Bounds> hub, Optional<Position> spawn,
                      List<Position> exits, Map<String, Link> links, Gallery.Areas areas) {
        // Points, frozen links and display areas start empty, and there is no upgrade.
        this(dimension, hub, spawn, exits, links, areas, Map.of(), Map.of(), Optional.empty(), Map.of());
    }

    /// Display areas: named regions beyond the fixed hub. Whether a position lies
    /// inside any of them.
    public boolean inDisplayArea(Position position) {
        // False when no display area is defined; overlapping areas are fine, since one match is
        // enough.
        return displayAreas.values().stream().anyMatch(b -> b.contains(position));
    }

    public HallLayout withDisplayArea(String id, Bounds area) {
        // The stored map is unmodifiable, so the edit happens on a copy; put on an existing id
        // replaces the box but keeps its original place in the order.
        var next = new java.util.LinkedHashMap<>(displayAreas);
        next.put(id, area);
        return new HallLayout(dimension, hub, spawn, exits, links, areas, points, frozen, upgrade, next);
    }

    public HallLayout withoutDisplayArea(String id) {
        var next = new java.util.LinkedHashMap<>(displayAreas);
        // Removing an id that is not there gives a layout equal to this one.
        next.remove(id);
        return new HallLayout(dimension, hub, spawn, exits, links, areas, points, frozen, upgrade, next);
    }

    /// An in progress hall replacement: which hall is being rebuilt, whether it is
    /// done, the old doorways keyed by id, and the frozen snapshot the rebuild
    /// copies from.
    public record Upgrade(String at, boolean done, Map<String, String> before, String frozen) {
        public Upgrade {
            // Copied and wrapped so the record's map cannot change after construction, even if the
            // caller's map does.
            before = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(before));
        }
        /**
         * Only the done flag changes; the hall, the old doorways and the snapshot name carry over.
         */
        public Upgrade finished() { return new Upgrade(at, true, before, frozen); }
        /// The same upgrade, copying from another frozen snapshot.
        public Upgrade recopied(String next) { return new Upgrade(at, done, before, next); }
    }

    /// What a block trigger fires on: a click, a step on the block, or both.
    /// `USE` is a click; `STEP` a step; `BOTH` either.
    public enum BlockKind {
        USE,
        STEP,
        BOTH;

        /**
         * USE and BOTH count as clicks; STEP and BOTH count as steps.
         */
        public boolean clicked() { return this != STEP; }
        public boolean stepped() { return this != USE; }
        /**
         * The lower-case constant name: "use", "step" or "both".
         */
        public String word() { return name().toLowerCase(java.util.Locale.ROOT); }

        public static java.util.Optional<BlockKind> of(String word) {
            // Matching is exact and case-sensitive, so "USE" or " use" gives empty.
            for (BlockKind kind : values()) if (kind.word().equals(word)) return java.util.Optional.of(kind);
            return java.util.Optional.empty();
        }
    }

    /// Where a trigger sits. OnBlock fires when the player clicks or steps on the
    /// block; Area fires on entry into the box and sits at its minimum corner.
    /// Text carries display lines at a position, with a scale, a billboard mode,
    /// a walk value and a left flag.
    public sealed interface Trigger {
        Position at();

        record OnBlock(Position at, BlockKind kind) implements Trigger {
        }

        record Area(Bounds box) implements Trigger {
            /**
             * An area reports its minimum corner as its position, which is what Link.block returns
             * for an area-only link.
             */
            public Position at() { return box.min(); }
        }

        record Text(Position at, List<String> lines, double scale, String billboard,
                    double walk, boolean left) implements Trigger {
            /**
             * The lines are copied on every construction, withLines included, so a caller's list
             * cannot change the trigger later.
             */
            public Text { lines = List.copyOf(lines); }
            public Text withScale(double next) {
                return new Text(at, lines, next, billboard, walk, left);
            }
            public Text withLines(List<String> next) {
                return new Text(at, next, scale, billboard, walk, left);
            }
        }
    }

    /// Who may activate a link: everyone, operators, or the holders of a
    /// permission node. The default node is named by the link id,
    /// seasons.link.use.<id>.
    public record Access(Kind kind, Optional<String> node) {
        public enum Kind { EVERYONE, OP, PERMISSION }

        /**
         * Shared constants; Link.simple compares with equals, so any Access of kind EVERYONE with
         * no node counts as open.
         */
        public static final Access EVERYONE = new Access(Kind.EVERYONE, Optional.empty());
        public static final Access OP = new Access(Kind.OP, Optional.empty());

        /// The node a permission check asks for: the chosen node, or the default by id.
        public String node(String link) {
            // The kind is not consulted here. With no chosen node, link "l3" gives
            // "seasons.link.use.l3".
            return node.orElse("seasons.link.use." + link);
        }

        public String word() { return kind.name().toLowerCase(java.util.Locale.ROOT); }
    }

    /// When a link is live: always, after the homecoming, at a stage (frontier or
    /// open), or once a season has been played.
    public record When(String kind, OptionalInt season, Optional<String> stage, boolean strict) {
        /**
         * Built with the three-argument constructor, so strict is off; a strict "always" is
         * therefore not equal to ALWAYS and makes a link not simple.
         */
        public static final When ALWAYS = new When("always", OptionalInt.empty(), Optional.empty());
        /// The word that flags the strict reading.
        public static final String STRICT = "--strict";

        /// The plain reading, strict off; parse flips the flag when the text carries --strict.
        public When(String kind, OptionalInt season, Optional<String> stage) {
            this(kind, season, stage, false);
        }

        public String text() {
            String base = switch (kind) {
                // Fallbacks keep the text printable: a stage with no value reads "stage open" and
                // a played rule with no season reads "played 0".
                case "stage" -> "stage " + stage.orElse("open");
                case "played" -> "played " + season.orElse(0);
                default -> kind;
            };
            // The text round-trips through parse, e.g. "played 3 --strict" parses back to played,
            // season 3, strict on.
            return strict ? base + " " + STRICT : base;
        }

        /// Parses the words after "link when": always, after-homecoming,
        /// stage <frontier|open>, or played <number>. A --strict word is taken out
        /// first and sets the strict flag. Empty on unknown words or a bad number.
        public static Optional<When> parse(String text) {
            // A mutable copy is needed for remove. Only the first --strict is taken out, so
            // "always --strict --strict" leaves ["always", "--strict"] and fails; the flag may
            // appear at any word position.
            var words = new ArrayList<>(Words.of(text));
            boolean strict = words.remove(STRICT);
            // parseWords never sets strict, so the result is rebuilt with the flag found above.
            return parseWords(words.toArray(String[]::new))
                    .map(w -> new When(w.kind(), w.season(), w.stage(), strict));
        }

        /// The trigger words alone, the strict flag stripped.
        private static Optional<When> parseWords(String[] words) {
            if (words.length == 0) return Optional.empty();
            return switch (words[0]) {
                // Any extra word after "always" or "after-homecoming" rejects the whole text.
                case "always" -> words.length == 1 ? Optional.of(ALWAYS) : Optional.empty();
                case "after-homecoming" -> words.length == 1
                        ? Optional.of(new When("after-homecoming", OptionalInt.empty(), Optional.empty()))
                        : Optional.empty();
                // Exactly one stage word is accepted, and only frontier or open.
                case "stage" -> words.length == 2 && (words[1].equals("frontier") || words[1].equals("open"))
                        ? Optional.of(new When("stage", OptionalInt.empty(), Optional.of(words[1])))
                        : Optional.empty();
                case "played" -> {
                    try {
                        // A missing or extra word sets the season to 0, which the range check
                        // rejects; "played abc" and numbers beyond int range throw and become
                        // empty, and "played 0" or negatives fail the check.
                        int season = words.length == 2 ? Integer.parseInt(words[1]) : 0;
                        yield season >= 1
                                ? Optional.of(new When("played", OptionalInt.of(season), Optional.empty()))
                                : Optional.empty();
                    } catch (NumberFormatException bad) {
                        yield Optional.empty();
                    }
                }
                default -> Optional.empty();
            };
        }
    }

    /// A named doorway: optional label, where it leads, its triggers (block
    /// clicks and/or an entry area), who may use it, when it is live, an optional
    /// landing and an optional paired link.
    public record Link(String id, Optional<String> name, Optional<Target> to,
                       List<Trigger> triggers, Access access, When when,
                       Optional<Position> landing,
                       Optional<String> pair) {
        public Link {
            // Copied so the list stays fixed; every with method goes through here, so an edited
            // list is copied again.
            triggers = List.copyOf(triggers);
        }

        /**
         * With an area given, the link gets one Area trigger and the block is ignored; otherwise
         * one OnBlock trigger of kind BOTH at the block. All other parts take defaults, so the
         * result is simple.
         */
        public Link(String id, Position block, Optional<Target> to, Optional<Bounds> area) {
            this(id, Optional.empty(), to,
                    area.isPresent() ? List.of(new Trigger.Area(area.get()))
                            : List.of(new Trigger.OnBlock(block, BlockKind.BOTH)),
                    Access.EVERYONE, When.ALWAYS, Optional.empty(),
                    Optional.empty());
        }

        public Link(String id, Position block, Optional<Target> to) {
            this(id, block, to, Optional.empty());
        }

        /// A link over explicit triggers.
        public static Link of(String id, Optional<Target> to, List<Trigger> triggers,
                              Access access) {
            // Open in time and unnamed, with no landing or pair; the access is whatever the caller
            // passes.
            return new Link(id, Optional.empty(), to, triggers, access, When.ALWAYS,
                    Optional.empty(), Optional.empty());
        }

        public Link withTo(Optional<Target> next) {
            return new Link(id, name, next, triggers, access, when, landing, pair);
        }

        public Link withTriggers(List<Trigger> next) {
            return new Link(id, name, to, next, access, when, landing, pair);
        }

        public Link withTrigger(Trigger next) {
            // Appended at the end; order matters because block, area and blockAt all return the
            // first match.
            var all = new ArrayList<>(triggers);
            all.add(next);
            return withTriggers(all);
        }

        public Link withId(String next) {
            return new Link(next, name, to, triggers, access, when, landing, pair);
        }

        public Link withName(Optional<String> next) {
            return new Link(id, next, to, triggers, access, when, landing, pair);
        }

        public Link withAccess(Access next) {
            return new Link(id, name, to, triggers, next, when, landing, pair);
        }

        public Link withWhen(When next) {
            return new Link(id, name, to, triggers, access, next, landing, pair);
        }

        public Link withLanding(Optional<Position> next) {
            return new Link(id, name, to, triggers, access, when, next, pair);
        }

        public Link withPair(Optional<String> next) {
            return new Link(id, name, to, triggers, access, when, landing, next);
        }

        /// The anchor block: the first block trigger, else the first trigger, else
        /// the landing block, else a parked overworld zero.
        public Position block() {
            // Block triggers win over earlier triggers of other kinds: with [Area(box),
            // OnBlock(p)] the result is p; with only [Text at t] it is t.
            for (var trigger : triggers)
                if (trigger instanceof Trigger.OnBlock on) return on.at();
            if (!triggers.isEmpty()) return triggers.getFirst().at();
            // No triggers and no landing gives overworld 0, 0, 0, which is what an unplaced link
            // reports.
            return landing.orElse(Position.of(OVERWORLD, 0.0, 0.0, 0.0));
        }

        /// Whether the link is placed in the world. A link with no triggers and no
        /// landing is recorded but not yet placed.
        public boolean placed() {
            // Any trigger counts, so a link with only a text trigger is placed.
            return !triggers.isEmpty() || landing.isPresent();
        }

        public Optional<Bounds> area() {
            // Only the first Area trigger is reported; later ones are ignored here.
            for (var trigger : triggers)
                if (trigger instanceof Trigger.Area area) return Optional.of(area.box());
            return Optional.empty();
        }

        /// The block trigger at this position, if any. Compares block coordinates
        /// within the dimension, so a centred position and a raw click in the same
        /// block match.
        public Optional<Trigger.OnBlock> blockAt(Position at) {
            // Only block triggers are tested; a position inside an Area trigger's box never
            // matches.
            for (var trigger : triggers)
                if (trigger instanceof Trigger.OnBlock on && sameBlock(on.at(), at))
                    return Optional.of(on);
            return Optional.empty();
        }

        public boolean isAt(Position at) {
            return blockAt(at).isPresent();
        }

        /// Whether this is a single plain doorway: at most one trigger and no text
        /// trigger, no name, no landing, no pair, open access and always live.
        public boolean simple() {
            // The size check alone would allow one text trigger, so the stream check rules it out.
            return triggers.size() <= 1 && name.isEmpty() && landing.isEmpty()
                    && pair.isEmpty() && access.equals(Access.EVERYONE)
                    && when.equals(When.ALWAYS)
                    && triggers.stream().noneMatch(trigger -> trigger instanceof Trigger.Text);
        }
    }

    /// Block equality ignoring whether the position is the block centre or a raw
    /// click coordinate: the block coordinate of each axis names the block, and
    /// the dimension still has to match.
    public static boolean sameBlock(Position a, Position b) {
        return a.dimension().equals(b.dimension())
                && a.blockX() == b.blockX()
                && a.blockY() == b.blockY()
                && a.blockZ() == b.blockZ();
    }

    /// A custom world point navigation can target: a named spot, optionally with
    /// its own area.
    public record Point(String name, Position at, Optional<Bounds> area) {
    }

    /// Where a link goes: the hall, a season's spawn, a raw position, a point,
    /// another link, a gallery by name, or back where the player came from.
    public sealed interface Target {
        /// The hall itself.
        record Hall() implements Target {
        }

        record SeasonSpawn(int season) implements Target {
        }

        record At(Position at) implements Target {
        }

        record AtPoint(String point) implements Target {
        }

        record ToLink(String link) implements Target {
        }

        /// A gallery by name.
        record ToGallery(String gallery) implements Target {
        }

        /// Back to the place the player came from.
        record Return() implements Target {
        }
    }

    /**
     * The empty layout: overworld, no hub, spawn, exits or links, and every other map empty
     * through the chained constructors.
     */
    public static final HallLayout NONE =
            new HallLayout(OVERWORLD, Optional.empty(), Optional.empty(), List.of(), Map.of());

    /**
     * Hub, spawn, areas and upgrade are kept as given; every list and map is copied, so the with
     * methods may pass their working copies straight in.
     */
    public HallLayout {
        exits = List.copyOf(exits);
        links = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(links));
        points = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(points));
        frozen = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(frozen));
        displayAreas = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(displayAreas));
    }

    public boolean inHub(Position position) {
        // A hall with no hub contains nothing, so this is false.
        return hub.map(b -> b.contains(position)).orElse(false);
    }

    public Optional<Link> link(String id) {
        // Empty for an unknown id; keys come from Link.id through withLink, but withLinks stores
        // whatever keys it is given.
        return Optional.ofNullable(links.get(id));
    }

    public Optional<Point> point(String name) {
        return Optional.ofNullable(points.get(name));
    }

    /// The link whose block trigger is at a position, if any.
    public Optional<Link> linkAt(Position at) {
        // Links are scanned in insertion order, so when two links have a block trigger in the same
        // block the earlier one wins.
        return links.values().stream().filter(l -> l.isAt(at)).findFirst();
    }

    /// The same layout with new link and point maps.
    private HallLayout with(Map<String, Link> nextLinks, Map<String, Point> nextPoints) {
        // Shared by the link and point edits; everything else carries over unchanged.
        return new HallLayout(dimension, hub, spawn, exits, nextLinks, areas,
                nextPoints, frozen, upgrade, displayAreas);
    }

    public HallLayout withHub(Bounds next) {
        // Setting the hub also moves the layout's dimension to the hub's dimension.
        return new HallLayout(next.dimension(), Optional.of(next), spawn, exits,
                links, areas, points, frozen, upgrade, displayAreas);
    }

    public HallLayout withSpawn(Position next) {
        // Passing no area clears any entry area that was set before.
        return withSpawn(next, Optional.empty());
    }

    public HallLayout withSpawn(Position next, Optional<Bounds> area) {
        // The entry area is replaced while the exit areas are kept.
        return new HallLayout(dimension, hub, Optional.of(next), exits, links,
                new Gallery.Areas(area, areas.exits()), points, frozen, upgrade, displayAreas);
    }

    public HallLayout withExitArea(Bounds area) {
        // Appended with no check for duplicates or overlap.
        var next = new ArrayList<>(areas.exits());
        next.add(area);
        return new HallLayout(dimension, hub, spawn, exits, links,
                new Gallery.Areas(areas.entry(), next), points, frozen, upgrade, displayAreas);
    }

    public HallLayout withExit(Position exit) {
        // Exits are a list, so the same position can be added twice.
        var next = new ArrayList<>(exits);
        next.add(exit);
        return new HallLayout(dimension, hub, spawn, next, links, areas,
                points, frozen, upgrade, displayAreas);
    }

    public HallLayout withoutExits() {
        // Clears both the exit positions and the exit areas; spawn and the entry area stay.
        return new HallLayout(dimension, hub, spawn, List.of(), links,
                new Gallery.Areas(areas.entry(), List.of()), points, frozen, upgrade, displayAreas);
    }

    public HallLayout withLink(Link link) {
        var next = new java.util.LinkedHashMap<>(links);
        // Keyed by the link's own id; an existing id is replaced in place, keeping its slot in the
        // order.
        next.put(link.id(), link);
        return with(next, points);
    }

    public HallLayout withoutLink(String id) {
        var next = new java.util.LinkedHashMap<>(links);
        next.remove(id);
        return with(next, points);
    }

    /**
     * The map is taken as given, with keys that need not match each link's id.
     */
    public HallLayout withLinks(Map<String, Link> next) {
        return with(next, points);
    }

    public HallLayout withPoint(Point point) {
        var next = new java.util.LinkedHashMap<>(points);
        // Keyed by the point's name; a point with the same name is replaced in place.
        next.put(point.name(), point);
        return with(links, next);
    }

    public HallLayout withoutPoint(String name) {
        var next = new java.util.LinkedHashMap<>(points);
        next.remove(name);
        return with(links, next);
    }

    public HallLayout withPoints(Map<String, Point> next) {
        return with(links, next);
    }

    /// The same layout with another map of frozen links.
    public HallLayout withFrozen(Map<String, Link> next) {
        return new HallLayout(dimension, hub, spawn, exits, links, areas, points,
                next, upgrade, displayAreas);
    }

    public HallLayout withUpgrade(Optional<Upgrade> next) {
        return new HallLayout(dimension, hub, spawn, exits, links, areas, points,
                frozen, next, displayAreas);
    }

    /// The next free link id: the smallest l<n> not yet defined.
    public String nextLinkId() {
        // Returns the lowest gap: with l1, l2 and l4 defined the result is "l3", and an id freed
        // by removal is reused.
        int i = 1;
        while (links.containsKey("l" + i)) i++;
        return "l" + i;
    }

    /// Compares the hall parts of two layouts: dimension, hub, spawn, exits, areas
    /// and frozen links, leaving out links, points, upgrade and display areas.
    public boolean hallPartsEqual(HallLayout other) {
        // Record and collection equality are used, so exit order matters while map entry order
        // does not.
        return dimension.equals(other.dimension) && hub.equals(other.hub)
                && spawn.equals(other.spawn) && exits.equals(other.exits)
                && areas.equals(other.areas) && frozen.equals(other.frozen);
    }
}
