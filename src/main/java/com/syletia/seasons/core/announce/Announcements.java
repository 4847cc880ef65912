/*
 * Runs a 5-second repeating tick that works out which announcement firings are due now, sends each
 * one not yet in the sent-set, and saves that set through the SerialWriter. start() must run first
 * because it loads earlier keys from announced.txt before scheduling the tick; stop() cancels it.
 * due() and occurrence() are static and take the config map and the instant, so timing can be
 * worked out without a scheduler. A firing is identified by config id, occurrence instant and lead
 * time, and that identity is what keeps ticks and restarts from sending it twice.
 */
package com.syletia.seasons.core.announce;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Announcements. The in-game reminder ladder: every configured announcement
 * fires at each of its lead times ("at - N") and at the moment it starts,
 * optionally keeps recurring on its `repeat` cadence, and every firing
 * reaches chat first, Discord after when enabled.
 *
 * <p>Firings persist by their occurrence key: a restart neither repeats an
 * announcement nor loses an imminent one; a reminder whose moment passed
 * more than the grace window ago is skipped rather than sent late.
 */
public final class Announcements {

  private static final Logger LOG = SeasonsLog.get();

  /** Most keys kept on disk; the oldest are dropped first. */
  private static final int KEEP = 500;

  /** A firing older than this is skipped. */
  static final Duration GRACE = Duration.ofMinutes(2);

  private final Scheduler scheduler;
  private final ConfigHolder config;
  private final Announcer announcer;
  private final SerialWriter writer;
  private final Clock clock;
  private final Path file;

  /**
   * Insertion order makes the first element the oldest key, which the trim in tick() relies on.
   */
  private final Set<String> sent = new LinkedHashSet<>();
  /**
   * Null before start() and after stop().
   */
  private @Nullable ScheduledTask task;

  public Announcements(
      Scheduler scheduler,
      ConfigHolder config,
      Announcer announcer,
      SerialWriter writer,
      Clock clock,
      Path data) {
    this.scheduler = scheduler;
    this.config = config;
    this.announcer = announcer;
    this.writer = writer;
    this.clock = clock;
    this.file = data.resolve("announced.txt");
  }

  /** Seed the sent-set from disk so nothing fires twice, and start the 5 s clock. */
  public void start() {
    try {
      // A missing file leaves the set empty; a read failure is logged and ticks still start, with
      // whatever was loaded.
      if (Files.exists(file)) sent.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
    } catch (IOException e) {
      LOG.warn("Can't read {}: {}", file, e.getMessage());
    }
    // Ticks come far more often than the two-minute grace window, so one firing is seen by many
    // ticks and only the sent-set keeps it from going out again.
    task = scheduler.runGlobalRepeating(Duration.ofSeconds(5), this::tick);
  }

  public void stop() {
    // stop() does nothing when the task was never started or was already cancelled.
    if (task != null) {
      task.cancel();
      task = null;
    }
  }

  /** One firing that is due now. `id` is the config key, `key()` the occurrence identity on disk. */
  record Due(String id, Instant at, Duration before, SeasonsConfig.Announcement announcement) {
    String key() {
      // Built from the instant's and Duration's text forms, so the start rung ends in "@PT0S" and
      // a ten-minute reminder ends in "@PT10M".
      return id + "@" + at + "@" + before;
    }
  }

  /** Fire everything due and not sent; if anything fired, persist the sent-set. */
  void tick() {
    Instant now = clock.instant();
    var due = due(config.get().config().announcements(), now);
    boolean changed = false;
    for (var d : due) {
      // add() returns false for a key already present, so each occurrence is said once, across
      // ticks and, through the file, across restarts.
      if (sent.add(d.key())) {
        changed = true;
        say(d);
      }
    }
    if (changed) {
      while (sent.size() > KEEP) sent.remove(sent.iterator().next());
      // The bytes are taken now, so the writer task saves this tick's set and never reads the live
      // set later.
      byte[] bytes = String.join("\n", sent).getBytes(StandardCharsets.UTF_8);
      writer.submit(
          () -> {
            // The data directory may not exist yet on the first write.
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, bytes);
            return Boolean.TRUE;
          });
    }
  }

  /**
   * The due set for `all` at `now`: for every rung, only the specific occurrence whose firing
   * moment has arrived and is inside the grace window. An announcement with an unparsable `at`
   * is skipped.
   */
  static List<Due> due(Map<String, SeasonsConfig.Announcement> all, Instant now) {
    List<Due> out = new ArrayList<>();
    for (var entry : all.entrySet()) {
      var a = entry.getValue();
      Optional<ZonedDateTime> first = first(a);
      if (first.isEmpty()) continue;
      // Each ladder rung is resolved against now+offset; 0 is the start itself.
      var rungs = new ArrayList<Duration>(a.before());
      rungs.add(Duration.ZERO);
      for (var before : rungs) {
        // Example: first at T, repeat 1 h, lead 10 min, now T+50 min: reference T+60 min gives
        // occurrence T+1 h and fires at T+50 min, so it is due; at T+53 min it fires at the same
        // moment but is past the grace window and is skipped.
        Optional<Instant> occ = occurrence(first.get().toInstant(), a.repeat(), now.plus(before));
        if (occ.isEmpty()) continue;
        Instant at = occ.get();
        Instant fires = at.minus(before);
        // The window is half-open, [fires, fires + GRACE): due exactly at the firing moment and no
        // longer at fires + 2 min.
        if (!now.isBefore(fires) && now.isBefore(fires.plus(GRACE)))
          out.add(new Due(entry.getKey(), at, before, a));
      }
    }
    return out;
  }

  /**
   * The latest occurrence at or before `reference` for an announcement starting at `first` and
   * recurring every `repeat` (zero or negative repeat: just `first`). Empty before `first`.
   */
  static Optional<Instant> occurrence(Instant first, Duration repeat, Instant reference) {
    // Before first there is no occurrence, e.g. a lead rung whose reference time still falls
    // before the announcement's first start.
    if (reference.isBefore(first)) return Optional.empty();
    if (repeat.isZero() || repeat.isNegative()) return Optional.of(first);
    // Integer division rounds down to whole periods, which gives the latest occurrence at or
    // before reference; e.g. 150 min after first with a 60 min repeat gives 2 steps, first + 120
    // min.
    long steps = Duration.between(first, reference).toMillis() / repeat.toMillis();
    return Optional.of(first.plus(repeat.multipliedBy(steps)));
  }

  private static Optional<ZonedDateTime> first(SeasonsConfig.Announcement a) {
    try {
      // A text ZonedTimes.parse rejects with IllegalArgumentException makes the announcement
      // skipped on every tick rather than failing the tick.
      return Optional.of(ZonedTimes.parse(a.at()));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  private void say(Due d) {
    Messages m = config.get().messages();
    String text = d.announcement().text();
    // Lead time zero uses the "announcement.now" message; any other rung fills "left" with the
    // lead time and "time" with the occurrence in the system default zone.
    Message line =
        d.before().isZero()
            ? m.get("announcement.now", "text", text)
            : m.get(
                "announcement.reminder",
                "text", text,
                "left", HumanTime.duration(m, d.before()),
                "time", HumanTime.time(d.at().atZone(ZoneId.systemDefault())));
    // Chat always receives the line, and Discord receives the same line afterwards only when the
    // announcement enables it.
    announcer.broadcast(List.of(line));
    if (d.announcement().discord()) announcer.discord(List.of(line));
  }
}
