/*
 * Answers two admin commands under hof. The why command resolves a subject to a hall cell, or else
 * to a player, and replies with the ordered checks that decide whether each cell is drawn. The
 * player command lists every season a player has a record or cell for, with the cell key, whether
 * an archive exists, and what displays stand on the cell. Archive reads go through the serial
 * writer, and their results are handled back on the server thread through serverThread, so world
 * and display reads happen there. Message texts are fetched from the current config on every use.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerLookup;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.SerialWriter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Explains why a hall cell isn't drawn, and looks up a cell by its player: {@code /hof why} and {@code /hof player}.
 *
 * <p>Archive reads run on the serial writer; the replies are sent back on the server thread.
 */
public final class HallWhy {

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final HallRenderer renderer;
    private final ArchiveFiles archives;
    private final SerialWriter writer;
    private final PlayerStore players;
    private final Executor serverThread;

    public HallWhy(
        final Platform platform,
        final ConfigHolder config,
        final HallService hall,
        final HallRenderer renderer,
        final ArchiveFiles archives,
        final SerialWriter writer,
        final PlayerStore players
    ) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.renderer = renderer;
        this.archives = archives;
        this.writer = writer;
        this.players = players;
        // Adapts the scheduler's runGlobal into an Executor, so whenCompleteAsync continuations
        // run on the global server thread instead of the writer's thread.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Both subcommands require the same permission; why takes an id-shaped subject, while player
     * takes a single word.
     */
    public CommandNode root() {
        return CommandNode.literal("hof")
            .then(CommandNode.literal("why")
                .permission("seasons.admin.hof")
                .then(CommandNode.argument("subject", ArgumentType.id())
                    .executes(this::why)))
            .then(CommandNode.literal("player")
                .permission("seasons.admin.hof")
                .then(CommandNode.argument("player", ArgumentType.word())
                    .executes(this::player)))
            .build();
    }

    /**
     * A subject that names a cell wins outright; only NotFound falls back to a player lookup. The
     * cell explanations reply after their archive reads complete, but the missing-season replies
     * are sent at once, so the missing-season lines can arrive before the cell lines.
     */
    void why(final CommandSource source, final Arguments arguments) {
        final var subject = arguments.string("subject");
        switch (hall.resolve(subject)) {
            case HallService.Resolved.Found found -> explain(source, found.ref());
            case HallService.Resolved.Ambiguous ignored ->
                source.reply(this.messages().get("hof.ambiguous-cell", "cell", subject));
            case HallService.Resolved.NotFound ignored -> {
                final var player = this.find(subject);
                if (player.isEmpty()) {
                    source.reply(this.messages().get("hof.why.unknown", "what", subject));
                    return;
                }

                final var cells = this.cells(player.get());
                cells.forEach(ref -> explain(source, ref));

                // Seasons the player has a record for but no cell are explained as well
                this.missing(player.get()).forEach(source::reply);
                // missing is evaluated a second time here, repeating its record and hall lookups;
                // no-seasons is sent only when the player has neither a cell nor a recorded season
                // without one.
                if (cells.isEmpty() && this.missing(player.get()).isEmpty()) {
                    source.reply(this.messages().get("hof.why.no-seasons", "name", this.hall.nameOf(player.get())));
                }
            }
        }
    }

