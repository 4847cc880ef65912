/*
 * Builds the admin command tree under hof cell and runs its actions: re-rendering a cell through
 * the reconciler, setting or clearing a placeholder owner, and showing, editing or clearing a
 * cell's card lines. Every handler first resolves the cell argument through cell(), which itself
 * replies when the name is unknown or ambiguous, then checks the gallery kind, the stamp hold and
 * ownership before it passes a changed gallery to hall.save. Saves are acknowledged through
 * CellEdits.saved, so a success reply only follows the stored result. Asynchronous checks move
 * back onto the global scheduler before they reply, and later steps re-resolve the cell by key
 * instead of reusing the earlier reference.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerLookup;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Cell commands: rendering, placeholders and the card text beneath a cell's frame. */
public final class CellCards {
    /** Card limits; the edit form uses the same. */
    static final int MAX_LINES = 6;
    /**
     * Measured in characters after save strips each line, and also passed to every form field as
     * its limit.
     */
    static final int MAX_LENGTH = 100;

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final HallRenderer renderer;
    private final Reconciler reconciler;
    private final PlayerStore players;
    /**
     * Shared with the other cell-editing commands; supplies the stamp-hold refusal and the save
     * acknowledgement.
     */
    private final CellEdits edits;

    public CellCards(Platform platform, ConfigHolder config, HallService hall, HallRenderer renderer,
            Reconciler reconciler, PlayerStore players, CellEdits edits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.renderer = renderer;
        this.reconciler = reconciler;
        this.players = players;
        this.edits = edits;
    }

    /**
     * The permission sits on the cell literal, so it covers every action beneath it. Both edit
     * nodes run edit(): the bare node opens the form, and the greedy node takes the whole rest of
     * the input as the one-line form.
     */
    public CommandNode root() {
        return CommandNode.literal("hof").then(CommandNode.literal("cell")
                .permission("seasons.admin.hof")
                .then(CommandNode.literal("render").then(CommandNode.argument("cell", ArgumentType.id())
                        .executes(this::render)))
                .then(CommandNode.literal("placeholder").then(CommandNode.argument("cell", ArgumentType.id())
                        .then(CommandNode.argument("player", ArgumentType.word()).executes(this::placeholder))))
                .then(CommandNode.literal("card").then(CommandNode.argument("cell", ArgumentType.id())
                        .executes(this::show)
                        .then(CommandNode.literal("edit").executes(this::edit)
                                .then(CommandNode.argument("lines", ArgumentType.greedy()).executes(this::edit)))
                        .then(CommandNode.literal("clear").executes(this::clear)))))
                .build();
    }

    /** <code>/hof cell render &lt;cell&gt;</code> — reconciles the cell and reports the repair count. */
    void render(CommandSource source, Arguments arguments) {
        var found = cell(source, arguments);
        if (found.isEmpty()) return;
        var ref = found.get();
        // Legacy galleries and cells without bounds are refused with their own replies, so the
        // reconciler is only called for a cell that has bounds in a non-legacy gallery.
        if (ref.gallery().kind() == Gallery.Kind.LEGACY) {
            source.reply(messages().get("hof.why.legacy", "cell", ref.key()));
            return;
        }
        if (ref.cell().bounds().isEmpty()) {
            source.reply(messages().get("hof.why.no-bounds", "cell", ref.key()));
            return;
        }
        // The reply runs on the global scheduler.
        reconciler.reconcile(ref).whenCompleteAsync((repairs, failure) -> {
            // A repair count of zero picks the rendered-same message. A failure with no message is
            // written as the text null by String.valueOf, so it does not throw.
            source.reply(failure == null
                    ? messages().get(repairs == 0 ? "hof.cell.rendered-same" : "hof.cell.rendered",
                            "cell", ref.key(), "count", Integer.toString(repairs))
                    : messages().get("hof.reconcile-failed", "gallery", ref.key(), "error",
                            String.valueOf(failure.getMessage())));
        }, platform.scheduler()::runGlobal);
    }

