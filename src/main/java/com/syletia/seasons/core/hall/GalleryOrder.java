/*
 * Reorders the owners of a gallery's cells so that the top of a chosen ordering ends up in the
 * places that hall.nearestFirst puts first. A one-minute timer calls tick, which runs orderAll at
 * most once per local date after the configured time. windowChanged runs orderAll straight away.
 * orderAll handles galleries one at a time, each time calling plan and then run, and sets the
 * shared running flag so ticks skip while a chain is in flight. plan simulates ownership to
 * produce swap steps, and run carries them out through CellMoves in order. shift builds move steps
 * for callers that shift cells along a gallery.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.ScheduledTask;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Orders the owners of galleries by rank, once a day or when the decorating
 * window changes: the best player goes to the nearest place. The plan
 * ({@link #plan}) assigns the players to the places nearest-first and emits
 * the swaps; the run ({@link #run}) performs them through
 * {@link CellMoves}, orders the galleries one after another, and stops at the
 * first refusal.
 */
public final class GalleryOrder {

    private static final Logger LOG = SeasonsLog.get();

    /** Sort key for planning. */
    public enum By {
        RANK, NAME, FIRST_JOIN;

        /** Parse of the text form; empty on unknown. */
        public static Optional<By> of(String word) {
            // Matching ignores case through Locale.ROOT, so "RANK" and "Rank" both parse, while
            // the join form needs its hyphen ("first-join").
            return switch (word.toLowerCase(Locale.ROOT)) {
                case "rank" -> Optional.of(RANK);
                case "name" -> Optional.of(NAME);
                case "first-join" -> Optional.of(FIRST_JOIN);
                default -> Optional.empty();
            };
        }
    }

    /** One planned change: a move of {@code a} into {@code b}, or a swap of both. */
    public record Step(HallService.CellRef a, HallService.CellRef b, boolean move) {
    }

    /** Result of an ordering run. */
    public record Outcome(int done, List<Step> steps, Optional<CellMoves.Result.Refused> stopped) {
    }

    /** Told when a gallery has been reordered or its ordering stopped. */
    public interface Notice {
        /**
         * done is the number of steps carried out, total is the number of planned steps, and why
         * is the trigger: "daily" from tick, or the window reason from windowChanged.
         */
        void ordered(String gallery, int done, int total, String why);
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final PlayerStore players;
    private final CellMoves moves;
    private final Clock clock;
    /**
     * The default does nothing, so orderAll can always call notice, even before bindNotice.
     */
    private Notice notice = (gallery, done, total, why) -> { };
    private Optional<ScheduledTask> timer = Optional.empty();
    /**
     * Holds the date of the last tick that reached the due time, which keeps the daily run to one
     * per date.
     */
    private Optional<LocalDate> orderedOn = Optional.empty();
    /**
     * Stays true from the start of an orderAll chain until it completes; only tick checks it, and
     * windowChanged does not.
     */
    private boolean running;

    /** Creates the ordering service. */
    public GalleryOrder(
            Platform platform, ConfigHolder config, HallService hall, PlayerStore players, CellMoves moves,
            Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.players = players;
        this.moves = moves;
        this.clock = clock;
    }

    /** Binds the outside notification channel. */
    public void bindNotice(Notice next) {
        notice = next;
    }

    /** Starts the timer that checks once a minute whether ordering is due. */
    public void start() {
        timer = Optional.of(platform.scheduler().runGlobalRepeating(Duration.ofMinutes(1), this::tick));
    }

    /** Stops the timer. */
    public void stop() {
        timer.ifPresent(ScheduledTask::cancel);
        timer = Optional.empty();
    }

