/*
 * Builds per-player leaderboards for the current season, a past season or all seasons, over
 * several kinds of measure, and keeps typed-statistic baselines on disk. A request goes through
 * board, which caches a future per measure, span and season, asks the server thread for the
 * current season, then hands off to work. work picks the records taking part, sends them to one
 * value gatherer per measure kind, and ranks the result on the worker executor. Gatherers read
 * online players live on the server thread through onServer, then fill in offline players from
 * stored data on the worker. Baselines sit in one shared concurrent map: the constructor loads it,
 * and entered and typed boards add to it, each change saved through the serial writer.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Advancements;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.Gson;
import com.syletia.seasons.lib.gson.GsonBuilder;
import com.syletia.seasons.lib.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.slf4j.Logger;

/**
 * Per-player measures for a season: general statistics, counters, typed statistics,
 * firsts, awards, advancements and plain participation.
 *
 * <p>Typed statistics have no baseline of their own, so one is recorded per season and
 * statistic: {@link #entered} records it at a player's entry, and the first board that
 * meets a player records it otherwise. Baselines are kept in a file so they survive
 * restarts.</p>
 *
 * <p>Boards are worked out off the server thread and cached for a short while; this
 * class works in player ids, so {@link #ranking} can hand out the same order.</p>
 */
public final class Measures {

    private static final Logger LOG = SeasonsLog.get();
    /**
     * Shared by load and save; pretty printing makes the baseline file indented JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Platform platform;
    private final PlayerStore players;
    private final ApiService api;
    private final Supplier<Optional<SeasonState>> stateOnServer;
    private final Executor worker;
    private final SerialWriter writer;
    /**
     * The baseline file: read once by the constructor and rewritten in full by every save.
     */
    private final Path file;
    private final Clock clock;

    /** A player's value on a board. */
    public record Standing(PlayerName player, PlayerId id, long value, boolean hidden) {
    }

    /** One board: standings best first, plus when a typed measure started counting. */
    public record Board(List<Standing> standings, Optional<Instant> since) {

        /**
         * List.copyOf takes a copy, so later changes to the caller's list never reach the board,
         * and it rejects null standings.
         */
        public Board {
            standings = List.copyOf(standings);
        }

        /** Everyone on the board, hidden included. */
        public long total() {
            // Hidden players are counted here, so this can be larger than the sum of shown().
            return standings.stream().mapToLong(Standing::value).sum();
        }

        /** The board as people see it. */
        public List<Standing> shown() {
            // Keeps the best-first order; only hidden standings are dropped.
            return standings.stream().filter(standing -> !standing.hidden()).toList();
        }
    }

    /** Players left off every board. */
    private Predicate<PlayerId> excluded = player -> false;

    /** Season number → statistic → player UUID (or "since") → value at the baseline. */
    private final Map<String, Map<String, Map<String, String>>> baselines = new ConcurrentHashMap<>();

    /** One board as handed out, reused for at most {@link #keep}. */
    private record Cached(Instant at, CompletableFuture<Board> board) {
    }

    /** Boards keyed by measure, span and season; a board still being worked out is shared too. */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    // The season the boards were counted against: a change empties them.
    private volatile int seasonSeen;

    /** How long a board is reused. */
    private Duration keep = Duration.ofSeconds(30);

    public Measures(Platform platform, PlayerStore players, ApiService api,
            Supplier<Optional<SeasonState>> stateOnServer, Executor worker, SerialWriter writer,
            Path file, Clock clock) {
        this.platform = platform;
        this.players = players;
        this.api = api;
        this.stateOnServer = stateOnServer;
        this.worker = worker;
        this.writer = writer;
        this.file = file;
        this.clock = clock;
        // Loading here means the baselines are in place before any board or entry can read or add
        // to them.
        load();
    }

    /** Sets which players are left off every board. */
    public void exclude(Predicate<PlayerId> accounts) {
        // Applies to boards worked out from now on; a board already cached keeps its old list
        // until it expires or forget is called.
        this.excluded = accounts;
    }

    /**
     * Sets how long a board is reused; anything not positive means one second.
     */
    public void keepFor(Duration next) {
        // For example, Duration.ZERO or minus five seconds both become one second, while ten
        // seconds is kept as given.
        this.keep = next.isNegative() || next.isZero() ? Duration.ofSeconds(1) : next;
    }

