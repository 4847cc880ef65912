/*
 * Runs the museum galleries of the hall: the museum command tree, clicks on trophies and plaques,
 * the display plan for each cell, and journalled moves of curated items between an op's hand and a
 * plinth. Every read and write of MuseumFiles is submitted to the SerialWriter, and each result
 * that touches players, menus or replies is handed back through serverThread. A move claims the
 * plinth key in the moving set and holds the op through ArchiveHold. It then appends a
 * MUSEUM_STARTED entry, changes the store and the inventory in a fixed order, appends MUSEUM_DONE
 * and releases both locks. Recovery settles a move left open by comparing the op's current
 * inventory hash with the one saved when the move began. bind supplies the season state and the
 * Reconciler, and bindVisits supplies Visits; until they are called, redraws do nothing, boards
 * and eggs see no season, and visit and leave refuse.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.archive.ArchiveHash;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.FirstsTracker;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalEntry;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.Operation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The museum: plinths holding curated items, egg plinths for the dragon of a
 * season, boards listing a season's firsts and awards, and stories attached to
 * plinths. Moving an item on or off a plinth is journalled so a crash midway
 * can be recovered.
 */
public final class Museum {

    private static final Logger LOG = SeasonsLog.get();

    /** Height above the trophy anchor at which the trophy item is shown. */
    private static final double TROPHY_HEIGHT = 0.5;

    /** Plaque height above the trophy anchor when no plaque anchor is used. */
    private static final double PLAQUE_OVER_TROPHY = 1.3;

    /**
     * Plaque height above the cell's plaque anchor, used for the plaque of the first trophy anchor
     * of a cell.
     */
    private static final double PLAQUE_HEIGHT = 1.2;

    /**
     * Serves as the command literal, as the kind field of the journal payload and in audit
     * actions. recover compares payload kinds with it and settles every other kind as a removal,
     * so changing it changes how old entries are read.
     */
    private static final String ADD = "add";

    /**
     * Command literal and payload kind of a removal; recovery treats any kind that is not ADD this
     * way.
     */
    private static final String REMOVE = "remove";

    private final Platform platform;

    private final Supplier<ConfigSnapshot> config;

    private final HallService hall;

    /**
     * The plinth store of trophy records, items, stories and taken-out markers, keyed by cell key
     * or move id.
     */
    private final MuseumFiles files;

    private final SerialWriter writer;

    /**
     * When empty, add and remove are refused with museum.unavailable and unsettled is always
     * false. placeCurated still works, because it takes nothing from an inventory.
     */
    private final Optional<Journal> journal;

    private final ArchiveHold hold;

    private final AuditLog audit;

    private final CrashPoints crash;

    private final Clock clock;

    private final Executor serverThread;

    /**
     * Suffix that keeps move ids distinct when two moves start within the same millisecond.
     */
    private final AtomicLong counter = new AtomicLong();

    /** Keys of plinths with a move in flight, one lock per cell. */
    private final Set<String> moving = ConcurrentHashMap.newKeySet();

    /**
     * Current season state; empty until bind, which leaves boards without firsts or awards and egg
     * plinths without a slayer.
     */
    private Supplier<Optional<SeasonState>> state = Optional::empty;

    /**
     * Null until bind; redraw and redrawFresh do nothing while it is null.
     */
    private @Nullable Reconciler reconciler;

    /** Bound after construction by {@link #bindVisits}; null until then. */
    private @Nullable Visits visits;

    /** Takes a player into a museum and back out of it. */
    public interface Visits {

        /**
         * Called only after visit has checked the player, the visit permission and that the
         * gallery has an entry.
         */
        void visit(PlayerId player, Gallery museum);

        /**
         * Called for any player source; whether the player is in a museum at all is left to the
         * implementation.
         */
        void leave(PlayerId player);
    }

    /**
     * Only stores its collaborators; bind and bindVisits finish the wiring afterwards.
     */
    public Museum(
            Platform platform,
            Supplier<ConfigSnapshot> config,
            HallService hall,
            MuseumFiles files,
            SerialWriter writer,
            Optional<Journal> journal,
            ArchiveHold hold,
            AuditLog audit,
            CrashPoints crash,
            Clock clock) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.files = files;
        this.writer = writer;
        this.journal = journal;
        this.hold = hold;
        this.audit = audit;
        this.crash = crash;
        this.clock = clock;
        // Runs each task through the platform's global scheduler, so the async continuations given
        // this executor run where players, menus and the world may be touched.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Replaces the season supplier and the reconciler; a later call wins, and nothing already
     * drawn is redrawn by the call itself.
     */
    public void bind(Supplier<Optional<SeasonState>> seasonState, Reconciler drawing) {
        state = seasonState;
        reconciler = drawing;
    }

    /**
     * visit and leave read this field once into a local, so the null check and the call see the
     * same binding.
     */
    public void bindVisits(Visits next) {
        visits = next;
    }

    /**
     * The bare museum node and museum <name> visit, list and leave need the visit permission, and
     * add, remove and story need the admin permission. The bare node sets no permission, which is
     * why visit checks it itself. add and story execute both with and without their greedy
     * trailing argument, so they read it as optional.
     */
    public CommandNode command() {
        return CommandNode.literal("museum")
                .executes(this::visit)
                .then(CommandNode.literal("list")
                        .permission("seasons.hof.visit")
                        .executes(this::list))
                .then(CommandNode.literal("leave")
                        .permission("seasons.hof.visit")
                        .executes(this::leave))
                .then(CommandNode.literal(ADD)
                        .permission("seasons.admin.hof")
                        .then(CommandNode.argument("anchor", ArgumentType.id())
                                .executes(this::add)
                                .then(CommandNode.argument("label", ArgumentType.greedy()).executes(this::add))))
                .then(CommandNode.literal(REMOVE)
                        .permission("seasons.admin.hof")
                        .then(CommandNode.argument("anchor", ArgumentType.id()).executes(this::remove)))
                .then(CommandNode.literal("story")
                        .permission("seasons.admin.hof")
                        .then(CommandNode.argument("anchor", ArgumentType.id())
                        .executes(this::story)
                        .then(CommandNode.argument("text", ArgumentType.greedy()).executes(this::story))))
                .then(CommandNode.argument("museum", ArgumentType.word())
                        .permission("seasons.hof.visit")
                        .executes(this::visit))
                .build();
    }