    void player(final CommandSource source, final Arguments arguments) {
        final var name = arguments.string("player");
        final var found = this.find(name);
        if (found.isEmpty()) {
            source.reply(this.messages().get("hof.unknown-player", "name", name));
            return;
        }

        // Every season the player has a record or a cell for, in season order
        final var player = found.get();
        // The TreeMap keeps seasons ascending; record seasons are put first as empty, and cells
        // then overwrite them. For example, record seasons {2,3} and a cell in season 3 give
        // 2→empty and 3→that cell.
        final Map<Integer, Optional<HallService.CellRef>> seasons = new TreeMap<>();

        this.players.find(player).ifPresent(record ->
            record.seasons().keySet().forEach(season -> seasons.put(season, Optional.empty())));

        this.cells(player).forEach(ref -> seasons.put(ref.gallery().season(), Optional.of(ref)));

        if (seasons.isEmpty()) {
            source.reply(this.messages().get("hof.why.no-seasons", "name", this.hall.nameOf(player)));
            return;
        }

        // Checks archive existence for every listed season on the writer thread; any failure
        // replaces the whole listing with a single unreadable reply.
        this.writer.submit(() -> {
            final var archived = new TreeSet<Integer>();
            for (final var season : seasons.keySet()) {
                if (this.archives.exists(player, season)) {
                    archived.add(season);
                }
            }
            return archived;
        }).whenCompleteAsync((archived, failure) -> {
            if (failure != null) {
                source.reply(this.messages().get("hof.why.unreadable", "name", name));
                return;
            }

            source.reply(this.messages().get("hof.player.head", "name", this.hall.nameOf(player)));
            // Each line shows the cell key or the no-cell text, the archive state, and, only for
            // seasons with a cell, what figure reads from the world.
            seasons.forEach((season, ref) -> source.reply(this.messages().get("hof.player.line",
                "season", Integer.toString(season),
                "cell", ref.map(HallService.CellRef::key).orElseGet(() -> this.messages().text("hof.player.no-cell")),
                "archive", this.messages().text(archived.contains(season) ? "hof.player.archived" : "hof.player.not-archived"),
                "figure", ref.map(this::figure).orElseGet(() -> this.messages().text("hof.player.nothing")))));
        }, this.serverThread);
    }

    /**
     * What is physically on a cell, read from the tagged displays on its terrain.
     */
    private String figure(final HallService.CellRef ref) {
        // Runs on the server thread inside the player reply. A cell without bounds, or with any
        // unloaded chunk, reports not-loaded before any display is read. A figure display outranks
        // a placeholder.
        if (ref.cell().bounds().isEmpty() || !this.loaded(ref.cell().bounds().get())) {
            // The displays can only be read while the cell's chunks are loaded
            return this.messages().text("hof.player.not-loaded");
        }
        final var kinds = this.shown(ref);
        if (kinds.contains("figure")) {
            return this.messages().text("hof.player.drawn");
        }
        return this.messages().text(kinds.contains("placeholder")
            ? "hof.player.placeholder"
            : "hof.player.nothing");
    }

    private void explain(final CommandSource source, final HallService.CellRef ref) {
        final var season = ref.gallery().season();
        final var player = ref.cell().owner(season);
        // An unowned cell skips the writer entirely and counts as not archived; otherwise the
        // archive is read in full, and presence of a result counts as archived.
        final CompletableFuture<Boolean> archived = player.isEmpty()
            ? CompletableFuture.completedFuture(false) // no owner, so no archive to check
            : this.writer.submit(() -> this.archives.read(player.get(), season).isPresent());

        // The head line is always sent; a failed read replaces all the steps with one unreadable
        // message.
        archived.whenCompleteAsync((there, unreadable) -> {
            final var steps = unreadable == null
                ? this.steps(ref, there)
                : List.of(this.messages().get("hof.why.unreadable", "name", ref.key()));
            source.reply(this.messages().get("hof.why.head", "cell", ref.key()));
            steps.forEach(source::reply);
        }, this.serverThread);
    }

