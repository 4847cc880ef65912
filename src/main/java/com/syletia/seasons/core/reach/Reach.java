/*
 * Builds a snapshot of the season, zone opening times, first claims, per-player data and boards on
 * each one-second tick, and publishes it through a volatile field that readers take with facts().
 * Each tick makes the new snapshot, compares it with the previous one to tell context listeners,
 * then starts asynchronous board work whose results land in a shared map. Because make copies that
 * map before the board work starts, a snapshot carries the boards finished on earlier ticks.
 * Ticking begins only after start, and boards are built only after wantBoards.
 */
package com.syletia.seasons.core.reach;

import com.syletia.seasons.api.SeasonView;
import com.syletia.seasons.api.UpcomingView;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.snapshot.Measure;
import com.syletia.seasons.core.snapshot.Measures;
import com.syletia.seasons.core.zone.Zone;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/// Once a second turns the season, the zones and the online players into a
/// [SeasonFacts], and tells the registered listeners when contexts change.
public final class Reach {
    private static final Logger LOG = SeasonsLog.get();

    /// Where the facts are read from.
    public record Sources(
            Supplier<Optional<SeasonView>> season,
            Supplier<Optional<SeasonState>> state,
            Supplier<List<Zone>> zones,
            BiFunction<PlayerId, Integer, Optional<String>> cell,
            Predicate<PlayerId> hidden,
            Supplier<Set<String>> measuresInUse) {}

    private final Platform platform;
    private final ConfigHolder config;
    private final Measures measures;
    private final Sources sources;
    private final Clock clock;

    /**
     * Replaced whole on each successful tick, so a reader always sees one complete snapshot and
     * never a half-built one.
     */
    private volatile SeasonFacts facts = SeasonFacts.NONE;

    /**
     * Filled by future callbacks off the tick, which is why it is concurrent; make reads a copy of
     * it.
     */
    private final Map<String, SeasonFacts.Board> boards = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets listeners be added while a tick is iterating over them.
     */
    private final List<Consumer<Optional<UUID>>> changed = new CopyOnWriteArrayList<>();

    private Optional<ScheduledTask> timer = Optional.empty();

    /// Whether boards are worked out on each tick; set by [#wantBoards].
    private volatile boolean boardsWanted;

    public Reach(
            Platform platform,
            ConfigHolder config,
            Measures measures,
            Sources sources,
            Clock clock) {
        this.platform = platform;
        this.config = config;
        this.measures = measures;
        this.sources = sources;
        this.clock = clock;
    }

    /// Takes a first look right away, then once every second.
    public void start() {
        // The first tick runs on the calling thread, so facts are filled before start returns.
        tick();
        timer = Optional.of(platform.scheduler()
                .runGlobalRepeating(Duration.ofSeconds(1), this::tick));
    }

    public void stop() {
        timer.ifPresent(ScheduledTask::cancel);
        timer = Optional.empty();
    }

    /// Asks for boards to be kept from now on.
    public void wantBoards() {
        boardsWanted = true;
    }

    /// The facts from the latest tick.
    public SeasonFacts facts() {
        return facts;
    }

    /// Called with a player's id when their contexts changed, or empty
    /// when they changed for everyone.
    public void onContextsChanged(Consumer<Optional<UUID>> listener) {
        changed.add(listener);
    }

    /// The measures from the placeholder config plus those in use elsewhere.
    public Set<String> measuresNamed() {
        // A measure named in both places appears once, and the result cannot be changed by
        // callers.
        Set<String> out = new HashSet<>(config.get().config().placeholders().measures());
        out.addAll(sources.measuresInUse().get());
        return Set.copyOf(out);
    }

    /// One tick; failures are logged and the previous facts stay.
    void tick() {
        // If make throws, facts keep their old value; a throw from announce or refreshBoards comes
        // after facts were already replaced.
        try {
            SeasonFacts before = facts;
            SeasonFacts after = make();
            facts = after;

            announce(before, after);
            refreshBoards(after);
        } catch (RuntimeException e) {
            LOG.warn("Couldn't refresh what placeholders and contexts read", e);
        }
    }

