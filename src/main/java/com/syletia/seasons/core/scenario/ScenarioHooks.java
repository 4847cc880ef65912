/*
 * Drives scenario rehearsals from per-player maps of crash, save and action points. reached
 * consults them in that order, so a save or action at a point runs before a halt at the same
 * point. The platform plugs in the save action, the before-halt tasks, the restart strategy, the
 * dialog seams and a Wiring record. Until wire is called, every operator read and intervention
 * throws IllegalStateException. summary and openArchive do their file reads on the SerialWriter
 * and continue afterwards. reset clears all armed state and the wiring, then leaves the clock and
 * scheduler reset to the restart work.
 */
package com.syletia.seasons.core.scenario;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchivePages;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;
import com.syletia.seasons.core.vault.Vault;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The operator's rehearsal controls: armed crash points, save points and actions, a
 * controllable clock, and reads and interventions on the running system.
 *
 * <p>Halting on an armed crash point runs only the registered before-halt tasks and then
 * the halt itself.
 */
public final class ScenarioHooks implements CrashPoints {
    /** The name of the system property for scenario mode. */
    public static final String PROPERTY = "seasons.scenario";

    private static final Logger LOG = SeasonsLog.get();

    /**
     * Holds at most one crash point per player, and a later arm replaces the earlier one. Unlike
     * saves and actions, reached never removes this entry, so the point halts again each time it
     * is reached until a reset.
     */
    private final Map<PlayerId, CrashPoint> armed = new ConcurrentHashMap<>();
    /**
     * Save points are one-shot: reached removes the entry only if it still maps to the point just
     * reached.
     */
    private final Map<PlayerId, CrashPoint> saveAt = new ConcurrentHashMap<>();
    /**
     * The action is stored together with its point so reached can remove exactly this entry.
     * Arming a new action for the player replaces the old one even when the points differ.
     */
    private final Map<PlayerId, Map.Entry<CrashPoint, Runnable>> actions = new ConcurrentHashMap<>();
    /**
     * Set before the before-halt tasks run, so anything checking halted() during those tasks
     * already sees true.
     */
    private volatile boolean halted;
    /**
     * Starts as a no-op, so a save point reached before onSave only logs.
     */
    private volatile Runnable save = () -> {
    };
    /**
     * Copy-on-write, so haltNow iterates a snapshot. A task added while the tasks are running is
     * not run in that pass.
     */
    private final List<Runnable> beforeHalt = new CopyOnWriteArrayList<>();
    private final Runnable halt;
    private final ScenarioClock clock;
    private final ScenarioScheduler scheduler;
    /** How a reset restarts Seasons; runs the given work directly until the platform sets it. */
    private volatile Consumer<Runnable> restart = Runnable::run;
    /**
     * Null until wire and again after reset; wired() turns null into IllegalStateException.
     */
    private volatile @Nullable Wiring wiring;

    /**
     * The platform's surface, for the operator's reads and interventions.
     */
    public record Wiring(
        ArchiveFiles archives, VaultFiles vaults, Vault vault, PlayerStore store, JournalRecovery recovery,
        Menus menus, SerialWriter writer, Supplier<ConfigSnapshot> config,
        Executor serverThread,
        BiFunction<PlayerId, Integer, CompletableFuture<List<String>>> cards,
        ArchiveHold hold) {
    }

    /**
     * haltNow runs halt after the before-halt tasks. advance and reset drive the clock and
     * scheduler given here.
     */
    public ScenarioHooks(Runnable halt, ScenarioClock clock, ScenarioScheduler scheduler) {
        this.halt = halt;
        this.clock = clock;
        this.scheduler = scheduler;
    }

    /** Sets how a reset restarts Seasons. */
    public void onReset(Consumer<Runnable> restart) {
        // Until this is called, reset runs its work inline without stopping anything.
        this.restart = restart;
    }

    /**
     * Brings Seasons up as a fresh install: forgets every armed point and the wiring, then
     * restarts, running the given work while stopped.
     */
    public void reset(Runnable whileStopped) {
        // State is cleared before restarting, so a point reached during the restart finds nothing
        // armed. The halted flag, the save action and the before-halt tasks are kept.
        LOG.warn("Scenario reset: Seasons starts again as a fresh install");
        armed.clear();
        saveAt.clear();
        actions.clear();
        wiring = null;
        restart.accept(() -> {
            // Inside the restart work, delayed tasks are dropped and the clock reset first; only
            // then does the caller's work run while Seasons is stopped.
            scheduler.forgetDelayed();
            clock.reset();
            whileStopped.run();
        });
    }

