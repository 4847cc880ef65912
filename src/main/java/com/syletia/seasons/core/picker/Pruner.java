/*
 * Builds a plan of overworld chunks to delete, holds it until an operator confirms it, and reports
 * a finished prune at the next start. A command handler calls plan(), which gathers the wanted
 * chunks and their protection reasons on the calling thread, then hands plain values to an async
 * scan() that reads the region files through RegionFiles. The finished plan returns on the global
 * scheduler to planned(), which stores it as pending, replaces the map marks and runs the
 * listeners. The fields pending, pendingAt, shown and scanning are shared across these steps, and
 * scanning allows only one scan at a time. Confirm writes the plan to data/prune.json; started(),
 * status and cancel read that file back.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.Zone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Deletes the chunks the pick didn't use, and only after an operator has read the plan.
 * <p>
 * The candidates are gathered, every one is read before the world is touched, the kept ones
 * are subtracted, and the resulting plan waits for a confirm. A confirmed plan is written and
 * carried out at the next start.
 * <p>
 * The region files are read by hand.
 */
public final class Pruner
{
	private static final Logger LOG = SeasonsLog.get();

	/** The vertical step used when probing a chunk column for a hall. */
	private static final int HALL_STEP = 16;

	/** How long a plan waits for its confirm before it is thrown away. */
	static final Duration CONFIRM_WITHIN =
		Duration.ofMinutes(15);

	/** What the map draws over a chunk. */
	public enum Mark { GOING, KEPT }

	/** One square on the map, with the shade it wears. */
	public record Shown(int x, int z, Mark mark) {}

	private final Platform platform;

	private final ConfigHolder config;

	private final Clock clock;

	private final AuditLog audit;

	private final Announcer announcer;

	private final PickerService picker;

	private final MapPublisher maps;

	/**
	 * Root folder under which the plan file data/prune.json and the backups folder are resolved.
	 */
	private final Path seasons;

	/**
	 * Gates the whole prune command and picks which admins hear the finished-prune announcement in
	 * started().
	 */
	private final String permission;

	/**
	 * Run after shown is replaced in planned() and cancel(), on the thread that made the change.
	 */
	private final List<Runnable> changed = new java.util.ArrayList<>();

	private Messages messages()
	{
		return config.get().messages();
	}

	/**
	 * The last scanned plan, held only in memory; confirm() accepts it only within CONFIRM_WITHIN
	 * of pendingAt.
	 */
	private @Nullable PrunePlan pending;

	private Instant pendingAt = Instant.EPOCH;

	/**
	 * Replaced with a new list in planned() and cancel() rather than edited, so a list already
	 * handed out by shown() keeps its old marks.
	 */
	private List<Shown> shown = List.of();

	/**
	 * Set just before the async scan and cleared on the global scheduler by planned() or the
	 * failure handler, so a second request meanwhile gets the busy reply.
	 */
	private boolean scanning;

	public Pruner(
		Platform platform, ConfigHolder config,
		Clock clock, AuditLog audit, Announcer announcer,
		PickerService picker, MapPublisher maps,
		Path seasons, String permission)
	{
		this.platform = platform;
		this.config = config;
		this.clock = clock;
		this.audit = audit;
		this.announcer = announcer;
		this.picker = picker;
		this.maps = maps;
		this.seasons = seasons;
		this.permission = permission;
	}

	private Path planFile()
	{
		return seasons.resolve("data/prune.json");
	}

	/** Call this when the shaded squares come or go, so connected maps repaint. */
	public void onChanged(Runnable listener)
	{
		this.changed.add(listener);
	}

	/** Where the map should draw over the world this instant. */
	public List<Shown> shown()
	{
		return shown;
	}

