package com.syletia.seasons.core.store;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.PlayerId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Startup recovery: what the last crash left open, and how to end it.
 *
 * <p>A start entry with no done entry after it is the window a dying server leaves behind.
 * Each operation supplies a {@link RecoveryHandler} that either finishes the operation or reports
 * that a player must settle first. Operations with no handler, handlers that asked to wait, and
 * passes that failed stay in the pending list; nothing is discarded.
 *
 * <p>Each pass's outcome is settled on the server thread.
 */
public final class JournalRecovery {

    /** Told the outcome of every recovery pass. */
    @FunctionalInterface
    public interface Reporter {

        void attempted(OpenOperation operation, RecoveryOutcome outcome);

        /** A reporter that does nothing. */
        Reporter NONE = (operation, outcome) -> {
        };
    }

    private static final Logger LOG = SeasonsLog.get();

    private final Journal journal;
    private final Executor serverThread;
    private final Map<Operation, RecoveryHandler> handlers = new EnumMap<>(Operation.class);
    private final List<OpenOperation> pending = new CopyOnWriteArrayList<>();
    private final Map<OpenOperation, String> failures = new ConcurrentHashMap<>();
    // Operations with a pass in flight; retry skips them so one operation is not replayed twice at once.
    private final Set<OpenOperation> running = ConcurrentHashMap.newKeySet();
    private final Reporter reporter;

    public JournalRecovery(Journal journal, Executor serverThread) {
        this(journal, serverThread, Reporter.NONE);
    }

    public JournalRecovery(Journal journal, Executor serverThread, Reporter reporter) {
        this.journal = journal;
        this.serverThread = serverThread;
        this.reporter = reporter;
    }

    public void register(Operation operation, RecoveryHandler handler) {
        handlers.put(operation, handler);
    }

    /**
     * Pairs starts with their done entries, returning what never closed.
     *
     * <p>Keyed by operation family, player, season, and instance — not sequence number.
     */
    public static List<OpenOperation> openOperations(List<JournalEntry> entries) {
        record Key(Operation operation, Optional<PlayerId> player, int season, String instance) {
        }
        Map<Key, List<JournalEntry>> open = new LinkedHashMap<>();
        for (JournalEntry entry : entries) {
            Optional<Operation> operation = Operation.of(entry.kind());
            if (operation.isEmpty()) {
                continue; // a kind outside any operation family
            }
            Key key = new Key(
                operation.get(), entry.player(), entry.season(), operation.get().instance(entry));
            if (entry.kind() == operation.get().started()) {
                open.remove(key); // a fresh start supersedes anything unclosed for the same key
                open.put(key, new ArrayList<>(List.of(entry)));
            } else if (operation.get().closes(entry.kind())) {
                open.remove(key);
            } else if (open.containsKey(key)) {
                // An intermediate step of an operation that is still open.
                open.get(key).add(entry);
            }
        }
        List<OpenOperation> result = new ArrayList<>();
        open.forEach((key, steps) -> result.add(new OpenOperation(
            key.operation(), key.player(), key.season(), steps)));
        return result;
    }