    /**
     * Advances the scenario clock by a span and runs every task that came due.
     */
    public Instant advance(Duration by) {
        // The clock moves first so catchUp sees the new instant and runs everything due up to it.
        // The instant returned is the one after advancing.
        var now = clock.advance(by);
        scheduler.catchUp();
        return now;
    }

    public Instant now() {
        return clock.instant();
    }

    /** The scheduler's tick meter. */
    public TickMeter meter() {
        return scheduler.meter();
    }

    public int scheduledTasks() {
        return scheduler.active();
    }

    public void wire(Wiring wiring) {
        this.wiring = wiring;
    }

    // -- the crossing: what the archive chain calls ----------------------------------------

    /** Arms a crash point: when it is reached for the player, the server halts there. */
    public void arm(CrashPoint point, PlayerId player) {
        armed.put(player, point);
    }

    /**
     * Saves the worlds when the point is reached for the player, once; the save point is
     * spent before the save runs.
     */
    public void armSave(CrashPoint point, PlayerId player) {
        saveAt.put(player, point);
    }

    /**
     * Runs an action when the point is reached for the player, once.
     */
    public void armAction(CrashPoint point, PlayerId player, Runnable action) {
        actions.put(player, Map.entry(point, action));
    }

    /** Runs the before-halt tasks and halts the server. */
    public void haltNow() {
        // Before-halt tasks run in the order they were added, on the caller's thread, before the
        // halt itself.
        halted = true;
        beforeHalt.forEach(Runnable::run);
        halt.run();
    }

    @Override
    public boolean halted() {
        return halted;
    }

    /** The save-all-worlds action, as the platform registers it; does nothing until then. */
    public void onSave(Runnable save) {
        // A later call replaces the earlier action.
        this.save = save;
    }

    /** A task that must run before the halt. */
    public void beforeHalt(Runnable task) {
        beforeHalt.add(task);
    }

    @Override
    public void reached(CrashPoint point, PlayerId player) {
        // remove(key, value) succeeds only if the player's save point equals this point, so a save
        // armed for another point stays in place. A save fires at most once.
        if (saveAt.remove(player, point)) {
            LOG.warn("Scenario save point {} reached for {}: saving the worlds", point, player);
            save.run();
        }
        var action = actions.get(player);
        // The conditional remove makes the action one-shot even if two threads reach the point
        // together: only the thread whose remove succeeds runs it. With an action armed at
        // EGG_CLEARED, the first reached(EGG_CLEARED) runs it and a second finds no entry.
        if (action != null && action.getKey() == point && actions.remove(player, action)) {
            LOG.warn("Scenario action at {} for {}", point, player);
            action.getValue().run();
        }
        // A player with nothing armed gets null here, which never equals a point, so the method
        // returns without halting.
        if (armed.get(player) != point) {
            return;
        }
        LOG.warn("Scenario crash point {} reached for {}: halting the server", point, player);
        haltNow();
    }

    // -- the operator's reads and interventions ------------------------------------------

    /** The player's archive for a season, summarised in readable lines. */
    public CompletableFuture<List<String>> summary(PlayerId player, String name, int season) {
        var w = wired();
        // The archive and its vault page are read on the SerialWriter to build the first line. The
        // record line is added afterwards in thenApply.
        return w.writer().submit(() -> {
            Optional<ArchiveRecord> archive = w.archives().read(player, season);
            // A missing vault page counts as zero.
            int vault = w.vaults().page(player, season).map(ScenarioHooks::count).orElse(0);
            // Ender entries count toward stacks and items only when the policy's name is ARCHIVE;
            // ender always shows the ender chest total. With 3 carried entries totalling 30 and 2
            // ender entries totalling 10, ARCHIVE gives stacks=5 items=40 ender=10. Any other
            // policy gives stacks=3 items=30 ender=10.
            return archive.map(a ->
                "Archive of %s for Season %d: stacks=%d items=%d ender=%d vault=%d completed=%d visible=%d pages=%d".formatted(
                    name, season,
                    a.carried().size() + (a.enderChestPolicy().name().equals("ARCHIVE")
                        ? a.enderChest().size() : 0),
                    a.carried().stream().mapToInt(ScenarioHooks::count).sum()
                        + (a.enderChestPolicy().name().equals("ARCHIVE")
                        ? a.enderChest().stream().mapToInt(ScenarioHooks::count).sum() : 0),
                    a.enderChest().stream().mapToInt(ScenarioHooks::count).sum(), vault,
                    a.advancements().completed(), a.advancements().visible(),
                    ArchivePages.pages(a).size())).orElse(
                "Archive of %s for Season %d: vault=%d none".formatted(name, season, vault));
        }).thenApply(first -> {
            // Runs on the thread that completes the writer future, or on the caller's thread if
            // that future is already done. A player without a record shows archivedThrough=0.
            int through = w.store().find(player).map(PlayerRecord::archivedThrough).orElse(0);
            int pending = w.recovery().open(player).size();
            // returned reads the vault files here, so an IOException surfaces as an
            // UncheckedIOException that completes the summary future exceptionally.
            return List.of(first, "Record of %s: archivedThrough=%d pending=%d returned=%d"
                .formatted(name, through, pending, returned(w, player)));
        });
    }