    /** Everyone taking part in a season, best first on the given measure. */
    public CompletableFuture<List<PlayerId>> ranking(int season, String by) {
        // A measure that is unknown or can't be counted here falls back to play time.
        var measure = Measure.parse(by)
                .filter(this::available)
                .orElse(Measure.parse("play-time").orElseThrow());
        // ranking skips the board cache and always recounts through work; the requested season is
        // treated as This when it equals the current one (server in season 4: ranking(4) counts
        // This, ranking(3) counts Past(3)), and with no season state the current season is 0.
        return onServer(() -> stateOnServer.get().map(SeasonState::season).orElse(0))
                .thenCompose(current -> work(measure, season == current
                        ? new Measure.Span.This() : new Measure.Span.Past(season), current))
                .thenApply(board -> board.standings().stream().map(Standing::id).toList());
    }

    /**
     * Whether a measure can be counted on this server: typed ones need the platform to
     * support typed statistics, every other kind always counts.
     *
     * @param measure the measure to count
     * @return whether it counts here
     */
    public boolean available(Measure measure) {
        // Only TYPED measures depend on the platform; every other kind returns true here.
        return measure.kind() != Measure.Kind.TYPED
                || platform.capabilities().has(Capability.TYPED_STATISTICS);
    }

    /**
     * Forgets every cached board. The baselines are kept.
     */
    public void forget() {
        // The next board call for any key recounts, since nothing is left to reuse.
        cache.clear();
    }

    /**
     * Records a newly launched season and drops every cached board.
     *
     * @param season the season the launch opened
     */
    public void launched(int season) {
        // Setting the season before clearing means boards asked for afterwards are keyed to the
        // new season.
        this.seasonSeen = season;
        cache.clear();
    }

    /**
     * One board, from the cache where it is fresh enough. When the season has changed,
     * boards of other seasons are dropped.
     *
     * @param measure the measure to board
     * @param span    this season or a past one
     * @return the board, possibly still counting
     */
    public CompletableFuture<Board> board(Measure measure, Measure.Span span) {
        // The key joins the measure id, span id and last season seen with "@", so measure m, span
        // s and season 4 give "m@s@4".
        String key = measure.id() + "@" + span.id() + "@" + seasonSeen;
        Instant now = clock.instant();
        Cached cached = cache.get(key);
        // Reuse is strict: a board cached at instant t with keep 30s is handed out until just
        // before t+30s, and a request at exactly t+30s recounts.
        if (cached != null && now.isBefore(cached.at().plus(keep))) {
            return cached.board();
        }
        // A missing or stale entry is recounted; the current season is read on the server thread
        // first so a season change is caught before counting.
        var worked = onServer(() -> stateOnServer.get().map(SeasonState::season).orElse(0))
                .thenCompose(current -> {
                    // On a season change only keys ending in "@" plus the new season survive:
                    // going from season 3 to 4 drops every key ending "@3".
                    if (current != seasonSeen) {
                        seasonSeen = current;
                        cache.keySet().removeIf(k -> !k.endsWith("@" + current));
                    }
                    return work(measure, span, current);
                });
        // The future goes into the cache before it completes, so callers within keep share the
        // same counting instead of starting their own; a future that completes exceptionally is
        // handed out the same way until it expires.
        cache.put(key, new Cached(now, worked));
        return worked;
    }

