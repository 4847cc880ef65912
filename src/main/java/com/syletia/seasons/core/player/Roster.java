/*
 * Keeps two in-memory maps, alt to main and player to a returning season, loaded from and saved to
 * one JSON file. load fills both maps from the file; on any read or parse failure it empties them
 * and clears the readable flag, and every later change is then refused. Queries read the live maps
 * and return sorted lists or immutable copies. Each change mutates the maps on the caller's thread
 * and encodes the whole roster to text at once. Only the write goes to the SerialWriter, so the
 * returned future completes when the file is replaced.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.gson.GsonConfigurationLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Alts and returning players, kept in a JSON file.
 *
 * <p>The file is {@code {format-version, alts, returning}}, objects keyed by UUID. {@code alts}
 * is alt to main; {@code returning} maps a player to a season number. A missing file is an empty
 * roster; a damaged one leaves {@link #readable()} false and no change can be recorded.
 */
public final class Roster {

	/** The format this build writes, and the newest it reads. */
	public static final int FORMAT_VERSION = 1;

	private static final Logger LOG = SeasonsLog.get();

	private final Path file;
	private final SerialWriter writer;
	/**
	 * Keyed by alt, valued by its main; one main can have many alts.
	 */
	private final Map<PlayerId, PlayerId> alts = new ConcurrentHashMap<>();
	/**
	 * Player to the season number they are recorded as returning from.
	 */
	private final Map<PlayerId, Integer> returning = new ConcurrentHashMap<>();
	/**
	 * Starts true and becomes false only in load's failure path; load never sets it back to true,
	 * so one failed read keeps changes refused for this instance.
	 */
	private volatile boolean readable = true;

	public Roster(Path file, SerialWriter writer) {
		this.file = file;
		this.writer = writer;
	}

	/** Reads the file; a missing file is an empty roster, a damaged one is remembered, not rewritten. */
	public void load() {
		// Both maps are cleared first so a reload never mixes old entries with the file's
		// contents, and a missing file leaves them empty.
		alts.clear();
		returning.clear();
		if (Files.notExists(file)) {
			return;
		}
		try {
			// The file is read fully into a string and parsed from memory by the JSON loader.
			ConfigurationNode root = GsonConfigurationLoader.builder()
				.source(() -> new BufferedReader(
					new StringReader(Files.readString(file, StandardCharsets.UTF_8))))
				.build()
				.load();
			// A missing version reads as 0, which fails the range check below just as a newer
			// version such as 2 would, so both are treated as a damaged file.
			int version = root.node("format-version").getInt(0);
			if (version < 1 || version > FORMAT_VERSION) {
				throw new IOException("roster has format-version " + version + "; this Seasons reads " + FORMAT_VERSION);
			}
			for (Map.Entry<Object, ? extends ConfigurationNode> alt : root.node("alts").childrenMap().entrySet()) {
				// A key or value that is not a UUID makes UUID.fromString throw, which lands in
				// the catch below.
				alts.put(id(alt.getKey().toString()), id(alt.getValue().getString("")));
			}
			for (Map.Entry<Object, ? extends ConfigurationNode> player : root.node("returning").childrenMap().entrySet()) {
				returning.put(id(player.getKey().toString()), player.getValue().getInt());
			}
		} catch (IOException | RuntimeException e) {
			// Any failure, including a bad UUID or version, discards everything partly loaded, so
			// the roster is empty rather than half-read.
			readable = false;
			alts.clear();
			returning.clear();
			LOG.error("Can't read {}; alts and returning players' seasons are ignored", file, e);
		}
	}

	private static PlayerId id(String uuid) {
		return new PlayerId(UUID.fromString(uuid));
	}

	/** False after a failed read that must not be persisted over. */
	public boolean readable() {
		return readable;
	}

	/** Whether this player is an alt. */
	public boolean isAlt(PlayerId player) {
		return alts.containsKey(player);
	}

