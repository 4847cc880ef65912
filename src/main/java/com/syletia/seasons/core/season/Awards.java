/*
 * Works out a season's awards from its player archives, stores them through SeasonService with a
 * pending part, then announces them and copies them into each affected player's archive. Control
 * runs from intermission, archived or start into refresh, which reads archives on the writer, then
 * work, which compares the result with the stored record, then settle after the next save, then
 * honour, which writes archives on the writer, and finally clears or keeps the pending part. The
 * working, again and settling sets keep one refresh and one settle per season in flight, and the
 * async callbacks reach them through serverThread. The exclude, bind and onSettled hooks default
 * to no-ops, so runs made before they are set use those defaults.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.config.AwardMeasure;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.hall.SeasonCard;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.FurthestBlock;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Computes a season's awards from its archives and hands the result to {@link SeasonService}, which keeps a pending
 * record until every named player's archive has been rewritten to carry their awards.
 */
public final class Awards {

  private static final Logger LOG = SeasonsLog.get();

  /** The firsts recapped by name, in recap order; every other first only counts toward a player's tally. */
  private static final List<String> NAMED = List.of(
          "nether", "end", "item:minecraft:diamond", "item:minecraft:elytra", "dragon");

  /**
   * Read through a supplier so each computation and announcement sees the snapshot current at that
   * moment.
   */
  private final Supplier<ConfigSnapshot> config;
  private final ArchiveFiles archives;
  /**
   * Archive reads and writes are submitted here, and their completions are handed back through
   * serverThread.
   */
  private final SerialWriter writer;
  private final SeasonService seasons;
  private final Announcer announcer;
  private final Clock clock;
  private final Executor serverThread;

  /**
   * Seasons whose archive read in refresh is in flight; a season is added before the submit and
   * removed in that callback's finally block.
   */
  private final Set<Integer> working = new HashSet<>();
  /**
   * Seasons that asked for a refresh while one was running; the finally block consumes the flag
   * and starts exactly one more run, so many requests collapse into a single rerun.
   */
  private final Set<Integer> again = new HashSet<>();
  /**
   * Seasons with an honour write in flight; settle returns at once for a season already here.
   */
  private final Set<Integer> settling = new HashSet<>();
  private Predicate<PlayerId> excluded = player -> false;
  private BiConsumer<Integer, Set<PlayerId>> draw = (season, players) -> { };
  private IntConsumer settled = season -> { };

  public Awards(
          Supplier<ConfigSnapshot> config,
          ArchiveFiles archives,
          SerialWriter writer,
          SeasonService seasons,
          Announcer announcer,
          Clock clock,
          Executor serverThread) {
    this.config = config;
    this.archives = archives;
    this.writer = writer;
    this.seasons = seasons;
    this.announcer = announcer;
    this.clock = clock;
    this.serverThread = serverThread;
  }

  /** Sets which accounts are left out of the awards and of the Dragon award. */
  public void exclude(Predicate<PlayerId> accounts) {
    excluded = accounts;
  }

  /** Sets what runs once a season's awards are settled and the cleared record has been saved. */
  public void onSettled(IntConsumer listener) {
    settled = listener;
  }

  /** Sets what runs with the season and its pending players whenever a pending award starts settling. */
  public void bind(BiConsumer<Integer, Set<PlayerId>> drawing) {
    draw = drawing;
  }

  /** Computes the season's awards at its intermission, unless it already has some. */
  public void intermission(int season) {
    // Acts when the loaded state is this very season, in its intermission, with no awards yet, so
    // a repeated intermission call never recomputes standing awards.
    Optional<SeasonState> current = seasons.state();
    if (current.isEmpty()
            || current.get().season() != season
            || !(current.get().phase() instanceof Phase.Intermission)
            || current.get().awards(season).isPresent()) {
      return;
    }
    refresh(season);
  }

