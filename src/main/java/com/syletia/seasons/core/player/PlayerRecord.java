/*
 * Holds everything kept about one player across seasons as an immutable value. Each with-method
 * copies every component into a new record and changes only the ones it targets, so callers must
 * keep the returned record and hand it back to the store. Season-keyed maps hold playtime, entry
 * baselines and furthest-block bests. withPast, withArchived and withEntered raise their counters
 * with Math.max, so an older season never lowers them; only withUnarchived steps archivedThrough
 * down. The archive flow runs withArchived to queue a Hall display and destination, and
 * withDisplaysRendered and withDestinationReached clear them again.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

/**
 * One player's data, kept across seasons. Immutable; every change returns a new
 * record.
 *
 * @param lastValid the last position recorded as valid for the player.
 * @param seasonEntered the newest season the player has entered
 *                      ({@link #withEntered}); 0 if none.
 * @param baselines the stat snapshot taken when the player entered each season.
 * @param pets the player's tamed pets.
 * @param notices messages kept for the player.
 */
public record PlayerRecord(
	PlayerId id,
	String lastName,
	Map<Integer, SeasonPlay> seasons,
	int archivedThrough,
	int seasonEntered,
	Map<Integer, Map<String, Long>> baselines,
	Map<Integer, FurthestBlock> furthest,
	Set<Integer> pendingDisplays,
	OptionalInt pendingDestination,
	boolean hallAdventure,
	Optional<HallReturn> hallReturn,
	List<Pet> pets,
	List<Notice> notices,
	Optional<Position> lastValid,
	boolean leaderboardHidden,
	boolean recapHidden
) {
	/**
	 * Copies every collection into an unmodifiable one, so later changes to a caller's map or list
	 * cannot reach the record and the accessors hand out read-only views. The copy methods throw
	 * NullPointerException on a null collection or on a null element, key or value. The copy is
	 * shallow: the inner stat maps in baselines are not copied by this step, and only withEntered
	 * copies them itself.
	 */
	public PlayerRecord {
		pets = List.copyOf(pets);
		notices = List.copyOf(notices);
		seasons = Map.copyOf(seasons);
		baselines = Map.copyOf(baselines);
		furthest = Map.copyOf(furthest);
		pendingDisplays = Set.copyOf(pendingDisplays);
	}

	/**
	 * Playtime for one season.
	 */
	public record SeasonPlay(Instant firstSeen, Instant lastSeen, Duration playTime) {
	}

	/**
	 * Where the player stood, and in which game mode, before going to the Hall.
	 */
	public record HallReturn(Position at, GameMode mode) {
	}

	/**
	 * A tamed pet. {@code lastSeen} is empty until a position is recorded;
	 * recording one also takes the pet off the shoulder. {@code season} is the
	 * season the pet belongs to.
	 */
	public record Pet(UUID entity, String type, String name, Optional<Position> lastSeen, int season, boolean onShoulder) {
		/**
		 * Also forces onShoulder to false, so a pet that was on the shoulder becomes a placed pet
		 * with a known position.
		 */
		public Pet withLastSeen(Position at) {
			return new Pet(this.entity, this.type, this.name, Optional.of(at), this.season, false);
		}

		/**
		 * Keeps the previous lastSeen, so a pet put on the shoulder still reports where it was
		 * last recorded.
		 */
		public Pet withOnShoulder() {
			return new Pet(this.entity, this.type, this.name, this.lastSeen, this.season, true);
		}
	}

	/**
	 * A message kept for the player: its key and placeholder values.
	 */
	public record Notice(String key, List<String> placeholders) {
		/**
		 * Copies the placeholders into an unmodifiable list; a null list or a null placeholder
		 * throws NullPointerException here.
		 */
		public Notice {
			placeholders = List.copyOf(placeholders);
		}
	}

	/**
	 * A first timer's record: no seasons, both counters at 0, no pending displays or destination,
	 * no Hall state, pets, notices or last valid position, and both privacy flags off.
	 * PlayerStore.getOrCreate returns this without storing it.
	 */
	public static PlayerRecord create(PlayerId id, String lastName) {
		return new PlayerRecord(id, lastName, Map.of(), 0, 0, Map.of(), Map.of(), Set.of(), OptionalInt.empty(), false,
		                        Optional.empty(), List.of(), List.of(), Optional.empty(), false, false);
	}

	/**
	 * Replace the last valid position.
	 */
	public PlayerRecord withLastValid(Optional<Position> next) {
		// Only lastValid changes; passing Optional.empty() clears it.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, next,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Whether the player has played in {@code season}.
	 */
	public boolean played(int season) {
		// True for any season with a playtime entry, including one added with zero playtime by
		// withPast.
		return this.seasons.containsKey(season);
	}

	/** Update the cached name; returns a new record (immutable). */
	public PlayerRecord withName(String lastName) {
		return new PlayerRecord(this.id, lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Add {@code more} playtime to {@code season}, creating the entry if new.
	 */
	public PlayerRecord withPlay(int season, Instant now, Duration more) {
		// Copies into a HashMap because the record's own map is unmodifiable; the constructor
		// turns the copy back into an unmodifiable map.
		Map<Integer, SeasonPlay> next = new HashMap<>(this.seasons);
		SeasonPlay existing = this.seasons.get(season);
		// The first play of a season sets both firstSeen and lastSeen to now. Later calls keep
		// firstSeen, move lastSeen to now and add to the total: with 10 minutes stored and more
		// set to 5 minutes, the entry becomes 15 minutes.
		if (existing == null) {
			next.put(season, new SeasonPlay(now, now, more));
		} else {
			next.put(season, new SeasonPlay(existing.firstSeen(), now, existing.playTime().plus(more)));
		}
		return new PlayerRecord(this.id, this.lastName, next, this.archivedThrough, this.seasonEntered, this.baselines,
		                        this.furthest, this.pendingDisplays, this.pendingDestination, this.hallAdventure,
		                        this.hallReturn, this.pets, this.notices, this.lastValid, this.leaderboardHidden,
		                        this.recapHidden);
	}

	/**
	 * Add {@code season} to the player's history with no playtime, if it is not
	 * there yet, and count it as archived.
	 */
	public PlayerRecord withPast(int season, Instant now) {
		Map<Integer, SeasonPlay> next = new HashMap<>(this.seasons);
		// putIfAbsent leaves real playtime alone when the season already has an entry; only a
		// missing season gets a zero-length entry stamped at now.
		next.putIfAbsent(season, new SeasonPlay(now, now, Duration.ZERO));
		// Math.max keeps archivedThrough from moving back: with archivedThrough 5, adding past
		// season 3 leaves it at 5. Unlike withArchived, this queues no display or destination.
		return with(next, Math.max(this.archivedThrough, season));
	}

	/**
	 * Forget the player's time in {@code season}.
	 */
	public PlayerRecord withoutSeason(int season) {
		Map<Integer, SeasonPlay> next = new HashMap<>(this.seasons);
		// Removing an absent season changes nothing. archivedThrough, baselines and the furthest
		// entry for the season are left as they are.
		next.remove(season);
		return with(next, this.archivedThrough);
	}

	/**
	 * Shared by withPast and withoutSeason, which change only the season map and archivedThrough;
	 * every other component is carried over.
	 */
	private PlayerRecord with(Map<Integer, SeasonPlay> nextSeasons, int nextArchived) {
		return new PlayerRecord(this.id, this.lastName, nextSeasons, nextArchived, this.seasonEntered, this.baselines,
		                        this.furthest, this.pendingDisplays, this.pendingDestination, this.hallAdventure,
		                        this.hallReturn, this.pets, this.notices, this.lastValid, this.leaderboardHidden,
		                        this.recapHidden);
	}

	/**
	 * Mark {@code season} as archived for this player: queue its display, make it
	 * the pending destination and clear the Hall return.
	 */
	public PlayerRecord withArchived(int season) {
		// Because pendingDisplays is a set, archiving the same season twice queues one display.
		Set<Integer> displays = new HashSet<>(this.pendingDisplays);
		displays.add(season);
		// archivedThrough rises only when season is newer, but the destination is always set to
		// season: with archivedThrough 5, archiving 4 keeps 5 and points the destination at 4. The
		// Hall return is emptied in the same step.
		return new PlayerRecord(this.id, this.lastName, this.seasons, Math.max(this.archivedThrough, season),
		                        this.seasonEntered, this.baselines, this.furthest, displays, OptionalInt.of(season),
		                        this.hallAdventure, Optional.empty(), this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * The reverse of {@link #withArchived}: drop {@code season}'s pending display
	 * and any destination pointing at it, and step {@link #archivedThrough} down
	 * only when it was the newest archived season.
	 */
	public PlayerRecord withUnarchived(int season) {
		Set<Integer> displays = new HashSet<>(this.pendingDisplays);
		displays.remove(season);
		// The destination is cleared only when it points at this season; a destination pointing at
		// another season is kept.
		OptionalInt destination = this.pendingDestination.isPresent() && this.pendingDestination.getAsInt() == season
		                          ? OptionalInt.empty() : this.pendingDestination;
		// archivedThrough steps down by one only when season is the newest archived one: with 5
		// stored, unarchiving 5 gives 4, and unarchiving 3 leaves 5. The season map and hallReturn
		// are untouched.
		return new PlayerRecord(this.id, this.lastName, this.seasons,
		                        this.archivedThrough == season ? season - 1 : this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, displays, destination, this.hallAdventure,
		                        this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Clear a settled {@code season} from this player's Hall display set.
	 */
	public PlayerRecord withDisplaysRendered(int season) {
		// Removing a season that is not pending leaves the set unchanged; the destination and
		// archivedThrough stay as they are.
		Set<Integer> displays = new HashSet<>(this.pendingDisplays);
		displays.remove(season);
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, displays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Clear the pending destination (they reached it).
	 */
	public PlayerRecord withDestinationReached() {
		// Leaves pendingDisplays alone, so a display for the same season can still be pending
		// after the destination is cleared.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, OptionalInt.empty(),
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Set the Hall adventure flag.
	 */
	public PlayerRecord withHallAdventure(boolean adventure) {
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        adventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Record where the player stood before visiting the Hall, or clear it.
	 */
	public PlayerRecord withHallReturn(Optional<HallReturn> next) {
		// Optional.empty() clears the saved spot; withArchived and withEntered also clear it.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, next, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Replace the pets.
	 */
	public PlayerRecord withPets(List<Pet> next) {
		// The constructor copies next, so the caller may keep changing its own list; a null
		// element throws there.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, next, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Replace the notices.
	 */
	public PlayerRecord withNotices(List<Notice> next) {
		// As with pets, the constructor copies the list.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, next, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Set whether the player is hidden from the leaderboard.
	 */
	public PlayerRecord withLeaderboardHidden(boolean hidden) {
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        hidden, this.recapHidden);
	}

	/** Set whether the player is hidden from the recap. */
	public PlayerRecord withRecapHidden(boolean hidden) {
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, hidden);
	}

	/**
	 * Record that the player entered {@code season} with {@code baseline} stats,
	 * and clear the Hall return.
	 */
	public PlayerRecord withEntered(int season, Map<String, Long> baseline) {
		// Entering a season again replaces that season's earlier baseline rather than merging the
		// two.
		Map<Integer, Map<String, Long>> next = new HashMap<>(this.baselines);
		// Copied here because the constructor copies only the outer map; a null stat value throws
		// NullPointerException.
		next.put(season, Map.copyOf(baseline));
		// seasonEntered keeps the newest season: at 4, entering 3 stores the baseline for 3 but
		// leaves seasonEntered at 4.
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, Math.max(this.seasonEntered, season),
		                        next, this.furthest, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, Optional.empty(), this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}

	/**
	 * Empty when the record holds no baseline for season, that is, when withEntered was never
	 * called for it and no stored file supplied one.
	 */
	public Optional<Map<String, Long>> baseline(int season) {
		return Optional.ofNullable(this.baselines.get(season));
	}

	/** The season's furthest-block measurements, or {@link FurthestBlock#NONE}. */
	public FurthestBlock furthest(int season) {
		return this.furthest.getOrDefault(season, FurthestBlock.NONE);
	}

	/**
	 * Replaces the season's entry outright. Nothing here compares best with the stored value, so
	 * the caller decides whether it is better.
	 */
	public PlayerRecord withFurthest(int season, FurthestBlock best) {
		Map<Integer, FurthestBlock> next = new HashMap<>(this.furthest);
		next.put(season, best);
		return new PlayerRecord(this.id, this.lastName, this.seasons, this.archivedThrough, this.seasonEntered,
		                        this.baselines, next, this.pendingDisplays, this.pendingDestination,
		                        this.hallAdventure, this.hallReturn, this.pets, this.notices, this.lastValid,
		                        this.leaderboardHidden, this.recapHidden);
	}
}
