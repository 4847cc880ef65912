/*
 * Registers the admin "hof" commands that plan, confirm, cancel, clear and undo cell layouts, and
 * that re-render a gallery's owned cells. Laying out has two phases. A first pass runs CellLayouts
 * with the preview argument true, shows each result, and stores the planned refs per sender in
 * waiting with an expiry. Confirm takes that entry and runs the layout again with false, then
 * claims undo and redraws the cells. Every CellLayouts future is handled through serverThread, so
 * replies and redraws happen on the platform's global scheduler.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Flags;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Wires CellLayouts into the command tree. */
public final class CellLayoutCommands {
    /**
     * Flag words that Flags.parse accepts for layout and clear; FORCE is never given to Flags and
     * is matched only by undo's own word loop.
     */
    private static final String DRY_RUN = "--dry-run";
    private static final String KEEP_ANCHORS = "--keep-anchors";
    private static final String FORCE = "--force";
    private static final String OWNED = "--owned";
    /**
     * Splits the undo options on runs of whitespace, so "a   --force" gives two words.
     */
    private static final Pattern WORDS = Pattern.compile("\\s+");
    /**
     * How long a planned layout stays confirmable and previewable; both previews and confirm treat
     * it as expired from the exact instant it reaches expires.
     */
    static final Duration WAIT = Duration.ofMinutes(2);

    private final ConfigHolder config;
    private final HallService hall;
    /**
     * When empty, every layout subcommand replies no-journal and stops; render does not use it.
     */
    private final Optional<CellLayouts> layouts;
    private final HallRenderer renderer;
    private final Clock clock;
    private final Executor serverThread;
    /**
     * Pending plans keyed by key(source), so each sender has at most one and a new layout replaces
     * the older one; entries leave only through confirm or cancel, and previews ignores expired
     * ones without removing them.
     */
    private final Map<String, Waiting> waiting = new HashMap<>();

    private record Waiting(List<CellLayouts.Result.Done> planned, Instant expires) {}

