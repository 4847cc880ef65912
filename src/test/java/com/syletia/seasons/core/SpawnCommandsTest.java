/*
 * Checks that setting the next season's spawn from the console refuses a point inside a configured
 * zone or the hall hub and writes any other point to the season file. It assembles real config
 * loading, edits, season state and help around a scheduler proxy that runs every task at once. It
 * then types three points through SpawnCommands and compares the replies and the reloaded file.
 */
package com.syletia.seasons.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.hall.HallLayout;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.SeasonStore;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnCommandsTest {

    private static final String OW = "minecraft:overworld";

    @Test
    void theNextSpawnIsRefusedInsideAZoneOrTheHallAndWrittenElsewhere(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("seasons"));
        // Season 2's file declares a zone "keep" spanning x and z from 0 to 20 and y from 0 to
        // 100; season 2 is next because season 1 is saved as started below.
        Files.writeString(dir.resolve("seasons/2.yml"),
                "season: 2\nzones:\n  keep: {shape: {box: {min: [0, 0, 0], max: [20, 100, 20]}}}\n");
        var loader = new ConfigLoader(dir, dir, Map.of());
        // The hub runs from 100, 60, 100 to 110, 70, 110 in the overworld, giving the second typed
        // point something to hit.
        var config = new ConfigHolder(loader.load().snapshot().orElseThrow()
                .withHall(HallLayout.NONE.withHub(Bounds.between(OW, 100, 60, 100, 110, 70, 110))));
        var writer = new SerialWriter(Runnable::run);
        var store = new SeasonStore(dir.resolve("season.json"), writer);
        store.save(SeasonState.start(1, Stage.OPEN, Optional.empty())).join();
        // Whatever the method, its last argument is taken as the task and run immediately, so
        // scheduled work finishes before the next line.
        var scheduler = (Scheduler) Proxy.newProxyInstance(Scheduler.class.getClassLoader(), new Class<?>[] {Scheduler.class},
                (proxy, method, args) -> {
                    ((Runnable) args[args.length - 1]).run();
                    return null;
                });
        var platform = new Platform("test", new Capabilities(Set.of()), null, null, null, null,
                null, null, null, null, null, null, scheduler, null, null, null, null, null, null);
        var seasons = new SeasonService(null, scheduler, Clock.systemUTC(), store, writer, config::get, null, null, null, dir, dir);
        seasons.restored();
        var edits = new ConfigEdits(platform, config, loader, writer, new AuditLog(dir.resolve("audit"), writer, Clock.systemUTC()),
                snapshot -> {});
        var help = new CommandHelp(() -> config.get().messages(), (source, path) -> true, () -> false);
        var spawn = new SpawnCommands(platform, config, loader, edits, seasons, dir.resolve("backups"), help, (p, at) -> {});
        List<Message> replies = new ArrayList<>();
        CommandSource console = new CommandSource() {
            public Optional<PlayerId> player() { return Optional.empty(); }
            public void reply(Message message) { replies.add(message); }
        };
        var messages = config.get().messages();

        // 10 64 10 lies in the keep zone, 105 64 105 lies in the hub, and 300 64 -300 lies in
        // neither, so the replies are zone.spawn-inside, spawn.in-hall and spawn.set, in that
        // order.
        for (String typed : List.of("10 64 10", "105 64 105", "300 64 -300")) {
            spawn.set(console, new Arguments(Map.of("at", typed)));
        }
        assertEquals(List.of(messages.get("zone.spawn-inside", "season", "2", "zone", "keep"),
                messages.get("spawn.in-hall", "season", "2"), messages.get("spawn.set", "season", "2", "x", "300", "y", "64",
                "z", "-300", "dimension", OW)), replies);
        // Loading the config afresh shows the accepted point was written to season 2's file, not
        // only reported.
        assertEquals(Optional.of("300, 64, -300 in " + OW), loader.load().snapshot().orElseThrow().season(2)
                .flatMap(SeasonFile::spawn).map(ConfigEdits::describe));
    }
}