	/** The main behind an alt, if it is one. */
	public Optional<PlayerId> main(PlayerId alt) {
		return Optional.ofNullable(alts.get(alt));
	}

	/** All alts of a main. */
	public List<PlayerId> alts(PlayerId main) {
		// Scans every alt entry, so the cost grows with the whole roster; sorting by the id's text
		// gives a stable order.
		return alts.entrySet().stream()
			.filter(entry -> entry.getValue().equals(main))
			.map(Map.Entry::getKey)
			.sorted(Comparator.comparing(PlayerId::toString))
			.toList();
	}

	/** Every recorded alt, mapped to its main. */
	public Map<PlayerId, PlayerId> alts() {
		return Map.copyOf(alts);
	}

	/** Whether two players resolve to the same main, an unlinked player being their own main. */
	public boolean samePerson(PlayerId one, PlayerId other) {
		// Each side falls back to itself when it is not an alt: with alt A of main M,
		// samePerson(A, M) compares M with M and is true, and two alts of M also match.
		return main(one).orElse(one).equals(main(other).orElse(other));
	}

	/** The season this player is recorded as returning from. */
	public OptionalInt returning(PlayerId player) {
		Integer season = returning.get(player);
		return season == null ? OptionalInt.empty() : OptionalInt.of(season);
	}

	/** Every recorded returning player. */
	public Map<PlayerId, Integer> returning() {
		return Map.copyOf(returning);
	}

	/** Records an alt of a main, replacing any earlier main. */
	public CompletableFuture<Void> addAlt(PlayerId alt, PlayerId main) {
		return change(roster -> roster.alts.put(alt, main));
	}

	/** Forgets an alt relationship. */
	public CompletableFuture<Void> removeAlt(PlayerId alt) {
		return change(roster -> roster.alts.remove(alt));
	}

	/** Records the season a player is returning from. */
	public CompletableFuture<Void> setReturning(PlayerId player, int season) {
		return change(roster -> roster.returning.put(player, season));
	}

	/** Drops a player from the returning list. */
	public CompletableFuture<Void> clearReturning(PlayerId player) {
		return change(roster -> roster.returning.remove(player));
	}

	/** Completes once the new roster is written. */
	private synchronized CompletableFuture<Void> change(Consumer<Roster> change) {
		// Refused before any mutation, so a damaged file's empty in-memory state stays as it is
		// and the file is never overwritten.
		if (!readable) {
			return CompletableFuture.failedFuture(new IOException(file + " can't be read"));
		}
		// The mutation runs before encoding so the text includes it; the string is fixed here, so
		// each queued write carries its own full snapshot.
		change.accept(this);
		String json = encode();
		// Only the file write runs on the writer; its Boolean result is discarded to give a Void
		// future.
		return writer.submit(() -> {
			AtomicFiles.write(file, json.getBytes(StandardCharsets.UTF_8));
			return Boolean.TRUE;
		}).thenApply(ignored -> (Void) null);
	}

	private String encode() {
		try {
			GsonConfigurationLoader loader = GsonConfigurationLoader.builder().indent(2).build();
			ConfigurationNode root = loader.createNode();
			// Written first; the maps follow as nested objects keyed by each id's text, matching
			// what load reads back.
			root.node("format-version").set(FORMAT_VERSION);
			for (Map.Entry<PlayerId, PlayerId> entry : alts.entrySet()) {
				root.node("alts", entry.getKey().toString()).set(entry.getValue().toString());
			}
			for (Map.Entry<PlayerId, Integer> entry : returning.entrySet()) {
				root.node("returning", entry.getKey().toString()).set(entry.getValue());
			}
			StringWriter text = new StringWriter();
			GsonConfigurationLoader.builder().indent(2)
				.sink(() -> new BufferedWriter(text))
				.build()
				.save(root);
			return text.toString();
		} catch (IOException e) {
			// Wraps the checked exception, so it surfaces to the caller of change as a thrown
			// exception rather than through the future.
			throw new IllegalStateException("Can't encode the roster", e);
		}
	}
}