    /**
     * A measure's board, and for a typed measure within a season, when it started counting.
     *
     * @param measure the measure to board
     * @param span    this season, a past one or all of them
     * @param current the season the server is in
     * @return the board, empty if the measure doesn't cover the span or can't be counted
     */
    private CompletableFuture<Board> work(Measure measure, Measure.Span span, int current) {
        // Only a Past span names its own season; This and All both use the current one, which for
        // All matters only for tie-breaking in ranked.
        int season = switch (span) {
            case Measure.Span.Past past -> past.season();
            default -> current;
        };
        boolean all = span instanceof Measure.Span.All;
        // Everyone who took part in the span, excluded players left out.
        var records = players.all().stream()
                .filter(record -> !excluded.test(record.id()))
                .filter(record -> all
                        ? !record.seasons().isEmpty() // any season played counts
                        : record.played(season)) // a player who stayed away is not on its board
                .toList();
        // An uncovered or unavailable measure gives an empty board with no since, whatever records
        // were found.
        if (!measure.covers(span) || !available(measure)) {
            return CompletableFuture.completedFuture(new Board(List.of(), Optional.empty()));
        }
        // The switch names every kind, so each measure kind has exactly one gatherer; FIRSTS,
        // AWARDS and PLAYERS are counted at once, the rest complete later.
        CompletableFuture<Map<PlayerId, Long>> values = switch (measure.kind()) {
            case GENERAL -> general(measure, records, season, all);
            case COUNT -> counts(measure, records, season, all, current);
            case TYPED -> typed(measure, records, season, all);
            case FIRSTS -> CompletableFuture.completedFuture(firsts(records, season, all));
            case AWARDS -> CompletableFuture.completedFuture(awards(records, season, all));
            case ADVANCEMENTS -> advancements(records);
            // Having played the span is one point apiece.
            case PLAYERS -> {
                var one = new HashMap<PlayerId, Long>();
                records.forEach(r -> one.put(r.id(), 1L));
                yield CompletableFuture.completedFuture(one);
            }
        };
        // since is read before the values arrive, and only for a typed measure within one season;
        // other boards never carry a start time.
        if (measure.kind() == Measure.Kind.TYPED && !all) {
            baselinesFor(season, measure.stat());
        }
        var since = measure.kind() == Measure.Kind.TYPED && !all
                ? since(season, measure.stat())
                : Optional.<Instant>empty();
        // Ranking runs on the worker, so the server thread only does the live reads.
        return values.thenApplyAsync(v -> new Board(ranked(records, v, season), since), worker);
    }

    /** Best first; ties go to whoever was first seen in the season, then by name. */
    private static List<Standing> ranked(
            List<PlayerRecord> records, Map<PlayerId, Long> values, int season) {
        // The value is negated so larger values sort first, and players with no value rank as 0;
        // for C=7, A=5 and B=5 with B first seen earlier, the order is C, B, A. Players with no
        // play in that season sort after those with a first sighting, then by last name.
        return records.stream()
                .sorted(Comparator.comparingLong((PlayerRecord record)
                                -> -values.getOrDefault(record.id(), 0L))
                        .thenComparing(record -> Optional
                                .ofNullable(record.seasons().get(season))
                                .map(PlayerRecord.SeasonPlay::firstSeen)
                                .orElse(Instant.MAX))
                        .thenComparing(record -> record.lastName()))
                .map(record -> new Standing(
                        new PlayerName(record.id().uuid(), record.lastName()),
                        record.id(),
                        // Nothing negative is ever shown.
                        Math.max(0, values.getOrDefault(record.id(), 0L)),
                        record.leaderboardHidden()))
                .toList();
    }

    /**
     * A general statistic: across all seasons from online players' live statistics and
     * offline players' stored ones, otherwise from the season statistics of the API.
     */
    private CompletableFuture<Map<PlayerId, Long>> general(Measure measure,
            List<PlayerRecord> records, int season, boolean all) {
        // Boards.measure turns a player's statistics map into the single number this board ranks
        // by.
        var by = Boards.measure(measure.stat());
        // Across all seasons the raw cumulative statistics are used as they are; within a season
        // the API's per-season statistics are used.
        if (all) {
            return raw(records, platform.statistics()::general, platform.statistics()::stored)
                    .thenApply(map -> apply(map, by));
        }
        return api.seasonStatistics(records, season).thenApply(map -> apply(map, by));
    }

    /** Counters: a past season's from the API's season statistics, otherwise our own. */
    private CompletableFuture<Map<PlayerId, Long>> counts(Measure measure,
            List<PlayerRecord> records, int season, boolean all, int current) {
        String stat = measure.stat();
        // A past season's counters come only from the API; this season and all seasons use the
        // platform's counters.
        if (!all && season != current) {
            return api.seasonStatistics(records, season)
                    .thenApply(map -> apply(map, values -> values.getOrDefault(stat, 0L)));
        }
        // Our own counters are cumulative: the season's work is the delta from the
        // player's baseline for the season.
        return raw(records, platform.statistics()::counts, id -> storedCounts(id))
                .thenApply(map -> {
                    // Players with no counters at all are left out here and rank as 0 in ranked.
                    var out = new HashMap<PlayerId, Long>();
                    for (var record : records) {
                        var now = map.get(record.id());
                        if (now == null) {
                            continue;
                        }
                        // Within a season the delta from the player's season baseline is used: 120
                        // now against a baseline of 100 gives 20, a missing baseline gives the
                        // full 120, and a span over all seasons always uses 120.
                        long base = all
                                ? 0 : record.baseline(season).map(b -> b.getOrDefault(stat, 0L)).orElse(0L);
                        // Counts never go below zero.
                        out.put(record.id(), Math.max(0, now.getOrDefault(stat, 0L) - base));
                    }
                    return out;
                });
    }

