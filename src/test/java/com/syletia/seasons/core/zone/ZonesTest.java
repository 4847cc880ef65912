/*
 * Drives Zones and ZoneCommands over real config, season and player stores in a temporary
 * directory, with proxy ports answering platform calls. The zones helper writes a season file,
 * saves a season state, and builds a SeasonService and a Zones bound to it. Tests then send
 * intents to decide, run sweep and checkConditions, switch zones and countdowns, or run commands
 * as Alex through run. Results are read from where players stand and were sent, what was heard,
 * command replies, the season file and season.json.
 */
package com.syletia.seasons.core.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.World;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.SeasonStore;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.season.Transition;
import com.syletia.seasons.core.store.SerialWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZonesTest {

    private static final String OW = "minecraft:overworld";
    private static final Instant T = Instant.parse("2025-06-01T12:00:00Z");
    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerId BEA = new PlayerId(new UUID(0, 2));
    /**
     * The spawn handed back for every season, far from every zone.
     */
    private static final Position SPAWN = Position.of(OW, 500, 64, 500);
    /**
     * In no zone: keep ends at 20 and farm starts at 40.
     */
    private static final Position OUTSIDE = Position.of(OW, 30, 64, 30);
    private static final Position IN_KEEP = Position.of(OW, 10, 64, 10);
    /**
     * Inside farm only, since x 50 lies between 40 and 60.
     */
    private static final Position IN_FARM = Position.of(OW, 50, 64, 10);
    /** Keep and tower make the castle; the farm refuses building; x = 5 stands for the Hall. */
    private static final String CASTLE = """
            zones:
              keep: {shape: {box: {min: [0, 0, 0], max: [20, 100, 20]}}, lockedUntil: manual, group: castle}
              tower: {shape: {box: {min: [21, 0, 0], max: [25, 100, 5]}}, lockedUntil: manual, group: castle}
              farm: {shape: {box: {min: [40, 0, 0], max: [60, 100, 20]}}, mode: no-build, lockedUntil: manual}
            """;

    @TempDir Path dir;
    /**
     * The port lists these keys as the online players, and teleports update them.
     */
    private final Map<PlayerId, Position> at = new LinkedHashMap<>();
    /**
     * Each player's latest teleport target.
     */
    private final Map<PlayerId, Position> sentTo = new LinkedHashMap<>();
    /**
     * Permissions granted to every player, since the has answer ignores which player asks.
     */
    private final Set<String> granted = new HashSet<>();
    /**
     * Plain text of each broadcast, message and alert, in order.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Replies from commands run through run.
     */
    private final List<Message> replies = new ArrayList<>();
    private ConfigHolder config;
    private ConfigLoader loader;
    private SeasonService seasons;
    private Platform platform;
    private Zones zones;
    private PlayerStore players;

    /** Season 1's zones in {@code file}, enforced over {@code state}, with the Hall at x = 5. */
    private void zones(String file, SeasonState state) throws Exception {
        Files.createDirectories(dir.resolve("seasons"));
        Files.writeString(dir.resolve("seasons/1.yml"), "season: 1\n" + file);
        loader = new ConfigLoader(dir, dir, Map.of());
        config = new ConfigHolder(loader.load().snapshot().orElseThrow());
        var writer = new SerialWriter(Runnable::run);
        var store = new SeasonStore(dir.resolve("season.json"), writer);
        // The state is saved and joined first, so season.json already holds it when SeasonService
        // is built and restored.
        store.save(state).join();
        var clock = Clock.fixed(T, ZoneOffset.UTC);
        // Players, World, Permissions and Scheduler come from port; the other slots are null.
        platform = new Platform("test", new Capabilities(Set.of()), port(Players.class), null, null, port(World.class),
                null, null, null, null, port(Permissions.class), null, port(Scheduler.class), null, null, null, null, null, null);
        var announcer = new Announcer(platform.players(), platform.permissions(), null, config::get);
        seasons = new SeasonService(platform.players(), platform.scheduler(), clock, store, writer, config::get,
                announcer, null, null, dir, dir);
        seasons.restored();
        // Zones gets a Hall test at x = 5, a spawn lookup that returns SPAWN for any season, and a
        // third predicate that answers false for everything.
        zones = new Zones(platform, config, announcer, new AuditLog(dir.resolve("audit"), writer, clock), clock,
                p -> p.blockX() == 5, season -> Optional.of(SPAWN), p -> false, players = new PlayerStore(dir.resolve("players"), writer));
        // After bind, homecoming and editingSeason on zones read and change this service's state.
        zones.bind(seasons);
    }

    private static SeasonState frontier() {
        // The state's instant is two hours before the fixed clock, so an after: 1h condition is
        // already met when first checked.
        return SeasonState.start(1, Stage.FRONTIER, Optional.of(T.minus(Duration.ofHours(2))));
    }

    /** A test-only port: players stand where {@link #at} says; tasks run at once; what is said is heard. */
    private <P> P port(Class<P> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    // Online players are named p plus the low bits of their UUID, so Alex is p1.
                    case "online" -> at.keySet().stream().map(id -> new PlayerRef(id, "p" + id.uuid().getLeastSignificantBits())).toList();
                    case "position" -> at.get((PlayerId) args[0]);
                    case "has" -> granted.contains((String) args[1]);
                    case "dimensionExists" -> true;
                    // These calls carry the message as their last argument, whatever comes first.
                    case "broadcast", "sendMessage", "alert" -> heard.add(Messages.plain((Message) args[args.length - 1]));
                    // A teleport also moves the player, so later sweeps see the new place.
                    case "teleportSafely" -> {
                        sentTo.put((PlayerId) args[0], (Position) args[1]);
                        at.put((PlayerId) args[0], (Position) args[1]);
                        yield CompletableFuture.completedFuture(true);
                    }
                    // Other boolean methods answer false, Optional ones empty, and the rest null.
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                }));
    }

    private String text(String key, String... placeholders) {
        // Expected texts come from the loaded messages, so the assertions follow whatever the
        // message files say.
        return config.get().messages().text(key, placeholders);
    }

    @Test
    void lockedZonesKeepPlayersOutAndNoBuildZonesRefuseBuilding() throws Exception {
        zones(CASTLE, frontier());
        // Walking from OUTSIDE into the keep is denied.
        assertInstanceOf(Decision.Deny.class, zones.decide(new Intent.Move(ALEX, OUTSIDE, IN_KEEP)).orElseThrow());
        // The warning names the group castle rather than the zone keep, and says it waits for a
        // manual unlock.
        assertTrue(heard.contains(text("zone.blocked", "name", "castle", "when", text("zone.until.manual"))), heard.toString());
        // An ender pearl into the keep is denied too.
        assertInstanceOf(Decision.Deny.class,
                zones.decide(new Intent.Teleport(ALEX, OUTSIDE, IN_KEEP, Intent.TeleportKind.PEARL)).orElseThrow());
        // A teleport of kind SEASONS out of the keep is left undecided.
        assertEquals(Optional.empty(), zones.decide(new Intent.Teleport(ALEX, IN_KEEP, OUTSIDE, Intent.TeleportKind.SEASONS)));
        // x = 5 is inside the keep's box but is the Hall, so the move is not decided.
        assertEquals(Optional.empty(), zones.decide(new Intent.Move(ALEX, OUTSIDE, Position.of(OW, 5, 64, 10))));
        // A no-build zone does not stop entry.
        assertEquals(Optional.empty(), zones.decide(new Intent.Move(ALEX, OUTSIDE, IN_FARM)));
        // Placing a block in the farm is denied with a message naming the farm itself.
        assertEquals(Optional.of(Decision.deny(config.get().messages().get("zone.no-build", "name", "farm"))),
                zones.decide(new Intent.PlaceBlock(ALEX, IN_FARM, "minecraft:stone")));
        // Using an entity in the farm is not refused.
        assertEquals(Optional.empty(), zones.decide(new Intent.UseEntity(ALEX, IN_FARM, "minecraft:villager")));

        // Zones.BYPASS lifts both the locked zone and the no-build rule.
        granted.add(Zones.BYPASS);
        assertEquals(Optional.empty(), zones.decide(new Intent.Move(ALEX, OUTSIDE, IN_KEEP)));
        assertEquals(Optional.empty(), zones.decide(new Intent.PlaceBlock(ALEX, IN_FARM, "minecraft:stone")));
    }

    @Test
    void playersFoundInsideGoBackToTheirLastGoodSpotElseTheSpawn() throws Exception {
        zones(CASTLE, frontier());
        PlayerId cy = new PlayerId(new UUID(0, 3));
        Position stored = Position.of(OW, 35, 64, 35);
        // Cy has a stored last valid position; Bea has none.
        players.put(PlayerRecord.create(cy, "Cy").withLastValid(Optional.of(stored)));
        at.put(ALEX, OUTSIDE);
        at.put(BEA, IN_KEEP);
        at.put(cy, IN_KEEP);
        for (int i = 0; i < 10; i++) zones.sweep();
        // Alex, outside every zone, stays put; Bea goes to SPAWN and Cy to the stored spot.
        assertEquals(Map.of(BEA, SPAWN, cy, stored), sentTo);
        // Alex is moved into the keep after the sweeps saw Alex at OUTSIDE.
        at.put(ALEX, IN_KEEP);
        for (int i = 0; i < 10; i++) zones.sweep();
        // The test never stored a position for Alex, so the spot the earlier sweeps recorded,
        // OUTSIDE, is where Alex is sent.
        assertEquals(OUTSIDE, sentTo.get(ALEX));
    }

    @Test
    void unlockLockCountdownAndHomecomingChangeWhatIsInForce() throws Exception {
        zones(CASTLE, frontier());
        // Unlocking by group name opens both keep and tower and announces the group.
        assertEquals(Zones.Switch.DONE, zones.set("castle", true, "Admin"));
        assertEquals(List.of(ZoneMode.OFF, ZoneMode.OFF), List.of(zones.now("keep"), zones.now("tower")));
        assertTrue(heard.contains(text("zone.opened", "name", "castle")), heard.toString());
        // Keep is already open through its group, so switching it on again answers ALREADY.
        assertEquals(Zones.Switch.ALREADY, zones.set("keep", true, "Admin"));
        assertEquals(Zones.Switch.UNKNOWN, zones.set("moat", true, "Admin"));
        // One group member can be locked alone, which puts tower back to BLOCK.
        assertEquals(Zones.Switch.DONE, zones.set("tower", false, "Admin"));
        assertEquals(ZoneMode.BLOCK, zones.now("tower"));

        // A zero countdown on tower starts; a second request while it runs answers RUNNING, and
        // keep, already open, answers ALREADY.
        assertEquals(Zones.CountdownStart.STARTED, zones.startCountdown("tower", Duration.ZERO, "Admin"));
        assertEquals(Zones.CountdownStart.RUNNING, zones.startCountdown("tower", Duration.ZERO, "Admin"));
        assertEquals(Zones.CountdownStart.ALREADY, zones.startCountdown("keep", Duration.ZERO, "Admin"));
        // A zero duration has run out at the fixed clock, so this check opens tower and removes
        // its countdown.
        zones.checkConditions();
        assertEquals(ZoneMode.OFF, zones.now("tower"));
        assertEquals(Map.of(), zones.countdowns());
        // homecoming is a valid countdown target as well and can be cancelled.
        assertEquals(Zones.CountdownStart.STARTED, zones.startCountdown("homecoming", Duration.ofHours(1), "Admin"));
        assertTrue(zones.cancelCountdown("homecoming", "Admin"));

        // farm is opened and then locked again, so it is locked when the homecoming runs.
        assertEquals(Zones.Switch.DONE, zones.set("farm", true, "Admin"));
        assertEquals(Zones.Switch.DONE, zones.set("farm", false, "Admin"));
        // The homecoming moves the season to the open stage and opens farm and keep alike.
        assertInstanceOf(Transition.Changed.class, zones.homecoming("Admin"));
        assertEquals(new Phase.Active(Stage.OPEN), seasons.state().orElseThrow().phase());
        assertEquals(List.of(ZoneMode.OFF, ZoneMode.OFF), List.of(zones.now("farm"), zones.now("keep")));
        assertTrue(heard.contains(text("homecoming.broadcast")), heard.toString());
        // A second homecoming is refused.
        assertInstanceOf(Transition.Refused.class, zones.homecoming("Admin"));
        // Afterwards editing targets season 2.
        assertEquals(OptionalInt.of(2), zones.editingSeason());
    }

    @Test
    void conditionsOpenWholeRegionsAndTheHomecomingOnTheClock() throws Exception {
        // old opens after one hour and new is manual, but both share the group town; mine waits
        // for one player in the End, and the homecoming waits for the dragon.
        zones("""
                zones:
                  old: {shape: {y-above: 200}, lockedUntil: {after: 1h}, group: town}
                  new: {shape: {y-below: -60}, lockedUntil: manual, group: town}
                  mine: {shape: {box: {min: [0, 0, 0], max: [9, 9, 9]}}, lockedUntil: {playersReachedEnd: 1}}
                homecoming: {unlock: {dragonKilled: true}}
                """, frontier());
        at.put(ALEX, OUTSIDE);
        zones.checkConditions();
        // The state's instant is two hours back, so old opens and new opens with it through the
        // group, while mine stays BLOCK.
        assertEquals(List.of(ZoneMode.OFF, ZoneMode.OFF, ZoneMode.BLOCK), List.of(zones.now("old"), zones.now("new"), zones.now("mine")));
        // Alex entering the End meets playersReachedEnd: 1.
        zones.enteredDimension(ALEX, "minecraft:the_end");
        zones.checkConditions();
        assertEquals(ZoneMode.OFF, zones.now("mine"));
        zones.dragonKilled();
        zones.checkConditions();
        // A dragon kill sets homecomingAt to the fixed clock's instant, and season.json must match
        // the state in memory.
        assertEquals(Optional.of(T), seasons.state().orElseThrow().homecomingAt());
        assertEquals(seasons.state(), saved());
    }

    /** The season state as season.json holds it. */
    private Optional<SeasonState> saved() throws Exception {
        // A new store reads the file from disk, independent of SeasonService's memory.
        return new SeasonStore(dir.resolve("season.json"), new SerialWriter(Runnable::run)).load();
    }

    /** The zone commands over {@link #zones}. */
    private ZoneCommands commands(ZoneDrafts drafts) {
        var writer = new SerialWriter(Runnable::run);
        // Edits are audited on the system clock, and the snapshot callback does nothing.
        var edits = new ConfigEdits(platform, config, loader, writer, new AuditLog(dir.resolve("audit"), writer, Clock.systemUTC()),
                snapshot -> {});
        return new ZoneCommands(platform, config, loader, edits, seasons, zones, dir.resolve("backups"), p -> Optional.empty(), drafts);
    }

    /** Runs a command as Alex with the arguments in name, value pairs. */
    private void run(BiConsumer<CommandSource, Arguments> command, String... arguments) {
        Map<String, Object> values = new java.util.HashMap<>();
        // Arguments come in name, value pairs, so an odd count throws at arguments[i + 1].
        for (int i = 0; i < arguments.length; i += 2) values.put(arguments[i], arguments[i + 1]);
        // The source is Alex and collects every reply in replies.
        command.accept(new CommandSource() {
            public Optional<PlayerId> player() { return Optional.of(ALEX); }
            public void reply(Message message) { replies.add(message); }
        }, new Arguments(values));
    }

    @Test
    void aWalkedOutlineBecomesADraftThatConfirmSavesAndACodeCopies() throws Exception {
        zones(CASTLE, frontier());
        // Alex stands at OUTSIDE, 30, 30, which the relative corner below builds on.
        at.put(ALEX, OUTSIDE);
        var drafts = new ZoneDrafts(platform);
        var commands = commands(drafts);
        run(commands::draw, "id", "yard");
        // Three corners are placed, back drops the last one, 99 99, and done with the two left is
        // refused as too few.
        for (String corner : List.of("0 0", "10 0", "99 99")) run(commands::corner, "at", corner);
        run(commands::back);
        run(commands::done);
        assertEquals(text("zone.draw.few"), Messages.plain(replies.getLast()));
        // ~-30 ~-20 from 30, 30 gives 0, 10, the third corner.
        run(commands::corner, "at", "~-30 ~-20");
        run(commands::done);
        // Drawn corners are stored at block centres, 0.5 past each typed block, with no heights
        // set.
        ZoneShape yard = new ZoneShape.Polygon(List.of(new ZoneShape.Corner(0.5, 0.5), new ZoneShape.Corner(10.5, 0.5),
                new ZoneShape.Corner(0.5, 10.5)), OptionalInt.empty(), OptionalInt.empty());
        assertEquals(Optional.of(Zone.drawn("yard", OW, yard)), drafts.find("yard"));
        // confirm writes the draft to the season file, and editingZone then returns it.
        run(commands::confirm);
        assertEquals(Optional.of(Zone.drawn("yard", OW, yard)), loader.load().snapshot().orElseThrow().season(1)
                .map(f -> f.zones().get("yard")));
        assertEquals(Optional.of(Zone.drawn("yard", OW, yard)), zones.editingZone("yard"));

        run(commands::code, "id", "yard");
        String code = replies.getLast().placeholders().get("code");
        // A space inserted after the ninth character is tolerated when pasting.
        run(commands::paste, "id", "yard2", "code", code.substring(0, 9) + " " + code.substring(9));
        assertEquals(Optional.of(yard), drafts.find("yard2").map(Zone::shape));
        // Dropping the first character makes the code unreadable and replies zone.bad-code.
        run(commands::paste, "id", "yard3", "code", code.substring(1));
        assertEquals(config.get().messages().get("zone.bad-code"), replies.getLast());
    }

    @Test
    void typedShapesAndSettingsAreWrittenToTheSeasonFile() throws Exception {
        zones(CASTLE, frontier());
        at.put(ALEX, OUTSIDE);
        var commands = commands(new ZoneDrafts(platform));
        // The keep and farm shapes are read first so union and difference can be compared against
        // them.
        var keep = zones.editingZone("keep").orElseThrow().shape();
        var farm = zones.editingZone("farm").orElseThrow().shape();
        // With Alex at 30, 30, shapes without a typed centre use Alex's position, and each ~ takes
        // Alex's coordinate on that axis. The box's ~ becomes x 30 and the outside box's ~ becomes
        // z 30. Typed polygon corners are kept as given, without the 0.5 offset drawn corners get.
        Map<String, ZoneShape> typed = Map.of(
                "cylinder 10 --min-y 0 --max-y 100", new ZoneShape.Cylinder(30, 30, 10, OptionalInt.of(0), OptionalInt.of(100)),
                "box 0 0 0 ~ 9 9", ZoneShape.Box.between(0, 0, 0, 30, 9, 9),
                "outside circle 3000", new ZoneShape.OutsideCircle(30, 30, 3000),
                "outside box -500 -500 500 ~", ZoneShape.OutsideBox.between(-500, -500, 500, 30),
                "y-below -10", new ZoneShape.YBelow(-10),
                "polygon 0 0 10 0 0 10 --min-y 5", new ZoneShape.Polygon(List.of(new ZoneShape.Corner(0, 0),
                        new ZoneShape.Corner(10, 0), new ZoneShape.Corner(0, 10)), OptionalInt.of(5), OptionalInt.empty()),
                "union keep farm", new ZoneShape.Union(List.of(keep, farm)),
                "difference keep minus farm", new ZoneShape.Difference(List.of(keep), List.of(farm)));
        // Map.of gives no iteration order, so which shape becomes s0 is not fixed; the later check
        // on s0 reads its shape from the file.
        int n = 0;
        for (var entry : typed.entrySet()) {
            run(commands::add, "id", "s" + n, "shape", entry.getKey() + " --now");
            assertEquals(Optional.of(Zone.drawn("s" + n++, OW, entry.getValue())), zones.editingZone("s" + (n - 1)), entry.getKey());
        }
        // Adding s0 a second time is refused with zone.exists.
        run(commands::add, "id", "s0", "shape", "y-above 3 --now");
        assertEquals(config.get().messages().get("zone.exists", "id", "s0"), replies.getLast());

        // Each command below edits s0 or the homecoming, and the reloaded file then shows all of
        // them together.
        run(commands::mode, "id", "s0", "mode", "announce");
        run(commands::after, "id", "s0", "mode", "no-build");
        run(commands::until, "id", "s0", "condition", "dragon 15m");
        run(commands::group, "id", "s0", "group", "ring");
        run(commands::message, "id", "s0", "text", "Not yet");
        run(commands::until, "id", "homecoming", "condition", "players-in-end 2");
        run(commands::remove, "id", "s1");
        var file = loader.load().snapshot().orElseThrow().season(1).orElseThrow();
        assertEquals(new Zone("s0", OW, file.zones().get("s0").shape(), ZoneMode.ANNOUNCE,
                new UnlockCondition.DragonKilled(Duration.ofMinutes(15)), ZoneMode.NO_BUILD, List.of(), Optional.of("Not yet"),
                Optional.of("ring")), file.zones().get("s0"));
        assertEquals(new UnlockCondition.PlayersReachedEnd(2), file.homecoming());
        // s1 is gone from the file.
        assertEquals(Optional.empty(), Optional.ofNullable(file.zones().get("s1")));
        // The homecoming may not wait on homecoming, and the reply is its usage text.
        run(commands::until, "id", "homecoming", "condition", "homecoming");
        assertEquals(config.get().messages().get("zone.until-usage-homecoming"), replies.getLast());
    }

    @Test
    void unlockAndLockCommandsReadTheirOptions() throws Exception {
        zones(CASTLE, frontier());
        var commands = commands(new ZoneDrafts(platform));
        var messages = config.get().messages();
        // --countdown without a duration replies the usage text.
        run(commands::unlock, "target", "farm", "options", "--countdown");
        assertEquals(messages.get("zone.countdown.usage"), replies.getLast());
        run(commands::unlock, "target", "farm", "options", "--countdown 10m");
        // A ten-minute countdown on farm is listed and also saved to season.json with the season
        // state.
        assertEquals(Map.of("farm", Duration.ofMinutes(10)), zones.countdowns());
        assertEquals(seasons.state(), saved());
        run(commands::unlock, "target", "farm", "options", "--cancel");
        assertEquals(messages.get("zone.countdown.cancelled", "id", "farm"), replies.getLast());
        // Unlocking the group castle replies with mode off.
        run(commands::unlock, "target", "castle");
        assertEquals(messages.get("zone.unlocked", "id", "castle", "mode", "off"), replies.getLast());
        // Locking keep alone replies with mode block.
        run(commands::lock, "zone", "keep");
        assertEquals(messages.get("zone.locked", "id", "keep", "mode", "block"), replies.getLast());
        run(commands::lock, "zone", "moat");
        assertEquals(messages.get("zone.unknown", "id", "moat"), replies.getLast());
        // --now runs the homecoming at once, which also opens farm.
        run(commands::unlock, "target", "homecoming", "options", "--now");
        assertEquals(messages.get("homecoming.done"), replies.getLast());
        assertEquals(ZoneMode.OFF, zones.now("farm"));
    }
}
