/*
 * Generates the world chunks around queued pins, one job at a time, from a task that repeats every
 * 100 ms. queue adds jobs, and each tick either takes the next job and keeps only the chunks not
 * yet generated, or starts up to two chunk generations. The results come back through the global
 * scheduler, so the counters and the generated map only change on that thread. Each recorded chunk
 * is keyed by its coordinates and counts against the budget that bind supplies. The map is saved
 * to a JSON file through the serial writer.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Generates preview chunks around queued pins, one job at a time, on a repeating global task.
 * Chunks already present in the world are skipped, work pauses while the server is slow, and
 * generation stops once the budget of recorded chunks is used up. Every generated chunk is
 * recorded with its pin and game version and saved to a JSON file.
 */
public final class Previews {
   private static final Logger LOG = SeasonsLog.get();

   /** Most chunks generated per tick. */
   private static final int AT_ONCE = 2;
   /** Ticks taking longer than this many milliseconds start no new chunks. */
   private static final double BUSY_MS = 45.0;

   private final Platform platform;
   private final Path file;
   private final SerialWriter writer;

   public record Chunk(int x, int z, String pin, String version) {
   }

   /** What the rest of the picker is told; once per chunk, and a last word when it finishes. */
   public record Progress(String pin, int done, int total, boolean finished, boolean outOfBudget) {
   }

