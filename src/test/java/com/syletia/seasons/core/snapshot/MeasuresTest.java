/*
 * Checks that Measures builds boards for a finished season from per-player stats in archive files,
 * from the awards and firsts held in the season state, and from PlayerStore. Two players and their
 * archives are written to a temporary directory. An ApiService and a Measures are then built over
 * the same stores and state, and boards are read for season 1 through Measure.Span.Past. Every
 * writer and executor is Runnable::run, so work finishes on the calling thread and each join
 * returns a finished value.
 */
package com.syletia.seasons.core.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Advancements;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeasuresTest {

    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerId BEA = new PlayerId(new UUID(0, 2));
    private static final Instant T = Instant.parse("2025-06-01T12:00:00Z");

    /** A test-only port: nobody online, tasks run at once, empty answers. */
    private static <T> T port(Class<T> type) {
        // Each call is answered by method name: runGlobal runs its Runnable at once. Any other
        // method returns by declared return type: an empty Optional, an empty List for List or
        // Collection, an empty Set, and null for the rest.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    default -> method.getReturnType() == Optional.class ? Optional.empty()
                            : method.getReturnType() == List.class || method.getReturnType() == java.util.Collection.class
                            ? List.of() : method.getReturnType() == Set.class ? Set.of() : null;
                }));
    }

    /**
     * The stat map holds only the deaths count, so the deaths board ranks players by the third
     * argument.
     */
    private static ArchiveRecord archive(PlayerId id, String name, long deaths) {
        var nothing = new InventorySnapshot(List.of(), List.of(), Optional.empty(), List.of());
        return new ArchiveRecord(id, name, 1, T, nothing, List.of(), SeasonsConfig.EnderChestPolicy.KEEP,
                new AdvancementSnapshot(Map.of(), 0, 0), Experience.NONE, Map.of("minecraft:deaths", deaths),
                Optional.empty(), Position.of("minecraft:overworld", 0, 64, 0), Optional.empty(), "h");
    }

    /**
     * Renders each standing as name, space, value in board order, so one list equality checks both
     * rank and value.
     */
    private static List<String> names(Measures.Board board) {
        return board.standings().stream().map(s -> s.player().name() + " " + s.value()).toList();
    }

    @Test
    void pastSeasonBoardsCountArchivesFirstsAndAwards(@TempDir Path dir) throws Exception {
        // A Runnable::run writer stores each record at once, so everything is on disk before
        // Measures reads it.
        var writer = new SerialWriter(Runnable::run);
        var players = new PlayerStore(dir.resolve("players"), writer);
        players.put(PlayerRecord.create(ALEX, "Alex").withPlay(1, T, Duration.ofHours(1)));
        players.put(PlayerRecord.create(BEA, "Bea").withPlay(1, T.plusSeconds(60), Duration.ofHours(1)));
        var archives = new ArchiveFiles(dir.resolve("archives"));
        archives.write(archive(ALEX, "Alex", 2), 1);
        archives.write(archive(BEA, "Bea", 5), 1);
        // Alex wins award a, and award b reuses the same winners list, so Alex counts two awards
        // and Bea none.
        var won = new SeasonAwards.Award("a", "deaths", 1, List.of(new SeasonAwards.Winner(ALEX, "Alex")));
        // The state names Bea as holder of the nether first, which decides the firsts ranking
        // below.
        Optional<SeasonState> state = Optional.of(SeasonState.init(1).withPhase(new Phase.Intermission()).next(T)
                .withFirst(new SeasonFirst(1, "nether", "", BEA, "Bea", T))
                .withAwards(new SeasonAwards(1, T, List.of(won, new SeasonAwards.Award("b", "deaths", 1, won.winners())))));
        // Only the Players, Advancements and Scheduler ports are given; every other slot is null.
        var platform = new Platform("test", new Capabilities(Set.of()), port(Players.class), null,
                port(Advancements.class), null, null, null, null, null, null, null, port(Scheduler.class), null,
                null, null, null, null, null);
        var config = new ConfigHolder(new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow());
        Clock clock = Clock.fixed(T, ZoneOffset.UTC);
        var api = new ApiService(platform, config, clock, players, archives, () -> state, List::of, Runnable::run,
                new ApiEvents(Runnable::run), null, null, writer);
        api.tick();
        var measures = new Measures(platform, players, api, () -> state, Runnable::run, writer,
                dir.resolve("baselines.json"), clock);
        var past = new Measure.Span.Past(1);

        // Deaths sort highest first: Bea's archived 5 outranks Alex's 2.
        assertEquals(List.of("Bea 5", "Alex 2"), names(measures.board(Measure.parse("deaths").orElseThrow(), past).join()));
        // Bea has no award yet still gets a row at 0, behind Alex's two awards.
        assertEquals(List.of("Alex 2", "Bea 0"), names(measures.board(Measure.parse("awards").orElseThrow(), past).join()));
        // ranking returns ids only; Bea leads as the sole holder of a first, and Alex still
        // follows.
        assertEquals(List.of(BEA, ALEX), measures.ranking(1, "firsts").join());
    }
}