	/**
	 * At start, report the result of the last prune once, then remove backups older than
	 * the configured keep time.
	 */
	public void started()
	{
		try
		{
			Optional<PrunePlan> plan = PrunePlan.read(this.planFile());
			// Only a result whose reported flag is false is announced, so each finished prune is
			// reported once.
			if (plan.isPresent() && plan.get().result().filter(r -> !r.reported()).isPresent())
			{
				PrunePlan.Result r = plan.get().result().get();
				this.audit.record("Seasons", "prune", r.pruned() + " chunks", "done",
					"skipped " + r.skipped().size() + ", backup " + r.backup());
				this.announcer.admins(this.permission, "prune.done",
					"count", Integer.toString(r.pruned()),
					"skipped", Integer.toString(r.skipped().size()),
					"backup", r.backup());
				this.redrawMap(plan.get());
				// The plan is rewritten with reported set to true; if this write throws, the
				// exception is logged below and the same result is announced again at the next
				// start.
				plan.get()
					.withResult(new PrunePlan.Result(r.at(), r.pruned(), r.skipped(), r.backup(), r.emptied(), true))
					.write(this.planFile());
			}
		}
		catch (IOException | java.lang.RuntimeException e)
		{
			LOG.warn("Can't read the prune's result: {}", e.getMessage());
		}
		// Outside the try, so old backups are tidied even when the plan file can't be read.
		this.removeOldBackups(this.config.get().config().picker().pruneKeep());
	}

	/** Redraw the map regions that held pruned chunks. */
	private void redrawMap(PrunePlan plan)
	{
		Set<Long> regions = new LinkedHashSet<>();
		for (PrunePlan.Chunk c : plan.chunks())
		{
			// A region spans 32 chunks a side, and the arithmetic shift floors, so chunk -1 falls
			// in region -1; the set keeps each region once.
			regions.add(key(c.x() >> 5, c.z() >> 5));
		}
		List<MapPublisher.Bounds> areas = new ArrayList<>();
		for (long region : regions)
		{
			// A region spans 512 blocks, so region -1 covers blocks -512 to -1 on that axis.
			int minX = x(region) * 512;
			int minZ = z(region) * 512;
			areas.add(new MapPublisher.Bounds(minX, minZ, minX + 511, minZ + 511));
		}
		this.maps.redraw("minecraft:overworld", areas);
	}

	/** Delete the prune backups older than the configured keep time. */
	private void removeOldBackups(Duration keep)
	{
		Path backups = this.seasons.resolve("backups");
		if (!Files.isDirectory(backups))
		{
			return;
		}

		// A backup folder whose last-modified time is earlier than now minus keep is deleted.
		Instant before = this.clock.instant().minus(keep);
		try (Stream<Path> list = Files.list(backups))
		{
			for (Path dir : list.filter(p -> p.getFileName().toString().startsWith("prune-")).toList())
			{
				if (Files.getLastModifiedTime(dir).toInstant().isBefore(before))
				{
					deleteTree(dir);
					LOG.info("Removed the prune backup {}, kept {}", dir.getFileName(), keep);
				}
			}
		}
		catch (IOException e)
		{
			LOG.warn("Can't tidy the prune backups: {}", e.getMessage());
		}
	}

	private static void deleteTree(Path root) throws IOException
	{
		try (Stream<Path> files = Files.walk(root))
		{
			// Reverse path order puts every child before its parent, so files are deleted before
			// the folders that hold them and each folder is empty when its turn comes.
			for (Path p : files.sorted(java.util.Comparator.reverseOrder()).toList())
			{
				Files.delete(p);
			}
		}
	}

	/**
	 * The {@code prune} command and its subcommands. A plan can be made as a dry run, and
	 * nothing is deleted until it is confirmed.
	 */
	public CommandNode node()
	{
		// The two --dry-run branches differ only in the last reply planned() sends; a dry-run plan
		// is still stored as pending. The area radius is in blocks, from 16 to 5000.
		return CommandNode.literal("prune").permission(this.permission)
			.then(CommandNode.literal("candidates").executes(this::candidates)
				.then(CommandNode.literal("--dry-run").executes(this::candidatesDry)))
			.then(CommandNode.literal("area")
				.then(CommandNode.argument("x", ArgumentType.integer(-30_000_000, 30_000_000))
					.then(CommandNode.argument("z", ArgumentType.integer(-30_000_000, 30_000_000))
						.then(CommandNode.argument("radius", ArgumentType.integer(16, 5000)).executes(this::area)
							.then(CommandNode.literal("--dry-run").executes(this::areaDry))))))
			.then(CommandNode.literal("confirm").executes(this::confirm))
			.then(CommandNode.literal("cancel").executes(this::cancel))
			.then(CommandNode.literal("status").executes(this::status))
			.then(CommandNode.literal("clean").executes(this::clean))
			.build();
	}

	void candidates(CommandSource source, Arguments arguments)
	{
		this.plan(source, Optional.empty(), false);
	}

