/*
 * Drives HallService end to end over a temporary folder. Each test builds a fresh service from a
 * written config.yml, one gallery of three cells, a player store and stub platform ports. It then
 * calls open, sweep, tick, undo or save, and reads back who owns which cell or what was written to
 * disk. The season state lives in this test's own field and is read and updated through the
 * functions passed to bind. The clock is fixed at T, so every play time is placed relative to that
 * instant.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.SeasonsConfig.CellAssignment;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.World;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HallServiceTest {

    private static final String OW = HallLayout.OVERWORLD;
    private static final Instant T = Instant.parse("2025-06-01T12:00:00Z");
    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerId BEA = new PlayerId(new UUID(0, 2));
    private static final PlayerId CY = new PlayerId(new UUID(0, 3));

    /**
     * Each test gets its own folder. It holds config.yml, the player files, hall.yml, links.yml,
     * backups and archives.
     */
    @TempDir Path dir;
    /**
     * The current season, which the service reads and rewrites through the functions given to
     * bind.
     */
    private SeasonState now;
    private PlayerStore players;
    /**
     * Backs the stub Players port. A test adds a player here to make them online.
     */
    private final List<PlayerRef> online = new ArrayList<>();

    /** Season 1's hall over a config.yml of {@code settings}: cells a, b and c, in gallery order, lie 30, 10 and 20 blocks from the hub. */
    private HallService hall(String settings, CellAssignment mode) throws Exception {
        Files.writeString(dir.resolve("config.yml"), settings);
        // The gallery's own settings choose the cell assignment mode. The other four fields stay
        // empty.
        Gallery gallery = Gallery.create("g", 1, OW).withSettings(new Gallery.Settings(Optional.of(mode),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()))
                .withCell(cell("a", 30)).withCell(cell("b", 10)).withCell(cell("c", 20));
        // The config is loaded from the folder and then given the hub and the gallery in code.
        var config = new ConfigHolder(new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow()
                .withHall(HallLayout.NONE.withHub(Bounds.between(OW, -2, 60, -2, 2, 64, 2))).withGallery(gallery));
        // Runnable::run carries out each write on the calling thread, so its effects are in place
        // before the next line runs.
        var writer = new SerialWriter(Runnable::run);
        players = new PlayerStore(dir.resolve("players"), writer);
        now = SeasonState.start(1, Stage.OPEN, Optional.empty());
        var platform = new Platform("test", new Capabilities(Set.of()), port(Players.class), null, null, port(World.class),
                null, null, null, null, port(Permissions.class), null, port(Scheduler.class), null, null, null, null, null, null);
        // A seeded Random makes any random dealing come out the same on every run.
        var hall = new HallService(platform, config, id -> dir.resolve(id + ".yml"), dir.resolve("backups"), writer,
                Clock.fixed(T, ZoneOffset.UTC), players, new ArchiveFiles(dir.resolve("archives")), null, null, new Random(1));
        // The supplier hands out the current field. The updater applies the service's change to
        // the decorating part and stores the new state back into the field, so later reads see it.
        hall.bind(() -> Optional.of(now), change -> now = now.withDecorating(change.apply(now.decorating())));
        return hall;
    }

    private static Cell cell(String id, int x) {
        // Each cell is a 3 by 4 by 3 box that starts at the given x. Its figure anchor sits on the
        // floor at the centre of the box.
        return Cell.create(id).withBounds(Bounds.between(OW, x, 60, 0, x + 2, 63, 2))
                .withAnchor(Anchor.of(AnchorType.FIGURE, Position.of(OW, x + 1, 60, 1)));
    }

    /** A test-only port: the online players, far from the hall in Survival; tasks run at once; nothing else. */
    private <T> T port(Class<T> type) {
        // The proxy answers by method name alone, so any port method with a listed name gets that
        // reply. Every other method returns false, an empty Optional or null, depending on its
        // return type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    // Scheduled global work runs at once, inside the call that scheduled it.
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    case "online" -> online;
                    case "find" -> online.stream().filter(p -> p.id().equals(args[0])).findFirst();
                    // Every player stands at 1000 64 1000, far from the hub near the origin.
                    case "position" -> Position.of(OW, 1000, 64, 1000);
                    case "gameMode" -> GameMode.SURVIVAL;
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                }));
    }

    /** {@code name} first played season 1 {@code minutes} after T, two hours in all. */
    private void played(PlayerId id, String name, long minutes) {
        // minutes may be negative, which places the first play before T.
        players.put(PlayerRecord.create(id, name).withPlay(1, T.plusSeconds(minutes * 60), Duration.ofHours(2)));
    }

    private Map<PlayerId, String> owners(HallService hall) {
        // Collectors.toMap throws on a duplicate key, so a player who holds two cells in season 1
        // fails the test here.
        return hall.gallery("g").orElseThrow().cells().stream().filter(c -> c.owner(1).isPresent())
                .collect(Collectors.toMap(c -> c.owner(1).get(), Cell::id));
    }

    @Test
    void openingDealsByEachAssignment() throws Exception {
        // A fresh service and player store are built for each mode, over the same folder.
        for (CellAssignment mode : CellAssignment.values()) {
            HallService hall = hall("", mode);
            // The stub ranking puts Bea ahead of Alex, whatever season or measure is asked for.
            hall.bindRanking((season, by) -> CompletableFuture.completedFuture(List.of(BEA, ALEX)));
            // Both players first played an hour before T, the moment the hall opens.
            played(ALEX, "Alex", -60);
            played(BEA, "Bea", -60);
            HallService.OpenResult opened = hall.open();
            Map<PlayerId, String> owners = owners(hall);
            switch (mode) {
                // The best ranked gets the cell nearest the hub.
                case RANKED -> {
                    // Ordered by distance from the hub, the cells are b at 10, c at 20 and a at
                    // 30. Bea, ranked first, gets b and Alex gets c, and the result names
                    // play-time as the ranking used.
                    assertEquals(new HallService.OpenResult.Ranking("play-time"), opened);
                    assertEquals(Map.of(BEA, "b", ALEX, "c"), owners);
                }
                // Ordered dealing follows the gallery order a, b, c, so the two players take a and
                // b.
                case ORDERED -> assertEquals(Map.of(ALEX, "a", BEA, "b"), owners);
                // Random dealing is only checked to give each player some cell.
                case RANDOM -> assertEquals(Set.of(ALEX, BEA), owners.keySet());
                // Opening deals nobody a cell in these two modes.
                case CLAIM, MANUAL -> assertEquals(Map.of(), owners);
            }
        }
    }

    @Test
    void latePlayersWaitForTheFinalDealOrGetACellAtLogin() throws Exception {
        // With these settings, a player who arrives late is held for the final deal instead of
        // getting a cell at once.
        HallService hall = hall("decorating:\n  lateCells: final\n  finalStarts: before-end\n", CellAssignment.ORDERED);
        now = now.withPlannedEnd(Optional.of(T.plusSeconds(3600).atZone(ZoneOffset.UTC)), T);
        played(ALEX, "Alex", -60);
        hall.open();
        // Cy first plays a minute after the opening at T, which makes Cy late.
        played(CY, "Cy", 1);
        online.add(new PlayerRef(CY, "Cy"));
        // sweep finds Cy online, but with these settings it only queues Cy for the final deal.
        hall.sweep();
        assertTrue(hall.freePlay(now));
        assertEquals(List.of(CY), hall.waitingForFinal(1).stream().map(PlayerRecord::id).toList());
        // Final decorating starts a day before the planned end, which is past: the late player is dealt.
        hall.tick();
        assertEquals(Map.of(ALEX, "a", CY, "b"), owners(hall));
        // The final deal already ran inside tick, so starting it by hand is refused.
        assertEquals(new HallService.FinalResult.Refused("decorate.final-already"), hall.startFinal());

        // The default settings deal late players a cell straight away, and bindLateCell reports
        // each player dealt that way.
        hall = hall("", CellAssignment.ORDERED);
        List<PlayerId> late = new ArrayList<>();
        hall.bindLateCell((player, ref) -> late.add(player));
        played(ALEX, "Alex", -60);
        hall.open();
        played(CY, "Cy", 1);
        hall.sweep();
        assertEquals(List.of(CY), late);
        // Cy takes b, the next free cell in gallery order after Alex's a.
        assertEquals(Map.of(ALEX, "a", CY, "b"), owners(hall));
    }

    @Test
    void undoHandsLayoutMoveAndDisplayChangesToTheirOwnersOnce() throws Exception {
        HallService hall = hall("", CellAssignment.ORDERED);
        // A console source: it has no player, and its replies are dropped.
        CommandSource console = new CommandSource() {
            @Override public Optional<PlayerId> player() { return Optional.empty(); }
            @Override public void reply(Message message) { }
        };
        // Each claim records what undo will reverse for this source. Undo reports the claim and
        // uses it up, so a second undo finds nothing.
        hall.claimCellUndo(console, "g:a");
        assertEquals(new HallService.UndoResult.Cell("g:a"), hall.undo(console));
        assertEquals(new HallService.UndoResult.Nothing(), hall.undo(console));
        hall.claimCellUndo(console, "g:a");
        // After a cell claim and then a move claim, undo reports the latest one, the move.
        hall.claimMoveUndo(console, "g:b");
        assertEquals(new HallService.UndoResult.Move("g:b"), hall.undo(console));
        hall.claimDisplayUndo(console);
        assertEquals(new HallService.UndoResult.Displays(), hall.undo(console));
    }

    @Test
    void hallYmlKeepsFrozenLinksAndDisplayAreasAndLinksYmlTheRest() throws Exception {
        HallService hall = hall("", CellAssignment.ORDERED);
        Path hallYml = dir.resolve("hall.yml");
        hall.hallFile(hallYml);
        // One frozen link for each target kind, seven in all, so every kind is written and read
        // back.
        List<HallLayout.Target> kinds = List.of(new HallLayout.Target.Hall(), new HallLayout.Target.SeasonSpawn(2),
                new HallLayout.Target.At(new Position(OW, 5, 64, 5, 90f, 0f)), new HallLayout.Target.AtPoint("p"),
                new HallLayout.Target.ToLink("l1"), new HallLayout.Target.ToGallery("g"), new HallLayout.Target.Return());
        Map<String, HallLayout.Link> frozen = new LinkedHashMap<>();
        for (int i = 0; i < kinds.size(); i++) {
            frozen.put("f" + i, new HallLayout.Link("f" + i, Position.of(OW, i, 64, 0), Optional.of(kinds.get(i))));
        }
        // Frozen links and display areas are the parts expected to stay in hall.yml.
        HallLayout old = hall.layout().withFrozen(frozen).withDisplayArea("wall", Bounds.between(OW, 20, 60, 20, 25, 65, 25));
        // join waits for the write to finish before the file is read.
        hall.saveHall(old).join();
        // No links.yml yet, so the frozen links can still be upgraded into one.
        assertFalse(hall.linksFileExists());
        assertEquals(old, read(hallYml));

        // Copying the links into links.yml leaves hall.yml as it was, comments and all.
        String kept = "# by hand\n" + Files.readString(hallYml);
        Files.writeString(hallYml, kept);
        // The upgraded layout adds a live link, a point with an area, and an upgrade record.
        HallLayout upgraded = old.withLink(HallLayout.Link.of("l1", Optional.of(new HallLayout.Target.Hall()),
                        List.of(new HallLayout.Trigger.OnBlock(Position.of(OW, 1, 64, 0), HallLayout.BlockKind.USE)),
                        HallLayout.Access.EVERYONE))
                .withPoint(new HallLayout.Point("p", Position.of(OW, 5, 64, 5), Optional.of(Bounds.between(OW, 5, 64, 5, 8, 66, 9))))
                .withUpgrade(Optional.of(new HallLayout.Upgrade(T.toString(), false, Map.of("f0", "both"), "abc")));
        hall.saveHall(upgraded).join();
        // hall.yml still holds exactly the hand-edited text, comment line included.
        assertEquals(kept, Files.readString(hallYml));
        // Reading both files together still gives back the whole upgraded layout.
        assertEquals(upgraded, read(hallYml));
    }

    /** The hall as ConfigLoader reads it: hall.yml, then links.yml's links, points and upgrade over it. */
    private static HallLayout read(Path hallYml) throws Exception {
        HallLayout hall = HallFiles.read(YamlConfigurationLoader.builder().path(hallYml).build().load());
        Path links = hallYml.resolveSibling("links.yml");
        if (Files.notExists(links)) return hall;
        var contents = LinksFiles.read(YamlConfigurationLoader.builder().path(links).build().load(), hall.dimension());
        // The links.yml overlay replaces the links, points and upgrade as a whole. Everything else
        // comes from hall.yml alone.
        return hall.withLinks(contents.links()).withPoints(contents.points()).withUpgrade(contents.upgrade());
    }
}
