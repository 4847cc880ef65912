/*
 * Keeps the live cells of the running season's hall in step with their owners, so each figure and
 * plaque shows current gear and status. A one-second timer drives tick, which builds a Look for
 * each live cell that has a player nearby and calls HallRenderer only when the Look's key differs
 * from the one stored in drawn. Owner gear is captured into snapshots on the save interval and
 * when an owner leaves, then written as one JSON file per player through SerialWriter, so look,
 * status, gearShown and openView can still serve offline owners. Per-player privacy choices live
 * in off and are written to privacy.properties, and load reads both stores back inside the
 * constructor.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.api.LivePrivacy;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.Gson;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonNull;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;
import com.syletia.seasons.lib.gson.JsonPrimitive;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The living hall of the season that is running : live cells show their owner's gear and status as the season
 * goes.
 *
 * <p>Each live cell with a player near it is looked at on the {@code every} setting, and its figure is redrawn
 * when what it shows has changed. Owners holding {@link #HIDE}, in vanish, or standing where {@code blocked}
 * says, are shown as away. {@code /hof privacy} lets a player turn off parts of their own cell.</p>
 *
 * <p>The gear of online owners is saved on the {@code saveEvery} setting and when they leave, so it can still be
 * shown while they are offline.</p>
 */
public final class LiveHall {

    private static final Logger LOG = SeasonsLog.get();

    /** The permission that shows its holder's live cell as away. */
    public static final String HIDE = "seasons.hof.live.hide";

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final PlayerStore players;
    private final SerialWriter writer;
    /**
     * The folder holding privacy.properties plus one file named after the player's UUID with a
     * .json ending per kept snapshot.
     */
    private final Path dir;
    private final Clock clock;
    private HallRenderer renderer;

    public LiveHall(Platform platform, ConfigHolder config, HallService hall,
                    PlayerStore players, HallRenderer renderer, SerialWriter writer, Path dir, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.players = players;
        this.renderer = renderer;
        this.writer = writer;
        this.dir = dir;
        this.clock = clock;
        // Field initialisers such as off, snapshots and drawn run before this constructor body,
        // even though they appear later in the class, so load can fill them here.
        load();
    }

    /** Places where an owner is shown as away. Set through {@link #bindBlocked}. */
    private java.util.function.Predicate<Position> blocked = at -> false;
    /**
     * Empty until start schedules the repeating task, and emptied again by stop.
     */
    private Optional<ScheduledTask> timer = Optional.empty();
    /** The time the next look is taken, and the time gear is next saved. */
    private Instant nextTick = Instant.MIN;
    /**
     * Starting both times at Instant.MIN makes the very first tick save gear and take a look
     * straight away.
     */
    private Instant nextSave = Instant.MIN;

    /** A part of their live cell a player can turn off. */
    public enum Part {
        /** The gear shown on the figure. */
        FIGURE,
        /** The inventory others may open. */
        INVENTORY,
        /** The online, away or last-seen line. */
        ONLINE;

        /**
         * The lower-case name, such as figure for FIGURE. Both the command words and the privacy
         * file store parts in this form.
         */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        /**
         * Matches without regard to case, so Online and ONLINE both give ONLINE, while an unknown
         * word such as hat gives empty. A null word throws when it is lower-cased.
         */
        public static java.util.Optional<Part> of(String word) {
            for (Part part : values()) {
                if (part.id().equals(word.toLowerCase(java.util.Locale.ROOT))) return java.util.Optional.of(part);
            }
            return java.util.Optional.empty();
        }
    }

    /** The parts each player turned off, kept in memory. */
    private final Map<UUID, Set<Part>> off = new ConcurrentHashMap<>();

    /**
     * A cell counts as live only when the hall shows the season in progress and the cell's gallery
     * is set to the LIVE in-progress figure.
     */
    public boolean live(HallService.CellRef ref) {
        return hall.inProgressShown(ref)
                && ref.gallery().inProgressFigure(config.get().config()) == SeasonsConfig.InProgressFigure.LIVE;
    }

