package com.syletia.seasons.core.season;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.store.SerialWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeasonServiceTest {

    private static SeasonFirst first(int season, String key) {
        return new SeasonFirst(season, key, "", new PlayerId(new UUID(0, season)), "Alex", Instant.ofEpochSecond(season));
    }

    @Test
    void removeFirstDropsOnlyThatSeasonsKeyAndSaves(@TempDir Path dir) throws IOException {
        var writer = new SerialWriter(Runnable::run);
        var store = new SeasonStore(dir.resolve("season.json"), writer);
        store.save(SeasonState.init(2).withFirst(first(1, "dragon")).withFirst(first(2, "dragon"))
                .withFirst(first(2, "nether"))).join();
        var scheduler = (Scheduler) Proxy.newProxyInstance(
                Scheduler.class.getClassLoader(), new Class<?>[] {Scheduler.class}, (proxy, method, args) -> null);
        var service = new SeasonService(null, scheduler, Clock.systemUTC(), store, writer, null, null, null, null, dir, dir);
        service.restored();
        service.removeFirst(2, "dragon");
        assertEquals(List.of(first(1, "dragon"), first(2, "nether")), store.load().orElseThrow().firsts());
    }
}