    /**
     * The swaps that place the players best-to-worst nearest-first, with the
     * already correctly placed left untouched.
     */
    public CompletableFuture<List<Step>> plan(Gallery gallery, By by) {
        int season = gallery.season();
        List<HallService.CellRef> owned = new ArrayList<>();
        for (Cell cell : gallery.cells()) {
            // Only cells with bounds and an owner this season take part; empty cells neither give
            // nor receive owners.
            if (cell.bounds().isEmpty() || cell.owner(season).isEmpty()) {
                continue;
            }
            owned.add(new HallService.CellRef(gallery, cell));
        }
        // With fewer than two owned cells there is nothing to swap.
        if (owned.size() < 2) {
            return CompletableFuture.completedFuture(List.of());
        }
        return order(season, owned, by).thenApplyAsync(ranked -> {
            // Places run in nearestFirst order, and index i is meant for the i-th player in the
            // ranking.
            List<HallService.CellRef> places = hall.nearestFirst(owned);
            // Holds the simulated owner of each cell key, updated after every planned swap, so
            // later steps see the effect of earlier ones.
            Map<String, PlayerId> holder = new HashMap<>();
            for (HallService.CellRef ref : owned) {
                holder.put(ref.key(), ref.cell().owner(season).orElseThrow());
            }
            List<Step> steps = new ArrayList<>();
            // Greedy fill. Example: places P0, P1, P2 are held by C, A, B and the ranking is A, B,
            // C. At i=0, A is found at P1, giving swap(P0, P1) and leaving P0=A, P1=C. At i=1, B
            // is found at P2, giving swap(P1, P2) and leaving P1=B, P2=C. At i=2, C is already in
            // place, so two steps result. In RANK mode a player owning several cells appears once,
            // so the ranking can be shorter and trailing places keep their owners.
            for (int i = 0; i < places.size() && i < ranked.size(); i++) {
                HallService.CellRef place = places.get(i);
                PlayerId wanted = ranked.get(i);
                if (wanted.equals(holder.get(place.key()))) {
                    continue;
                }
                HallService.CellRef from = null;
                for (HallService.CellRef other : places) {
                    if (wanted.equals(holder.get(other.key()))) {
                        from = other;
                        break;
                    }
                }
                // No place is held by the wanted player in the simulation, so this place stays as
                // it is.
                if (from == null) {
                    continue;
                }
                steps.add(new Step(place, from, false));
                // Mirrors the swap in the simulation: the place gets the wanted player and the
                // source cell gets the previous holder.
                PlayerId was = holder.get(place.key());
                holder.put(place.key(), wanted);
                holder.put(from.key(), was);
            }
            return steps;
        }, platform.scheduler()::runGlobal);
    }

    private CompletableFuture<List<PlayerId>> order(int season, List<HallService.CellRef> owned, By by) {
        // Owners come in cell order and may repeat when one player owns several cells.
        List<PlayerId> owners = owned.stream()
                .map(ref -> ref.cell().owner(season).orElseThrow())
                .toList();
        return switch (by) {
            // The hall ranking, using the configured rankBy, is filtered to current owners and
            // deduplicated. Owners absent from the ranking are then appended in cell order.
            case RANK -> hall.rankedBy(season, config.get().config().cells().rankBy())
                    .thenApply(ranked -> {
                        List<PlayerId> out = new ArrayList<>();
                        for (PlayerId p : ranked) {
                            if (owners.contains(p)) {
                                out.add(p);
                            }
                        }
                        for (PlayerId p : owners) {
                            if (!out.contains(p)) {
                                out.add(p);
                            }
                        }
                        return out;
                    });
            // Sorting ignores case; the sort is stable, so equal names keep their cell order.
            case NAME -> CompletableFuture.completedFuture(owners.stream()
                    .sorted(Comparator.comparing(p -> hall.nameOf(p).toLowerCase(Locale.ROOT)))
                    .toList());
            // The earliest first sighting this season comes first; players with no record or no
            // entry for the season get Instant.MAX and sort last.
            case FIRST_JOIN -> CompletableFuture.completedFuture(owners.stream()
                    .sorted(Comparator.comparing(p -> players.find(p)
                            .map(PlayerRecord::seasons)
                            .map(s -> s.get(season))
                            .map(PlayerRecord.SeasonPlay::firstSeen)
                            .orElse(Instant.MAX)))
                    .toList());
        };
    }

