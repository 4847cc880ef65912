/*
 * Reacts to platform session events and a recurring sweep, and turns each join into work on the
 * player store, the archive hold and the archiver. A join first retries journal recovery, then
 * runs follow. follow asks LoginPlan for a plan, writes the updated record, and starts the
 * matching archive, entry or follow-up chain, releasing the arriving hold at the end whatever the
 * outcome. Archives that stay pending are queued through the archiver's onPending callback and
 * retried by retryPending, and the retrying set keeps one attempt per player in flight. joinedAt
 * is shared between joined and left to add play time when a player quits.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.archive.Archiver;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.LoginPlan.Plan;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.Sessions;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.JournalRecovery;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Join, quit, retry and catch-up: the core behind {@link Sessions}. It runs each login's
 * {@link LoginPlan} through the {@link Archiver} and {@link SeasonEntry}, and accounts a play
 * session from join to quit.
 */
public final class LoginService implements Sessions {

    private static final Logger LOG = SeasonsLog.get();

    /**
     * Empty when there is no season state, in which case joins release at once and follow does
     * nothing.
     */
    private final Supplier<Optional<SeasonState>> state;
    private final PlayerStore store;
    private final JournalRecovery recovery;
    private final Archiver archiver;
    /**
     * Holds arriving players during catch-up and reports players whose archive is still pending.
     */
    private final ArchiveHold hold;
    private final SeasonEntry entry;
    private final Clock clock;
    // Runs on the server thread once a join's work has finished, whatever its outcome.
    private final Consumer<PlayerId> settled;
    // Runs tasks on the server thread through the scheduler.
    private final Executor serverThread;
    private final Scheduler scheduler;
    /** Players with a retry in flight, so the sweep never stacks a second attempt. */
    private final Set<PlayerId> retrying = ConcurrentHashMap.newKeySet();
    /** Players with a pending archive, queued for the next sweep. */
    private final Set<PlayerId> waiting = ConcurrentHashMap.newKeySet();

    /** The recurring sweep ({@link #start}); {@code null} when stopped. */
    private @Nullable ScheduledTask sweep;

    /** The roster ({@link #bind}); {@code null} until the host binds it. */
    private @Nullable Roster roster;

    /** The recurring sweep's interval ({@link #start}). */
    public static final Duration RETRY = Duration.ofSeconds(10);

    /** When each online player joined, for the play time counted at {@link #left}. */
    private final Map<PlayerId, Instant> joinedAt = new ConcurrentHashMap<>();

    public LoginService(
            Supplier<Optional<SeasonState>> state,
            PlayerStore store,
            JournalRecovery recovery,
            Archiver archiver,
            ArchiveHold hold,
            SeasonEntry entry,
            Scheduler scheduler,
            Clock clock,
            Consumer<PlayerId> settled) {
        this.state = state;
        this.store = store;
        this.recovery = recovery;
        this.archiver = archiver;
        this.hold = hold;
        this.entry = entry;
        this.clock = clock;
        this.settled = settled;
        // Wraps the scheduler's global runner as an Executor, so the async steps of each chain
        // return to the server thread.
        this.serverThread = scheduler::runGlobal;
        this.scheduler = scheduler;
        // Archives left pending are queued for the sweep.
        archiver.onPending(this::retryLater);
    }

    /**
     * Only queues the player; the work happens on the next sweep tick.
     */
    private void retryLater(PlayerId player) {
        waiting.add(player);
    }

    /** Take the roster into account for returning players. */
    public void bind(Roster next) {
        // While this is null, follow and archiveAndMove skip every roster step.
        roster = next;
    }

    /** Start the recurring retry sweep at {@link #RETRY}. */
    public void start() {
        // The handle is kept so that stop can cancel the sweep.
        sweep = scheduler.runGlobalRepeating(RETRY, this::retryPending);
    }

    /** Stop the sweep ({@link #start}). */
    public void stop() {
        // Read once into a local so the null check and the cancel act on the same task.
        ScheduledTask running = sweep;
        if (running != null) {
            running.cancel();
            sweep = null;
        }
    }

