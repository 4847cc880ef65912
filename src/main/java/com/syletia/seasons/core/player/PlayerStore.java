/*
 * Keeps every player's record in a concurrent in-memory map and stores each one as its own JSON
 * file named after the player id. loadAll fills the map from the directory through the writer. put
 * only marks an id dirty; flush later writes every dirty id's record as putNow does: it encodes at
 * once and hands the file write to the writer. encode and decode are the two halves of the file format:
 * empty optionals and false flags are left out on write and restored to their defaults on read. A
 * file that cannot be read or decoded is logged and left out of the map.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.gson.GsonConfigurationLoader;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * All player records, one JSON file each. Held in RAM; changes made with
 * {@link #put} are written by {@link #flush}. A record that fails to decode is
 * logged and skipped.
 */
public final class PlayerStore {
	/**
	 * Record format version; decode refuses any other.
	 */
	public static final int FORMAT_VERSION = 1;

	public static final Duration COALESCE = Duration.ofSeconds(30);

	private static final Logger LOG = SeasonsLog.get();
	private final Path directory;
	private final SerialWriter writer;
	/**
	 * Maps each id to its newest record; readers see a put change at once, before any write
	 * reaches disk.
	 */
	private final Map<PlayerId, PlayerRecord> records = new ConcurrentHashMap<>();
	/**
	 * Ids changed by put but not yet written; flush drains it, and putNow removes the id it
	 * writes.
	 */
	private final Set<PlayerId> dirty = ConcurrentHashMap.newKeySet();

	/**
	 * Nothing is read here; loadAll must be called to fill the map.
	 */
	public PlayerStore(Path directory, SerialWriter writer) {
		this.directory = directory;
		this.writer = writer;
	}

	/**
	 * Load every record file into RAM. Resolves to how many were loaded.
	 */
	public CompletableFuture<Integer> loadAll() {
		// The directory scan and the reads run as a task given to the writer, and the returned
		// future completes with the count when that task ends.
		return this.writer.submit(() -> {
			// A missing directory counts as an empty store rather than an error.
			if (Files.notExists(this.directory)) {
				return 0;
			}
			int loaded = 0;
			List<Path> files;
			try (Stream<Path> listed = Files.list(this.directory)) {
				// Only .json files are read. The filter looks at the file name, while the record's
				// id comes from the file content, not from the name.
				files = listed.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
			}
			for (Path file : files) {
				try {
					// If two files decode to the same id, the one read later replaces the earlier
					// one in the map.
					PlayerRecord record = decode(Files.readString(file, StandardCharsets.UTF_8));
					this.records.put(record.id(), record);
					loaded++;
				} catch (IOException | RuntimeException e) {
					LOG.error("Can't read player record {}; it is skipped until fixed", file, e);
				}
			}
			return loaded;
		});
	}

	public Optional<PlayerRecord> find(PlayerId id) {
		return Optional.ofNullable(this.records.get(id));
	}

	/**
	 * The record, or a fresh blank one (not yet stored) for a first timer.
	 */
	public PlayerRecord getOrCreate(PlayerId id, String lastName) {
		// A first timer's record is not put into the map; callers must put or putNow it for it to
		// be kept.
		PlayerRecord record = this.records.get(id);
		return record != null ? record : PlayerRecord.create(id, lastName);
	}

	public Collection<PlayerRecord> all() {
		// A snapshot copy, so later puts do not change the returned collection.
		return List.copyOf(this.records.values());
	}

	/**
	 * Store the change in RAM and mark it for the next flush (hot paths).
	 */
	public void put(PlayerRecord record) {
		// No disk work here; the record is written only when flush runs or a later putNow covers
		// the same id.
		this.records.put(record.id(), record);
		this.dirty.add(record.id());
	}

	/**
	 * Store the change in RAM and on disk before resolving.
	 */
	public CompletableFuture<Void> putNow(PlayerRecord record) {
		this.records.put(record.id(), record);
		// Removed from dirty first, so a pending flush does not write this id a second time.
		this.dirty.remove(record.id());
		return this.write(record);
	}

	/**
	 * Write every dirty record to disk. Resolves when all are written.
	 */
	public CompletableFuture<Void> flush() {
		// Takes a snapshot of the dirty ids and removes just those, so an id first marked after
		// the snapshot stays for the next flush.
		List<PlayerId> changed = List.copyOf(this.dirty);
		this.dirty.removeAll(changed);
		// Each dirty record is written without touching the map or the dirty set, and an id with
		// no record in the map is skipped.
		// With no dirty ids, allOf over the empty array completes at once.
		CompletableFuture<?>[] saves = changed.stream()
		                                      .map(this.records::get)
		                                      .filter(Objects::nonNull)
		                                      .map(this::write)
		                                      .toArray(CompletableFuture[]::new);
		return CompletableFuture.allOf(saves);
	}