    /** Counters worked out from an offline player's stored typed statistics. */
    private Optional<Map<String, Long>> storedCounts(PlayerId id) {
        // Without typed statistics offline players get no counters and so rank as 0.
        if (!platform.capabilities().has(Capability.TYPED_STATISTICS)) {
            return Optional.empty();
        }
        // Stored typed keys are the kind and key joined by colons: diamond_ore 3,
        // deepslate_diamond_ore 2 and stone 50 give diamonds 5, debris 0 and blocks mined 55.
        return platform.statistics().storedTyped(id).map(typed -> {
            var out = new HashMap<String, Long>();
            // Diamonds count both ore variants; blocks mined sums every "mined:" key.
            long diamonds = typed.getOrDefault("mined:minecraft:diamond_ore", 0L)
                    + typed.getOrDefault("mined:minecraft:deepslate_diamond_ore", 0L);
            long debris = typed.getOrDefault("mined:minecraft:ancient_debris", 0L);
            long any = 0;
            for (var entry : typed.entrySet()) {
                if (entry.getKey().startsWith("mined:")) {
                    any += entry.getValue();
                }
            }
            // These keys are what counts looks up as a measure's stat, so they match the live
            // counters' names.
            out.put("seasons:diamonds_mined", diamonds);
            out.put("seasons:ancient_debris_mined", debris);
            out.put("seasons:blocks_mined", any);
            return out;
        });
    }

    /**
     * Each player's statistics map is reduced to one number; players missing from the input stay
     * missing.
     */
    private static Map<PlayerId, Long> apply(Map<PlayerId, Map<String, Long>> map,
            ToLongFunction<Map<String, Long>> by) {
        var out = new HashMap<PlayerId, Long>();
        map.forEach((id, values) -> out.put(id, by.applyAsLong(values)));
        return out;
    }

    /** Raw values for a board, live for online players and stored for the rest. */
    private CompletableFuture<Map<PlayerId, Map<String, Long>>> raw(
            List<PlayerRecord> records,
            Function<PlayerId, Map<String, Long>> onlineSide,
            Function<PlayerId, Optional<Map<String, Long>>> storedSide) {
        // Two phases: online players are read live on the server thread, then on the worker every
        // player still missing is looked up in stored data.
        return onServer(() -> {
            // Online players are read from the live server (their file can lag a flush).
            Set<PlayerId> here = onlineIds();
            var out = new HashMap<PlayerId, Map<String, Long>>();
            for (var record : records) {
                // The online set is taken once, so a player who joins while the loop runs is read
                // from stored data instead.
                if (here.contains(record.id())) {
                    out.put(record.id(), onlineSide.apply(record.id()));
                }
            }
            return out;
        }).thenApplyAsync(out -> {
            for (var record : records) {
                // A player with no stored values either stays out of the map and ranks as 0.
                if (!out.containsKey(record.id())) {
                    storedSide.apply(record.id()).ifPresent(values -> out.put(record.id(), values));
                }
            }
            return out;
        }, worker);
    }

    /** A typed statistic: the raw value across all seasons, otherwise the delta from its baseline. */
    private CompletableFuture<Map<PlayerId, Long>> typed(Measure measure,
            List<PlayerRecord> records, int season, boolean all) {
        String stat = measure.stat();
        // Same two phases as raw, but with one typed value per player instead of a whole map.
        return onServer(() -> {
            Set<PlayerId> here = onlineIds();
            var out = new HashMap<PlayerId, Long>();
            for (var record : records) {
                if (here.contains(record.id())) {
                    out.put(record.id(), platform.statistics()
                            .typed(record.id(), measure.typedKind(), measure.typedKey()));
                }
            }
            return out;
        }).thenApplyAsync(out -> {
            for (var record : records) {
                if (!out.containsKey(record.id())) {
                    platform.statistics().storedTyped(record.id())
                            .ifPresent(values -> out.put(record.id(), values.getOrDefault(stat, 0L)));
                }
            }
            // Across all seasons no baseline is used and none is recorded.
            if (all) {
                return out;
            }
            boolean changed = false;
            var shown = new HashMap<PlayerId, Long>();
            // Asking for the map creates it with a "since" entry on first use, which is also what
            // makes since report a start time for this season and statistic.
            var base = baselinesFor(season, stat);
            for (var entry : out.entrySet()) {
                // Baselines are keyed by the UUID string, so the "since" entry in the same map
                // never matches a player.
                String uuid = entry.getKey().uuid().toString();
                String had = base.get(uuid);
                if (had == null) {
                    // First sight of this player: the current value becomes the
                    // baseline and counting starts from zero.
                    base.put(uuid, Long.toString(entry.getValue()));
                    changed = true;
                    shown.put(entry.getKey(), 0L);
                    continue;
                }
                // A baseline of "40" with 55 now shows 15; a current value below the baseline,
                // such as 30, shows 0.
                shown.put(entry.getKey(), Math.max(0L, entry.getValue() - Long.parseLong(had)));
            }
            // The file is written only when a new player was given a baseline on this pass.
            if (changed) {
                save();
            }
            return shown;
        }, worker);
    }