    private SeasonFacts make() {
        Optional<SeasonView> season = sources.season().get();
        // Without a season the number is 0, which later skips the cell lookup and asks for the
        // firsts of season 0.
        int number = season.map(SeasonView::season).orElse(0);

        // Zones in force have no opening time; upcoming zones carry theirs.
        Map<String, Optional<Instant>> zones = new LinkedHashMap<>();
        List<Zone> inForce = sources.zones().get();
        for (Zone zone : inForce) {
            zones.put(zone.id(), Optional.empty());
        }
        // Upcoming zones are put after the zones in force, so an upcoming entry with the same id
        // replaces the empty time with its opening time.
        for (UpcomingView next : season.map(SeasonView::upcoming).orElse(List.of())) {
            if (next.kind().equals("zone") && next.at().isPresent()) {
                zones.put(next.target(), next.at());
            }
        }

        Map<String, String> firsts = new LinkedHashMap<>();
        // Each first is keyed by its key and maps to the claimer's name; a later duplicate key
        // replaces an earlier one.
        sources.state().get().map(s -> s.firsts(number)).orElse(List.of())
                .forEach(f -> firsts.put(f.key(), f.name()));

        Map<UUID, SeasonFacts.Player> players = new HashMap<>();
        for (PlayerRef player : platform.players().online()) {
            Position at = platform.players().position(player.id());
            Set<String> standing = new HashSet<>();
            for (Zone zone : inForce) {
                if (zone.contains(at)) {
                    standing.add(zone.id());
                }
            }
            // A player standing in two overlapping zones gets both ids in standing.
            players.put(player.id().uuid(), new SeasonFacts.Player(
                    number > 0 ? sources.cell().apply(player.id(), number) : Optional.empty(),
                    standing,
                    sources.hidden().test(player.id())));
        }

        // The copy freezes the boards map as it is now, before this tick's board work begins.
        return new SeasonFacts(clock.instant(), season, zones, firsts, players, Map.copyOf(boards));
    }

    /**
     * Listeners get one call per change: empty for everyone, or one player's id.
     */
    private void announce(SeasonFacts before, SeasonFacts after) {
        if (changed.isEmpty()) {
            return;
        }

        Optional<String> wasStage = before.season().flatMap(SeasonView::stage);
        Optional<String> isStage = after.season().flatMap(SeasonView::stage);

        // A phase or stage change affects everyone.
        if (!before.phase().equals(after.phase()) || !wasStage.equals(isStage)) {
            // Returning here skips the per-player checks, since everyone was already told.
            changed.forEach(l -> l.accept(Optional.empty()));
            return;
        }

        // Only players online now are checked; one who just joined has no earlier entry and is
        // always announced.
        for (Map.Entry<UUID, SeasonFacts.Player> player : after.players().entrySet()) {
            SeasonFacts.Player was = before.players().get(player.getKey());
            if (was == null || !Objects.equals(was.zones(), player.getValue().zones())) {
                changed.forEach(l -> l.accept(Optional.of(player.getKey())));
            }
        }
    }

    private void refreshBoards(SeasonFacts now) {
        // Clearing when there is no season or boards aren't wanted means later snapshots carry no
        // boards.
        if (now.season().isEmpty() || !boardsWanted) {
            boards.clear();
            return;
        }
        Set<String> named = measuresNamed();

        // Drop boards for measures no longer named.
        boards.keySet().retainAll(named);

        for (String id : named) {
            // Ids that don't parse, or measures that aren't available, are skipped without a
            // board.
            Optional<Measure> measure = Measure.parse(id).filter(measures::available);
            if (measure.isEmpty()) {
                continue;
            }

            // The board is stored only when the future completes; a failure is logged at debug and
            // leaves any earlier board for that id in place.
            measures.board(measure.get(), new Measure.Span.This()).thenAccept(
                    b -> boards.put(id, board(measure.get(), b))).exceptionally(e -> {
                        LOG.debug("Couldn't work out {} for placeholders", id, e);
                        return null;
                    });
        }
    }

    /// Ranks the visible standings from 1; hidden ones get rank 0.
    private SeasonFacts.Board board(Measure measure, Measures.Board board) {
        Messages messages = config.get().messages();
        List<SeasonFacts.Ranked> shown = new ArrayList<>();
        Map<UUID, SeasonFacts.Ranked> everyone = new HashMap<>();
        // Only visible standings advance the rank: visible A, hidden B and visible C get ranks 1,
        // 0 and 2.
        int rank = 0;

        for (Measures.Standing standing : board.standings()) {
            String text = text(measure, standing.value(), messages);
            SeasonFacts.Ranked ranked = new SeasonFacts.Ranked(
                    standing.player().name(),
                    standing.value(),
                    standing.hidden() ? 0 : ++rank,
                    text,
                    standing.hidden());

            if (!standing.hidden()) {
                shown.add(ranked);
            }

            everyone.put(standing.id().uuid(), ranked);
        }

        return new SeasonFacts.Board(shown, everyone);
    }

    /// Play time reads as a rough duration; everything else as a grouped number.
    static String text(Measure measure, long value, Messages messages) {
        if (measure.id().equals("play-time")) {
            return HumanTime.roughly(messages, Duration.ofSeconds(value));
        }
        // Root locale groups with commas, so 1234567 reads as "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }
}
