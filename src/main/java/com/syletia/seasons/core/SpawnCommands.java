package com.syletia.seasons.core;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonFiles;
import com.syletia.seasons.core.map.Waypoint;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.zone.Zone;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BiConsumer;

/**
 * {@code /season spawn ...} - where each season's spawn point and spawn candidates are set.
 *
 * <p>Everything here is admin-only, {@code seasons.admin.season} at every node.
 */
final class SpawnCommands {

    private final Platform platform;
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final ConfigEdits edits;
    private final SeasonService seasons;
    private final Path backups;
    private final CommandHelp help;
    private final BiConsumer<PlayerId, Position> go;

    SpawnCommands(
            Platform platform,
            ConfigHolder config,
            ConfigLoader loader,
            ConfigEdits edits,
            SeasonService seasons,
            Path backups,
            CommandHelp help,
            BiConsumer<PlayerId, Position> go) {
        this.platform = platform;
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.seasons = seasons;
        this.backups = backups;
        this.help = help;
        this.go = go;
    }

    /**
     * {@code /season tp ...} - take a player to a season's spawn, a spawn candidate or a marker.
     * Admin only, {@code seasons.admin.season} at every node, same as the rest of the tree.
     */
    CommandNode tpNode() {
        return CommandNode.literal("tp")
                .permission("seasons.admin.season")
                .then(CommandNode.literal("spawn")
                        .executes(this::tpSpawn)
                        .then(CommandNode.argument("season",
                                        ArgumentType.integer(1, Integer.MAX_VALUE))
                                .executes(this::tpSpawn)))
                .then(CommandNode.literal("candidate")
                        // any word, existing or not: a non-existent one gets the unknown-candidate
                        // message rather than a parse error.
                        .then(CommandNode.argument("name", ArgumentType.word())
                                .executes(this::tpCandidate)))
                .then(CommandNode.literal("marker")
                        .then(CommandNode.argument("set", ArgumentType.word())
                                .then(CommandNode.argument("name", ArgumentType.greedy())
                                        .executes(this::tpMarker))))
                .build();
    }

    /**
     * {@code /season tp marker <set> <name...>} - go to a marker in any set. The set is a single
     * word so the two reads cannot run together and the name takes {@link ArgumentType#greedy}
     * for spaces.
     */
    void tpMarker(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        String set = arguments.string("set");
        String name = arguments.string("name").strip();
        Optional<Waypoint> found = config.get().waypoints().find(set, name);
        if (found.isEmpty()) {
            source.reply(messages().get("marker.unknown", "set", set, "name", name));
            return;
        }
        go.accept(source.player().get(), middle(found.get().at()));
    }