    /** Returns the baselines for a season and statistic, creating them if absent. */
    private Map<String, String> baselinesFor(int season, String stat) {
        // computeIfAbsent on concurrent maps means threads racing on the same season and statistic
        // end up sharing one map.
        var bySeason = baselines.computeIfAbsent(Integer.toString(season),
                s -> new ConcurrentHashMap<>());
        return bySeason.computeIfAbsent(stat, s -> {
            var made = new ConcurrentHashMap<String, String>();
            // When counting of this statistic began.
            made.put("since", clock.instant().toString());
            return made;
        });
    }

    /** When counting of a typed statistic began in a season, if not with the season's launch. */
    public Optional<Instant> since(int season, String stat) {
        // A season or statistic with no baselines yet has no start time to report.
        var bySeason = baselines.get(Integer.toString(season));
        if (bySeason != null && bySeason.containsKey(stat)) {
            Instant at = Instant.parse(bySeason.get(stat).get("since"));
            // Counting that began within a minute of the launch covers the whole season.
            Optional<Instant> began = stateOnServer.get()
                    .flatMap(state -> state.season() == season ? state.launchedAt() : Optional.<Instant>empty());
            // With a launch at t, counting that began at t+45s reports nothing, while t+90s
            // reports t+90s.
            if (began.isPresent() && !at.isAfter(began.get().plusSeconds(60))) {
                return Optional.empty();
            }
            return Optional.of(at);
        }
        return Optional.empty();
    }

    /** Records a baseline for every tracked typed statistic at a player's season entry. */
    public void entered(PlayerId player, int season) {
        // Without typed statistics there is nothing to read a baseline from.
        if (!platform.capabilities().has(Capability.TYPED_STATISTICS)) {
            return;
        }
        // Only statistics that some board already tracks.
        Set<String> inUse = new HashSet<>();
        // Statistics tracked in any season count, not only this one, so a statistic boarded last
        // season gets a baseline in the new season too.
        for (final var bySeason : baselines.values()) {
            inUse.addAll(bySeason.keySet());
        }
        if (inUse.isEmpty()) {
            return;
        }
        final var now = new LinkedHashMap<String, Long>();
        for (String stat : inUse) {
            // The stat is split at its first colon: "mined:minecraft:stone" reads kind "mined" and
            // key "minecraft:stone".
            final int colon = stat.indexOf(':');
            final String kind = stat.substring(0, colon);
            now.put(stat, platform.statistics().typed(player, kind, stat.substring(colon + 1)));
        }
        // Existing baselines are overwritten, so entering a season again restarts counting from
        // the current values; a season with no map for a statistic gets one with "since" set to
        // now.
        for (final var entry : now.entrySet()) {
            final var base = baselinesFor(season, entry.getKey());
            base.put(player.uuid().toString(), Long.toString(entry.getValue()));
        }
        // One save covers every statistic written above.
        save();
    }

    /** Firsts claimed by each player in the season, or across all their seasons. */
    private Map<PlayerId, Long> firsts(List<PlayerRecord> records, int season, boolean all) {
        var out = new HashMap<PlayerId, Long>();
        // The season state is read once and used for every player and season.
        var state = api.stateNow();
        for (var record : records) {
            long count = 0;
            // All seasons means every season the player has a record for; otherwise only the given
            // season is counted.
            for (int s : all ? record.seasons().keySet() : Set.of(season)) {
                count += state.map(seasonState -> seasonState.firsts(s))
                        .orElse(List.of()).stream()
                        .map(SeasonFirst::player)
                        .filter(record.id()::equals)
                        .count();
            }
            out.put(record.id(), count);
        }
        return out;
    }

