package com.syletia.seasons.core.hall;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Spreads work across server ticks within a per-tick time budget.
 *
 *  <p>A job is a first step producing a list of further steps. Jobs run in order, one step at a
 *  time, until the tick's budget is spent; the rest continues on the next tick.
 *
 *  <p>Holds nothing but its own queue, so it can be driven with a fake clock and a fake tick. */
final class DrawQueue {
    private final Consumer<Runnable> nextTick;
    private final LongSupplier nanoTime;
    private final long budgetNanos;

    private static final class Job {
        private final Supplier<List<Runnable>> first;
        private final CompletableFuture<Void> done = new CompletableFuture<>();
        private final ArrayDeque<Runnable> steps = new ArrayDeque<>();
        private boolean started;

        private Job(Supplier<List<Runnable>> first) {
            this.first = first;
        }
    }

    private final ArrayDeque<Job> waiting = new ArrayDeque<>();
    private boolean scheduled;
    private boolean stopped;

    /** @param nextTick runs the given task on the next server tick
     *  @param nanoTime monotonic clock
     *  @param budgetNanos how long to spend per tick before yielding */
    DrawQueue(Consumer<Runnable> nextTick, LongSupplier nanoTime, long budgetNanos) {
        this.nextTick = nextTick;
        this.nanoTime = nanoTime;
        this.budgetNanos = budgetNanos;
    }

    /** Queue a single step. */
    CompletableFuture<Void> submit(Runnable draw) {
        return submitSteps(() -> {
            draw.run();
            return List.of();
        });
    }

    /** Queue a job whose first step returns the further steps to run. The returned future
     *  completes when the last step has run, or exceptionally if a step fails. */
    CompletableFuture<Void> submitSteps(Supplier<List<Runnable>> first) {
        Job job = new Job(first);
        if (stopped) {
            // Nothing is queued once stopped.
            job.done.cancel(false);
            return job.done;
        }

        waiting.add(job);

        schedule();
        return job.done;
    }

    /** Discard everything still queued and accept no further work. */
    void stop() {
        stopped = true;
        Job job;
        while ((job = waiting.poll()) != null) {
            job.done.cancel(false);
        }
        waiting.clear();
    }

    private void schedule() {
        if (scheduled || stopped) {
            return;
        }

        scheduled = true;
        nextTick.accept(this::drain);
    }

    private void drain() {
        scheduled = false;
        long started = nanoTime.getAsLong();

        while (true) {
            Job job = waiting.peek();
            if (job == null) {
                return;
            }

            long stepStarted = nanoTime.getAsLong();
            step(job);
            long last = nanoTime.getAsLong() - stepStarted;

            // Stop if another step as long as the last one would overrun the budget.
            if (nanoTime.getAsLong() - started + last > budgetNanos) {
                if (!waiting.isEmpty()) {
                    schedule();
                }
                return;
            }
        }
    }

    private void step(Job job) {
        try {
            if (!job.started) {
                job.started = true;
                job.steps.addAll(job.first.get());
            } else {
                job.steps.removeFirst().run();
            }
        } catch (RuntimeException e) {
            // A failing job is dropped and reports the failure through its future.
            waiting.remove(job);
            job.done.completeExceptionally(e);
            return;
        }

        if (job.steps.isEmpty()) {
            waiting.remove(job);
            job.done.complete(null);
        }
    }
}
