/*
 * Manages the hall's links: upgrading frozen links into plain ones, naming and resolving where a
 * link goes, choosing where a sent player lands, deciding who may pass, and finding which link a
 * block or foot position belongs to. The upgrade loads every trigger chunk asynchronously, then
 * copies and saves on the global scheduler. Lookups share a trigger index that is rebuilt lazily
 * whenever the hall service hands back a different layout object. Season conditions read a state
 * supplier that bind installs; until then it yields nothing.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * The links of the hall: what their triggers become on upgrade, where they send a player, who may
 * use them, and which link a block or a position belongs to.
 */
public final class LinkService {

    /** Lets a player through links with op access. */
    public static final String PERMISSION_OP = "seasons.link.op";
    /** Lets a player skip a link's {@code when}, unless it is strict. */
    public static final String PERMISSION_ANYTIME = "seasons.link.anytime";
    public static final String PERMISSION_ADMIN = "seasons.admin.links";
    public static final String PERMISSION_PLACE = "seasons.link.place";
    public static final String PERMISSION_STYLE = "seasons.link.text.style";

    /** How far around the trigger a landing is searched for, in blocks. */
    private static final int LANDING_REACH = 3;

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService halls;
    private final PlayerStore players;
    private final IntFunction<Optional<Position>> seasonSpawn;
    private final Clock clock;

    /**
     * Until bind is called this is always empty, so "after-homecoming" and "stage" conditions are
     * closed.
     */
    private Supplier<Optional<SeasonState>> state = Optional::empty;

    /**
     * The layout object the lookups below were built from, compared by identity in index(); any
     * new layout instance triggers a rebuild even if its content is equal.
     */
    private HallLayout indexed = HallLayout.NONE;
    /**
     * Block triggers only, grouped under "dimension/chunkX/chunkZ" keys so a block lookup scans
     * one chunk's triggers instead of every link.
     */
    private Map<String, List<Indexed>> byChunk = Map.of();
    private List<Indexed> areas = List.of();
    private List<Indexed> texts = List.of();

    /** The distance, in blocks, within which a player is close enough to a link to be offered it. */
    public static final double GO_REACH = 6;

    public LinkService(Platform platform, ConfigHolder config, HallService halls, PlayerStore players,
                       IntFunction<Optional<Position>> seasonSpawn, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.halls = halls;
        this.players = players;
        this.seasonSpawn = seasonSpawn;
        this.clock = clock;
    }

    /** Supplies the season state that the links' conditions are checked against. */
    public void bind(Supplier<Optional<SeasonState>> state) {
        this.state = state;
    }

    /**
     * Read through the holder on every call rather than cached, so a reloaded config takes effect
     * at once.
     */
    private SeasonsConfig.HallLinks settings() {
        return config.get().config().links();
    }

    private Messages messages() {
        return config.get().messages();
    }

    // ── Kind ────────────────────────────────────────────────────────────────────

    /** Whether a block is reached by standing on it rather than clicking it. */
    public static boolean pressed(String type) {
        // Matches every block id ending in "_pressure_plate", for example
        // "minecraft:stone_pressure_plate", plus the tripwire and its hook.
        return type.endsWith("_pressure_plate")
                || type.equals("minecraft:tripwire")
                || type.equals("minecraft:tripwire_hook");
    }

    /** The trigger a fresh block link is given: a plate steps, anything else is clicked. */
    public static HallLayout.BlockKind newKind(BlockInfo block) {
        return pressed(block.type()) ? HallLayout.BlockKind.STEP : HallLayout.BlockKind.USE;
    }

    /** What a block trigger becomes when the frozen links are upgraded. */
    public static HallLayout.BlockKind upgradedKind(BlockInfo block, String keepStepping) {
        // A keepStepping of "all" and every plate keep stepping. Otherwise, interactable blocks,
        // or any block under "plates-only", become click-only, and the rest keep both. For
        // example, a lever becomes USE under any word but "all"; a plain stone block becomes USE
        // under "plates-only" and BOTH under any other word.
        if (keepStepping.equals("all") || pressed(block.type())) return HallLayout.BlockKind.BOTH;
        if (block.interactable() || keepStepping.equals("plates-only")) return HallLayout.BlockKind.USE;
        return HallLayout.BlockKind.BOTH;
    }

