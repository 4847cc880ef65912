/*
 * Moves a player to a season's spawn, or leaves them in place, and records their current
 * statistics as the season baseline in the player store. welcome skips the move for a player
 * already in the hall. enter asks the platform for a safe teleport and, once it completes,
 * continues on the global scheduler: it applies immunity, survival and a title, takes the baseline
 * and fires the arrival callback. A failed teleport takes no baseline. takeBaseline ends by
 * calling the hook set through bindBaselined.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.guard.Immunity;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Moves a player onto a season's spawn and takes their statistics baseline.
 *
 * <p>The follow-up to a teleport runs on the server thread.
 */
public final class SeasonEntry {

	private static final Logger LOG = SeasonsLog.get();

	private final Platform platform;
	private final Supplier<ConfigSnapshot> config;
	private final PlayerStore store;
	private final Immunity immunity;
	private final Clock clock;
	/**
	 * Called with the player only after a successful teleport and its baseline.
	 */
	private final Consumer<PlayerId> arrived;
	/**
	 * Adapts the scheduler's global run method to an Executor for thenApplyAsync.
	 */
	private final Executor serverThread;

	public SeasonEntry(Platform platform, Supplier<ConfigSnapshot> config, PlayerStore store, Immunity immunity, Clock clock, Consumer<PlayerId> arrived) {
		this.platform = platform;
		this.config = config;
		this.store = store;
		this.immunity = immunity;
		this.clock = clock;
		this.arrived = arrived;
		this.serverThread = platform.scheduler()::runGlobal;
	}

	/** The season's spawn, centred on its block. */
	public Optional<Position> spawn(int season) {
		// Empty when the season is not configured or has no spawn; otherwise the stored block
		// position is centred.
		return config.get().season(season)
			.flatMap(SeasonFile::spawn)
			.map(SeasonEntry::centre);
	}

	/**
	 * Welcomes a player to a season: a player online in the hall stays there and only has the
	 * baseline taken; anyone else enters the season.
	 */
	public CompletableFuture<Boolean> welcome(PlayerId player, int season) {
		// Already in the hall: they are not moved, but their statistics baseline is still taken.
		boolean alreadyHere = platform.players().find(player).isPresent()
			&& config.get().inHall(platform.players().position(player));
		// The position is read only after the player is found online; a player who is offline or
		// outside the hall goes through enter.
		if (alreadyHere) {
			takeBaseline(player, season);
			// false means no teleport happened, even though the baseline may have been taken.
			return CompletableFuture.completedFuture(false);
		}
		return enter(player, season);
	}

	/**
	 * Teleports a player to a season's spawn. On success they get arrival immunity, survival mode
	 * and a title, the baseline is taken and the arrival reported. Without a spawn they stay where
	 * they are and only the baseline is taken.
	 */
	public CompletableFuture<Boolean> enter(PlayerId player, int season) {
		Optional<Position> spawn = spawn(season);
		// Without a spawn the baseline is still taken, but no immunity, title or arrival callback
		// is given.
		if (spawn.isEmpty()) {
			LOG.warn("Season {} has no spawn, so {} stays where they are", season, player);
			takeBaseline(player, season);
			return CompletableFuture.completedFuture(false);
		}
		// The follow-up runs on the server thread once the teleport future completes; the player
		// is looked up again because they may have left in the meantime.
		return platform.players().teleportSafely(player, spawn.get()).thenApplyAsync(moved -> {
			Optional<PlayerRef> online = platform.players().find(player);
			if (!moved || online.isEmpty()) {
				LOG.warn("{} couldn't be moved to the Season {} spawn; they will be at next login", player, season);
				// A failed move, or a player gone offline, takes no baseline and reports false.
				return false;
			}
			// The immunity length comes from the config snapshot read at arrival, not when enter
			// was called.
			Duration immune = config.get().config().hof().arrivalImmunity();
			immunity.grant(player, immune);
			platform.players().setSurvival(player);
			Messages messages = config.get().messages();
			String number = Integer.toString(season);
			platform.players().celebrate(player, messages.get("launch.title", "season", number),
				messages.get("launch.subtitle", "season", number));
			takeBaseline(player, season);
			arrived.accept(player);
			return true;
		}, serverThread);
	}

	/** Records an online player's current statistics as their baseline for a season. */
	public void takeBaseline(PlayerId player, int season) {
		Optional<PlayerRef> online = platform.players().find(player);
		// An offline player is skipped entirely, so neither the store nor the baselined hook sees
		// them.
		if (online.isEmpty()) {
			return;
		}
		Map<String, Long> merged = new HashMap<>(platform.statistics().general(player));
		// Counts are laid over the general statistics, so on a shared key the count wins: general
		// x=3 and counts x=5 gives 5.
		merged.putAll(platform.statistics().counts(player));
		// The record starts this season's play at the current instant with zero time played, and
		// the updated copy replaces the stored one.
		PlayerRecord seeded = store.getOrCreate(player, online.get().name())
			.withEntered(season, merged)
			.withPlay(season, clock.instant(), Duration.ZERO);
		store.put(seeded);
		baselined.accept(player, season);
	}

	/**
	 * A no-op until bound, so baselines taken before bindBaselined run without a hook.
	 */
	private BiConsumer<PlayerId, Integer> baselined = (player, season) -> { };

	/** Sets the hook called after a baseline is taken. */
	public void bindBaselined(BiConsumer<PlayerId, Integer> hook) {
		baselined = hook;
	}

	/** Settles a position on the middle of its block. */
	static Position centre(Position block) {
		// Adds half a block on X and Z only: block 10 gives 10.5, and block -3 gives -2.5, the
		// middle of the block from -3 to -2. Y, yaw and pitch are kept.
		return new Position(block.dimension(), block.blockX() + 0.5, block.y(), block.blockZ() + 0.5,
			block.yaw(), block.pitch());
	}
}
