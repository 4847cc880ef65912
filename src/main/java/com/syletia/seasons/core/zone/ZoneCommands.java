/*
 * Runs the admin commands that author zones into the season file being edited, draw zone shapes
 * through drafts and corner walks, suggest shapes from region files on disk, and open or close
 * zones in the live season. Every shape command ends in offer. Offer either saves the zone at once
 * or parks it in ZoneDrafts, and confirm later re-checks spawn points before writing it. Every
 * file change goes through edit, which hands ConfigEdits a Change record, a write action and a
 * success callback. The suggesting flag is the only shared mutable state: it is set before the
 * asynchronous region scan and cleared on the global scheduler, so only one suggestion runs at a
 * time.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonFiles;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.map.Waypoints;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.Transition;

import java.io.IOException;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Every command reads the configuration fresh through config.get(), both for season files and for
 * messages, so a reload between two commands is seen by the second one without rebuilding this
 * object.
 */
public final class ZoneCommands {

    /** Permission for reading and authoring zones. */
    public static final String PERMISSION_CONFIG = "seasons.admin.config";

    /** Permission for the unlock and lock commands, which change the live season. */
    public static final String PERMISSION_SEASON = "seasons.admin.season";

    /**
     * This dimension is used when the command comes from the console, which has no position to
     * take a dimension from; add and suggest both fall back to it.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Flags are taken out of the typed word lists by exact, case-sensitive match wherever they
     * appear. ArrayList.remove removes only the first occurrence, so a repeated flag stays among
     * the words and then reads as part of the shape.
     */
    private static final String REPLACE = "--replace";
    private static final String NOW = "--now";
    private static final String COUNTDOWN = "--countdown";
    private static final String CANCEL = "--cancel";

    /**
     * These flags take a value in the next word. Each reader removes the value first and then the
     * flag, so the flag's index is still correct when it is removed.
     */
    private static final String IN = "--in";
    private static final String MIN_Y = "--min-y";
    private static final String MAX_Y = "--max-y";

    private final Platform platform;
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final ConfigEdits edits;
    private final SeasonService seasons;
    private final Zones zones;
    /**
     * Handed to every SeasonFiles write so that the season file can be saved there before it
     * changes.
     */
    private final Path backups;
    /**
     * Gives a player's current cuboid selection. It is used by the bare box and outside box forms,
     * and the Bounds it returns carry their own dimension.
     */
    private final Function<PlayerId, Optional<Bounds>> selection;
    /**
     * Holds corner walks, keyed by player, and unconfirmed drafts. Drafts are stored against the
     * source's optional player but are found and removed by zone id.
     */
    private final ZoneDrafts drafts;

    /**
     * Builds the commands over the given managers.
     *
     * @param platform the server the zones live on
     * @param config the live configuration
     * @param loader finds the season files
     * @param edits the shared file-edit machinery
     * @param seasons reports which season is playing
     * @param zones zones and unlocks
     * @param backups where files are saved before they change
     * @param selection each player's current cuboid selection
     * @param drafts where shapes in progress wait to be kept or dropped
     */
    public ZoneCommands(Platform platform, ConfigHolder config, ConfigLoader loader, ConfigEdits edits,
                        SeasonService seasons, Zones zones, Path backups,
                        Function<PlayerId, Optional<Bounds>> selection, ZoneDrafts drafts) {
        this.drafts = drafts;
        this.platform = platform;
        this.selection = selection;
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.seasons = seasons;
        this.zones = zones;
        this.backups = backups;
    }