    /**
     * One sweep tick: drain the queue and follow up again each player that is still pending,
     * has a record and has no attempt in flight.
     */
    public void retryPending() {
        // The loop iterates over a copy because entries are removed during it and can be added
        // concurrently. Each player is removed before the checks, so one who is no longer pending,
        // has no record, or is already retrying leaves the queue and comes back only through
        // another retryLater.
        for (PlayerId player : List.copyOf(waiting)) {
            waiting.remove(player);
            Optional<PlayerRecord> record = store.find(player);
            // add returns false when an attempt is already in flight, which skips the player for
            // this tick.
            if (hold.isPending(player) && !record.isEmpty() && retrying.add(player)) {
                // One failure must not stop the rest; the in-flight mark is cleared either way.
                follow(new PlayerRef(player, record.get().lastName()), true)
                        .exceptionally(e -> {
                            LOG.error("Archiving {} again stopped", player, e);
                            return null;
                        })
                        .whenComplete((done, failure) -> retrying.remove(player));
            }
        }
    }

    @Override
    public void arriving(PlayerId player) {
        // Only held while there is a season state to catch up against.
        if (state.get().isPresent()) {
            // Without a season state no hold is taken, matching the immediate release in joined.
            hold.holdArriving(player);
        }
    }

    @Override
    public void joined(PlayerRef player, boolean playedBefore) {
        // The join time is stored even without a season state, so left can still remove it.
        this.joinedAt.put(player.id(), clock.instant());
        // With no season state there is nothing to catch up, so the hold is released at once and
        // settled is not called.
        if (state.get().isEmpty()) {
            hold.releaseArriving(player.id());
            return;
        }
        // Journal recovery first, then the login plan; the hold is released whatever happened.
        recovery.retry(player.id())
                .exceptionally(e -> 0)
                .thenComposeAsync(finished -> follow(player, playedBefore), serverThread)
                .exceptionally(e -> {
                    // A recovery failure has already become 0 and does not stop the chain, so this
                    // catches failures from follow and lets the release below still run.
                    LOG.error("Login catch-up for {} stopped", player.name(), e);
                    return null;
                })
                .whenComplete((done, failure) -> {
                    // Runs after both success and failure; settled is posted to the server thread
                    // because this callback may run elsewhere.
                    hold.releaseArriving(player.id());
                    serverThread.execute(() -> settled.accept(player.id()));
                });
    }

    @Override
    public void left(PlayerId player) {
        // Clears the holds and the retry queue first, so nothing is left behind for a player who
        // is gone.
        hold.releaseArriving(player);
        hold.clearPending(player);
        waiting.remove(player);
        // Play time counts only for a tracked join during a playing phase.
        Instant joined = joinedAt.remove(player);
        Optional<SeasonState> current = state.get();
        // For example, a join at 12:00 and a quit at 12:30 during Active adds 30 minutes; a quit
        // during Intermission adds none, and the join time is dropped either way.
        if (joined == null || current.isEmpty() || !isPlaying(current.get().phase())) {
            return;
        }
        // A player without a record gets no play time here.
        store.find(player)
                .ifPresent(record -> store.put(record.withPlay(
                        current.get().season(),
                        clock.instant(),
                        Duration.between(joined, clock.instant()))));
    }

    /**
     * Creates a record for any online player who lacks one and starts a zero-length stint, only
     * while the phase is active or countdown.
     */
    public void markPlaying(Collection<PlayerRef> online) {
        Optional<SeasonState> current = state.get();
        if (current.isEmpty() || !isPlaying(current.get().phase())) {
            return;
        }
        // Records each online player, with their current name, as playing this season.
        for (PlayerRef player : online) {
            store.put(store.getOrCreate(player.id(), player.name())
                    .withName(player.name())
                    .withPlay(current.get().season(), clock.instant(), Duration.ZERO));
        }
    }

