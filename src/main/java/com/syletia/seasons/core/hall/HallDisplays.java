/*
 * Keeps the Hall's placed displays (boards, podiums, counters, races, season firsts, the season
 * clock) and the showcase galleries up to date for nearby players, and runs the admin commands
 * that edit them. A once-a-second tick finds online players' positions, skips anything due later
 * or with nobody near, and asks `planned` for a `Plan`. For measured kinds the plan is built from
 * an asynchronous `Measures` board and finished on the server thread. A plan's string key is
 * compared with the last key in `drawn`, and only a change is sent through `steps` to the
 * renderer, which clears the display's tagged entities and spawns new ones. The maps `displays`,
 * `drawn`, `next`, `shown` and `undos` are shared by the tick and the commands. Every command edit
 * goes through `change`, which takes an undo snapshot and saves the file.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.snapshot.Measure;
import com.syletia.seasons.core.snapshot.Measures;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The Hall's dynamic displays: holograms for measures (leaderboards, podiums, counters, races),
 * the season firsts, the season clock, and the per-gallery showcases.
 *
 * <p>Each display is a {@link Position} plus a {@link Kind} plus, for measured kinds, a
 * {@link Measure}; what it shows is resolved from the measures when it is drawn, carved into
 * neutral pieces ({@link Part}) and handed to the renderer.
 *
 * <p>Every second {@link #tick} looks for watchers near each display and each showcase and
 * redraws whatever is due and has changed.
 */
public final class HallDisplays {

    private static final Logger LOG = SeasonsLog.get();

    /** The tag every display entity carries; removing {@code tag + id} clears one display. */
    public static final String TAG = "hall-display/";
    /** The facing word for a display that turns toward its viewer. */
    public static final String VIEWER = "viewer";
    /** The facing word for a display that keeps its own facing. */
    public static final String FIXED = "fixed";
    /** The smallest scale a display accepts. */
    public static final double MIN_SCALE = 0.25;
    /** The largest scale a display accepts. */
    public static final double MAX_SCALE = 4.0;

    /**
     * The kinds of display. {@code measured()} means the kind shows a measure; firsts and the
     * clock don't.
     */
    public enum Kind {
        PODIUM, LEADERBOARD, COUNTER, RACE, FIRSTS, CLOCK;

        /** The word used in commands and config. */
        public String id() {
            // The lowercase constant name, so LEADERBOARD answers to "leaderboard".
            return name().toLowerCase(Locale.ROOT);
        }

        /** Parses a kind, ignoring case. */
        public static Optional<Kind> of(String word) {
            for (Kind kind : values()) {
                // The input is lowercased on each comparison, so "Podium" and "PODIUM" both find
                // PODIUM; an unknown word falls through to empty.
                if (kind.id().equals(word.toLowerCase(Locale.ROOT))) {
                    return Optional.of(kind);
                }
            }
            return Optional.empty();
        }

        boolean measured() {
            // Only these four kinds read a measure; `add` rejects a measure word for FIRSTS or
            // CLOCK, and `planned` handles those two before any measure is parsed.
            return this == PODIUM || this == LEADERBOARD || this == COUNTER || this == RACE;
        }
    }

    /**
     * A placed display: what to show, where it stands, and how.
     *
     * <p>{@code at} is the block the display stands on, with its yaw. {@code top} is how many
     * places a board shows; {@code goal} the finish line of a race. {@code fixed} keeps the
     * display's own facing instead of turning to the viewer; {@code scale} sizes it.
     */
    public record Display(String id, Kind kind, Position at, Optional<String> measure,
                          int top, String span, OptionalLong goal,
                          boolean fixed, double scale) {
        public Display(String id, Kind kind, Position at, Optional<String> measure,
                       int top, String span, OptionalLong goal) {
            // The short form places a display that turns toward its viewer at scale 1.
            this(id, kind, at, measure, top, span, goal, false, 1.0);
        }

        public Display at(Position where) {
            // Returns a copy with only the position changed; facing, scale and the rest carry
            // over.
            return new Display(id, kind, where, measure, top, span, goal, fixed, scale);
        }

        public Display look(boolean nextFixed, double nextScale) {
            // Returns a copy with only facing and scale changed, so a `set` command keeps the
            // display's place and measure.
            return new Display(id, kind, at, measure, top, span, goal, nextFixed, nextScale);
        }

        /** The word for how a display faces: toward its viewer, or fixed. */
        public String facing() {
            // Gives the same words that `fixedOf` parses, so a value shown in chat can be typed
            // back in.
            return fixed ? "fixed" : "viewer";
        }
    }

