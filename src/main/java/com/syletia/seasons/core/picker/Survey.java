/*
 * Builds and caches the data behind the picker's map. ensure either hands back a stored Result
 * that fits the bound, resolution, biome flag and game version, or starts a survey. A survey first
 * searches for strongholds a few grid points per scheduled step. Then, if asked, it samples biomes
 * on a background thread that pauses while ticks are slow. Both stages report into progress. At
 * the end the Result is stored, passed to the callback on the global scheduler and queued for
 * writing; load and forget read and delete the same file.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The picker's map data: strongholds found around a grid covering the bound, and optionally a
 * run-length biome layer sampled around the ring. The result is kept on disk and reused while the
 * parameters and game version fit.
 */
public final class Survey {
	private static final Logger LOG = SeasonsLog.get();
	/** Underground biomes: when the first sample hits one of these, a higher sample is taken instead. */
	private static final Set<String> CAVES = Set.of("minecraft:lush_caves", "minecraft:dripstone_caves", "minecraft:deep_dark");
	/**
	 * Spacing, in blocks, between the stronghold search origins.
	 */
	static final int SEARCH_STEP = 2_000;
	/** Stronghold searches per scheduled step. */
	private static final int SEARCHES_PER_TICK = 8;
	/** Biome samples between throttle checks. */
	private static final int SAMPLES_PER_SLICE = 2_048;
	/** Milliseconds per tick above which the sampler waits. */
	private static final double BUSY_MS = 40.0;

	private final Platform platform;
	private final Path file;
	private final SerialWriter writer;
	private final Clock clock;
	/**
	 * Null until a survey finishes or load succeeds. It is replaced whole, so readers always see
	 * one complete Result.
	 */
	private volatile @Nullable Result result;
	private volatile boolean running;
	private volatile double progress;

	public record Result(
		int bound,
		int resolution,
		boolean biomes,
		List<String> palette,
		/** Run-length rows of (palette index, length) pairs, -1 for unsampled; the row/column origin is (-bound, -bound). */
		List<int[]> rows,
		List<PickerMap.Stronghold> strongholds,
		String version,
		Instant made
	) {
		public Result {
			palette = List.copyOf(palette);
			rows = List.copyOf(rows);
			strongholds = List.copyOf(strongholds);
		}

		/**
		 * The row and column come from floor division by resolution after shifting by bound; run
		 * lengths are then summed until one covers the column. For the row [-1, 3, 0, 2], column 4
		 * falls in the second run and gives palette entry 0. Columns 0 to 2 give empty, and column
		 * 5 or more runs off the end and also gives empty.
		 */
		public Optional<String> biome(final int x, final int z) {
			// An empty palette means no biomes were sampled.
			if (this.palette.isEmpty()) {
				return Optional.empty();
			}
			final int row = Math.floorDiv(z + this.bound, this.resolution);
			final int col = Math.floorDiv(x + this.bound, this.resolution);
			if (row < 0 || row >= this.rows.size() || col < 0) {
				return Optional.empty();
			}
			final int[] runs = this.rows.get(row);
			int at = 0;
			for (int i = 0; i + 1 < runs.length; i += 2) {
				at += runs[i + 1];
				if (col < at) {
					return runs[i] < 0 ? Optional.empty() : Optional.of(this.palette.get(runs[i]));
				}
			}
			return Optional.empty();
		}

		/**
		 * The ring bounds are not compared, so a stored result is reused even when only the ring
		 * changed.
		 */
		boolean fits(final int bound, final int resolution, final boolean biomes, final String version) {
			return this.bound == bound && this.resolution == resolution && this.biomes == biomes && this.version.equals(version);
		}
	}

	public Survey(final Platform platform, final Path file, final SerialWriter writer, final Clock clock) {
		this.platform = platform;
		this.file = file;
		this.writer = writer;
		this.clock = clock;
	}

	public Optional<Result> result() {
		return Optional.ofNullable(this.result);
	}

	public boolean running() {
		return this.running;
	}

	/** 0..1: the stronghold search fills the first fifth, the biome layer the rest. */
	public double progress() {
		return this.progress;
	}

	/**
	 * A missing file leaves the result unset. A file that fails to parse or lacks a field is
	 * logged and ignored, so the next ensure surveys again.
	 */
	public void load() {
		if (!Files.exists(this.file)) {
			return;
		}
		try {
			this.result = read(JsonParser.parseString(Files.readString(this.file)).getAsJsonObject());
		} catch (final IOException | RuntimeException e) {
			LOG.warn("Can't read {}; the picker's map will be surveyed again: {}", this.file, e.getMessage());
		}
	}

