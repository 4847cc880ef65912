package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.hall.Hall;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Puts an archived season back on its owner.
 *
 *  <p>Snapshots the live inventory and refuses when restoring would displace
 *  the player's own items, unless {@code force} was given; displaced items
 *  are written to a file beside the archive. Then restores items, awards the
 *  archived advancements, sets the archived experience, and moves the
 *  archive aside under an {@code unarchived-} name instead of deleting it.
 *
 *  <p>Crash safety is the {@link com.syletia.seasons.core.store.RecoveryHandler}
 *  this class provides: journal {@code unarchive-started} carries the hash
 *  of the inventory that will be restored, so recovery confirms it, restores
 *  into an empty inventory, or refuses. */
public final class Unarchiver {
    public sealed interface Outcome permits Outcome.Restored, Outcome.Offline, Outcome.NoArchive, Outcome.NotEmpty,
            Outcome.Imported, Outcome.Busy, Outcome.Failed {
        record Restored(int displacedItems, Optional<Path> displacedFile) implements Outcome {}
        record Offline() implements Outcome {} // the player is not on the server
        record NoArchive() implements Outcome {}
        record NotEmpty() implements Outcome {} // the player's own items would be displaced
        record Imported() implements Outcome {}
        record Busy() implements Outcome {}
        record Failed(String reason) implements Outcome {}
    }

    private final Platform platform;
    private final Clock clock;
    private final SerialWriter writer;
    private final Journal journal;
    private final ArchiveFiles archives;
    private final VaultFiles vaults;
    private final PlayerStore store;
    private final Hall hall;
    private final AuditLog audit;
    private final ArchiveHold hold;
    private final Executor serverThread;