    /** Parses a display scale within the allowed range, rounded to two decimals. */
    static Optional<Double> scaleOf(String word) {
        try {
            double scale = Double.parseDouble(word);
            // The range check runs on the raw number and rounding comes after: "1.234" becomes
            // 1.23, "0.2" is refused, and "NaN" fails both comparisons and gives empty.
            return scale >= MIN_SCALE && scale <= MAX_SCALE
                    ? Optional.of(Math.round(scale * 100) / 100.0)
                    : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** Parses how a display faces: toward its viewer, or fixed where it stands. */
    static Optional<Boolean> fixedOf(String word) {
        // Case-insensitive: "Fixed" gives true, "VIEWER" gives false, and any other word gives
        // empty.
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "fixed" -> Optional.of(true);
            case "viewer" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final Measures measures;
    private final LiveHall live;
    private final HallRenderer renderer;
    private final SerialWriter writer;
    private final Path file;
    private final Clock clock;
    private final Executor serverThread;

    /**
     * Insertion order is kept, so `list` and the saved file follow the order in which displays
     * were added.
     */
    private final Map<String, Display> displays = new LinkedHashMap<>();
    /** What each watched board last drew — so a tick redraws only change. */
    private final Map<String, String> drawn = new HashMap<>();
    /** The earliest moment a watched board may be recomputed at all. */
    private final Map<String, Instant> next = new HashMap<>();
    /** Who each showcase gallery shows, nearest-first over its placed cells. */
    private final Map<String, List<PlayerId>> shown = new HashMap<>();
    /** What each admin's last change replaced, so an undo can put it back. */
    private final Map<String, Map<String, Display>> undos = new HashMap<>();

    /**
     * Empty before `start` and after `stop`; `stop` uses it to cancel the repeating task.
     */
    private Optional<ScheduledTask> timer = Optional.empty();
    /**
     * Keeps per-player leaderboard lines, which `measuredPlan` feeds, `tick` advances and `clear`
     * forgets.
     */
    private final ViewerLines viewers;

    /** How high a podium place's text floats above its figure. */
    static final double PODIUM_TEXT = 2.1;
    /** How much a podium's title rises per unit of the display's scale. */
    static final double PODIUM_LINES = 0.75;

    public HallDisplays(Platform platform, ConfigHolder config, HallService hall, Measures measures,
                        LiveHall live,
                        HallRenderer renderer, SerialWriter writer, Path file, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.measures = measures;
        this.live = live;
        this.renderer = renderer;
        this.writer = writer;
        this.file = file;
        this.clock = clock;
        // Wraps the scheduler's global run as an `Executor`, so async callbacks return to the
        // server's global thread before they touch the maps or the renderer.
        this.serverThread = platform.scheduler()::runGlobal;
        this.viewers = new ViewerLines(platform);
        // Reads the saved displays during construction, so they exist before `start` begins
        // ticking.
        load();
    }

    /** Starts the per-second tick of the displays. */
    public void start() {
        // Runs `tick` every second on the global scheduler; the handle is kept so `stop` can
        // cancel it.
        timer = Optional.of(platform.scheduler().runGlobalRepeating(Duration.ofSeconds(1), this::tick));
    }

    /** Stops the tick and clears the viewer lines. */
    public void stop() {
        timer.ifPresent(ScheduledTask::cancel);
        timer = Optional.empty();
        viewers.clear();
    }

    /** A copy of the placed displays, by id. */
    public Map<String, Display> displays() {
        // An unmodifiable copy, so callers can't change the live map.
        return Map.copyOf(displays);
    }

    /**
     * The second's work: redraw every watched board and showcase whose period is over, and tick
     * the viewer lines. Results are applied on the server thread.
     */
    void tick() {
        Instant now = clock.instant();
        // The redraw period for boards and showcases, read from config on each tick so a reload
        // applies at once.
        Duration every = config.get().config().hof().displays().every();

        // The positions of all online players, gathered once per tick and shared by every display
        // and showcase check.
        List<Position> watchers = new ArrayList<>();
        for (PlayerRef online : platform.players().online()) {
            watchers.add(platform.players().position(online.id()));
        }

        // Iterates a snapshot of the displays, so each async callback holds the exact record it
        // was planned for.
        for (Display display : List.copyOf(displays.values())) {
            String key = "display:" + display.id();
            // `Instant.MIN` makes a display that has never been planned due at once. A display
            // with nobody near never gets its next time pushed forward, so it is planned as soon
            // as someone walks up.
            if (now.isBefore(next.getOrDefault(key, Instant.MIN)) || !near(display.at(), watchers)) {
                continue;
            }
            // The next time is set before the async plan starts, so a slow board isn't asked for
            // again within the same period.
            next.put(key, now.plus(every));
            planned(display).thenAcceptAsync(plan -> {
                // only if the display wasn't replaced meanwhile and the picture changed
                if (display.equals(displays.get(display.id())) && !plan.key().equals(drawn.get(key))) {
                    drawn.put(key, plan.key());
                    draw(display, plan.parts());
                }
            }, serverThread).exceptionally(failure -> {
                // A failed plan is only logged; the next time is already set, so the display is
                // tried again after one period.
                LOG.warn("Couldn't draw the Hall display {}", display.id(), failure);
                return null;
            });
        }

        // Showcases tick only for the current season's galleries, and only when a season state
        // exists.
        hall.seasonState().ifPresent(state -> {
            for (Gallery gallery : hall.seasonGalleries(state.season())) {
                if (gallery.showcase().isPresent()) {
                    showcase(gallery, now, every, watchers);
                }
            }
        });

        // Viewer lines advance every second, not just when a board redraws, using the same live
        // radius as `near`.
        viewers.tick(config.get().messages(), config.get().config().hof().live().radius());
    }

    /** Whether anyone stands near enough to see a display; an empty hall renders nothing. */
    private boolean near(Position at, List<Position> watchers) {
        // The same radius decides both whether a display is watched and how far the viewer lines
        // reach.
        int radius = config.get().config().hof().live().radius();
        for (Position watcher : watchers) {
            // Straight-line distance in three dimensions through nested `hypot`, within one
            // dimension only: a watcher 3 blocks along x and 4 along z at the same height is 5
            // away.
            if (watcher.dimension().equals(at.dimension())
                    && Math.hypot(watcher.x() - at.x(),
                    Math.hypot(watcher.z() - at.z(), watcher.y() - at.y())) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** Forgets what was drawn, so the next tick redraws every watched board and showcase. */
    public void redrawAll() {
        // Emptying `drawn` makes every next plan differ from what was drawn, and emptying `next`
        // makes every display and showcase due on the next tick.
        drawn.clear();
        next.clear();
    }

    /** What a display draws, and the fingerprint that says when the picture changed. */
    record Plan(List<Part> parts, String key) {
    }

    /**
     * Everything a display draws, in neutral coordinates. Text floats at a height; a standing
     * player stands on the floor.
     */
    sealed interface Part {
        /** Text at {@code up} blocks above the floor, {@code right} blocks right of the display's face-on axis. */
        record Text(double right, double up, Message text) implements Part {
        }

        /** A player's figure, standing where a podium place is. */
        record Standing(double right, double up, PlayerId player, String name,
                        List<Optional<NeutralItem>> gear) implements Part {
        }
    }

    /**
     * Computes what a display shows right now — asynchronously for measured kinds. A display
     * whose measure or span doesn't parse shows a note instead.
     */
    private CompletableFuture<Plan> planned(Display display) {
        Messages messages = config.get().messages();
        // Firsts and the clock are built at once from the season state, so they return completed
        // futures and never wait on a board.
        if (display.kind() == Kind.FIRSTS) {
            return CompletableFuture.completedFuture(firstsPlan(display, messages));
        }
        if (display.kind() == Kind.CLOCK) {
            return CompletableFuture.completedFuture(clockPlan(messages));
        }

        // The measure and span are parsed again on every plan, so a display saved with words that
        // no longer parse shows the broken note instead of throwing.
        Optional<Measure> measure = display.measure().flatMap(Measure::parse);
        Optional<Measure.Span> span = Measure.Span.of(display.span());
        if (measure.isEmpty() || span.isEmpty()) {
            // a visible note beats a silently empty board
            return CompletableFuture.completedFuture(new Plan(List.of(new Part.Text(0, 1.5,
                    messages.get("hof.display.broken", "id", display.id()))), "broken"));
        }
        // The board comes back asynchronously, and the plan is built from it on the server thread,
        // where the viewer lines and the maps are touched.
        return measures.board(measure.get(), span.get())
                .thenApplyAsync(board -> measuredPlan(display, measure.get(), board, messages), serverThread);
    }

    /** The season firsts, newest first. */
    private Plan firstsPlan(Display display, Messages messages) {
        Optional<SeasonState> state = hall.seasonState();
        // With no season state the season reads 0 and the list is empty, so the header still
        // draws, followed by the no-firsts line.
        int season = state.map(SeasonState::season).orElse(0);
        List<SeasonFirst> firsts = new ArrayList<>(state.map(s -> s.firsts(season)).orElse(List.of()));
        // Sorting by `at` in reverse puts the most recent first at the top.
        firsts.sort(Comparator.comparing(SeasonFirst::at).reversed());

        List<Message> lines = new ArrayList<>();
        lines.add(messages.get("hof.display.firsts",
                "season", Integer.toString(season), "count", Integer.toString(firsts.size())));
        StringBuilder key = new StringBuilder("firsts");
        // `top` caps the lines listed, and the key covers only the firsts shown. A first that is
        // counted but falls below the cut changes the header count but not the key.
        for (SeasonFirst first : firsts.subList(0, Math.min(display.top(), firsts.size()))) {
            lines.add(messages.get("hof.display.first", "first", first.label(), "name", first.name()));
            key.append('|').append(first.key());
        }
        if (firsts.isEmpty()) {
            lines.add(messages.get("hof.display.no-firsts"));
        }
        return new Plan(List.of(new Part.Text(0, 1.5, Message.lines(lines))), key.toString());
    }

    /** The season's clock: what day it is and how long the season has left. */
    private Plan clockPlan(Messages messages) {
        Optional<SeasonState> state = hall.seasonState();
        if (state.isEmpty()) {
            // Without a season the plan has no parts. Drawing it still runs the tagged clear in
            // `steps`, so an old clock is removed and nothing replaces it.
            return new Plan(List.of(), "none");
        }
        SeasonState s = state.get();
        Instant now = clock.instant();
        // launch day is day one
        long day = s.launchedAt().map(at -> Duration.between(at, now).toDays() + 1).orElse(1L);

        List<Message> lines = new ArrayList<>();
        lines.add(messages.get("hof.display.clock",
                "season", Integer.toString(s.season()), "day", Long.toString(day)));
        // `coming` stays empty when there is no planned end or the end has passed, and then no
        // ends-in line is added.
        String coming = "";
        if (s.plannedEnd().isPresent()) {
            Duration left = Duration.between(now, s.plannedEnd().get().toInstant());
            if (!left.isNegative()) {
                coming = HumanTime.roughly(messages, left);
                lines.add(messages.get("hof.display.ends-in", "time", coming));
            }
        }
        // The key includes the rough time left, so the clock redraws when the rounded wording
        // changes as well as when the day turns over.
        return new Plan(List.of(new Part.Text(0, 1.5, Message.lines(lines))),
                s.season() + "|" + day + "|" + coming);
    }

    private Plan measuredPlan(Display display, Measure measure, Measures.Board board,
                              Messages messages) {
        // The label and span text go into both the header and the key, so a changed translation
        // also counts as a changed picture.
        String label = label(measure, messages);
        String spanText = spanText(display.span(), messages);
        List<Message> header = new ArrayList<>();
        header.add(messages.get("hof.display.title", "measure", label, "span", spanText));
        board.since().ifPresent(at ->
                header.add(messages.get("hof.display.since", "day", HumanTime.day(at.atZone(ZoneId.systemDefault())))));

        List<Measures.Standing> named = board.shown();
        List<Part> parts = new ArrayList<>();
        // The key begins with the kind and label, and each case appends the values it shows.
        StringBuilder key = new StringBuilder(display.kind().id()).append('|').append(label);

        switch (display.kind()) {
            case PODIUM -> {
                // the top three stand as figures, each with its place written above it
                parts.add(new Part.Text(0, 3.1 + PODIUM_LINES * display.scale(),
                        Message.lines(header)));
                // Each row is {right, up} for places 1 to 3: first at the centre raised 1, second
                // 1.5 to the left raised 0.5, third 1.5 to the right on the floor.
                double[][] places = {{0, 1}, {-1.5, 0.5}, {1.5, 0}};
                // With fewer than three names on the board, only that many figures stand.
                for (int i = 0; i < Math.min(3, named.size()); i++) {
                    Measures.Standing s = named.get(i);
                    // The gear is read from the live hall now and is part of the key below, so a
                    // leader changing armour redraws the podium.
                    List<Optional<NeutralItem>> gear = live.gearShown(s.id());
                    String value = number(measure, s.value(), messages);
                    parts.add(new Part.Standing(places[i][0], places[i][1], s.id(), s.player().name(), gear));
                    parts.add(new Part.Text(places[i][0], places[i][1] + PODIUM_TEXT, messages.get("hof.display.place",
                            "rank", Integer.toString(i + 1), "name", s.player().name(), "value", value)));
                    key.append('|').append(s.player().name()).append('=').append(value).append('/');
                    // Each gear slot adds its item's hash, or "-" when the slot is empty, so the
                    // key follows what is worn as well as who stands.
                    gear.forEach(g -> key.append(g.map(item -> Integer.toString(item.hashCode())).orElse("-")));
                }
            }
            case LEADERBOARD -> {
                // viewer lines only for the display that is still in place
                if (display.equals(displays.get(display.id()))) {
                    viewers.standings(display.id(), display.at(), display.top(), board,
                            (value, m) -> number(measure, value, m), display.scale(), display.fixed());
                }
                List<Message> lines = new ArrayList<>(header);
                // `n` is `top` capped by the number of names, and when it is 0 the board shows the
                // nobody line instead of ranks.
                int n = Math.min(display.top(), named.size());
                for (int i = 0; i < n; i++) {
                    Measures.Standing s = named.get(i);
                    String value = number(measure, s.value(), messages);
                    lines.add(messages.get("hof.display.line",
                            "rank", Integer.toString(i + 1), "name", s.player().name(), "value", value));
                    key.append('|').append(s.player().name()).append('=').append(value);
                }
                if (n == 0) {
                    lines.add(messages.get("hof.display.nobody"));
                }
                parts.add(new Part.Text(0, 1.5, Message.lines(lines)));
            }
            case COUNTER -> {
                // A counter shows only the board's total, and that formatted total is its whole
                // key after the label.
                String total = number(measure, board.total(), messages);
                List<Message> lines = new ArrayList<>(header);
                lines.add(messages.get("hof.display.counter", "value", total));
                parts.add(new Part.Text(0, 1.5, Message.lines(lines)));
                key.append(total);
            }
            case RACE -> {
                // the finish line: --goal when given, else every advancement for the
                // advancements measure, else the leader's value
                long goal = display.goal().isPresent() ? display.goal().getAsLong()
                        : measure.kind() == Measure.Kind.ADVANCEMENTS ? Math.max(1, measures.advancementCount())
                        : Math.max(1, named.isEmpty() ? 1 : named.getFirst().value());
                List<Message> lines = new ArrayList<>(header);
                int n = Math.min(display.top(), named.size());
                for (int i = 0; i < n; i++) {
                    Measures.Standing s = named.get(i);
                    // Tenths of the goal, rounded and capped at 10: value 7 of goal 20 gives 3.5,
                    // which rounds to 4 filled and 6 empty; value 30 gives 15, which is capped to
                    // 10.
                    int filled = (int) Math.min(10, Math.round(10.0 * s.value() / goal));
                    lines.add(messages.get("hof.display.race",
                            "name", s.player().name(), "bar", "▮".repeat(filled) + "▯".repeat(10 - filled),
                            "value", Long.toString(s.value()), "goal", Long.toString(goal)));
                    // The key uses the raw value, not the bar, so every point of progress redraws
                    // even when the bar looks the same.
                    key.append('|').append(s.player().name()).append('=').append(s.value());
                }
                if (n == 0) {
                    lines.add(messages.get("hof.display.nobody"));
                }
                parts.add(new Part.Text(0, 1.5, Message.lines(lines)));
            }
            default -> { /* firsts and the clock are planned elsewhere */ }
        }
        return new Plan(parts, key.toString());
    }

    /** Hands a plan to the renderer as one batch. */
    private void draw(Display display, List<Part> parts) {
        // The renderer receives a supplier, so the old entities are cleared and the spawn jobs are
        // built only when the renderer runs it.
        renderer.submit(() -> steps(display, parts));
    }

    /** Builds the frames of a display: a clear for its tag, then one job per part. */
    private List<Runnable> steps(Display display, List<Part> parts) {
        Position at = display.at();
        String tag = TAG + display.id();
        // Removes everything with this display's tag in a box 4 blocks around it on x and z and
        // from 1 below to 12 above, so a redraw replaces the old picture instead of adding to it.
        platform.displays().removeTagged(
                Position.of(at.dimension(), at.blockX() - 4, at.blockY() - 1, at.blockZ() - 4),
                Position.of(at.dimension(), at.blockX() + 4, at.blockY() + 12, at.blockZ() + 4), tag);

        // mannequins only where the platform has them; elsewhere a figure is an armour stand
        boolean stand = !platform.capabilities().has(Capability.MANNEQUINS);
        // The block's yaw as radians, used to turn the `right` offsets into world x and z.
        double yaw = Math.toRadians(at.yaw());
        // The display's right-hand direction: yaw 0 gives (-1, 0) and yaw 90 gives (0, -1). A
        // part's `right` is scaled along it.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);   // the display's right
        List<Runnable> steps = new ArrayList<>();
        for (Part part : parts) {
            switch (part) {
                case Part.Text text -> {
                    // Parts sit on the centre of the block's top face (+0.5 on x and z, +1 on y),
                    // shifted by `right` and raised by `up`, and face the display's yaw.
                    Position where = new Position(at.dimension(), at.blockX() + 0.5 + rx * text.right(),
                            at.blockY() + 1 + text.up(), at.blockZ() + 0.5 + rz * text.right(), at.yaw(), 0);
                    // Each spawn is a separate job; scale and facing are passed to every text so
                    // the whole display keeps one look.
                    steps.add(() -> platform.displays().spawnText(where, text.text(), tag,
                            display.scale(), display.fixed()));
                }
                case Part.Standing figure -> {
                    Position where = new Position(at.dimension(), at.blockX() + 0.5 + rx * figure.right(),
                            at.blockY() + 1 + figure.up(), at.blockZ() + 0.5 + rz * figure.right(), at.yaw(), 0);
                    // an armour stand shows no head item
                    List<Optional<NeutralItem>> gear = new ArrayList<>(figure.gear());
                    if (stand && !gear.isEmpty()) {
                        gear.set(0, Optional.empty());
                    }
                    // A nameless figure with the player's id attached and the display's tag, so
                    // the next tagged clear removes it as well.
                    Figure drawnAs = new Figure(where, Figure.NAMELESS, Optional.empty(), gear,
                            tag, stand ? Figure.Kind.ARMOUR_STAND : Figure.Kind.MANNEQUIN,
                            Optional.empty(), Optional.of(figure.player()));
                    steps.add(() -> platform.displays().spawnFigure(drawnAs));
                }
            }
        }
        return steps;
    }

    /** Clears a display's entities and forgets what it drew. */
    private void clear(Display display) {
        // Uses the same box as `steps`, so anything a draw spawned falls inside the clear.
        Position at = display.at();
        // a bounded sweep around the display, never a world-wide one
        platform.displays().removeTagged(
                Position.of(at.dimension(), at.blockX() - 4, at.blockY() - 1, at.blockZ() - 4),
                Position.of(at.dimension(), at.blockX() + 4, at.blockY() + 12, at.blockZ() + 4),
                TAG + display.id());
        // Dropping the drawn key means the next due plan counts as a change and redraws, even when
        // its key equals the old one.
        drawn.remove("display:" + display.id());
        // The viewer lines for this id are dropped too, so they don't outlive the hologram.
        viewers.forget(display.id());
    }

    /**
     * Updates one showcase gallery from its measure once its period is over: the leaders are
     * dealt to its placed cells nearest-first, and the cells are redrawn only if somebody is
     * watching and what they show changed.
     */
    private void showcase(Gallery gallery, Instant now, Duration every, List<Position> watchers) {
        // Showcases share `next` and `drawn` with displays under the "showcase:" prefix, so
        // `redrawAll` resets both.
        String key = "showcase:" + gallery.id();
        if (now.isBefore(next.getOrDefault(key, Instant.MIN))) {
            return;
        }
        List<HallService.CellRef> cells = new ArrayList<>();
        for (Cell cell : gallery.cells()) {
            // Only cells with bounds take part; cells without them are neither dealt a leader nor
            // drawn.
            if (cell.bounds().isPresent()) {
                cells.add(new HallService.CellRef(gallery, cell));
            }
        }
        // A gallery with no placed cells returns before its next time is set, so it is looked at
        // again on every tick.
        if (cells.isEmpty()) {
            return;
        }
        // Whether any watcher is near the floor centre of any placed cell; this is checked before
        // the board is asked for, using the positions of this tick.
        boolean watched = watchers.stream().anyMatch(
                w -> cells.stream().anyMatch(c -> near(middle(c), List.of(w))));
        // The period starts even when the measure turns out not to parse, so a dormant showcase is
        // checked only once per period.
        next.put(key, now.plus(every));

        Optional<Measure> measure = gallery.showcase().flatMap(Measure::parse);
        if (measure.isEmpty()) {
            return;   // a showcase naming a measure that doesn't parse stays dormant
        }
        measures.board(measure.get(), new Measure.Span.This()).thenAcceptAsync(board -> {
            // deal nearest-first, one leader per placed cell
            List<HallService.CellRef> places = hall.nearestFirst(cells);
            List<PlayerId> leaders = new ArrayList<>();
            for (Measures.Standing s : board.shown()) {
                if (leaders.size() < places.size()) {
                    leaders.add(s.id());
                }
            }
            // `shown` is updated even when nobody watches, so `shownIn` and `seasonEnding` always
            // see the latest leaders.
            shown.put(gallery.id(), leaders);

            // Unwatched, nothing is drawn and `drawn` is left alone, so the cells redraw when
            // someone comes near and the state differs.
            if (!watched) {
                return;
            }
            for (int i = 0; i < places.size(); i++) {
                HallService.CellRef place = places.get(i);
                Optional<PlayerId> who = i < leaders.size() ? Optional.of(leaders.get(i)) : Optional.empty();
                // the look is part of the picture: a changed look under the same leader redraws too
                String look = who.flatMap(p -> live.look(showing(place, p)).map(LiveHall.Look::key)).orElse("");
                // Each cell has its own drawn key under the gallery's key, so only the cells whose
                // leader or look changed are redrawn.
                String cellKey = key + "/" + place.cell().id();
                // A cell is either "empty" or the leader's id with the look key, e.g. the same
                // player in new armour gives a new state.
                String cellState = who.map(p -> p.uuid() + "|" + look).orElse("empty");
                if (!cellState.equals(drawn.get(cellKey))) {
                    drawn.put(cellKey, cellState);
                    if (who.isPresent()) {
                        // A filled cell is drawn as if the leader owned it, and a cell that lost
                        // its leader is cleared.
                        renderer.renderAs(place, who.get());
                    } else {
                        renderer.clear(place);
                    }
                }
            }
        }, serverThread).exceptionally(failure -> {
            LOG.warn("Couldn't update the showcase {}", gallery.id(), failure);
            return null;
        });
    }

    /**
     * Assumes the cell has bounds, which the callers in this file filter for before building the
     * ref.
     */
    private static Position middle(HallService.CellRef ref) {
        Bounds b = ref.cell().bounds().orElseThrow();
        // The centre of the cell's box on x and z at its floor: x from 0 to 10 gives 5.0.
        return Position.of(b.dimension(),
                (b.minX() + b.maxX()) / 2.0, b.minY(), (b.minZ() + b.maxZ()) / 2.0);
    }

    /** The cell as it is drawn while the given player is shown in it. */
    static HallService.CellRef showing(HallService.CellRef ref, PlayerId player) {
        // Returns a new ref whose cell has the player as its owner for the gallery's season; the
        // stored gallery is not changed.
        return new HallService.CellRef(ref.gallery(),
                ref.cell().withOwner(ref.gallery().season(), Optional.of(player)));
    }

    /** The player the showcase currently shows in this cell, if any. */
    public Optional<PlayerId> shownIn(HallService.CellRef ref) {
        // Before the first showcase tick for a gallery there are no leaders, so every cell answers
        // empty.
        List<PlayerId> leaders = shown.getOrDefault(ref.gallery().id(), List.of());
        List<HallService.CellRef> places = new ArrayList<>();
        for (Cell cell : ref.gallery().cells()) {
            if (cell.bounds().isPresent()) {
                places.add(new HallService.CellRef(ref.gallery(), cell));
            }
        }
        // Places are rebuilt and ordered the same way `showcase` orders them when it deals, so
        // index i here pairs with `leaders.get(i)` there.
        places = hall.nearestFirst(places);
        // The loop stops at the shorter list, so cells past the last leader answer empty.
        for (int i = 0; i < places.size() && i < leaders.size(); i++) {
            if (places.get(i).cell().id().equals(ref.cell().id())) {
                return Optional.of(leaders.get(i));
            }
        }
        return Optional.empty();
    }

    /**
     * Fixes each showcase gallery of the ending season: the showcase rule is lifted and the
     * last shown leaders become the owners of its placed cells, nearest-first. A leader who
     * already owns a cell this season is skipped.
     */
    public void seasonEnding(int season) {
        // Only galleries of the ending season that have a showcase rule are changed; the others
        // are skipped.
        for (Gallery gallery : hall.seasonGalleries(season)) {
            if (gallery.showcase().isEmpty()) {
                continue;
            }
            List<HallService.CellRef> places = new ArrayList<>();
            for (Cell cell : gallery.cells()) {
                if (cell.bounds().isPresent()) {
                    places.add(new HallService.CellRef(gallery, cell));
                }
            }
            places = hall.nearestFirst(places);
            // Uses the leaders from the last showcase tick, not a new board, so the owners are
            // exactly the players who were last on show.
            List<PlayerId> leaders = shown.getOrDefault(gallery.id(), List.of());

            // This local gallery starts with the showcase rule removed and gains one owned cell
            // per dealt leader.
            Gallery next = gallery.withSettings(gallery.settings().withShowcase(Optional.empty()));
            int place = 0;
            for (PlayerId leader : leaders) {
                if (place >= places.size()) {
                    break;
                }
                // A skipped leader uses no place, so the next leader gets that cell; places are
                // taken in nearest-first order with `place++`.
                if (hall.cellOf(leader, season).isPresent()) {
                    continue;  // already owns a cell this season
                }
                Cell cell = places.get(place++).cell();
                next = next.withCell(cell.withOwner(season, Optional.of(leader)));
            }
            LOG.info("Showcase {} fixed at the season's end: dealt to {}", gallery.id(), leaders);
            // The gallery is saved even when no leader is dealt, which still lifts the showcase
            // rule.
            hall.save(next);
        }
    }

    // -- commands ------------------------------------------------------------

    /** The command subtree for the displays. */
    public CommandNode root() {
        return HallDisplayCommands.root(this);
    }

    /**
     * Checks in order: id format, uniqueness, kind, options, measure, then position; the first
     * failure replies and stops, and nothing is stored.
     */
    void add(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String id = arguments.string("id");
        if (!GalleryFiles.ID.matcher(id).matches()) {
            source.reply(messages.get("hof.bad-id"));
            return;
        }
        // Ids are never overwritten by `add`; changing an existing display goes through move, turn
        // or set.
        if (displays.containsKey(id)) {
            source.reply(messages.get("hof.display.exists", "id", id));
            return;
        }
        Optional<Kind> kind = Kind.of(arguments.string("kind"));
        if (kind.isEmpty()) {
            source.reply(messages.get("hof.display.bad-kind", "kind", arguments.string("kind")));
            return;
        }

        List<String> words = Words.of(arguments.optionalString("options").orElse(""));
        Optional<String> measure = Optional.empty();
        // A podium defaults to 3 places and every other kind to 5; the span defaults to "this".
        int top = kind.get() == Kind.PODIUM ? 3 : 5;
        String span = "this";
        OptionalLong goal = OptionalLong.empty();
        boolean fixed = false;
        double scale = 1.0;
        Optional<String> typedAt = Optional.empty();
        // Options are read left to right; an option with a value moves `i` past the words it used.
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // An option at the end gets "" as its value, which makes a number option fail to parse
            // and a word option fail validation.
            String value = i + 1 < words.size() ? words.get(i + 1) : "";
            try {
                switch (word) {
                    case "--top" -> {
                        // Clamped to 1 through 10, so "--top 25" gives 10 and "--top 0" gives 1.
                        top = Math.max(1, Math.min(10, Integer.parseInt(value)));
                        i++;
                    }
                    case "--season" -> {
                        if (Measure.Span.of(value).isEmpty()) {
                            source.reply(messages.get("hof.display.bad-span", "span", value));
                            return;
                        }
                        span = value;
                        i++;
                    }
                    case "--at" -> {
                        // `--at` needs three words after it; they are kept as text here and parsed
                        // as integers in `placeFor`.
                        if (i + 3 >= words.size()) {
                            source.reply(messages.get("hof.display.bad-position"));
                            return;
                        }
                        typedAt = Optional.of(words.get(i + 1) + " " + words.get(i + 2)
                                + " " + words.get(i + 3));
                        i += 3;
                    }
                    case "--goal" -> {
                        // A goal below 1 is raised to 1, so "--goal 0" becomes 1.
                        goal = OptionalLong.of(Math.max(1, Long.parseLong(value)));
                        i++;
                    }
                    case "--facing" -> {
                        Optional<Boolean> typed = fixedOf(value);
                        if (typed.isEmpty()) {
                            source.reply(messages.get("hof.display.bad-facing", "facing", value));
                            return;
                        }
                        fixed = typed.get();
                        i++;
                    }
                    case "--scale" -> {
                        Optional<Double> typed = scaleOf(value);
                        if (typed.isEmpty()) {
                            source.reply(messages.get("hof.display.bad-scale", "scale", value));
                            return;
                        }
                        scale = typed.get();
                        i++;
                    }
                    default -> {
                        // The first bare word is taken as the measure; a second bare word, or any
                        // unknown "--" option, is reported as bad.
                        if (!word.startsWith("--") && measure.isEmpty()) {
                            measure = Optional.of(word);
                        } else {
                            source.reply(messages.get("hof.display.bad-option", "option", word));
                            return;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                source.reply(messages.get("hof.display.bad-option", "option", word + " " + value));
                return;
            }
        }

        // firsts and the clock show no measure: there is none to check, and none may be given
        if (kind.get().measured()) {
            if (measure.isEmpty()) {
                // A measured kind with no measure word uses play-time, and that default then goes
                // through the same checks as a typed measure.
                measure = Optional.of("play-time");
            }
            Optional<Measure> parsed = Measure.parse(measure.get());
            if (parsed.isEmpty() || !measures.available(parsed.get())) {
                source.reply(messages.get("hof.display.bad-measure", "measure", measure.get()));
                return;
            }
            Optional<Measure.Span> spanned = Measure.Span.of(span);
            // The span has already been checked by `--season` or is the default, so here only
            // coverage can fail.
            if (spanned.isPresent() && !parsed.get().covers(spanned.get())) {
                // the measure doesn't cover the span asked for
                source.reply(messages.get("hof.display.not-past", "measure", measure.get()));
                return;
            }
        } else if (measure.isPresent()) {
            source.reply(messages.get("hof.display.bad-option", "option", measure.get()));
            return;
        }

        // Position comes last, after every word check, so a bad option never depends on where the
        // admin is looking.
        Optional<Position> at = placeFor(source, typedAt);
        if (at.isEmpty()) {
            return;
        }
        Display made = new Display(id, kind.get(), at.get(), measure, top, span, goal, fixed, scale);
        // Going through `change` snapshots the previous map for undo and saves the file.
        change(source, () -> displays.put(id, made));
        source.reply(messages.get("hof.display.added", "id", id, "kind", kind.get().id()));
    }

    /**
     * Where a display stands: the coordinates typed, otherwise the block the player is looking
     * at — and only blocks that pass {@link #refused} are accepted.
     */
    private Optional<Position> placeFor(CommandSource source, Optional<String> typed) {
        Messages messages = messages();
        // The player behind the source, if any; from the console there is none, which leaves typed
        // coordinates as the only way to place.
        Optional<PlayerId> admin = source.player();
        Optional<Position> block;
        if (typed.isPresent() && !typed.get().isBlank()) {
            // Split on any run of whitespace, which must give exactly three numbers, e.g. "10 64
            // -3".
            String[] xyz = typed.get().strip().split("\\s+", -1);
            if (xyz.length != 3) {
                source.reply(messages.get("hof.display.bad-position"));
                return Optional.empty();
            }
            try {
                // Typed coordinates take the admin's current dimension; from the console they fall
                // back to the overworld.
                String dimension = admin.map(p -> platform.players().position(p).dimension())
                        .orElse("minecraft:overworld");
                block = Optional.of(Position.of(dimension,
                        Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])));
            } catch (NumberFormatException e) {
                source.reply(messages.get("hof.display.bad-position"));
                return Optional.empty();
            }
        } else {
            if (admin.isEmpty()) {
                source.reply(messages.get("hof.player-only"));
                return Optional.empty();
            }
            // Without typed coordinates the block looked at is used, within 8 blocks.
            block = platform.players().targetBlock(admin.get(), 8);
        }
        if (block.isEmpty()) {
            source.reply(messages.get("hof.display.look-at"));
            return Optional.empty();
        }
        // The same placement rule as `relocate`, so both commands refuse the same blocks.
        Optional<String> refused = refused(block.get());
        if (refused.isPresent()) {
            source.reply(messages.get(refused.get()));
            return Optional.empty();
        }
        Position b = block.get();
        // the display faces back toward the player, kept to quarter turns
        float yaw = admin.map(p -> quarter(platform.players().position(p).yaw() + 180.0f)).orElse(0.0f);
        // The position is snapped to whole block coordinates, and pitch is always 0.
        return Optional.of(new Position(b.dimension(), b.blockX(), b.blockY(), b.blockZ(), yaw, 0.0f));
    }

    /**
     * Whether a display may stand on a block: the block above must be inside the Hall and not
     * in a cell. Returns the key of the failure message.
     */
    Optional<String> refused(Position block) {
        // The check is on the block above, since the display stands on top of the given block.
        Position above = Position.of(block.dimension(), block.blockX(), block.blockY() + 1, block.blockZ());
        if (!hall.inHall(above)) {
            return Optional.of("hof.display.not-in-hall");
        }
        if (hall.cellAt(above).isPresent()) {
            return Optional.of("hof.display.in-cell");
        }
        return Optional.empty();
    }

    /** Rounds a yaw to the nearest quarter turn. */
    static float quarter(float yaw) {
        // Brings the yaw into 0 to 360, rounds to the nearest 90 and wraps 360 to 0: -100 becomes
        // 260 and rounds to 270, and 350 rounds to 360, which wraps to 0.
        return (float) (Math.round((yaw % 360 + 360) % 360 / 90.0) * 90 % 360);
    }

    /** Reads one display by id. */
    Optional<Display> find(String id) {
        // No reply is sent; unlike `display`, a missing id just gives empty.
        return Optional.ofNullable(displays.get(id));
    }

    /**
     * Moves and turns a display together, with the yaw kept to quarter turns.
     *
     * <p>Returns {@code false} when the block is refused; a missing id is reported and answers
     * {@code true}.
     */
    boolean relocate(CommandSource source, String id, Position block, float yaw) {
        Display d = displays.get(id);
        if (d == null) {
            source.reply(messages().get("hof.display.no-such", "id", id));
            // The true answer means only "not refused", so callers don't retry a block for an id
            // that doesn't exist.
            return true;
        }
        Optional<String> refused = refused(block);
        if (refused.isPresent()) {
            source.reply(messages().get(refused.get()));
            return false;
        }
        Position at = new Position(block.dimension(), block.blockX(), block.blockY(), block.blockZ(),
                quarter(yaw), 0.0f);
        // The old entities are cleared at the old position before the record moves, since `clear`
        // sweeps the box around the display's current `at`.
        clear(d);
        change(source, () -> displays.put(id, d.at(at)));
        source.reply(messages().get("hof.display.moved-to", "id", id,
                "x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()),
                "z", Integer.toString(at.blockZ())));
        return true;
    }

    void turn(CommandSource source, String id) {
        Optional<Display> found = display(source, id);
        if (found.isEmpty()) {
            return;
        }
        Display d = found.get();
        Position at = d.at();
        // Adds a quarter turn to the stored yaw and wraps at 360, e.g. 270 becomes 0; the
        // coordinates are kept as they are.
        Position turned = new Position(at.dimension(), at.x(), at.y(), at.z(), (at.yaw() + 90) % 360, 0.0f);
        // Clearing first also drops the drawn key, so the turned picture counts as changed even
        // with the same key.
        clear(d);
        change(source, () -> displays.put(d.id(), d.at(turned)));
        // redraw on the next tick
        next.remove("display:" + d.id());
        source.reply(messages().get("hof.display.turned", "id", d.id()));
    }

    /** The nearest display standing within one block of the given block, if any. */
    Optional<Display> standingNear(Position feet) {
        // The nearest display whose block is at most 1 away on every axis of the same dimension.
        @Nullable Display best = null;
        double nearest = Double.MAX_VALUE;
        for (Display d : displays.values()) {
            Position at = d.at();
            if (!at.dimension().equals(feet.dimension())
                    || Math.abs(at.blockX() - feet.blockX()) > 1
                    || Math.abs(at.blockY() - feet.blockY()) > 1
                    || Math.abs(at.blockZ() - feet.blockZ()) > 1) {
                continue;
            }
            // Among those, the shortest straight-line distance wins; on a tie the display met
            // first in map order is kept.
            double distance = Math.hypot(at.blockX() - feet.blockX(),
                    Math.hypot(at.blockZ() - feet.blockZ(), at.blockY() - feet.blockY()));
            if (distance < nearest) {
                nearest = distance;
                best = d;
            }
        }
        return Optional.ofNullable(best);
    }

    void move(CommandSource source, Arguments arguments) {
        Optional<Display> found = display(source, arguments.string("id"));
        if (found.isEmpty()) {
            return;
        }
        // The new place is checked the same way as for `add`, and the yaw comes from the admin's
        // facing again.
        Optional<Position> at = placeFor(source, arguments.optionalString("position"));
        if (at.isEmpty()) {
            return;
        }
        Display d = found.get();
        // Cleared at the old position before the record moves, so no entities are left behind.
        clear(d);
        change(source, () -> displays.put(d.id(), d.at(at.get())));
        source.reply(messages().get("hof.display.moved", "id", d.id()));
    }

    void turn(CommandSource source, Arguments arguments) {
        turn(source, arguments.string("id"));
    }

    void set(CommandSource source, Arguments arguments) {
        Optional<Display> found = display(source, arguments.string("id"));
        if (found.isEmpty()) {
            return;
        }
        Display d = found.get();
        String what = arguments.string("what");
        String value = arguments.string("value");
        Display changed;
        // Only "facing" and "scale" can be set, in any case; any other setting is refused before
        // anything is cleared.
        if (what.equalsIgnoreCase("facing")) {
            Optional<Boolean> fixed = fixedOf(value);
            if (fixed.isEmpty()) {
                source.reply(messages().get("hof.display.bad-facing", "facing", value));
                return;
            }
            changed = d.look(fixed.get(), d.scale());
        } else if (what.equalsIgnoreCase("scale")) {
            Optional<Double> scale = scaleOf(value);
            if (scale.isEmpty()) {
                source.reply(messages().get("hof.display.bad-scale", "scale", value));
                return;
            }
            changed = d.look(d.fixed(), scale.get());
        } else {
            source.reply(messages().get("hof.display.bad-setting", "setting", what));
            return;
        }
        // Clearing drops both the entities and the drawn key, so the new look is drawn even though
        // measure and values are unchanged.
        clear(d);
        change(source, () -> displays.put(d.id(), changed));
        // the fingerprint may not change, so don't wait for the period: redraw on the next tick
        next.remove("display:" + d.id());
        source.reply(messages().get("hof.display.set", "id", d.id(),
                "facing", changed.facing(), "scale", scaleText(changed.scale())));
    }

    /** A scale chat can show cleanly: whole numbers without a trace of a fraction. */
    static String scaleText(double scale) {
        // Whole values print without a fraction, so 2.0 shows as "2" and 1.5 as "1.5".
        return scale == Math.rint(scale)
                ? Long.toString(Math.round(scale)) : String.format(Locale.ROOT, "%s", scale);
    }

    void remove(CommandSource source, Arguments arguments) {
        Optional<Display> found = display(source, arguments.string("id"));
        if (found.isEmpty()) {
            return;
        }
        // The entities are cleared before the record is removed, since afterwards nothing would
        // know its tag and position.
        clear(found.get());
        change(source, () -> displays.remove(found.get().id()));
        source.reply(messages().get("hof.display.removed", "id", found.get().id()));
    }

    void list(CommandSource source, Arguments arguments) {
        if (displays.isEmpty()) {
            source.reply(messages().get("hof.display.none"));
            return;
        }
        // One reply per display, in insertion order.
        displays.values().forEach(d -> source.reply(describe(d)));
    }

    void info(CommandSource source, Arguments arguments) {
        display(source, arguments.string("id")).ifPresent(d -> source.reply(describe(d)));
    }

    private Message describe(Display d) {
        return messages().get("hof.display.info",
                "id", d.id(), "kind", d.kind().id(),
                "measure", d.measure().orElse("-"), "span", d.span(),
                "top", Integer.toString(d.top()),
                "at", d.at().blockX() + " " + d.at().blockY() + " " + d.at().blockZ(),
                "facing", d.facing(), "scale", scaleText(d.scale()));
    }

    private Optional<Display> display(CommandSource source, String id) {
        // Reports an unknown id to the source, so the command methods can just return on empty.
        Display found = displays.get(id);
        if (found == null) {
            source.reply(messages().get("hof.display.no-such", "id", id));
        }
        return Optional.ofNullable(found);
    }

    /** One display change: the undo snapshot taken, the edit applied, the file saved. */
    private void change(CommandSource source, Runnable edit) {
        // A copy of the whole map before the edit; it becomes this source's only undo step,
        // replacing any earlier one.
        Map<String, Display> before = new LinkedHashMap<>(displays);
        edit.run();
        undos.put(undoKey(source), before);
        // Called after the snapshot is stored and before the save.
        hall.claimDisplayUndo(source);
        // Each change saves the full set of displays.
        save();
    }

    /**
     * Backs out the admin's last display change — add, remove, move, turn, or set. One
     * snapshot, one step.
     */
    public void undo(CommandSource source) {
        // Removing the snapshot makes the undo one-shot; a second undo finds nothing. Undo doesn't
        // go through `change`, so it can't itself be undone.
        Map<String, Display> before = undos.remove(undoKey(source));
        if (before == null) {
            source.reply(messages().get("hof.undo.nothing"));
            return;
        }
        // Every current display is cleared first, since any of them may move or disappear when the
        // snapshot is restored.
        displays.values().forEach(this::clear);
        displays.clear();
        displays.putAll(before);
        // `redrawAll` makes every restored display due and changed, so it is drawn on the next
        // tick where someone is near.
        redrawAll();
        save();
        source.reply(messages().get("hof.display.undone"));
    }

    private static String undoKey(CommandSource source) {
        // Players are keyed by their id; every source without a player shares the single "console"
        // slot.
        return source.player().map(p -> p.uuid().toString()).orElse("console");
    }

    // -- display areas -------------------------------------------------------

    void areaAdd(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String id = arguments.string("id");
        if (!GalleryFiles.ID.matcher(id).matches()) {
            source.reply(messages.get("hof.bad-id"));
            return;
        }
        if (source.player().isEmpty()) {
            source.reply(messages.get("hof.player-only"));
            return;
        }
        // `selection` answers empty until `bindSelection` is called, so until then this always
        // replies with the select prompt.
        Optional<Bounds> box = selection.apply(source.player().get());
        if (box.isEmpty()) {
            source.reply(messages.get("hof.display-area.select"));
            return;
        }

        HallLayout layout = hall.layout();
        Bounds area = box.get();
        // no overlap with the hub, any gallery, or another display area
        if (layout.hub().filter(h -> h.overlaps(area)).isPresent()) {
            source.reply(messages.get("hof.display-area.overlaps", "what", "the hub"));
            return;
        }
        for (Gallery gallery : hall.galleries()) {
            if (gallery.bounds().filter(b -> b.overlaps(area)).isPresent()) {
                source.reply(messages.get("hof.display-area.overlaps", "what", gallery.id()));
                return;
            }
        }
        for (Map.Entry<String, Bounds> other : layout.displayAreas().entrySet()) {
            // An area with the same id is left out of the check, so redefining an area may overlap
            // its own old box.
            if (!other.getKey().equals(id) && other.getValue().overlaps(area)) {
                source.reply(messages.get("hof.display-area.overlaps", "what", other.getKey()));
                return;
            }
        }

        // The reply is sent only after the hall layout has been saved.
        hall.saveHall(layout.withDisplayArea(id, area)).thenRun(() ->
                source.reply(messages.get("hof.display-area.added", "id", id, "size", area.size())));
    }

    void areaRemove(CommandSource source, Arguments arguments) {
        String id = arguments.string("id");
        HallLayout layout = hall.layout();
        if (!layout.displayAreas().containsKey(id)) {
            source.reply(messages().get("hof.display-area.no-such", "id", id));
            return;
        }
        Bounds area = layout.displayAreas().get(id);
        // An area can't be removed while any display stands in it, measured by the block above the
        // display, as in `refused`.
        for (Display d : displays.values()) {
            Position above = Position.of(d.at().dimension(), d.at().blockX(),
                    d.at().blockY() + 1, d.at().blockZ());
            if (area.contains(above)) {
                source.reply(messages().get("hof.display-area.has-displays", "id", id, "display", d.id()));
                return;
            }
        }
        // Removes the area from the layout and replies once the save completes.
        hall.saveHall(layout.withoutDisplayArea(id)).thenRun(() ->
                source.reply(messages().get("hof.display-area.removed", "id", id)));
    }

    void areaList(CommandSource source, Arguments arguments) {
        Map<String, Bounds> areas = hall.layout().displayAreas();
        if (areas.isEmpty()) {
            source.reply(messages().get("hof.display-area.none"));
            return;
        }
        areas.forEach((id, b) -> source.reply(
                messages().get("hof.display-area.line", "id", id, "box", b.describe())));
    }

    // -- the showcase rule ---------------------------------------------------

    void showcaseSet(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String id = arguments.string("gallery");
        Optional<Gallery> gallery = hall.gallery(id);
        if (gallery.isEmpty()) {
            source.reply(messages.get("hof.no-gallery", "gallery", id));
            return;
        }
        String word = arguments.string("measure");
        // "off" in any case clears the rule; any other word must parse as an available measure.
        Optional<String> showcase = word.equalsIgnoreCase("off") ? Optional.empty() : Optional.of(word);
        if (showcase.isPresent()) {
            Optional<Measure> parsed = Measure.parse(word);
            if (parsed.isEmpty() || !measures.available(parsed.get())) {
                source.reply(messages.get("hof.display.bad-measure", "measure", word));
                return;
            }
            if (gallery.get().kind() != Gallery.Kind.SEASON) {
                source.reply(messages.get("hof.showcase.not-season", "gallery", id));
                return;
            }
            int season = gallery.get().season();
            // A showcase can't be set on a gallery where any cell already has an owner this
            // season, since showcase and owners would claim the same cells.
            if (gallery.get().cells().stream().anyMatch(c -> c.owner(season).isPresent())) {
                source.reply(messages.get("hof.showcase.owned", "gallery", id));
                return;
            }
        }
        Gallery changed = gallery.get().withSettings(gallery.get().settings().withShowcase(showcase));
        // After the gallery is saved, the follow-up runs on the server thread, where `drawn`,
        // `next` and the renderer are used.
        hall.save(changed).thenRunAsync(() -> {
            // the showcase redraws at once under the new rule
            drawn.keySet().removeIf(k -> k.startsWith("showcase:" + id));
            next.remove("showcase:" + id);
            if (showcase.isEmpty()) {
                shown.remove(id);
                // Turning the rule off clears every cell of the gallery, not only the placed ones.
                for (Cell cell : changed.cells()) {
                    renderer.clear(new HallService.CellRef(changed, cell));
                }
            }
            source.reply(showcase.isPresent()
                    ? messages.get("hof.showcase.made", "gallery", id, "measure", word)
                    : messages.get("hof.showcase.unmade", "gallery", id));
        }, serverThread);
    }

    // -- support ----------------------------------------------------------------------------

    private Function<PlayerId, Optional<Bounds>> selection = player -> Optional.empty();

    /** Binds the source of players' selections, read live. */
    public void bindSelection(Function<PlayerId, Optional<Bounds>> next) {
        selection = next;
    }

    private static String label(Measure measure, Messages messages) {
        // A message key built from the measure id with ':' turned into '.'; e.g. "play-time" looks
        // up "hof.display.measure.play-time".
        String key = "hof.display.measure." + measure.id().replace(':', '.');
        if (messages.has(key)) {
            return messages.text(key);
        }
        String text = measure.id();
        // Typed measures without their own message use a per-type message, with the key's
        // "minecraft:" prefix removed and underscores turned into spaces.
        if (measure.kind() == Measure.Kind.TYPED) {
            String what = measure.typedKey().replace("minecraft:", "").replace('_', ' ');
            return messages.text("hof.display.typed." + measure.typedKind(), "what", what);
        }
        // The last fallback is the bare id made readable: "play-time" becomes "play time".
        return text.replace("minecraft:", "").replace('_', ' ').replace('-', ' ');
    }

    private static String spanText(String span, Messages messages) {
        // Any span other than "this" or "all" is shown as a season number.
        return switch (span) {
            case "this" -> messages.text("hof.display.span-this");
            case "all" -> messages.text("hof.display.span-all");
            default -> messages.text("hof.display.span-season", "season", span);
        };
    }

    private static String number(Measure measure, long value, Messages messages) {
        // Only the play-time measure is read as seconds and shown as rough human time.
        if (measure.id().equals("play-time")) {
            return HumanTime.roughly(messages, Duration.ofSeconds(value));
        }
        // Other values get digit grouping in the root locale: 1234567 shows as "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    private void load() {
        // Saved displays are added to the empty map in the order the file gives them.
        displays.putAll(DisplaysFile.read(file));
    }

    private void save() {
        try {
            // Encoding runs on the calling thread against the current map, and only the atomic
            // file write is handed to the serial writer.
            byte[] bytes = DisplaysFile.encode(displays.values());
            writer.submit(() -> {
                AtomicFiles.write(file, bytes);
                return Boolean.TRUE;
            });
        } catch (IOException e) {
            // Only a failure while encoding is caught here; the in-memory displays stay changed
            // even if the file isn't written.
            LOG.error("Can't write {}", file, e);
        }
    }

    private Messages messages() {
        // Messages are read from config on each call, so a reload changes replies at once.
        return config.get().messages();
    }
}