	/** Runs the survey when there is no result fitting these parameters, unless one is already running;
	 * strongholds are searched first, then biomes if asked for. The result is handed to {@code done} on
	 * the global scheduler and written to disk. */
	public void ensure(final int bound, final int resolution, final boolean biomes, final int ringFrom, final int ringTo,
	                   final Consumer<Result> done) {
		final String version = this.platform.world().gameVersion();
		final Result now = this.result;
		// A fitting result is delivered at once on the calling thread. A call made while a survey
		// runs returns without ever calling done.
		if (now != null && now.fits(bound, resolution, biomes, version)) {
			done.accept(now);
			return;
		}
		if (this.running) {
			return;
		}
		this.running = true;
		this.progress = 0;

		this.strongholds(bound)
			.thenCompose(strongholds -> biomes
				? this.biomes(bound, resolution, ringFrom, ringTo).thenApply(b -> Map.entry(strongholds, b))
				: CompletableFuture.completedFuture(Map.entry(strongholds, Map.entry(List.<String>of(), List.<int[]>of()))))
			.whenComplete((both, failure) -> this.platform.scheduler().runGlobal(() -> {
				this.running = false;
				if (failure != null || both == null) {
					LOG.warn("The picker's map couldn't be surveyed: {}", failure == null ? "no result" : failure.getMessage());
					return;
				}
				final Result made = new Result(bound, resolution, biomes, both.getValue().getKey(),
					both.getValue().getValue(), both.getKey(), version, this.clock.instant());
				this.result = made;
				this.progress = 1;
				// The write is queued and not waited for; done is called straight after.
				this.writer.submit(() -> { this.write(made); return true; });
				done.accept(made);
			}));
	}

	private CompletableFuture<List<PickerMap.Stronghold>> strongholds(final int bound) {
		final List<int[]> starts = new ArrayList<>();
		// With bound 5000, each axis takes -5000, -3000, -1000, 1000, 3000 and 5000, which gives
		// 36 start points.
		for (int x = -bound; x <= bound; x += SEARCH_STEP) {
			for (int z = -bound; z <= bound; z += SEARCH_STEP) {
				starts.add(new int[] {x, z});
			}
		}
		// Different start points can return the same stronghold. The linked set keeps each one
		// once by equality, in the order found.
		final Set<PickerMap.Stronghold> found = new LinkedHashSet<>();
		final CompletableFuture<List<PickerMap.Stronghold>> out = new CompletableFuture<>();
		// A few searches per step, the next step scheduled later, until every grid point is done.
		final var loop = new Object() {
			int next;

			void step() {
				try {
					for (int i = 0; i < SEARCHES_PER_TICK && this.next < starts.size(); i++, this.next++) {
						final int[] at = starts.get(this.next);
						Survey.this.platform.world().nearestStronghold("minecraft:overworld", at[0], at[1], 4000)
							.map(PickerMap.Stronghold::rounded)
							.filter(s -> Math.abs(s.x()) <= bound && Math.abs(s.z()) <= bound)
							.ifPresent(found::add);
					}
				} catch (final RuntimeException e) {
					// Any search failure ends the loop at once, and no further step is scheduled.
					out.completeExceptionally(e);
					return;
				}
				Survey.this.progress = 0.2 * this.next / Math.max(1, starts.size());
				if (this.next >= starts.size()) {
					out.complete(List.copyOf(found));
				} else {
					Survey.this.platform.scheduler().runGlobalLater(Duration.ofMillis(50), this::step);
				}
			}
		};
		// The first step runs immediately on the calling thread; later ones follow 50 ms apart on
		// the global scheduler.
		loop.step();
		return out;
	}