    public Unarchiver(Platform platform, Clock clock, SerialWriter writer, Journal journal, ArchiveFiles archives,
                      VaultFiles vaults, PlayerStore store, Hall hall, AuditLog audit, ArchiveHold hold) {
        this.platform = platform;
        this.clock = clock;
        this.writer = writer;
        this.journal = journal;
        this.archives = archives;
        this.vaults = vaults;
        this.store = store;
        this.hall = hall;
        this.audit = audit;
        this.hold = hold;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** {@code actor} is who asked for it; the audit log records it. */
    public CompletableFuture<Outcome> unarchive(PlayerRef player, int season, boolean force, String actor) {
        var id = player.id();
        if (!hold.hold(id)) return CompletableFuture.completedFuture(new Outcome.Busy());
        return held(player, season, force, actor).whenCompleteAsync((outcome, failure) -> hold.release(id), serverThread);
    }

    private CompletableFuture<Outcome> held(PlayerRef player, int season, boolean force, String actor) {
        var id = player.id();
        return writer.submit(() -> read(id, season)).thenComposeAsync(stored -> {
            var read = stored.archive();
            if (read.isEmpty()) return done(new Outcome.NoArchive());
            if (platform.players().find(id).isEmpty()) return done(new Outcome.Offline());
            var archive = read.get();
            if (archive.imported().isPresent()) return done(new Outcome.Imported());

            var live = platform.inventories().snapshot(id);
            var plan = plan(archive, live, stored.vaultPage());
            if (!plan.displaced().isEmpty() && plan.displacedFromPlayer() && !force) return done(new Outcome.NotEmpty());

            var dataVersion = platform.inventories().dataVersion();
            var now = clock.instant();
            // Write the displaced file, append journal-start — then apply.
            // The order is the recovery contract.
            return writer.submit(() -> plan.displaced().isEmpty() ? Optional.<Path>empty()
                            : Optional.of(archives.writeBeside(
                                    displacedRecord(archive, live, plan, now),
                                    dataVersion, "displaced-" + now.toEpochMilli())))
                    .thenCompose(file -> journal.append(JournalKind.UNARCHIVE_STARTED, id, season, plan.restoredHash())
                            .thenApply(entry -> file))
                    .thenComposeAsync(file -> {
                        restore(id, archive, plan);
                        return complete(archive, now).thenApply(done -> file);
                    }, serverThread)
                    .handleAsync((file, failure) -> {
                        if (failure != null) {
                            var reason = Archiver.reason(failure);
                            audit.record(actor, "unarchive", player.name(), "failed", reason);
                            return new Outcome.Failed(reason);
                        }
                        audit.record(actor, "unarchive", player.name(), "ok",
                                "Season " + season + "; displaced " + plan.displacedCount() + " items"
                                        + file.map(f -> " into " + f.getFileName()).orElse(""));
                        return new Outcome.Restored(plan.displacedCount(), file);
                    }, serverThread);
        }, serverThread);
    }

    /** Resumes an interrupted unarchive, or refuses. The hash in the journal
     *  entry is the authority: restore the archive into an empty inventory,
     *  or confirm a live inventory that already matches it — anything else
     *  fails. */
    public com.syletia.seasons.core.store.RecoveryHandler recovery() {
        return this::recover;
    }

    private CompletableFuture<com.syletia.seasons.core.store.RecoveryOutcome> recover(
            com.syletia.seasons.core.store.OpenOperation operation) {
        if (operation.player().isEmpty()) {
            return CompletableFuture.completedFuture(com.syletia.seasons.core.store.RecoveryOutcome.failed(
                    "the journal names no player"));
        }
        var id = operation.player().get();
        var season = operation.season();
        if (platform.players().find(id).isEmpty()) {
            // The live inventory can only be checked while the player is online.
            return CompletableFuture.completedFuture(
                    com.syletia.seasons.core.store.RecoveryOutcome.waitForPlayer());
        }
        var expected = operation.steps().getFirst().payloadHash();
        return writer.submit(() -> read(id, season)).thenComposeAsync(stored -> {
            var read = stored.archive();
            if (read.isEmpty()) {
                // The archive was already moved aside: only the record and
                // the journal-done entry may be missing.
                return finishRecord(id, season).thenApply(done ->
                        com.syletia.seasons.core.store.RecoveryOutcome.finished());
            }
            if (platform.players().find(id).isEmpty()) {
                return CompletableFuture.completedFuture(
                        com.syletia.seasons.core.store.RecoveryOutcome.waitForPlayer());
            }
            var archive = read.get();
            var live = platform.inventories().snapshot(id);
            var includeEnder = archive.clearsEnderChest();
            if (!ArchiveHash.of(live, includeEnder).equals(expected)) {
                if (!ArchiveHash.isEmpty(live, includeEnder)) {
                    // Neither restored nor empty: refuse rather than guess.
                    return CompletableFuture.completedFuture(
                            com.syletia.seasons.core.store.RecoveryOutcome.failed(
                                    "the live inventory is neither restored nor empty"));
                }
                restore(id, archive, plan(archive, live, stored.vaultPage()));
            }
            return complete(archive, clock.instant()).thenApply(done ->
                    com.syletia.seasons.core.store.RecoveryOutcome.finished());
        }, serverThread);
    }

    private void restore(PlayerId id, ArchiveRecord archive, Plan plan) {
        platform.inventories().restore(id, plan.restored());
        platform.advancements().award(id, archive.advancements().awarded());
        platform.players().setExperience(id, archive.experience());
        platform.players().saveData(id);
    }

    /** Vault page removed and archive moved aside, record finished, hall
     *  display removed — in that order. */
    private CompletableFuture<Void> complete(ArchiveRecord archive, Instant at) {
        var id = archive.player();
        var season = archive.season();
        return writer.submit(() -> {
            vaults.remove(id, season); // the vault travels with its season
            archives.moveAside(id, season, "unarchived-" + at.toEpochMilli());
            return true;
        }).thenComposeAsync(moved -> finishRecord(id, season), serverThread)
                .thenRunAsync(() -> hall.displays().remove(id, season), serverThread);
    }

    private CompletableFuture<Void> finishRecord(PlayerId id, int season) {
        // A missing record is created fresh rather than failing.
        var record = store.find(id).orElse(PlayerRecord.create(id, ""));
        return store.putNow(record.withUnarchived(season))
                .thenCompose(saved -> journal.append(JournalKind.UNARCHIVE_DONE, id, season, "restored"))
                .thenApply(entry -> null);
    }

    // --- The vault page, read once and threaded through ---

    private record Stored(Optional<ArchiveRecord> archive, Optional<List<Optional<NeutralItem>>> vaultPage) {}

    private Stored read(PlayerId id, int season) throws java.io.IOException {
        return new Stored(archives.read(id, season), vaults.page(id, season));
    }

    // --- The plan: who gets what, and what gives ---

    private static Plan plan(ArchiveRecord archive, InventorySnapshot live,
                             Optional<List<Optional<NeutralItem>>> vaultPage) {
        var restoresEnder = archive.enderChestPolicy() != SeasonsConfig.EnderChestPolicy.KEEP;
        var ender = archive.enderChestPolicy() == SeasonsConfig.EnderChestPolicy.VAULT
                ? sized(vaultPage.orElse(List.of()), archive.inventory().enderChest().size())
                : archive.inventory().enderChest();
        var storage = new ArrayList<>(archive.inventory().storage());
        var leftover = new ArrayList<Optional<NeutralItem>>();
        // Overflow fills free storage slots first; what does not fit is
        // displaced.
        for (var item : archive.overflow()) {
            if (item.isEmpty()) continue;
            var slot = storage.indexOf(Optional.<NeutralItem>empty());
            if (slot >= 0) storage.set(slot, item);
            else leftover.add(item);
        }
        var restored = new InventorySnapshot(storage, archive.inventory().armour(),
                archive.inventory().offHand(), restoresEnder ? ender : live.enderChest());

        var displaced = new ArrayList<NeutralItem>();
        var fromPlayer = !ArchiveHash.isEmpty(live, restoresEnder);
        if (fromPlayer) {
            live.storage().forEach(item -> item.ifPresent(displaced::add));
            live.armour().forEach(item -> item.ifPresent(displaced::add));
            live.offHand().ifPresent(displaced::add);
            if (restoresEnder) live.enderChest().forEach(item -> item.ifPresent(displaced::add));
        }
        leftover.forEach(item -> item.ifPresent(displaced::add));
        return new Plan(restored, ArchiveHash.of(restored, restoresEnder), displaced, fromPlayer, leftover);
    }

    private record Plan(InventorySnapshot restored, String restoredHash,
                        List<NeutralItem> displaced, boolean displacedFromPlayer,
                        List<Optional<NeutralItem>> leftover) {
        int displacedCount() {
            return displaced.stream().mapToInt(Unarchiver::count).sum();
        }
    }

    /** The displaced sibling: what the live inventory gave up, plus the
     *  overflow that did not fit. */
    private ArchiveRecord displacedRecord(ArchiveRecord archive, InventorySnapshot live, Plan plan, Instant now) {
        var restoresEnder = archive.enderChestPolicy() != SeasonsConfig.EnderChestPolicy.KEEP;
        var fromPlayer = plan.displacedFromPlayer()
                ? new InventorySnapshot(live.storage(), live.armour(), live.offHand(),
                        restoresEnder ? live.enderChest() : List.of())
                : new InventorySnapshot(List.of(), List.of(), Optional.empty(), List.of());
        return new ArchiveRecord(
                archive.player(), archive.name(), archive.season(), now,
                fromPlayer, plan.leftover(), archive.enderChestPolicy(),
                new com.syletia.seasons.core.port.AdvancementSnapshot(java.util.Map.of(), 0, 0),
                com.syletia.seasons.core.port.Experience.NONE, java.util.Map.of(),
                Optional.empty(), platform.players().position(archive.player()), Optional.empty(),
                "displaced");
    }

    // --- Small pure helpers ---

    private static List<Optional<NeutralItem>> sized(List<Optional<NeutralItem>> slots, int size) {
        var out = new ArrayList<>(slots.subList(0, Math.min(size, slots.size())));
        while (out.size() < size) out.add(Optional.empty());
        return out;
    }

    /** An item stack's {@code count}, for the displaced summary. */
    static int count(NeutralItem item) {
        try {
            var count = Nbt.read(item.nbt()).get("count");
            return count instanceof Number n ? n.intValue() : 1;
        } catch (java.io.IOException e) {
            return 1;
        }
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }
}