    /** What is shown in a live cell : the equipment, the plaque, and a key that changes when what is shown does. */
    public record Look(List<Optional<NeutralItem>> equipment, Message plaque, String key) {
        /**
         * List.copyOf makes the list unmodifiable and rejects null elements, so absent slots must
         * be Optional.empty, never null.
         */
        public Look { equipment = List.copyOf(equipment); }
    }

    /** What a live cell shows now, if it is live. */
    public Optional<Look> look(HallService.CellRef ref) {
        // Builds the figure's equipment, the plaque lines and a key that changes whenever any of
        // the shown data changes.
        if (!live(ref)) return Optional.empty();
        int season = ref.gallery().season();
        // A live cell is expected to have an owner for its season; without one this throws
        // NoSuchElementException.
        PlayerId owner = ref.cell().owner(season).orElseThrow();
        SeasonsConfig.Hof.Live settings = config.get().config().hof().live();
        Messages messages = config.get().messages();

        boolean present = platform.players().find(owner).isPresent();
        boolean away = present && away(owner);
        // The stored snapshot is consulted only for offline owners; an online owner is always read
        // live.
        Optional<Snapshot> seen = present ? Optional.empty() : Optional.ofNullable(snapshots.get(owner.uuid()));
        // The equipment list is empty when the owner is away, when the figure part is hidden, or
        // when an offline owner has no snapshot.
        List<Optional<NeutralItem>> equipment =
                (!away && shows(owner, Part.FIGURE, settings.figure()))
                ? (present ? gear(owner) : seen.map(Snapshot::gear).orElse(List.of()))
                : List.of();

        String name = hall.nameOf(owner);
        List<Message> lines = new ArrayList<>();
        lines.add(messages.get("hof.figure-name", "name", name, "season", Integer.toString(season)));
        String status = "";
        if (shows(owner, Part.ONLINE, settings.online())) {
            if (away) {
                status = "away";
                lines.add(messages.get("hof.live.away"));
            } else if (present) {
                status = "online";
                lines.add(messages.get("hof.live.online"));
            } else {
                // For an offline owner, the snapshot's time wins over the player record's lastSeen
                // for this season. If neither exists, no status line is added and status stays
                // empty.
                Optional<Instant> last = seen.map(Snapshot::at)
                        .or(() -> players.find(owner).map(PlayerRecord::seasons).map(s -> s.get(season))
                                .map(PlayerRecord.SeasonPlay::lastSeen));
                if (last.isPresent()) {
                    String ago = HumanTime.roughly(messages, Duration.between(last.get(), clock.instant()));
                    status = "seen " + ago;
                    lines.add(messages.get("hof.live.last-seen", "ago", ago));
                }
            }
        }
        // Play time for this season, or zero if the player has no record or no entry for the
        // season.
        Duration played = players.find(owner).map(PlayerRecord::seasons).map(s -> s.get(season))
                .map(PlayerRecord.SeasonPlay::playTime).orElse(Duration.ZERO);
        // Counts how many of the season's firsts this owner holds. With no season state the count
        // is 0.
        long firsts = hall.seasonState().map(s -> s.firsts(season)).orElse(List.of()).stream()
                .map(com.syletia.seasons.core.season.SeasonFirst::player)
                .filter(owner::equals).count();
        lines.add(messages.get("hof.live.so-far",
                "time", HumanTime.roughly(messages, played), "firsts", Long.toString(firsts)));
        // Example key: the 16-character gear digest, then online, then the rough play time, then
        // 2, then the name, joined by bars. Because play time enters only as rounded text, the
        // cell is redrawn only when that text changes.
        String key = hash(equipment) + "|"
                + status
                + "|" + HumanTime.roughly(messages, played) + "|" + firsts + "|" + name;
        return Optional.of(new Look(equipment, Message.lines(lines), key));
    }