  /** A player's archive has just been rewritten, so the season's awards are recomputed if they weren't counted yet. */
  public void archived(PlayerId player, int season) {
    // A running read may already have missed this archive, so another run is queued instead of
    // starting a second read.
    if (working.contains(season)) {
      again.add(season);
      return;
    }
    // Recomputes when awards exist and this player isn't counted yet; a season without awards is
    // left to intermission. With counted {A, B}, archived(C) refreshes and archived(A) does
    // nothing.
    seasons.state()
            .flatMap(s -> s.awards(season))
            .filter(worked -> !worked.counted().contains(player))
            .ifPresent(worked -> refresh(season));
  }

  /**
   * Once the state is loaded, recomputes any season whose archives hold players not yet counted, and otherwise
   * resumes settling whatever is still pending.
   */
  public void start() {
    // Each stored season's player list is read on the writer; if every listed player is already
    // counted, a pending record resumes settling, otherwise the season is recomputed.
    for (SeasonAwards worked : seasons.state().map(SeasonState::awards).orElse(List.of())) {
      int season = worked.season();
      writer.submit(() -> archives.players(season)).whenCompleteAsync((players, failure) -> {
        // State is read again here because it may have changed or lost this season while the read
        // ran.
        Optional<SeasonAwards> now = seasons.state().flatMap(s -> s.awards(season));
        if (now.isEmpty()) {
          return;
        }
        // A failed read is treated as nothing new, so a stored pending record still settles.
        if (failure != null || now.get().counted().containsAll(players)) {
          if (now.get().pending().isPresent()) {
            settle(now.get());
          }
        } else {
          refresh(season);
        }
      }, serverThread);
    }
  }

  /** Reads every archive of the season and works out its awards; a request while one runs queues another run. */
  private void refresh(int season) {
    // Set.add returns false when the season is already being read, which turns this call into a
    // queued rerun.
    if (!working.add(season)) {
      again.add(season);
      return;
    }
    writer.submit(() -> archives.all(season)).whenCompleteAsync((found, failure) -> {
      try {
        String number = Integer.toString(season);
        if (failure != null) {
          LOG.error("Can't read Season {}'s archives for its awards", season, failure);
          announcer.admins("seasons.admin.season", "awards.unreadable", "season", number,
                  "error", String.valueOf(failure.getMessage()));
          return;
        }
        // Damaged files are reported to admins, but the readable records still count toward the
        // awards.
        if (!found.damaged().isEmpty()) {
          announcer.admins("seasons.admin.season", "awards.damaged", "season", number,
                  "files", String.join(", ", found.damaged()));
        }
        work(season, found.records());
      } finally {
        working.remove(season);
        // The rerun starts after the flag is removed, so the recursive refresh can mark the season
        // again.
        if (again.remove(season)) {
          refresh(season);
        }
      }
    }, serverThread);
  }