	private CompletableFuture<Void> write(PlayerRecord record) {
		// Encoded on the calling thread before the task is submitted, so the file gets the record
		// as passed here even if a later put replaces it in the map.
		String json = encode(record);
		Path file = this.path(record.id());
		// The task's Boolean result is dropped so that callers get a CompletableFuture of Void.
		return this.writer.submit(() -> {
			AtomicFiles.write(file, json.getBytes(StandardCharsets.UTF_8));
			return Boolean.TRUE;
		}).thenApply(done -> null);
	}

	private Path path(PlayerId id) {
		// The file name is the id's toString plus .json, which matches the filter in loadAll.
		return this.directory.resolve(id + ".json");
	}

	static String encode(PlayerRecord record) {
		try {
			// This loader only supplies an empty node; the second loader built below does the
			// saving into a StringWriter.
			GsonConfigurationLoader loader = GsonConfigurationLoader.builder().indent(2).build();
			ConfigurationNode node = loader.createNode();
			// Written first so that decode can check the version before reading anything else.
			node.node("format-version").set(FORMAT_VERSION);
			node.node("uuid").set(record.id().toString());
			node.node("lastName").set(record.lastName());
			// Season numbers become string keys. Playtime is stored in whole seconds, so 90.7
			// seconds is saved as 90.
			for (Map.Entry<Integer, PlayerRecord.SeasonPlay> entry : record.seasons().entrySet()) {
				ConfigurationNode play = node.node("seasons", entry.getKey().toString());
				play.node("firstSeen").set(entry.getValue().firstSeen().toString());
				play.node("lastSeen").set(entry.getValue().lastSeen().toString());
				play.node("playTimeSeconds").set(entry.getValue().playTime().toSeconds());
			}
			node.node("archivedThrough").set(record.archivedThrough());
			node.node("seasonEntered").set(record.seasonEntered());
			for (Map.Entry<Integer, Map<String, Long>> entry : record.baselines().entrySet()) {
				ConfigurationNode baseline = node.node("baselines", entry.getKey().toString());
				// setUnchecked is needed because set throws a checked exception, which the forEach
				// lambda cannot pass on.
				entry.getValue().forEach((stat, value) -> setUnchecked(baseline.node(stat), value));
			}
			for (Map.Entry<Integer, FurthestBlock> entry : record.furthest().entrySet()) {
				ConfigurationNode furthest = node.node("furthest", entry.getKey().toString());
				// Each of the two bests is written only when present; decode reads a missing one
				// as empty.
				entry.getValue().fromSpawn().ifPresent(best -> best(furthest.node("fromSpawn"), best));
				entry.getValue().fromOrigin().ifPresent(best -> best(furthest.node("fromOrigin"), best));
			}
			// Sorted so that the same set always encodes to the same list order.
			node.node("pendingDisplays").setList(Integer.class, record.pendingDisplays().stream().sorted().toList());
			// Empty values and false flags are left out of the file; decode fills them back in as
			// empty and false.
			if (record.pendingDestination().isPresent()) {
				node.node("pendingDestination").set(record.pendingDestination().getAsInt());
			}
			if (record.leaderboardHidden()) {
				node.node("privacy", "leaderboardHidden").set(true);
			}
			if (record.recapHidden()) {
				node.node("privacy", "recapHidden").set(true);
			}
			if (record.hallAdventure()) {
				node.node("hallAdventure").set(true);
			}
			if (record.lastValid().isPresent()) {
				Position valid = record.lastValid().get();
				ConfigurationNode at = node.node("lastValid");
				at.node("dimension").set(valid.dimension());
				at.node("x").set(valid.x());
				at.node("y").set(valid.y());
				at.node("z").set(valid.z());
				at.node("yaw").set(valid.yaw());
				at.node("pitch").set(valid.pitch());
			}
			if (record.hallReturn().isPresent()) {
				PlayerRecord.HallReturn back = record.hallReturn().get();
				ConfigurationNode at = node.node("hallReturn");
				at.node("dimension").set(back.at().dimension());
				at.node("x").set(back.at().x());
				at.node("y").set(back.at().y());
				at.node("z").set(back.at().z());
				at.node("yaw").set(back.at().yaw());
				at.node("pitch").set(back.at().pitch());
				// The mode is stored in lower case; hallReturn upper-cases it again before calling
				// GameMode.valueOf.
				at.node("gameMode").set(back.mode().name().toLowerCase(Locale.ROOT));
			}
			for (PlayerRecord.Pet pet : record.pets()) {
				ConfigurationNode entry = node.node("pets").appendListNode();
				entry.node("entity").set(pet.entity().toString());
				entry.node("type").set(pet.type());
				entry.node("name").set(pet.name());
				entry.node("season").set(pet.season());
				// Only the dimension and coordinates are written for a pet, so decode sets its yaw
				// and pitch to 0.
				if (pet.lastSeen().isPresent()) {
					Position at = pet.lastSeen().get();
					ConfigurationNode seen = entry.node("lastSeen");
					seen.node("dimension").set(at.dimension());
					seen.node("x").set(at.x());
					seen.node("y").set(at.y());
					seen.node("z").set(at.z());
				}
				if (pet.onShoulder()) {
					entry.node("onShoulder").set(true);
				}
			}
			for (PlayerRecord.Notice notice : record.notices()) {
				ConfigurationNode entry = node.node("notices").appendListNode();
				entry.node("key").set(notice.key());
				entry.node("placeholders").setList(String.class, notice.placeholders());
			}
			StringWriter out = new StringWriter();
			// The sink collects the JSON in memory; no file is touched here.
			GsonConfigurationLoader.builder()
			                       .indent(2)
			                       .sink(() -> new BufferedWriter(out))
			                       .build()
			                       .save(node);
			return out.toString();
		} catch (IOException e) {
			// Because encode runs before the task is submitted, this error is thrown straight out
			// of putNow and flush rather than through their futures.
			throw new IllegalStateException("Can't encode the record of " + record.id(), e);
		}
	}