	void candidatesDry(CommandSource source, Arguments arguments)
	{
		this.plan(source, Optional.empty(), true);
	}

	void area(CommandSource source, Arguments arguments)
	{
		// The array holds block x, block z and radius in that order; wanted() and addCircle() read
		// it by those positions.
		this.plan(source,
			Optional.of(new int[] { arguments.integer("x"), arguments.integer("z"), arguments.integer("radius") }), false);
	}

	void areaDry(CommandSource source, Arguments arguments)
	{
		this.plan(source,
			Optional.of(new int[] { arguments.integer("x"), arguments.integer("z"), arguments.integer("radius") }), true);
	}

	/** What the area asked for, or the losing previews and the candidate ring of every season, the spawns left out. */
	private Set<Long> wanted(ConfigSnapshot snapshot, Optional<int[]> area)
	{
		Set<Long> chunks = new LinkedHashSet<>();
		if (area.isPresent())
		{
			// An area request returns only its circle, without the losing previews or candidate
			// rings.
			addCircle(chunks, area.get()[0], area.get()[1], area.get()[2]);
			return chunks;
		}

		/* The previews generated for pins that lost the pick. */
		Set<String> losing = this.picker.losingPins();
		for (Previews.Chunk c : this.picker.previews().generated())
		{
			if (losing.contains(c.pin()))
			{
				chunks.add(key(c.x(), c.z()));
			}
		}

		/* And every overworld candidate point that did not become a spawn. */
		int radius = snapshot.config().picker().candidateRadius();
		for (SeasonFile file : snapshot.seasons().values())
		{
			for (Map.Entry<String, Position> candidate : file.spawnCandidates().entrySet())
			{
				Position at = candidate.getValue();
				if (!at.dimension().equals("minecraft:overworld"))
				{
					continue;
				}

				// A candidate counts as a spawn when any season's spawn shares its block X and Z;
				// the spawn's dimension is not compared.
				boolean isSpawn = snapshot.seasons().values().stream()
					.flatMap(f -> f.spawn().stream())
					.anyMatch(s -> s.blockX() == at.blockX() && s.blockZ() == at.blockZ());
				if (!isSpawn)
				{
					addCircle(chunks, at.blockX(), at.blockZ(), radius);
				}
			}
		}
		return chunks;
	}

