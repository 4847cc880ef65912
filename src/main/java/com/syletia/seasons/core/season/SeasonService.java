package com.syletia.seasons.core.season;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonFiles;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ProgressBar;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.store.SerialWriter;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The live, saved season - the one object platform code talks to.
 *
 * <p>Each change replaces the state and queues one save; {@link #update} swaps the state before saving.
 *
 * <p>A 1-second tick drives the countdown, planned-end reminders, and the auto-end fallback.
 */
public final class SeasonService {

    /**
     * What launching asks of the platform: a refusal check, then the launch itself.
     */
    public interface Launcher {
        /** Can launching happen right now? Empty = yes; a value is the refusal's message key. */
        Optional<String> refusal(int season);

        /** Applies the launch to the now-active state. */
        CompletableFuture<Void> apply(SeasonState nowActive);

        /** Shows the state's deaths; does nothing by default. */
        default void showDeaths(SeasonState active) {}
    }

    public static final String ADMIN_PERMISSION = "seasons.admin.season";

    private static final Logger LOG = SeasonsLog.get();

    private static final Duration TICK = Duration.ofSeconds(1);

    private final Players players;
    private final Scheduler scheduler;
    private final Clock clock;
    private final SeasonStore store;
    private final SerialWriter writer;
    private final Supplier<ConfigSnapshot> config;
    private final Announcer announcer;
    private final RolloverArchiver archiver;
    private final Launcher launcher;
    private final Path seasonsDirectory;
    private final Path backupsDirectory;
    private final Executor serverThread;

    private Optional<SeasonState> state = Optional.empty();

    /** Set when season.json couldn't be read; init is refused while it is set. */
    private Optional<String> loadError = Optional.empty();

    /** Called when the end sequence begins, before archiving. */
    private final List<IntConsumer> endingListeners = new ArrayList<>();

    /** Called when archiving finishes and the intermission begins. */
    private final List<IntConsumer> intermissionListeners = new ArrayList<>();

    /** The most recent save's future. */
    private CompletableFuture<Void> lastSave = CompletableFuture.completedFuture(null);

    /** Set when start() runs; auto-end counts from it. */
    private Instant startedAt;

    private @Nullable ProgressBar bar;
    private @Nullable ScheduledTask ticker;
    private boolean autoEndHeld;

    /** How many players of a season still wait to be archived; logged after archiving. */
    private IntUnaryOperator waiting = season -> 0;

    /** Whether setup is running; reminders and auto-end wait while it is. */
    private BooleanSupplier setup = () -> false;

    public SeasonService(
            Players players,
            Scheduler scheduler,
            Clock clock,
            SeasonStore store,
            SerialWriter writer,
            Supplier<ConfigSnapshot> config,
            Announcer announcer,
            RolloverArchiver archiver,
            Launcher launcher,
            Path seasonsDirectory,
            Path backupsDirectory) {
        this.players = players;
        this.scheduler = scheduler;
        this.clock = clock;
        this.store = store;
        this.writer = writer;
        this.config = config;
        this.announcer = announcer;
        this.archiver = archiver;
        this.launcher = launcher;
        this.seasonsDirectory = seasonsDirectory;
        this.backupsDirectory = backupsDirectory;
        this.serverThread = scheduler::runGlobal;
        this.startedAt = clock.instant();
    }

    public Optional<SeasonState> state() {
        return state;
    }

    public Optional<String> loadError() {
        return loadError;
    }

    /** Loads the saved state, resumes unfinished work and starts the tick. */
    public void start() {
        startedAt = clock.instant();
        load();
        if (state.isPresent()) {
            boolean counting = state.get().phase() instanceof Phase.Countdown;
            apply(new SeasonEvent.Restarted());
            if (counting) {
                announcer.admins(ADMIN_PERMISSION, "end.interrupted", "season", seasonNumber());
            }
            reconcilePlannedEnd(config.get());
            // A crash mid-ending resumes the archiving.
            if (state.get().phase() instanceof Phase.Archiving) {
                endAfterSave();
            }
            // A crash between saving the launch and finishing it leaves launchApplied unset; finish it here.
            if (state.get().phase() instanceof Phase.Active && !state.get().launchApplied()) {
                LOG.warn("Season {} launched but didn't finish; finishing it now", seasonNumber());
                launchAfterSave();
            }
            // A restart mid-intermission tells the intermission listeners again, on the server thread.
            if (state.get().phase() instanceof Phase.Intermission) {
                int season = state.get().season();
                scheduler.runGlobal(() -> intermissionListeners.forEach(listener -> listener.accept(season)));
            }
        }
        ticker = scheduler.runGlobalRepeating(TICK, this::tick);
    }

    /** Re-reads the saved state after its files were restored underneath the service. */
    public void restored() {
        load();
    }

    private void load() {
        state = Optional.empty();
        loadError = Optional.empty();
        try {
            state = store.load();
        } catch (Exception e) {
            // Refuse rather than default, so a broken file isn't overwritten by a fresh game.
            loadError = Optional.of(String.valueOf(e.getMessage()));
            LOG.error("Can't read season.json; season commands are refused until it is fixed", e);
        }
    }

    public void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        hideBar();
    }

    /** Creates the state for the given season and writes its season file. */
    public Transition init(int season) {
        if (loadError.isPresent()) {
            return new Transition.Refused("season.unreadable");
        }
        Transition transition = apply(new SeasonEvent.Init(season));
        if (transition instanceof Transition.Changed) {
            Path file = seasonFile(season);
            Path backups = backupsDirectory.resolve("seasons");
            writer.submit(() -> {
                        SeasonFiles.create(file, backups, season);
                        return Boolean.TRUE;
                    })
                    .exceptionally(e -> logFailure("Can't write " + file, e));
        }
        return transition;
    }

    /** Stores the planned end and writes it to the season file. */
    public Transition scheduleEnd(ZonedDateTime at) {
        return schedule(Optional.of(at));
    }

    public Transition clearPlannedEnd() {
        return schedule(Optional.empty());
    }

    private Transition schedule(Optional<ZonedDateTime> at) {
        Transition transition = apply(new SeasonEvent.ScheduleEnd(at));
        if (transition instanceof Transition.Changed changed) {
            int season = changed.state().season();
            Path file = seasonFile(season);
            Path backups = backupsDirectory.resolve("seasons");
            writer.submit(() -> {
                        SeasonFiles.writePlannedEnd(file, backups, season, at);
                        return Boolean.TRUE;
                    })
                    .exceptionally(e -> logFailure("Can't write " + file, e));
        }
        return transition;
    }

    /** Starts the end countdown, or archives immediately when skipCountdown. */
    public Transition end(boolean skipCountdown) {
        // Refused while Active if any gallery is left out; an end already under way proceeds.
        if (config.get().anyGalleryLeftOut()
                && state.map(s -> s.phase() instanceof Phase.Active).orElse(false)) {
            return new Transition.Refused("end.galleries-left-out");
        }
        Duration countdown = skipCountdown
                ? Duration.ZERO
                : config.get().config().schedule().endCountdown();
        Transition transition = apply(new SeasonEvent.End(countdown));
        if (transition instanceof Transition.Changed changed) {
            switch (changed.state().phase()) {
                case Phase.Countdown running -> {
                    announcer.broadcast("end.started",
                            "season", seasonNumber(),
                            "when", HumanTime.duration(config.get().messages(), running.length()));
                    updateBar(running);
                }
                case Phase.Archiving archiving -> endAfterSave();   // zero countdown elapses at once
                default -> {}
            }
        }
        return transition;
    }

    /**
     * Why launching can't happen right now: galleries left out, then the state machine, then the launcher.
     * Empty = launching may proceed.
     */
    public Optional<String> launchRefusal() {
        if (config.get().anyGalleryLeftOut()) {
            return Optional.of("launch.galleries-left-out");
        }
        Transition would = SeasonMachine.apply(state, new SeasonEvent.Launch(), clock.instant());
        if (would instanceof Transition.Refused refused) {
            return Optional.of(refused.messageKey());
        }
        return launcher.refusal(state.map(SeasonState::season).orElse(0) + 1);
    }

    /**
     * Launches the next season and, once that is saved, applies it through the launcher.
     */
    public Transition launch() {
        Optional<String> refusal = launchRefusal();
        if (refusal.isPresent()) {
            return new Transition.Refused(refusal.get());
        }
        Transition transition = apply(new SeasonEvent.Launch());
        if (transition instanceof Transition.Changed) {
            launchAfterSave();
        }
        return transition;
    }

    /** Applies a cancel; when something changed, hides the bar and announces it. */
    public Transition cancel() {
        Transition transition = apply(new SeasonEvent.Cancel());
        if (transition instanceof Transition.Changed) {
            hideBar();
            announcer.broadcast("end.cancelled", "season", seasonNumber());
        }
        return transition;
    }

    public void reloaded(ConfigSnapshot snapshot) {
        reconcilePlannedEnd(snapshot);
        state.filter(s -> s.launchedAt().isPresent() && s.launchApplied()).ifPresent(launcher::showDeaths);
    }

    // ---- tick: countdown, planned-end reminders, auto-end --------------------------------------

    void tick() {
        if (state.isEmpty()) {
            return;
        }
        SeasonState current = state.get();
        Instant now = clock.instant();
        if (current.phase() instanceof Phase.Countdown running) {
            if (now.isBefore(running.endsAt())) {
                updateBar(running);
            } else {
                hideBar();
                apply(new SeasonEvent.CountdownElapsed());
                endAfterSave();
            }
            return;
        }
        if (setup.getAsBoolean()) {
            return;
        }
        ConfigSnapshot snapshot = config.get();
        // Each reminder fires once.
        Optional<Reminders.Due> due = Reminders.due(current,
                snapshot.config().schedule().reminders(), now);
        if (due.isPresent()) {
            update(current.withRemindersSent(due.get().sent()));
            String when = HumanTime.duration(snapshot.messages(), due.get().before());
            String time = HumanTime.time(due.get().plannedEnd());
            announcer.broadcast("reminder", "season", seasonNumber(), "when", when, "time", time);
            announcer.discord("reminder", "season", seasonNumber(), "when", when, "time", time);
        }
        if (snapshot.config().schedule().autoEnd()) {
            Optional<Instant> at = Reminders.autoEndAt(state.get(), startedAt);
            if (at.isPresent() && !now.isBefore(at.get())) {
                // Auto-end holds while a gallery is left out, telling admins once.
                if (snapshot.anyGalleryLeftOut()) {
                    if (!autoEndHeld) {
                        autoEndHeld = true;
                        announcer.admins(ADMIN_PERMISSION, "end.galleries-left-out",
                                "season", seasonNumber());
                    }
                } else {
                    update(state.get().withAutoEndStarted());
                    end(false);
                }
            }
        }
    }

    /** Runs when the end sequence begins. */
    public void onEnding(IntConsumer listener) {
        endingListeners.add(listener);
    }

    /** Runs when archiving finishes and the intermission begins. */
    public void onIntermission(IntConsumer listener) {
        intermissionListeners.add(listener);
    }

    /**
     * Locks the galleries and archives every online player while Archiving, then moves to the intermission.
     */
    private void runEndSequence() {
        if (state.isEmpty() || !(state.get().phase() instanceof Phase.Archiving)) {
            return;
        }
        int season = state.get().season();
        endingListeners.forEach(listener -> listener.accept(season));
        List<PlayerId> online = players.online().stream().map(PlayerRef::id).toList();
        long began = System.nanoTime();
        List<CompletableFuture<OptionalInt>> archiving = new ArrayList<>();
        archiver.lockGalleries(season)
                .thenComposeAsync(locked -> {
                    online.forEach(player -> archiving.add(archiver.archive(player, season)));
                    return CompletableFuture.allOf(archiving.toArray(CompletableFuture[]::new));
                }, serverThread)
                .whenCompleteAsync((done, failure) -> {
                    if (failure == null) {
                        logArchived(season, archiving, System.nanoTime() - began);
                    }
                    if (failure != null) {
                        // The state stays Archiving; a restart resumes it.
                        LOG.error("The end sequence stopped", failure);
                        announcer.admins(ADMIN_PERMISSION, "end.archiving-failed",
                                "season", Integer.toString(season), "error", String.valueOf(failure.getMessage()));
                        return;
                    }
                    if (apply(new SeasonEvent.AllArchived()) instanceof Transition.Changed) {
                        announcer.broadcast("end.intermission", "season", Integer.toString(season));
                        announcer.discord("end.discord", "season", Integer.toString(season));
                        intermissionListeners.forEach(listener -> listener.accept(season));
                    }
                }, serverThread);
    }

    private void logArchived(int season, List<CompletableFuture<OptionalInt>> archiving, long nanos) {
        int archived = 0;
        int stacks = 0;
        for (CompletableFuture<OptionalInt> one : archiving) {
            OptionalInt result = one.join();
            if (result.isPresent()) {
                archived++;
                stacks += result.getAsInt();
            }
        }
        int left = waiting.applyAsInt(season);
        LOG.info("Archived {} into Season {} in {} s: {}; {}",
                archived == 1 ? "1 player" : archived + " players",
                season,
                String.format(Locale.ROOT, "%.1f", nanos / 1e9),
                stacks == 1 ? "1 item stack" : stacks + " item stacks",
                left == 0 ? "nobody is waiting to be archived" : left + " more will be archived when they next log in");
    }

    /**
     * Supplies how many players of a season still wait to be archived.
     */
    public void bindWaiting(IntUnaryOperator waiting) {
        this.waiting = waiting;
    }

    /** Supplies whether setup is running. */
    public void bindSetup(BooleanSupplier active) {
        this.setup = active;
    }

    /** A config edit may have moved or cleared the planned end. */
    private void reconcilePlannedEnd(ConfigSnapshot snapshot) {
        if (state.isEmpty()) {
            return;
        }
        SeasonState current = state.get();
        Optional<ZonedDateTime> inFile = snapshot.season(current.season()).flatMap(SeasonFile::plannedEnd);
        // A missing season file leaves the planned end alone.
        if (!inFile.equals(current.plannedEnd()) && (inFile.isPresent() || !fileMissing(snapshot))) {
            apply(new SeasonEvent.ScheduleEnd(inFile));
        }
    }

    private boolean fileMissing(ConfigSnapshot snapshot) {
        return state.isPresent() && snapshot.season(state.get().season()).isEmpty();
    }

    public void addFirst(SeasonFirst first) {
        state.ifPresent(current -> update(current.withFirst(first)));
    }

    /** Drops the firsts of {@code season} with {@code key}. */
    public void removeFirst(int season, String key) {
        state.ifPresent(s -> update(new SeasonState(s.season(), s.phase(), s.plannedEnd(), s.plannedEndSetAt(),
                s.remindersSent(), s.autoEndStarted(), s.launchedAt(), s.homecomingAt(), s.countdownInterrupted(),
                s.initSeason(), s.launchApplied(), s.decorating(),
                s.firsts().stream().filter(f -> f.season() != season || !f.key().equals(key)).toList(),
                s.zones(), s.dragon(), s.awards())));
    }

    public void updateAwards(SeasonAwards awards) {
        state.ifPresent(current -> update(current.withAwards(awards)));
    }

    public Transition homecoming() {
        return apply(new SeasonEvent.Homecoming());
    }

    public void updateZones(UnaryOperator<ZoneState> change) {
        state.ifPresent(current -> update(current.withZones(change.apply(current.zones()))));
    }

    public void updateDragon(UnaryOperator<DragonState> change) {
        state.ifPresent(current -> update(current.withDragon(change.apply(current.dragon()))));
    }

    /** Runs the task on the server thread once the latest save has succeeded. */
    public void afterSave(Runnable task) {
        lastSave.whenCompleteAsync((saved, failure) -> {
            if (failure == null) {
                task.run();
            }
        }, serverThread);
    }

    public void updateDecorating(UnaryOperator<Decorating> change) {
        state.ifPresent(current -> update(current.withDecorating(change.apply(current.decorating()))));
    }

    // ---- internals ----------------------------------------------------------------------------

    private Transition apply(SeasonEvent event) {
        Transition transition = SeasonMachine.apply(state, event, clock.instant());
        if (transition instanceof Transition.Changed changed) {
            update(changed.state());
        }
        return transition;
    }

    private void update(SeasonState next) {
        state = Optional.of(next);
        CompletableFuture<Void> save = store.save(next);
        lastSave = save;
        save.exceptionally(e -> {
            LOG.error("Can't save season.json", e);
            // This may run off the server thread; announce on it.
            scheduler.runGlobal(() -> announcer.admins(
                    ADMIN_PERMISSION, "season.save-failed", "error", String.valueOf(e.getMessage())));
            return null;
        });
    }

    /** Runs the end sequence only after the latest save has succeeded; admins are told otherwise. */
    private void endAfterSave() {
        int season = state.map(SeasonState::season).orElse(0);
        lastSave.whenCompleteAsync((saved, failure) -> {
            if (failure == null) {
                runEndSequence();
            } else {
                announcer.admins(ADMIN_PERMISSION, "end.not-saved", "season", Integer.toString(season));
            }
        }, serverThread);
    }

    /**
     * Once the latest save has landed, applies the launch through the launcher, then marks it applied.
     * A failure leaves the flag unset and tells admins.
     */
    private void launchAfterSave() {
        lastSave.thenComposeAsync(saved -> launcher.apply(state.orElseThrow()), serverThread)
                .whenCompleteAsync((done, failure) -> {
                    if (failure != null) {
                        LOG.error("Launching Season {} stopped", seasonNumber(), failure);
                        announcer.admins(ADMIN_PERMISSION, "launch.failed",
                                "season", seasonNumber(), "error", String.valueOf(failure.getMessage()));
                        return;
                    }
                    state.ifPresent(current -> update(current.withLaunchApplied()));
                }, serverThread);
    }

    private void updateBar(Phase.Countdown running) {
        Duration remaining = Duration.between(clock.instant(), running.endsAt());
        // A zero-length countdown shows an empty bar.
        float progress = running.length().isZero()
                ? 0f
                : Math.clamp((float) remaining.toMillis() / running.length().toMillis(), 0f, 1f);
        Message title = config.get().messages()
                .get("end.bar", "season", seasonNumber(), "time", HumanTime.clock(remaining));
        if (bar == null) {
            bar = players.showProgressBar(title, progress);
        } else {
            bar.update(title, progress);
        }
    }

    private void hideBar() {
        if (bar != null) {
            bar.hide();
            bar = null;
        }
    }

    private Path seasonFile(int season) {
        return seasonsDirectory.resolve(season + ".yml");
    }

    private String seasonNumber() {
        return state.map(s -> Integer.toString(s.season())).orElse("?");
    }

    private static Boolean logFailure(String what, Throwable e) {
        LOG.error(what, e);
        return Boolean.FALSE;
    }
}