    /**
     * Copy the frozen links into plain ones, after loading the chunks their blocks are in. Completes
     * with the number of links copied and how many of their blocks became click-only, or empty when
     * there is nothing to upgrade.
     */
    public java.util.concurrent.CompletableFuture<Optional<int[]>> upgrade() {
        var start = halls.layout();
        // Nothing to upgrade once a links file exists, when there are no frozen links, or when the
        // hall is left out.
        if (halls.linksFileExists() || start.frozen().isEmpty() || halls.hallLeftOut()) {
            return java.util.concurrent.CompletableFuture.completedFuture(Optional.empty());
        }
        // Each chunk holding a block trigger is loaded first so that copy() reads the real block
        // when choosing the new kind.
        var loads = new java.util.ArrayList<java.util.concurrent.CompletableFuture<?>>();
        for (var old : start.frozen().values()) {
            for (var trigger : old.triggers()) {
                if (trigger instanceof HallLayout.Trigger.OnBlock on) {
                    loads.add(platform.world().loadChunk(on.at()));
                }
            }
        }
        // Once the chunks are loaded, copy on the global scheduler, whether or not loading failed.
        return java.util.concurrent.CompletableFuture
                .allOf(loads.toArray(java.util.concurrent.CompletableFuture[]::new))
                .handleAsync((ok, err) -> copy(), platform.scheduler()::runGlobal);
    }

    /**
     * Runs after the chunk loads finish, so the same guards are checked again on the current
     * layout, which may have changed meanwhile.
     */
    private Optional<int[]> copy() {
        var layout = halls.layout();
        if (halls.linksFileExists() || layout.frozen().isEmpty() || halls.hallLeftOut()) {
            return java.util.Optional.empty();
        }
        var keep = settings().upgrade().keepStepping();
        var copied = new java.util.LinkedHashMap<String, HallLayout.Link>();
        var before = new java.util.LinkedHashMap<String, String>();
        int clicked = 0;
        for (var old : layout.frozen().values()) {
            var triggers = new java.util.ArrayList<HallLayout.Trigger>();
            for (var trigger : old.triggers()) {
                // The before map is keyed by link id, so with several triggers the last one's old
                // kind word (or "area") is the one recorded.
                if (trigger instanceof HallLayout.Trigger.OnBlock(var at, var was)) {
                    var now = upgradedKind(platform.world().block(at), keep);
                    // Counts triggers, not links: a link with two blocks that both become
                    // click-only adds 2.
                    if (now == HallLayout.BlockKind.USE) clicked++;
                    before.put(old.id(), was.word());
                    triggers.add(new HallLayout.Trigger.OnBlock(at, now));
                } else {
                    before.put(old.id(), "area");
                    triggers.add(trigger);
                }
            }
            copied.put(old.id(), old.withTriggers(triggers));
        }
        // The recorded fingerprint of the frozen links lets frozenChanged spot later edits to
        // them.
        var next = layout.withLinks(copied).withUpgrade(java.util.Optional.of(
                new HallLayout.Upgrade(clock.instant().toString(), false, before, fingerprint(layout.frozen()))));
        halls.saveHall(next);
        // Element 0 is the number of links copied, element 1 the number of block triggers made
        // click-only.
        return java.util.Optional.of(new int[]{copied.size(), clicked});
    }

    /** A fingerprint of the frozen links, to tell when they have changed since the upgrade. */
    public static String fingerprint(Map<String, HallLayout.Link> frozen) {
        // Hashes the map's string form, so the result depends on iteration order and on each
        // link's toString, and two different maps can share a fingerprint.
        return Integer.toHexString(frozen.toString().hashCode());
    }

    /** Whether the frozen links have changed since the upgrade recorded them. */
    public static boolean frozenChanged(HallLayout layout) {
        // False when no upgrade was recorded or nothing is frozen; otherwise true when the stored
        // fingerprint no longer matches.
        return layout.upgrade().isPresent() && !layout.frozen().isEmpty()
                && !layout.upgrade().get().frozen().equals(fingerprint(layout.frozen()));
    }