    /**
     * The command trees.
     *
     * @return the {@code zone}, {@code unlock} and {@code lock} subtrees
     */
    public List<CommandNode> nodes() {
        // Builds three roots: zone needs the config permission, while unlock and lock need the
        // season permission. Greedy arguments take the rest of the line, so each handler parses
        // its flags by hand. Draw, corner, confirm, discard, suggest and unlock register the same
        // handler with and without the trailing argument, so those handlers read that argument as
        // optional.
        return List.of(
                CommandNode.literal("zone")
                        .permission(PERMISSION_CONFIG)
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("shape", ArgumentType.greedy())
                                                .executes(this::add))))
                        .then(CommandNode.literal("draw")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .executes(this::draw)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, t) -> List.of(MIN_Y, MAX_Y, REPLACE))
                                                .executes(this::draw))))
                        .then(CommandNode.literal("corner")
                                .executes(this::corner)
                                .then(CommandNode.argument("at", ArgumentType.greedy())
                                        .executes(this::corner)))
                        .then(CommandNode.literal("back").executes(this::back))
                        .then(CommandNode.literal("done").executes(this::done))
                        .then(CommandNode.literal("confirm")
                                .executes(this::confirm)
                                .then(CommandNode.argument("draft", ArgumentType.word())
                                        .executes(this::confirm)))
                        .then(CommandNode.literal("discard")
                                .executes(this::discard)
                                .then(CommandNode.argument("draft", ArgumentType.word())
                                        .executes(this::discard)))
                        .then(CommandNode.literal("suggest")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .executes(this::suggest)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, t) -> List
                                                        .of("--polygon", "--margin", "--inhabited"))
                                                .executes(this::suggest))))
                        .then(CommandNode.literal("code")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .executes(this::code)))
                        .then(CommandNode.literal("paste")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("code", ArgumentType.greedy())
                                                .executes(this::paste))))
                        .then(CommandNode.literal("group")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("group", ArgumentType.word())
                                                .executes(this::group))))
                        .then(CommandNode.literal("mode")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("mode", ArgumentType.word())
                                                .executes(this::mode))))
                        .then(CommandNode.literal("after")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("mode", ArgumentType.word())
                                                .executes(this::after))))
                        .then(CommandNode.literal("until")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("condition", ArgumentType.greedy())
                                                .suggests((s, t) -> List.of("manual", "homecoming",
                                                        "dragon", "dragon 15m", "date", "after",
                                                        "players-in-end"))
                                                .executes(this::until))))
                        .then(CommandNode.literal("message")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .then(CommandNode.argument("text", ArgumentType.greedy())
                                                .executes(this::message))))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .executes(this::remove)))
                        .then(CommandNode.literal("list").executes(this::list))
                        .then(CommandNode.literal("info")
                                .then(CommandNode.argument("id", ArgumentType.word())
                                        .executes(this::info)))
                        .build(),
                CommandNode.literal("unlock")
                        .permission(PERMISSION_SEASON)
                        .then(CommandNode.argument("target", ArgumentType.word())
                                .executes(this::unlock)
                                .then(CommandNode.argument("options", ArgumentType.greedy())
                                        .suggests((s, t) -> List.of(
                                                COUNTDOWN + " 10s", NOW, CANCEL))
                                        .executes(this::unlock)))
                        .build(),
                CommandNode.literal("lock")
                        .permission(PERMISSION_SEASON)
                        .then(CommandNode.argument("zone", ArgumentType.word())
                                .executes(this::lock))
                        .build());
    }

    /** Adds a zone to the season being edited. */
    void add(CommandSource source, Arguments arguments) {
        // The checks run in a fixed order: a season must be open for editing, then the id must be
        // valid, then the id must not be a group name. All of these come before the shape words
        // are parsed.
        var messages = messages();
        var season = zones.editingSeason();
        if (season.isEmpty()) {
            source.reply(messages.get("zone.no-season"));
            return;
        }
        var id = arguments.string("id");
        if (!Zone.validId(id)) {
            source.reply(messages.get("zone.bad-id"));
            return;
        }
        // Group names and zone ids share one namespace. If any zone in the file names this id as
        // its group, the id is refused. When no file is loaded the check passes.
        if (file(season.getAsInt()).map(f -> f.zones().values().stream()
                        .anyMatch(z -> z.group().equals(Optional.of(id))))
                .orElse(false)) {
            source.reply(messages.get("zone.group-name", "id", id));
            return;
        }

        // The words are copied into a mutable list because flags are removed from it. remove
        // returns whether the flag was present, which is how replace and now are read.
        var typed = new ArrayList<>(Words.of(arguments.string("shape")));
        var replace = typed.remove(REPLACE);
        var now = typed.remove(NOW);
        Optional<String> in = Optional.empty();
        // --in needs a following word. A bare name gets the minecraft: namespace, so "--in
        // the_nether" checks minecraft:the_nether, while a name with a colon is used as written.
        // The dimension must exist on the server before it is accepted.
        var inAt = typed.indexOf(IN);
        if (inAt >= 0) {
            if (inAt + 1 >= typed.size()) {
                source.reply(messages.get("zone.bad-in"));
                return;
            }
            var named = typed.get(inAt + 1);
            var dimensionId = named.contains(":") ? named : "minecraft:" + named;
            if (!platform.world().dimensionExists(dimensionId)) {
                source.reply(messages.get("zone.no-dimension", "dimension", dimensionId));
                return;
            }
            in = Optional.of(dimensionId);
            typed.remove(inAt + 1);
            typed.remove(inAt);
        }
        // An existing zone blocks the add unless --replace was given. The replacement then keeps
        // the old zone's mode, conditions, exemptions, message and group through offer.
        Optional<Zone> before = file(season.getAsInt()).map(f -> f.zones().get(id));
        if (before.isPresent() && !replace) {
            source.reply(messages.get("zone.exists", "id", id));
            return;
        }
        // Something must remain once the flags are gone; otherwise getFirst below would throw on
        // an empty list.
        if (typed.isEmpty()) {
            source.reply(messages.get("zone.bad-shape"));
            return;
        }
        var words = List.copyOf(typed);

        // The dimension the shape is built in, unless --in names another: where the player
        // stands, or the overworld from the console.
        String dimension = source.player()
                .map(p -> platform.players().position(p).dimension())
                .orElse(OVERWORLD);
        // A selection is looked up only for a player, so from the console this is always empty and
        // the bare and sel box forms fail there.
        Optional<Bounds> selected = source.player().flatMap(selection);
        Optional<ZoneShape> shape;
        // The first word picks the builder. The static builders return empty for words they cannot
        // read, and that turns into the generic bad-shape reply below. An unrecognized first word
        // goes the same way through the default case.
        switch (words.getFirst()) {
            // A cylinder is centred on the player's block, so the console cannot draw one.
            case "cylinder" -> {
                if (source.player().isEmpty()) {
                    source.reply(messages.get("zone.player-only"));
                    return;
                }
                shape = cylinder(platform.players().position(source.player().get()), words);
            }
            case "outside" -> {
                // "outside circle" also centres on the player. "outside box" alone, or "outside
                // box sel", uses only the selection's x and z. Any other outside form, such as
                // "outside box 0 0 100 100", goes to outsideBox, which itself demands exactly six
                // words.
                if (words.size() >= 2 && words.get(1).equals("circle")) {
                    if (source.player().isEmpty()) {
                        source.reply(messages.get("zone.player-only"));
                        return;
                    }
                    shape = outsideCircle(platform.players().position(source.player().get()), words);
                } else if (words.size() == 2 && words.get(1).equals("box")
                        || words.size() == 3 && words.get(1).equals("box") && words.get(2).equals("sel")) {
                    if (selected.isEmpty()) {
                        source.reply(messages.get("zone.outside-corners", "id", id));
                        return;
                    }
                    var b = selected.get();
                    // The shape lands in the dimension the selection was made in, which replaces
                    // the player's current dimension.
                    dimension = b.dimension();
                    shape = Optional.of(ZoneShape.OutsideBox.between(b.minX(), b.minZ(), b.maxX(), b.maxZ()));
                } else {
                    shape = outsideBox(words, source.player().map(p -> platform.players().position(p)));
                }
            }
            // Height cuts need no position, so they are the shapes the console can add without
            // typing corners.
            case "y-above", "y-below" -> shape = height(words);
            case "box" -> {
                // A bare "box" or "box sel" takes the player's current selection.
                if (words.size() == 1 || words.size() == 2 && words.get(1).equals("sel")) {
                    if (selected.isEmpty()) {
                        source.reply(messages.get("zone.box-corners", "id", id));
                        return;
                    }
                    var b = selected.get();
                    dimension = b.dimension();
                    shape = Optional.of(ZoneShape.Box.between(
                            b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()));
                } else {
                    // Typed corners are read through Positions.block. "~" is taken relative to the
                    // player when one is present, and the current dimension is passed along with
                    // the words.
                    shape = box(words, source.player().map(p -> platform.players().position(p)), dimension);
                }
            }
            case "polygon" -> {
                Optional<Corners> corners = polygon(source, words, dimension);
                if (corners.isEmpty()) {
                    return;
                }
                dimension = corners.get().dimension();
                shape = Optional.of(corners.get().shape());
            }
            case "union", "difference" -> {
                // Polygon and the CSG forms reply with their own failure message, which is why
                // their empty results return without the bad-shape reply.
                Optional<Made> made = made(source, words);
                if (made.isEmpty()) {
                    return;
                }
                dimension = made.get().dimension();
                shape = Optional.of(made.get().shape());
            }
            default -> shape = Optional.empty();
        }
        if (shape.isEmpty()) {
            source.reply(messages.get("zone.bad-shape"));
            return;
        }
        // A dimension given with --in overrides every dimension chosen above, including one taken
        // from a selection, polygon points or CSG operands.
        offer(source, id, in.orElse(dimension), shape.get(), now);
    }

    /**
     * Offers a shape as a draft for review, or with {@code now} saves it at once - provided
     * it covers neither the season's spawn nor a spawn candidate.
     *
     * @param source who is drawing
     * @param id the zone's name
     * @param dimension where the shape stands
     * @param shape the shape
     * @param now save immediately instead of drafting
     */
    private void offer(CommandSource source, String id, String dimension, ZoneShape shape, boolean now) {
        // The orElseThrow relies on every caller having confirmed an editing season first, either
        // itself or through drawable. A replaced zone keeps everything except its dimension and
        // shape, and a new id starts from Zone.drawn.
        var season = zones.editingSeason().orElseThrow();
        var before = file(season).map(f -> f.zones().get(id));
        var zone = before
                .map(old -> new Zone(id, dimension, shape, old.mode(), old.lockedUntil(),
                        old.afterUnlock(), old.exempt(), old.message(), old.group()))
                .orElseGet(() -> Zone.drawn(id, dimension, shape));
        // With --now the draft step is skipped, and the same spawn check that confirm runs decides
        // whether the write happens.
        if (now) {
            if (clear(source, zone, season)) {
                write(source, zone, before, season);
            }
            return;
        }
        // The source's player is passed as an Optional, so a draft made from the console is stored
        // as well.
        drafts.put(source.player(), zone);
        source.reply(messages().get(before.isPresent() ? "zone.draft.changed" : "zone.draft.made",
                "id", id, "shape", describe(shape), "dimension", dimension));
        // Nothing blocks a draft at this point. covers only reports what the shape catches, and
        // the blocking spawn check waits for confirm.
        covers(source, zone, season);
        source.reply(messages().get("zone.draft.next", "id", id));
    }

    /**
     * Reports what a draft covers: a rough area plus the spawn or a spawn candidate it
     * catches, and whether it reaches the hall.
     *
     * @param source who is told
     * @param zone the draft
     * @param season the season it would land in
     */
    private void covers(CommandSource source, Zone zone, int season) {
        // A shape may report no area; in that case the line is skipped. Locale.ROOT groups the
        // digits the same way on every server, so 1234567 prints as 1,234,567.
        var messages = messages();
        zone.shape().area().ifPresent(area -> source.reply(messages.get(
                "zone.draft.area", "area", String.format(Locale.ROOT, "%,d", area))));

        // Every hit is collected rather than stopping at the first, unlike clear, so the author
        // sees the spawn, each caught candidate and the hall in one reply.
        var inside = new ArrayList<String>();
        var file = file(season);
        file.flatMap(SeasonFile::spawn)
                .filter(zone::contains)
                .ifPresent(at -> inside.add(messages.text("zone.draft.spawn",
                        "season", Integer.toString(season))));
        // A missing season file gives an empty map, so no candidates are reported.
        file.map(SeasonFile::spawnCandidates).orElse(Map.of()).forEach((name, at) -> {
            if (zone.contains(at)) {
                inside.add(messages.text("zone.draft.candidate", "name", name));
            }
        });

        // The hub or any gallery in the zone's own dimension that the shape reaches.
        var hall = Stream.concat(
                        config.get().hall().hub().stream(),
                        config.get().allGalleries().stream().flatMap(g -> g.bounds().stream()))
                .anyMatch(b -> b.dimension().equals(zone.dimension())
                        && zone.shape().reaches(b.minX(), b.minZ(), b.maxX(), b.maxZ()));
        // reaches is given only the bounds' x and z, so the hub or a gallery counts as reached
        // whatever its height.
        if (hall) {
            inside.add(messages.text("zone.draft.hall"));
        }

        // The hits are joined with a comma and a space into one covers reply, or the covers-none
        // reply when there are none.
        source.reply(inside.isEmpty()
                ? messages.get("zone.draft.covers-none")
                : messages.get("zone.draft.covers", "what", String.join(", ", inside)));
    }

    /**
     * Whether a zone can be written: it must not cover the season's spawn or a spawn
     * candidate.
     *
     * @param source who is told what is in the way
     * @param zone the candidate shape
     * @param season the season it would land in
     * @return true when nothing stands in the shape
     */
    private boolean clear(CommandSource source, Zone zone, int season) {
        // The spawn is checked first, and only the first obstacle found is reported. An author
        // whose shape covers several may need several attempts to see them all.
        var messages = messages();
        var spawn = file(season).flatMap(SeasonFile::spawn);
        if (spawn.isPresent() && zone.contains(spawn.get())) {
            var at = spawn.get();
            source.reply(messages.get("zone.around-spawn", "season", Integer.toString(season),
                    "x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()),
                    "z", Integer.toString(at.blockZ())));
            return false;
        }
        // candidateIn yields one name-and-position pair: getKey is the candidate's name and
        // getValue is where it stands.
        var candidate = file(season).flatMap(f -> f.candidateIn(zone));
        if (candidate.isPresent()) {
            var at = candidate.get().getValue();
            source.reply(messages.get("zone.around-candidate", "season", Integer.toString(season),
                    "name", candidate.get().getKey(),
                    "x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()),
                    "z", Integer.toString(at.blockZ())));
            return false;
        }
        return true;
    }

    /** Saves a drawn zone into its season file. */
    private void write(CommandSource source, Zone zone, Optional<Zone> before, int number) {
        // The Change shows the old zone's summary, or none for a new id, against the new summary.
        // The success callback drops any draft under this id and says whether the zone was added
        // or replaced.
        edit(source, number,
                new Change("zones." + zone.id(), before.map(this::summary).orElse("none"), summary(zone)),
                file -> SeasonFiles.writeZone(file, backups, number, zone),
                () -> {
                    // A saved zone needs no draft any more.
                    drafts.remove(zone.id());
                    source.reply(messages().get(before.isPresent() ? "zone.replaced" : "zone.added",
                            "id", zone.id(), "shape", describe(zone.shape()),
                            "dimension", zone.dimension(), "mode", zone.mode().id(),
                            "after", zone.afterUnlock().id()));
                });
    }

    /**
     * Whether a drawing under this name has somewhere to be recorded: the id must be free
     * here and not shadow a group.
     *
     * @param source who is drawing
     * @param id the proposed reference-id
     * @param replace whether {@code --replace} put this past a taken id
     * @return false once the failure has been reported
     */
    private boolean drawable(CommandSource source, String id, boolean replace) {
        // These are the same gates as add, but here the taken-id check comes before the group
        // check. Draw calls this at the start, and done calls it again because the file may change
        // while the author walks.
        var messages = messages();
        var season = zones.editingSeason();
        if (season.isEmpty()) {
            source.reply(messages.get("zone.no-season"));
            return false;
        }
        if (!Zone.validId(id)) {
            source.reply(messages.get("zone.bad-id"));
            return false;
        }
        Map<String, Zone> there = file(season.getAsInt()).map(SeasonFile::zones).orElse(Map.of());
        if (there.containsKey(id) && !replace) {
            source.reply(messages.get("zone.exists", "id", id));
            return false;
        }
        if (there.values().stream().anyMatch(z -> z.group().equals(Optional.of(id)))) {
            source.reply(messages.get("zone.group-name", "id", id));
            return false;
        }
        return true;
    }

    /** Begins a corner walk: each corner is added at the author's feet or typed. */
    void draw(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("zone.player-only"));
            return;
        }
        var id = arguments.string("id");
        // draw accepts only the two height flags and --replace. Any word left after heights has
        // removed its pairs makes the shape bad.
        var words = new ArrayList<>(Words.of(arguments.optionalString("options").orElse("")));
        var replace = words.remove(REPLACE);
        var heights = heights(words);
        if (heights.isEmpty() || !words.isEmpty()) {
            source.reply(messages().get("zone.bad-shape"));
            return;
        }
        if (!drawable(source, id, replace)) {
            return;
        }
        var player = source.player().get();
        // The walk's dimension is fixed here, from where the player stands when it begins. Done
        // later hands this dimension to offer, along with the optional heights and the replace
        // flag.
        drafts.begin(player, new ZoneDrafts.Walk(id,
                platform.players().position(player).dimension(), List.of(),
                heights.get()[0], heights.get()[1], replace));
        source.reply(messages().get("zone.draw.begun", "id", id));
    }

    /** The vertical bounds a walk carries: optional min-y and max-y, in either order. */
    private static Optional<OptionalInt[]> heights(List<String> words) {
        // Index 0 holds min-y and index 1 holds max-y. A flag found without an integer after it
        // fails the whole read. Found pairs are removed from the caller's list, which is how draw
        // and polygon detect leftover words. For "--max-y 80 --min-y 10" the result is [10, 80].
        var heights = new OptionalInt[] {OptionalInt.empty(), OptionalInt.empty()};
        for (int i = 0; i < 2; i++) {
            var at = words.indexOf(i == 0 ? MIN_Y : MAX_Y);
            if (at >= 0) {
                if (at + 1 >= words.size()) {
                    return Optional.empty();
                }
                try {
                    heights[i] = OptionalInt.of(Integer.parseInt(words.get(at + 1)));
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
                words.remove(at + 1);
                words.remove(at);
            }
        }
        return Optional.of(heights);
    }

    /**
     * Adds one corner to a walk in progress: at the author's feet, or at the typed x and z.
     *
     * @param source who is walking
     * @param arguments the optional position
     */
    void corner(CommandSource source, Arguments arguments) {
        // Corners belong to a player's walk, so the console is refused, and a player with no walk
        // is told so before any position is read.
        if (source.player().isEmpty()) {
            source.reply(messages().get("zone.player-only"));
            return;
        }
        var player = source.player().get();
        var walk = drafts.walk(player);
        if (walk.isEmpty()) {
            source.reply(messages().get("zone.draw.none"));
            return;
        }
        var at = platform.players().position(player);
        // A blank argument counts as none, so the corner is taken at the author's feet.
        var typed = arguments.optionalString("at").filter(t -> !t.isBlank());
        if (typed.isPresent()) {
            // Typed as "x z", "~" relative to the author - the corner keeps the author's height.
            var words = Words.of(typed.get());
            try {
                if (words.size() != 2) {
                    throw new IllegalArgumentException("x and z");
                }
                // flat floors the sum. With the author at x 10.7, "~2" gives 12 and "~-0.8" gives
                // 9. A non-number or a word count other than two lands in the catch as a bad
                // corner.
                at = Position.of(at.dimension(),
                        flat(words.get(0), Optional.of(at), true), at.y(),
                        flat(words.get(1), Optional.of(at), false));
            } catch (IllegalArgumentException e) {
                source.reply(messages().get("zone.draw.bad-corner"));
                return;
            }
        }
        addCorner(source, player, at);
    }

    /**
     * Records a corner in the player's walk, with the usual feedback.
     *
     * @param source who is walking
     * @param player the walker
     * @param at the corner being added
     */
    public void addCorner(CommandSource source, PlayerId player, Position at) {
        // drafts.corner returns empty both when there is no walk and when the walk takes no more
        // corners. The second lookup tells the two apart for the reply. The same literal 64 is
        // quoted in the polygon error.
        var next = drafts.corner(player, at);
        if (next.isEmpty()) {
            source.reply(messages().get(
                    drafts.walk(player).isEmpty() ? "zone.draw.none" : "zone.draw.no-more",
                    "max", Integer.toString(64)));
            return;
        }
        // n is the corner count after the add, so the first corner reports 1.
        source.reply(messages().get("zone.draw.corner", "n", Integer.toString(next.get().corners().size()),
                "x", Integer.toString(at.blockX()), "z", Integer.toString(at.blockZ())));
    }

    /** Takes one corner back - a wrong step is not the end of the walk. */
    void back(CommandSource source, Arguments arguments) {
        // A console source has no player, so it always gets the no-walk reply.
        var walk = source.player().flatMap(drafts::back);
        source.reply(walk.isEmpty()
                ? messages().get("zone.draw.none")
                : messages().get("zone.draw.back", "n", Integer.toString(walk.get().corners().size())));
    }

    /** Ends a corner walk: three or more corners are offered as a polygon draft. */
    void done(CommandSource source, Arguments arguments) {
        // Done needs a walk in progress. A missing walk, too few corners or a failed drawable
        // check all leave the walk as it is, so the author can add corners or fix the problem and
        // try again.
        var walk = source.player().flatMap(drafts::walk);
        if (walk.isEmpty()) {
            source.reply(messages().get("zone.draw.none"));
            return;
        }
        // Three corners are the fewest that enclose an area. With fewer, the walk stays open so
        // more corners can be added.
        if (walk.get().corners().size() < 3) {
            source.reply(messages().get("zone.draw.few"));
            return;
        }
        // drawable runs again because the file may have gained this id, or a group with this name,
        // during the walk. On failure the walk is kept.
        if (!drawable(source, walk.get().id(), walk.get().replace())) {
            return;
        }
        ZoneShape shape;
        try {
            shape = new ZoneShape.Polygon(walk.get().corners(), walk.get().minY(), walk.get().maxY());
        } catch (IllegalArgumentException e) {
            // The polygon itself rejects corners it cannot use.
            source.reply(messages().get("zone.bad-shape"));
            return;
        }
        // The walk ends only once the polygon has been built. The shape is then offered as a draft
        // and is never saved at once.
        drafts.finish(source.player().orElseThrow());
        offer(source, walk.get().id(), walk.get().dimension(), shape, false);
    }

    /**
     * The one referred to: the named draft, else the author's newest.
     *
     * @param source who is asking
     * @param arguments the optional draft name
     * @return the draft, absent once the failure has been reported
     */
    private Optional<Zone> draft(CommandSource source, Arguments arguments) {
        // An explicit name wins; otherwise the newest draft of this source's player is used. With
        // no name and no newest draft the reply is draft.none, and a name that finds nothing gives
        // draft.unknown with that name.
        var id = arguments.optionalString("draft").or(() -> drafts.latest(source.player()));
        var draft = id.flatMap(drafts::find);
        if (draft.isEmpty()) {
            source.reply(id.isEmpty()
                    ? messages().get("zone.draft.none")
                    : messages().get("zone.draft.unknown", "id", id.get()));
        }
        return draft;
    }

    /** Saves a draft as it stands. */
    void confirm(CommandSource source, Arguments arguments) {
        // The draft is resolved before the season check, so an unknown draft is reported even when
        // no season is open.
        var draft = draft(source, arguments);
        var season = zones.editingSeason();
        if (draft.isEmpty()) {
            return;
        }
        if (season.isEmpty()) {
            source.reply(messages().get("zone.no-season"));
            return;
        }
        var zone = draft.get();
        // The existing zone is read fresh from the file, so a zone saved under this id since the
        // draft was made is reported as replaced.
        var before = file(season.getAsInt()).map(f -> f.zones().get(zone.id()));
        // Re-checked: the season file may have changed since the draft was offered.
        if (clear(source, zone, season.getAsInt())) {
            write(source, zone, before, season.getAsInt());
        }
    }

    /**
     * Throws a draft away. Without a name, a walk in progress is dropped first; otherwise
     * the named or newest draft goes.
     *
     * @param source who is asking
     * @param arguments the optional draft name
     */
    void discard(CommandSource source, Arguments arguments) {
        // Only the unnamed form touches walks. finish is present when a walk was ended, so a
        // player with both a walk and drafts drops the walk first and needs a second discard for
        // the newest draft.
        if (arguments.optionalString("draft").isEmpty()
                && source.player().flatMap(drafts::finish).isPresent()) {
            source.reply(messages().get("zone.draw.dropped"));
            return;
        }
        draft(source, arguments).ifPresent(zone -> {
            drafts.remove(zone.id());
            source.reply(messages().get("zone.draft.discarded", "id", zone.id()));
        });
    }

    /** A CSG shape with the dimension its operands were drawn in. */
    private record Made(String dimension, ZoneShape shape) {}

    /**
     * Builds a union or difference from drafts or zones being edited - a draft wins over a
     * zone of the same name. All operands must share one dimension.
     *
     * @param source who is drawing
     * @param words the typed command, from "union" or "difference"
     */
    private Optional<Made> made(CommandSource source, List<String> words) {
        // The words after the first are operand names. For a difference, every name after "minus"
        // goes to the subtracted list, so "difference a b minus c" gives of [a, b] and minus [c].
        // In a union, "minus" is looked up like any other name. The first operand fixes the
        // dimension, and each later one must match it.
        boolean union = words.getFirst().equals("union");
        List<ZoneShape> of = new ArrayList<>();
        List<ZoneShape> minus = new ArrayList<>();
        Optional<String> dimension = Optional.empty();
        boolean after = false;
        for (var word : words.subList(1, words.size())) {
            if (!union && word.equals("minus")) {
                after = true;
                continue;
            }
            // Drafts are looked up first, so a CSG shape uses an unconfirmed redraw of a saved
            // zone rather than the saved shape.
            var zone = drafts.find(word).or(() -> zones.editingZone(word));
            if (zone.isEmpty()) {
                source.reply(messages().get("zone.unknown", "id", word));
                return Optional.empty();
            }
            if (dimension.isPresent() && !dimension.get().equals(zone.get().dimension())) {
                source.reply(messages().get("zone.other-dimension", "id", word));
                return Optional.empty();
            }
            dimension = Optional.of(zone.get().dimension());
            (after ? minus : of).add(zone.get().shape());
        }
        // With no operands at all, the empty dimension becomes the same bad-made reply as a
        // constructor rejecting its lists.
        try {
            if (dimension.isEmpty()) {
                throw new IllegalArgumentException("no zones");
            }
            var shape = union ? new ZoneShape.Union(of) : new ZoneShape.Difference(of, minus);
            return Optional.of(new Made(dimension.get(), shape));
        } catch (IllegalArgumentException e) {
            source.reply(messages().get("zone.bad-made"));
            return Optional.empty();
        }
    }

    /** A shape together with the dimension it was typed in. */
    private record Corners(String dimension, ZoneShape shape) {}

    /** An edit written out into a season file. */
    private interface FileEdit {

        /**
         * Unlike Runnable, apply may throw IOException, so SeasonFiles writes can be passed as
         * lambdas and are run by edit inside the ConfigEdits call.
         */
        void apply(Path file) throws IOException;
    }

    /**
     * Builds a polygon zone: "from" followed by point names (a hall point, or
     * "set/name" for a waypoint), or coordinate pairs around the player.
     *
     * @param source who built it
     * @param typed the typed words, from {@code polygon}
     * @param here the dimension the player stands in
     */
    private Optional<Corners> polygon(CommandSource source, List<String> typed, String here) {
        // The copy drops the leading "polygon" word, and heights then removes its flags from the
        // copy before the corners are read.
        var words = new ArrayList<>(typed.subList(1, typed.size()));
        var heights = heights(words);
        if (heights.isEmpty()) {
            source.reply(messages().get("zone.bad-shape"));
            return Optional.empty();
        }
        var corners = new ArrayList<ZoneShape.Corner>();
        var dimension = here;
        try {
            // In "from" form each named point is centred on its block by adding 0.5. A point at
            // block 10, -3 becomes corner 10.5, -2.5. The dimension becomes the points' own rather
            // than the player's.
            if (!words.isEmpty() && words.getFirst().equals("from")) {
                for (int i = 1; i < words.size(); i++) {
                    var at = named(words.get(i));
                    if (at.isEmpty()) {
                        source.reply(messages().get("zone.no-point", "point", words.get(i)));
                        return Optional.empty();
                    }
                    // The first point sets the dimension, and every later point is compared
                    // against it.
                    if (i > 1 && !at.get().dimension().equals(dimension)) {
                        // All corners must lie in one dimension.
                        source.reply(messages().get("zone.other-dimension", "id", words.get(i)));
                        return Optional.empty();
                    }
                    dimension = at.get().dimension();
                    corners.add(new ZoneShape.Corner(at.get().blockX() + 0.5, at.get().blockZ() + 0.5));
                }
            } else {
                // In coordinate form the words pair up as x and z. "~" needs a player, so the
                // console must type absolute numbers. Corners here are whole block values, without
                // the 0.5 offset.
                var origin = source.player().map(p -> platform.players().position(p));
                if (words.size() % 2 != 0) {
                    throw new IllegalArgumentException("x and z for each corner");
                }
                for (int i = 0; i < words.size(); i += 2) {
                    corners.add(new ZoneShape.Corner(
                            flat(words.get(i), origin, true), flat(words.get(i + 1), origin, false)));
                }
            }
            // Polygon may reject the corner list. That IllegalArgumentException lands in the same
            // catch as a NumberFormatException from flat, which is a subclass of it, and both give
            // the bad-polygon reply.
            return Optional.of(new Corners(dimension, new ZoneShape.Polygon(corners, heights.get()[0], heights.get()[1])));
        } catch (IllegalArgumentException e) {
            source.reply(messages().get("zone.bad-polygon", "max", Integer.toString(64)));
            return Optional.empty();
        }
    }

    /** Resolves a named point: a hall point, else "collection/point" in the waypoints. */
    private Optional<Position> named(String word) {
        // Hall points win over waypoints. "spawn/gate" splits at its first slash into set spawn
        // and point gate. Both point names go through Waypoints.key before comparing, and the
        // first match wins. An unknown set gives an empty list and so no point.
        var point = config.get().hall().point(word).map(p -> p.at());
        if (point.isPresent()) {
            return point;
        }
        int slash = word.indexOf('/');
        if (slash < 0) {
            return Optional.empty();
        }
        return config.get().waypoints().sets().getOrDefault(word.substring(0, slash), List.of()).stream()
                .filter(w -> Waypoints.key(w.name()).equals(Waypoints.key(word.substring(slash + 1))))
                .findFirst().map(w -> w.at());
    }

    /**
     * Writes the shape of a draft or zone out as a code that {@code paste} reads back.
     *
     * @param source who is asking
     * @param arguments the name
     */
    void code(CommandSource source, Arguments arguments) {
        // Drafts shadow saved zones of the same id here too, so the code reflects the unconfirmed
        // shape when one exists.
        var id = arguments.string("id");
        var zone = drafts.find(id).or(() -> zones.editingZone(id));
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        source.reply(messages().get("zone.code", "id", id,
                "code", ZoneCode.write(zone.get().dimension(), zone.get().shape())));
    }

    /**
     * Reads a code in and offers it as a draft; {@code --replace} allows an id already taken.
     *
     * @param source who is asking
     * @param arguments the name, the code, and optional {@code --replace}
     */
    void paste(CommandSource source, Arguments arguments) {
        var id = arguments.string("id");
        // --replace may appear anywhere among the pieces and is taken out before the rest are
        // joined.
        var words = new ArrayList<>(Words.of(arguments.string("code")));
        var replace = words.remove(REPLACE);
        // A pasted code may be split by whitespace; the pieces make one code.
        var read = ZoneCode.read(String.join("", words));
        // An unreadable code is refused, and so is a code whose dimension does not exist on this
        // server.
        if (read.isEmpty()) {
            source.reply(messages().get("zone.bad-code"));
            return;
        }
        if (!platform.world().dimensionExists(read.get().dimension())) {
            source.reply(messages().get("zone.no-dimension", "dimension",
                    read.get().dimension()));
            return;
        }
        // drawable prints its own failure. A pasted code is always offered as a draft and is never
        // saved directly.
        if (drawable(source, id, replace)) {
            offer(source, id, read.get().dimension(), read.get().shape(), false);
        }
    }

    /**
     * Assigns a zone to a group, or clears it with "none".
     *
     * @param source who is changing it
     * @param arguments the zone, the group, or "none"
     */
    void group(CommandSource source, Arguments arguments) {
        // Only saved zones can be grouped, since the lookup goes through editingZone and ignores
        // drafts.
        var id = arguments.string("id");
        var name = arguments.string("group");
        var zone = zones.editingZone(id);
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        var season = zones.editingSeason().orElseThrow();
        // "none" clears; any other name assigns, and must be a valid id that is no zone's -
        // a group shares the zones' reference-id namespace.
        Optional<String> group = name.equals("none") ? Optional.empty() : Optional.of(name);
        if (group.isPresent() && (!Zone.validId(name)
                || file(season).map(f -> f.zones().containsKey(name)).orElse(false))) {
            source.reply(messages().get("zone.bad-group", "group", name));
            return;
        }
        // Only the group changes on the loaded zone, and the whole zone is written back. The
        // change record shows none for an absent group on either side.
        var changed = zone.get().withGroup(group);
        edit(source, season,
                new Change("zones." + id + ".group", zone.get().group().orElse("none"),
                        group.orElse("none")),
                file -> SeasonFiles.writeZone(file, backups, season, changed),
                () -> source.reply(messages().get(
                        group.isPresent() ? "zone.grouped" : "zone.ungrouped",
                        "id", id, "group", name)));
    }

    /** Default margin, in blocks, around suggested regions. */
    private static final int MARGIN = 256;

    /** Most regions sampled for {@code --inhabited}. */
    private static final int MAX_SAMPLED = 4096;

    /** Spots sampled per region. */
    private static final int AT_ONCE = 4;

    /**
     * Guards against overlapping scans. It is true from just before the asynchronous scan until
     * suggested, or the scan's failure handler, clears it on the global scheduler.
     */
    private boolean suggesting;

    /**
     * Drafts a zone around the regions saved for the player's dimension and offers it for
     * review: a circle by default, an outline with {@code --polygon}. {@code --margin} sets
     * the margin in blocks (default 256, at most 10000), {@code --inhabited} keeps only
     * regions players have spent time in, and {@code --mode} sets the draft's mode. One
     * suggestion runs at a time.
     *
     * @param source who is drawing
     * @param arguments the name and options
     */
    public void suggest(CommandSource source, Arguments arguments) {
        // Flags are removed one by one, and any word left over fails with the usage reply. --mode
        // and --margin are honoured only when a value follows them, so a trailing "--margin" stays
        // in the list and also hits the usage reply.
        var id = arguments.string("id");
        var words = new ArrayList<>(Words.of(arguments.optionalString("options").orElse("")));
        var replace = words.remove(REPLACE);
        var polygon = words.remove("--polygon");
        var inhabited = words.remove("--inhabited");
        Optional<ZoneMode> mode = Optional.empty();
        int modeAt = words.indexOf("--mode");
        if (modeAt >= 0 && modeAt + 1 < words.size()) {
            mode = ZoneMode.of(words.get(modeAt + 1));
            if (mode.isEmpty()) {
                source.reply(messages().get("zone.bad-mode"));
                return;
            }
            words.remove(modeAt + 1);
            words.remove(modeAt);
        }
        var wanted = mode;
        int margin = MARGIN;
        int at = words.indexOf("--margin");
        if (at >= 0 && at + 1 < words.size()) {
            try {
                // Math.clamp keeps the margin between 0 and 10000, so "--margin -5" becomes 0 and
                // "--margin 50000" becomes 10000. A non-number is a usage error.
                margin = Math.clamp(Integer.parseInt(words.get(at + 1)), 0, 10000);
            } catch (NumberFormatException e) {
                source.reply(messages().get("zone.suggest.usage"));
                return;
            }
            words.remove(at + 1);
            words.remove(at);
        }
        if (!words.isEmpty()) {
            source.reply(messages().get("zone.suggest.usage"));
            return;
        }
        if (!drawable(source, id, replace)) {
            return;
        }
        // The scanned dimension is the player's, or the overworld from the console. A dimension
        // with no region folder reads as nothing to suggest.
        var dimension = source.player()
                .map(p -> platform.players().position(p).dimension())
                .orElse(OVERWORLD);
        var folder = platform.storage().regionFolder(dimension);
        // The busy check comes after validation, so a malformed command is still answered with its
        // own error while a scan runs.
        if (folder.isEmpty() || suggesting) {
            source.reply(messages().get(suggesting ? "zone.suggest.busy" : "zone.suggest.none"));
            return;
        }
        // reach and wanted exist because margin and mode are reassigned above and so cannot be
        // captured by the lambdas. The flag is set before scheduling, so a second command arriving
        // now sees it.
        suggesting = true;
        int reach = margin;
        source.reply(messages().get("zone.suggest.looking", "dimension", dimension));
        // Region files are read off the main thread; the result is shaped back on it.
        platform.scheduler().runAsync(() -> {
            // The folder is read and its regions joined off the global thread. Any failure is
            // reported back on the global scheduler, which also releases the guard. String.valueOf
            // prints null for an exception without a message.
            Set<ExploredArea.Region> found;
            try {
                found = ExploredArea.joined(ExploredArea.regions(folder.get()));
            } catch (IOException | RuntimeException e) {
                platform.scheduler().runGlobal(() -> {
                    suggesting = false;
                    source.reply(messages().get("zone.suggest.failed",
                            "error", String.valueOf(e.getMessage())));
                });
                return;
            }
            platform.scheduler().runGlobal(
                    () -> {
                        // Sampling happens only with --inhabited and a non-empty set of at most
                        // 4096 regions. Above that limit the author is told, and every region is
                        // used unfiltered.
                        if (!inhabited || found.isEmpty() || found.size() > MAX_SAMPLED) {
                            if (inhabited && found.size() > MAX_SAMPLED) {
                                source.reply(messages().get("zone.suggest.too-many"));
                            }
                            suggested(source, id, dimension, found, polygon, reach, wanted);
                        } else {
                            sample(source, id, dimension, List.copyOf(found), polygon, reach, wanted);
                        }
                    });
        });
    }

    /**
     * Asks the world, region by region, how long players have spent at a few spots, and
     * keeps the regions where they have; if none qualifies, all regions are kept.
     *
     * @param source who is waiting
     * @param id the draft's name
     * @param dimension what was scanned
     * @param regions everything on disk, in order
     * @param polygon the shape style
     * @param margin margin around the regions
     * @param mode the mode for the draft, if asked for
     */
    private void sample(CommandSource source, String id, String dimension,
                        List<ExploredArea.Region> regions, boolean polygon, int margin,
                        Optional<ZoneMode> mode) {
        // An anonymous object carries the next index so that run can call itself. Each region's
        // probes are awaited together, and only then does the next region start on the global
        // scheduler, so regions are surveyed one at a time.
        var kept = new HashSet<ExploredArea.Region>();
        new Object() {

            int next;

            void run() {
                // When the list is exhausted, an empty kept set falls back to every region, so
                // --inhabited never empties the suggestion. Otherwise the kept regions go through
                // joined again.
                if (next >= regions.size()) {
                    suggested(source, id, dimension,
                            kept.isEmpty() ? new HashSet<>(regions) : ExploredArea.joined(kept),
                            polygon, margin, mode);
                    return;
                }
                var asked = new ArrayList<CompletableFuture<Void>>();
                var region = regions.get(next++);
                // The survey can take a while; say where it stands.
                source.player().filter(p -> platform.players().find(p).isPresent())
                        .ifPresent(p -> platform.players().actionBar(p, messages().get(
                                "zone.suggest.progress",
                                "done", Integer.toString(next), "all", Integer.toString(regions.size()))));

                // Each region spans 512 blocks here, cut into four 128-block strips. Spot i sits
                // mid-strip at strip i in x and strip (3i mod 4) in z. For region 0,0 the spots
                // are (64,64), (192,448), (320,320) and (448,192), one per strip in each
                // direction, all at y 64.
                int step = 128;
                for (int i = 0; i < AT_ONCE; i++) {
                    var spot = Position.of(dimension,
                            region.x() * 512 + step / 2 + i * step,
                            64.0,
                            region.z() * 512 + step / 2 + (i * 3 % AT_ONCE) * step);
                    // Any probe with a positive inhabited time keeps the region. kept is a set, so
                    // a region counts once however many of its probes hit.
                    asked.add(platform.world().inhabited(spot).thenAccept(ticks -> {
                        if (ticks > 0) {
                            kept.add(region);
                        }
                    }));
                }
                // whenCompleteAsync continues whether or not a probe failed, so one failed probe
                // does not stop the survey. runGlobal serves as the executor, which brings the
                // next step back onto the global scheduler.
                CompletableFuture.allOf(asked.toArray(CompletableFuture[]::new))
                        .whenCompleteAsync((done, failure) -> run(), platform.scheduler()::runGlobal);
            }
        }.run();
    }

    /** Shapes the regions that survived and offers the draft. */
    private void suggested(CommandSource source, String id, String dimension,
                           Set<ExploredArea.Region> regions, boolean polygon, int margin,
                           Optional<ZoneMode> mode) {
        // The guard is cleared first, so even an empty result frees the command. outline or circle
        // builds the shape with the margin around the regions.
        suggesting = false;
        var shape = polygon ? ExploredArea.outline(regions, margin) : ExploredArea.circle(regions, margin);
        if (shape.isEmpty()) {
            source.reply(messages().get("zone.suggest.none"));
            return;
        }
        source.reply(messages().get("zone.suggest.found", "count", Integer.toString(regions.size())));
        // offer re-reads the editing season with orElseThrow. That season was checked by drawable
        // before the scan began.
        offer(source, id, dimension, shape.get(), false);
        // The requested mode rides the draft, to be kept on confirm.
        mode.flatMap(m -> drafts.find(id).map(z -> z.withMode(m)))
                .ifPresent(z -> drafts.put(source.player(), z));
    }

    /** Builds a cylinder around the player: {@code cylinder <radius> [--min-y y] [--max-y y]}. */
    private static Optional<ZoneShape> cylinder(Position at, List<String> words) {
        // After the radius, the words come in flag-and-value pairs, so the total must be even.
        // "cylinder 10 --min-y 0 --max-y 100" has six words and is read, while "cylinder 10
        // --min-y" has three and is not. An unknown flag rejects the whole shape, as does any
        // value the Cylinder constructor refuses.
        if (words.size() < 2 || words.size() % 2 != 0) {
            return Optional.empty();
        }
        try {
            int radius = Integer.parseInt(words.get(1));
            var minY = OptionalInt.empty();
            var maxY = OptionalInt.empty();
            for (int i = 2; i < words.size(); i += 2) {
                int y = Integer.parseInt(words.get(i + 1));
                switch (words.get(i)) {
                    case MIN_Y -> minY = OptionalInt.of(y);
                    case MAX_Y -> maxY = OptionalInt.of(y);
                    default -> {
                        return Optional.empty();
                    }
                }
            }
            return Optional.of(new ZoneShape.Cylinder(at.blockX(), at.blockZ(), radius, minY, maxY));
        } catch (NumberFormatException e) {
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            // A value the shape rejects reads as a shape to correct.
            return Optional.empty();
        }
    }

    /** Builds a box between two corners, "~" meaning where the player stands. */
    private static Optional<ZoneShape> box(
            List<String> words, Optional<Position> origin, String here
    ) {
        // Positions.block reads one corner starting at a word index and reports how many words it
        // used. The second read starts where the first stopped, and together the two reads must
        // consume every word after "box".
        var first = Positions.block(words, 1, origin, here);
        if (!(first instanceof Positions.Read.Block one)) {
            return Optional.empty();
        }
        var second = Positions.block(words, 1 + one.used(), origin, here);
        if (!(second instanceof Positions.Read.Block two) || 1 + one.used() + two.used() != words.size()) {
            return Optional.empty();
        }
        return Optional.of(ZoneShape.Box.between(
                one.block().blockX(), one.block().blockY(), one.block().blockZ(),
                two.block().blockX(), two.block().blockY(), two.block().blockZ()));
    }

    /** Reads one horizontal coordinate, honoring "~". */
    private static int flat(String word, Optional<Position> origin, boolean x) {
        // A leading "~" adds the optional offset to the origin's x or z and floors the result.
        // With no origin, as from the console, it throws, and callers turn that into a bad shape.
        // Plain words must be integers, so "10.5" is rejected while "~0.5" is allowed.
        if (word.startsWith("~")) {
            double base = origin.map(o -> x ? o.x() : o.z())
                    .orElseThrow(IllegalArgumentException::new);
            String rest = word.substring(1);
            return (int) Math.floor(base + (rest.isEmpty() ? 0 : Double.parseDouble(rest)));
        }
        return Integer.parseInt(word);
    }

    /** Builds an outside circle around the player: {@code outside circle <keep-radius>}. */
    private static Optional<ZoneShape> outsideCircle(Position at, List<String> words) {
        // It takes exactly three words, "outside circle" and the radius. A non-number is a
        // NumberFormatException, which the IllegalArgumentException catch also covers.
        if (words.size() != 3) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ZoneShape.OutsideCircle(at.blockX(), at.blockZ(), Integer.parseInt(words.get(2))));
        } catch (IllegalArgumentException e) {
            // A value the shape rejects reads as a shape to correct.
            return Optional.empty();
        }
    }

    /** Builds an outside box: {@code outside box <x1> <z1> <x2> <z2>}, "~" allowed. */
    private static Optional<ZoneShape> outsideBox(List<String> words, Optional<Position> origin) {
        // The four coordinates alternate x, z, x, z, hence i % 2 == 0 selects x when flat reads
        // each word.
        if (words.size() != 6 || !words.get(1).equals("box")) {
            return Optional.empty();
        }
        try {
            var c = new int[4];
            for (int i = 0; i < 4; i++) {
                c[i] = flat(words.get(i + 2), origin, i % 2 == 0);
            }
            return Optional.of(ZoneShape.OutsideBox.between(c[0], c[1], c[2], c[3]));
        } catch (IllegalArgumentException e) {
            // A bad coordinate, or one the shape rejects, reads as a shape to correct.
            return Optional.empty();
        }
    }

    /** Builds a height cut: {@code y-above <y>} or {@code y-below <y>}. */
    private static Optional<ZoneShape> height(List<String> words) {
        // It takes exactly two words. The first, already known to be y-above or y-below, picks the
        // class; a non-integer y gives empty.
        if (words.size() != 2) {
            return Optional.empty();
        }
        try {
            int y = Integer.parseInt(words.get(1));
            return Optional.of(words.getFirst().equals("y-above") ? new ZoneShape.YAbove(y) : new ZoneShape.YBelow(y));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** Sets the mode a zone has while locked. */
    void mode(CommandSource source, Arguments arguments) {
        // Any known mode is accepted here, unlike in after. change is given a reader for the mode
        // id, which it applies to the old and new zone for the change record.
        var mode = ZoneMode.of(arguments.string("mode"));
        if (mode.isEmpty()) {
            source.reply(messages().get("zone.bad-mode"));
            return;
        }
        change(source, arguments.string("id"), "mode", zone -> zone.mode().id(),
                zone -> zone.withMode(mode.get()), "zone.mode", mode.get());
    }

    /**
     * Sets what a zone settles into once unlocked. Only "off" or "no-build" is accepted.
     *
     * @param source who is changing it
     * @param arguments the zone id and the settled state
     */
    void after(CommandSource source, Arguments arguments) {
        // Only OFF and NO_BUILD pass. An unknown word and any other known mode both get the
        // bad-after reply.
        var mode = ZoneMode.of(arguments.string("mode"));
        if (!mode.isEmpty() && (mode.get() == ZoneMode.OFF || mode.get() == ZoneMode.NO_BUILD)) {
            change(source, arguments.string("id"), "afterUnlock", zone -> zone.afterUnlock().id(),
                    zone -> zone.withAfterUnlock(mode.get()), "zone.after", mode.get());
            return;
        }
        source.reply(messages().get("zone.bad-after"));
    }

    /** Edits one attribute of a zone, through the same safeguards as any file edit. */
    private void change(CommandSource source, String id, String key,
                        Function<Zone, String> value, UnaryOperator<Zone> how,
                        String doneKey, ZoneMode mode) {
        // how is applied to the zone as loaded, and the whole changed zone is written back. value
        // is read from both the old and the new zone to fill the record. The done reply always
        // carries the mode that was given.
        var zone = zones.editingZone(id);
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        var season = zones.editingSeason().orElseThrow();

        var changed = how.apply(zone.get());
        edit(source, season,
                new Change("zones." + id + "." + key, value.apply(zone.get()), value.apply(changed)),
                file -> SeasonFiles.writeZone(file, backups, season, changed),
                () -> source.reply(messages().get(doneKey, "id", id, "mode", mode.id())));
    }

    /** Deletes a zone from the season being edited. */
    void remove(CommandSource source, Arguments arguments) {
        // The record shows the zone's summary as the old value and none as the new one, and the
        // file edit removes the id through SeasonFiles.removeZone.
        var id = arguments.string("id");
        var zone = zones.editingZone(id);
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        var season = zones.editingSeason().orElseThrow();
        edit(source, season, new Change("zones." + id, summary(zone.get()), "none"),
                file -> SeasonFiles.removeZone(file, backups, season, id),
                () -> source.reply(messages().get("zone.removed", "id", id)));
    }

    /**
     * Lists the zones of the played season, when it is live and not the one being edited,
     * then those of the editing season, then the drafts.
     *
     * @param source who is told
     * @param arguments ignored
     */
    void list(CommandSource source, Arguments arguments) {
        // The played season falls back to the editing one when no season state exists, and then
        // only the editing season is listed. A different played season is listed first, and only
        // when zones.live reports it live.
        var messages = messages();
        var editing = zones.editingSeason();
        if (editing.isEmpty()) {
            source.reply(messages.get("zone.no-season"));
            return;
        }
        int played = seasons.state().map(s -> s.season())
                .orElse(editing.getAsInt());
        if (played != editing.getAsInt() && zones.live(played)) {
            list(source, played);
        }
        list(source, editing.getAsInt());
        // Unconfirmed drafts follow the saved zones.
        for (var draft : drafts.all()) {
            source.reply(messages.get("zone.draft.line", "id", draft.id(), "shape",
                    describe(draft.shape())));
        }
    }

    /** Lists one season's zones with what currently applies inside them. */
    private void list(CommandSource source, int season) {
        // The zones come from the season's file. No file, or a file with no zones, gives the none
        // line for that season.
        var messages = messages();
        var number = Integer.toString(season);
        var all = file(season).map(SeasonFile::zones).orElse(Map.of());
        if (all.isEmpty()) {
            source.reply(messages.get("zone.none", "season", number));
            return;
        }
        source.reply(messages.get("zone.header", "season", number));
        // A season that is not live shows every zone as off right now.
        for (var zone : all.values()) {
            source.reply(messages.get("zone.line", "id", zone.id(), "shape", describe(zone.shape()),
                    "dimension", zone.dimension(), "mode", zone.mode().id(),
                    "until", zones.until(zone), "after", zone.afterUnlock().id(),
                    "now", zones.live(season) ? zones.now(zone.id()).id() : ZoneMode.OFF.id()));
        }
    }

    /** Shows the full configuration of one zone or draft. */
    void info(CommandSource source, Arguments arguments) {
        // played falls back to the editing season and then to 0, and the editing season falls back
        // to played. With neither known, both entries are 0. The local array seasons hides the
        // seasons field from here to the end of the method.
        var id = arguments.string("id");
        var editing = zones.editingSeason();
        int played = seasons.state().map(s -> s.season())
                .orElse(editing.orElse(0));
        // The editing season is looked at first, then the played one.
        int[] seasons = {editing.orElse(played), played};
        for (int season : seasons) {
            var zone = file(season).map(f -> f.zones().get(id));
            if (zone.isPresent()) {
                source.reply(line(zone.get(), season));
                // Name the group the zone belongs to.
                zone.get().group().ifPresent(
                        group -> source.reply(messages().get("zone.in-group", "group", group)));
                // covers runs against the season the zone was found in, so the spawn and candidate
                // checks use that season's file.
                covers(source, zone.get(), season);
                return;
            }
        }
        // Drafts are consulted only when neither season has the id. This is the opposite
        // precedence from code and made, which prefer drafts.
        var draft = drafts.find(id);
        if (draft.isPresent()) {
            source.reply(messages().get("zone.draft.made", "id", id, "shape",
                    describe(draft.get().shape()), "dimension", draft.get().dimension()));
            covers(source, draft.get(), editing.orElse(played));
            source.reply(messages().get("zone.draft.next", "id", id));
            return;
        }
        source.reply(messages().get("zone.unknown", "id", id));
    }

    /** Formats one zone line for its season. */
    private Message line(Zone zone, int season) {
        // The now field shows the zone's current state from zones.now only when its season is
        // live; otherwise it shows OFF.
        return messages().get("zone.line", "id", zone.id(), "shape", describe(zone.shape()),
                "dimension", zone.dimension(), "mode", zone.mode().id(),
                "until", zones.until(zone), "after", zone.afterUnlock().id(),
                "now", zones.live(season) ? zones.now(zone.id()).id() : ZoneMode.OFF.id());
    }

    /**
     * Opens a zone or the homecoming at once, starts a countdown to it with
     * {@code --countdown}, or cancels one with {@code --cancel}. {@code --now} is accepted
     * and changes nothing.
     */
    void unlock(CommandSource source, Arguments arguments) {
        // --cancel and --now are removed, and --now has no effect beyond that. --countdown must be
        // followed by a duration. A missing value throws IndexOutOfBoundsException from get, which
        // is caught together with parse errors as a usage error.
        var target = arguments.string("target");
        var options = new ArrayList<>(Words.of(arguments.optionalString("options").orElse("")));
        var cancel = options.remove(CANCEL);
        options.remove(NOW);
        Optional<Duration> countdown = Optional.empty();
        int at = options.indexOf(COUNTDOWN);
        if (at >= 0) {
            try {
                countdown = Optional.of(Durations.parse(options.get(at + 1)));
                options.remove(at + 1);
                options.remove(at);
            } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
                source.reply(messages().get("zone.countdown.usage"));
                return;
            }
        }

        // && binds tighter than ||, so this refuses leftover words, or --cancel given together
        // with a countdown.
        if (!options.isEmpty() || cancel && countdown.isPresent()) {
            source.reply(messages().get("zone.countdown.usage"));
            return;
        }

        // Cancelling only reports whether a countdown was stopped; it leaves the zone's state
        // alone.
        if (cancel) {
            source.reply(zones.cancelCountdown(target, actor(source))
                    ? messages().get("zone.countdown.cancelled", "id", target)
                    : messages().get("zone.countdown.none", "id", target));
            return;
        }
        if (countdown.isPresent() && !countdown.get().isZero()) {
            // A zero countdown falls through to the immediate unlock below.
            var when = HumanTime.duration(messages(), countdown.get());
            // startCountdown's result picks the reply. RUNNING shows the time left from
            // countdowns, or zero when the target is missing from that map. REFUSED is worded for
            // the homecoming, or as an unknown zone for any other target.
            switch (zones.startCountdown(target, countdown.get(), actor(source))) {
                case STARTED -> source.reply(messages()
                        .get("zone.countdown.set", "id", target, "when", when));
                case RUNNING -> source.reply(messages().get("zone.countdown.running",
                        "id", target, "time", HumanTime.clock(
                                zones.countdowns().getOrDefault(target, Duration.ZERO))));
                case ALREADY -> source.reply(messages().get("zone.already-unlocked", "id", target));
                case NOT_LIVE -> source.reply(messages().get("zone.not-live", "id", target,
                        "season", Integer.toString(zones.editingSeason().orElse(0))));
                case UNKNOWN -> source.reply(messages().get("zone.unknown", "id", target));
                case REFUSED -> source.reply(messages().get(target.equals("homecoming")
                                ? "homecoming.refused" : "zone.unknown",
                        "id", target, "season", season()));
                default -> {
                    // Other results are not reported.
                }
            }
            return;
        }

        // Without a countdown, the homecoming transition runs now. A Refused result carries its
        // own message key, which is filled with the playing season.
        if (target.equals("homecoming")) {
            var transition = zones.homecoming(actor(source));
            source.reply(transition instanceof Transition.Refused refused
                    ? messages().get(refused.messageKey(), "season", season())
                    : messages().get("homecoming.done"));
            return;
        }

        // Any other target is opened through toggle, which reports DONE, ALREADY, NOT_LIVE or
        // UNKNOWN.
        toggle(source, target, true);
    }

    /**
     * Closes a zone, or only cancels its unlock countdown when the zone is still locked.
     *
     * @param source who is changing it
     * @param arguments the reference-id
     */
    void lock(CommandSource source, Arguments arguments) {
        var id = arguments.string("zone");
        // The cancel is always attempted first, so any running countdown is gone before toggle
        // runs, even when toggle then reports the zone already locked.
        boolean stopped = zones.cancelCountdown(id, actor(source));
        // A cancelled countdown on a zone that is still in force is all there is to do.
        if (stopped && zones.nowIn(id) != ZoneMode.OFF) {
            source.reply(messages().get("zone.countdown.cancelled", "id", id));
            return;
        }
        toggle(source, id, false);
    }

    /**
     * Sets a zone's unlock condition, or the homecoming's.
     *
     * @param source who is changing it
     * @param arguments the zone and the condition words
     */
    void until(CommandSource source, Arguments arguments) {
        // The season check comes first. The condition is parsed before any zone lookup, so a bad
        // condition is reported even for an unknown id.
        var id = arguments.string("id");
        var season = zones.editingSeason();
        if (season.isEmpty()) {
            source.reply(messages().get("zone.no-season"));
            return;
        }

        // The reserved name "homecoming" sets the season's homecoming condition, which may
        // not itself wait on the homecoming.
        boolean homecoming = id.equals("homecoming");
        var words = Words.of(arguments.string("condition"));
        // The second argument allows a homecoming condition only for zones.
        var parsed = condition(words, !homecoming);
        if (parsed.isEmpty()) {
            source.reply(messages().get(homecoming ? "zone.until-usage-homecoming" : "zone.until-usage"));
            return;
        }

        var number = season.getAsInt();
        // said is the plain-words form, used both as the new value in the change record and in the
        // reply.
        var said = zones.describe(parsed.get());
        if (homecoming) {
            // The old homecoming condition is described from the file; with no file loaded it
            // reads none.
            var was = file(number).map(f -> zones.describe(f.homecoming())).orElse("none");
            edit(source, number, new Change("homecoming.unlock", was, said),
                    file -> SeasonFiles.writeHomecoming(file, backups, number, parsed.get()),
                    () -> source.reply(messages().get("zone.until-homecoming", "when", said)));
            return;
        }

        var zone = zones.editingZone(id);
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        var changed = zone.get().withLockedUntil(parsed.get());
        edit(source, number,
                new Change("zones." + id + ".lockedUntil", zones.describe(zone.get().lockedUntil()), said),
                file -> SeasonFiles.writeZone(file, backups, number, changed),
                () -> source.reply(messages().get("zone.until-set", "id", id, "when", said)));
    }

    /**
     * Parses an unlock condition from its words.
     *
     * @param words the condition, as written after the id
     * @param zone whether this is a zone's rather than the homecoming's
     * @return the condition, or empty when the words do not read as one
     */
    static Optional<UnlockCondition> condition(List<String> words, boolean zone) {
        // Each keyword fixes its word count, and anything else yields null, which ofNullable turns
        // into empty. "dragon" gives a kill with no delay, "dragon 15m" passes 15m to
        // Durations.parse, and "players-in-end 3" needs at least 1. Parse failures, including
        // NumberFormatException and DateTimeException, read as no condition.
        if (words.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(switch (words.getFirst()) {
                case "manual" -> words.size() == 1 ? new UnlockCondition.Manual() : null;
                // A homecoming wait is refused when zone is false, so the homecoming's own
                // condition cannot wait on the homecoming.
                case "homecoming" -> zone && words.size() == 1 ? new UnlockCondition.Homecoming() : null;
                case "date" -> words.size() == 2
                        ? new UnlockCondition.At(ZonedTimes.parse(words.get(1))) : null;
                case "dragon" -> switch (words.size()) {
                    case 1 -> new UnlockCondition.DragonKilled();
                    case 2 -> new UnlockCondition.DragonKilled(Durations.parse(words.get(1)));
                    default -> null;
                };
                case "after" -> words.size() == 2
                        ? new UnlockCondition.After(Durations.parse(words.get(1))) : null;
                case "players-in-end" -> {
                    if (words.size() != 2) {
                        yield null;
                    }
                    int players = Integer.parseInt(words.get(1));
                    yield players < 1 ? null : new UnlockCondition.PlayersReachedEnd(players);
                }
                default -> null;
            });
        } catch (IllegalArgumentException | DateTimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Sets or removes a zone's own message.
     *
     * @param source who is authoring
     * @param arguments the zone and the message text
     */
    void message(CommandSource source, Arguments arguments) {
        var id = arguments.string("id");
        var zone = zones.editingZone(id);
        if (zone.isEmpty()) {
            source.reply(messages().get("zone.unknown", "id", id));
            return;
        }
        // "none" or blank text removes the zone's message.
        var text = arguments.string("text").strip();
        Optional<String> set = text.equals("none") || text.isEmpty() ? Optional.empty() : Optional.of(text);

        // The change record shows none for an absent message on either side, and the whole zone is
        // rewritten with its new message.
        var season = zones.editingSeason().orElseThrow();
        var changed = zone.get().withMessage(set);
        edit(source, season,
                new Change("zones." + id + ".message", zone.get().message().orElse("none"), set.orElse("none")),
                file -> SeasonFiles.writeZone(file, backups, season, changed),
                () -> source.reply(set.isPresent()
                        ? messages().get("zone.message-set", "id", id)
                        : messages().get("zone.message-removed", "id", id)));
    }

    /**
     * Opens or closes a zone now and reports the outcome.
     *
     * @param source who is changing it
     * @param id the zone's id
     * @param open whether the player asked to open the zone, not to close it
     */
    private void toggle(CommandSource source, String id, boolean open) {
        // zones.set makes the change under the actor's name. DONE reports the mode in force
        // afterwards, read back through nowIn. NOT_LIVE names the editing season, or 0 when none
        // is open.
        var messages = messages();
        var transition = zones.set(id, open, actor(source));
        switch (transition) {
            case DONE -> source.reply(messages.get(
                    open ? "zone.unlocked" : "zone.locked", "id", id, "mode", zones.nowIn(id).id()));
            case ALREADY -> source.reply(messages.get(
                    open ? "zone.already-unlocked" : "zone.already-locked", "id", id));
            case NOT_LIVE -> source.reply(messages.get(
                    "zone.not-live", "id", id, "season", Integer.toString(zones.editingSeason().orElse(0))));
            case UNKNOWN -> source.reply(messages.get("zone.unknown", "id", id));
            // Other results are not reported.
            default -> {
            }
        }
    }

    /**
     * One replaced attribute: which, and what for.
     *
     * @param path the config path it lives at
     * @param before the value being replaced, in plain words
     * @param after the value replacing it
     */
    private record Change(String path, String before, String after) {}

    /**
     * Edits a season file through the shared edit machinery.
     *
     * @param source who is told the outcome
     * @param season the season being changed
     * @param change what changes
     * @param edit the edit
     * @param done reports success
     */
    private void edit(CommandSource source, int season, Change change, FileEdit edit, Runnable done) {
        // The loader resolves the season file's path. The change is labelled with the file and
        // config path, for example "seasons/3.yml zones.farm.mode". ConfigEdits is handed the
        // write, the failure message key and the success callback.
        var file = loader.seasonFile(season);
        edits.edit(source, new ConfigEdits.Change("seasons/" + season + ".yml " + change.path(),
                        change.before(), change.after()), file,
                () -> edit.apply(file), "zone.failed", done);
    }

    /**
     * Who a change is attributed to.
     *
     * @param source who made it
     * @return the name the change is recorded under
     */
    private String actor(CommandSource source) {
        // Delegates to ConfigEdits, so toggles and countdowns are attributed the same way file
        // edits are.
        return edits.actor(source);
    }

    /**
     * One-line description of a zone for the change record.
     *
     * @param zone the zone
     * @return shape, dimension, mode, and settled state in plain words
     */
    private String summary(Zone zone) {
        // It takes the form "<shape> in <dimension>, <mode> until unlocked, then <after>". The
        // shape part comes from the messages, and the joining words are fixed English.
        return describe(zone.shape()) + " in " + zone.dimension()
                + ", " + zone.mode().id() + " until unlocked, then " + zone.afterUnlock().id();
    }

    /**
     * A season file.
     *
     * @param season the season
     * @return loaded or not
     */
    private Optional<SeasonFile> file(int season) {
        // Reads through the live config on each call and is empty when that season has no loaded
        // file.
        return config.get().season(season);
    }

    /**
     * A shape readable back to the author.
     *
     * @param shape the shape
     * @return its parameters in plain words
     */
    private String describe(ZoneShape shape) {
        var messages = messages();
        // The switch has no default, which compiles only because its cases cover every ZoneShape.
        // A new shape kind needs a case here.
        return switch (shape) {
            case ZoneShape.Cylinder c -> {
                var out = new StringBuilder(messages.text("zone.shape.cylinder",
                        "radius", number(c.radius()), "x", number(c.centerX()), "z", number(c.centerZ())));
                c.minY().ifPresent(y -> out.append(messages.text("zone.shape.min-y", "y", Integer.toString(y))));
                c.maxY().ifPresent(y -> out.append(messages.text("zone.shape.max-y", "y", Integer.toString(y))));
                yield out.toString();
            }
            case ZoneShape.Box b -> messages.text("zone.shape.box", "x1", Integer.toString(b.minX()),
                    "y1", Integer.toString(b.minY()), "z1", Integer.toString(b.minZ()),
                    "x2", Integer.toString(b.maxX()), "y2", Integer.toString(b.maxY()),
                    "z2", Integer.toString(b.maxZ()));
            case ZoneShape.OutsideCircle c -> messages.text("zone.shape.outside-circle",
                    "radius", number(c.radius()), "x", number(c.centerX()), "z", number(c.centerZ()));
            case ZoneShape.OutsideBox b -> messages.text("zone.shape.outside-box",
                    "x1", Integer.toString(b.minX()), "z1", Integer.toString(b.minZ()),
                    "x2", Integer.toString(b.maxX()), "z2", Integer.toString(b.maxZ()));
            case ZoneShape.Polygon p -> {
                var out = new StringBuilder(messages.text("zone.shape.polygon",
                        "corners", Integer.toString(p.corners().size())));
                p.minY().ifPresent(y -> out.append(messages.text("zone.shape.min-y", "y", Integer.toString(y))));
                p.maxY().ifPresent(y -> out.append(messages.text("zone.shape.max-y", "y", Integer.toString(y))));
                yield out.toString();
            }
            // Union and Difference recurse through the list form, so nested CSG shapes are read
            // out in full.
            case ZoneShape.Union u -> messages.text("zone.shape.union", "of", describe(u.of()));
            case ZoneShape.Difference d -> messages.text("zone.shape.difference",
                    "of", describe(d.of()), "minus", describe(d.minus()));
            case ZoneShape.YAbove above -> messages.text("zone.shape.y-above", "y", Integer.toString(above.y()));
            case ZoneShape.YBelow below -> messages.text("zone.shape.y-below", "y", Integer.toString(below.y()));
        };
    }

    /**
     * Several shapes, joined as the locale joins them.
     *
     * @param shapes the operands
     * @return them read out
     */
    private String describe(List<ZoneShape> shapes) {
        // The separator comes from the zone.shape.and message, so the joining word follows the
        // locale.
        return String.join(messages().text("zone.shape.and"),
                shapes.stream().map(this::describe).toList());
    }

    /**
     * A number as typed: whole numbers without the decimal point.
     *
     * @param value the number
     * @return it for display
     */
    private static String number(double value) {
        // Whole values print without a decimal point, so 12.0 becomes 12 while 12.5 stays 12.5.
        // The long cast is exact for whole doubles within long range.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * The playing season.
     *
     * @return its number, or "?" when none is playing
     */
    private String season() {
        // Used in refusal messages; "?" is shown when no season state exists.
        return seasons.state().map(s -> Integer.toString(s.season())).orElse("?");
    }

    /**
     * The active messages.
     *
     * @return the configured messages
     */
    private Messages messages() {
        // Fetched from the live config on every call, so reloaded message texts apply without
        // rebuilding the commands.
        return config.get().messages();
    }
}