    /**
     * Attempts every open operation. Operations stay pending when their operation has no handler,
     * or its handler asked to wait for a player or failed - see {@link #pending}.
     *
     * @return completes once every pass has either finished or settled into {@link #pending}.
     */
    public CompletableFuture<Void> recoverAll() {
        pending.clear();
        failures.clear();
        List<OpenOperation> open = openOperations(journal.entries());
        if (!open.isEmpty()) {
            LOG.info("Journal recovery: {} open operation(s)", open.size());
        }
        return CompletableFuture.allOf(open.stream()
                .map(this::attempt)
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Re-attempts the open operations that {@code player} holds and that have no pass in flight.
     *
     * @return how many finished
     */
    public CompletableFuture<Integer> retry(PlayerId player) {
        Optional<PlayerId> who = Optional.of(player);
        List<OpenOperation> theirs = openOperations(journal.entries()).stream()
                .filter(op -> op.player().equals(who))
                // Skip operations whose pass is already running.
                .filter(op -> running.stream().noneMatch(r -> sameKey(r, op)))
                .toList();
        // Cleared up front, as recoverAll does, so the fresh attempts' outcomes replace the old ones.
        pending.removeIf(op -> op.player().equals(who));
        failures.keySet().removeIf(op -> op.player().equals(who));
        List<CompletableFuture<Boolean>> attempts = theirs.stream().map(this::attempt).toList();
        return CompletableFuture.allOf(attempts.toArray(CompletableFuture[]::new))
                .thenApply(done -> (int) attempts.stream().filter(CompletableFuture::join).count());
    }

    // Per-player index of open operations, rebuilt only when the journal's size or last sequence changes.
    private long indexedSequence = -1;
    private int indexedSize = -1;
    private Map<PlayerId, List<OpenOperation>> index = Map.of();

    public List<OpenOperation> pending() {
        return List.copyOf(pending);
    }

    /**
     * {@code player}'s open operations, from the last scan of the journal.
     */
    public List<OpenOperation> open(PlayerId player) {
        return index().getOrDefault(player, List.of());
    }

    private synchronized Map<PlayerId, List<OpenOperation>> index() {
        JournalHealth health = journal.health();
        if (health.lastSequence() != indexedSequence || health.entries() != indexedSize) {
            Map<PlayerId, List<OpenOperation>> next = new HashMap<>();
            for (OpenOperation op : openOperations(journal.entries())) {
                op.player().ifPresent(who -> next.computeIfAbsent(who, k -> new ArrayList<>()).add(op));
            }
            next.replaceAll((who, ops) -> List.copyOf(ops));
            index = Map.copyOf(next);
            indexedSequence = health.lastSequence();
            indexedSize = health.entries();
        }
        return index;
    }

    /**
     * Operations whose last pass failed, mapped to the reason. They are also in {@link #pending}.
     */
    public Map<OpenOperation, String> failures() {
        return Map.copyOf(failures);
    }

    // The outcome is settled on the server thread.
    private CompletableFuture<Boolean> attempt(OpenOperation operation) {
        RecoveryHandler handler = handlers.get(operation.operation());
        if (handler == null) {
            LOG.warn("No recovery handler for {}; it stays pending", describe(operation));
            pending.add(operation);
            return CompletableFuture.completedFuture(false);
        }
        running.add(operation);
        CompletableFuture<RecoveryOutcome> outcome;
        try {
            outcome = handler.recover(operation);
        } catch (RuntimeException e) {
            outcome = CompletableFuture.failedFuture(e);
        }
        return outcome.handleAsync((result, failure) -> {
            running.remove(operation);
            var settled = result;
            if (failure != null) {
                LOG.error("Recovering {} failed", describe(operation), failure);
                settled = RecoveryOutcome.failed(String.valueOf(failure));
            }
            // The reporter hears the outcome before it is acted on.
            try {
                reporter.attempted(operation, settled);
            } catch (RuntimeException e) {
                // A failing reporter does not change the outcome.
                LOG.warn("Reporting a recovery attempt failed", e);
            }
            return switch (settled) {
                case RecoveryOutcome.Finished ignored -> {
                    LOG.info("Journal recovery finished {}", describe(operation));
                    yield true;
                }
                case RecoveryOutcome.WaitForPlayer ignored -> {
                    pending.add(operation);
                    yield false;
                }
                case RecoveryOutcome.Failed failed -> {
                    pending.add(operation);
                    failures.put(operation, failed.reason());
                    LOG.error("Journal recovery couldn't finish {}: {}", describe(operation), failed.reason());
                    yield false;
                }
            };
        }, serverThread);
    }

    /** Whether two operations share family, player, season and instance. */
    private static boolean sameKey(OpenOperation a, OpenOperation b) {
        return a.operation() == b.operation()
            && a.player().equals(b.player())
            && a.season() == b.season()
            && a.instance().equals(b.instance());
    }

    private static String describe(OpenOperation operation) {
        return operation.operation() + " for " + operation.player()
            .map(PlayerId::toString)
            .orElse("nobody") + " in season " + operation.season()
            + " (last step " + operation.lastStep().kind() + ")";
    }

}