    /** Whether the owner of a live cell is online, away, seen before, or shown as none. */
    public Optional<Status> status(HallService.CellRef ref) {
        // Gives the same status as look, but without building the plaque. A hidden online part
        // reports none instead of the real state.
        if (!live(ref)) return Optional.empty();
        int season = ref.gallery().season();
        PlayerId owner = ref.cell().owner(season).orElseThrow();
        if (!shows(owner, Part.ONLINE, config.get().config().hof().live().online()))
            return Optional.of(new Status("none", Optional.empty()));
        if (platform.players().find(owner).isPresent())
            return Optional.of(new Status(away(owner) ? "away" : "online", Optional.empty()));
        // The same fallback as in look: snapshot time first, then the record's lastSeen for this
        // season, otherwise none.
        Optional<Instant> last = Optional.ofNullable(snapshots.get(owner.uuid())).map(Snapshot::at)
                .or(() -> players.find(owner).map(PlayerRecord::seasons).map(s -> s.get(season))
                        .map(PlayerRecord.SeasonPlay::lastSeen));
        return Optional.of(last.isPresent() ? new Status("seen", last) : new Status("none", Optional.empty()));
    }

    /** None, online, away, or seen with the time last seen. */
    public record Status(String status, Optional<Instant> lastSeen) {}

    /**
     * What a player has left shown of their live cell, and whether the server would show each part at all.
     */
    public LivePrivacy privacy(com.syletia.seasons.core.port.PlayerId player) {
        // The first three flags are the player's own choices and the last three are the server's
        // limits. Inventory is allowed for any audience except NOBODY, while figure and online
        // need EVERYONE.
        SeasonsConfig.Hof.Live settings = config.get().config().hof().live();
        Set<Part> turnedOff = off(player);
        return new LivePrivacy(
                !turnedOff.contains(Part.FIGURE),
                !turnedOff.contains(Part.INVENTORY),
                !turnedOff.contains(Part.ONLINE),
                settings.figure() == SeasonsConfig.Hof.Audience.EVERYONE,
                settings.inventory() != SeasonsConfig.Hof.Audience.NOBODY,
                settings.online() == SeasonsConfig.Hof.Audience.EVERYONE);
    }

    /** The gear a player's live figure would show this instant. */
    public List<Optional<NeutralItem>> gearShown(com.syletia.seasons.core.port.PlayerId player) {
        // Follows the same order as look: a hidden figure part gives nothing, an online owner
        // gives live gear unless away, and an offline owner gives the snapshot or nothing.
        if (!shows(player, Part.FIGURE, config.get().config().hof().live().figure())) return List.of();
        if (platform.players().find(player).isPresent())
            return away(player) ? List.of() : gear(player);
        Snapshot seen = snapshots.get(player.uuid());
        return seen == null ? List.of() : seen.gear();
    }

    /** The server allows the part at all, and they have not turned it off. */
    boolean shows(PlayerId owner, Part part, SeasonsConfig.Hof.Audience allowed) {
        // The player's own choice always wins. For example, a FIGURE part under audience PLAYERS
        // still gives false, because figure and online lines are shown only for EVERYONE.
        if (off.getOrDefault(owner.uuid(), Set.of()).contains(part)) return false;
        return switch (part) {
            case FIGURE, ONLINE -> allowed == SeasonsConfig.Hof.Audience.EVERYONE;
            case INVENTORY -> allowed != SeasonsConfig.Hof.Audience.NOBODY;
        };
    }

    /** Whether a player is shown as away : holding {@link #HIDE}, in vanish, or standing where blocked. */
    boolean away(PlayerId player) {
        // Any one of the three conditions is enough. The blocked predicate is tested against the
        // player's current position.
        if (platform.permissions().has(player, HIDE)) return true;
        if (platform.players().presence(player).map(p -> p.vanished()).orElse(false)) return true;
        return blocked.test(platform.players().position(player));
    }

    /** The gear the player wears and holds now. */
    private List<Optional<NeutralItem>> gear(PlayerId player) {
        // Live equipment straight from the platform, used only for owners who are online.
        return platform.inventories().equipment(player);
    }