  /** Computes the award list, replaces whatever is standing if it changed, and records the players now due theirs. */
  private void work(int season, List<ArchiveRecord> found) {
    Optional<SeasonState> current = seasons.state();
    if (current.isEmpty()) {
      return;
    }
    Optional<SeasonAwards> before = current.get().awards(season);
    // Once a season has awards, their list is kept; only a first computation reads the config's list.
    Map<String, SeasonsConfig.Award> list = before.map(Awards::listOf)
            .orElseGet(() -> config.get().config().awards());
    // Picks the earliest dragon first whose player isn't excluded, so an excluded killer passes
    // the award to the next credited kill, if any.
    Optional<SeasonFirst> slayer = current.get().firsts(season).stream()
            .filter(first -> first.key().equals("dragon"))
            .filter(first -> !excluded.test(first.player()))
            .findFirst();
    // Excluded players are dropped from the computation, yet the counted set below takes every
    // record, so an excluded player's archive doesn't trigger recomputation through archived.
    List<SeasonAwards.Award> computed = compute(
            list, found.stream().filter(record -> !excluded.test(record.player())).toList(), slayer);
    Set<PlayerId> counted = new HashSet<>();
    found.forEach(archive -> counted.add(archive.player()));

    // Standings unchanged: at most the counted set is updated, skipping the update when even that
    // matches, and a still-pending record is settled again after the save.
    if (before.isPresent() && before.get().awards().equals(computed)) {
      SeasonAwards same = before.get().withCounted(counted);
      if (!same.equals(before.get())) {
        seasons.updateAwards(same);
      }
      if (same.pending().isPresent()) {
        seasons.afterSave(() -> settle(same));
      }
      return;
    }

    // Players to honour: previous winners, so someone who lost an award gets an empty list, anyone
    // still pending, and new winners; the linked set keeps that order and drops duplicates.
    Set<PlayerId> players = new LinkedHashSet<>();
    before.ifPresent(previous -> {
      players.addAll(winners(previous.awards()));
      previous.pending().ifPresent(pending -> players.addAll(pending.players()));
    });
    players.addAll(winners(computed));
    // The new payment counts as a first when the record is new or the pending part it replaces was
    // itself a first not yet broadcast; a change to an already broadcast or settled record becomes a
    // correction.
    boolean first = before.isEmpty() || before.get().pending()
            .filter(pending -> !pending.announced() && !settling.contains(season))
            .map(SeasonAwards.Pending::first).orElse(false);
    SeasonAwards worked = new SeasonAwards(season, clock.instant(), computed, counted,
            Optional.of(new SeasonAwards.Pending(first, players, false)));
    seasons.updateAwards(worked);
    // Settling waits for the save, so archives are rewritten after the pending record that can
    // retry them is stored.
    seasons.afterSave(() -> settle(worked));
  }

  /**
   * Passes the pending players on, announces the awards unless that was already done, then copies them into every
   * named player's archive. When every copy lands the pending record is cleared; otherwise it stays pending, marked
   * as announced.
   */
  private void settle(SeasonAwards worked) {
    // Every caller passes a record whose pending part is present.
    SeasonAwards.Pending pending = worked.pending().orElseThrow();
    int season = worked.season();
    if (!settling.add(season)) {
      return;
    }
    // The draw hook receives the pending players before anything is announced or copied.
    draw.accept(season, pending.players());
    // An announced pending part means an earlier settle already broadcast, so a retry redoes the
    // copies without announcing again.
    if (!pending.announced()) {
      announce(worked, pending.first());
    }
    honour(worked, pending.players()).whenCompleteAsync((copied, failure) -> {
      // The flag is cleared before the state check, so the follow-up settle of a newer record
      // isn't blocked.
      settling.remove(season);
      Optional<SeasonAwards> now = seasons.state().flatMap(state -> state.awards(season));
      // If the record changed while the copy ran, settle the newer one instead.
      if (now.isEmpty()
              || !now.get().awards().equals(worked.awards())
              || !now.get().pending().equals(worked.pending())) {
        now.filter(n -> n.pending().isPresent()).ifPresent(n -> seasons.afterSave(() -> settle(n)));
        return;
      }
      // copied is true when every player's archive update succeeded.
      if (failure == null && Boolean.TRUE.equals(copied)) {
        seasons.updateAwards(now.get().withPending(Optional.empty()));
        int settledSeason = season;
        // The listener runs after the record with its pending part cleared has been saved.
        seasons.afterSave(() -> settled.accept(settledSeason));
      } else {
        LOG.error("Season {}'s awards weren't copied into every archive", season, failure);
        announcer.admins("seasons.admin.season", "awards.copy-failed", "season", Integer.toString(season));
        // The pending part stays, marked announced, so a later settle from start or from an
        // unchanged recompute retries the copies silently.
        seasons.updateAwards(now.get().withPending(Optional.of(new SeasonAwards.Pending(
                pending.first(), pending.players(), true))));
      }
    }, serverThread);
  }