   /** One pin's area to generate; its chunks are ordered outward from the centre. */
   public record Job(String pin, int centerX, int centerZ, int side) {
      /**
       * Turns block coordinates into chunk coordinates by shifting right by 4, which rounds down
       * for negative values too. For centre (100, -40) and side 64, half is 32, x runs from 4 to 8
       * and z from -5 to -1, giving 25 chunks around the centre chunk (6, -3).
       */
      List<int[]> chunks() {
         int half = side / 2;
         int fromX = (centerX - half) >> 4;
         int toX = (centerX + half) >> 4;
         int fromZ = (centerZ - half) >> 4;
         int toZ = (centerZ + half) >> 4;
         int cx = centerX >> 4;
         int cz = centerZ >> 4;
         List<int[]> out = new ArrayList<>();
         for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
               out.add(new int[]{x, z});
            }
         }
         // Sorting by the larger axis distance orders the chunks ring by ring outward. List.sort
         // is stable, so chunks on the same ring keep their row order.
         out.sort((a, b) -> Integer.compare(
               Math.max(Math.abs(a[0] - cx), Math.abs(a[1] - cz)),
               Math.max(Math.abs(b[0] - cx), Math.abs(b[1] - cz))));
         return out;
      }
   }

   /**
    * Keys are "x,z" strings, so each chunk has one record. Generating it again for another pin
    * replaces the pin and version.
    */
   private final Map<String, Chunk> generated = new LinkedHashMap<>();
   private final Deque<Job> queue = new ArrayDeque<>();
   private @Nullable Job current;
   /**
    * remaining, done and total describe only the current job. They are reset when a new job is
    * taken.
    */
   private List<int[]> remaining = List.of();
   private int done;
   private int total;
   /**
    * Counts generations started but not yet reported back. tick starts nothing while it is above
    * zero.
    */
   private int inFlight;
   private @Nullable ScheduledTask task;

   /**
    * Until bind is called the budget is 0, so any job ends as out of budget as soon as it has
    * chunks left to make.
    */
   private IntSupplier budget = () -> 0;
   private BiConsumer<Progress, String> progress = (p, v) -> {
   };

   public Previews(Platform platform, Path file, SerialWriter writer) {
      this.platform = platform;
      this.file = file;
      this.writer = writer;
   }

   /** Sets where the budget comes from and who is told of progress. */
   public void bind(IntSupplier budget, BiConsumer<Progress, String> progress) {
      this.budget = budget;
      this.progress = progress;
   }

   public void load() {
      if (!Files.exists(file)) {
         return;
      }
      try {
         JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
         for (JsonElement e : o.getAsJsonArray("chunks")) {
            JsonArray c = e.getAsJsonArray();
            Chunk chunk = new Chunk(c.get(0).getAsInt(), c.get(1).getAsInt(),
                  c.get(2).getAsString(), c.get(3).getAsString());
            generated.put(key(chunk.x(), chunk.z()), chunk);
         }
      } catch (IOException | RuntimeException e) {
         LOG.warn("Can't read {}: {}", file, e.getMessage());
      }
   }

   public void start() {
      task = platform.scheduler().runGlobalRepeating(Duration.ofMillis(100), this::tick);
   }

   public void stop() {
      if (task != null) {
         task.cancel();
         task = null;
      }
   }

   public List<Chunk> generated() {
      return List.copyOf(generated.values());
   }

   /** Preview chunks recorded so far, counted against the budget. */
   public int used() {
      return generated.size();
   }

   /** Drops the records of chunks generated for these pins and saves. */
   public void forget(Collection<String> pins) {
      // The save runs right after removal, so the file no longer counts those chunks against the
      // budget.
      generated.values().removeIf(c -> pins.contains(c.pin()));
      save();
   }

   public void queue(Job job) {
      // At most one job per pin, counting the one in progress. A second queue call for the same
      // pin is ignored, even if its area differs.
      if ((current != null && current.pin().equals(job.pin()))
            || queue.stream().anyMatch(j -> j.pin().equals(job.pin()))) {
         return;
      }
      queue.add(job);
   }

   /** Drops the queue and the job in progress. */
   public void clear() {
      // Generations already started still report back, because their callbacks hold their own job.
      // Their chunks are recorded and their progress is sent after the clear.
      queue.clear();
      current = null;
      remaining = List.of();
   }

   public boolean busy() {
      return current != null || !queue.isEmpty();
   }

   public Optional<String> running() {
      return Optional.ofNullable(current).map(Job::pin);
   }

   private void tick() {
      // Wait until the previous batch has finished.
      if (inFlight > 0) {
         return;
      }
      // A new job is taken only when none is in progress. The whole area is checked against the
      // world once, at that moment.
      if (current == null) {
         current = queue.poll();
         if (current == null) {
            return;
         }
         List<int[]> needed = new ArrayList<>();
         for (int[] c : current.chunks()) {
            // Chunks that already exist are skipped and never recorded, so they cost no budget.
            if (!platform.world().chunkGenerated("minecraft:overworld", c[0], c[1])) {
               needed.add(c);
            }
         }
         remaining = needed;
         done = 0;
         total = needed.size();
      }
      Job job = current;

      // Ending a job reports done as total, including chunks whose generation failed, and saves
      // the map.
      if (remaining.isEmpty()) {
         progress.accept(new Progress(job.pin(), total, total, true, false), version());
         current = null;
         save();
         return;
      }

      // If the server is behind, defer rather than add to its tick time.
      if (platform.world().tickMillis() > BUSY_MS) {
         return;
      }

      // Budget used up: end this job as out of budget.
      if (used() >= budget.getAsInt()) {
         progress.accept(new Progress(job.pin(), done, total, true, true), version());
         current = null;
         remaining = List.of();
         save();
         return;
      }

      // The batch is the smallest of two, the room left in the budget and the chunks remaining.
      // With a budget of 10 and 9 used, only one chunk starts.
      int room = budget.getAsInt() - used();
      List<int[]> batch = new ArrayList<>(remaining.subList(0,
            Math.min(Math.min(AT_ONCE, room), remaining.size())));
      remaining = new ArrayList<>(remaining.subList(batch.size(), remaining.size()));

      String version = version();
      for (int[] c : batch) {
         inFlight++;
         platform.world().generateChunk("minecraft:overworld", c[0], c[1])
               .whenComplete((ok, failure) -> platform.scheduler().runGlobal(() -> {
                  inFlight--;
                  if (failure == null) {
                     generated.put(key(c[0], c[1]), new Chunk(c[0], c[1], job.pin(), version));
                  } else {
                     LOG.warn("A preview chunk at {} {} couldn't be generated: {}", c[0], c[1],
                           failure.getMessage());
                  }
                  // A failed chunk still counts as done, so the job can finish, but it is not
                  // recorded and costs no budget.
                  done++;
                  // The map is saved after every 16 completed chunks and again when a job ends.
                  if (done % 16 == 0) {
                     save();
                  }
                  progress.accept(new Progress(job.pin(), done, total, false, false), version);
               }));
      }
   }

   private String version() {
      return platform.world().gameVersion();
   }

   private static String key(int x, int z) {
      return x + "," + z;
   }

   private void save() {
      JsonObject o = new JsonObject();
      o.addProperty("version", 1);
      JsonArray chunks = new JsonArray();
      for (Chunk c : generated.values()) {
         JsonArray a = new JsonArray();
         a.add(c.x());
         a.add(c.z());
         a.add(c.pin());
         a.add(c.version());
         chunks.add(a);
      }
      o.add("chunks", chunks);
      // The bytes are built before submitting, so the write holds the map as it was at this call,
      // even if it changes before the writer runs.
      byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
      writer.submit(() -> {
         Files.createDirectories(file.getParent());
         AtomicFiles.write(file, bytes);
         return Boolean.TRUE;
      });
   }
}