    /** The museum galleries, sorted by id. */
    private List<Gallery> museums() {
        // Sorting by id makes the museum chosen by a nameless visit and the order printed by list
        // stable between calls.
        return hall.galleries().stream()
                .filter(g -> g.kind() == Gallery.Kind.MUSEUM)
                .sorted(Comparator.comparing(Gallery::id))
                .toList();
    }

    /** Visits the named museum, or the only one; with several and none named, lists them. */
    void visit(CommandSource source, Arguments arguments) {
        // Local copy so the null check and the call below use the same Visits.
        Visits to = visits;
        if (source.player().isEmpty() || to == null) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        PlayerId player = source.player().get();
        if (!platform.permissions().has(player, "seasons.hof.visit")) {
            source.reply(messages().get("hof.no-permission"));
            return;
        }
        List<Gallery> museums = museums();
        Optional<String> id = arguments.optionalString("museum");
        if (museums.isEmpty()) {
            source.reply(messages().get("museum.none"));
            return;
        }
        // With several museums and no name, the command lists them instead of guessing; with
        // exactly one, the name may be left out. Example: museums east and west with no argument
        // prints the list, while east alone is visited directly.
        if (id.isEmpty() && museums.size() > 1) {
            list(source, arguments);
            return;
        }
        Optional<Gallery> found = id.isEmpty()
                ? Optional.of(museums.getFirst())
                : museums.stream().filter(g -> g.id().equals(id.get())).findFirst();
        if (found.isEmpty()) {
            source.reply(messages().get("museum.no-museum", "museum", id.orElse("")));
            return;
        }
        // A museum with no entry point cannot be visited, so it is refused here before Visits is
        // called.
        if (found.get().entry().isEmpty()) {
            source.reply(messages().get("museum.no-entry", "museum", found.get().id()));
            return;
        }
        to.visit(player, found.get());
    }

    /** Lists the museums with their plinth counts. */
    void list(CommandSource source, Arguments arguments) {
        List<Gallery> museums = museums();
        if (museums.isEmpty()) {
            source.reply(messages().get("museum.none"));
            return;
        }
        source.reply(messages().get("museum.list"));
        for (Gallery museum : museums) {
            // Only cells with a trophy anchor count as plinths, so board-only cells are left out;
            // a count of exactly 1 picks the singular message.
            long plinths = museum.cells().stream()
                    .filter(c -> c.anchor(AnchorType.TROPHY).isPresent())
                    .count();
            source.reply(messages().get(
                    plinths == 1 ? "museum.list-line-one" : "museum.list-line",
                    "museum", museum.id(),
                    "count", Long.toString(plinths)));
        }
    }

    void leave(CommandSource source, Arguments arguments) {
        Visits from = visits;
        if (source.player().isEmpty() || from == null) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        // Leaving is delegated entirely to Visits.leave with the source's player.
        from.leave(source.player().get());
    }

    /** Sets the story of a plinth, or removes it when no text is given. */
    void story(CommandSource source, Arguments arguments) {
        String name = arguments.string("anchor");
        Optional<HallService.CellRef> found = plinth(name);
        if (found.isEmpty()) {
            source.reply(messages().get("museum.unknown", "anchor", name));
            return;
        }
        String key = found.get().key();
        // Whitespace-only text strips to empty and is filtered out, so it removes the story
        // instead of storing an empty one.
        Optional<String> text = arguments.optionalString("text")
                .map(String::strip)
                .filter(s -> !s.isEmpty());
        // Length is measured after stripping: 800 characters pass, 801 are refused before anything
        // is written.
        if (text.filter(s -> s.length() > MAX_STORY).isPresent()) {
            source.reply(messages().get("museum.story-long", "length", Integer.toString(MAX_STORY)));
            return;
        }
        // The store write runs on the writer and the audit and reply run back on the server
        // thread; a failed write is logged and reported, and nothing is audited.
        writer.submit(() -> {
                    files.story(key, text);
                    return true;
                })
                .whenCompleteAsync(
                        (done, failure) -> {
                            if (failure != null) {
                                failed(source, "The story of " + key, failure);
                                return;
                            }
                            // A console source has no player and is audited as console; a removal
                            // is recorded with the text removed.
                            audit.record(
                                    source.player().map(this::name).orElse("console"),
                                    "museum story",
                                    key,
                                    "ok",
                                    text.orElse("removed"));
                            source.reply(messages()
                                    .get(text.isPresent() ? "museum.story-set" : "museum.story-removed", "anchor", key));
                        },
                        serverThread);
    }

    /** Longest story accepted, in characters. */
    static final int MAX_STORY = 800;

    /** Most characters on one book page of a story. */
    private static final int STORY_PAGE = 180;

    /** The centre slot of the view-only menu. */
    private static final int MIDDLE = 13;

    /** Slots in the view-only menu. */
    private static final int ROWS = 27;

    /**
     * Clicking a trophy or its plaque in a museum shows what the plinth holds
     * and denies the use.
     */
    public Optional<Decision> decide(Intent intent) {
        // Only block uses are judged; any other intent returns empty and is left to other
        // handlers.
        if (!(intent instanceof Intent.UseBlock use)) {
            return Optional.empty();
        }
        for (Gallery gallery : hall.galleries()) {
            // Only museum galleries that contain the clicked block are searched, and the first
            // matching cell ends the search.
            if (gallery.kind() != Gallery.Kind.MUSEUM || !gallery.contains(use.block())) {
                continue;
            }
            for (Cell cell : gallery.cells()) {
                // A trophy anchor counts as clicked on its own block or when the clicked block is
                // the one just below it, since the anchor is also compared with the position one
                // above the click.
                Optional<Anchor> clicked = cell.anchors().stream()
                        .filter(a ->
                                a.type() == AnchorType.TROPHY && (a.isAt(use.block()) || a.isAt(up(use.block()))))
                        .findFirst();
                // A plaque click counts only when the cell also has a trophy anchor, because the
                // view below always needs one.
                boolean plaque = cell.anchor(AnchorType.PLAQUE)
                                .filter(a -> a.isAt(use.block()))
                                .isPresent()
                        && cell.anchor(AnchorType.TROPHY).isPresent();
                if (clicked.isEmpty() && !plaque) {
                    continue;
                }
                // Both hands are denied but only the main hand opens a view, so one click shows
                // one view. A plaque click or a sneaking click opens the book card, any other
                // click the view-only menu.
                if (use.mainHand()) {
                    show(
                            use.player(),
                            new HallService.CellRef(gallery, cell),
                            clicked.or(() -> cell.anchor(AnchorType.TROPHY)).orElseThrow(),
                            plaque || use.sneaking());
                }
                // Denies the use with no message, so a click on a trophy or plaque never uses the
                // block.
                return Optional.of(new Decision.Deny(Optional.empty()));
            }
        }
        return Optional.empty();
    }

