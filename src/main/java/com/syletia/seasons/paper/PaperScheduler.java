/*
 * Adapts the core Scheduler port to Paper's region-threaded schedulers. Global work goes to the
 * global region scheduler, per-player work to the live player's own entity scheduler, positional
 * work to the region that owns the location, and async work to the injected executor. Delays and
 * periods are converted to ticks at 50 ms each.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class PaperScheduler implements Scheduler {

	private static final long MILLIS_PER_TICK = 50;

	private final Plugin plugin;
	private final Server server;
	private final PaperPlayers players;
	private final ExecutorService async;

	PaperScheduler(final Plugin plugin, final Server server, final PaperPlayers players, final ExecutorService async) {
		this.plugin = plugin;
		this.server = server;
		this.players = players;
		this.async = async;
	}

	@Override
	public void runGlobal(final Runnable task) {
		this.server.getGlobalRegionScheduler().execute(this.plugin, task);
	}

	@Override
	public void runGlobalLater(final Duration delay, final Runnable task) {
		// Integer division truncates and the floor of one tick keeps short delays from becoming
		// zero; 120 ms gives 2 ticks, 30 ms gives 1.
		final long ticks = Math.max(1L, delay.toMillis() / MILLIS_PER_TICK);
		this.server.getGlobalRegionScheduler().runDelayed(this.plugin, scheduled -> task.run(), ticks);
	}

	@Override
	public com.syletia.seasons.core.port.ScheduledTask runGlobalRepeating(final Duration period,
	                                                                             final Runnable task) {
		// Same conversion as the delay, used for both the first run and the period.
		final long ticks = Math.max(1L, period.toMillis() / MILLIS_PER_TICK);
		final ScheduledTask scheduled = this.server.getGlobalRegionScheduler()
				.runAtFixedRate(this.plugin, t -> task.run(), ticks, ticks);
		// The port's task exposes only cancellation of the underlying Paper task.
		return scheduled::cancel;
	}

	@Override
	public void runForPlayer(final PlayerId player, final Runnable task) {
		// A player who isn't found is skipped and the task never runs; the null retired callback
		// means nothing runs if the entity is retired first.
		this.players.player(player).ifPresent(live -> live.getScheduler().run(this.plugin, scheduled -> task.run(), null));
	}

	@Override
	public void runAt(final Position position, final Runnable task) {
		this.server.getRegionScheduler().execute(this.plugin, PaperPositions.toLocation(position), task);
	}

	@Override
	public void runAsync(final Runnable task) {
		this.async.execute(task);
	}
}