    /**
     * The per-player follow: decides the {@link LoginPlan}, updates the record, then archives,
     * enters, welcomes or moves the player as planned.
     */
    CompletableFuture<Void> follow(PlayerRef player, boolean playedBefore) {
        // With no season state there is no plan, and the future completes at once.
        Optional<SeasonState> found = state.get();
        if (found.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        SeasonState current = found.get();
        PlayerId id = player.id();
        OptionalInt returning =
                roster == null ? OptionalInt.empty() : roster.returning(id);
        // Decided before getOrCreate below, so a first-time player is still seen as having no
        // record.
        Plan plan = LoginPlan.decide(store.find(id), playedBefore, current, returning);
        // A player with no record is noted in the roster as returning to the archived season.
        if (plan instanceof Plan.Archive archive
                && store.find(id).isEmpty()
                && roster != null
                && roster.returning(id).isEmpty()) {
            // Not awaited: the plan proceeds while the roster is updated, and a failure is only
            // logged.
            roster.setReturning(id, archive.season())
                    .exceptionally(e -> {
                        LOG.error("Can't note that {} is archived into Season {}", player.name(), archive.season(), e);
                        return null;
                    });
        }
        SeasonsLog.debug(DebugArea.ARCHIVE, "{} logged in: {}", player.name(), plan);
        // The record is created or renamed after deciding, and stored before any plan action, so
        // those actions find it.
        PlayerRecord record = store.getOrCreate(id, player.name()).withName(player.name());
        // Start the play stint, unless this login archives the player first.
        if (isPlaying(current.phase()) && !(plan instanceof Plan.Archive)) {
            // For an Archive plan no stint starts here.
            record = record.withPlay(current.season(), clock.instant(), Duration.ZERO);
        }
        store.put(record);
        return switch (plan) {
            // Only a fresh archive is logged; other outcomes complete silently.
            case Plan.Archive archive -> archiveAndMove(player.id(), archive).thenApply(outcome -> {
                if (outcome instanceof Archiver.Outcome.Archived) {
                    LOG.info("Archived {} into Season {} at login", player.name(), archive.season());
                }
                return null;
            });
            // The STAY follow-up completes before the season entry starts.
            case Plan.EnterSeason enter -> archiver
                    .followUp(id, Archiver.Destination.STAY)
                    .thenCompose(done -> entry.enter(id, enter.season()))
                    .thenApply(done -> null);
            case Plan.ToCell cell -> archiver.followUp(id, Archiver.Destination.CELL);
            case Plan.NewPlayer newPlayer -> {
                // A welcome happens only once the season has launched; outside the playing phases
                // a new player gets no welcome and no baseline.
                if (isPlaying(current.phase()) && current.launchedAt().isPresent()) {
                    yield entry.welcome(id, newPlayer.season()).thenApply(done -> null);
                }
                // Playing but not launched yet: only take a baseline.
                if (isPlaying(current.phase())) {
                    entry.takeBaseline(id, newPlayer.season());
                }
                yield CompletableFuture.completedFuture(null);
            }
            // An ordinary login still runs the STAY follow-up.
            case Plan.Play played -> archiver.followUp(id, Archiver.Destination.STAY);
        };
    }

    /**
     * Catch-up: archive {@code archive.season()}, then, when archived, clear the roster's
     * returning season and either enter the current season or go to the cell.
     */
    public CompletableFuture<Archiver.Outcome> archiveAndMove(PlayerId id, Plan.Archive archive) {
        // The season to enter is read before archiving, and falls back to the archived season when
        // there is no state.
        int current = state.get().map(SeasonState::season).orElse(archive.season());
        // The follow-up runs back on the server thread.
        return archiver.archive(id, archive.season(), "Seasons").thenComposeAsync(outcome -> {
            // An already-archived season counts as done, so the move still happens; any other
            // outcome is returned without moving the player.
            boolean armedSeal =
                    outcome instanceof Archiver.Outcome.Archived
                            || outcome instanceof Archiver.Outcome.AlreadyArchived;
            if (!armedSeal) {
                return CompletableFuture.completedFuture(outcome);
            }
            // Not awaited; a failure to clear is only logged.
            if (roster != null && roster.returning(id).isPresent()) {
                roster.clearReturning(id)
                        .exceptionally(e -> {
                            LOG.error("Can't clear {}'s season in the roster", id, e);
                            return null;
                        });
            }
            // thenEnter runs the STAY follow-up and then enters the season read above; otherwise
            // the player is sent to the cell.
            CompletableFuture<?> moved = archive.thenEnter()
                    ? archiver.followUp(id, Archiver.Destination.STAY)
                            .thenCompose(done -> entry.enter(id, current))
                    : archiver.followUp(id, Archiver.Destination.CELL);
            return moved.thenApply(done -> outcome);
        }, serverThread);
    }

    /** The phases in which play time counts: active and countdown. */
    static boolean isPlaying(Phase phase) {
        // Also decides where follow starts a stint and where markPlaying records players.
        return phase instanceof Phase.Active || phase instanceof Phase.Countdown;
    }
}