  /**
   * Announces the standings. The first payment carries the awards followed by the recap of the season's firsts. A
   * correction says the awards changed and lists them again.
   */
  private void announce(SeasonAwards worked, boolean first) {
    int season = worked.season();
    Messages messages = config.get().messages();
    List<Message> lines = new ArrayList<>();
    if (first) {
      List<SeasonFirst> firsts = seasons.state().map(state -> state.firsts(season)).orElse(List.of());
      // A first payment with no awards given and no firsts announces nothing at all.
      if (worked.given().isEmpty() && firsts.isEmpty()) {
        return;
      }
      lines.addAll(lines(messages, worked));
      lines.addAll(recap(messages, season, firsts));
    } else {
      lines.add(messages.get("awards.changed", "season", Integer.toString(season)));
      worked.given().forEach(award -> lines.add(line(messages, award)));
    }
    announcer.broadcast(lines);
    announcer.discord(lines);
  }

  /** A season's stored award list, in the config's shape so it can be fed straight back into the computation. */
  private static Map<String, SeasonsConfig.Award> listOf(SeasonAwards worked) {
    Map<String, SeasonsConfig.Award> list = new LinkedHashMap<>();
    // The linked map keeps the stored order, so compute walks the awards in the same order as
    // before.
    worked.awards().forEach(award -> list.put(award.id(), new SeasonsConfig.Award(award.measure(), null)));
    return list;
  }

  /** Every player holding at least one award, each counted once regardless of how many they won. */
  private static Set<PlayerId> winners(List<SeasonAwards.Award> awards) {
    Set<PlayerId> players = new LinkedHashSet<>();
    awards.forEach(award -> award.winners().forEach(winner -> players.add(winner.player())));
    return players;
  }

  /**
   * Writes the awards into every given player's archive, replacing whatever they carry for the season. A player who
   * no longer wins anything gets an empty list.
   */
  private CompletableFuture<Boolean> honour(SeasonAwards worked, Set<PlayerId> players) {
    // The whole loop is one writer task; a failing player is logged and the loop continues so the
    // others still get their copy.
    return writer.submit(() -> {
      boolean all = true;
      for (PlayerId player : players) {
        List<String> won = worked.wonBy(player).stream().map(SeasonAwards.Award::id).toList();
        try {
          // The season's firsts in the archive are kept and the award ids replace the previous
          // list.
          archives.updateHonours(player, worked.season(), honours -> new ArchiveRecord.Honours(honours.firsts(), won));
        } catch (IOException e) {
          LOG.error("Can't copy awards into {}'s archive", player, e);
          all = false;
        }
      }
      return all;
    });
  }

  /**
   * Works out every enabled award from the players' archives. Each measured award goes to everyone tied on the
   * highest value above zero, sorted by name; the Dragon award goes to whoever the firsts credit with the kill.
   */
  public static List<SeasonAwards.Award> compute(
          Map<String, SeasonsConfig.Award> list, List<ArchiveRecord> found, Optional<SeasonFirst> slayer) {
    // Imported archives don't compete.
    List<ArchiveRecord> played = found.stream()
            .filter(archive -> archive.imported().isEmpty())
            .toList();
    List<SeasonAwards.Award> awards = new ArrayList<>();
    list.forEach((id, setting) -> {
      // Disabled awards are left out of the result entirely.
      if (!setting.on()) {
        return;
      }
      // An enabled entry must carry a parsed measure.
      AwardMeasure measure = setting.parsed().orElseThrow();
      List<SeasonAwards.Winner> winners = new ArrayList<>();

      // The Dragon award's value is its winner count, 0 or 1.
      if (measure == AwardMeasure.Named.DRAGON) {
        slayer.ifPresent(first -> winners.add(new SeasonAwards.Winner(first.player(), first.name())));
        awards.add(new SeasonAwards.Award(id, measure.text(), winners.size(), winners));
        return;
      }

      // best starts at 0 and non-positive values are skipped, so nobody wins on zero; such an
      // award is kept with value 0 and no winners. With A=5, B=7, C=7 and D=0, best ends at 7 with
      // winners B and C.
      long best = 0;
      for (ArchiveRecord archive : played) {
        long value = value(measure, archive);
        if (value <= 0) {
          continue;
        }
        if (value > best) {
          best = value;
          winners.clear();
          winners.add(new SeasonAwards.Winner(archive.player(), archive.name()));
        } else if (value == best) {
          winners.add(new SeasonAwards.Winner(archive.player(), archive.name()));
        }
      }
      // Names compare case-insensitively under Locale.ROOT, and List.sort is stable, so equal
      // names keep archive order.
      winners.sort(Comparator.comparing(winner -> winner.name().toLowerCase(Locale.ROOT)));
      awards.add(new SeasonAwards.Award(id, measure.text(), best, winners));
    });
    return awards;
  }