    /** The six slots a figure shows, from a snapshot : armour from the last slot to the first, held item, off hand. */
    private static List<Optional<NeutralItem>> gear(
            com.syletia.seasons.core.port.InventorySnapshot inventory, int held) {
        // Example: with held set to 2, the fifth slot is storage index 2, and armour indices 3
        // down to 0 fill the first four slots.
        List<Optional<NeutralItem>> armour = inventory.armour();
        return List.of(slot(armour, 3), slot(armour, 2), slot(armour, 1), slot(armour, 0),
                slot(inventory.storage(), held), inventory.offHand());
    }

    private static Optional<NeutralItem> slot(List<Optional<NeutralItem>> slots, int index) {
        // A held slot or armour index out of range gives an empty slot instead of throwing.
        return index >= 0 && index < slots.size() ? slots.get(index) : Optional.empty();
    }

    // --- The look.

    void tick() {
        // Called every second by start's timer; the every and saveEvery settings decide when real
        // work happens.
        Instant now = clock.instant();
        SeasonsConfig.Hof.Live settings = config.get().config().hof().live();
        // Gear is saved on its own clock, apart from the look : it touches a disk.
        if (!now.isBefore(nextSave)) {
            nextSave = now.plus(settings.saveEvery());
            saveOnline();
        }
        // The next look time is set before any work, so a season-less tick or an exception still
        // waits a full interval.
        if (now.isBefore(nextTick)) return;
        nextTick = now.plus(settings.every());
        var state = hall.seasonState();
        if (state.isEmpty()) return;

        // Nobody around, nothing drawn.
        List<Position> near = new ArrayList<>();
        // Positions are gathered once per tick and shared by every cell's distance test.
        for (var ref : platform.players().online()) near.add(platform.players().position(ref.id()));

        for (var gallery : hall.seasonGalleries(state.get().season())) {
            for (var cell : gallery.cells()) {
                HallService.CellRef ref = new HallService.CellRef(gallery, cell);
                // Cells without bounds cannot be measured for distance, so they are never redrawn
                // here.
                if (cell.bounds().isEmpty() || !live(ref)) continue;
                if (!near(cell.bounds().get(), near, settings)) continue;
                Optional<Look> look = look(ref);
                // A cell with no stored key gets null from drawn, which never equals a real key,
                // so its first look always draws.
                if (look.isEmpty() || look.get().key().equals(drawn.get(ref.key()))) continue;
                // The key is stored before rendering, so a render that fails is not retried until
                // the key changes or drawn is cleared.
                drawn.put(ref.key(), look.get().key());
                renderer.render(cell.owner(gallery.season()).orElseThrow(), gallery.season());
            }
        }
    }

    private static boolean near(Bounds bounds, List<Position> watchers, SeasonsConfig.Hof.Live settings) {
        // Bounds are inclusive block coordinates, so adding 1 before halving gives the true
        // middle: minX 10 and maxX 13 give 12.0.
        double cx = (bounds.minX() + bounds.maxX() + 1) / 2.0;
        double cy = (bounds.minY() + bounds.maxY() + 1) / 2.0;
        double cz = (bounds.minZ() + bounds.maxZ() + 1) / 2.0;
        double radius = settings.radius();
        for (Position at : watchers) {
            if (!at.dimension().equals(bounds.dimension())) continue;
            double distance = Math.hypot(Math.hypot(at.x() - cx, at.z() - cz), at.y() - cy);
            if (distance <= radius) return true;
        }
        return false;
    }

    /** The key of what the last look drew, per cell, to know which need another. */
    private final Map<String, String> drawn = new HashMap<>();

