/*
 * Builds the picker services over proxy ports so that tests can drive them without a server. The
 * clock reads the mutable now field, so a test moves time for every service by assigning rig.now.
 * Scheduled work runs at once on the caller. Repeating tasks are kept in ticks by period, so a
 * test runs them by hand. Broadcasts and published events are collected in lists for assertions.
 * The SerialWriter gets Runnable::run as its runner, so stores write on the calling thread.
 */
package com.syletia.seasons.core.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.announce.Webhooks;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.Storage;
import com.syletia.seasons.core.port.World;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.store.SerialWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** The picker's services over test-only ports: tasks run at once, repeating ones wait in {@link #ticks}, season 1 runs. */
final class Rig {

    static final Instant T = Instant.parse("2025-06-01T12:00:00Z");
    static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    static final PlayerId BEA = new PlayerId(new UUID(0, 2));
    static final PlayerId CY = new PlayerId(new UUID(0, 3));

    Instant now = T;
    /**
     * Answers every call with the current value of now, and ignores the zone given to withZone.
     * Changes to now therefore show up in every service holding this clock.
     */
    final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    final Path dir;
    final List<Message> broadcasts = new ArrayList<>();
    final List<SeasonsEvent> events = new ArrayList<>();
    final Map<Duration, Runnable> ticks = new HashMap<>();
    final SerialWriter writer = new SerialWriter(Runnable::run);
    final ConfigLoader loader;
    final ConfigHolder config;
    final Platform platform;
    final AuditLog audit;
    final Announcer announcer;
    final PlayerStore players;
    final Roster roster;

    Rig(Path dir, String settings) throws IOException {
        this.dir = dir;
        // The settings are written as config.yml before the loader reads them. If no snapshot
        // loads, orElseThrow makes the rig's construction fail.
        Files.writeString(dir.resolve("config.yml"), settings);
        loader = new ConfigLoader(dir, dir, Map.of());
        config = new ConfigHolder(loader.load().snapshot().orElseThrow());
        // Answers runGlobal and runAsync by running the given Runnable at once on the caller's
        // thread.
        Function<Object[], Object> run = a -> { ((Runnable) a[0]).run(); return null; };
        platform = new Platform("test", new Capabilities(Set.of()),
                port(Players.class, Map.of("broadcast", a -> broadcasts.add((Message) a[0]))), null, null,
                port(World.class, Map.of("gameVersion", a -> "1.21.4")), null, null, null, null,
                port(Permissions.class, Map.of("has", a -> true)), null,
                port(Scheduler.class, Map.of("runGlobal", run, "runAsync", run, "runGlobalRepeating", a -> {
                    // Keyed by period, so a later repeating task with the same period replaces the
                    // earlier one. The returned task is a proxy with no answers, so its methods
                    // fall back to port's defaults.
                    ticks.put((Duration) a[0], (Runnable) a[1]);
                    return port(ScheduledTask.class, Map.of());
                })), null, null,
                port(Storage.class, Map.of("regionFolder", a -> Optional.of(dir.resolve("world/region")))), null, null, null);
        audit = new AuditLog(dir.resolve("audit"), writer, clock);
        announcer = new Announcer(platform.players(), platform.permissions(), port(Webhooks.class, Map.of()), config::get);
        players = new PlayerStore(dir.resolve("players"), writer);
        roster = new Roster(dir.resolve("roster.json"), writer);
    }

    /**
     * Returns a fresh season 1 in stage OPEN on every call, so no test can change the season the
     * services see.
     */
    Optional<SeasonState> season() {
        return Optional.of(SeasonState.start(1, Stage.OPEN, Optional.empty()));
    }

    PickerService picker() {
        return new PickerService(platform, config, writer, clock, audit, announcer, players, roster, this::season,
                new SeedSecret(), dir.resolve("data"), events::add);
    }

    Votes votes() {
        return new Votes(platform, config, writer, clock, audit, announcer, players, roster, this::season,
                dir.resolve("data"), events::add);
    }

    /**
     * Resolves the key through the current config's messages, so expected messages use the same
     * templates as the services.
     */
    Message m(String key, String... placeholders) {
        return config.get().messages().get(key, placeholders);
    }

    /**
     * Checks both that the reply failed and that its message is the expected one; the key doubles
     * as the text shown if the first check fails.
     */
    void refused(PickerService.Reply reply, String key, String... placeholders) {
        assertFalse(reply.ok(), key);
        assertEquals(m(key, placeholders), reply.message());
    }

    /** The console, keeping what it is told. */
    record Console(List<Message> said) implements CommandSource {
        /**
         * With no player, every command runs as the console.
         */
        Console() { this(new ArrayList<>()); }
        @Override public Optional<PlayerId> player() { return Optional.empty(); }
        @Override public void reply(Message message) { said.add(message); }
    }

    /** A port that answers what {@code answers} names, runs its own defaults, and else gives empty or zero. */
    static <T> T port(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // A fresh handler is created for each call, so each proxy has its own answers map.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // A named answer takes priority over a default method of the same name.
            if (answers.containsKey(method.getName())) return answers.get(method.getName()).apply(args);
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // Optional gives empty, boolean gives false, int gives 0 and double gives 0.0. Types a
            // List can be assigned to, such as List, Collection, Iterable and Object, give an
            // empty list, and everything else gives null.
            return r == Optional.class ? Optional.empty() : r == boolean.class ? false : r == int.class ? 0
                    : r == double.class ? 0.0 : r.isAssignableFrom(List.class) ? List.of() : null;
        }));
    }
}