  /** A player's standing on one measure: the archive stat by id, the summed travel stats, or one of the named counts. */
  static long value(AwardMeasure measure, ArchiveRecord archive) {
    Map<String, Long> stats = archive.statistics();
    return switch (measure) {
      case AwardMeasure.Named named -> switch (named) {
        case DEATHS -> stats.getOrDefault("minecraft:deaths", 0L);
        // Every travel statistic in SeasonCard.TRAVEL is summed, and a missing one counts as 0.
        case TRAVELLED -> SeasonCard.TRAVEL.stream().mapToLong(id -> stats.getOrDefault(id, 0L)).sum();
        case PLAY_TIME -> stats.getOrDefault("minecraft:play_time", 0L);
        case DIAMONDS -> stats.getOrDefault("seasons:diamonds_mined", 0L);
        case ADVANCEMENTS -> archive.advancements().completed();
        case FURTHEST_BUILDER -> furthest(archive);
        // The Dragon is decided in compute from the firsts, so as a measured value it is always 0.
        case DRAGON, OFF -> 0L;
      };
      case AwardMeasure.Statistic statistic -> stats.getOrDefault(statistic.id(), 0L);
    };
  }

  private static long furthest(ArchiveRecord archive) {
    // Distance from spawn is preferred, then from origin, else 0.
    return archive.furthest().flatMap(f -> f.fromSpawn().or(f::fromOrigin))
            .map(FurthestBlock.Best::distance).orElse(0L);
  }

  /** Whole chat lines for the broadcast and the card post: one per award, or a short note that there were none. */
  public static List<Message> lines(Messages messages, SeasonAwards awards) {
    String season = Integer.toString(awards.season());
    List<Message> lines = new ArrayList<>();
    if (awards.given().isEmpty()) {
      lines.add(messages.get("awards.none", "season", season));
      return lines;
    }
    lines.add(messages.get("awards.heading", "season", season));
    for (SeasonAwards.Award award : awards.given()) {
      lines.add(line(messages, award));
    }
    return lines;
  }

  /** One award as a line: its name, its winners and, when the measure has one, the winning value. */
  public static Message line(Messages messages, SeasonAwards.Award award) {
    String winners = names(messages, award.winners().stream().map(SeasonAwards.Winner::name).toList());
    Optional<String> value = valueText(messages, award);
    // The plain line is used when valueText is empty, as for the Dragon.
    return value.map(text -> messages.get("awards.line",
                    "award", name(messages, award.id()), "winners", winners, "value", text))
            .orElseGet(() -> messages.get("awards.line-plain",
                    "award", name(messages, award.id()), "winners", winners));
  }

  /** An award's display name: the configured one, else the id with dashes as spaces and its first letter capitalised. */
  public static String name(Messages messages, String id) {
    String key = "awards.names." + id;
    if (messages.has(key)) {
      return messages.text(key);
    }
    // For example "most-deaths" becomes "Most deaths"; an empty id is returned as it is.
    String words = id.replace('-', ' ');
    return words.isEmpty() ? id : words.substring(0, 1).toUpperCase(Locale.ROOT) + words.substring(1);
  }