    /** Awards won by each player in the season, or across all their seasons. */
    private Map<PlayerId, Long> awards(List<PlayerRecord> records, int season, boolean all) {
        var out = new HashMap<PlayerId, Long>();
        var state = api.stateNow();
        for (var record : records) {
            long count = 0;
            for (int s : all ? record.seasons().keySet() : Set.of(season)) {
                // A season with no awards adds nothing; a player scores once for each award won.
                count += state.flatMap(st -> st.awards(s))
                        .map(SeasonAwards::awards).orElse(List.of()).stream()
                        .filter(a -> a.wonBy(record.id())).count();
            }
            out.put(record.id(), count);
        }
        return out;
    }

    /** Advancements done per player, live for online players and stored for the rest. */
    private CompletableFuture<Map<PlayerId, Long>> advancements(List<PlayerRecord> records) {
        // The span is not used here, so advancement totals are the same for every span and the
        // span only changes who is listed.
        return onServer(() -> {
            // Online players' progress is read live.
            Set<PlayerId> here = onlineIds();
            var out = new HashMap<PlayerId, Long>();
            for (var record : records) {
                if (here.contains(record.id())) {
                    // Progress is the number of completed advancements.
                    out.put(record.id(), (long) platform.advancements().progress(record.id()).done().size());
                }
            }
            return out;
        }).thenApplyAsync(out -> {
            for (var record : records) {
                if (!out.containsKey(record.id())) {
                    platform.advancements().stored(record.id())
                            .map(Advancements.Progress::done)
                            .ifPresent(done -> out.put(record.id(), (long) done.size()));
                }
            }
            return out;
        }, worker);
    }

    /** The number of advancements there are. */
    public int advancementCount() {
        // The catalogue size is the ceiling for an advancements board.
        return platform.advancements().catalogue().size();
    }

    private Set<PlayerId> onlineIds() {
        // A new set is built from the platform's online list on each call, so callers may keep or
        // change it.
        var out = new HashSet<PlayerId>();
        for (PlayerRef ref : platform.players().online()) {
            out.add(ref.id());
        }
        return out;
    }

    private <T> CompletableFuture<T> onServer(Supplier<T> work) {
        var done = new CompletableFuture<T>();
        // The task runs through the platform scheduler's runGlobal; later non-async stages run on
        // the thread that completes the future, which is why gatherers switch to the worker with
        // thenApplyAsync.
        platform.scheduler().runGlobal(() -> {
            try {
                done.complete(work.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /**
     * Loads the baselines saved before a restart.
     */
    private void load() {
        // A first start has no file, and every baseline starts empty.
        if (!Files.exists(file)) {
            return;
        }
        try {
            Map<String, Map<String, Map<String, String>>> read = GSON.fromJson(
                    Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Map<String, Map<String, String>>>>() {
                    }.getType());
            // Gson gives null for empty input, which leaves the baselines empty.
            if (read != null) {
                read.forEach((season, measures) -> {
                    var copy = new ConcurrentHashMap<String, Map<String, String>>();
                    // Every level is copied into concurrent maps because the worker and server
                    // threads later add to them.
                    measures.forEach((id, players) -> copy.put(id, new ConcurrentHashMap<>(players)));
                    baselines.put(season, copy);
                });
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file leaves the baselines empty, so typed measures count from now.
            LOG.warn("Can't read {}; typed measures count from now", file, e);
        }
    }

    private void save() {
        // The write goes through the serial writer, which creates the parent directory and writes
        // the file whole through AtomicFiles.
        writer.submit(() -> {
            // A sorted copy, so the same content always writes the same file.
            Map<String, Map<String, Map<String, String>>> copy = new TreeMap<>();
            baselines.forEach((season, measures) -> {
                Map<String, Map<String, String>> m = new TreeMap<>();
                measures.forEach((id, players) -> m.put(id, new TreeMap<>(players)));
                copy.put(season, m);
            });
            String json = GSON.toJson(copy);
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, json.getBytes(StandardCharsets.UTF_8));
            return Boolean.TRUE;
        });
    }

    /** The statistics tracked for a season. */
    List<String> tracked(int season) {
        // A copy of the statistic names, in no set order; a season with no baselines gives an
        // empty list.
        return new ArrayList<>(baselines.getOrDefault(Integer.toString(season), Map.of()).keySet());
    }
}