    /**
     * <code>/hof cell placeholder &lt;cell&gt; &lt;player&gt;</code> — marks a cell as a player's
     * stand-in for the gallery's season.
     *
     * <p>Only in season galleries, and not over another owner or a player with an archive for the
     * season. <code>none</code> clears it.
     */
    void placeholder(CommandSource source, Arguments arguments) {
        var found = cell(source, arguments);
        if (found.isEmpty()) return;
        var ref = found.get();
        var gallery = ref.gallery();
        if (gallery.kind() != Gallery.Kind.SEASON) {
            source.reply(messages().get("hof.placeholder.not-season", "gallery", gallery.id()));
            return;
        }
        // held replies itself, so a true result only needs the early return.
        if (edits.held(source, gallery)) return;
        var name = arguments.string("player");

        // The word none is checked before any player lookup, so it always means clear.
        if (name.equals("none")) {
            // Clearing a cell that is not a placeholder saves nothing and only reports that fact.
            if (!ref.cell().placeholder()) {
                source.reply(messages().get("hof.placeholder.none", "cell", ref.key()));
                return;
            }
            // The cell is about to look empty, so the display must stop carrying a name.
            renderer.clear(ref);
            // The placeholder flag is turned off and the owner entry for the season is removed with
            // it, since a placeholder always carries that owner.
            edits.saved(source, hall.save(gallery.withCell(ref.cell()
                    .withOwner(gallery.season(), Optional.empty()).withPlaceholder(false))),
                    messages().get("hof.placeholder.removed", "cell", ref.key()));
            return;
        }

        var player = player(name);
        if (player.isEmpty()) {
            source.reply(messages().get("hof.unknown-player", "name", name));
            return;
        }
        var season = gallery.season();
        // The owner is read for the gallery's own season. The same player already owning the cell
        // passes, so placing a player on their own cell goes ahead.
        var owner = ref.cell().owner(season);
        if (owner.isPresent() && !owner.get().equals(player.get())) {
            source.reply(messages().get("hof.placeholder.owned", "cell", ref.key(), "name", hall.nameOf(owner.get())));
            return;
        }
        // A player with an archive in this season already has real work; no stand-in for them.
        var shown = player.get();
        // hasArchive completes later. place is handed the key instead of ref because the gallery
        // may have changed in the meantime.
        hall.hasArchive(shown, season).whenCompleteAsync((archived, failure) -> {
            if (failure != null) {
                // An unreadable store proves nothing either way, so say so instead of guessing.
                source.reply(messages().get("hof.why.unreadable", "name", name));
                return;
            }
            if (archived) {
                source.reply(messages().get("hof.placeholder.archived", "name", hall.nameOf(shown),
                        "season", Integer.toString(season)));
                return;
            }
            place(source, ref.key(), shown);
        }, platform.scheduler()::runGlobal);
    }

    private void place(CommandSource source, String key, PlayerId player) {
        // Resolves the key again because this runs after the archive check. The stamp hold and
        // owner checks are repeated on the fresh state for the same reason, and a cell that has
        // gone since gets the no-cell reply.
        if (!(hall.resolve(key) instanceof HallService.Resolved.Found resolved)) {
            source.reply(messages().get("hof.no-cell", "cell", key));
            return;
        }
        var gallery = resolved.ref().gallery();
        var season = gallery.season();
        if (edits.held(source, gallery)) return;
        var owner = resolved.ref().cell().owner(season);
        if (owner.isPresent() && !owner.get().equals(player)) {
            source.reply(messages().get("hof.placeholder.owned",
                    "cell", resolved.ref().key(), "name", hall.nameOf(owner.get())));
            return;
        }

        // At most one stand-in per player per season: release any other cell they hold.
        hall.cellOf(player, season).ifPresent(other -> {
            if (!other.key().equals(resolved.ref().key())) {
                // The other cell's display is cleared before its owner entry for the season is
                // removed with an empty Optional.
                renderer.clear(other);
                hall.assign(other, season, Optional.empty());
            }
        });

        // Re-read the gallery so the save builds on the latest stored state.
        var fresh = hall.gallery(gallery.id()).orElse(gallery);
        // If the cell is missing from the re-read gallery, the resolved cell is used. The owner
        // and the placeholder flag are set together, so a placeholder always has an owner for this
        // season.
        var next = fresh.cell(resolved.ref().cell().id()).orElse(resolved.ref().cell())
                .withOwner(season, Optional.of(player))
                .withPlaceholder(true);
        var saved = hall.save(fresh.withCell(next));
        // The reply waits for the save itself, not the display.
        renderer.render(player, season);
        edits.saved(source, saved, messages().get("hof.placeholder.added", "cell", resolved.ref().key(),
                "name", hall.nameOf(player), "season", Integer.toString(season)));
    }

    /** <code>/hof cell card &lt;cell&gt;</code> — what is written beneath the frame. */
    void show(CommandSource source, Arguments arguments) {
        var found = cell(source, arguments);
        if (found.isEmpty()) return;
        // Showing needs no editable check: the count is the number of stored lines, and each line
        // then gets its own reply.
        var lines = found.get().cell().card();
        source.reply(messages().get(lines.isEmpty() ? "hof.card.empty" : "hof.card.shows",
                "cell", found.get().key(), "count", Integer.toString(lines.size())));
        lines.forEach(line -> source.reply(messages().get("hof.card.line", "text", line)));
    }

