package com.syletia.seasons.core.scenario;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;

import java.time.Clock;
import java.time.Duration;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link Scheduler} for {@link ScenarioClock}: tasks that fall due when the clock is advanced
 * can be run at once.
 *
 * <p>Wraps {@code platform} and adds bookkeeping: after the harness moves the clock,
 * {@link #catchUp} runs whatever has fallen due, in order. {@link #forgetDelayed} drops delayed
 * tasks without running them.
 *
 * <p>Every task the server runs reports to one {@link TickMeter}.
 */
public final class ScenarioScheduler implements Scheduler {
    private final Scheduler platform;
    private final Clock clock;
    private final TickMeter meter;

    private final Set<Delayed> delayed = ConcurrentHashMap.newKeySet();
    private final Set<Repeating> repeating = ConcurrentHashMap.newKeySet();

    public ScenarioScheduler(Scheduler platform, Clock clock) {
        this(platform, clock, new TickMeter(System::nanoTime));
    }

    public ScenarioScheduler(Scheduler platform, Clock clock, TickMeter meter) {
        this.platform = platform;
        this.clock = clock;
        this.meter = meter;
    }

    public TickMeter meter() {
        return meter;
    }

    /** A task measures itself under its own class name. */
    private Runnable timed(Runnable task) {
        var label = task.getClass().getName();
        return () -> meter.measure(TickMeter.Kind.TASK, label, task);
    }

    /** Runs delayed tasks now past due, in due order, then repeating tasks now owed a run. */
    public void catchUp() {
        long now = clock.millis();
        delayed.stream()
                .filter(d -> d.due <= now)
                .sorted(Comparator.comparingLong(d -> d.due))
                .forEach(Delayed::run);
        repeating.stream()
                .filter(r -> now - r.lastRun >= r.period)
                .toList() // a repeating task may cancel itself mid-iteration
                .forEach(Repeating::run);
    }

    /** Timers and repeaters still registered. */
    public int active() {
        return delayed.size() + repeating.size();
    }

    /** Drops every pending delayed task without running it. */
    public void forgetDelayed() {
        delayed.forEach(d -> d.ran.set(true));
        delayed.clear();
    }

    @Override
    public void runGlobal(Runnable task) {
        platform.runGlobal(timed(task));
    }

    @Override
    public void runGlobalLater(Duration delay, Runnable task) {
        var later = new Delayed(clock.millis() + delay.toMillis(), timed(task));
        delayed.add(later);
        // Whichever fires first, the platform or catchUp, runs it; the other finds it already ran.
        platform.runGlobalLater(delay, later::run);
    }

    @Override
    public ScheduledTask runGlobalRepeating(Duration period, Runnable task) {
        var every = new Repeating(period.toMillis(), timed(task), clock.millis());
        repeating.add(every);
        var scheduled = platform.runGlobalRepeating(period, every::run);
        return () -> {
            repeating.remove(every);
            scheduled.cancel();
        };
    }

    @Override
    public void runForPlayer(PlayerId player, Runnable task) {
        platform.runForPlayer(player, timed(task));
    }

    @Override
    public void runAt(Position position, Runnable task) {
        platform.runAt(position, timed(task));
    }

    @Override
    public void runAsync(Runnable task) {
        platform.runAsync(timed(task));
    }

    /** One pending delayed task. Fires once, by whichever of {@link #catchUp} or the platform gets there. */
    private final class Delayed {
        private final long due;
        private final Runnable task;
        private final AtomicBoolean ran = new AtomicBoolean();

        private Delayed(long due, Runnable task) {
            this.due = due;
            this.task = task;
        }

        private void run() {
            if (ran.compareAndSet(false, true)) {
                delayed.remove(this);
                task.run();
            }
        }
    }

    /** One repeating task.
     * The underlying platform owns the fixed cadence; this only tracks what the harness is owed. */
    private final class Repeating {
        private final long period;
        private final Runnable task;
        private volatile long lastRun;

        private Repeating(long period, Runnable task, long scheduledAt) {
            this.period = period;
            this.task = task;
            this.lastRun = scheduledAt;
        }

        private void run() {
            if (!repeating.contains(this)) return;  // cancelled since catchUp copied the list
            // Stamp the run so catchUp owes nothing until another period passes.
            lastRun = clock.millis();
            task.run();
        }
    }
}