	/** Samples the biome layer in the background as run-length rows, pausing every few thousand
	 * samples and while the server is busy. */
	private CompletableFuture<Map.Entry<List<String>, List<int[]>>> biomes(final int bound, final int resolution,
		final int ringFrom, final int ringTo) {
		final CompletableFuture<Map.Entry<List<String>, List<int[]>>> out = new CompletableFuture<>();
		this.platform.scheduler().runAsync(() -> {
			try {
				final Map<String, Integer> palette = new LinkedHashMap<>();
				final List<int[]> rows = new ArrayList<>();
				// Cells per side, including the centre cell. With bound 1000 and resolution 100
				// this gives 21, and row 0 is sampled at z -950, the middle of its cell.
				final int n = 2 * bound / resolution + 1;
				int samples = 0;
				/* Only columns within the ring, widened by four samples each way, are sampled; the rest stay -1. */
				final int inner = Math.max(0, ringFrom - resolution * 4);
				final int outer = ringTo + resolution * 4;

				for (int row = 0; row < n; row++) {
					final int z = -bound + row * resolution + resolution / 2;
					final List<Integer> runs = new ArrayList<>();
					// MIN_VALUE never equals a real index or -1, and a count of 0 keeps the first
					// column from emitting an empty run.
					int current = Integer.MIN_VALUE;
					int count = 0;
					for (int col = 0; col < n; col++) {
						final int x = -bound + col * resolution + resolution / 2;
						final double from = Math.hypot(x, z);
						int index = -1;
						if (from >= inner && from <= outer) {
							final String biome = this.sample(x, z);
							// Indexes are handed out in first-seen order (0, 1, 2 and so on),
							// since size is read before the new entry goes in.
							index = palette.computeIfAbsent(biome, b -> palette.size());
							samples++;
							// Only real samples are counted, so long stretches outside the ring
							// never cause a pause.
							if (samples % SAMPLES_PER_SLICE == 0) {
								this.pause();
							}
						}
						if (index == current) {
							count++;
						} else {
							if (count > 0) {
								runs.add(current);
								runs.add(count);
							}
							current = index;
							count = 1;
						}
					}
					// Closes the last run, so each row is a whole set of pairs whose lengths sum
					// to n.
					runs.add(current);
					runs.add(count);
					rows.add(runs.stream().mapToInt(Integer::intValue).toArray());
					this.progress = 0.2 + 0.8 * (row + 1) / n;
				}
				out.complete(Map.entry(List.copyOf(palette.keySet()), rows));
			} catch (final RuntimeException e) {
				out.completeExceptionally(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				out.completeExceptionally(e);
			}
		});
		return out;
	}

	private String sample(final int x, final int z) {
		/* Sampled at y 96; a cave biome there is replaced by the biome at y 160, if any. */
		String biome = this.platform.world()
			.computedBiome("minecraft:overworld", x, 96, z)
			.orElse("minecraft:plains");
		if (CAVES.contains(biome)) {
			biome = this.platform.world().computedBiome("minecraft:overworld", x, 160, z).orElse(biome);
		}
		return biome;
	}

	private void pause() throws InterruptedException {
		/* Always yield once, then wait while ticks are slow, for at most 200 checks (about 10 seconds). */
		Thread.sleep(5);
		for (int waited = 0; this.platform.world().tickMillis() > BUSY_MS && waited < 200; waited++) {
			Thread.sleep(50);
		}
	}

	private void write(final Result result) throws IOException {
		final JsonObject o = new JsonObject();
		// A format marker; read does not check it.
		o.addProperty("version", 1);
		o.addProperty("bound", result.bound());
		o.addProperty("resolution", result.resolution());
		o.addProperty("biomes", result.biomes());
		o.addProperty("game", result.version());
		o.addProperty("made", result.made().toString());
		final JsonArray palette = new JsonArray();
		result.palette().forEach(palette::add);
		o.add("palette", palette);
		final JsonArray rows = new JsonArray();
		for (final int[] row : result.rows()) {
			final JsonArray r = new JsonArray();
			for (final int v : row) {
				r.add(v);
			}
			rows.add(r);
		}
		o.add("rows", rows);
		final JsonArray strongholds = new JsonArray();
		for (final PickerMap.Stronghold s : result.strongholds()) {
			final JsonArray p = new JsonArray();
			p.add(s.x());
			p.add(s.z());
			strongholds.add(p);
		}
		o.add("strongholds", strongholds);

		Files.createDirectories(this.file.getParent());
		AtomicFiles.write(this.file, o.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A missing key or a wrong type throws a RuntimeException, which load catches.
	 */
	private static Result read(final JsonObject o) {
		final List<String> palette = new ArrayList<>();
		o.getAsJsonArray("palette").forEach(e -> palette.add(e.getAsString()));
		final List<int[]> rows = new ArrayList<>();
		o.getAsJsonArray("rows").forEach(e -> {
			final JsonArray r = e.getAsJsonArray();
			final int[] row = new int[r.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = r.get(i).getAsInt();
			}
			rows.add(row);
		});
		final List<PickerMap.Stronghold> strongholds = new ArrayList<>();
		o.getAsJsonArray("strongholds").forEach(e ->
			strongholds.add(new PickerMap.Stronghold(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt())));
		return new Result(o.get("bound").getAsInt(), o.get("resolution").getAsInt(), o.get("biomes").getAsBoolean(),
			palette, rows, strongholds, o.get("game").getAsString(), Instant.parse(o.get("made").getAsString()));
	}

	/** Throws the survey away, and its file. */
	public void forget() {
		// A survey still running is not stopped; when it finishes, it stores and writes a fresh
		// result.
		this.result = null;
		try {
			Files.deleteIfExists(this.file);
		} catch (final IOException e) {
			LOG.warn("Can't remove {}: {}", this.file, e.getMessage());
		}
	}
}
