/*
 * Exercises archiving a player's inventory and experience for a season and unarchiving it,
 * including recovery after a crash part way through. Each archiver() call builds a fresh Archiver
 * and Unarchiver over the same folder and journal, as after a restart, with proxy ports whose
 * player state lives in the live and xp fields. Crash points throw at an armed point, so a test
 * arms halt, lets the archive fail, disarms it and releases the hold. It then checks either
 * restart, which puts the player back, or journal retry, which finishes the archive.
 */
package com.syletia.seasons.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.guard.Immunity;
import com.syletia.seasons.core.hall.Hall;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Advancements;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.Inventories;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.Statistics;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.Operation;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest {

    private static final PlayerId ALEX = new PlayerId(new UUID(0, 1));
    private static final PlayerRef REF = new PlayerRef(ALEX, "Alex");

    @TempDir Path dir;
    /**
     * Mutated by the port's clear and restore calls, so assertions read the player's current
     * inventory from here; dirt sits in storage and a diamond in the ender chest.
     */
    private InventorySnapshot live = inventory(item("minecraft:dirt"), item("minecraft:diamond"));
    /**
     * setExperience overwrites this, letting the unarchive test check that the original 5, 0.5 and
     * 60 come back.
     */
    private Experience xp = new Experience(5, 0.5f, 60);
    /**
     * Runs writes on the calling thread, so every saved file exists once a join returns.
     */
    private final SerialWriter writer = new SerialWriter(Runnable::run);
    private ArchiveFiles archives;
    private VaultFiles vaults;
    private PlayerStore players;
    private final ArchiveHold hold = new ArchiveHold();
    private JournalRecovery recovery;
    private Unarchiver unarchiver;
    /** Where an armed crash halts the archive, as a restart would. */
    private Optional<CrashPoint> halt = Optional.empty();

    @BeforeEach
    void files() {
        archives = new ArchiveFiles(dir.resolve("archives"));
        vaults = new VaultFiles(dir.resolve("vaults"));
        players = new PlayerStore(dir.resolve("players"), writer);
    }

    private static NeutralItem item(String id) {
        // The count of 3 is why a forced unarchive over a stick reports three displaced items.
        return new NeutralItem(Nbt.writeCompressed(Map.of("id", id, "count", 3)));
    }

    /** One stack in storage, one in the ender chest. */
    private static InventorySnapshot inventory(NeutralItem carried, NeutralItem ender) {
        // Storage has 36 slots with the carried stack first, then come four empty slots, no
        // optional item and a 27-slot ender chest with the ender stack first; passing null leaves
        // a list all empty.
        return new InventorySnapshot(slots(carried, 36), slots(null, 4), Optional.empty(), slots(ender, 27));
    }

    private static List<Optional<NeutralItem>> slots(NeutralItem first, int size) {
        // nCopies is immutable, so it is copied into an ArrayList before slot 0 is set.
        var slots = new java.util.ArrayList<>(Collections.nCopies(size, Optional.<NeutralItem>empty()));
        if (first != null) slots.set(0, Optional.of(first));
        return slots;
    }

    /** A test-only port: Alex is online with {@link #live}; tasks run at once; nothing else. */
    private <T> T port(Class<T> type) {
        // Answers every port by method name; snapshot tells the inventory port from the
        // advancement port by the requested type, and any unlisted method returns false, zero, an
        // empty Optional, List or Map, or null, according to its return type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "runGlobal" -> { ((Runnable) args[0]).run(); yield null; }
                    case "find" -> Optional.of(REF);
                    case "online" -> List.of(REF);
                    case "snapshot" -> type == Inventories.class ? live : new AdvancementSnapshot(Map.of(), 4, 10);
                    // When the second argument is false, the first ender chest stack survives the
                    // clear, which is how the keep setting in the last test leaves the diamond
                    // behind.
                    case "clear" -> { live = inventory(null, (boolean) args[1] ? null : live.enderChest().get(0).orElse(null)); yield null; }
                    case "restore" -> { live = (InventorySnapshot) args[1]; yield null; }
                    case "experience" -> xp;
                    case "setExperience" -> { xp = (Experience) args[1]; yield null; }
                    case "position" -> Position.of("minecraft:overworld", 0, 64, 0);
                    case "general" -> Map.of("minecraft:play_time", 100L);
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0
                            : method.getReturnType() == Optional.class ? Optional.empty()
                            : method.getReturnType() == List.class ? List.of()
                            : method.getReturnType() == Map.class ? Map.of() : null;
                }));
    }

    /** A fresh archiver over the same files, as after a restart. */
    private Archiver archiver() throws Exception {
        // Read on every call, so a config.yml written by a test before archiver() takes effect.
        var config = new ConfigHolder(new ConfigLoader(dir, dir, Map.of()).load().snapshot().orElseThrow());
        Clock clock = Clock.fixed(Instant.parse("2025-06-01T12:00:00Z"), ZoneOffset.UTC);
        var platform = new Platform("test", new Capabilities(Set.of()), port(Players.class), port(Inventories.class),
                port(Advancements.class), null, null, null, null, null, port(Permissions.class), null,
                port(Scheduler.class), null, port(Statistics.class), null, null, null, null);
        // Reopening journal.log on each call lets a new archiver see entries a halted one left
        // open.
        var journal = Journal.open(dir.resolve("journal.log"), writer, clock);
        recovery = new JournalRecovery(journal, Runnable::run);
        var audit = new AuditLog(dir.resolve("audit"), writer, clock);
        CrashPoints crash = new CrashPoints() {
            @Override public boolean halted() { return halt.isPresent(); }
            // Throws only at the armed point, making the archive fail there as a crash would;
            // halted() reports whether any halt is armed.
            @Override public void reached(CrashPoint point, PlayerId player) {
                if (halt.equals(Optional.of(point))) throw new IllegalStateException("halted");
            }
        };
        var archiver = new Archiver(platform, config, clock, writer, journal, recovery, archives, vaults, players,
                Hall.none(), audit, new Announcer(platform.players(), platform.permissions(), null, config), hold,
                new Immunity(clock), crash);
        // Registering the archive handler is what lets recovery.retry finish an open archive
        // entry.
        recovery.register(Operation.ARCHIVE, archiver.recovery());
        // Kept in a field, so unarchive() always uses the one built by the latest archiver() call.
        unarchiver = new Unarchiver(platform, clock, writer, journal, archives, vaults, players, Hall.none(), audit, hold);
        return archiver;
    }

    private Unarchiver.Outcome unarchive(boolean force) {
        return unarchiver.unarchive(REF, 1, force, "console").join();
    }

    @Test
    void archiveThenUnarchiveRestoresAndOnlyForceDisplacesOwnItems() throws Exception {
        InventorySnapshot before = live;
        Archiver archiver = archiver();
        assertInstanceOf(Archiver.Outcome.Archived.class, archiver.archive(ALEX, 1, "console").join());
        // The default reset clears the ender chest too, while vault page 1 keeps its old contents.
        assertEquals(inventory(null, null), live);
        assertEquals(1, players.find(ALEX).orElseThrow().archivedThrough());
        assertEquals(Optional.of(before.enderChest()), vaults.page(ALEX, 1));
        assertEquals(new Archiver.Outcome.AlreadyArchived(), archiver.archive(ALEX, 1, "console").join());

        // Refilling storage and zeroing experience makes the unarchive without force refuse with
        // NotEmpty; forcing moves the three-item stick stack aside into a file and restores the
        // earlier inventory and experience.
        live = inventory(item("minecraft:stick"), null);
        xp = Experience.NONE;
        assertEquals(new Unarchiver.Outcome.NotEmpty(), unarchive(false));
        var restored = assertInstanceOf(Unarchiver.Outcome.Restored.class, unarchive(true));
        assertEquals(3, restored.displacedItems());
        assertTrue(restored.displacedFile().isPresent());
        assertEquals(before, live);
        assertEquals(new Experience(5, 0.5f, 60), xp);
        // Unarchiving rolls archivedThrough back to 0 and deletes the vault page, so a third try
        // finds NoArchive.
        assertEquals(0, players.find(ALEX).orElseThrow().archivedThrough());
        assertEquals(Optional.empty(), vaults.page(ALEX, 1));
        assertEquals(new Unarchiver.Outcome.NoArchive(), unarchive(false));
    }

    @Test
    void reprocessFinishesAnInterruptedArchiveOrRestartPutsItBack() throws Exception {
        InventorySnapshot before = live;
        // Halting once the vault is sealed leaves an open journal entry; restart then undoes it,
        // returning season 1 as put back, closing the entry and leaving no archive file.
        halt = Optional.of(CrashPoint.VAULT_SEALED);
        assertInstanceOf(Archiver.Outcome.Failed.class, archiver().archive(ALEX, 1, "console").join());
        halt = Optional.empty();
        hold.release(ALEX);
        Archiver archiver = archiver();
        assertEquals(Optional.of(List.of(1)), archiver.restart(ALEX).join());
        assertEquals(List.of(), recovery.open(ALEX));
        assertEquals(before, live);
        assertEquals(Optional.empty(), archives.read(ALEX, 1));

        // The same halt again, but this time the fresh archiver leaves the entry to retry, which
        // returns 1 and leaves the inventory cleared and archivedThrough at 1, as a normal archive
        // would.
        halt = Optional.of(CrashPoint.VAULT_SEALED);
        archiver().archive(ALEX, 1, "console").join();
        halt = Optional.empty();
        hold.release(ALEX);
        archiver();
        assertEquals(1, recovery.retry(ALEX).join());
        assertEquals(inventory(null, null), live);
        assertEquals(1, players.find(ALEX).orElseThrow().archivedThrough());
    }

    @Test
    void restartUnderKeepLeavesAClearedArchiveToRecoveryThoughTheEnderChestStillHolds() throws Exception {
        // Under keep the clear leaves the ender chest, so the cleared inventory counts as empty.
        Files.writeString(dir.resolve("config.yml"), "resets:\n  enderChest: keep\n");
        halt = Optional.of(CrashPoint.RESET);
        assertInstanceOf(Archiver.Outcome.Failed.class, archiver().archive(ALEX, 1, "console").join());
        halt = Optional.empty();
        hold.release(ALEX);
        Archiver archiver = archiver();
        // Restart returns empty here and leaves the open entry to retry, which finishes it with
        // only the diamond kept in the ender chest and the archive file written.
        assertEquals(Optional.empty(), archiver.restart(ALEX).join());
        assertEquals(1, recovery.retry(ALEX).join());
        assertEquals(inventory(null, item("minecraft:diamond")), live);
        assertEquals(1, players.find(ALEX).orElseThrow().archivedThrough());
        assertTrue(archives.read(ALEX, 1).isPresent());
    }
}
