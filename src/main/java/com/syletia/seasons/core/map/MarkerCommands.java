package com.syletia.seasons.core.map;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.WaypointFiles;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Position;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * <code>/seasons marker</code>: add, move, list, and remove the named waypoints kept in
 * {@code markers.yml}.
 *
 * <p>A marker is a named place in one waypoint set. By default it is placed at the
 * player's own position; a trailing {@code --at} followed by a position places it there
 * instead. Every edit goes through {@link ConfigEdits} and is refused while markers were
 * left out of the loaded config.
 */
public final class MarkerCommands {

    private final Platform platform;
    private final ConfigHolder config;
    private final ConfigLoader loader;
    private final ConfigEdits edits;
    private final Path backups;
    private final Supplier<MapPublisher.Status> map;

    /** The separator between a marker name and an explicit position. */
    static final String AT = " --at ";

    public MarkerCommands(Platform platform, ConfigHolder config, ConfigLoader loader,
            ConfigEdits edits, Path backups, Supplier<MapPublisher.Status> map) {
        this.platform = platform;
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.backups = backups;
        this.map = map;
    }

    /** The registered node: <code>seasons marker &lt;add | move | remove | list&gt;</code>. */
    public CommandNode node() {
        return CommandNode.literal("marker")
                .permission(PERMISSION)
                .then(CommandNode.literal("add")
                        .then(CommandNode.argument("set", ArgumentType.word())
                                // Greedy so an unquoted `Town Hall` is one name; the player's
                                // own spot is the default, and a trailing `--at` gives another.
                                .then(CommandNode.argument("name", ArgumentType.greedy())
                                        .executes(this::add))))
                .then(CommandNode.literal("move")
                        .then(CommandNode.argument("set", ArgumentType.word())
                                .then(CommandNode.argument("name", ArgumentType.greedy())
                                        .executes(this::move))))
                .then(CommandNode.literal("remove")
                        .then(CommandNode.argument("set", ArgumentType.word())
                                .then(CommandNode.argument("name", ArgumentType.greedy())
                                        .executes(this::remove))))
                .then(CommandNode.literal("list")
                        .executes(this::list)
                        .then(CommandNode.argument("set", ArgumentType.word())
                                .executes(this::list)))
                .build();
    }

    /** The permission required for every marker subcommand. */
    public static final String PERMISSION = "seasons.admin.config";

    /** Add a new named marker where you stand (or at {@code --at}); an existing name is
     * refused. */
    void add(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String set = arguments.string("set");
        Named named = Named.of(arguments.string("name"));
        String name = named.name();
        if (leftOut(source)) {
            return;
        }
        if (!Waypoints.SET.matcher(set).matches()) {
            source.reply(messages.get("marker.bad-set"));
            return;
        }
        if (!Waypoints.validName(name)) {
            source.reply(messages.get("marker.bad-name"));
            return;
        }
        Optional<Waypoint> existing = config.get().waypoints().find(set, name);
        if (existing.isPresent()) {
            source.reply(messages.get("marker.exists", "set", set, "name", existing.get().name()));
            return;
        }
        Optional<Position> found = where(source, named.at());
        if (found.isEmpty()) {
            return;
        }
        Position at = found.get();
        edits.edit(source,
                new ConfigEdits.Change(target(set, name), "none", ConfigEdits.describe(at)),
                loader.markersFile(),
                () -> WaypointFiles.add(loader.markersFile(), backups, set, new Waypoint(name, at)),
                "marker.failed",
                () -> {
                    source.reply(messages().get("marker.added",
                            "name", name,
                            "set", set,
                            "x", Integer.toString(at.blockX()),
                            "y", Integer.toString(at.blockY()),
                            "z", Integer.toString(at.blockZ()),
                            "dimension", at.dimension()));
                    if (map.get() instanceof MapPublisher.Status.NotInstalled) {
                        // The marker was saved, but no map is installed to show it.
                        source.reply(messages().get("marker.no-map"));
                    }
                });
    }

