/*
 * Builds the admin command tree for swapping, moving and undoing cell contents and for shifting or
 * re-ordering a gallery, then turns each parsed command into calls on CellMoves, GalleryOrder and
 * HallService. Each handler first checks the trailing option words, then resolves cells or
 * galleries by name, answering the sender and stopping at the first failure. The work itself
 * finishes asynchronously, and the replies are sent from the completion callbacks. A finished real
 * move or swap registers an undo with the hall, which the undo verbs can later reverse.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerRef;

import java.util.List;
import java.util.Optional;

/**
 * The {@code /hof cell} and {@code /hof gallery} verbs that re-arrange the hall —
 * everything that resolves a cell or gallery and reports an outcome.
 */
public final class CellMoveCommands {

    /**
     * Flag that makes swap, move, shift and order only report what they would do, without calling
     * the methods that apply changes.
     */
    private static final String DRY_RUN = "--dry-run";
    /**
     * Flag accepted only by undo; its presence is passed straight through to CellMoves.undo.
     */
    private static final String FORCE = "--force";

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellMoves moves;
    private final GalleryOrder order;

    public CellMoveCommands(Platform platform, ConfigHolder config, HallService hall,
                            CellMoves moves, GalleryOrder order) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.moves = moves;
        this.order = order;
    }

    /** The {@code /hof cell} and {@code /hof gallery} verbs that re-arrange the hall. */
    public CommandNode root() {
        return CommandNode.literal("hof")
                .then(CommandNode.literal("cell").permission("seasons.admin.hof")
                        .then(CommandNode.literal("contents")
                                .then(CommandNode.literal("swap")
                                        .then(CommandNode.argument("cell", ArgumentType.id())
                                                .then(CommandNode.argument("other", ArgumentType.id())
                                                        .executes(this::swap).then(CommandNode.argument("options", ArgumentType.greedy())
                                                                .suggests((s, ctx) -> List.of(DRY_RUN)).executes(this::swap)))))
                                .then(CommandNode.literal("move")
                                        .then(CommandNode.argument("cell", ArgumentType.id())
                                                .then(CommandNode.argument("other", ArgumentType.id())
                                                        .executes(this::move).then(CommandNode.argument("options", ArgumentType.greedy())
                                                                .suggests((s, ctx) -> List.of(DRY_RUN)).executes(this::move)))))
                                .then(CommandNode.literal("undo")
                                        .executes(this::undo).then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, ctx) -> List.of(FORCE)).executes(this::undo)))))
                .then(CommandNode.literal("gallery").permission("seasons.admin.hof")
                        .then(CommandNode.literal("shift")
                                .then(CommandNode.argument("gallery", ArgumentType.id())
                                        .then(CommandNode.argument("from", ArgumentType.id())
                                                .then(CommandNode.argument("to", ArgumentType.id())
                                                        .executes(this::shift).then(CommandNode.argument("options", ArgumentType.greedy())
                                                                .suggests((s, ctx) -> List.of(DRY_RUN)).executes(this::shift))))))
                        .then(CommandNode.literal("order")
                                .then(CommandNode.argument("gallery", ArgumentType.id())
                                        .then(CommandNode.literal("by")
                                                .then(CommandNode.argument("by", ArgumentType.word())
                                                        .suggests((s, ctx) -> List.of("rank", "name", "first-join"))
                                                        .executes(this::order).then(CommandNode.argument("options", ArgumentType.greedy())
                                                                .suggests((s, ctx) -> List.of(DRY_RUN)).executes(this::order)))))))
                .build();
    }

    // -- cell swap / move -----------------------------------------------------------------

    void swap(CommandSource source, Arguments arguments) { pair(source, arguments, false); }

    void move(CommandSource source, Arguments arguments) { pair(source, arguments, true); }

    /**
     * Shared by swap and move: intoEmpty picks CellMoves.move over CellMoves.swap and also picks
     * the reply wording.
     */
    private void pair(CommandSource source, Arguments arguments, boolean intoEmpty) {
        // An unknown option aborts before any cell lookup, so the sender sees only the flag error.
        var options = options(source, arguments, List.of(DRY_RUN));
        if (options.isEmpty()) return;
        var a = cell(source, arguments.string("cell"));
        // The second name is resolved only when the first one resolved, so a bad first name
        // produces exactly one error reply.
        var b = a.isEmpty() ? Optional.<HallService.CellRef>empty() : cell(source, arguments.string("other"));
        if (b.isEmpty()) return;
        boolean dryRun = options.get().contains(DRY_RUN);
        var result = intoEmpty
                ? moves.move(a.get(), b.get(), actor(source), source.player(), dryRun)
                : moves.swap(a.get(), b.get(), actor(source), source.player(), dryRun);
        // The reply waits for the asynchronous result, so it may arrive after this method has
        // returned.
        result.thenAccept(r -> reply(source, r, intoEmpty));
    }

    private void reply(CommandSource source, CellMoves.Result result, boolean intoEmpty) {
        // The switch lists no default branch, so every Result variant is expected to be handled
        // here.
        switch (result) {
            case CellMoves.Result.Refused refused -> refusedReply(source, refused);
            case CellMoves.Result.Done done -> {
                // The key is built from two choices; for example, a dry-run swap reads
                // "hof.move.would-swap" and a real move reads "hof.move.move".
                String key = (done.dryRun() ? "hof.move.would-" : "hof.move.") + (intoEmpty ? "move" : "swap");
                // The turn placeholder is the result's turn value times 90, so a turn of 3 is
                // shown as "270".
                source.reply(messages().get(key,
                        "cell", done.a().key(), "other", done.b().key(),
                        "turn", Integer.toString(done.turn() * 90)));
                // Only a real change can be undone, so a dry run neither registers an undo nor
                // offers one.
                if (!done.dryRun()) {
                    // The undo is registered under the first cell's key, which a later named undo
                    // can look up.
                    hall.claimMoveUndo(source, done.a().key());
                    source.reply(messages().get("hof.move.undo-offer"));
                }
            }
        }
    }

    /** A refusal's one-line reason — shared by the hand verbs and the gallery passes. */
    private void refusedReply(CommandSource source, CellMoves.Result.Refused refused) {
        // The refusal's key is appended to "hof.move.", and its placeholder list is passed as
        // alternating name and value strings.
        source.reply(messages().get("hof.move." + refused.key(),
                refused.placeholders().toArray(String[]::new)));
    }

    /** Undo of a named cell: just the undo's own outcome line, same wording as the verb. */
    public void undoFor(CommandSource source, String cell) {
        // Always runs without force, and the named cell is passed as given, without being resolved
        // first.
        moves.undo(Optional.of(cell), actor(source), source.player(), false)
                .thenAccept(result -> undoReply(source, result));
    }

    private void undoReply(CommandSource source, CellMoves.Result result) {
        switch (result) {
            case CellMoves.Result.Refused refused -> refusedReply(source, refused);
            case CellMoves.Result.Done done -> source.reply(messages().get("hof.move.undone",
                    "cell", done.a().key(), "other", done.b().key()));
        }
    }

    /**
     * Unlike the other verbs, undo parses its options itself because its non-flag words are cell
     * names rather than flags.
     */
    void undo(CommandSource source, Arguments arguments) {
        var words = Words.of(arguments.optionalString("options").orElse(""));
        // Force is read from anywhere in the words, so its position relative to a cell name does
        // not matter.
        boolean force = words.contains(FORCE);
        Optional<String> cell = Optional.empty();
        for (String word : words) {
            if (word.equals(FORCE)) continue;
            // Any other double-dash word is refused before anything is undone.
            if (word.startsWith("--")) {
                source.reply(messages().get("hof.move.unknown-flag", "flag", word));
                return;
            }
            // Every cell word must resolve; if there are several, each later one replaces the
            // earlier, so "a b" undoes b.
            var ref = cell(source, word);
            if (ref.isEmpty()) return;
            cell = Optional.of(ref.get().key());
        }
        // An empty cell lets CellMoves choose which undo to apply.
        moves.undo(cell, actor(source), source.player(), force).thenAccept(result -> {
            switch (result) {
                case CellMoves.Result.Refused refused -> refusedReply(source, refused);
                case CellMoves.Result.Done done -> source.reply(messages().get("hof.move.undone",
                        "cell", done.a().key(), "other", done.b().key()));
            }
        });
    }

    // -- gallery re-order -----------------------------------------------------------------

    /** {@code /hof gallery shift <gallery> <from> <to>}. */
    void shift(CommandSource source, Arguments arguments) {
        var options = options(source, arguments, List.of(DRY_RUN));
        if (options.isEmpty()) return;
        var gallery = gallery(source, arguments.string("gallery"));
        if (gallery.isEmpty()) return;
        String from = arguments.string("from");
        String to = arguments.string("to");
        // The shift is planned synchronously; an empty result means the from and to positions gave
        // no valid plan for this gallery.
        var steps = GalleryOrder.shift(gallery.get(), from, to);
        if (steps.isEmpty()) {
            source.reply(messages().get("hof.move.bad-shift",
                    "gallery", gallery.get().id(), "from", from, "to", to));
            return;
        }
        runSteps(source, steps.get(), options.get().contains(DRY_RUN), gallery.get());
    }

    /** {@code /hof gallery order <gallery> by <rank|name|first-join>} — re-assert an order. */
    void order(CommandSource source, Arguments arguments) {
        var options = options(source, arguments, List.of(DRY_RUN));
        if (options.isEmpty()) return;
        var gallery = gallery(source, arguments.string("gallery"));
        if (gallery.isEmpty()) return;
        String word = arguments.string("by");
        // Only words that By.of recognises are accepted; the suggested words are rank, name and
        // first-join, but typed input is not limited to them.
        var by = GalleryOrder.By.of(word);
        if (by.isEmpty()) {
            source.reply(messages().get("hof.move.bad-order", "by", word));
            return;
        }
        boolean dryRun = options.get().contains(DRY_RUN);
        // The plan is built asynchronously, and the steps are run from its callback.
        order.plan(gallery.get(), by.get())
                .thenAccept(steps -> runSteps(source, steps, dryRun, gallery.get()));
    }

    /**
     * Common ending for shift and order: an empty plan means the gallery already matches, a dry
     * run lists the plan, and otherwise the steps are executed.
     */
    private void runSteps(CommandSource source, List<GalleryOrder.Step> steps,
                          boolean dryRun, Gallery gallery) {
        if (steps.isEmpty()) {
            source.reply(messages().get("hof.move.in-order", "gallery", gallery.id()));
            return;
        }
        // The dry run returns before the supported check, so a plan can be previewed even where
        // moves cannot be carried out.
        if (dryRun) {
            source.reply(messages().get("hof.move.plan",
                    "gallery", gallery.id(), "count", Integer.toString(steps.size())));
            for (var step : steps) {
                // Each planned step is reported as a move or a swap of its two cells, using the
                // cell ids.
                source.reply(messages().get(step.move() ? "hof.move.plan-move" : "hof.move.plan-swap",
                        "cell", step.a().cell().id(), "other", step.b().cell().id()));
            }
            return;
        }
        if (!moves.supported()) {
            source.reply(messages().get("hof.move.unsupported"));
            return;
        }
        // Steps are run in order; the outcome counts how many finished and holds the refusal that
        // stopped the run, if any.
        order.run(steps, actor(source), source.player()).thenAccept(outcome -> {
            if (outcome.stopped().isPresent()) {
                // A partial run reports progress such as "2 of 5" followed by the reason the next
                // step was refused.
                source.reply(messages().get("hof.move.stopped",
                        "done", Integer.toString(outcome.done()), "count", Integer.toString(steps.size())));
                refusedReply(source, outcome.stopped().get());
            } else {
                source.reply(messages().get("hof.move.ordered",
                        "gallery", gallery.id(), "count", Integer.toString(outcome.done())));
            }
        });
    }

    // -- helpers --------------------------------------------------------------------------

    /** The trailing options as known flags; an unknown one is refused. */
    private Optional<List<String>> options(CommandSource source, Arguments arguments, List<String> allowed) {
        // A missing options argument is read as an empty string, so a command without flags passes
        // this check and yields the empty word list.
        var words = Words.of(arguments.optionalString("options").orElse(""));
        for (String word : words) {
            // Matching is exact, so a flag with different casing or an extra character counts as
            // unknown.
            if (!allowed.contains(word)) {
                source.reply(messages().get("hof.move.unknown-flag", "flag", word));
                return Optional.empty();
            }
        }
        return Optional.of(words);
    }

    private Optional<Gallery> gallery(CommandSource source, String id) {
        // On a miss the sender is told, and the empty Optional is returned so the caller only has
        // to stop.
        var found = hall.gallery(id);
        if (found.isEmpty()) source.reply(messages().get("hof.no-gallery", "gallery", id));
        return found;
    }

    private Optional<HallService.CellRef> cell(CommandSource source, String name) {
        // Each of the three outcomes is handled, so an ambiguous name is refused rather than
        // guessed, with its own message.
        return switch (hall.resolve(name)) {
            case HallService.Resolved.Found found -> Optional.of(found.ref());
            case HallService.Resolved.NotFound notFound -> {
                source.reply(messages().get("hof.no-cell", "cell", name));
                yield Optional.empty();
            }
            case HallService.Resolved.Ambiguous ambiguous -> {
                source.reply(messages().get("hof.ambiguous-cell", "cell", name));
                yield Optional.empty();
            }
        };
    }

    private String actor(CommandSource source) {
        // The actor is the sender's player name only when the platform finds that player; the
        // console, or a player it cannot find, is recorded as "console".
        return source.player().flatMap(p -> platform.players().find(p)).map(PlayerRef::name).orElse("console");
    }

    private Messages messages() {
        // The messages are read from the current config on every call rather than kept in a field.
        return config.get().messages();
    }
}