    /**
     * Steps that move every cell between `from` and `to` one place along the
     * gallery order, starting at `to`. Empty if `from`/`to` not in the gallery
     * or equal.
     */
    public static java.util.Optional<List<Step>> shift(Gallery gallery, String from, String to) {
        // Example: cells c0 to c4, from c1 to c3. With step=1, the loop first moves c2 into c3,
        // then c1 into c2, and stops when at reaches i. The cell at to is the first destination,
        // each later move targets the cell just moved out of, and from is the last source. The
        // reverse direction works the same way with step=-1.
        List<Cell> cells = gallery.cells();
        int i = indexOf(cells, from);
        int j = indexOf(cells, to);
        if (i < 0 || j < 0 || i == j) {
            return java.util.Optional.empty();
        }
        List<Step> steps = new ArrayList<>();
        int step = i < j ? 1 : -1;
        for (int at = j; at != i; at -= step) {
            Cell source = cells.get(at - step);
            Cell into = cells.get(at);
            steps.add(new Step(
                    new HallService.CellRef(gallery, source),
                    new HallService.CellRef(gallery, into),
                    true));
        }
        return java.util.Optional.of(steps);
    }

    /**
     * Returns the first cell whose id equals the given id, or -1 when none does.
     */
    private static int indexOf(List<Cell> cells, String id) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Performs the steps one after another through {@link CellMoves} under
     * `actor`. Stops at the first refusal.
     */
    public CompletableFuture<Outcome> run(List<Step> steps, String actor, Optional<PlayerId> player) {
        return next(steps, 0, actor, player);
    }

    private CompletableFuture<Outcome> next(List<Step> steps, int at, String actor, Optional<PlayerId> player) {
        // Every step has succeeded, so done equals the step count and nothing stopped.
        if (at >= steps.size()) {
            return CompletableFuture.completedFuture(new Outcome(at, steps, Optional.empty()));
        }
        Step step = steps.get(at);
        // Both references are looked up again just before use, so each step sees the gallery as
        // the previous steps left it.
        CompletableFuture<CellMoves.Result> one = step.move()
                ? moves.move(current(step.a()), current(step.b()), actor, player, false)
                : moves.swap(current(step.a()), current(step.b()), actor, player, false);
        // The next step starts only after this one completes. A Refused result ends the run with
        // done set to the number of completed steps, and an exception fails the whole future.
        return one.thenCompose(result -> {
            if (result instanceof CellMoves.Result.Refused refused) {
                return CompletableFuture.completedFuture(new Outcome(at, steps, Optional.of(refused)));
            }
            return next(steps, at + 1, actor, player);
        });
    }

    private HallService.CellRef current(HallService.CellRef ref) {
        // Falls back to the given reference when the gallery or the cell id can no longer be
        // found.
        return hall.gallery(ref.gallery().id())
                .flatMap(g -> g.cell(ref.cell().id()).map(c -> new HallService.CellRef(g, c)))
                .orElse(ref);
    }

    /** Galleries with `order = "rank"`; on opening also first-join ranked galleries. */
    private List<Gallery> ordered(com.syletia.seasons.core.season.SeasonState state, boolean opening) {
        // Keeps the current season's galleries whose order setting equals "rank", ignoring case.
        // On opening it also keeps those dealt at first join with ranked assignment.
        return hall.seasonGalleries(state.season()).stream()
                .filter(g -> g.settings().order().filter("rank"::equalsIgnoreCase).isPresent()
                        || (opening && g.dealAt(config.get().config())
                                == com.syletia.seasons.core.config.SeasonsConfig.DealAt.FIRST_JOIN
                                && g.assignment(config.get().config())
                                == com.syletia.seasons.core.config.SeasonsConfig.CellAssignment.RANKED))
                .toList();
    }