  /**
   * An award's winning value in words: a span of time, a distance, or a count. The Dragon carries no value, and a
   * measure that can't be parsed falls back to a bare count.
   */
  public static Optional<String> valueText(Messages messages, SeasonAwards.Award award) {
    // A stored measure that no longer parses still shows its value as a grouped count.
    Optional<AwardMeasure> measure = AwardMeasure.parse(award.measure());
    if (measure.isEmpty()) {
      return Optional.of(SeasonCard.group(award.value()));
    }
    return switch (measure.get()) {
      case AwardMeasure.Named named -> switch (named) {
        case PLAY_TIME -> Optional.of(SeasonCard.time(messages, award.value()));
        case TRAVELLED -> Optional.of(SeasonCard.distance(messages, award.value()));
        case DIAMONDS, DEATHS, ADVANCEMENTS -> Optional.of(SeasonCard.group(award.value()));
        case FURTHEST_BUILDER -> Optional.of(messages.text("card.blocks", "n", SeasonCard.group(award.value())));
        case DRAGON, OFF -> Optional.empty();
      };
      case AwardMeasure.Statistic statistic -> Optional.of(SeasonCard.value(messages, statistic.id(), award.value()));
    };
  }

  /** A readable list of names: "A", "A and B", or "A, B and C". */
  public static String names(Messages messages, List<String> names) {
    // No names give an empty string and one name gives that name alone.
    if (names.size() <= 1) {
      return String.join("", names);
    }
    String and = messages.text("awards.and");
    // With a comma text of ", " and an and text of " and ", [A, B, C] becomes "A, B and C".
    return String.join(messages.text("awards.comma"), names.subList(0, names.size() - 1))
            + and + names.getLast();
  }

  /**
   * The recap half of the first payment: the named firsts, then each player's tally of other advancement and item
   * firsts. Empty of firsts, it says so rather than printing nothing.
   */
  public static List<Message> recap(Messages messages, int season, List<SeasonFirst> firsts) {
    String number = Integer.toString(season);
    List<Message> lines = new ArrayList<>();
    if (firsts.isEmpty()) {
      lines.add(messages.get("firsts.recap-none", "season", number));
      return lines;
    }
    lines.add(messages.get("firsts.header", "season", number));

    // Recap lines follow NAMED order, using the earliest matching first for each key in the list.
    for (String key : NAMED) {
      firsts.stream().filter(first -> first.key().equals(key)).findFirst().ifPresent(first ->
              lines.add(messages.get("firsts.recap-line", "name", first.name(),
                      "what", Messages.plain(FirstsTracker.what(messages, first)))));
    }

    // Tallies indexed [advancements, items], with players in the order of their first tallied first.
    Map<PlayerId, int[]> counts = new LinkedHashMap<>();
    Map<PlayerId, String> names = new LinkedHashMap<>();
    for (SeasonFirst first : firsts) {
      if (NAMED.contains(first.key())) {
        continue;
      }
      // Any key not starting with "advancement:" is tallied as an item.
      int[] count = counts.computeIfAbsent(first.player(), player -> new int[2]);
      count[first.key().startsWith("advancement:") ? 0 : 1]++;
      // The most recent first's name is the one shown in the tally line.
      names.put(first.player(), first.name());
    }
    counts.forEach((player, tally) -> {
      List<String> parts = new ArrayList<>();
      // A count of exactly 1 picks the singular text; zero counts are left out, so a tally reads
      // like "2 advancements and 1 item".
      if (tally[0] > 0) {
        parts.add(messages.text(tally[0] == 1 ? "firsts.count.advancement" : "firsts.count.advancements",
                "n", Integer.toString(tally[0])));
      }
      if (tally[1] > 0) {
        parts.add(messages.text(tally[1] == 1 ? "firsts.count.item" : "firsts.count.items",
                "n", Integer.toString(tally[1])));
      }
      lines.add(messages.get("firsts.recap-count", "name", names.getOrDefault(player, player.toString()),
              "what", String.join(messages.text("awards.and"), parts)));
    });
    return lines;
  }
}