    /**
     * The season has ended : each cell whose owner is not yet archived through it is drawn once more.
     */
    public void ended(int season) {
        // Nothing from the live looks should short-cut later draws once the season is over.
        drawn.clear();
        for (var gallery : hall.seasonGalleries(season)) {
            for (var cell : gallery.cells()) {
                Optional<PlayerId> owner = cell.owner(season);
                if (owner.isEmpty()) continue;
                // Example: archivedThrough 4 in season 5 renders, while 5 skips. A player with no
                // record at all is rendered too.
                if (!players.find(owner.get()).map(r -> r.archivedThrough() < season).orElse(true))
                    continue; // already archived through this season
                renderer.render(owner.get(), season);
            }
        }
    }

    /** A cell's look is redrawn from outside : do not short-cut the next look of it. */
    public void forget(HallService.CellRef ref) {
        // Dropping the key makes the next tick redraw this cell if it is live and near.
        drawn.remove(ref.key());
    }

    // --- Gear snapshots.

    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();

    /** Someone with a live cell left : their gear is taken and saved. */
    public void left(PlayerId player) {
        // Only owners of a live cell this season have their gear taken.
        if (!owns(player)) return;
        take(player);
        // The owner just went offline, so status and gear on their cell change; clearing every key
        // forces a fresh comparison.
        drawn.clear(); // every cell is looked at again on the next look
    }

    /**
     * Their record has been archived : the snapshot is dropped, from memory and from disk.
     */
    public void archived(com.syletia.seasons.core.port.PlayerId player) {
        // The file is deleted only when a snapshot was held in memory. The deletion runs on the
        // writer, after any write already queued.
        Snapshot removed = snapshots.remove(player.uuid());
        if (removed != null)
            writer.submit(() -> { java.nio.file.Files.deleteIfExists(dir.resolve(player.uuid() + ".json")); return true; });
    }

    /** Whether a player has a live cell this season : the only cells gear is kept for. */
    private boolean owns(PlayerId player) {
        // True only when a season is running, the player owns a cell in it, and that cell is live.
        return hall.seasonState().flatMap(s -> hall.cellOf(player, s.season()))
                .map(this::live).orElse(false);
    }

    /** Save the gear of every online owner of a live cell. */
    private void saveOnline() {
        // Runs on the saveEvery interval from tick, taking a fresh snapshot of each online
        // live-cell owner.
        for (PlayerRef ref : platform.players().online())
            if (owns(ref.id())) take(ref.id());
    }