    /** Daily check; orders once when `orderAt` is due. */
    void tick() {
        Optional<com.syletia.seasons.core.season.SeasonState> state = hall.seasonState();
        if (state.isEmpty() || running) {
            return;
        }
        // The injected clock is viewed in the system default zone, so the due time is local server
        // time.
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(ZoneId.systemDefault()));
        Optional<LocalTime> parsed = timeOfDay(config.get().config().cells().orderAt());
        if (parsed.isEmpty()) {
            return;
        }
        LocalTime at = parsed.get();
        // Example with orderAt "17:00": a tick at 16:59 returns; the first tick at or after 17:00
        // runs; later ticks that date find orderedOn equal to today and return.
        if (now.toLocalTime().isBefore(at) || orderedOn.filter(now.toLocalDate()::equals).isPresent()) {
            return;
        }
        // The date is recorded before the window check, so a day skipped because decorating is
        // open is not retried later that day.
        orderedOn = Optional.of(now.toLocalDate());
        if (state.get().decorating().open() && !config.get().config().cells().orderWhileOpen()) {
            return;
        }
        orderAll(state.get(), "daily", false);
    }

    /** Parses `orderAt`: minutes since midnight ("1020") or time ("17:00"). */
    static Optional<LocalTime> timeOfDay(String text) {
        String t = text.strip();
        try {
            // Digit-only text is always read as minutes: "1020" gives 17:00, "0930" gives 15:30,
            // and "1440" or more gives empty. Digit strings too long for an int throw
            // NumberFormatException, which the catch turns into empty.
            if (t.matches("\\d+")) {
                int minutes = Integer.parseInt(t);
                return minutes < 1440
                        ? Optional.of(LocalTime.of(minutes / 60, minutes % 60))
                        : Optional.empty();
            }
            // A four-character time such as "9:30" is padded to "09:30" before parsing.
            return Optional.of(LocalTime.parse(t.length() == 4 ? "0" + t : t));
        } catch (java.time.format.DateTimeParseException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** Orders the galleries when the decorating window changes; "opened" also orders first-join ranked ones. */
    public void windowChanged(String why) {
        // Only the reason "opened" counts as opening, which also takes in first-join ranked
        // galleries.
        hall.seasonState().ifPresent(state -> orderAll(state, why, why.equals("opened")));
    }

    private void orderAll(
            com.syletia.seasons.core.season.SeasonState state, String why, boolean opening) {
        List<Gallery> galleries = ordered(state, opening);
        // When there is nothing to order or CellMoves reports no support, running is never set.
        if (galleries.isEmpty() || !moves.supported()) {
            return;
        }
        running = true;
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (Gallery gallery : galleries) {
            // Galleries are chained so each starts after the previous one finishes. Each is
            // fetched again by id so earlier swaps are visible, and it is always planned by rank.
            chain = chain
                    .thenCompose(ok -> plan(hall.gallery(gallery.id()).orElse(gallery), By.RANK))
                    .thenCompose(steps -> run(steps, "Seasons", Optional.empty()))
                    .thenAccept(outcome -> {
                        // Listeners are told only when something moved or the run was refused.
                        if (outcome.done() > 0 || outcome.stopped().isPresent()) {
                            notice.ordered(gallery.id(), outcome.done(), outcome.steps().size(), why);
                        }
                        outcome.stopped().ifPresent(r -> LOG.info(
                                "Ordering {} by rank stopped after {} of {} swaps: {} {}",
                                gallery.id(), outcome.done(), outcome.steps().size(), r.key(), r.placeholders()));
                    });
        }
        // running is cleared on success and on failure; an exception in one gallery skips the
        // galleries after it in the chain.
        chain.whenComplete((ok, failure) -> {
            running = false;
            if (failure != null) {
                LOG.error("Ordering galleries by rank failed", failure);
            }
        });
    }
}