    /** What a plinth holds, read on the writer. */
    private record Held(
            Optional<MuseumFiles.Trophy> trophy, Optional<NeutralItem> item, Optional<String> story) {}

    /**
     * The block one above, keeping integer block coordinates and the dimension.
     */
    private static Position up(Position block) {
        return Position.of(block.dimension(), block.blockX(), block.blockY() + 1, block.blockZ());
    }

    /** Reads what the plinth holds and shows it as a card (book) or a view-only menu. */
    private void show(PlayerId viewer, HallService.CellRef ref, Anchor trophy, boolean card) {
        // The trophy record and item are stored per cell key, so every trophy anchor of a cell
        // reads the same key.
        String key = ref.key();
        // Only the first trophy anchor of a cell carries the curated item.
        boolean first =
                ref.cell().anchors(AnchorType.TROPHY).getFirst().equals(trophy);
        // All three reads run in one writer task. The story is read for any trophy anchor of the
        // cell, the trophy and item only for the first one.
        writer.submit(() -> new Held(
                        first ? files.trophy(key) : Optional.empty(),
                        first ? files.item(key) : Optional.empty(),
                        Optional.ofNullable(files.stories().get(key))))
                .whenCompleteAsync(
                        (held, failure) -> {
                            if (failure != null) {
                                LOG.error("Can't read what is on plinth {}", key, failure);
                                return;
                            }
                            // The viewer may have logged out while the read ran, and then nothing
                            // is shown.
                            if (platform.players().find(viewer).isPresent()) {
                                show(viewer, trophy, held, card);
                            }
                        },
                        serverThread);
    }

    private void show(PlayerId viewer, Anchor trophy, Held held, boolean card) {
        Optional<NeutralItem> item = held.item();
        List<Message> lines = new ArrayList<>();
        Message title;
        // A curated view needs both the item and its trophy record; any other combination is
        // treated as an egg plinth.
        if (item.isPresent() && held.trophy().isPresent()) {
            MuseumFiles.Trophy t = held.trophy().get();
            title = messages()
                    .get(
                            "museum.view",
                            "label",
                            t.label().orElseGet(() -> itemName(item.get())));
            lines.add(title);
            // The second line names the trophy's season and credit, taken from the stored record
            // rather than the current season.
            lines.add(messages()
                    .get(
                            "museum.card-from",
                            "season", Integer.toString(t.season()),
                            "credit", t.credit()));
        } else {
            // Only an egg anchor can name a slayer, so a plain anchor with nothing curated, or an
            // egg plinth whose dragon is not slain yet, gets the bare message and no view.
            Optional<SeasonFirst> slain =
                    trophy.egg().isPresent() ? slayer(trophy.egg().getAsInt()) : Optional.empty();
            if (slain.isEmpty()) {
                platform.players().sendMessage(viewer, messages().get("museum.bare"));
                return;
            }
            String season = Integer.toString(slain.get().season());
            title = messages()
                    .get("museum.egg-plaque", "season", season, "name", slain.get().name());
            lines.add(title);
            // The awards of the slayer's season follow the slayer line on the same first page.
            lines.addAll(awardLines(messages(), slain.get().season()));
        }
        // The card's first page holds the lines built above, and each page from paragraphs becomes
        // one more book page.
        if (card) {
            List<List<Message>> pages = new ArrayList<>();
            pages.add(lines);
            held.story().ifPresent(text -> paragraphs(text)
                    .forEach(part -> pages.add(List.of(messages().get("museum.card-story", "text", part)))));
            platform.players().openBook(viewer, title, messages().get("card.author"), pages);
            return;
        }
        // Twenty-seven empty slots with one filled; slot 13 has thirteen slots before it and
        // thirteen after it.
        List<Optional<NeutralItem>> slots = new ArrayList<>(Collections.nCopies(ROWS, Optional.empty()));
        // The stored item wins; without one, the egg named after the season's slayer; without a
        // slayer, the platform's plain egg item.
        slots.set(
                MIDDLE,
                Optional.of(item.orElseGet(() -> slain(trophy)
                        .map(this::egg)
                        .orElseGet(() -> platform.dragonFight().eggItem()))));
        platform.menus().openViewOnly(viewer, title, slots);
        // The story is only shown on the card, so point at it.
        if (held.story().isPresent()) {
            platform.players().actionBar(viewer, messages().get("museum.has-story"));
        }
    }