    /** Move a named marker to where you stand, or to {@code --at}. */
    void move(CommandSource source, Arguments arguments) {
        String set = arguments.string("set");
        Named named = Named.of(arguments.string("name"));
        if (leftOut(source)) {
            return;
        }
        Optional<Waypoint> existing = config.get().waypoints().find(set, named.name());
        if (existing.isEmpty()) {
            source.reply(messages().get("marker.unknown", "set", set, "name", named.name()));
            return;
        }
        Optional<Position> found = where(source, named.at());
        if (found.isEmpty()) {
            return;
        }
        Waypoint waypoint = existing.get();
        Position at = found.get();
        edits.edit(source,
                new ConfigEdits.Change(target(set, waypoint.name()),
                        ConfigEdits.describe(waypoint.at()), ConfigEdits.describe(at)),
                loader.markersFile(),
                // Written through add under the stored name, with the new position.
                () -> WaypointFiles.add(loader.markersFile(), backups, set, new Waypoint(waypoint.name(), at)),
                "marker.failed",
                () -> source.reply(messages().get("marker.moved",
                        "name", waypoint.name(),
                        "set", set,
                        "x", Integer.toString(at.blockX()),
                        "y", Integer.toString(at.blockY()),
                        "z", Integer.toString(at.blockZ()),
                        "dimension", at.dimension())));
    }

    /** List the markers of one set, or of every set in set-name order. Reads the live
     * config. */
    void list(CommandSource source, Arguments arguments) {
        Optional<String> only = arguments.optionalString("set");
        Map<String, List<Waypoint>> sets = config.get().waypoints().sets();
        boolean any = false;
        for (Map.Entry<String, List<Waypoint>> entry : new TreeMap<>(sets).entrySet()) {
            if (only.isPresent() && !only.get().equals(entry.getKey())) {
                continue;
            }
            for (Waypoint waypoint : entry.getValue()) {
                any = true;
                Position at = waypoint.at();
                source.reply(messages().get("marker.line",
                        "set", entry.getKey(), "name", waypoint.name(),
                        "x", Integer.toString(at.blockX()),
                        "y", Integer.toString(at.blockY()),
                        "z", Integer.toString(at.blockZ()),
                        "dimension", at.dimension()));
            }
        }
        if (!any) {
            source.reply(messages().get("marker.none"));
        }
    }

    /** Remove a named marker from its set. */
    void remove(CommandSource source, Arguments arguments) {
        String set = arguments.string("set");
        String name = arguments.string("name").strip();
        if (leftOut(source)) {
            return;
        }
        Optional<Waypoint> found = config.get().waypoints().find(set, name);
        if (found.isEmpty()) {
            source.reply(messages().get("marker.unknown", "set", set, "name", name));
            return;
        }
        Waypoint waypoint = found.get();
        edits.edit(source,
                new ConfigEdits.Change(target(set, waypoint.name()),
                        ConfigEdits.describe(waypoint.at()), "none"),
                loader.markersFile(),
                () -> WaypointFiles.remove(loader.markersFile(), backups, set, waypoint.name()),
                "marker.failed",
                () -> source.reply(messages().get("marker.removed",
                        "set", set, "name", waypoint.name())));
    }

    /**
     * Whether markers were left out of the loaded config; if so, replies "left out" and
     * returns {@code true} so the edit is not attempted.
     */
    private boolean leftOut(CommandSource source) {
        if (config.get().markersLeftOut().isEmpty()) {
            return false;
        }
        source.reply(messages().get("marker.left-out"));
        return true;
    }

    /** The position a command is about: {@code typed} read through {@link Positions}, or the
     * player's own position when nothing was typed. Replies and returns empty on failure. */
    private Optional<Position> where(CommandSource source, Optional<String> typed) {
        Optional<Position> origin = source.player().map(p -> platform.players().position(p));
        if (typed.isEmpty()) {
            if (origin.isEmpty()) {
                source.reply(messages().get("marker.player-only"));
            }
            return origin;
        }
        // Without a player, a typed position defaults to the overworld.
        String dimension = origin.map(Position::dimension).orElse("minecraft:overworld");
        Positions.Read read = Positions.typed(typed.get(), origin, dimension, Positions.facing(origin));
        if (read instanceof Positions.Read.Block block) {
            return Optional.of(block.block());
        }
        source.reply(messages().get(((Positions.Read.Failed) read).messageKey()));
        return Optional.empty();
    }

    /**
     * A command's name argument with the {@code --at} tail split off: {@code Town Hall}
     * has no position ({@code at} empty); {@code Gate --at 1 -60 3} gives {@code at} =
     * {@code 1 -60 3}. The last {@code --at} is the one that splits.
     */
    private record Named(String name, Optional<String> at) {

        static Named of(String spoken) {
            String padded = " " + spoken.strip() + " ";
            int beat = padded.lastIndexOf(AT);
            return beat < 0
                    ? new Named(spoken.strip(), Optional.empty())
                    : new Named(padded.substring(0, beat).strip(),
                            Optional.of(padded.substring(beat + AT.length()).strip()));
        }
    }

    private static String target(String set, String name) {
        return "markers.yml sets." + set + "." + name;
    }

    private Messages messages() {
        return config.get().messages();
    }
}
