/*
 * Carries out a confirmed prune plan in journaled phases that a restart can recover from. Before
 * anything else, run asks openBackup whether the journal holds an attempt that was never closed by
 * PRUNE_DONE. It then records that attempt as finished, restores it from its backup, or sets its
 * partial backup aside. A fresh run re-hashes each planned chunk, groups the unchanged ones by
 * file, copies every such file into the backup and journals PRUNE_BACKED_UP. Only after that does
 * it clear the chunks, move emptied files into the backup, write the result into the plan and
 * journal PRUNE_DONE. The Crash hook lets tests stop the run between any two of these file steps.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.store.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Runs a prune's confirmed plan. The runner copies every affected region file
 * to a fresh backup directory before the first clear and journals each step.
 * A restart reads the journal first and rolls an interrupted prune back from
 * its backup, or sets a partial backup aside.
 */
public final class PruneRunner {

	// The journal says PRUNE_STARTED before the copy and PRUNE_BACKED_UP once
	// every file is copied; a restart decides between rolling back and setting
	// the backup aside on that distinction.
	static final String STARTED = "PRUNE_STARTED";
	static final String BACKED_UP = "PRUNE_BACKED_UP";
	static final String DONE = "PRUNE_DONE";
	/**
	 * These three subfolders are hashed, grouped, backed up and restored alike; grouping keys take
	 * the form sub + "/" + file name.
	 */
	static final List<String> FOLDERS = List.of("region", "entities", "poi");
	/**
	 * Formats in UTC, so a backup's name does not depend on the server's time zone.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

	/** A test hook into the middle of a prune: called after each copied file and each cleared file. */
	interface Crash {

		/**
		 * Receives the running count of cleared files, starting at 1, while copied receives the
		 * count of copied files. An exception thrown from either stops run with the journal left
		 * open, which is how a crash is simulated.
		 */
		void after(int count) throws IOException;

		default void copied(final int files) throws IOException {}
	}

	private PruneRunner() {}

	/**
	 * Carry out a confirmed, unrun plan found at seasons/data/prune.json,
	 * returning the report if it ran, empty when no prune is awaiting. An
	 * unconfirmed plan is never run. Each chunk's three hashes are checked
	 * against the live folder first; a chunk whose data changed since the plan
	 * is skipped and left as it is.
	 */
	public static Optional<PrunePlan.Result> run(final Path seasons, final Clock clock, final Consumer<String> log) throws IOException {

		// The lambda fills in after as a no-op, and copied keeps its default no-op.
		return run(seasons, clock, log, cleared -> {});
	}

