// Part of the stand-in server: the tick counter and the global, region, entity and Bukkit schedulers over one queue.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Tasks run on the server thread in (due tick, submission) order; nothing runs inline. */
final class Ticks {
    volatile int current;
    private long submitted;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.at).thenComparingLong(t -> t.seq));

    /** Runs every task due by the next tick. */
    void tick() {
        current++;
        while (true) {
            Task task;
            synchronized (this) {
                if (queue.isEmpty() || queue.peek().at > current) return;
                task = queue.poll();
            }
            if (task.cancelled) continue;
            if (task.entity != null && !task.entity.valid) {
                if (task.retired != null) task.retired.run();
                continue;
            }
            try {
                task.body.accept(task.self);
            } catch (Throwable e) {
                Log.error("A task of " + task.plugin + " failed", e);
            }
            if (task.period > 0 && !task.cancelled) add(task, task.period);
        }
    }

    synchronized void cancelAll(Object plugin) {
        queue.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    private synchronized Task add(Task task, long delay) {
        task.at = current + Math.max(1, delay);
        task.seq = submitted++;
        queue.add(task);
        return task;
    }

    private Task add(Object plugin, SEntity entity, long delay, long period, Consumer<Object> body, Runnable retired) {
        var task = new Task(plugin, entity, period, body, retired);
        task.as(ScheduledTask.class);
        return add(task, delay);
    }

    static final class Task extends Obj {
        final Object plugin;
        final SEntity entity;
        final long period;
        final Consumer<Object> body;
        final Runnable retired;
        long at, seq;
        volatile boolean cancelled;

        Task(Object plugin, SEntity entity, long period, Consumer<Object> body, Runnable retired) {
            this.plugin = plugin;
            this.entity = entity;
            this.period = period;
            this.body = body;
            this.retired = retired;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** One scheduler: the global one, the region one, the Bukkit one, or an entity's (entity set). */
    final class Sched extends Obj {
        final SEntity entity;

        Sched(SEntity entity) {
            this.entity = entity;
        }

        public void execute(Plugin plugin, Runnable run) {
            add(plugin, entity, 1, 0, _ -> run.run(), null);
        }

        public Task run(Plugin plugin, Consumer<Object> task) {
            return add(plugin, entity, 1, 0, task, null);
        }

        /**
         * A delay below one tick is raised to one here, so the task runs on the next tick, whereas
         * Paper's schedulers throw IllegalArgumentException for such a delay.
         */
        public Task runDelayed(Plugin plugin, Consumer<Object> task, long delay) {
            return add(plugin, entity, delay, 0, task, null);
        }

        /**
         * A period or initial delay below one tick is raised to one here, whereas Paper's
         * runAtFixedRate rejects either with IllegalArgumentException.
         */
        public Task runAtFixedRate(Plugin plugin, Consumer<Object> task, long initial, long period) {
            return add(plugin, entity, initial, Math.max(1, period), task, null);
        }

        public void execute(Plugin plugin, Location at, Runnable run) {
            execute(plugin, run);
        }

        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            execute(plugin, run);
        }

        public Task runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<Object> task, long delay) {
            return runDelayed(plugin, task, delay);
        }

        public Task run(Plugin plugin, Consumer<Object> task, Runnable retired) {
            return entity.removed == null ? add(plugin, entity, 1, 0, task, retired) : null;
        }

        public Task runTask(Plugin plugin, Runnable run) {
            return add(plugin, null, 1, 0, _ -> run.run(), null);
        }
    }
}
