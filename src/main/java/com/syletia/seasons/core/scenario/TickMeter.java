package com.syletia.seasons.core.scenario;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Measures work on the server thread: per tick and per slow call. */
public final class TickMeter {
    private static final int SLOWEST = 10;

    private final LongSupplier nanoTime;
    private volatile @Nullable Thread serverThread;
    private volatile boolean running;
    private int depth;
    private int displayDepth;
    private long tickNanos;
    private long tickDisplayNanos;
    private long ticks;
    private long totalNanos;
    private long maxNanos;
    private long displayMaxNanos;
    private long displayTicks;
    private long tasks;
    private long listeners;

    /** The kind of a measured call: work nested inside another isn't counted twice toward the tick. */
    public enum Kind { TASK, LISTENER, DISPLAY }
    private final Map<String, Long> slowest = new HashMap<>();

    public TickMeter(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    /** Marks the calling thread as the server thread. */
    public void tickStarted() {
        serverThread = Thread.currentThread();
    }

    /** Closes the tick: adds its time to the totals and starts the next from zero. */
    public void tickEnded() {
        if (!running || Thread.currentThread() != serverThread) return;
        ticks++;
        totalNanos += tickNanos;
        maxNanos = Math.max(maxNanos, tickNanos);
        if (tickDisplayNanos > 0) {
            displayTicks++;
            displayMaxNanos = Math.max(displayMaxNanos, tickDisplayNanos);
        }
        tickNanos = 0;
        tickDisplayNanos = 0;
    }

    public void start() {
        ticks = 0;
        totalNanos = 0;
        maxNanos = 0;
        displayMaxNanos = 0;
        displayTicks = 0;
        tasks = 0;
        listeners = 0;
        tickNanos = 0;
        tickDisplayNanos = 0;
        slowest.clear();
        running = true;
    }

    public Report stop() {
        running = false;
        return new Report(ticks, ticks == 0 ? 0 : totalNanos / ticks, maxNanos,
                displayMaxNanos, displayTicks, tasks, listeners,
                slowest.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(SLOWEST).map(e -> e.getKey() + "=" + e.getValue()).toList());
    }

    public void measure(Kind kind, Runnable work) {
        measure(kind, kind.name(), work);
    }

    public void measure(Kind kind, String label, Runnable work) {
        measured(kind, label, () -> {
            work.run();
            return Boolean.TRUE;
        });
    }

    public <T> T measured(Kind kind, Supplier<T> work) {
        return measured(kind, kind.name(), work);
    }

    /** The label names the call in the report only. */
    public <T> T measured(Kind kind, String label, Supplier<T> work) {
        if (!running || Thread.currentThread() != serverThread) {
            return work.get();
        }
        if (depth == 0) {
            if (kind == Kind.TASK) tasks++;
            else if (kind == Kind.LISTENER) listeners++;
        }
        depth++;
        if (kind == Kind.DISPLAY) displayDepth++;
        long started = nanoTime.getAsLong();
        try {
            return work.get();
        } finally {
            long elapsed = nanoTime.getAsLong() - started;
            depth--;
            // Only the outermost call is charged to the tick: nested calls are inside its time.
            if (depth == 0) {
                tickNanos += elapsed;
                slowest.merge(kind + " " + label, elapsed, Math::max);
            }
            if (kind == Kind.DISPLAY) {
                displayDepth--;
                if (displayDepth == 0) {
                    tickDisplayNanos += elapsed;
                    // A display nested in other work also gets its own slowest entry.
                    if (depth > 0) slowest.merge(kind + " " + label, elapsed, Math::max);
                }
            }
        }
    }

    /** Display nanos ride alongside the tick totals. */
    public record Report(long ticks, long averageNanos, long maxNanos,
                         long displayMaxNanos, long displayTicks,
                         long tasks, long listeners, List<String> slowest) {
        public Report  { slowest = List.copyOf(slowest); }

        public String line() {
            return "Perf ticks=%d average-ns=%d max-ns=%d".formatted(ticks, averageNanos, maxNanos)
                    + " display-max-ns=%d display-ticks=%d".formatted(displayMaxNanos, displayTicks)
                    + " tasks=%d listeners=%d".formatted(tasks, listeners);
        }
    }
}
