/*
 * Runs dragon fights through a Dragon bound to a fresh SeasonService for season 1, then reads
 * which player the season records as the dragon first. Each slayer() call uses its own numbered
 * folder and config, so the fights in one test share no state. The ports come from a proxy in
 * which tasks run at once and repeating tasks never do.
 */
package com.syletia.seasons.core.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.announce.Webhooks;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.DragonFight;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonStore;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who slays the season's dragon: the final blow's player, else whoever dealt that dragon the most; nobody's kill records no first. */
class DragonTest {

    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerId BEA = new PlayerId(new UUID(0, 2));
    /**
     * Entity ids for two separate dragons, so damage on one is kept apart from the other.
     */
    private static final UUID ONE = new UUID(1, 1);
    private static final UUID TWO = new UUID(1, 2);

    @TempDir Path dir;
    /**
     * Bumped on each slayer() call to name a fresh folder.
     */
    private int runs;

    /** A test-only port: tasks run at once, repeating ones never, nobody is online, nothing is loaded. */
    private <T> T port(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    // A no-op task is returned, so repeating work is scheduled but never runs.
                    case "runGlobalRepeating" -> (ScheduledTask) () -> { };
                    case "online" -> List.of();
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                }));
    }

    /** Fights on a fresh season 1; the player of its dragon first. */
    private Optional<PlayerId> slayer(Consumer<Dragon> fight) throws Exception {
        Path at = Files.createDirectories(dir.resolve(Integer.toString(++runs)));
        Files.writeString(at.resolve("config.yml"), "");
        var config = new ConfigHolder(new ConfigLoader(at, at, Map.of()).load().snapshot().orElseThrow());
        var writer = new SerialWriter(Runnable::run);
        var players = port(Players.class);
        var announcer = new Announcer(players, port(Permissions.class), port(Webhooks.class), config);
        var seasons = new SeasonService(players, port(Scheduler.class), Clock.systemUTC(), new SeasonStore(at.resolve("season.json"), writer),
                writer, config, announcer, null, null, at.resolve("seasons"), at.resolve("backups"));
        // The service is started and season 1 initialised before the dragon is bound, and the
        // first is read from its state afterward.
        seasons.start();
        seasons.init(1);
        var platform = new Platform("test", new Capabilities(Set.of()), players, null, null, null, null, null, null, null, null, null,
                port(Scheduler.class), port(DragonFight.class), null, null, null, null, null);
        var dragon = new Dragon(platform, config, announcer, new AuditLog(at.resolve("audit"), writer, Clock.systemUTC()), Optional.empty(),
                Optional.empty(), new VaultFiles(at.resolve("vaults")), writer, CrashPoints.NONE, Clock.systemUTC());
        // Binding to the service is what lets a slain dragon be recorded as the season's first.
        dragon.bind(seasons);
        fight.accept(dragon);
        return seasons.state().orElseThrow().first("dragon").map(SeasonFirst::player);
    }

    @Test
    void theFinalBlowElseTheMostDamageOnThatDragonSlaysIt() throws Exception {
        // Alex lands the final blow, which beats Bea's 50 damage.
        assertEquals(Optional.of(ALEX), slayer(d -> {
            d.hurt(ONE, BEA, 50);
            d.died(ONE, Optional.of(ALEX));
        }));
        // No final blow: Alex's 30 loses to Bea's two hits, which total 40.
        assertEquals(Optional.of(BEA), slayer(d -> {
            d.hurt(ONE, ALEX, 30);
            d.hurt(ONE, BEA, 20);
            d.hurt(ONE, BEA, 20);
            d.died(ONE, Optional.empty());
        }));
        // Bea's 50 went to dragon ONE, so it does not count when TWO dies; Alex's 10 on TWO is the
        // most on that dragon.
        assertEquals(Optional.of(ALEX), slayer(d -> {
            d.hurt(ONE, BEA, 50);
            d.hurt(TWO, ALEX, 10);
            d.died(TWO, Optional.empty());
        }));
    }

    @Test
    void aKillByNobodyRecordsNoFirstAndEndsTheCount() throws Exception {
        // ONE dies with only zero damage from Alex and no final blow, so nobody slays it; the
        // later kill of TWO by Bea, with a clear final blow, still records nothing.
        assertEquals(Optional.empty(), slayer(d -> {
            d.hurt(ONE, ALEX, 0);
            d.died(ONE, Optional.empty());
            d.hurt(TWO, BEA, 10);
            d.died(TWO, Optional.of(BEA));
        }));
    }
}