    /**
     * Copy the frozen links over again, and record the fingerprint of what was copied.
     */
    public HallLayout recopy(HallLayout layout) {
        // Unlike copy(), this neither checks the guards nor saves: it replaces each frozen link's
        // copy, leaves other links as they are, and returns the new layout for the caller to
        // store.
        var keep = settings().upgrade().keepStepping();
        var next = layout;
        for (var old : layout.frozen().values()) {
            var triggers = new java.util.ArrayList<HallLayout.Trigger>();
            for (var trigger : old.triggers()) {
                triggers.add(trigger instanceof HallLayout.Trigger.OnBlock(var at, var was)
                        ? new HallLayout.Trigger.OnBlock(at, upgradedKind(platform.world().block(at), keep))
                        : trigger);
            }
            next = next.withLink(old.withTriggers(triggers));
        }
        var now = fingerprint(layout.frozen());
        // An existing upgrade record keeps its data and only takes the new fingerprint; without
        // one, a fresh record starts with an empty before map.
        return next.withUpgrade(java.util.Optional.of(layout.upgrade()
                .map(u -> u.recopied(now))
                .orElse(new HallLayout.Upgrade(clock.instant().toString(), false, java.util.Map.of(), now))));
    }

    // ── Describe ────────────────────────────────────────────────────────────────

    /** What a link goes to, in a sentence. */
    public String describe(HallLayout.Target to) {
        return describe(messages(), to);
    }

    /** The same, worded with the given messages. */
    public static String describe(Messages messages, HallLayout.Target to) {
        // Every target kind except a fixed position is worded through a message key; a position is
        // shown by its corner.
        return switch (to) {
            case HallLayout.Target.Hall h -> messages.text("hof.link.to-hall");
            case HallLayout.Target.SeasonSpawn s ->
                    messages.text("hof.link.to-season", "season", Integer.toString(s.season()));
            case HallLayout.Target.At a -> CellEdits.corner(a.at());
            case HallLayout.Target.AtPoint p -> messages.text("hof.link.to-point", "point", p.point());
            case HallLayout.Target.ToLink l -> messages.text("hof.link.to-link", "other", l.link());
            case HallLayout.Target.ToGallery g -> messages.text("hof.link.to-gallery", "gallery", g.gallery());
            case HallLayout.Target.Return r -> messages.text("hof.link.to-return");
        };
    }

    // ── Resolve ─────────────────────────────────────────────────────────────────

    /** Where a link sends someone: a place, the hall, back, or nowhere with the reason why. */
    public sealed interface Resolved permits Resolved.There, Resolved.Hall, Resolved.Back, Resolved.Nowhere {
        /** Where to put them. */
        record There(Position at) implements Resolved {}

        /** To the hall. */
        record Hall() implements Resolved {}

        /** Back to where they came from. */
        record Back() implements Resolved {}

        /** Nowhere to send them: the message key and its placeholders saying why. */
        record Nowhere(String key, List<String> placeholders) implements Resolved {
            public Nowhere {
                // Copied so the record cannot be changed through the caller's list; List.copyOf
                // also rejects null elements.
                placeholders = List.copyOf(placeholders);
            }
        }
    }

    /** Where a link with this target sends someone. */
    public Resolved resolve(HallLayout.Target to) {
        // Each Nowhere carries placeholders as name/value pairs, for example ["season", "3"],
        // matching its message key.
        HallLayout layout = halls.layout();
        return switch (to) {
            case HallLayout.Target.Hall h -> new Resolved.Hall();
            case HallLayout.Target.Return r -> new Resolved.Back();
            case HallLayout.Target.SeasonSpawn s -> seasonSpawn.apply(s.season())
                    .<Resolved>map(Resolved.There::new)
                    .orElse(new Resolved.Nowhere("hof.link.no-spawn",
                            List.of("season", Integer.toString(s.season()))));
            case HallLayout.Target.At a -> new Resolved.There(HallService.standOn(a.at()));
            case HallLayout.Target.AtPoint p -> layout.point(p.point())
                    .<Resolved>map(r -> new Resolved.There(halls.land(r.at(), r.area())))
                    .orElse(new Resolved.Nowhere("hof.link.no-point", List.of("point", p.point())));
            // Only a placed link can be gone to; an unplaced one resolves to Nowhere just like a
            // missing one.
            case HallLayout.Target.ToLink t -> layout.link(t.link())
                    .filter(HallLayout.Link::placed)
                    .<Resolved>map(l -> new Resolved.There(landing(l)))
                    .orElse(new Resolved.Nowhere("hof.link.no-link", List.of("other", t.link())));
            case HallLayout.Target.ToGallery g -> halls.gallery(g.gallery()).flatMap(halls::galleryEntry)
                    .<Resolved>map(Resolved.There::new)
                    .orElse(new Resolved.Nowhere("hof.link.no-gallery", List.of("gallery", g.gallery())));
        };
    }