    /** The checks a cell goes through before it is drawn, one message each, stopping at the first that fails. */
    List<Message> steps(final HallService.CellRef ref, final boolean archived) {
        final List<Message> out = new ArrayList<>();
        final var key = ref.key();
        final Gallery gallery = ref.gallery();
        final Cell cell = ref.cell();
        final int season = gallery.season();
        final var seasonText = Integer.toString(season);
        // Legacy galleries get a single message and none of the later checks.
        if (gallery.kind() == Gallery.Kind.LEGACY) {
            return List.of(this.messages().get("hof.why.legacy", "cell", key));
        }
        // Being held for a stamp is reported but does not stop the checks.
        if (this.hall.heldForStamp(gallery.id())) {
            out.add(this.messages().get("hof.why.stamping", "gallery", gallery.id()));
        }
        if (cell.bounds().isEmpty()) {
            out.add(this.messages().get("hof.why.no-bounds", "cell", key));
            return out;
        }
        out.add(this.messages().get("hof.why.has-bounds"));

        // Museum galleries skip the owner, archive and placeholder checks and go straight to the
        // trophy anchor.
        final boolean museum = gallery.kind() == Gallery.Kind.MUSEUM;
        final var owner = cell.owner(season);
        if (!museum) {
            if (owner.isEmpty()) {
                out.add(this.messages().get("hof.why.no-owner", "cell", key, "season", seasonText));
                return out;
            }
            final var name = this.hall.nameOf(owner.get());
            out.add(this.messages().get("hof.why.owner", "name", name, "season", seasonText));
            // Archived takes precedence; otherwise an unfinished season reports playing, and an
            // ended one reports waiting, worded by whether a placeholder is shown.
            if (archived) {
                out.add(this.messages().get("hof.why.archived", "name", name, "season", seasonText));
            } else if (!this.hall.ended(season)) {
                out.add(this.messages().get("hof.why.playing", "season", seasonText));
            } else {
                out.add(this.messages().get(
                    this.hall.placeholderShown(ref) ? "hof.why.waiting" : "hof.why.waiting-empty",
                    "name", name,
                    "season", seasonText));
            }
            // Nothing is drawn until the season is archived or a placeholder stands in
            if (!archived && !this.hall.placeholderShown(ref)) {
                return out;
            }
        }

        // Museums are judged by their trophy anchor, other galleries by their figure anchor.
        final var main = museum ? AnchorType.TROPHY : AnchorType.FIGURE;
        final var anchor = cell.anchor(main);
        if (anchor.isEmpty()) {
            out.add(this.messages().get("hof.why.no-anchor", "cell", key, "type", main.id()));
            return out;
        }
        // This must come before the block and display reads below, which need the cell's chunks
        // loaded.
        if (!this.loaded(cell.bounds().get())) {
            out.add(this.messages().get("hof.why.not-loaded", "cell", key));
            return out;
        }

        final Position at = anchor.get().at();
        final BlockInfo block = this.platform.world().block(at);
        // A solid block at a non-museum anchor is reported, but the checks continue.
        if (!museum && block.solid()) {
            out.add(this.messages().get("hof.why.blocked",
                "cell", key,
                "block", block.type(),
                "x", Integer.toString(at.blockX()),
                "y", Integer.toString(at.blockY()),
                "z", Integer.toString(at.blockZ())));
        }
        // Reported only when a fit result exists and says the plaque does not fit; an empty result
        // adds nothing.
        this.hall.plaqueFit(key).filter(fit -> !fit.fits())
            .ifPresent(fit -> out.add(this.messages().get("hof.check.plaque-no-room", "cell", key)));
        // While the renderer is still drawing, the displays are incomplete, so no verdict is
        // given.
        if (this.renderer.drawing(ref)) {
            out.add(this.messages().get("hof.why.drawing"));
            return out;
        }

        final var kinds = this.shown(ref);
        // The expected display kinds depend on archived: archived expects figure and plaque,
        // otherwise placeholder and placeholder-plaque. A cell with no plaque anchor needs no
        // plaque. For example, an archived cell with a plaque anchor showing only figure gives
        // figure true and plaque false, so it is not drawn.
        final boolean figure = museum ? kinds.contains("trophy") : kinds.contains(archived ? "figure" : "placeholder");
        final boolean plaque = museum || cell.anchor(AnchorType.PLAQUE).isEmpty()
            || kinds.contains(archived ? "plaque" : "placeholder-plaque");
        if (museum && !figure) {
            out.add(this.messages().get("hof.why.empty-plinth", "cell", key));
        } else if (figure && plaque) {
            out.add(this.messages().get("hof.why.drawn"));
        } else {
            out.add(this.messages().get("hof.why.not-drawn", "cell", key));
        }
        // Appended after the verdict, as a note that this non-museum cell has no plaque anchor.
        if (!museum && cell.anchor(AnchorType.PLAQUE).isEmpty()) {
            out.add(this.messages().get("hof.why.no-plaque", "cell", key));
        }
        return out;
    }