    /**
     * <code>/hof cell card edit &lt;cell&gt; [lines…]</code> — with no lines, a form (menu-capable
     * players only); with lines, the one-line form where newlines are typed as <code>|</code>.
     */
    void edit(CommandSource source, Arguments arguments) {
        var found = editable(source, arguments);
        if (found.isEmpty()) return;
        var typed = arguments.optionalString("lines");
        if (typed.isPresent()) {
            // The pipe is escaped because split takes a regex. With -1, trailing empty parts are
            // kept, so "a||b|" becomes a, blank, b, blank; save then drops the blanks and stores a
            // and b.
            save(source, found.get().key(), List.of(typed.get().split("\\|", -1)));
            return;
        }
        // A source that is not a player, or an openForm call that returns false, falls back to the
        // usage reply.
        if (source.player().isEmpty() || !form(source.player().get(), source, found.get())) {
            source.reply(messages().get("hof.card.usage", "cell", found.get().key()));
        }
    }

    /** <code>/hof cell card clear &lt;cell&gt;</code> — empties the card. */
    void clear(CommandSource source, Arguments arguments) {
        var found = editable(source, arguments);
        // An empty list reaches save, which stores it and picks the cleared message.
        if (found.isPresent()) save(source, found.get().key(), List.of());
    }

    private boolean form(PlayerId player, CommandSource source, HallService.CellRef ref) {
        List<Menus.Field> fields = new ArrayList<>();
        // Always builds six fields, named line1 to line6, each prefilled with the stored line at
        // that index or left blank.
        for (int i = 0; i < MAX_LINES; i++) {
            fields.add(new Menus.Field.Text("line" + (i + 1),
                    messages().get("hof.card.field", "n", Integer.toString(i + 1)),
                    i < ref.cell().card().size() ? ref.cell().card().get(i) : "", MAX_LENGTH));
        }
        var form = new Menus.Form(messages().get("hof.card.title", "cell", ref.key()),
                List.of(messages().get("hof.card.body")), fields, List.of(
                new Menus.Button("save", messages().get("hof.card.save")),
                new Menus.Button("cancel", messages().get("hof.card.cancel"))));
        // Permission is re-checked at submit.
        return platform.menus().openForm(player, form, (button, values) -> {
            // Only the save button writes anything; cancel or any other button does nothing.
            if (button.equals("save") && platform.permissions().has(player, "seasons.admin.hof")) {
                List<String> lines = new ArrayList<>();
                // Missing values default to blank; save removes blanks later, so the six slots
                // close up.
                for (int i = 1; i <= MAX_LINES; i++) lines.add(values.getOrDefault("line" + i, ""));
                save(source, ref.key(), lines);
            }
        });
    }

    private void save(CommandSource source, String key, List<String> typed) {
        // Lines are stripped and blanks dropped before the limits are checked. For example, eight
        // typed entries with three blank give five lines, which passes the six-line limit.
        var lines = typed.stream().map(String::strip).filter(line -> !line.isEmpty()).toList();
        if (lines.size() > MAX_LINES || lines.stream().anyMatch(line -> line.length() > MAX_LENGTH)) {
            source.reply(messages().get("hof.card.too-long",
                    "lines", Integer.toString(MAX_LINES), "length", Integer.toString(MAX_LENGTH)));
            return;
        }
        // Resolved by key again because a form submit can arrive long after the form was opened.
        if (!(hall.resolve(key) instanceof HallService.Resolved.Found found)) {
            source.reply(messages().get("hof.no-cell", "cell", key));
            return;
        }
        if (edits.held(source, found.ref().gallery())) return;
        edits.saved(source, hall.save(found.ref().gallery().withCell(found.ref().cell().withCard(lines))),
                messages().get(lines.isEmpty() ? "hof.card.cleared" : "hof.card.saved", "cell", key));
    }

    /** Card editing is for imported cells and shown placeholders only. */
    private Optional<HallService.CellRef> editable(CommandSource source, Arguments arguments) {
        var found = cell(source, arguments);
        // A cell is editable if it is imported or if hall reports its placeholder as shown;
        // otherwise the refusal is sent here and callers just see empty.
        if (found.isPresent() && !found.get().cell().imported() && !hall.placeholderShown(found.get())) {
            source.reply(messages().get("hof.card.not-editable", "cell", found.get().key()));
            return Optional.empty();
        }
        return found;
    }

    private Optional<HallService.CellRef> cell(CommandSource source, Arguments arguments) {
        var name = arguments.string("cell");
        // Found yields the reference. The other two outcomes each send their own reply and yield
        // empty, so callers only return.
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

    private Optional<PlayerId> player(String name) {
        // A new lookup is built on every call from the platform and the player store.
        return new PlayerLookup(platform, players).find(name);
    }

    private Messages messages() {
        return config.get().messages();
    }
}