	static Optional<PrunePlan.Result> run(final Path seasons,
			final Clock clock,
			final Consumer<String> log,
			final Crash crash) throws IOException {

		final var planFile = seasons.resolve("data/prune.json");
		final var journal = seasons.resolve("data/prune.journal");
		final var read = PrunePlan.read(planFile);
		final var open = openBackup(journal);

		if (open.isPresent()) { // an earlier attempt never journaled its end
			final var name = open.get().backup();
			// The attempt counts as finished when the plan's result names the same backup. The
			// result is written before PRUNE_DONE, so a crash between the two lands here.
			final var finished = read.flatMap(PrunePlan::result)
					.filter(r -> r.backup().equals(name))
					.isPresent();

			if (finished) {
				log.accept("The last prune finished; recording that it did");
				append(journal, DONE + " " + name);
			} else if (open.get().backedUp()) {
				// Every affected file was copied out before the first clear, so the backup holds what the prune was about to change.
				log.accept("A prune was cut short; putting back " + name + " first");
				// If there is no plan, the folder becomes "" and restore returns without copying,
				// yet the attempt is still closed as rolled back.
				restore(seasons.resolve(name), Path.of(read.map(PrunePlan::folder).orElse("")));
				append(journal, DONE + " rolled-back");
			} else {
				// The clears never began; move the partial backup aside so a
				// later backup doesn't land on top of it.
				log.accept("A prune was cut short before it changed anything; its partial backup is set aside");
				setAside(seasons.resolve(name));
				append(journal, DONE + " rolled-back");
			}
		}

		// Only a confirmed plan with no result runs, so a plan that has already run is never
		// pruned twice.
		if (read.isEmpty() || !read.get().confirmed() || read.get().result().isPresent())
			return Optional.empty();

		final var plan = read.get();
		final var folder = Path.of(plan.folder());

		// The missing folder still gets a zero result with an empty backup name, which closes the
		// plan so it is not tried again; no journal line is written on this path.
		if (!Files.isDirectory(folder.resolve("region"))) {
			log.accept("The prune's world folder " + folder + " isn't there; nothing pruned");
			final var none = new PrunePlan.Result(clock.instant(), 0, List.of(), "", 0, false);

			plan.withResult(none).write(planFile);
			return Optional.of(none);
		}

		final var at = clock.instant();
		// The backup path is relative to seasons: "backups/prune-" followed by the instant
		// formatted as yyyyMMdd-HHmmss.
		final var backupName = "backups/prune-" + STAMP.format(at);
		final var backup = seasons.resolve(backupName);

		// Re-hash each chunk against the plan and group the matching chunks by
		// the region files they live in; nothing is copied until all are grouped.
		append(journal, STARTED + " " + backupName);

		// Keys are relative file paths and values hold the {x, z} pairs to clear in each file.
		// Insertion order keeps the copies and the clears in the same sequence.
		final var byFile = new LinkedHashMap<String, List<int[]>>();
		final var skipped = new ArrayList<String>();
		final var going = new ArrayList<PrunePlan.Chunk>();

		for (final var c : plan.chunks()) {
			final var region = RegionFiles.hash(RegionFiles.raw(folder.resolve("region"), c.x(), c.z()));
			final var entities = RegionFiles.hash(RegionFiles.raw(folder.resolve("entities"), c.x(), c.z()));
			final var poi = RegionFiles.hash(RegionFiles.raw(folder.resolve("poi"), c.x(), c.z()));

			// All three hashes must match the plan; a change in any one of them keeps the chunk.
			if (!region.equals(c.region()) || !entities.equals(c.entities()) || !poi.equals(c.poi())) {
				skipped.add(c.x() + "," + c.z()); // changed since the plan; left alone
				continue;
			}

			going.add(c);

			for (final var sub : FOLDERS) {
				final var file = RegionFiles.file(folder.resolve(sub), c.x(), c.z());

				// Only files that exist are grouped, so a chunk that has a region file but no
				// entities file adds just the region entry.
				if (Files.isRegularFile(file))
					byFile.computeIfAbsent(sub + "/" + file.getFileName(), k -> new ArrayList<>()).add(new int[]{ c.x(), c.z() });
			}
		}

		// Every file is copied before any clear; PRUNE_BACKED_UP below marks the point after which
		// a restart restores instead of setting aside.
		var copied = 0;

		for (final var relative : byFile.keySet()) {
			AtomicFiles.copy(folder.resolve(relative), backup.resolve(relative));

			crash.copied(++copied);
		}

		append(journal, BACKED_UP + " " + backupName);

		var cleared = 0;
		var emptied = 0;

		for (final var entry : byFile.entrySet()) {
			final var file = folder.resolve(entry.getKey());

			// Clears every planned chunk of this file in one call.
			RegionFiles.clear(file, entry.getValue());

			crash.after(++cleared);

			// A file left without chunks moves into the backup.
			if (RegionFiles.empty(file)) {
				// Moved files go under backup/emptied/<sub>/<name>, apart from the pre-clear copy
				// at backup/<sub>/<name>, which restore copies back instead.
				final var moved = backup.resolve("emptied").resolve(entry.getKey());

				Files.createDirectories(moved.getParent());
				Files.move(file, moved, StandardCopyOption.REPLACE_EXISTING);
				emptied++;
			}
		}

		// pruned counts every matched chunk, including any that had no files to clear; reported
		// starts false.
		final var result = new PrunePlan.Result(clock.instant(), going.size(), skipped, backupName, emptied, false);

		// The result lands in the plan before DONE is journaled, so a restart
		// that finds the attempt still open and a matching result only records
		// that it finished.
		plan.withResult(result).write(planFile);

		append(journal, DONE + " " + backupName);

		log.accept("Pruned " + going.size() + " chunks of candidates' land nobody chose; "
				+ skipped.size() + " changed since the plan and were kept; the originals are in " + backupName);
		return Optional.of(result);
	}