    public CellLayoutCommands(Platform platform, ConfigHolder config, HallService hall, Optional<CellLayouts> layouts,
            HallRenderer renderer, Clock clock) {
        this.config = config;
        this.hall = hall;
        this.layouts = layouts;
        this.renderer = renderer;
        this.clock = clock;
        // Each Runnable handed to this executor goes to runGlobal, which is where the async
        // continuations below run.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    public CommandNode root() {
        // The layout target accepts either a gallery id or a cell; "confirm" and "cancel" are
        // literals checked before the id argument.
        return CommandNode.literal("hof")
                .then(CommandNode.literal("cell").permission("seasons.admin.hof")
                        .then(CommandNode.literal("layout")
                                .then(CommandNode.literal("confirm").executes(this::confirm))
                                .then(CommandNode.literal("cancel").executes(this::cancel))
                                .then(CommandNode.argument("target", ArgumentType.id()).executes(this::layout)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .executes(this::layout))))
                        .then(CommandNode.literal("clear")
                                .then(CommandNode.literal("undo")
                                        .executes(this::undo)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .executes(this::undo)))
                                .then(CommandNode.argument("cell", ArgumentType.id()).executes(this::clear)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .executes(this::clear)))))
                .then(CommandNode.literal("gallery").permission("seasons.admin.hof")
                        .then(CommandNode.literal("render")
                                .then(CommandNode.argument("gallery", ArgumentType.id()).executes(this::render))))
                .build();
    }

    /**
     * Outlines of the cells and anchors in the player's pending layout, shown while it still awaits confirmation.
     */
    public List<Displays.Outline> previews(PlayerId player) {
        // Same key format as key(), so a player's previews match what their layout command stored.
        Waiting found = waiting.get(player.uuid().toString());
        // Expired or absent plans give no outlines, e.g. at expires plus zero seconds isBefore is
        // already false.
        if (found == null || !clock.instant().isBefore(found.expires())) {
            return List.of();
        }
        List<Displays.Outline> boxes = new ArrayList<>();
        for (CellLayouts.Result.Done done : found.planned()) {
            // A cell without bounds gets no box, but its anchors are still drawn.
            done.ref().cell().bounds().ifPresent(b -> boxes.add(new Displays.Outline(
                    b.min(), b.max(), "preview", Optional.of(done.ref().cell().id()))));
            for (Anchor anchor : done.plan().anchors()) {
                // Each anchor is a one-block box; a FIGURE anchor extends one block up, so an
                // anchor at y=64 spans 64 to 65.
                Bounds at = new Bounds(anchor.at().dimension(),
                        anchor.at().blockX(), anchor.at().blockY(), anchor.at().blockZ(),
                        anchor.at().blockX(),
                        anchor.at().blockY() + (anchor.type() == AnchorType.FIGURE ? 1 : 0),
                        anchor.at().blockZ());
                // Types whose id is not a known outline kind are drawn as "point", while the label
                // still carries the real id.
                String kind = Displays.Outline.KINDS.contains(anchor.type().id())
                        ? anchor.type().id() : "point";
                boxes.add(new Displays.Outline(at.min(), at.max(), kind, Optional.of(anchor.type().id())));
            }
        }
        return boxes;
    }

    /**
     * Replies only on the empty case and hands back the field either way, so callers just check
     * isEmpty.
     */
    private Optional<CellLayouts> layouts(CommandSource source) {
        if (layouts.isEmpty()) {
            source.reply(messages().get("hof.layout.no-journal"));
        }
        return layouts;
    }

    /**
     * Parses the optional options string against the allowed flags; an unknown flag is reported
     * and yields empty so the caller stops.
     */
    private Optional<Flags.Parsed.Ok> flags(CommandSource source, Arguments arguments, Set<String> known) {
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), known);
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages().get("hof.layout.unknown-flag", "flag", unknown.word()));
            return Optional.empty();
        }
        return Optional.of((Flags.Parsed.Ok) parsed);
    }

    /**
     * Resolves a layout target: a gallery id wins over a cell name, and a cell name that is
     * missing or ambiguous is reported and yields empty.
     */
    private Optional<List<HallService.CellRef>> targets(CommandSource source, String target) {
        Optional<Gallery> gallery = hall.gallery(target);
        if (gallery.isPresent()) {
            int season = gallery.get().season();
            List<HallService.CellRef> cells = new ArrayList<>();
            for (Cell cell : gallery.get().cells()) {
                // A gallery target covers only its unowned cells that have bounds.
                if (cell.owner(season).isEmpty() && cell.bounds().isPresent()) {
                    cells.add(new HallService.CellRef(gallery.get(), cell));
                }
            }
            // May be an empty list when no cell qualifies; layout then reports nothing-to-do after
            // planning nothing.
            return Optional.of(cells);
        }
        // The switch is exhaustive over the Resolved cases, so it needs no default branch.
        return switch (hall.resolve(target)) {
            case HallService.Resolved.Found found -> Optional.of(List.of(found.ref()));
            case HallService.Resolved.NotFound notFound -> {
                source.reply(messages().get("hof.no-cell", "cell", target));
                yield Optional.empty();
            }
            case HallService.Resolved.Ambiguous ambiguous -> {
                source.reply(messages().get("hof.ambiguous-cell", "cell", target));
                yield Optional.empty();
            }
        };
    }

    void layout(CommandSource source, Arguments arguments) {
        // Both helpers run before the check, so a missing journal and a bad flag can each produce
        // a reply.
        Optional<CellLayouts> laying = layouts(source);
        Optional<Flags.Parsed.Ok> flags = flags(source, arguments, Set.of(DRY_RUN));
        if (laying.isEmpty() || flags.isEmpty()) {
            return;
        }
        Optional<List<HallService.CellRef>> cells = targets(source, arguments.string("target"));
        if (cells.isEmpty()) {
            return;
        }
        boolean dryRun = flags.get().has(DRY_RUN);

        // Plans every target in order through all, with true marking this as the planning pass.
        all(cells.get(), ref -> laying.get().layout(ref, actor(source), source.player(), true))
                .thenAcceptAsync(results -> {
                    List<CellLayouts.Result.Done> planned = new ArrayList<>();
                    // Every result is described, so refusals and already-complete cells show
                    // alongside the plans.
                    for (CellLayouts.Result result : results) {
                        describe(source, result);
                        if (result instanceof CellLayouts.Result.Done done) {
                            planned.add(done);
                        }
                    }
                    if (planned.isEmpty()) {
                        source.reply(messages().get("hof.layout.nothing-to-do"));
                        return;
                    }
                    // A dry run shows the plans but stores nothing, so a later confirm finds
                    // nothing waiting.
                    if (dryRun) {
                        return;
                    }
                    // Replaces any earlier pending plan of this sender; the deadline is now plus
                    // WAIT, e.g. 10:00:00 gives 10:02:00.
                    waiting.put(key(source), new Waiting(List.copyOf(planned), clock.instant().plus(WAIT)));
                    source.reply(messages().get("hof.layout.confirm", "count", Integer.toString(planned.size())));
                }, serverThread);
    }

    void confirm(CommandSource source, Arguments arguments) {
        Optional<CellLayouts> laying = layouts(source);
        if (laying.isEmpty()) {
            return;
        }
        // Removed before the expiry check, so an expired entry is discarded too and a repeated
        // confirm finds nothing.
        Waiting found = waiting.remove(key(source));
        if (found == null || !clock.instant().isBefore(found.expires())) {
            source.reply(messages().get("hof.layout.nothing-waiting"));
            return;
        }
        // Only the refs are reused: each cell is run again with false rather than applying the
        // stored plan.
        all(found.planned().stream().map(CellLayouts.Result.Done::ref).toList(),
                ref -> laying.get().layout(ref, actor(source), source.player(), false))
                .thenAcceptAsync(results -> {
                    int done = 0;
                    Optional<String> last = Optional.empty();
                    for (CellLayouts.Result result : results) {
                        if (result instanceof CellLayouts.Result.Done d) {
                            done++;
                            // Keeps the key of the last successful cell, which is the one named in
                            // the undo offer.
                            last = Optional.of(d.ref().key());
                            // Undo is claimed only for plans that change blocks.
                            if (d.plan().changesBlocks()) {
                                hall.claimCellUndo(source, d.ref().key());
                            }
                            redraw(d.ref());
                        } else {
                            describe(source, result);
                        }
                    }
                    // The count covers only Done results; the others were already described.
                    source.reply(messages().get("hof.layout.done", "count", Integer.toString(done)));
                    if (last.isPresent()) {
                        source.reply(messages().get("hof.layout.undo-offer", "cell", last.get()));
                    }
                }, serverThread);
    }

    void cancel(CommandSource source, Arguments arguments) {
        // Removing the entry is both the check and the action, so a second cancel replies
        // nothing-waiting.
        source.reply(messages().get(waiting.remove(key(source)) != null
                ? "hof.layout.cancelled" : "hof.layout.nothing-waiting"));
    }

    void clear(CommandSource source, Arguments arguments) {
        Optional<CellLayouts> laying = layouts(source);
        Optional<Flags.Parsed.Ok> flags = flags(source, arguments, Set.of(DRY_RUN, KEEP_ANCHORS, OWNED));
        if (laying.isEmpty() || flags.isEmpty()) {
            return;
        }
        String name = arguments.string("cell");
        // Clear takes a single cell, never a gallery; both NotFound and Ambiguous are reported as
        // no-cell.
        if (!(hall.resolve(name) instanceof HallService.Resolved.Found(HallService.CellRef ref))) {
            source.reply(messages().get("hof.no-cell", "cell", name));
            return;
        }
        Optional<PlayerId> owner = ref.cell().owner(ref.gallery().season());
        boolean dryRun = flags.get().has(DRY_RUN);
        // Clearing an owned cell needs --owned, except for a dry run.
        if (owner.isPresent() && !dryRun && !flags.get().has(OWNED)) {
            source.reply(messages().get("hof.layout.clear-owned",
                    "cell", ref.key(), "name", hall.nameOf(owner.get())));
            return;
        }
        boolean keep = flags.get().has(KEEP_ANCHORS);
        // keep and dryRun are passed through; the owned-cell check above has already run.
        laying.get().clear(ref, actor(source), source.player(), keep, dryRun).thenAcceptAsync(result -> {
            if (result instanceof CellLayouts.Result.Done done) {
                if (dryRun) {
                    source.reply(messages().get("hof.layout.would-clear", "cell", ref.key()));
                    return;
                }
                hall.claimCellUndo(source, done.ref().key());
                // Without keep the renderer clears the cell; with keep the owner's figure is
                // rendered again.
                if (!keep) {
                    renderer.clear(done.ref());
                } else {
                    redraw(done.ref());
                }
                source.reply(messages().get("hof.layout.cleared", "cell", ref.key()));
                source.reply(messages().get("hof.layout.undo-offer", "cell", ref.key()));
            } else {
                describe(source, result);
            }
        }, serverThread);
    }

    /**
     * Parses options by hand because it also takes a cell word: "--force" sets force, any other
     * "--" word is refused, and the rest are collected.
     */
    void undo(CommandSource source, Arguments arguments) {
        Optional<CellLayouts> laying = layouts(source);
        if (laying.isEmpty()) {
            return;
        }
        List<String> words = new ArrayList<>();
        boolean force = false;
        // The options string is trimmed and split with a negative limit; an empty string gives one
        // empty word, which the loop skips.
        for (String word : WORDS.split(
                arguments.optionalString("options").orElse("").trim(), -1)) {
            if (word.isEmpty()) {
                continue;
            }
            if (word.equals(FORCE)) {
                force = true;
            } else if (word.startsWith("--")) {
                source.reply(messages().get("hof.layout.unknown-flag", "flag", word));
                return;
            } else {
                words.add(word);
            }
        }
        Optional<HallService.CellRef> ref = Optional.empty();
        // Only the first plain word is resolved and any further words are ignored; with no word,
        // an empty ref is passed on.
        if (!words.isEmpty()) {
            if (!(hall.resolve(words.getFirst()) instanceof HallService.Resolved.Found(
                    HallService.CellRef found))) {
                source.reply(messages().get("hof.no-cell", "cell", words.getFirst()));
                return;
            }
            ref = Optional.of(found);
        }
        // Runs the undo on the resolved cell or, with no word, on an empty ref.
        undoCell(source, ref, force);
    }

    /** Undoes a layout change through CellLayouts and redraws the affected cell. */
    public void undoCell(CommandSource source, Optional<HallService.CellRef> ref, boolean force) {
        Optional<CellLayouts> laying = layouts(source);
        if (laying.isEmpty()) {
            return;
        }
        laying.get().undo(ref, actor(source), source.player(), force)
                .thenAcceptAsync(result -> {
                    if (result instanceof CellLayouts.Result.Done done) {
                        // Redraw renders only if the cell still has an owner for its gallery's
                        // season.
                        redraw(done.ref());
                        source.reply(messages().get("hof.layout.undone", "cell", done.ref().key()));
                    } else {
                        describe(source, result);
                    }
                }, serverThread);
    }

    /**
     * Re-renders every owned cell of a gallery for its season and reports how many; it does not
     * need CellLayouts.
     */
    void render(CommandSource source, Arguments arguments) {
        String id = arguments.string("gallery");
        Optional<Gallery> gallery = hall.gallery(id);
        if (gallery.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
            return;
        }
        int season = gallery.get().season();
        int count = 0;
        for (Cell cell : gallery.get().cells()) {
            Optional<PlayerId> owner = cell.owner(season);
            if (owner.isPresent()) {
                count++;
                // Rendering is keyed by owner and season rather than by cell.
                renderer.render(owner.get(), season);
            }
        }
        source.reply(messages().get("hof.layout.rendered", "gallery", id, "count", Integer.toString(count)));
    }

    /**
     * Does nothing for a cell with no owner in its gallery's season.
     */
    private void redraw(HallService.CellRef ref) {
        int season = ref.gallery().season();
        ref.cell().owner(season).ifPresent(owner -> renderer.render(owner, season));
    }

    private void describe(CommandSource source, CellLayouts.Result result) {
        Messages messages = messages();
        switch (result) {
            case CellLayouts.Result.Done done -> {
                DefaultLayout.Plan plan = done.plan();
                // Anchor ids joined with commas, shown as "-" when the plan places none.
                String anchors = String.join(", ",
                        plan.anchors().stream().map(a -> a.type().id()).toList());
                // A plan that clears the cell uses the plan-clear message instead of plan.
                source.reply(messages.get(plan.clear() ? "hof.layout.plan-clear" : "hof.layout.plan",
                        "cell", done.ref().key(),
                        "anchors", anchors.isEmpty() ? "-" : anchors));
                // Anchor types the plan could not place are listed in a separate reply.
                if (!plan.missed().isEmpty()) {
                    source.reply(messages.get("hof.layout.missed", "cell", done.ref().key(),
                            "anchors", String.join(", ",
                                    plan.missed().stream().map(AnchorType::id).toList())));
                }
            }
            case CellLayouts.Result.Nothing nothing -> source.reply(
                    messages.get("hof.layout.has-all", "cell", nothing.ref().key()));
            // A refusal names its own message under "hof.layout." and passes its placeholders as
            // the key and value varargs.
            case CellLayouts.Result.Refused refused -> source.reply(messages.get(
                    "hof.layout." + refused.key(), refused.placeholders().toArray(String[]::new)));
        }
    }

    /**
     * Runs step on each cell one at a time, starting the next only when the previous future
     * completes, so results keep the cells' order; an empty list completes at once with an empty
     * list.
     */
    private static CompletableFuture<List<CellLayouts.Result>> all(
            List<HallService.CellRef> cells,
            Function<HallService.CellRef, CompletableFuture<CellLayouts.Result>> step) {
        List<CellLayouts.Result> out = new ArrayList<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (HallService.CellRef ref : cells) {
            // out is appended to only inside the sequential chain, so no two steps add at the same
            // time.
            chain = chain.thenCompose(previous -> step.apply(ref).thenAccept(out::add));
        }
        return chain.thenApply(done -> out);
    }

    private String actor(CommandSource source) {
        // Name used for the actor: the player's name, or "console" for a non-player source.
        return source.player().map(hall::nameOf).orElse("console");
    }

    private static String key(CommandSource source) {
        // Player UUID string, or "console" for a non-player source, so all console senders share
        // one pending plan.
        return source.player().map(p -> p.uuid().toString()).orElse("console");
    }

    private Messages messages() {
        // Read from the current config on each call, so replies use the messages currently held by
        // config.
        return config.get().messages();
    }
}