    /**
     * {@code /season tp spawn [season]} defaults to the season in the current state, the one
     * before the season being set up.
     */
    void tpSpawn(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages().get("season.none"));
            return;
        }
        int season =
                arguments.values().containsKey("season")
                        ? arguments.integer("season")
                        : next.getAsInt() - 1;
        Optional<Position> spawn = config.get().season(season).flatMap(SeasonFile::spawn);
        if (spawn.isEmpty()) {
            source.reply(messages().get("spawn.show-none", "season", Integer.toString(season)));
            return;
        }
        go.accept(source.player().get(), middle(spawn.get()));
    }

    /** {@code /season tp candidate <name>} - the upcoming season's named candidate. */
    void tpCandidate(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages().get("season.none"));
            return;
        }
        String name = arguments.string("name");
        Optional<Position> at =
                config.get()
                        .season(next.getAsInt())
                        .flatMap(f -> Optional.ofNullable(f.spawnCandidates().get(name)));
        if (at.isEmpty()) {
            source.reply(unknown(next.getAsInt(), name));
            return;
        }
        go.accept(source.player().get(), middle(at.get()));
    }

    /** Every teleport lands on the middle of its block, looking level. */
    private static Position middle(Position block) {
        return new Position(
                block.dimension(), block.blockX() + 0.5, block.blockY(), block.blockZ() + 0.5,
                block.yaw(), 0f);
    }

    CommandNode node() {
        return CommandNode.literal("spawn")
                .permission("seasons.admin.season")
                // /season spawn set [candidate|at <x y z>], /season spawn show,
                // /season spawn clear
                .then(CommandNode.literal("set")
                        .executes(this::set)
                        .then(CommandNode.literal("at")
                                .then(CommandNode.argument("at", ArgumentType.greedy())
                                        .executes(this::set)))
                        .then(CommandNode.argument("candidate", ArgumentType.word())
                                .executes(this::set)))
                .then(CommandNode.literal("show")
                        .executes(this::show)
                        .then(CommandNode.argument("season",
                                        ArgumentType.integer(1, Integer.MAX_VALUE))
                                .executes(this::show)))
                .then(CommandNode.literal("clear").executes(this::clear))
                // /season spawn candidate add|move|remove|list ... - 'add' and 'move' take a
                // greedy position read that has to be the last piece of the line, because it
                // swallows every word after it
                .then(CommandNode.literal("candidate")
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("name", ArgumentType.word())
                                        .executes(this::add)
                                        .then(CommandNode.argument("at", ArgumentType.greedy())
                                                .executes(this::add))))
                        .then(CommandNode.literal("move")
                                .then(CommandNode.argument("name", ArgumentType.word())
                                        .executes(this::move)
                                        .then(CommandNode.argument("at", ArgumentType.greedy())
                                                .executes(this::move))))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("name", ArgumentType.word())
                                        .executes(this::remove)))
                        .then(CommandNode.literal("list").executes(this::list)))
                .build();
    }

    /**
     * Set the upcoming season's spawn. With no args, at your own feet; with a candidate name,
     * at that candidate's position; with {@code at}, at a typed position. Refused inside a zone
     * or The Hall.
     */
    void set(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        Optional<String> candidate = arguments.optionalString("candidate");
        Optional<String> typed = arguments.optionalString("at");
        // No player is only an error when there is nothing to fall back to - a typed
        // position needs no feet to stand on.
        if (candidate.isEmpty() && typed.isEmpty() && source.player().isEmpty()) {
            source.reply(messages.get("spawn.player-only"));
            return;
        }
        // The season being set up, the one after what state says.
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        int season = next.getAsInt();
        Optional<SeasonFile> file = config.get().season(season);
        Position at;
        if (candidate.isPresent()) {
            Optional<Position> found =
                    file.flatMap(f -> Optional.ofNullable(f.spawnCandidates().get(candidate.get())));
            if (found.isEmpty()) {
                source.reply(unknown(season, candidate.get()));
                return;
            }
            at = found.get();
        } else if (typed.isPresent()) {
            // A typed position is a block to stand on, not a pair of feet.
            Optional<Position> read = typed(source, typed.get());
            if (read.isEmpty()) {
                return;
            }
            at = read.get();
        } else {
            at = platform.players().position(source.player().get());
        }
        // Never inside any of the season's zones.
        Optional<Zone> holding = file.flatMap(f -> f.zoneHolding(at));
        if (holding.isPresent()) {
            source.reply(
                    messages.get(
                            "zone.spawn-inside",
                            "season",
                            Integer.toString(season),
                            "zone",
                            holding.get().id()));
            return;
        }
        if (config.get().inHall(at)) {
            source.reply(messages.get("spawn.in-hall", "season", Integer.toString(season)));
            return;
        }

        edits.edit(
                source,
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml spawn",
                        file.flatMap(SeasonFile::spawn)
                                .map(ConfigEdits::describe)
                                .orElse("none"),
                        ConfigEdits.describe(at)),
                loader.seasonFile(season),
                () -> SeasonFiles.writeSpawn(loader.seasonFile(season), backups, season, at),
                "spawn.failed",
                () -> {
                    source.reply(
                            candidate.isPresent()
                                    ? place("spawn.set-candidate", season, at, "name", candidate.get())
                                    : place("spawn.set", season, at));
                    warnIfFar(source, at);
                    help.after(source, "season.spawn.set");
                });
    }

    /**
     * {@code /season spawn candidate add <name> [<x y z> | at]} - add a named candidate to the
     * upcoming season. With no position it uses your own feet; an explicit position is read as
     * a block to stand on.
     */
    void add(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String name = arguments.string("name");
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        Optional<String> typed = arguments.optionalString("at");
        if (source.player().isEmpty() && typed.isEmpty()) {
            source.reply(messages.get("spawn.candidate.player-only"));
            return;
        }
        int season = next.getAsInt();
        // Not any string: the name is a YAML key and must match SeasonFile.CANDIDATE_NAME;
        // "at" and "here" are reserved.
        boolean reserved = name.equals("at") || name.equals("here");
        if (!SeasonFile.CANDIDATE_NAME.matcher(name).matches() || reserved) {
            source.reply(messages.get("spawn.candidate.bad-name"));
            return;
        }
        Optional<SeasonFile> file = config.get().season(season);
        // Re-using a name does not overwrite quietly; moving a candidate is its own command.
        if (file.map(f -> f.spawnCandidates().containsKey(name)).orElse(false)) {
            source.reply(messages.get("spawn.candidate.exists", "season", Integer.toString(season), "name", name));
            return;
        }
        Optional<Position> found =
                typed.isPresent()
                        ? typed(source, typed.get())
                        : Optional.of(platform.players().position(source.player().get()));
        if (found.isEmpty()) {
            return; // typed() already told the player why the read failed.
        }
        Position at = found.get();
        if (!candidateFits(source, season, file, at)) {
            return;
        }

        edits.edit(
                source,
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml spawnCandidates." + name,
                        "none",
                        ConfigEdits.describe(at)),
                loader.seasonFile(season),
                () -> SeasonFiles.writeCandidate(loader.seasonFile(season), backups, season, name, at),
                "spawn.candidate.failed",
                () -> {
                    source.reply(place("spawn.candidate.added", season, at, "name", name));
                    warnIfFar(source, at);
                });
    }

    /**
     * {@code /season spawn candidate move <name> [<x y z> | at]} - re-stand an existing candidate at
     * your feet or at a typed position; its name stays.
     */
    void move(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String name = arguments.string("name");
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        Optional<String> typed = arguments.optionalString("at");
        if (source.player().isEmpty() && typed.isEmpty()) {
            source.reply(messages.get("spawn.candidate.player-only"));
            return;
        }
        int season = next.getAsInt();
        Optional<SeasonFile> file = config.get().season(season);
        Optional<Position> before =
                file.flatMap(f -> Optional.ofNullable(f.spawnCandidates().get(name)));
        if (before.isEmpty()) {
            source.reply(unknown(season, name));
            return;
        }
        Optional<Position> found =
                typed.isPresent()
                        ? typed(source, typed.get())
                        : Optional.of(platform.players().position(source.player().get()));
        if (found.isEmpty()) {
            return; // typed() already told the player why the read failed.
        }
        Position at = found.get();
        if (!candidateFits(source, season, file, at)) {
            return;
        }

        edits.edit(
                source,
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml spawnCandidates." + name,
                        ConfigEdits.describe(before.get()),
                        ConfigEdits.describe(at)),
                loader.seasonFile(season),
                () -> SeasonFiles.writeCandidate(loader.seasonFile(season), backups, season, name, at),
                "spawn.candidate.failed",
                () -> {
                    source.reply(place("spawn.candidate.moved", season, at, "name", name));
                    warnIfFar(source, at);
                });
    }

    /**
     * A candidate may be neither inside one of the season's zones nor in The Hall. Past the
     * strongholds is not refused here; the caller warns.
     */
    private boolean candidateFits(CommandSource source, int season, Optional<SeasonFile> file, Position at) {
        Messages messages = messages();
        Optional<Zone> holding = file.flatMap(f -> f.zoneHolding(at));
        if (holding.isPresent()) {
            source.reply(
                    messages.get(
                            "spawn.candidate.inside",
                            "season",
                            Integer.toString(season),
                            "zone",
                            holding.get().id()));
            return false;
        }
        if (config.get().inHall(at)) {
            source.reply(messages.get("spawn.candidate.in-hall", "season", Integer.toString(season)));
            return false;
        }
        return true;
    }

    /**
     * {@code /season spawn show [season]} - where a season's spawn is, default the upcoming one,
     * and how far it is from the origin.
     */
    void show(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        int season =
                arguments.values().containsKey("season")
                        ? arguments.integer("season")
                        : next.getAsInt();
        Optional<Position> spawn = config.get().season(season).flatMap(SeasonFile::spawn);
        if (spawn.isEmpty()) {
            source.reply(messages.get("spawn.show-none", "season", Integer.toString(season)));
            return;
        }
        source.reply(
                place(
                        "spawn.show",
                        season,
                        spawn.get(),
                        "distance",
                        Long.toString(SeasonFile.distanceFromOrigin(spawn.get()))));
    }

    /** {@code /season spawn clear} - remove the upcoming season's spawn. */
    void clear(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        int season = next.getAsInt();
        Optional<Position> spawn = config.get().season(season).flatMap(SeasonFile::spawn);
        if (spawn.isEmpty()) {
            source.reply(messages.get("spawn.show-none", "season", Integer.toString(season)));
            return;
        }
        edits.edit(
                source,
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml spawn", ConfigEdits.describe(spawn.get()), "none"),
                loader.seasonFile(season),
                () -> SeasonFiles.clearSpawn(loader.seasonFile(season), backups, season),
                "spawn.failed",
                () ->
                        source.reply(
                                messages().get(
                                        "spawn.cleared", "season", Integer.toString(season))));
    }

    /**
     * The one read for a typed position, relative to the sender when they are a player. A read
     * that fails is reported to the sender and gives an empty result.
     */
    private Optional<Position> typed(CommandSource source, String text) {
        // Who the coordinates belong to: the sender's own position and dimension when they are a player.
        Optional<Position> origin = source.player().map(p -> platform.players().position(p));
        String dimension =
                origin.map(Position::dimension).orElse("minecraft:overworld");
        Positions.Read read =
                Positions.typed(text, origin, dimension, Positions.facing(origin));
        if (read instanceof Positions.Read.Block block) {
            return Optional.of(block.block());
        }
        source.reply(messages().get(((Positions.Read.Failed) read).messageKey()));
        return Optional.empty();
    }

    /** {@code /season spawn candidate remove <name>} - a candidate deleted outright. */
    void remove(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String name = arguments.string("name");
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        int season = next.getAsInt();
        Optional<Position> at =
                config.get()
                        .season(season)
                        .flatMap(f -> Optional.ofNullable(f.spawnCandidates().get(name)));
        if (at.isEmpty()) {
            source.reply(unknown(season, name));
            return;
        }
        edits.edit(
                source,
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml spawnCandidates." + name,
                        ConfigEdits.describe(at.get()),
                        "none"),
                loader.seasonFile(season),
                () -> SeasonFiles.removeCandidate(loader.seasonFile(season), backups, season, name),
                "spawn.candidate.failed",
                () ->
                        // The reply names the season whose list just changed.
                        source.reply(
                                messages().get(
                                        "spawn.candidate.removed",
                                        "season", Integer.toString(season),
                                        "name", name)));
    }

    /** {@code /season spawn candidate list} - the prepared sites for the upcoming season. */
    void list(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        OptionalInt next = nextSeason();
        if (next.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        int season = next.getAsInt();
        String number = Integer.toString(season);
        Optional<SeasonFile> file = config.get().season(season);
        Map<String, Position> candidates =
                file.map(SeasonFile::spawnCandidates).orElse(Map.of());
        if (candidates.isEmpty()) {
            source.reply(messages.get("spawn.candidate.none", "season", number));
            return;
        }
        source.reply(messages.get("spawn.candidate.header", "season", number));
        Optional<Position> spawn = file.flatMap(SeasonFile::spawn);
        for (Map.Entry<String, Position> candidate : candidates.entrySet()) {
            Position at = candidate.getValue();
            String notes = "";
            if (spawn.isPresent() && sameBlock(spawn.get(), at)) {
                notes += messages.text("spawn.candidate.the-spawn");
            }
            if (SeasonFile.beyondStrongholds(at)) {
                notes += messages.text("spawn.candidate.beyond");
            }
            source.reply(
                    messages.get(
                            "spawn.candidate.line",
                            "name", candidate.getKey(),
                            "x", Integer.toString(at.blockX()),
                            "y", Integer.toString(at.blockY()),
                            "z", Integer.toString(at.blockZ()),
                            "dimension", at.dimension(),
                            "distance", Long.toString(SeasonFile.distanceFromOrigin(at)),
                            "notes", notes));
        }
    }

    /** Warns with the distance from the origin when a position lies beyond the strongholds. */
    private void warnIfFar(CommandSource source, Position at) {
        if (SeasonFile.beyondStrongholds(at)) {
            source.reply(messages().get("spawn.far", "distance", Long.toString(SeasonFile.distanceFromOrigin(at))));
        }
    }

    private OptionalInt nextSeason() {
        return seasons.state().map(s -> OptionalInt.of(s.season() + 1)).orElse(OptionalInt.empty());
    }

    private Message unknown(int season, String name) {
        return messages()
                .get(
                        "spawn.candidate.unknown",
                        "season", Integer.toString(season),
                        "name", name);
    }

    /** Season + coords + dimension, the shape most spawn and candidate messages share. */
    private Message place(String key, int season, Position at, String... more) {
        String[] placeholders = new String[10 + more.length];
        String[] common = {
            "season", Integer.toString(season),
            "x", Integer.toString(at.blockX()),
            "y", Integer.toString(at.blockY()),
            "z", Integer.toString(at.blockZ()),
            "dimension", at.dimension()
        };
        System.arraycopy(common, 0, placeholders, 0, common.length);
        System.arraycopy(more, 0, placeholders, common.length, more.length);
        return messages().get(key, placeholders);
    }

    /** The same dimension and block coordinates. This only decides which label to show. */
    private static boolean sameBlock(Position a, Position b) {
        return a.dimension().equals(b.dimension())
                && a.blockX() == b.blockX()
                && a.blockY() == b.blockY()
                && a.blockZ() == b.blockZ();
    }

    private Messages messages() {
        return config.get().messages();
    }
}