	/**
	 * backedUp is true only when a PRUNE_BACKED_UP with the same backup name followed the open
	 * PRUNE_STARTED.
	 */
	record Open(String backup, boolean backedUp) {}

	/**
	 * Read the prune journal for an open attempt: the backup directory its last
	 * PRUNE_STARTED named, provided no PRUNE_DONE has since closed the attempt,
	 * and whether a matching PRUNE_BACKED_UP followed. The text before a line's
	 * first space is taken as its timestamp.
	 */
	static Optional<Open> openBackup(final Path journal) throws IOException {

		if (!Files.exists(journal))
			return Optional.empty();

		Optional<Open> open = Optional.empty();

		// Later lines override earlier ones. A new STARTED opens a fresh attempt, a BACKED_UP
		// naming another backup closes the open one, and any line starting with PRUNE_DONE, such
		// as "PRUNE_DONE rolled-back", closes the attempt whatever follows.
		for (final var stamped : Files.readAllLines(journal, StandardCharsets.UTF_8)) {
			final var space = stamped.indexOf(' ');
			// A line with no space is read whole.
			final var line = space < 0 ? stamped : stamped.substring(space + 1);

			if (line.startsWith(STARTED + " "))
				open = Optional.of(new Open(line.substring(STARTED.length() + 1).strip(), false));
			else if (line.startsWith(BACKED_UP + " "))
				open = open.filter(o -> o.backup().equals(line.substring(BACKED_UP.length() + 1).strip()))
						.map(o -> new Open(o.backup(), true));
			else if (line.startsWith(DONE))
				open = Optional.empty();
		}

		return open;
	}

	/** Move an interrupted attempt's partial backup to a free "-partial" name beside it. */
	private static void setAside(final Path backup) throws IOException {

		// Tries "-partial" first, then "-partial-1", "-partial-2" and so on until the name is
		// free; a missing backup is left alone.
		if (Files.isDirectory(backup)) {
			var aside = backup.resolveSibling(backup.getFileName() + "-partial");
			var n = 1;

			while (Files.exists(aside))
				aside = backup.resolveSibling(backup.getFileName() + "-partial-" + n++);

			Files.move(backup, aside);
		}
	}

	/** Copy a backup's region, entities and poi files back into the world folder. */
	static void restore(final Path backup, final Path folder) throws IOException {

		// Returns without copying when the backup is missing or when no world folder is known.
		if (!Files.isDirectory(backup) || folder.toString().isEmpty())
			return;

		for (final var sub : FOLDERS) {
			final var from = backup.resolve(sub);

			if (!Files.isDirectory(from))
				continue;

			try (final var files = Files.list(from)) {
				for (final var file : files.toList()) {
					final var name = file.getFileName().toString();

					if (name.endsWith(".tmp")) // leftover temp files
						continue;

					// Overwrites the live file. Only the three subfolders are listed, so files
					// under the backup's emptied folder are never copied back from there.
					AtomicFiles.copy(file, folder.resolve(sub).resolve(name));
				}
			}
		}
	}

	private static void append(final Path journal, final String line) throws IOException {

		Files.createDirectories(journal.getParent());
		// The timestamp comes from Instant.now rather than the run's Clock. SYNC makes each line
		// reach the disk before the next step begins.
		Files.writeString(journal, Instant.now() + " " + line + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
	}
}