    /** The item id without its namespace, underscores as spaces, capitalised. */
    private static String itemName(NeutralItem item) {
        // Example: ns:golden_cup gives Golden cup. An id with no colon is kept whole, since
        // indexOf returns -1 and the substring starts at 0, and an id ending in a colon falls back
        // to the full id.
        String id = itemId(item);
        String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        return path.isEmpty() ? id : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /** Splits a story on whole words into pages of at most {@link #STORY_PAGE} characters. */
    static List<String> paragraphs(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (String word : Words.of(text)) {
            // Example: a page of 175 characters and a 5-letter word give 175 + 1 + 5 = 181, which
            // is over 180, so the page is closed and the word starts the next one. At 174 the sum
            // is exactly 180 and the word stays. A single word over 180 characters still gets a
            // page of its own, longer than the limit.
            if (!part.isEmpty() && part.length() + 1 + word.length() > STORY_PAGE) {
                parts.add(part.toString());
                part.setLength(0);
            }
            if (!part.isEmpty()) {
                part.append(' ');
            }
            part.append(word);
        }
        // Keeps the last page; when Words.of yields no words the list is empty and a card has only
        // its first page.
        if (!part.isEmpty()) {
            parts.add(part.toString());
        }
        return parts;
    }

    /** Redraws the boards of the given season. */
    public void redrawBoards(int season) {
        // Only cells whose board names exactly this season are redrawn; boards of other seasons
        // and egg plinths are left alone.
        for (Gallery gallery : museums()) {
            for (Cell cell : gallery.cells()) {
                if (cell.board().equals(OptionalInt.of(season))) {
                    redrawFresh(new HallService.CellRef(gallery, cell));
                }
            }
        }
    }

    /**
     * Uses Reconciler.redraw, whereas redraw uses reconcile; both are skipped before bind.
     */
    private void redrawFresh(HallService.CellRef ref) {
        if (reconciler != null) {
            reconciler.redraw(ref);
        }
    }

    /**
     * Title, then one line per first of the season, then the award lines; the placeholder line is
     * added only when there are neither firsts nor awards.
     */
    private Message boardText(int season) {
        Messages messages = messages();
        List<Message> lines = new ArrayList<>();
        lines.add(messages.get("museum.board-title", "season", Integer.toString(season)));
        // No bound state gives no firsts, so the board shows only its title and awards.
        List<SeasonFirst> firsts =
                state.get().map(s -> s.firsts(season)).orElse(List.of());
        for (SeasonFirst first : firsts) {
            lines.add(messages.get(
                    "museum.board-first",
                    "what", Messages.plain(FirstsTracker.what(messages, first)),
                    "name", first.name()));
        }
        List<Message> awards = awardLines(messages, season);
        lines.addAll(awards);
        if (firsts.isEmpty() && awards.isEmpty()) {
            lines.add(messages.get("museum.board-empty"));
        }
        return Message.lines(lines);
    }

    /** Keys of non-egg plinths that hold no item and have no move in flight, sorted. */
    public CompletableFuture<List<String>> freePlinths() {
        // The cells are gathered on the calling thread; only the per-key item reads go to the
        // writer.
        List<HallService.CellRef> candidates = new ArrayList<>();
        for (Gallery gallery : hall.galleries()) {
            if (gallery.kind() != Gallery.Kind.MUSEUM) {
                continue;
            }
            for (Cell cell : gallery.cells()) {
                List<Anchor> trophies = cell.anchors(AnchorType.TROPHY);
                // Only the first trophy anchor decides: a cell whose first trophy anchor is an egg
                // plinth is never offered, whatever its later anchors are.
                if (!trophies.isEmpty()
                        && trophies.getFirst().egg().isEmpty()) {
                    candidates.add(new HallService.CellRef(gallery, cell));
                }
            }
        }
        // Keys that gained a move or an open journal operation while the reads ran are dropped
        // afterwards on the server thread, and the rest are sorted so the result is stable.
        return writer.submit(() -> {
                    List<String> free = new ArrayList<>();
                    for (HallService.CellRef ref : candidates) {
                        if (files.item(ref.key()).isEmpty()) {
                            free.add(ref.key());
                        }
                    }
                    return free;
                })
                .thenApplyAsync(
                        free -> free.stream()
                                .filter(key -> !moving.contains(key) && !unsettled(key))
                                .sorted()
                                .toList(),
                        serverThread);
    }

    /**
     * Puts an item on a plinth without taking it from anyone. Completes with
     * false when the plinth is unknown, busy or already holds an item.
     */
    public CompletableFuture<Boolean> placeCurated(
            String anchor, NeutralItem item, int season, String credit, String id) {
        // The moving set works as the lock: add fails when another move holds the key, so two
        // calls for one plinth cannot both proceed. Nothing is journalled, because no inventory
        // changes.
        Optional<HallService.CellRef> found = plinth(anchor);
        if (found.isEmpty() || unsettled(anchor) || !moving.add(anchor)) {
            return CompletableFuture.completedFuture(false);
        }
        HallService.CellRef ref = found.get();
        // The record has no label, the current instant and the caller's id, which holds later
        // compares against.
        MuseumFiles.Trophy trophy = new MuseumFiles.Trophy(
                ref.key(), Optional.empty(), season, credit, clock.instant(), id);
        return writer.submit(() -> {
                    // The occupancy check runs in the same writer task as the put, so a plinth
                    // that was filled after freePlinths listed it still makes this false.
                    if (files.item(ref.key()).isPresent()) {
                        return false;
                    }
                    files.put(trophy, item);
                    return true;
                })
                .whenCompleteAsync(
                        (placed, failure) -> {
                            // Released whatever the outcome, even on a failed write. The returned
                            // stage completes only after this runs, so a caller that retries finds
                            // the key free, while a failure still completes it exceptionally.
                            moving.remove(anchor);
                            if (Boolean.TRUE.equals(placed)) {
                                redraw(ref);
                            }
                        },
                        serverThread);
    }

    /** Whether the plinth holds an item under a trophy with the given id. */
    public boolean holds(String anchor, String id) throws IOException {
        // Reads the files directly on the calling thread. It is true only when the trophy id
        // matches and an item is present; a missing trophy gives false.
        return files.trophy(anchor).map(t -> t.id().equals(id)).orElse(false)
                && files.item(anchor).isPresent();
    }

    /** Whether any museum has an egg plinth for the season. */
    public static boolean hasEggPlinth(Collection<Gallery> galleries, int season) {
        // Any trophy anchor in any cell counts, not only the first one of a cell.
        return galleries.stream()
                .filter(g -> g.kind() == Gallery.Kind.MUSEUM)
                .flatMap(g -> g.cells().stream())
                .flatMap(c -> c.anchors(AnchorType.TROPHY).stream())
                .anyMatch(a -> a.egg().equals(OptionalInt.of(season)));
    }

    /** Redraws the season's egg plinths and boards. */
    public void seasonEnded(int season) {
        // Egg plinths are redrawn first, then the season's boards.
        dragonSlain(season);
        redrawBoards(season);
    }

    /** Redraws the cells holding an egg plinth for the season. */
    public void dragonSlain(int season) {
        // Every museum cell with an egg anchor for this season is redrawn, whichever anchor of the
        // cell it is.
        for (Gallery gallery : hall.galleries()) {
            if (gallery.kind() != Gallery.Kind.MUSEUM) {
                continue;
            }
            for (Cell cell : gallery.cells()) {
                if (cell.anchors(AnchorType.TROPHY).stream()
                        .anyMatch(a -> a.egg().equals(OptionalInt.of(season)))) {
                    redrawFresh(new HallService.CellRef(gallery, cell));
                }
            }
        }
    }

    /** A dragon egg named for the season and its slayer. */
    private NeutralItem egg(SeasonFirst slain) {
        // Name and lore come from the current messages, filled with the season number and the
        // slayer's name.
        Messages messages = messages();
        String number = Integer.toString(slain.season());
        return platform.dragonFight()
                .eggItem(
                        messages.get("dragon.egg-name", "season", number),
                        messages.get("dragon.egg-lore", "season", number, "name", slain.name()));
    }

    // ===== curation =========================================================

    /** Puts the item in the op's hand on a plinth. */
    void add(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        if (source.player().isEmpty()) {
            source.reply(messages.get("museum.player-only"));
            return;
        }
        PlayerId op = source.player().get();

        String name = arguments.string("anchor");
        Optional<HallService.CellRef> found = plinth(name);
        if (found.isEmpty()) {
            source.reply(messages.get("museum.unknown", "anchor", name));
            return;
        }
        // Moves need the journal to be recoverable.
        if (journal.isEmpty()) {
            source.reply(messages.get("museum.unavailable"));
            return;
        }
        HallService.CellRef ref = found.get();
        String key = ref.key();

        // The held item is read from a snapshot. A held slot beyond the storage list, such as an
        // index the snapshot does not cover, gives no item.
        InventorySnapshot inventory = platform.inventories().snapshot(op);
        int slot = platform.players().heldSlot(op);
        Optional<NeutralItem> held =
                slot < inventory.storage().size() ? inventory.storage().get(slot) : Optional.empty();
        if (held.isEmpty()) {
            source.reply(messages.get("museum.no-item"));
            return;
        }
        if (platform.inventories().isArchived(held.get())) {
            source.reply(messages.get("museum.archived"));
            return;
        }
        NeutralItem item = held.get();

        // The label may carry "--season N" and "--credit NAME"; the remaining words form the label.
        List<String> words = new ArrayList<>(Arrays.asList(
                arguments.optionalString("label").orElse("").strip().split("\\s+")));
        // Splitting an empty label yields one empty word, which is dropped here so no flags and no
        // label remain.
        words.removeIf(String::isEmpty);
        OptionalInt season = OptionalInt.empty();
        Optional<String> credit = Optional.empty();
        // Only the first --season is read. Example: Golden Cup --season 3 --credit Builders gives
        // season 3 and credit Builders and leaves the label Golden Cup. A missing number, a
        // non-number or a value below 1 replies with the usage.
        int seasonAt = words.indexOf("--season");
        if (seasonAt >= 0) {
            try {
                int number = Integer.parseInt(words.get(seasonAt + 1));
                if (number < 1) {
                    throw new NumberFormatException();
                }
                season = OptionalInt.of(number);
                // The value is removed before the flag, because removing the flag first would
                // shift the value down to the flag's index.
                words.remove(seasonAt + 1);
                words.remove(seasonAt);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                source.reply(messages.get("museum.add-usage"));
                return;
            }
        }
        int creditAt = words.indexOf("--credit");
        if (creditAt >= 0) {
            // A --credit given as the last word has no value, so it gets the usage.
            if (creditAt + 1 >= words.size()) {
                source.reply(messages.get("museum.add-usage"));
                return;
            }
            credit = Optional.of(words.get(creditAt + 1));
            words.remove(creditAt + 1);
            words.remove(creditAt);
        }
        // Input made only of flags leaves no words, and the trophy then has no label and displays
        // under the item name.
        Optional<String> label = words.isEmpty() ? Optional.empty() : Optional.of(String.join(" ", words));
        // Effectively final copies for the lambdas below.
        OptionalInt trophySeason = season;
        Optional<String> trophyCredit = credit;

        // Occupancy is read on the writer, and the reply or move continues on the server thread.
        writer.submit(() -> files.item(key))
                .thenComposeAsync(
                        there -> {
                            if (there.isPresent()) {
                                source.reply(messages().get("museum.occupied", "anchor", key, "item", itemId(there.get())));
                                return CompletableFuture.completedFuture(null);
                            }
                            return putIn(source, op, ref, slot, item, label, trophySeason, trophyCredit);
                        },
                        serverThread)
                .exceptionally(failure -> failed(source, "Adding to " + key, failure));
    }

    /**
     * Journals the move, stores the item, then takes it from the op's slot.
     * If the slot no longer holds the item, the stored copy is deleted.
     */
    private CompletableFuture<Void> putIn(
            CommandSource source,
            PlayerId op,
            HallService.CellRef ref,
            int slot,
            NeutralItem item,
            Optional<String> label,
            OptionalInt trophySeason,
            Optional<String> credit) {
        String key = ref.key();
        // claim sends its own reply when it fails, so this returns quietly.
        if (!claim(source, key)) {
            return CompletableFuture.completedFuture(null);
        }
        // If the op is already held, the plinth claim is undone before replying busy, so the key
        // is not left locked.
        if (!hold.hold(op)) {
            moving.remove(key);
            source.reply(messages().get("museum.busy"));
            return CompletableFuture.completedFuture(null);
        }
        String name = name(op);
        int season = state.get().map(SeasonState::season).orElse(0);
        // Player data is saved first so the hash taken next matches the stored inventory; recovery
        // compares the inventory against this hash.
        platform.players().saveData(op);
        String before = ArchiveHash.of(platform.inventories().snapshot(op), false);
        // The move id is the clock's milliseconds, a dash and the counter, such as 5000-3; it ties
        // the journal entries to the trophy record.
        String id = clock.millis() + "-" + counter.incrementAndGet();
        MuseumFiles.Trophy trophy = new MuseumFiles.Trophy(
                key, label, trophySeason.orElse(season), credit.orElse(name), clock.instant(), id);

        // The journal entry comes first, then the store, then the inventory. A crash after storing
        // but before taking leaves the item in both places with an open entry, which recovery
        // resolves by deleting the store copy, so the item is never in neither place.
        return journal.orElseThrow()
                .append(JournalKind.MUSEUM_STARTED, op, season, payload(id, ADD, key, before))
                .thenCompose(entry -> writer.submit(() -> {
                    files.put(trophy, item);
                    return true;
                }))
                // The item leaves the slot only after it is stored.
                .thenApplyAsync(stored -> take(op, slot, item), serverThread)
                .thenCompose(taken -> {
                    // When the op left or the slot no longer holds the item, the stored copy is
                    // deleted so the item is not duplicated.
                    boolean completed = taken;
                    return (completed ? CompletableFuture.completedFuture(true) : writer.submit(() -> {
                                files.delete(key);
                                return false;
                            }))
                            .thenCompose(kept -> done(op, season, id).thenApply(d -> kept));
                })
                .whenCompleteAsync(
                        (kept, failure) -> {
                            // Locks are released on success and on failure. A failure skips the
                            // MUSEUM_DONE entry, so the operation stays open and unsettled keeps
                            // the plinth refused until recovery settles it.
                            hold.release(op);
                            moving.remove(key);
                            if (failure != null) {
                                failed(source, "Adding to " + key, failure);
                                return;
                            }
                            // kept is false when the slot changed after the command, in which case
                            // nothing moved and the store copy is already gone.
                            if (kept) {
                                audit.record(name, "museum " + ADD, key, "ok", label.orElse("") + ": " + itemId(item));
                                source.reply(messages().get("museum.added", "item", itemId(item), "anchor", key));
                            } else {
                                source.reply(messages().get("museum.changed"));
                            }
                            // Redrawn in both cases, so the plinth shows whatever the store now
                            // holds.
                            redraw(ref);
                        },
                        serverThread)
                .thenApply(kept -> null);
    }

    /** Clears the slot if the online op still holds the item there; true if it did. */
    private boolean take(PlayerId op, int slot, NeutralItem item) {
        // The stored point is reported before any inventory check, the taken point only after the
        // cleared slot has been saved.
        crash.reached(CrashPoint.MUSEUM_STORED, op);
        if (platform.players().find(op).isEmpty()) {
            return false;
        }
        InventorySnapshot now = platform.inventories().snapshot(op);
        // The whole item is compared with the one read at command time, so a changed stack size or
        // changed data counts as a different item.
        if (slot >= now.storage().size()
                || !now.storage().get(slot).equals(Optional.of(item))) {
            return false;
        }
        List<Optional<NeutralItem>> storage = new ArrayList<>(now.storage());
        storage.set(slot, Optional.empty());
        // Restores the full snapshot with only that slot cleared; armour, off-hand and ender chest
        // go back exactly as read.
        platform.inventories().restore(op, new InventorySnapshot(storage, now.armour(), now.offHand(), now.enderChest()));
        // Saved at once so a crash after this point finds the inventory already changed.
        platform.players().saveData(op);
        crash.reached(CrashPoint.MUSEUM_TAKEN, op);
        return true;
    }

    /** Gives the item on a plinth to the op. */
    void remove(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        if (source.player().isEmpty()) {
            source.reply(messages.get("museum.player-only"));
            return;
        }
        PlayerId op = source.player().get();

        String name = arguments.string("anchor");
        Optional<HallService.CellRef> found = plinth(name);
        if (found.isEmpty()) {
            source.reply(messages.get("museum.unknown", "anchor", name));
            return;
        }
        // Moves need the journal to be recoverable.
        if (journal.isEmpty()) {
            source.reply(messages.get("museum.unavailable"));
            return;
        }
        HallService.CellRef ref = found.get();
        String key = ref.key();

        // Emptiness is read on the writer, then the move continues on the server thread.
        writer.submit(() -> files.item(key))
                .thenComposeAsync(
                        there -> {
                            if (there.isEmpty()) {
                                source.reply(messages().get("museum.empty", "anchor", key));
                                return CompletableFuture.completedFuture(null);
                            }
                            return takeOut(source, op, ref);
                        },
                        serverThread)
                .exceptionally(failure -> failed(source, "Removing from " + key, failure));
    }

    /**
     * Journals the move, takes the item out of the store and gives it to the
     * op; if it can't be given, it is put back on the plinth.
     */
    private CompletableFuture<Void> takeOut(CommandSource source, PlayerId op, HallService.CellRef ref) {
        String key = ref.key();
        if (!claim(source, key)) {
            return CompletableFuture.completedFuture(null);
        }
        if (!hold.hold(op)) {
            moving.remove(key);
            source.reply(messages().get("museum.busy"));
            return CompletableFuture.completedFuture(null);
        }
        String name = name(op);
        int season = state.get().map(SeasonState::season).orElse(0);
        platform.players().saveData(op);
        String before = ArchiveHash.of(platform.inventories().snapshot(op), false);
        String id = clock.millis() + "-" + counter.incrementAndGet();

        // The steps are the journal entry, the take-out of the store under the move id, the give
        // on the server thread, then forget or put back on the writer and the done entry. Between
        // take-out and forget, the marker lets recovery return the item to its plinth if the
        // inventory is unchanged.
        return journal.orElseThrow()
                .append(JournalKind.MUSEUM_STARTED, op, season, payload(id, REMOVE, key, before))
                .thenCompose(entry -> writer.submit(() -> files.takeOut(key, id)))
                .thenComposeAsync(
                        taken -> {
                            // Not given when nothing came out of the store, when the op went
                            // offline, or when give returns false.
                            boolean given =
                                    taken.isPresent() && platform.players().find(op).isPresent()
                                            && platform
                                                    .inventories()
                                                    .give(op, taken.get());
                            // Saved before the marker is forgotten, so a crash in between finds a
                            // changed inventory and leaves the item with the op.
                            if (given) {
                                platform.players().saveData(op);
                            }
                            return writer.submit(() -> {
                                        if (given) {
                                            files.forget(id);
                                        } else {
                                            files.putBack(id);
                                        }
                                        return new Removal(given, taken);
                                    })
                                    .thenCompose(
                                            removal -> done(op, season, id).thenApply(d -> removal));
                        },
                        serverThread)
                .whenCompleteAsync(
                        (removal, failure) -> {
                            hold.release(op);
                            moving.remove(key);
                            if (failure != null) {
                                failed(source, "Removing from " + key, failure);
                                return;
                            }
                            // Shown as ? when nothing came out of the store.
                            String what =
                                    removal.item().map(Museum::itemId).orElse("?");
                            if (removal.given()) {
                                audit.record(name, "museum " + REMOVE, key, "ok", what);
                                source.reply(messages().get("museum.removed", "item", what, "anchor", key));
                            } else {
                                // A refusal is audited separately, and the item is already back on
                                // the plinth by now.
                                audit.record(name, "museum " + REMOVE, key, "refused", "no room for " + what);
                                source.reply(messages().get("museum.full", "item", what, "anchor", key));
                            }
                            redraw(ref);
                        },
                        serverThread)
                .thenApply(removal -> null);
    }

    /** Locks the plinth for a move, unless it is busy or has an unsettled move in the journal. */
    private boolean claim(CommandSource source, String key) {
        // Refuses when the journal has an open move on the key or the moving set already holds it.
        // On success the caller owns the key and must remove it from moving in every outcome.
        if (unsettled(key) || !moving.add(key)) {
            source.reply(messages().get("museum.unsettled", "anchor", key));
            return false;
        }
        return true;
    }

    /** Whether an open museum operation in the journal names this plinth. */
    private boolean unsettled(String key) {
        // Scans the open journal operations on each call. The payload is split with a limit of 4,
        // so its third part is the plinth key and only the final hash may contain a slash.
        return journal.isPresent()
                && JournalRecovery.openOperations(journal.get().entries()).stream()
                        .filter(o -> o.operation() == Operation.MUSEUM)
                        .map(o -> o.steps().getFirst().payloadHash().split("/", 4))
                        .anyMatch(p -> p.length == 4 && p[2].equals(key));
    }

    /**
     * Outcome of a removal: whether the op received the item, and the item taken out of the store,
     * if any.
     */
    private record Removal(boolean given, Optional<NeutralItem> item) {}

    /**
     * Closes the move named by id; the payload of its first journal step begins with the same id.
     */
    private CompletableFuture<Void> done(PlayerId op, int season, String id) {
        return journal.orElseThrow()
                .append(JournalKind.MUSEUM_DONE, op, season, id)
                .thenApply(entry -> null);
    }

    /**
     * Handler for museum operations left open in the journal.
     */
    public RecoveryHandler recovery() {
        return this::recover;
    }

    /**
     * Settles a museum move left open in the journal. If the op's inventory is
     * unchanged since the move began, the item never moved, so the store is
     * rolled back; otherwise the move is taken as done.
     */
    private CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        if (operation.player().isEmpty()) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed("the journal names no player"));
        }
        PlayerId op = operation.player().get();
        // Recovery waits for the op to come online, since the decision needs their current
        // inventory.
        if (platform.players().find(op).isEmpty()) {
            return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
        }
        // Only the first step's payload is read: the move id, the kind, the plinth key and the
        // inventory hash taken when the move began.
        String[] p = operation.steps().getFirst().payloadHash().split("/", 4);
        if (p.length < 4) {
            return CompletableFuture.completedFuture(RecoveryOutcome.failed("a museum entry with a damaged payload"));
        }
        String id = p[0];
        String kind = p[1];
        String key = p[2];
        String before = p[3];
        // Any change to the inventory since the move began, not only the moved item, counts as
        // moved.
        boolean unmoved = ArchiveHash.of(platform.inventories().snapshot(op), false).equals(before);

        return writer.submit(() -> {
                    // For an add: if the plinth still holds this move's trophy and the inventory
                    // is unchanged, the item was never taken, so the store copy is deleted. Any
                    // other state is settled as it stands.
                    if (kind.equals(ADD)) {
                        Optional<MuseumFiles.Trophy> trophy = files.trophy(key);
                        if (trophy.isPresent() && trophy.get().id().equals(id) && unmoved) {
                            files.delete(key);
                            return "the item stayed with the op, so it is out of the store";
                        }
                        return "settled";
                    }
                    // For a removal: a marker under the id means the item left the store but the
                    // marker was not cleared. With an unchanged inventory it was not given and
                    // goes back; otherwise the op has it and the marker is dropped.
                    if (files.takenOut(id)) {
                        if (unmoved) {
                            files.putBack(id);
                            return "the item wasn't given, so it is back on its plinth";
                        }
                        files.forget(id);
                    }
                    return "settled";
                })
                .thenCompose(what -> {
                    LOG.info("Recovered a museum {} at {}: {}", kind, key, what);
                    audit.record("Seasons", "museum " + kind, key, "recovered", what);
                    // Closes the operation under the season it was journalled in, so it is no
                    // longer open and the plinth is freed for claim.
                    return done(op, operation.season(), id);
                })
                .thenApplyAsync(
                        done -> {
                            // The key may no longer resolve to a cell, and then nothing is
                            // redrawn.
                            HallService.Resolved resolved = hall.resolve(key);
                            if (resolved instanceof HallService.Resolved.Found found) {
                                redraw(found.ref());
                            }
                            return RecoveryOutcome.finished();
                        },
                        serverThread);
    }

    // ===== reconcile ========================================================

    /** What a cell should display. */
    CompletableFuture<List<HallRenderer.Planned>> plan(HallService.CellRef ref) {
        // A board cell shows its season's firsts and awards on the plaque.
        if (ref.cell().board().isPresent()
                && ref.cell().anchor(AnchorType.PLAQUE).isPresent()) {
            // The board text is placed 0.1 above the plaque anchor and built at once, since boards
            // read no files.
            Anchor plaque = ref.cell().anchor(AnchorType.PLAQUE).get();
            return CompletableFuture.completedFuture(List.of(new HallRenderer.Planned.Text(
                    above(plaque.at(), 0.1),
                    boardText(ref.cell().board().getAsInt()),
                    new DisplayTag(ref.gallery().id(), ref.cell().id(), 0, "plaque")
                            .toString(),
                    ref.gallery().plaqueScale(plaque))));
        }
        // Cells without trophy anchors show nothing.
        if (ref.cell().anchors(AnchorType.TROPHY).isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        String key = ref.key();
        // Trophy and item are read in one writer task, and the plan is built on the server thread.
        return writer.submit(() -> new Stored(files.trophy(key), files.item(key)))
                .thenApplyAsync(stored -> plan(ref, stored), serverThread);
    }

    private record Stored(Optional<MuseumFiles.Trophy> trophy, Optional<NeutralItem> item) {}

    private List<HallRenderer.Planned> plan(HallService.CellRef ref, Stored stored) {
        Messages messages = messages();
        List<Anchor> trophies = ref.cell().anchors(AnchorType.TROPHY);
        // A curated item takes the first trophy anchor.
        boolean byHand = stored.item().isPresent() && stored.trophy().isPresent();
        List<HallRenderer.Planned> planned = new ArrayList<>();
        for (int i = 0; i < trophies.size(); i++) {
            Anchor trophy = trophies.get(i);
            // A curated item on the first anchor replaces an egg there; later anchors can show
            // only eggs.
            if (i == 0 && byHand) {
                MuseumFiles.Trophy t = stored.trophy().get();
                String season = Integer.toString(t.season());
                // Picks the labelled or the unlabelled plaque message depending on whether the
                // trophy record has a label.
                Message plaque = t.label().isPresent()
                        ? messages.get(
                                "museum.plaque",
                                "label", t.label().get(),
                                "season", season,
                                "credit", t.credit())
                        : messages.get(
                                "museum.plaque-unlabelled",
                                "season", season,
                                "credit", t.credit());
                show(ref, trophy, true, stored.item().get(), plaque, planned);
            } else if (trophy.egg().isPresent()) {
                int season = trophy.egg().getAsInt();
                Optional<SeasonFirst> slain = slayer(season);
                List<Message> awards = awardLines(messages, season);
                // The head names the slayer when the dragon is slain, otherwise only the season.
                Message head = slain.map(s -> messages.get(
                                "museum.egg-plaque",
                                "season", Integer.toString(s.season()),
                                "name", s.name()))
                        .orElseGet(() -> messages.get("museum.season-plaque", "season", Integer.toString(season)));
                List<Message> lines = new ArrayList<>(List.of(head));
                lines.addAll(awards);
                // A lone head stays one message; with awards the lines are joined into a single
                // plaque.
                Message plaque = lines.size() == 1 ? head : Message.lines(lines);

                // The egg is shown only once its dragon is slain; an anchor with neither a slayer
                // nor awards plans nothing.
                if (slain.isPresent()) {
                    show(ref, trophy, i == 0, egg(slain.get()), plaque, planned);
                } else if (!awards.isEmpty()) {
                    // No dragon slain yet: the awards still get a plaque, without an egg.
                    plaque(ref, trophy, i == 0, plaque, planned);
                }
            }
        }
        return planned;
    }

    /** Plans the item above a trophy anchor and its plaque. */
    private static void show(
            HallService.CellRef ref,
            Anchor trophy,
            boolean first,
            NeutralItem item,
            Message plaque,
            List<HallRenderer.Planned> planned) {
        String gallery = ref.gallery().id();
        String cell = ref.cell().id();
        // The item is centred on the anchor block and raised half a block.
        planned.add(new HallRenderer.Planned.Item(
                above(trophy.at(), TROPHY_HEIGHT),
                item,
                new DisplayTag(gallery, cell, 0, "trophy").toString()));
        plaque(ref, trophy, first, plaque, planned);
    }

    /** Plans a plaque: on the cell's plaque anchor for the first trophy, else above the trophy. */
    private static void plaque(
            HallService.CellRef ref,
            Anchor trophy,
            boolean first,
            Message plaque,
            List<HallRenderer.Planned> planned) {
        String gallery = ref.gallery().id();
        String cell = ref.cell().id();
        // Only the first trophy anchor uses the cell's plaque anchor. Otherwise, or when the cell
        // has none, the plaque floats 1.3 above its trophy, 0.8 above the item.
        Optional<Anchor> plaqueAnchor = first ? ref.cell().anchor(AnchorType.PLAQUE) : Optional.empty();
        Position at = plaqueAnchor
                .map(p -> above(p.at(), PLAQUE_HEIGHT))
                .orElseGet(() -> above(trophy.at(), PLAQUE_OVER_TROPHY));
        planned.add(new HallRenderer.Planned.Text(at, plaque, new DisplayTag(gallery, cell, 0, "plaque").toString()));
    }

    /** One line per award given in the season, empty when there are none. */
    private List<Message> awardLines(Messages messages, int season) {
        // Empty when no state is bound or the season has no awards record; each line names an
        // award and its winners.
        return state.get().flatMap(s -> s.awards(season)).map(SeasonAwards::given).orElse(List.of()).stream()
                .map(award -> messages.get(
                        "museum.award-line",
                        "award", Awards.name(messages, award.id()),
                        "winners", Awards.names(
                                messages,
                                award.winners().stream()
                                        .map(SeasonAwards.Winner::name)
                                        .toList())))
                .toList();
    }

    /** The dragon first of an egg plinth's season, if any. */
    private Optional<SeasonFirst> slain(Anchor trophy) {
        // A plain trophy anchor never has a slayer.
        return trophy.egg().isPresent() ? slayer(trophy.egg().getAsInt()) : Optional.empty();
    }

    private Optional<SeasonFirst> slayer(int season) {
        Optional<SeasonState> current = state.get();
        if (current.isEmpty()) {
            return Optional.empty();
        }
        SeasonState s = current.get();
        // A season after the current one has no slayer; for the current and past seasons the
        // state's firsts are searched for the key dragon.
        if (season > s.season()) {
            return Optional.empty();
        }
        return s.firsts(season).stream()
                .filter(f -> f.key().equals("dragon"))
                .findFirst();
    }

    /**
     * A name resolves to a plinth only when the cell is in a museum gallery and has a trophy
     * anchor; any other result gives empty.
     */
    private Optional<HallService.CellRef> plinth(String name) {
        if (hall.resolve(name) instanceof HallService.Resolved.Found found
                && found.ref().gallery().kind() == Gallery.Kind.MUSEUM
                && found.ref().cell().anchor(AnchorType.TROPHY).isPresent()) {
            return Optional.of(found.ref());
        }
        return Optional.empty();
    }

    /**
     * Uses Reconciler.reconcile and is skipped before bind.
     */
    private void redraw(HallService.CellRef ref) {
        if (reconciler != null) {
            reconciler.reconcile(ref);
        }
    }

    /**
     * Returns Void so it fits exceptionally; a failure with no message is reported with the text
     * null from String.valueOf.
     */
    private @Nullable Void failed(CommandSource source, String what, Throwable failure) {
        LOG.error("{} failed", what, failure);
        source.reply(messages().get("museum.failed", "error", String.valueOf(failure.getMessage())));
        return null;
    }

    /**
     * The player's online name, otherwise the id's string form.
     */
    private String name(PlayerId player) {
        return platform.players().find(player).map(PlayerRef::name).orElse(player.toString());
    }

    /**
     * Four slash-joined fields that unsettled and recover split back apart.
     */
    private static String payload(String id, String kind, String key, String before) {
        return id + "/" + kind + "/" + key + "/" + before;
    }

    /**
     * Example: block 10, 64, -3 with TROPHY_HEIGHT gives 10.5, 64.5, -2.5, the centre of the block
     * raised half a block.
     */
    private static Position above(Position block, double height) {
        return Position.of(block.dimension(), block.blockX() + 0.5, block.blockY() + height, block.blockZ() + 0.5);
    }

    /** The item's id from its NBT, or "?" when it can't be read. */
    static String itemId(NeutralItem item) {
        // Unreadable NBT or an id that is not a string both give ?.
        try {
            return Nbt.read(item.nbt()).get("id") instanceof String id ? id : "?";
        } catch (IOException e) {
            return "?";
        }
    }

    /**
     * Read from the current config on each call, so reloaded messages apply at once.
     */
    private Messages messages() {
        return config.get().messages();
    }
}