    private static int returned(Wiring w, PlayerId player) {
        // Sums the stack counts of the filled returned slots and skips empty ones. The IOException
        // is wrapped unchecked so it can leave the thenApply lambda.
        try {
            return w.vaults().read(player).returned().stream().flatMap(Optional::stream)
                .mapToInt(ScenarioHooks::count).sum();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts the player under the archive hold; returns what the hold reports.
     */
    public boolean hold(PlayerId player) {
        // wired() throws before the hold is touched if Seasons hasn't started.
        return wired().hold().hold(player);
    }

    public void release(PlayerId player) {
        wired().hold().release(player);
    }

    /**
     * Files an item back in the player's vault as returned.
     */
    public CompletableFuture<Void> returnToVault(PlayerId player, NeutralItem item) {
        return wired().vault().returnItem(player, item, "returned by a scenario");
    }

    /** The player's card for a season. */
    public CompletableFuture<List<String>> card(PlayerId player, int season) {
        return wired().cards().apply(player, season);
    }

    /**
     * Opens the owner's archive for a season to the viewer, on the server thread; completes
     * with whether that archive exists.
     */
    public CompletableFuture<Boolean> openArchive(PlayerId viewer, PlayerId owner, int season) {
        var w = wired();
        // The archive is read on the SerialWriter. thenApplyAsync then moves the menu opening onto
        // the server thread, where the config snapshot is fetched at that moment. An absent
        // archive opens nothing and completes with false.
        return w.writer().submit(() -> w.archives().read(owner, season))
            .thenApplyAsync(archive -> {
                archive.ifPresent(a -> w.menus().openPaged(viewer,
                    ArchivePages.view(a, w.config().get().messages())));
                return archive.isPresent();
            }, w.serverThread());
    }

    private static int count(List<Optional<NeutralItem>> slots) {
        // Empty slots add nothing; each filled slot adds its stack count.
        return slots.stream().flatMap(Optional::stream).mapToInt(ScenarioHooks::count).sum();
    }

    /** The stack size in an item's NBT ("count"), else one. */
    private static int count(NeutralItem item) {
        try {
            // A numeric "count" tag gives the stack size. A missing or non-numeric tag, or
            // unreadable NBT, counts as one. A count of 16 gives 16; no count gives 1.
            return Nbt.read(item.nbt()).get("count") instanceof Number n ? n.intValue() : 1;
        } catch (IOException e) {
            return 1;
        }
    }

    // ── the dialog seam ─────────────────────────────────────────────────────────────────────
    // The platform binds both ends: which dialog a player has open, and answering it.

    /** Answers a player's open dialog with a button and field values. */
    @FunctionalInterface
    public interface DialogAnswer {
        /** Returns whether the dialog applied. */
        boolean answer(PlayerId player, String button, Map<String, String> fields);
    }

    /**
     * Until bindDialogs replaces them, these defaults report no open dialog and reject every
     * answer.
     */
    private Function<PlayerId, Optional<String>> dialogOpen = player -> Optional.empty();
    private DialogAnswer dialogAnswer = (player, button, fields) -> false;

    /** The platform registers the open/answer seams. */
    public void bindDialogs(
        Function<PlayerId, Optional<String>> open, DialogAnswer answer) {
        this.dialogOpen = open;
        this.dialogAnswer = answer;
    }

    /** The dialog the player has open right now, or empty. */
    public Optional<String> dialogOpen(PlayerId player) {
        return dialogOpen.apply(player);
    }

    /** Answers the open dialog; returns whether it applied. */
    public boolean answerDialog(PlayerId player, String button, Map<String, String> fields) {
        return dialogAnswer.answer(player, button, fields);
    }

    private Wiring wired() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if reset clears it in between.
        var w = wiring;
        if (w == null) {
            throw new IllegalStateException("Seasons hasn't started");
        }
        return w;
    }
}
