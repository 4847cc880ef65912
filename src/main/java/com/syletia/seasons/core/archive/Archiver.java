package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.guard.Immunity;
import com.syletia.seasons.core.hall.Hall;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.FurthestBlock;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ResetPlan;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.season.RolloverArchiver;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.Operation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Archives players into a finished season and clears them.
 *
 * <p>Each archive runs in steps: the archive file is written, {@code archive-started}
 * is journalled, the vault is sealed, {@code archive-clearing} is journalled, the
 * inventory is cleared and reset, and {@code archive-done} is journalled. An archive
 * interrupted in between is finished by {@link #recovery()} once the live inventory
 * has been checked against the archive's hash, or put back by {@link #restart}.
 */
public final class Archiver implements RolloverArchiver {

    private static final Logger LOG = SeasonsLog.get();

    /** The outcome of one archive request. */
    public sealed interface Outcome {
        record Archived(ArchiveRecord record) implements Outcome {}
        record AlreadyArchived() implements Outcome {}
        record Offline() implements Outcome {}
        /** Busy: the player is already held by another archive. */
        record Busy() implements Outcome {}
        record Failed(String reason) implements Outcome {}
    }

    /** What happens after the clear. */
    public enum Destination { CELL, STAY }

    private final Platform platform;
    private final Supplier<ConfigSnapshot> config;
    private final Clock clock;
    private final SerialWriter writer;
    private final Journal journal;
    private final ArchiveFiles archives;
    private final VaultFiles vaults;
    private final PlayerStore store;
    private final Hall hall;
    private final AuditLog audit;
    private final Announcer announcer;
    private final ArchiveHold hold;
    private final Immunity immunity;
    private final CrashPoints crash;
    private final JournalRecovery recovery;
    private final Executor serverThread;

    /** The current season state, for the honours recorded in each archive. */
    private Supplier<Optional<SeasonState>> seasonState = Optional::empty;

    /**
     * Players whose inventory has been cleared by the running attempt; a failure
     * after the clear must not put the archive back.
     */
    private final Set<PlayerId> cleared = ConcurrentHashMap.newKeySet();

    /** Called whenever an archive is left pending for a player. */
    private Consumer<PlayerId> pendingListener = id -> { };

    /** The pending count at which the admins are told an archive is stuck. */
    public static final int STUCK_AFTER = 6;
    private final Set<Integer> noCellNoticeSent = new HashSet<>();
    private BiConsumer<PlayerId, Integer> archived = (id, season) -> { };

    public Archiver(Platform platform, Supplier<ConfigSnapshot> config,
                    Clock clock, SerialWriter writer, Journal journal, JournalRecovery recovery,
                    ArchiveFiles archives,
                    VaultFiles vaults, PlayerStore store, Hall hall, AuditLog audit,
                    Announcer announcer, ArchiveHold hold, Immunity immunity, CrashPoints crash) {
        this.platform = platform;
        this.config = config;
        this.clock = clock;
        this.writer = writer;
        this.journal = journal;
        this.archives = archives;
        this.vaults = vaults;
        this.store = store;
        this.hall = hall;
        this.audit = audit;
        this.announcer = announcer;
        this.hold = hold;
        this.immunity = immunity;
        this.crash = crash;
        this.recovery = recovery;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** Lets each archive carry its season's first-finishers and award winners. */
    public void bind(Supplier<Optional<SeasonState>> state) {
        this.seasonState = state;
    }

    /** Registers a listener called after a player has been archived into a season. */
    public void onArchived(BiConsumer<PlayerId, Integer> listener) {
        this.archived = listener;
    }

    /** Locks the season's galleries. */
    @Override
    public CompletableFuture<Void> lockGalleries(int season) {
        return hall.galleries().lockAll(season);
    }

    /**
     * Archives one player into a season for the rollover, then renders their
     * displays and sends them to their cell.
     *
     * <p>The result holds the number of archived item stacks, or is empty when
     * nothing was archived.
     */
    @Override
    public CompletableFuture<OptionalInt> archive(PlayerId player, int season) {
        return archive(player, season, "Seasons").thenCompose(outcome -> {
            if (!(outcome instanceof Outcome.Archived(ArchiveRecord archived))) {
                return done(OptionalInt.empty());
            }
            return followUp(player, Destination.CELL).thenApply(moved -> {
                SeasonsLog.debug(DebugArea.ARCHIVE, "Archived {} into Season {}: {} item stacks",
                        archived.name(), season, stacks(archived));
                return OptionalInt.of(stacks(archived));
            });
        });
    }

    /**
     * Counts the occupied stacks of an archive: the overflow, the storage, the
     * armour and the off hand.
     */
    static int stacks(ArchiveRecord archived) {
        InventorySnapshot inventory = archived.inventory();
        int stacks = archived.overflow().stream().mapToInt(slot -> slot.isPresent() ? 1 : 0).sum();
        stacks += inventory.storage().stream().mapToInt(slot -> slot.isPresent() ? 1 : 0).sum();
        stacks += inventory.armour().stream().mapToInt(slot -> slot.isPresent() ? 1 : 0).sum();
        return stacks + (inventory.offHand().isPresent() ? 1 : 0);
    }

    /**
     * Archives one player. A player already archived through the season is
     * answered without a second clear; a failed attempt is left pending.
     */
    public CompletableFuture<Outcome> archive(PlayerId player, int season, String actor) {
        Optional<PlayerRef> online = platform.players().find(player);
        if (online.isEmpty()) {
            return done(new Outcome.Offline());
        }
        PlayerRecord record = store.getOrCreate(player, online.get().name());
        if (record.archivedThrough() >= season) {
            settled(player);
            return done(new Outcome.AlreadyArchived());
        }
        if (!recovery.open(player).isEmpty()) {
            // An open journal entry is recovered first; the answer comes from the record.
            return recovery.retry(player).thenApplyAsync(finished -> {
                Outcome outcome = archivedOutcome(player, season);
                if (outcome instanceof Outcome.Failed) {
                    pend(player, season, online.get().name());
                } else {
                    settled(player);
                }
                return outcome;
            }, serverThread);
        }
        String name = online.get().name();
        if (!hold.hold(player)) {
            // Another archive holds this player; only the first refusal is reported.
            if (!hold.isPending(player)) {
                announcer.admins("seasons.admin.season", "archive.busy-pending",
                        "name", name, "season", Integer.toString(season));
                audit.record("Seasons", "archive", name, "busy", "held until they are free");
            }
            pend(player, season, name);
            return done(new Outcome.Busy());
        }
        boolean first = !hold.isPending(player);
        Capture capture;
        try {
            capture = capture(online.get(), record, season);
        } catch (RuntimeException e) { // a broken capture leaves the inventory as it was
            hold.release(player);
            Outcome failed = failed(name, season, "couldn't copy their inventory: " + e, e, first);
            pend(player, season, name);
            return done(failed);
        }
        ArchiveRecord archive = capture.record();

        // Write and seal on the writer, then clear on the server thread.
        // AtomicBoolean: the journal step may run off this thread.
        AtomicBoolean started = new AtomicBoolean();
        return writer.submit(() -> {
            archives.write(archive, capture.dataVersion());
            crash.reached(CrashPoint.FILE_WRITTEN, player);
            return true;
        }).thenCompose(written -> journal.append(
                JournalKind.ARCHIVE_STARTED, player, season, archive.contentHash()))
          .thenCompose(entry -> {
            started.set(true);
            crash.reached(CrashPoint.ARCHIVE_STARTED, player);
            return sealVault(archive, capture.dataVersion());
          }).thenComposeAsync(sealed -> finish(archive, false, false), serverThread)
          .handle((outcome, failure) -> new Attempt(outcome, failure))
          // A failure after the archive started is put back, unless the inventory
          // was already cleared or a crash point halted the run.
          .thenCompose(attempt -> attempt.failure() == null
                  || crash.halted() || !started.get() || cleared.remove(player)
              ? done(attempt)
              : abort(archive).thenApply(back -> attempt))
          .thenApplyAsync(attempt -> {
            cleared.remove(player);
            hold.release(player);
            if (attempt.failure() != null) {
                Throwable failure = attempt.failure();
                Outcome failed = failed(name, season, reason(failure), failure, first);
                if (!crash.halted()) {
                    pend(player, season, name);
                }
                return failed;
            }
            settled(player);
            audit.record(actor, "archive", name, "ok", summary(archive));
            platform.players().sendMessage(player, config.get().messages().get(
                    "archive.done", "season", Integer.toString(season)));
            return attempt.outcome();
          }, serverThread);
    }

    /** How {@link #archive} ended: an outcome, or the reason it did not. */
    private record Attempt(@Nullable Outcome outcome, @Nullable Throwable failure) {}

    /** Registers a listener called whenever an archive is left pending. */
    public void onPending(Consumer<PlayerId> listener) {
        this.pendingListener = listener;
    }

    /**
     * Marks {@code player}'s archive as pending, tells the player the first time,
     * and tells the admins once it has been pending {@link #STUCK_AFTER} times.
     */
    private void pend(PlayerId player, int season, String name) {
        if (platform.players().find(player).isEmpty()) {
            // Gone: nothing stays pending for an offline player.
            hold.clearPending(player);
            return;
        }
        boolean first = !hold.isPending(player);
        int tries = hold.markPending(player);
        if (first) {
            platform.players().sendMessage(player, config.get().messages().get("archive.held"));
        }
        if (tries == STUCK_AFTER) {
            announcer.admins("seasons.admin.season", "archive.stuck",
                    "name", name, "season", Integer.toString(season), "count", Integer.toString(tries));
        }
        pendingListener.accept(player);
    }

    /** Takes a player off the pending set. */
    private void settled(PlayerId player) {
        hold.clearPending(player);
    }

    /**
     * Puts back an archive whose inventory was not cleared: the vault page is
     * removed, {@code archive-aborted} is journalled and the archive file is moved
     * aside. Never completes exceptionally; a failure is logged.
     */
    private CompletableFuture<Void> abort(ArchiveRecord archive) {
        PlayerId player = archive.player();
        int season = archive.season();
        return writer.submit(() -> vaults.remove(player, season))
                .thenCompose(removed -> journal.append(
                        JournalKind.ARCHIVE_ABORTED, player, season, archive.contentHash()))
                .thenCompose(entry -> writer.submit(() -> {
                    if (archives.exists(player, season)) {
                        archives.moveAside(player, season, "aborted-" + clock.millis());
                    }
                    return true;
                }))
                .<Void>thenApply(moved -> {
                    audit.record("Seasons", "archive", archive.name(), "put back",
                            "Season " + season + ": vault page removed, archive moved aside, nothing cleared");
                    return null;
                })
                .exceptionally(failure -> {
                    LOG.error("Can't put back {}'s Season {} archive; recovery will look at it",
                            archive.name(), season, failure);
                    return null;
                });
    }

    /**
     * Puts back the open archives of an online player whose inventory is not empty.
     *
     * <p>Returns empty when the inventory is empty, leaving the open archives to
     * recovery; otherwise the seasons that were put back, which is an empty list
     * when nothing is open or the player is offline.
     */
    public CompletableFuture<Optional<List<Integer>>> restart(PlayerId player) {
        List<OpenOperation> open = recovery.open(player).stream()
                .filter(op -> op.operation() == Operation.ARCHIVE).toList();
        if (open.isEmpty() || platform.players().find(player).isEmpty()) {
            return CompletableFuture.completedFuture(Optional.of(List.of()));
        }
        if (ArchiveHash.isEmpty(platform.inventories().snapshot(player),
                config.get().config().resets().enderChest() != SeasonsConfig.EnderChestPolicy.KEEP)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        List<Integer> seasons = new ArrayList<>();
        for (OpenOperation operation : open) {
            int season = operation.season();
            seasons.add(season);
            chain = chain.thenCompose(done -> writer.submit(() -> archives.read(player, season)))
                    .thenCompose(read -> read.isPresent()
                            ? abort(read.get())
                            // No archive file: only the vault page and the journal remain.
                            : writer.submit(() -> vaults.remove(player, season))
                                    .thenCompose(removed -> journal.append(
                                            JournalKind.ARCHIVE_ABORTED, player, season, "missing"))
                                    .thenApply(entry -> null));
        }
        return chain.thenApply(done -> Optional.of(List.copyOf(seasons)));
    }

    /**
     * Renders the player's pending displays, then sends them to their cell when
     * the destination is {@link Destination#CELL}. A failed render doesn't fail
     * the returned future.
     */
    public CompletableFuture<Void> followUp(PlayerId player, Destination destination) {
        Optional<PlayerRecord> found = store.find(player);
        if (found.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        PlayerRecord record = found.get();
        CompletableFuture<Void> displays = CompletableFuture.completedFuture(null);
        for (int season : record.pendingDisplays()) {
            displays = displays
                    .thenCompose(done -> hall.displays().render(player, season))
                    .thenRunAsync(() -> store.find(player)
                            .ifPresent(r -> store.put(r.withDisplaysRendered(season))),
                            serverThread);
        }
        return displays
                .exceptionally(e -> {
                    LOG.warn("Displays for {} weren't drawn; they "
                            + "are retried at their next login", player, e);
                    return null;
                })
                .thenComposeAsync(done -> destination == Destination.CELL
                        ? sendToCell(player) : CompletableFuture.<Void>completedFuture(null),
                        serverThread);
    }

    /** The handler that recovers open archives. */
    public RecoveryHandler recovery() {
        return this::recover;
    }

    public Set<PlayerId> busy() {
        return hold.held();
    }

    // ---- internals ----

    /**
     * Sends one player to their cell for their pending destination season. When
     * the season has no cells the admins are told once and the destination is
     * dropped.
     */
    private CompletableFuture<Void> sendToCell(PlayerId player) {
        Optional<PlayerRecord> found = store.find(player);
        if (found.isEmpty() || found.get().pendingDestination().isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        int season = found.get().pendingDestination().getAsInt();
        Optional<Position> cell = hall.cells().cell(player, season);
        if (cell.isEmpty()) {
            if (noCellNoticeSent.add(season)) {
                announcer.admins("seasons.admin.season", "archive.no-cells",
                        "season", Integer.toString(season));
            }
            store.find(player).ifPresent(r -> store.put(r.withDestinationReached()));
            return CompletableFuture.completedFuture(null);
        }
        return platform.players().teleportSafely(player, cell.get()).thenAcceptAsync(moved -> {
            if (moved) {
                immunity.grant(player, config.get().config().hof().arrivalImmunity());
                store.find(player).ifPresent(r -> store.put(r.withDestinationReached()));
            }
        }, serverThread);
    }

    /** Journal recovery for an archive that was left open. */
    private CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        Optional<PlayerId> who = operation.player();
        if (who.isEmpty()) {
            return CompletableFuture.completedFuture(
                    RecoveryOutcome.failed("the journal names no player"));
        }
        PlayerId player = who.get();
        int season = operation.season();
        if (platform.players().find(player).isEmpty()) {
            // Verification needs the live inventory.
            return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
        }
        JournalKind last = operation.lastStep().kind();
        return writer.submit(() -> archives.read(player, season)).thenComposeAsync(read -> {
            if (read.isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryOutcome.failed(
                        "the archive file for Season " + season + " is missing"));
            }
            ArchiveRecord archive = read.get();
            if (platform.players().find(player).isEmpty()) {
                // They left while the archive file was read.
                return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
            }
            // Verify before touching anything: the live inventory must match the
            // archive, or be empty after a clear that was journalled as begun.
            InventorySnapshot live = platform.inventories().snapshot(player);
            boolean matches = ArchiveHash.of(live, archive.clearsEnderChest())
                    .equals(archive.contentHash());
            boolean empty = ArchiveHash.isEmpty(live, archive.clearsEnderChest());
            boolean clearing = operation.steps().stream()
                    .anyMatch(step -> step.kind() == JournalKind.ARCHIVE_CLEARING);
            if (!matches && !(empty && clearing)) {
                announcer.admins("seasons.admin.season",
                        empty ? "archive.recovery-uncleared" : "archive.recovery-mismatch",
                        "name", archive.name(), "season", Integer.toString(season));
                return CompletableFuture.completedFuture(RecoveryOutcome.failed(empty
                        ? "the live inventory is empty, but Seasons never cleared it"
                        : "the live inventory neither matches the archive nor is empty"));
            }
            if (!hold.hold(player)) {
                return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer()); // busy
            }
            int dataVersion = platform.inventories().dataVersion();
            CompletableFuture<Void> sealed = matches
                    ? sealVault(archive, dataVersion)
                    : CompletableFuture.completedFuture(null); // already cleared, so already sealed
            return sealed.thenComposeAsync(done -> finish(archive, true, clearing),
                    serverThread)
                    .handleAsync((outcome, failure) -> {
                        cleared.remove(player);
                        hold.release(player);
                        if (failure != null) {
                            return RecoveryOutcome.failed(reason(failure));
                        }
                        audit.record("Seasons", "recovery", archive.name(), "ok",
                                "finished archiving into Season " + season + " after " + last);
                        return RecoveryOutcome.finished();
                },
                            serverThread);
        }, serverThread);
    }

    /**
     * Writes the vault page when the ender chest goes to the vault, then
     * journals {@code vault-sealed}.
     */
    private CompletableFuture<Void> sealVault(ArchiveRecord archive, int dataVersion) {
        PlayerId player = archive.player();
        return writer.submit(() -> {
            if (archive.enderChestPolicy() == SeasonsConfig.EnderChestPolicy.VAULT) {
                vaults.seal(player, archive.season(), archive.inventory().enderChest(),
                        archive.contentHash(), archive.created(), dataVersion);
            }
            return true;
        }).thenCompose(written -> journal.append(
                JournalKind.VAULT_SEALED, player, archive.season(), archive.contentHash()))
          .thenAccept(entry -> crash.reached(CrashPoint.VAULT_SEALED, player));
    }

    /**
     * Journals {@code archive-clearing} and clears the player. The live inventory
     * is checked against the archive before the journal entry and again on the
     * server thread right before the clear.
     */
    private CompletableFuture<Outcome> finish(ArchiveRecord archive, boolean recovering,
                                              boolean allowEmpty) {
        PlayerId player = archive.player();
        check(archive, recovering, allowEmpty);
        return journal.append(JournalKind.ARCHIVE_CLEARING, player, archive.season(),
                        archive.contentHash())
                .thenComposeAsync(entry -> {
                    check(archive, recovering, allowEmpty);
                    return clear(archive);
                }, serverThread);
    }

    private void check(ArchiveRecord archive, boolean recovering, boolean allowEmpty) {
        PlayerId player = archive.player();
        if (platform.players().find(player).isEmpty()) {
            throw new IllegalStateException(archive.name()
                    + " left before their inventory was cleared");
        }
        InventorySnapshot live = platform.inventories().snapshot(player);
        boolean matches = ArchiveHash.of(live, archive.clearsEnderChest())
                .equals(archive.contentHash());
        if (!matches && (!allowEmpty || !ArchiveHash.isEmpty(live, archive.clearsEnderChest()))) {
            throw new IllegalStateException(archive.name()
                    + "'s inventory changed after it was copied, so it wasn't cleared");
        }
        if (!recovering && !looseMatches(player, archive)) {
            throw new IllegalStateException(archive.name()
                    + "'s cursor or crafting grid changed after it was copied, so it wasn't cleared");
        }
    }

    /**
     * Clears and resets the player on the server thread, records them as archived
     * and journals {@code archive-done}.
     */
    private CompletableFuture<Outcome> clear(ArchiveRecord archive) {
        PlayerId player = archive.player();
        cleared.add(player); // from here on a failure must not put the archive back
        clearAndReset(player, archive.clearsEnderChest());
        // Items that are still there after the clear are added to the record's
        // overflow, and the inventory is cleared again.
        List<NeutralItem> late = late(player);
        if (!late.isEmpty()) {
            platform.inventories().clear(player, false);
        }
        platform.players().saveData(player);
        crash.reached(CrashPoint.RESET, player);
        PlayerRecord record = store.getOrCreate(player, archive.name())
                .withArchived(archive.season());
        return (late.isEmpty()
                ? CompletableFuture.completedFuture(archive)
                : writer.submit(() -> {
                    ArchiveRecord with = archive.withMoreOverflow(late);
                    archives.rewrite(with);
                    audit.record("Seasons", "late-items", archive.name(), "archived",
                            late.size() + " stack(s) appeared after the clear"
                                    + " and went into the record");
                    return with;
                })).thenCompose(stored -> store.putNow(record)
                .thenCompose(saved -> journal.append(JournalKind.ARCHIVE_DONE, player,
                        archive.season(), archive.contentHash()))
                .thenApply(entry -> {
                    crash.reached(CrashPoint.ARCHIVE_DONE, player);
                    return (Outcome) new Outcome.Archived(stored);
                })).thenApplyAsync(outcome -> {
                    try {
                        archived.accept(player, archive.season());
                    } catch (RuntimeException e) {
                        // The archive is already done; a failing listener doesn't undo it.
                        LOG.error("After archiving {} into Season {}", player, archive.season(), e);
                    }
                    return outcome;
                }, serverThread);
    }

    /**
     * Everything the player still holds after the clear: storage, armour, off
     * hand, cursor and crafting grid.
     */
    private List<NeutralItem> late(PlayerId player) {
        InventorySnapshot after = platform.inventories().snapshot(player);
        List<NeutralItem> late = new ArrayList<>();
        after.storage().forEach(item -> item.ifPresent(late::add));
        after.armour().forEach(item -> item.ifPresent(late::add));
        after.offHand().ifPresent(late::add);
        late.addAll(platform.inventories().loose(player));
        return late;
    }

    /** Whether the cursor and crafting grid still hold what was archived as overflow. */
    private boolean looseMatches(PlayerId player, ArchiveRecord archive) {
        List<Optional<NeutralItem>> loose = platform.inventories().loose(player)
                .stream().map(Optional::of).toList();
        return ArchiveHash.ofLoose(loose).equals(ArchiveHash.ofLoose(archive.overflow()));
    }

    private void clearAndReset(PlayerId player, boolean enderChest) {
        SeasonsConfig.Resets resets = config.get().config().resets();
        platform.inventories().clear(player, enderChest);
        platform.players().reset(player, new ResetPlan(
                resets.xp() == SeasonsConfig.ResetMode.RESET,
                resets.effects() == SeasonsConfig.ClearMode.CLEAR,
                resets.respawnPoint() == SeasonsConfig.ClearMode.CLEAR,
                resets.credits() == SeasonsConfig.ResetMode.RESET));
        if (resets.advancements() == SeasonsConfig.AdvancementPolicy.ARCHIVE_AND_RESET) {
            platform.advancements().revokeAll(player, resets.recipes() == SeasonsConfig.KeepMode.RESET);
        }
        if (resets.recipes() == SeasonsConfig.KeepMode.RESET) {
            platform.advancements().forgetRecipes(player);
        }
    }

    /**
     * Settles the loose items and snapshots one player into an archive record,
     * with the season's statistics measured from the player's baseline.
     */
    private Capture capture(PlayerRef player, PlayerRecord record, int season) {
        PlayerId id = player.id();
        SeasonsConfig.Resets resets = config.get().config().resets();

        List<NeutralItem> overflow = platform.inventories().settle(id);
        platform.players().saveData(id);
        InventorySnapshot inventory = platform.inventories().snapshot(id);
        boolean recipesReset = resets.recipes() == SeasonsConfig.KeepMode.RESET;
        AdvancementSnapshot advancements = platform.advancements().snapshot(id, recipesReset);

        Map<String, Long> end = new java.util.HashMap<>(platform.statistics().general(id));
        end.putAll(platform.statistics().counts(id));
        Map<String, Long> baseline = record.baseline(season).orElse(Map.of());
        Map<String, Long> difference = new java.util.HashMap<>();
        end.forEach((stat, value) -> difference.put(stat, value - baseline.getOrDefault(stat, 0L)));

        FurthestBlock furthest = record.furthest(season);
        SeasonsConfig.EnderChestPolicy policy = resets.enderChest();
        ArchiveRecord archive = new ArchiveRecord(id, player.name(), season, clock.instant(),
                inventory, overflow.stream().map(Optional::<NeutralItem>of).toList(), policy,
                advancements, platform.players().experience(id), difference,
                furthest.equals(FurthestBlock.NONE) ? Optional.empty() : Optional.of(furthest),
                platform.players().position(id), platform.players().skin(id),
                ArchiveHash.of(inventory, policy != SeasonsConfig.EnderChestPolicy.KEEP));
        return new Capture(archive.withHonours(honours(id, season)), platform.inventories().dataVersion());
    }

    /**
     * A captured archive together with the data version the inventory was read
     * under, which the archive file and the vault page are written with.
     */
    private record Capture(ArchiveRecord record, int dataVersion) {}

    /** The player's firsts and awards in the season being archived. */
    private ArchiveRecord.Honours honours(PlayerId player, int season) {
        Optional<SeasonState> state = seasonState.get();
        List<SeasonFirst> firsts = state.map(s -> s.firsts(season)).orElse(List.of());
        List<String> awards = state.flatMap(s -> s.awards(season))
                .map(a -> a.wonBy(player)).orElse(List.of()).stream()
                .map(SeasonAwards.Award::id).toList();
        return new ArchiveRecord.Honours(
                firsts.stream().filter(first -> first.player().equals(player)).toList(),
                awards);
    }

    /** After a recovery retry: already archived if the record says so, otherwise failed. */
    private Outcome archivedOutcome(PlayerId player, int season) {
        return store.find(player).filter(r -> r.archivedThrough() >= season).isPresent()
                ? new Outcome.AlreadyArchived()
                : new Outcome.Failed("an earlier archive is still waiting for recovery");
    }

    private Outcome failed(String name, int season, String reason, Throwable failure, boolean alert) {
        LOG.error("Archiving {} into Season {} stopped: {}", name, season, reason, failure);
        // only the first failure of a pending archive alerts the admins
        if (alert) {
            announcer.admins("seasons.admin.season", "archive.failed",
                    "name", name, "season", Integer.toString(season), "reason", reason);
        }
        audit.record("Seasons", "archive", name, "failed", reason);
        return new Outcome.Failed(reason);
    }

    private static String summary(ArchiveRecord archive) {
        return "Season " + archive.season() + ": " + archive.carried().size()
                + " stacks carried, " + archive.enderChest().size() + " in the ender chest ("
                + archive.enderChestPolicy().name().toLowerCase(java.util.Locale.ROOT) + "), "
                + archive.advancements().completed() + "/" + archive.advancements().visible()
                + " advancements";
    }

    /** The message of the root cause, or the cause itself when it has none. */
    static String reason(Throwable failure) {
        Throwable cause = rootCause(failure);
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /** Unwraps completion and execution exceptions down to their cause. */
    static Throwable rootCause(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof java.util.concurrent.CompletionException
                || cause instanceof java.util.concurrent.ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }
}