	static PlayerRecord decode(String json) throws IOException {
		ConfigurationNode node = GsonConfigurationLoader.builder()
		                                                .source(() -> new BufferedReader(new StringReader(json)))
		                                                .build()
		                                                .load();
		// A missing version reads as 0, so a file without one is rejected just like a newer
		// format: with FORMAT_VERSION 1, only 1 is accepted.
		int version = node.node("format-version").getInt(0);
		if (version < 1 || version > FORMAT_VERSION) {
			throw new IOException("player record has format-version " + version + "; this Seasons reads " + FORMAT_VERSION);
		}
		// uuid is the only other required field; every other field falls back to a default.
		String uuid = node.node("uuid").getString();
		if (uuid == null) {
			throw new IOException("player record has no uuid");
		}
		Map<Integer, PlayerRecord.SeasonPlay> seasons = new HashMap<>();
		// A season key that is not a number, or a missing or malformed timestamp, throws a runtime
		// exception here and fails the whole record.
		for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.node("seasons").childrenMap().entrySet()) {
			ConfigurationNode play = entry.getValue();
			seasons.put(Integer.parseInt(entry.getKey().toString()), new PlayerRecord.SeasonPlay(
				Instant.parse(play.node("firstSeen").getString("")),
				Instant.parse(play.node("lastSeen").getString("")),
				Duration.ofSeconds(play.node("playTimeSeconds").getLong(0L))
			));
		}
		Map<Integer, Map<String, Long>> baselines = new HashMap<>();
		for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.node("baselines").childrenMap().entrySet()) {
			Map<String, Long> values = new HashMap<>();
			entry.getValue().childrenMap().forEach((stat, value) -> values.put(stat.toString(), value.getLong()));
			baselines.put(Integer.parseInt(entry.getKey().toString()), values);
		}
		Map<Integer, FurthestBlock> furthest = new HashMap<>();
		for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.node("furthest").childrenMap().entrySet()) {
			furthest.put(Integer.parseInt(entry.getKey().toString()), new FurthestBlock(
				best(entry.getValue().node("fromSpawn")),
				best(entry.getValue().node("fromOrigin"))
			));
		}
		// The list is turned into a set, so duplicate season numbers in the file collapse into
		// one.
		Set<Integer> pendingDisplays = new HashSet<>(node.node("pendingDisplays").getList(Integer.class, List.of()));
		// virtual() tells an absent key from a present one, so a missing destination becomes empty
		// instead of 0.
		ConfigurationNode destination = node.node("pendingDestination");
		return new PlayerRecord(
			new PlayerId(UUID.fromString(uuid)),
			node.node("lastName").getString(""),
			seasons,
			node.node("archivedThrough").getInt(0),
			node.node("seasonEntered").getInt(0),
			baselines,
			furthest,
			pendingDisplays,
			destination.virtual() ? OptionalInt.empty() : OptionalInt.of(destination.getInt()),
			node.node("hallAdventure").getBoolean(false),
			hallReturn(node.node("hallReturn")),
			pets(node.node("pets")),
			notices(node.node("notices")),
			position(node.node("lastValid")),
			node.node("privacy", "leaderboardHidden").getBoolean(false),
			node.node("privacy", "recapHidden").getBoolean(false)
		);
	}

	/**
	 * Reads each list entry into a Pet; an entity id that is missing or is not a UUID makes
	 * UUID.fromString throw and fails the whole record.
	 */
	private static List<PlayerRecord.Pet> pets(ConfigurationNode node) {
		List<PlayerRecord.Pet> pets = new ArrayList<>();
		for (ConfigurationNode entry : node.childrenList()) {
			ConfigurationNode seen = entry.node("lastSeen");
			pets.add(new PlayerRecord.Pet(
				UUID.fromString(entry.node("entity").getString("")),
				entry.node("type").getString(""),
				entry.node("name").getString(""),
				seen.virtual() ? Optional.empty() : Optional.of(new Position(
					seen.node("dimension").getString("minecraft:overworld"),
					seen.node("x").getDouble(),
					seen.node("y").getDouble(),
					seen.node("z").getDouble(),
					0.0F,
					0.0F
				)),
				entry.node("season").getInt(),
				entry.node("onShoulder").getBoolean(false)
			));
		}
		return pets;
	}

	/**
	 * A notice with no placeholders reads as an empty list.
	 */
	private static List<PlayerRecord.Notice> notices(ConfigurationNode node) throws SerializationException {
		List<PlayerRecord.Notice> notices = new ArrayList<>();
		for (ConfigurationNode entry : node.childrenList()) {
			notices.add(new PlayerRecord.Notice(
				entry.node("key").getString(""),
				entry.node("placeholders").getList(String.class, List.of())
			));
		}
		return notices;
	}

	/**
	 * Used for lastValid: an absent node gives empty, and a missing dimension falls back to the
	 * overworld.
	 */
	private static Optional<Position> position(ConfigurationNode node) {
		if (node.virtual()) {
			return Optional.empty();
		}
		return Optional.of(new Position(
			node.node("dimension").getString("minecraft:overworld"),
			node.node("x").getDouble(),
			node.node("y").getDouble(),
			node.node("z").getDouble(),
			node.node("yaw").getFloat(),
			node.node("pitch").getFloat()
		));
	}

	private static Optional<PlayerRecord.HallReturn> hallReturn(ConfigurationNode node) {
		if (node.virtual()) {
			return Optional.empty();
		}
		GameMode mode;
		try {
			// The stored lower-case name is upper-cased to match the constant names; an unknown
			// name falls back to SURVIVAL instead of failing the record.
			mode = GameMode.valueOf(node.node("gameMode").getString("survival").toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			mode = GameMode.SURVIVAL;
		}
		return Optional.of(new PlayerRecord.HallReturn(
			new Position(
				node.node("dimension").getString("minecraft:overworld"),
				node.node("x").getDouble(),
				node.node("y").getDouble(),
				node.node("z").getDouble(),
				node.node("yaw").getFloat(),
				node.node("pitch").getFloat()
			),
			mode
		));
	}

	/**
	 * Writes one furthest-block best as its distance plus the dimension and block coordinates of
	 * its position.
	 */
	private static void best(ConfigurationNode node, FurthestBlock.Best best) {
		setUnchecked(node.node("distance"), best.distance());
		setUnchecked(node.node("dimension"), best.at().dimension());
		setUnchecked(node.node("x"), best.at().blockX());
		setUnchecked(node.node("y"), best.at().blockY());
		setUnchecked(node.node("z"), best.at().blockZ());
	}

	/**
	 * Reads back what the writer above stores: block coordinates are read as ints and rebuilt with
	 * Position.of.
	 */
	private static Optional<FurthestBlock.Best> best(ConfigurationNode node) {
		if (node.virtual()) {
			return Optional.empty();
		}
		return Optional.of(new FurthestBlock.Best(
			node.node("distance").getLong(),
			Position.of(
				node.node("dimension").getString("minecraft:overworld"),
				node.node("x").getInt(),
				node.node("y").getInt(),
				node.node("z").getInt()
			)
		));
	}

	// Sets a value from inside a lambda, rethrowing the checked exception unchecked.
	private static void setUnchecked(ConfigurationNode node, Object value) {
		try {
			node.set(value);
		} catch (SerializationException e) {
			// IllegalStateException is not an IOException, so encode's catch does not wrap this
			// failure in its own message.
			throw new IllegalStateException(e);
		}
	}
}