    /** Take their carried (and worn, and off-hand) inventory and keep it : in memory now, on disk in the background. */
    private void take(PlayerId player) {
        // One inventory snapshot feeds both the six figure slots (together with the held slot) and
        // the raw storage, armour and off hand.
        var inventory = platform.inventories().snapshot(player);
        Snapshot shot = new Snapshot(clock.instant(),
                gear(inventory, platform.players().heldSlot(player)),
                inventory.storage(), inventory.armour(), inventory.offHand());
        // Memory is updated before the disk write is queued, so look and openView see the new gear
        // immediately. The JSON is built here, not on the writer.
        snapshots.put(player.uuid(), shot);
        String json = toJson(shot);
        writer.submit(() -> {
            java.nio.file.Files.createDirectories(dir);
            AtomicFiles.write(dir.resolve(player.uuid() + ".json"), json.getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }

    /**
     * Show a viewer what is in someone's inventory, as it is now (if they are online) or as it was last taken
     * (if they left).
     */
    public void openView(PlayerId viewer, HallService.CellRef ref) {
        int season = ref.gallery().season();
        PlayerId owner = ref.cell().owner(season).orElseThrow();
        var messages = config.get().messages();
        // A refusal only sends a message; no view is opened.
        if (!mayView(viewer, owner, season)) {
            platform.players().sendMessage(viewer,
                    messages.get("hof.live.no-view", "name", hall.nameOf(owner)));
            return;
        }

        boolean present = platform.players().find(owner).isPresent();
        List<Optional<NeutralItem>> items = new ArrayList<>();
        Message where;
        if (present) {
            // Items follow the same order in both branches: storage, then armour, then off hand.
            var inventory = platform.inventories().snapshot(owner);
            items.addAll(inventory.storage());
            items.addAll(inventory.armour());
            items.add(inventory.offHand());
            where = messages.get("hof.live.view-now");
        } else {
            // An offline owner with no snapshot produces a message instead of an empty view.
            Snapshot shot = snapshots.get(owner.uuid());
            if (shot == null) {
                platform.players().sendMessage(viewer,
                        messages.get("hof.live.nothing-seen", "name", hall.nameOf(owner)));
                return;
            }
            items.addAll(shot.storage());
            items.addAll(shot.armour());
            items.add(shot.offHand());
            where = messages.get("hof.live.view-left",
                    "ago", HumanTime.roughly(messages, Duration.between(shot.at(), clock.instant())));
        }
        // One page of at most 45 slots.
        List<Optional<NeutralItem>> page = items.subList(0, Math.min(items.size(), 45));
        // Items past the 45th are not shown; the view gets exactly this one page and opens at
        // index 0.
        platform.menus().openPaged(viewer, new com.syletia.seasons.core.port.PagedView(
                messages.get("hof.live.view-title", "name", hall.nameOf(owner)),
                List.of(page), messages.get("view.previous"), messages.get("view.next"), List.of(where)), 0);
    }

    /**
     * Whether a viewer may open someone's inventory. If the owner turned the part off, only they and staff may;
     * otherwise the server's audience setting decides.
     */
    boolean mayView(PlayerId viewer, PlayerId owner, int season) {
        // The checks run in order: away, then the owner's own choice, then the server audience.
        // Staff and the owner pass the first two.
        boolean admin = platform.permissions().has(viewer, "seasons.admin.hof");
        boolean self = viewer.equals(owner);
        // An online owner shown as away can't be looked at by others.
        if (platform.players().find(owner).isPresent() && away(owner) && !self && !admin) return false;
        // Turning the inventory off overrides even an EVERYONE audience for everyone else.
        if (off.getOrDefault(owner.uuid(), Set.of()).contains(Part.INVENTORY)) return self || admin;
        return switch (config.get().config().hof().live().inventory()) {
            case EVERYONE -> true;
            // Under PLAYERS, another viewer must have a record showing play in the same season.
            case PLAYERS -> self || admin || players.find(viewer).map(r -> r.played(season)).orElse(false);
            case OWNER -> self || admin;
            case NOBODY -> false;
        };
    }

    // --- Privacy : what of your own live cell gets shown to others.

    /** The {@code /hof privacy} command. */
    public CommandNode root() {
        // Builds the privacy command: privacy alone reports the current state, and privacy with a
        // part and on or off changes it first, then reports.
        return CommandNode.literal("hof")
                .then(CommandNode.literal("privacy")
                        .executes(this::privacy)
                        .then(CommandNode.argument("part", ArgumentType.word())
                                .suggests((source, typed) -> List.of("figure", "inventory", "online"))
                                .then(CommandNode.argument("shown", ArgumentType.word())
                                        .suggests((source, typed) -> List.of("on", "off"))
                                        .executes(this::privacy))))
                .build();
    }

    /**
     * Handles both forms of the command; without a part argument it only reports.
     */
    void privacy(CommandSource source, Arguments arguments) {
        Messages messages = config.get().messages();
        if (source.player().isEmpty()) {
            source.reply(messages.get("hof.player-only"));
            return;
        }
        PlayerId player = source.player().get();
        Optional<String> part = arguments.optionalString("part");
        if (part.isPresent()) {
            Optional<Part> which = Part.of(part.get());
            // A missing shown argument becomes an empty word, which fails the check below and
            // gives the usage reply.
            String choice = arguments.optionalString("shown").orElse("").toLowerCase(java.util.Locale.ROOT);
            if (which.isEmpty() || (!choice.equals("on") && !choice.equals("off"))) {
                source.reply(messages.get("hof.live.privacy-usage"));
                return;
            }
            set(player, which.get(), choice.equals("on"));
        }
        // Read after any change, so the reply shows the new state.
        Set<Part> hidden = off(player);
        SeasonsConfig.Hof.Live settings = config.get().config().hof().live();
        source.reply(messages.get("hof.live.privacy",
                "figure", state(messages, hidden.contains(Part.FIGURE), settings.figure() == SeasonsConfig.Hof.Audience.EVERYONE),
                "inventory", state(messages, hidden.contains(Part.INVENTORY), settings.inventory() != SeasonsConfig.Hof.Audience.NOBODY),
                "online", state(messages, hidden.contains(Part.ONLINE), settings.online() == SeasonsConfig.Hof.Audience.EVERYONE)));
    }

    /** Off is off ; on is allowed only as far as the server allows it. */
    private static String state(Messages messages, boolean turnedOff, boolean allowed) {
        // A part the player turned off shows as hidden, an allowed part as shown, and a part the
        // server forbids as server-hidden, even if the player left it on.
        return messages.text(turnedOff ? "hof.live.hidden"
                : allowed ? "hof.live.shown" : "hof.live.server-hidden");
    }

    /** The parts a player has taken off of their own live cell. */
    public Set<Part> off(PlayerId player) {
        // Returns an unmodifiable copy, so callers cannot change the stored set.
        Set<Part> parts = off.get(player.uuid());
        return parts == null ? Set.of() : Set.copyOf(parts);
    }

    /** Turns a part of a player's live cell on or off, and saves the choice. */
    public void set(PlayerId player, Part part, boolean shown) {
        // Builds a fresh EnumSet each time, because stored sets are never edited in place; a set
        // left empty removes the player's entry.
        Set<Part> parts = java.util.EnumSet.noneOf(Part.class);
        parts.addAll(off(player));
        if (shown) parts.remove(part);
        else parts.add(part);
        if (parts.isEmpty()) off.remove(player.uuid());
        else off.put(player.uuid(), parts);
        // Any change can alter any of the player's cells, so every key is dropped. The whole map
        // is then rewritten.
        drawn.clear();
        savePrivacy();
    }

    private void savePrivacy() {
        // The properties are filled on the calling thread, so the file reflects off as it stands
        // at this call. Each line maps a UUID to sorted part ids, for example figure,online.
        Properties p = new Properties();
        off.forEach((uuid, parts) -> p.setProperty(uuid.toString(),
                parts.stream().map(Part::id).sorted().collect(Collectors.joining(","))));
        writer.submit(() -> {
            java.nio.file.Files.createDirectories(dir);
            StringWriter out = new StringWriter();
            p.store(out, "Parts of their live cell each player turned off (/hof privacy)");
            AtomicFiles.write(dir.resolve("privacy.properties"), out.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }

    private void load() {
        // Privacy is read first, then snapshots. A missing file or folder leaves the maps empty.
        Path privacy = dir.resolve("privacy.properties");
        if (java.nio.file.Files.exists(privacy)) {
            try {
                Properties p = new Properties();
                p.load(new java.io.StringReader(java.nio.file.Files.readString(privacy, StandardCharsets.UTF_8)));
                for (String key : p.stringPropertyNames()) {
                    Set<Part> parts = java.util.EnumSet.noneOf(Part.class);
                    // Unknown or blank part names are skipped. A key that is not a UUID throws and
                    // ends reading the privacy file there, while entries already read stay.
                    for (String name : p.getProperty(key).split(",", -1))
                        Part.of(name.strip()).ifPresent(parts::add);
                    if (!parts.isEmpty()) off.put(UUID.fromString(key), parts);
                }
            } catch (java.io.IOException | IllegalArgumentException e) {
                LOG.warn("Can't read {}; live cells show what the settings allow", privacy, e);
            }
        }
        if (!java.nio.file.Files.isDirectory(dir)) return;
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(dir)) {
            // Only JSON files are read, which leaves privacy.properties out.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                try {
                    String name = file.getFileName().toString();
                    // The file name without its .json ending must be a UUID; if it is not, that
                    // file is logged and skipped.
                    UUID uuid = UUID.fromString(name.substring(0, name.length() - ".json".length()));
                    snapshots.put(uuid, fromJson(java.nio.file.Files.readString(file, StandardCharsets.UTF_8)));
                } catch (java.io.IOException | RuntimeException e) {
                    LOG.warn("Can't read the live snapshot {}", file, e); // One bad file does not stop the others.
                }
            }
        } catch (java.io.IOException e) {
            LOG.warn("Can't list {}", dir, e);
        }
    }

    // --- Serialising snapshots

    private static final Gson GSON = new Gson();

    /**
     * Writes at as ISO text from Instant.toString, each slot as Base64 of its NBT bytes, and empty
     * slots as JSON null.
     */
    static String toJson(Snapshot s) {
        JsonObject o = new JsonObject();
        o.addProperty("at", s.at().toString());
        o.add("gear", items(s.gear()));
        o.add("storage", items(s.storage()));
        o.add("armour", items(s.armour()));
        o.add("offHand", item(s.offHand()));
        return GSON.toJson(o);
    }

    /**
     * A missing at or array field throws here; load catches it per file.
     */
    static Snapshot fromJson(String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        return new Snapshot(Instant.parse(o.get("at").getAsString()),
                items(o.getAsJsonArray("gear")), items(o.getAsJsonArray("storage")),
                items(o.getAsJsonArray("armour")), item(o.get("offHand")));
    }

    private static JsonArray items(List<Optional<NeutralItem>> items) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(item(i)));
        return a;
    }

    private static JsonElement item(Optional<NeutralItem> item) {
        // Base64 keeps the raw NBT bytes as plain text in the JSON.
        return item.<JsonElement>map(i -> new JsonPrimitive(Base64.getEncoder().encodeToString(i.nbt())))
                .orElse(JsonNull.INSTANCE);
    }

    private static List<Optional<NeutralItem>> items(JsonArray a) {
        List<Optional<NeutralItem>> out = new ArrayList<>();
        a.forEach(e -> out.add(item(e)));
        return out;
    }

    private static Optional<NeutralItem> item(JsonElement e) {
        // Both a missing field and a JSON null read back as an empty slot.
        return e == null || e.isJsonNull() ? Optional.empty()
                : Optional.of(new NeutralItem(Base64.getDecoder().decode(e.getAsString())));
    }

    /** A short digest of the gear, to notice when it changes. */
    private static String hash(List<Optional<NeutralItem>> items) {
        // SHA-256 is a standard algorithm every Java runtime provides, so the catch should not be
        // reached.
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        for (Optional<NeutralItem> item : items) {
            // A zero byte marks an empty slot and a bar ends every slot, so a different split of
            // the same bytes across slots gives a different digest.
            item.ifPresentOrElse(i -> digest.update(i.nbt()), () -> digest.update((byte) 0));
            digest.update((byte) '|');
        }
        // Keeps the first 16 hex characters, that is the first 8 bytes of the digest.
        return java.util.HexFormat.of().formatHex(digest.digest()).substring(0, 16);
    }

    /** Cancel the look when stopping. */
    public void stop() { timer.ifPresent(ScheduledTask::cancel); timer = Optional.empty(); }

    /** Starts the timer, checked every second. */
    public void start() { timer = Optional.of(platform.scheduler().runGlobalRepeating(Duration.ofSeconds(1), this::tick)); }

    /**
     * Replaces the predicate wholesale; until this is called, no place counts as blocked.
     */
    public void bindBlocked(java.util.function.Predicate<Position> next) { blocked = next; }

    /**
     * at is when the gear was taken; gear holds the six figure slots, and the other fields hold
     * the raw inventory lists used by openView.
     */
    record Snapshot(Instant at, List<Optional<NeutralItem>> gear,
                    List<Optional<NeutralItem>> storage, List<Optional<NeutralItem>> armour,
                    Optional<NeutralItem> offHand) {}
}