    /** Why the player has no cell, one message for each recorded season without one. */
    private List<Message> missing(final PlayerId player) {
        final List<Message> out = new ArrayList<>();
        final Optional<PlayerRecord> record = this.players.find(player);
        if (record.isEmpty()) {
            return out; // no record: nothing to explain, the caller reports that they have no seasons
        }
        // The TreeSet copy sorts the recorded seasons ascending; seasons where hall.cellOf finds a
        // cell are skipped.
        for (final var season : new TreeSet<>(record.get().seasons().keySet())) {
            if (this.hall.cellOf(player, season).isPresent()) {
                continue;
            }

            // The first cause that applies wins
            final String key;
            if (this.hall.seasonGalleries(season).isEmpty()) {
                key = "hof.why.no-gallery";
            } else if (this.hall.isAlt(player)) {
                key = "hof.why.alt";
            } else if (!this.hall.earnsCell(record.get(), season)) {
                key = "hof.why.short";
            } else if (this.hall.lacksFigures(season)) {
                key = "hof.why.no-figures";
            } else if (this.hall.freeCells(season).isEmpty()) {
                key = "hof.why.none-free";
            } else if (this.hall.ended(season) && record.get().archivedThrough() < season) {
                key = "hof.why.at-login";
            } else {
                key = "hof.why.not-assigned";
            }

            // The alt message names the main account
            final var main = this.hall.mainOf(player);
            out.add(this.messages().get(key,
                "name", this.hall.nameOf(player),
                "season", Integer.toString(season),
                "main", main.map(this.hall::nameOf).orElse("")));
        }
        return out;
    }

    /**
     * Only SEASON galleries are searched, so museum and legacy cells never appear; the result is
     * sorted by season.
     */
    private List<HallService.CellRef> cells(final PlayerId player) {
        final List<HallService.CellRef> found = new ArrayList<>();
        for (final var gallery : this.hall.galleries()) {
            if (gallery.kind() == Gallery.Kind.SEASON) {
                gallery.cellOf(player).ifPresent(cell -> found.add(new HallService.CellRef(gallery, cell)));
            }
        }
        found.sort(Comparator.comparingInt(ref -> ref.gallery().season()));
        return found;
    }

    /** The kinds of live tagged displays on a cell's terrain - what is physically drawn there, if anything. */
    private List<String> shown(final HallService.CellRef ref) {
        // orElseThrow relies on the callers having checked for bounds first. Only displays whose
        // tag parses and names both this gallery and this cell are counted, and duplicate kinds
        // are kept.
        final var bounds = ref.cell().bounds().orElseThrow();
        final List<String> kinds = new ArrayList<>();
        for (final Displays.Shown display : this.platform.displays().tagged(bounds.min(), bounds.max())) {
            DisplayTag.parse(display.tag())
                .filter(tag -> tag.gallery().equals(ref.gallery().id()) && tag.cell().equals(ref.cell().id()))
                .ifPresent(tag -> kinds.add(tag.kind()));
        }
        return kinds;
    }

    private boolean loaded(final Bounds bounds) {
        // The shift by 4 turns block coordinates into chunk coordinates, rounding toward negative
        // infinity. For example, minX -1 and maxX 17 give chunks -1 through 1. One position per
        // chunk column, at minY, is tested, and a single unloaded chunk makes the result false.
        for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++) {
            for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
                if (!this.platform.world().isLoaded(Position.of(bounds.dimension(), chunkX * 16.0, bounds.minY(), chunkZ * 16.0))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Name lookup through {@code PlayerLookup}. */
    private Optional<PlayerId> find(final String name) {
        // A new PlayerLookup is built on each call.
        return new PlayerLookup(this.platform, this.players).find(name);
    }

    private Messages messages() {
        return this.config.get().messages();
    }
}