	private static void addCircle(Set<Long> chunks, int x, int z, int radius)
	{
		// The loops cover every chunk touching the bounding square, then keep those whose centre
		// lies within radius + 8 blocks. For x = 0 and radius 16, cx runs from -1 to 1, and chunk
		// 1, centred at 24, passes because 24 <= 24.
		for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++)
		{
			for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++)
			{
				if (Math.hypot(cx * 16 + 8 - x, cz * 16 + 8 - z) <= radius + 8)
				{
					chunks.add(key(cx, cz));
				}
			}
		}
	}

	static long key(int x, int z)
	{
		// z is masked to 32 bits so a negative z does not sign-extend into the x half. key(-1, -1)
		// sets all 64 bits; x() shifts back to -1 and z() truncates to -1.
		return ((long) x << 32) | (z & 0xffffffffL);
	}

	static int x(long key)
	{
		return (int) (key >> 32);
	}

	static int z(long key)
	{
		return (int) key;
	}

	/** Whether something of ours, or the pick's, lives there: then it is never a candidate. */
	private Optional<String> protectedBy(ConfigSnapshot snapshot, int cx, int cz)
	{
		// The chunk centre in block coordinates: chunk 2 is centred on block 40.
		int x = cx * 16 + 8;
		int z = cz * 16 + 8;
		SeasonsConfig.Picker settings = snapshot.config().picker();

		for (SeasonFile file : snapshot.seasons().values())
		{
			for (Zone zone : file.zones().values())
			{
				if (!zone.dimension().equals("minecraft:overworld"))
				{
					continue;
				}

				/* Any column of the chunk inside the zone, at any height, protects it. */
				if (zone.shape().reaches(cx * 16, cz * 16, cx * 16 + 15, cz * 16 + 15))
				{
					return Optional.of("zone");
				}
			}

			Optional<Position> spawn = file.spawn().filter(s -> s.dimension().equals("minecraft:overworld"));
			// The seasonRadius check measures from the chunk centre to the season's overworld
			// spawn, in blocks.
			if (spawn.isPresent() && Math.hypot(x - spawn.get().blockX(), z - spawn.get().blockZ()) <= settings.seasonRadius())
			{
				return Optional.of("spawn");
			}
		}

		/* Chunks near the winning spot are kept. */
		Optional<int[]> winner = this.picker.winningSpot();
		// winningSpot gives block x and z; chunks whose centre lies within the larger of
		// candidateRadius and preview of it are kept.
		if (winner.isPresent()
			&& Math.hypot(x - winner.get()[0], z - winner.get()[1]) <= Math.max(settings.candidateRadius(), settings.preview()))
		{
			return Optional.of("winner");
		}

		// The probes run from y -64 to 304, 24 positions at the chunk centre, so a hall can be
		// missed only if it falls between two probes.
		for (int y = -64; y < 320; y += HALL_STEP)
		{
			if (snapshot.inHall(new Position("minecraft:overworld", x, y, z, 0, 0)))
			{
				return Optional.of("hall");
			}
		}

		// No reason here does not make the chunk go: scan() still asks PrunePlan.keep about its
		// contents.
		return Optional.empty();
	}

	private void plan(CommandSource source, Optional<int[]> area, boolean dry)
	{
		Messages m = this.messages();
		ConfigSnapshot snapshot = this.config.get();
		// The checks run in order: prune disabled, no overworld region folder, a scan already
		// running, nothing wanted. Each replies and stops before any state changes.
		if (!snapshot.config().picker().prune())
		{
			source.reply(m.get("prune.off"));
			return;
		}

		Optional<Path> regions = this.platform.storage().regionFolder("minecraft:overworld");
		if (regions.isEmpty())
		{
			source.reply(m.get("prune.no-world"));
			return;
		}

		if (this.scanning)
		{
			source.reply(m.get("prune.busy"));
			return;
		}

		Set<Long> wanted = this.wanted(snapshot, area);
		if (wanted.isEmpty())
		{
			source.reply(m.get("prune.nothing"));
			return;
		}

		// Protection is worked out here, before the async scan, so the task receives only a
		// finished map.
		Map<Long, String> protectedChunks = new LinkedHashMap<>();
		for (long k : wanted)
		{
			this.protectedBy(snapshot, x(k), z(k)).ifPresent(why -> protectedChunks.put(k, why));
		}

		// Set before runAsync so a request arriving during the scan sees it.
		this.scanning = true;
		source.reply(m.get("prune.scanning", "count", Integer.toString(wanted.size())));

		/* The region folder's parent holds the region, entities and poi folders. */
		Path folder = Objects.requireNonNullElse(regions.get().getParent(), regions.get());
		// The configured duration is converted to game ticks at 20 per second: five minutes is 300
		// seconds, or 6000.
		long inhabited = snapshot.config().picker().pruneInhabited().toSeconds() * 20;
		int margin = snapshot.config().picker().pruneMargin();
		String by = source.player().flatMap(p -> this.platform.players().find(p)).map(p -> p.name()).orElse("console");

		this.platform.scheduler().runAsync(() ->
		{
			try
			{
				PrunePlan made = this.scan(folder, wanted, protectedChunks, inhabited, margin, by);
				// The plan is handed back to the global scheduler so pending, shown and scanning
				// change only there.
				this.platform.scheduler().runGlobal(() -> this.planned(source, made, dry));
			}
			catch (IOException | java.lang.RuntimeException e)
			{
				this.platform.scheduler().runGlobal(() ->
				{
					// Clearing the flag on failure lets the next request scan again.
					this.scanning = false;
					source.reply(m.get("prune.failed", "error", String.valueOf(e.getMessage())));
				});
			}
		});
	}

	/** Read before delete: every asked chunk, its state and the ones near it that stayed. */
	PrunePlan scan(Path folder, Set<Long> wanted, Map<Long, String> protectedChunks, long inhabited, int margin, String by)
		throws IOException
	{
		// kept counts chunks by reason, keep holds the kept keys for the margin pass, and
		// candidates keeps the wanted order.
		Map<String, Integer> kept = new LinkedHashMap<>();
		Set<Long> keep = new HashSet<>();
		Map<Long, PrunePlan.Chunk> candidates = new LinkedHashMap<>();

		for (long k : wanted)
		{
			int cx = x(k);
			int cz = z(k);
			Optional<byte[]> region = RegionFiles.raw(folder.resolve("region"), cx, cz);
			if (region.isEmpty())
			{
				// A chunk with no entry in its region file is counted neither as kept nor as
				// going.
				continue;
			}

			String reason = protectedChunks.get(k);
			Optional<byte[]> entities = RegionFiles.raw(folder.resolve("entities"), cx, cz);
			// A protection reason takes precedence, so the chunk's entities are read but its
			// contents are not judged.
			Optional<String> why = reason != null ? Optional.of(reason) : PrunePlan.keep(region, entities, inhabited);
			if (why.isPresent())
			{
				keep.add(k);
				kept.merge(why.get(), 1, Integer::sum);
				continue;
			}

			// The hashes record the region, entities and poi bytes as they were read now; an
			// absent entry is hashed as an empty array.
			candidates.put(k, new PrunePlan.Chunk(cx, cz,
				RegionFiles.hash(region),
				RegionFiles.hash(entities),
				RegionFiles.hash(RegionFiles.raw(folder.resolve("poi"), cx, cz))));
		}

		/* A candidate within the margin of a kept chunk is kept too. */
		List<PrunePlan.Chunk> going = new ArrayList<>();
		// The margin pass runs only after every wanted chunk has been read, so keep holds every
		// kept chunk in the ask.
		for (Map.Entry<Long, PrunePlan.Chunk> c : candidates.entrySet())
		{
			if (this.nearKept(c.getValue(), keep, folder, inhabited, margin, wanted))
			{
				kept.merge("margin", 1, Integer::sum);
				continue;
			}

			going.add(c.getValue());
		}

		// The plan starts unconfirmed and without a result.
		return new PrunePlan(this.clock.instant(), by, folder.toAbsolutePath().toString(),
			going, kept, false, Optional.empty());
	}

	private static boolean nearKept(
		PrunePlan.Chunk c, Set<Long> keep, Path folder, long inhabited, int margin, Set<Long> wanted
	) throws IOException
	{
		// The square around the chunk, without the chunk itself: margin 2 checks 24 neighbours,
		// and margin 0 checks none.
		for (int dx = -margin; dx <= margin; dx++)
		{
			for (int dz = -margin; dz <= margin; dz++)
			{
				if (dx == 0 && dz == 0)
				{
					continue;
				}

				long k = key(c.x() + dx, c.z() + dz);
				if (keep.contains(k))
				{
					return true;
				}

				/* A neighbour outside the ask is read here; the ones inside it were judged by the scan. */
				if (!wanted.contains(k))
				{
					Optional<byte[]> region = RegionFiles.raw(folder.resolve("region"), c.x() + dx, c.z() + dz);
					if (region.isPresent() && PrunePlan.keep(region,
						RegionFiles.raw(folder.resolve("entities"), c.x() + dx, c.z() + dz), inhabited).isPresent())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private void planned(CommandSource source, PrunePlan made, boolean dry)
	{
		this.scanning = false;
		Messages m = this.messages();
		// Any earlier unconfirmed plan is replaced, and the confirm window starts when the plan
		// arrives, not when the scan began.
		this.pending = made;
		this.pendingAt = this.clock.instant();

		List<Shown> marks = new ArrayList<>();
		made.chunks().forEach(c -> marks.add(new Shown(c.x(), c.z(), Mark.GOING)));
		this.shown = marks;
		this.changed.forEach(Runnable::run);

		source.reply(m.get("prune.plan", "going", Integer.toString(made.chunks().size()),
			"kept", Integer.toString(made.kept().values().stream().mapToInt(Integer::intValue).sum())));
		made.kept().forEach((why, count) -> source.reply(m.get("prune.kept-line",
			"why", m.text("prune.why." + why), "count", Integer.toString(count))));

		// With nothing going no confirm is offered, and confirm() would refuse the empty plan
		// anyway.
		if (made.chunks().isEmpty())
		{
			source.reply(m.get("prune.nothing-to-go"));
			return;
		}

		source.reply(m.get(dry ? "prune.dry-done" : "prune.confirm-offer"));
	}

	void confirm(CommandSource source, Arguments arguments)
	{
		Messages m = this.messages();
		PrunePlan plan = this.pending;
		// isAfter is strict, so a plan made at minute 0 can still be confirmed at exactly minute
		// 15.
		if (plan == null || plan.chunks().isEmpty()
			|| this.clock.instant().isAfter(this.pendingAt.plus(CONFIRM_WITHIN)))
		{
			source.reply(m.get("prune.no-plan"));
			return;
		}

		PrunePlan confirmed = plan.confirmedNow();
		try
		{
			// The confirmed copy is written before pending is cleared, so a failed write leaves
			// the plan in memory to confirm again.
			confirmed.write(this.planFile());
		}
		catch (IOException e)
		{
			source.reply(m.get("prune.failed", "error", String.valueOf(e.getMessage())));
			return;
		}

		this.pending = null;
		String by = source.player().flatMap(p -> this.platform.players().find(p)).map(p -> p.name()).orElse("console");
		this.audit.record(by, "prune", plan.chunks().size() + " chunks", "confirmed", "at the next start");
		source.reply(m.get("prune.confirmed", "count", Integer.toString(plan.chunks().size())));
	}

	void cancel(CommandSource source, Arguments arguments)
	{
		Messages m = this.messages();
		// Memory and map marks are cleared whatever the file holds.
		this.pending = null;
		this.shown = List.of();
		this.changed.forEach(Runnable::run);
		try
		{
			/* A confirmed plan that has not run yet is deleted too. */
			Optional<PrunePlan> plan = PrunePlan.read(this.planFile());
			// Only a plan that is confirmed and has no result yet is deleted; a finished plan's
			// file stays, and the reply is cleared instead of cancelled.
			if (plan.isPresent() && plan.get().confirmed() && plan.get().result().isEmpty())
			{
				Files.delete(this.planFile());
				source.reply(m.get("prune.cancelled"));
				return;
			}
		}
		catch (IOException e)
		{
			source.reply(m.get("prune.failed", "error", String.valueOf(e.getMessage())));
			return;
		}
		source.reply(m.get("prune.cleared"));
	}

	void status(CommandSource source, Arguments arguments)
	{
		source.reply(this.statusLine());
	}

	/** The prune's current state as one line. */
	public Message statusLine()
	{
		Messages m = this.messages();
		try
		{
			// Reads only the file, so a pending plan that has not been confirmed reads as none.
			Optional<PrunePlan> plan = PrunePlan.read(this.planFile());
			if (plan.isEmpty())
			{
				return m.get("prune.status-none");
			}
			if (plan.get().result().isPresent())
			{
				PrunePlan.Result r = plan.get().result().get();
				return m.get("prune.status-done", "count", Integer.toString(r.pruned()),
					"skipped", Integer.toString(r.skipped().size()), "backup", r.backup());
			}
			// An unconfirmed plan on disk reads the same as no plan.
			return plan.get().confirmed()
				? m.get("prune.status-waiting", "count", Integer.toString(plan.get().chunks().size()))
				: m.get("prune.status-none");
		}
		catch (IOException | java.lang.RuntimeException e)
		{
			return m.get("prune.failed", "error", String.valueOf(e.getMessage()));
		}
	}

	void clean(CommandSource source, Arguments arguments)
	{
		Messages m = this.messages();
		// Removes every prune- backup whatever its age; an error stops the loop and replies,
		// leaving earlier deletions done and no audit entry.
		Path backups = this.seasons.resolve("backups");
		int removed = 0;
		if (Files.isDirectory(backups))
		{
			try (Stream<Path> list = Files.list(backups))
			{
				for (Path dir : list.filter(p -> p.getFileName().toString().startsWith("prune-")).toList())
				{
					deleteTree(dir);
					removed++;
				}
			}
			catch (IOException e)
			{
				source.reply(m.get("prune.failed", "error", String.valueOf(e.getMessage())));
				return;
			}
		}

		String by = source.player().flatMap(p -> this.platform.players().find(p)).map(p -> p.name()).orElse("console");
		this.audit.record(by, "prune", "backups", "removed", Integer.toString(removed));
		source.reply(m.get("prune.cleaned", "count", Integer.toString(removed)));
	}

	static List<String> words(String text)
	{
		// Delegates to Words.of.
		return Words.of(text);
	}

	static void report(java.util.function.Consumer<String> to, PrunePlan plan)
	{
		// Sends a single line with the count of chunks going.
		to.accept(plan.chunks().size() + " going");
	}
}
