/*
 * Drives the reset command over a temporary world folder and logs every reply, platform call and
 * stop callback as a string in one list, so each test can assert their exact order. The reset()
 * helper builds the files, configuration, player store and hall service the command needs, with
 * dynamic proxies answering for the platform ports. The command reads the season state through a
 * supplier over a mutable field, so a test can change the phase between calls.
 */
package com.syletia.seasons.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.Storage;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetCommandTest {

    private static final PlayerId OP = new PlayerId(new UUID(0, 1));

    @TempDir Path dir;
    private final List<String> heard = new ArrayList<>();
    /**
     * Reassigned within a test; the command sees the new value because reset() hands it a lambda
     * that reads this field on each call.
     */
    private Optional<SeasonState> state = Optional.of(SeasonState.init(1));
    private ConfigHolder config;

    /** A test-only port: nobody online, the player {@link #OP} is an operator, tasks run at once. */
    private <T> T port(Class<T> type) {
        // Each port call lands here and is answered by method name: scheduled tasks run at once,
        // only OP is an operator, nobody is online, and stopping the server or sending a message
        // is recorded in heard. Any other method returns false, an empty Optional or null,
        // depending on its return type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    case "isOperator" -> args[0].equals(OP);
                    case "online" -> List.of();
                    case "stopSeasons" -> heard.add("stopped");
                    case "sendMessage" -> heard.add(((Message) args[1]).template());
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                }));
    }

    /**
     * Lays out one template, a hall file and one archive so the tests can see which of them
     * survive a reset; the SerialWriter runs each write inline, so files are on disk when a call
     * returns.
     */
    private ResetCommand reset() throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world.resolve("templates"));
        Files.writeString(world.resolve("templates/alcove.nbt"), "t");
        Files.writeString(world.resolve("hall.yml"), "# the hall\n");
        Files.createDirectories(world.resolve("data/archives"));
        Files.writeString(world.resolve("data/archives/a.nbt"), "a");
        config = new ConfigHolder(new ConfigLoader(dir, world, Map.of()).load().snapshot().orElseThrow());
        var writer = new SerialWriter(Runnable::run);
        var players = new PlayerStore(world.resolve("data/players"), writer);
        // Only the players, permissions, scheduler and storage ports are supplied here; every
        // other slot is null.
        var platform = new Platform("test", new Capabilities(Set.of()), port(Players.class), null, null, null, null,
                null, null, null, port(Permissions.class), null, port(Scheduler.class), null, null, port(Storage.class),
                null, null, null);
        Clock clock = Clock.fixed(Instant.parse("2025-06-01T12:00:00Z"), ZoneOffset.UTC);
        var halls = new HallService(platform, config, id -> world.resolve("galleries/" + id + ".yml"),
                world.resolve("backups"), writer, clock, players, new ArchiveFiles(world.resolve("data/archives")),
                null, null, new Random(1));
        // The last argument records "seasons stopped", which the console test expects between the
        // backup notice and the done message.
        return new ResetCommand(platform, config, () -> state, Optional.empty(), new ArchiveHold(), halls, players,
                world, dir, clock, () -> heard.add("seasons stopped"));
    }

    private CommandSource source(Optional<PlayerId> player) {
        return new CommandSource() {
            @Override public Optional<PlayerId> player() { return player; }
            @Override public void reply(Message message) { heard.add(message.template()); }
        };
    }

    private String template(String key) {
        return config.get().messages().get(key).template();
    }

    private static Arguments with(String name, String value) {
        return new Arguments(Map.of(name, value));
    }

    @Test
    void consoleResetNeedsTheWordThenBacksUpAndClearsAllButTheHall() throws Exception {
        ResetCommand reset = reset();
        CommandSource console = source(Optional.empty());
        // With nothing started, confirm answers reset.not-started, and the misspelt --keep-hal
        // flag is refused with reset.usage rather than being taken as a keep.
        reset.confirm(console, Arguments.NONE);
        reset.start(console, with("options", "--keep-hal"));
        assertEquals(List.of(template("reset.not-started"), template("reset.usage")), heard);

        reset.start(console, with("options", "--keep-hall"));
        assertTrue(heard.contains(template("reset.keeps-hall")));
        heard.clear();
        // From the console the word is matched by case: lowercase "delete" only repeats the
        // console-word prompt, while "DELETE" backs up, runs the stop callback, reports done and
        // stops the server, in that order.
        reset.confirm(console, with("word", "delete"));
        assertEquals(List.of(template("reset.console-word")), heard);
        reset.confirm(console, with("word", "DELETE"));
        assertEquals(List.of(template("reset.console-word"), template("reset.backed-up"), "seasons stopped",
                template("reset.done"), "stopped"), heard);

        Path world = dir.resolve("world");
        // With --keep-hall the data folder goes but hall.yml and the template remain; the pending
        // marker is removed and exactly one backup is left under reset-backups beside the world.
        assertFalse(Files.exists(world.resolve("data")));
        assertTrue(Files.exists(world.resolve("hall.yml")) && Files.exists(world.resolve("templates/alcove.nbt")));
        assertFalse(Files.exists(dir.resolve(ResetCommand.PENDING)));
        try (var backups = Files.list(dir.resolve("reset-backups"))) {
            assertEquals(1, backups.count());
        }
    }

    @Test
    void onlyOperatorsOutsideAnEndingResetAndAPlayerMustTypeDelete() throws Exception {
        ResetCommand reset = reset();
        // A player who is not OP is refused with operators-only, and even OP is refused with
        // reset.ending while the phase is Archiving.
        reset.start(source(Optional.of(new PlayerId(new UUID(0, 2)))), Arguments.NONE);
        state = Optional.of(SeasonState.init(1).withPhase(new Phase.Archiving()));
        CommandSource op = source(Optional.of(OP));
        reset.start(op, Arguments.NONE);
        assertEquals(List.of(template("reset.operators-only"), template("reset.ending")), heard);

        state = Optional.of(SeasonState.start(1, Stage.OPEN, Optional.empty()));
        reset.start(op, Arguments.NONE);
        reset.confirm(op, Arguments.NONE);
        // For a player the word comes through chat: typed returns true for "delete", which cancels
        // the reset and leaves the archive in place, and a later "DELETE" is no longer taken and
        // returns false.
        assertTrue(reset.typed(OP, "delete"));
        assertFalse(reset.typed(OP, "DELETE"));
        assertEquals(template("reset.cancelled"), heard.getLast());
        assertTrue(Files.exists(dir.resolve("world/data/archives/a.nbt")));

        // A pending marker left behind with keepHall false is completed by finishInterrupted,
        // which returns one entry here and deletes hall.yml, as the marker asks.
        Files.writeString(dir.resolve(ResetCommand.PENDING), "keepHall false\nbox minecraft:overworld 0 60 0 15 70 15\n");
        assertEquals(1, ResetCommand.finishInterrupted(dir.resolve("world"), dir).size());
        assertFalse(Files.exists(dir.resolve("world/hall.yml")));
    }
}
