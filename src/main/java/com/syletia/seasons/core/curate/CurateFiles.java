package com.syletia.seasons.core.curate;

import com.syletia.seasons.core.archive.ArchiveSlot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The two folders a curation keeps items in, pending and recycle, one {@code .dat} file per item named by its
 * id.
 */
public final class CurateFiles {
	public static final Pattern ID = Pattern.compile("[a-z0-9-]{1,40}");

	/** A kept item with what is recorded about it. */
	public record Kept(String id, PlayerId owner, String name, int season, ArchiveSlot slot, String curator, String reason,
			Instant at, NeutralItem item) {
	}

	private final Path pending;
	private final Path recycle;

	public CurateFiles(Path data) {
		pending = data.resolve("curate");
		recycle = data.resolve("recycle");
	}

	public void keep(Kept kept) throws IOException {
		write(pending, kept);
	}

	public Optional<Kept> kept(String id) throws IOException {
		return read(pending, id);
	}

	/** Deletes a pending item; an id that is not a curation id is ignored. */
	public void release(String id) throws IOException {
		if (ID.matcher(id).matches())
			Files.deleteIfExists(pending.resolve(id + ".dat"));
	}

	public void recycle(Kept kept) throws IOException {
		write(recycle, kept);
	}

	/** A recycled item, held here until it is taken back or purged. */
	public Optional<Kept> recycled(String id) throws IOException {
		return read(recycle, id);
	}

	public void unrecycle(String id) throws IOException {
		if (ID.matcher(id).matches())
			Files.deleteIfExists(recycle.resolve(id + ".dat"));
	}

	/** Deletes every recycled item kept before the given time and returns what was deleted. */
	public List<Kept> purge(Instant before) throws IOException {
		List<Kept> gone = new ArrayList<>();
		if (Files.notExists(recycle))
			return gone;
		List<Path> files;
		try (Stream<Path> listed = Files.list(recycle)) {
			files = listed.filter(f -> f.getFileName().toString().endsWith(".dat")).sorted().toList();
		}
		for (var file : files) {
			var name = file.getFileName().toString();
			Optional<Kept> kept;
			try {
				kept = read(recycle, name.substring(0, name.length() - 4));
			} catch (IOException unreadable) {
				continue; // an unreadable file is skipped, not purged
			}
			if (kept.isPresent() && kept.get().at().isBefore(before)) {
				Files.deleteIfExists(file);
				gone.add(kept.get());
			}
		}
		return gone;
	}

	private static <T> T value(Map<String, Object> root, String key, Class<T> type) throws IOException {
		var value = root.get(key);
		if (!type.isInstance(value))
			throw new IOException("A kept item is damaged: no " + key);
		return type.cast(value);
	}

	private static void write(Path folder, Kept kept) throws IOException {
		if (!ID.matcher(kept.id()).matches())
			throw new IOException("Not a curation id: " + kept.id());
		// insertion-ordered, so the fields are written in this order
		var root = new LinkedHashMap<String, Object>();
		root.put("format-version", 1);
		root.put("id", kept.id());
		root.put("owner", kept.owner().toString());
		root.put("name", kept.name());
		root.put("season", kept.season());
		root.put("slot", kept.slot().key());
		root.put("curator", kept.curator());
		root.put("reason", kept.reason());
		root.put("at", kept.at().toEpochMilli());
		root.put("item", kept.item().nbt());
		Files.createDirectories(folder);
		AtomicFiles.write(folder.resolve(kept.id() + ".dat"), Nbt.writeCompressed(root));
	}

	private static Optional<Kept> read(Path folder, String id) throws IOException {
		// an id no write could have made names no file
		if (!ID.matcher(id).matches())
			return Optional.empty();
		var file = folder.resolve(id + ".dat");
		if (Files.notExists(file))
			return Optional.empty();
		var root = Nbt.read(Files.readAllBytes(file));
		try {
			return Optional.of(new Kept(
					value(root, "id", String.class),
					new PlayerId(UUID.fromString(value(root, "owner", String.class))),
					value(root, "name", String.class),
					value(root, "season", Integer.class),
					ArchiveSlot.parse(value(root, "slot", String.class))
							.orElseThrow(() -> new IOException("A kept item with no slot: " + file)),
					value(root, "curator", String.class),
					value(root, "reason", String.class),
					Instant.ofEpochMilli(value(root, "at", Long.class)),
					new NeutralItem(value(root, "item", byte[].class))));
		} catch (IllegalArgumentException bad) {
			// a malformed owner is reported as a damaged file, like a missing field
			throw new IOException("A kept item is damaged: " + file, bad);
		}
	}
}