    /**
     * Where someone sent to {@code link} is put: its authored landing, or the nearest free cell
     * around its trigger that would not fire the link again.
     */
    public Position landing(HallLayout.Link link) {
        // An authored landing always wins; the search below only runs without one.
        if (link.landing().isPresent()) return HallService.standOn(link.landing().get());

        Position from = link.block();
        // With no trigger there is nothing to avoid, so the player stands on the link's block.
        if (link.triggers().isEmpty()) return HallService.standOn(from);

        // For an area trigger the search starts at the box's middle column on its lowest layer.
        // For example, minX 10 and maxX 13 give floorDiv(23, 2) = 11.
        if (link.triggers().getFirst() instanceof HallLayout.Trigger.Area(var box)) {
            from = Position.of(box.dimension(),
                    Math.floorDiv(box.minX() + box.maxX(), 2), box.minY(),
                    Math.floorDiv(box.minZ() + box.maxZ(), 2));
        }

        // Search the cells near the trigger for two cells of air over a floor.
        Position best = null;
        double bestDistance = Double.MAX_VALUE;
        // An area trigger widens the search by its larger horizontal extent.
        int reach = LANDING_REACH + (link.triggers().getFirst() instanceof HallLayout.Trigger.Area(var b)
                ? Math.max(b.maxX() - b.minX(), b.maxZ() - b.minZ()) : 0);
        // Trying the same level first, then below, then above, and replacing only on a strictly
        // smaller distance means ties go to the earlier cell.
        for (int dy : new int[]{0, -1, 1}) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx == 0 && dz == 0 && dy == 0) continue;
                    Position feet = Position.of(from.dimension(),
                            from.blockX() + dx, from.blockY() + dy, from.blockZ() + dz);
                    if (!free(feet) || inTrigger(link, feet)) continue;
                    // Vertical steps count double: (dx 1, dz 1, dy 0) scores about 1.41 and beats
                    // straight down (dy -1) at 2.
                    double distance = Math.hypot(Math.hypot(dx, dz), dy * 2);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = feet;
                    }
                }
            }
        }

        // With no free cell the player is put at the search origin even if it fires the link.
        Position spot = best != null ? best : from;
        // Centres the player on the cell with zero yaw and pitch.
        return new Position(spot.dimension(), spot.blockX() + 0.5, spot.blockY(), spot.blockZ() + 0.5, 0, 0);
    }

    /** A landable cell: one solid block under, two of body clearance above. */
    private boolean free(Position feet) {
        String d = feet.dimension();
        // The block below must be solid and both the feet block and the head block passable.
        return platform.world().block(Position.of(d, feet.blockX(), feet.blockY() - 1, feet.blockZ())).solid()
                && platform.world().block(feet).passable()
                && platform.world().block(Position.of(d, feet.blockX(), feet.blockY() + 1, feet.blockZ())).passable();
    }

    /** Whether a cell would fire the link. */
    private static boolean inTrigger(HallLayout.Link link, Position feet) {
        for (HallLayout.Trigger trigger : link.triggers()) {
            switch (trigger) {
                // A block trigger fires both for standing in the block and for standing on top of
                // it.
                case HallLayout.Trigger.OnBlock(var at, var kind) -> {
                    // Standing at the block, or on top of it.
                    if (HallLayout.sameBlock(at, feet)
                            || HallLayout.sameBlock(at, Position.of(feet.dimension(),
                            feet.blockX(), feet.blockY() - 1, feet.blockZ()))) return true;
                }
                case HallLayout.Trigger.Area(var box) -> {
                    if (box.contains(feet)) return true;
                }
                case HallLayout.Trigger.Text text -> {
                    // The extra block keeps a landing outside the walk radius that standingIn
                    // checks, so a sent player is not caught by the text again at once.
                    if (text.walk() > 0 && near(text.at(), feet, text.walk() + 1)) return true;
                }
            }
        }
        return false;
    }

    /** Whether standing at {@code feet} puts a player close enough to this link to offer it. */
    public static boolean reaches(HallLayout.Link link, Position feet) {
        for (HallLayout.Trigger trigger : link.triggers()) {
            boolean close = switch (trigger) {
                case HallLayout.Trigger.OnBlock(var at, var kind) ->
                        near(Position.of(at.dimension(), at.blockX() + 0.5, at.blockY(), at.blockZ() + 0.5), feet, GO_REACH);
                // An axis-aligned box grown by GO_REACH on every side, not a sphere. The upper
                // bounds add 1 because a block at max spans up to max + 1.
                case HallLayout.Trigger.Area(var box) -> box.dimension().equals(feet.dimension())
                        && feet.x() >= box.minX() - GO_REACH && feet.x() <= box.maxX() + 1 + GO_REACH
                        && feet.y() >= box.minY() - GO_REACH && feet.y() <= box.maxY() + 1 + GO_REACH
                        && feet.z() >= box.minZ() - GO_REACH && feet.z() <= box.maxZ() + 1 + GO_REACH;
                case HallLayout.Trigger.Text text -> near(text.at(), feet, GO_REACH);
            };
            if (close) return true;
        }
        return false;
    }

    private static boolean near(Position a, Position b, double distance) {
        return a.dimension().equals(b.dimension())
                && Math.hypot(Math.hypot(a.x() - b.x(), a.y() - b.y()), a.z() - b.z()) <= distance;
    }

    // ── Access and the gates ────────────────────────────────────────────────────

    /** What a new link lets through until told otherwise, as configured for its target. */
    public HallLayout.Access defaultAccess(java.util.Optional<HallLayout.Target> to) {
        var access = settings().access();
        // An empty target falls to the "other" setting.
        var word = to.orElse(null) instanceof HallLayout.Target.Hall ? access.hall()
                : to.orElse(null) instanceof HallLayout.Target.SeasonSpawn ? access.seasonSpawn()
                : access.other();
        return switch (word) {
            case "everyone" -> HallLayout.Access.EVERYONE;
            case "permission" -> new HallLayout.Access(HallLayout.Access.Kind.PERMISSION, java.util.Optional.empty());
            // Any other word falls back to op.
            default -> HallLayout.Access.OP;
        };
    }

    /**
     * Whether a player may use a link. Empty means allowed; otherwise the message key for why not.
     */
    public Optional<String> refused(PlayerId player, HallLayout.Link link) {
        // In PERMISSION, && binds tighter than ||: the link's own node passes, or, when the link
        // has no node set, the wildcard "seasons.link.use.*" passes.
        boolean allowed = switch (link.access().kind()) {
            case EVERYONE -> true;
            case OP -> platform.permissions().has(player, PERMISSION_OP)
                    || platform.permissions().isOperator(player);
            case PERMISSION -> platform.permissions().has(player, link.access().node(link.id()))
                    || link.access().node().isEmpty()
                    && platform.permissions().has(player, "seasons.link.use.*");
        };
        if (!allowed) return Optional.of("hof.link.not-allowed");
        // Players who may skip the condition are let through without checking it.
        if (skipsWhen(player, link)) return Optional.empty();
        return whenOpen(player, link) ? Optional.empty() : Optional.of("hof.link.not-now");
    }

    /** Whether this player is spared the link's {@code when}. */
    public boolean skipsWhen(PlayerId player, HallLayout.Link link) {
        // A strict condition is never skipped. Otherwise skipping needs the config switch and
        // either operator status or PERMISSION_ANYTIME.
        return !link.when().strict()
                && config.get().config().hof().links().opsSkipWhen()
                && (platform.permissions().isOperator(player)
                || platform.permissions().has(player, PERMISSION_ANYTIME));
    }

    /** Whether a link opened for this player only because they may skip its {@code when}. */
    public boolean passedOnlyAsOp(PlayerId player, HallLayout.Link link) {
        // True when the player may skip the condition and the condition is in fact closed.
        return skipsWhen(player, link) && !whenOpen(player, link);
    }

    private boolean whenOpen(PlayerId player, HallLayout.Link link) {
        HallLayout.When when = link.when();
        var now = state.get();
        // "stage" compares the active stage with OPEN when the stage word is missing or "open",
        // and with FRONTIER for any other word; outside an active phase it is closed. "played"
        // checks the player's record for the season, 0 when none is given. Unknown kinds are open.
        return switch (when.kind()) {
            case "after-homecoming" -> now.flatMap(SeasonState::homecomingAt).isPresent();
            case "stage" -> now.map(SeasonState::phase)
                    .filter(p -> p instanceof Phase.Active).map(p -> (Phase.Active) p)
                    .map(p -> p.stage() == (when.stage().orElse("open").equals("open") ? Stage.OPEN : Stage.FRONTIER))
                    .orElse(false);
            case "played" -> players.find(player)
                    .map(PlayerRecord::seasons).map(s -> s.containsKey(when.season().orElse(0)))
                    .orElse(false);
            default -> true;
        };
    }

    // ── Lookup ──────────────────────────────────────────────────────────────────

    /** A trigger and the link that owns it. */
    public record Indexed(HallLayout.Link link, HallLayout.Trigger trigger) {}

    /** Rebuilds the trigger lookups when the layout has changed. */
    private void index() {
        // The rebuilt collections replace the fields wholesale rather than being filled in place.
        HallLayout layout = halls.layout();
        if (layout == indexed) return;
        var chunks = new HashMap<String, List<Indexed>>();
        var boxes = new ArrayList<Indexed>();
        var floating = new ArrayList<Indexed>();
        for (HallLayout.Link link : layout.links().values()) {
            for (HallLayout.Trigger trigger : link.triggers()) {
                switch (trigger) {
                    case HallLayout.Trigger.OnBlock on -> chunks
                            .computeIfAbsent(key(on.at()), k -> new ArrayList<>())
                            .add(new Indexed(link, on));
                    case HallLayout.Trigger.Area area -> boxes.add(new Indexed(link, area));
                    case HallLayout.Trigger.Text text -> floating.add(new Indexed(link, text));
                }
            }
        }
        byChunk = chunks;
        areas = boxes;
        texts = floating;
        indexed = layout;
    }

    private static String key(Position at) {
        // An arithmetic shift by 4 floors to 16-block chunks, negatives included: x -1 and z 17
        // give "dim/-1/1".
        return at.dimension() + "/" + (at.blockX() >> 4) + "/" + (at.blockZ() >> 4);
    }

    /** The link whose block this is, if any. */
    public Optional<Indexed> blockAt(Position block) {
        index();
        // Every entry in byChunk holds a block trigger, so at() is that block; the first matching
        // trigger in layout order wins.
        for (Indexed found : byChunk.getOrDefault(key(block), List.of())) {
            if (HallLayout.sameBlock(found.trigger().at(), block)) return Optional.of(found);
        }
        return Optional.empty();
    }

    /** The link whose trigger this foot is in: a block being stood on, an area being entered. */
    public Optional<Indexed> standingIn(Position feet) {
        index();
        // Blocks come first, checking the feet block and then the one below, and only kinds that
        // fire on stepping count. After that come areas, then texts within their walk radius.
        Position below = Position.of(feet.dimension(), feet.blockX(), feet.blockY() - 1, feet.blockZ());
        for (Position block : new Position[]{feet, below}) {
            var on = blockAt(block);
            if (on.isPresent() && on.get().trigger() instanceof HallLayout.Trigger.OnBlock(var at, var kind) && kind.stepped()) {
                return on;
            }
        }
        for (Indexed area : areas) {
            if (((HallLayout.Trigger.Area) area.trigger()).box().contains(feet)) return Optional.of(area);
        }
        for (Indexed text : texts) {
            var t = (HallLayout.Trigger.Text) text.trigger();
            if (t.walk() > 0 && near(t.at(), feet, t.walk())) return Optional.of(text);
        }
        return Optional.empty();
    }

    /** Every area trigger. */
    public List<Indexed> areas() {
        index();
        return areas;
    }

    /** Every text trigger. */
    public List<Indexed> texts() {
        index();
        return texts;
    }

    /** The current time, from the service's clock. */
    Instant now() {
        // Package-private access to the clock used for upgrade timestamps.
        return clock.instant();
    }
}
