/*
 * Turns hall link and point commands into edits of the hall layout. Each handler reads
 * hall.layout(), checks its words, builds a changed layout through the layout's with… methods, and
 * passes it to save. save hands the result of hall.saveHall to edits.saved and defers the extra
 * replies and the audit entry to that call. Editing handlers first call left, so nothing changes
 * while hall.hallLeftOut() holds. Shared parsers (flags, trigger, destination, spot, pointAt) turn
 * words into triggers, destinations and positions; each replies itself and returns empty on
 * failure, so callers only return. The wand reaches this class through make and edit, and edit
 * defers to an editor given by bindEditor when one is set.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Commands that create, wire, send, remove and list hall links and points; also the wand's link actions.
 */
public final class LinkCommands implements Wand.LinkActions {

    /** Reach in blocks for {@code looked} targets. */
    private static final int REACH = 6;
    /** Radius for {@code list near}. */
    private static final int NEAR = 32;
    /**
     * Dimension id used whenever the command source has no player position, as for the console, so
     * typed coordinates from there are read in this dimension.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /** First words that name a destination kind. */
    private static final Set<String> DESTINATIONS =
            Set.of("hall", "return", "season", "point", "link", "gallery", "museum");

    /**
     * Collaborators held for the object's whole life. config is read again through config.get() on
     * every use, so messages, style tags and link settings are whatever it returns at that moment.
     */
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;
    private final Wand wand;
    private final LinkService links;
    private final HallVisits visits;
    /**
     * Null until bindEditor is called. While it is null, edit falls back to sending the link's
     * details in chat.
     */
    private @Nullable BiConsumer<PlayerId, HallLayout.Link> editor;

    public LinkCommands(Platform platform, ConfigHolder config, HallService hall, CellEdits edits,
            Wand wand, LinkService links, HallVisits visits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
        this.wand = wand;
        this.links = links;
        this.visits = visits;
    }

    /**
     * Builds the whole /hof command tree. Every branch under link and point requires
     * seasons.admin.links, except link go, which any source may run and which checks reach itself.
     * trigger add and the bare from both route to the same handler. landing, item, point add/move
     * and point remove register a short and a longer form on one handler, which then reads the
     * optional argument through optionalString.
     */
    public CommandNode root() {
        var admin = "seasons.admin.links";
        return CommandNode.literal("hof")
                .then(CommandNode.literal("link")
                .then(CommandNode.literal("from").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("source", ArgumentType.greedy()).executes(this::from))))
                .then(CommandNode.literal("trigger").permission(admin)
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("source", ArgumentType.greedy()).executes(this::from))))
                        .then(CommandNode.literal("kind")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::triggerKind))))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("which", ArgumentType.greedy()).executes(this::triggerRemove))))
                        .then(CommandNode.literal("list")
                                .then(CommandNode.argument("link", ArgumentType.word()).executes(this::triggerList))))
                .then(CommandNode.literal("landing").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word()).executes(this::landing)
                                .then(CommandNode.argument("at", ArgumentType.greedy()).executes(this::landing))))
                .then(CommandNode.literal("pair").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("other", ArgumentType.word()).executes(this::pair))))
                .then(CommandNode.literal("unpair").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word()).executes(this::unpair)))
                .then(CommandNode.literal("rename").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("new", ArgumentType.word()).executes(this::rename))))
                .then(CommandNode.literal("name").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("text", ArgumentType.greedy()).executes(this::name))))
                .then(CommandNode.literal("access").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("who", ArgumentType.greedy()).executes(this::access))))
                .then(CommandNode.literal("when").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("condition", ArgumentType.greedy()).executes(this::when))))
                .then(CommandNode.literal("upgrade").permission(admin)
                        .then(CommandNode.literal("report").executes(this::upgradeReport))
                        .then(CommandNode.literal("done").executes(this::upgradeDone))
                        .then(CommandNode.literal("import")
                                .executes(this::upgradeImport)
                                .then(CommandNode.argument("options", ArgumentType.greedy())
                                        .suggests((s, t) -> java.util.List.of("--replace"))
                                        .executes(this::upgradeImport)))
                        .then(CommandNode.literal("forget-old").executes(this::upgradeForget)))
                .then(CommandNode.literal("item").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word()).executes(this::item)
                                .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::item))))
                .then(CommandNode.literal("sign").permission(admin)
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::sign))))
                .then(CommandNode.literal("text").permission(admin)
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::textAdd))))
                        .then(CommandNode.literal("edit")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::textEdit))))
                        .then(CommandNode.literal("scale")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::textScale))))
                        .then(CommandNode.literal("line")
                                .then(CommandNode.argument("link", ArgumentType.word())
                                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::textLine)))))
                .then(CommandNode.literal("send").permission(admin)
                        .then(CommandNode.argument("rest", ArgumentType.greedy()).executes(this::send)))
                .then(CommandNode.literal("go")
                        .then(CommandNode.argument("link", ArgumentType.word())
                                .executes(this::go))))
                .then(CommandNode.literal("point").permission(admin)
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("point", ArgumentType.word()).executes(this::pointAdd)
                                        .then(CommandNode.argument("at", ArgumentType.greedy()).executes(this::pointAdd))))
                        .then(CommandNode.literal("move")
                                .then(CommandNode.argument("point", ArgumentType.word()).executes(this::pointMove)
                                        .then(CommandNode.argument("at", ArgumentType.greedy()).executes(this::pointMove))))
                        .then(CommandNode.literal("rename")
                                .then(CommandNode.argument("point", ArgumentType.word())
                                        .then(CommandNode.argument("new", ArgumentType.word()).executes(this::pointRename))))
                        .then(CommandNode.literal("remove")
                                .then(CommandNode.argument("point", ArgumentType.word()).executes(this::pointRemove)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, t) -> java.util.List.of("--force"))
                                                .executes(this::pointRemove))))
                        .then(CommandNode.literal("list").executes(this::pointList))
                        .then(CommandNode.literal("info")
                                .then(CommandNode.argument("point", ArgumentType.word()).executes(this::pointInfo)))
                        .then(CommandNode.literal("tp")
                                .then(CommandNode.argument("point", ArgumentType.word()).executes(this::pointTp))))
                .build();
    }

    /** True if {@code rest} uses the {@code from}/{@code to} grammar or any {@code --} flag. */
    public static boolean newGrammar(String rest) {
        // Checks whole words for to and from, but only a substring for --, so a flag anywhere
        // counts. For example 'looked to hall' and 'x --two-way' both give true, while 'tohall'
        // gives false.
        var words = Words.of(rest);
        return words.contains("to") || words.contains("from") || rest.contains("--");
    }

    /** True if {@code rest}'s first word is a destination keyword. */
    public static boolean newDestination(String rest) {
        // Only the first word counts: 'season 3' gives true and '10 64 5' gives false. An empty
        // string gives false instead of failing on getFirst.
        var words = Words.of(rest);
        return !words.isEmpty() && DESTINATIONS.contains(words.getFirst());
    }

    // ── Creating ─────────────────────────────────────────────────────────────

    /** {@code /hof link <id> [from ...] to <dest> [--trigger …] [--two-way] [--name …]}. */
    public void add(CommandSource source, String id, String rest) {
        if (left(source)) {
            return;
        }
        // The new id must match HallFiles.ID before anything else is parsed. A clash with an
        // existing link is refused rather than overwritten.
        if (!HallFiles.ID.matcher(id).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        HallLayout layout = hall.layout();
        if (layout.link(id).isPresent()) {
            source.reply(messages().get("hof.link.exists", "link", id));
            return;
        }
        // flags strips the --trigger, --two-way and --name options out of the words. Any other
        // word starting with -- makes the whole command a usage error.
        Flags flags = flags(Words.of(rest));
        if (flags.bad()) {
            source.reply(messages().get("hof.link.usage-new"));
            return;
        }
        List<String> words = flags.words();
        // indexOf finds the first from and the first to. A missing to, or a from after the to, is
        // a usage error. For words [from, looked, to, hall], from is 0 and to is 2, so the source
        // words are [looked] and the destination words are [hall].
        int from = words.indexOf("from");
        int to = words.indexOf("to");
        if (to < 0 || (from >= 0 && from > to)) {
            source.reply(messages().get("hof.link.usage-new"));
            return;
        }
        List<String> sourceWords = from >= 0 ? words.subList(from + 1, to) : List.of();
        List<String> destinationWords = words.subList(to + 1, words.size());
        // destination replies on its own failure, so an empty result only needs a return. The
        // link's own id is passed so that a link cannot target itself.
        Optional<HallLayout.Target> target = destination(source, id, destinationWords);
        if (target.isEmpty()) {
            return;
        }
        List<HallLayout.Trigger> triggers = new ArrayList<>();
        if (from >= 0) {
            Optional<HallLayout.Trigger> trigger = trigger(source, sourceWords, flags.kind(), flags.area());
            if (trigger.isEmpty()) {
                return;
            }
            if (taken(source, layout, trigger.get(), id)) {
                return;
            }
            triggers.add(trigger.get());
        } else {
            // No source typed: use the block picked with the wand, if any.
            var pending = pending(source, flags.kind());
            // A missing wand pick is not an error. The link is then made with no triggers and can
            // get some later through trigger add.
            if (pending.isPresent()) {
                if (taken(source, layout, pending.get(), id)) {
                    return;
                }
                triggers.add(pending.get());
            }
        }
        // Access defaults come from LinkService for this destination. The same access is also
        // given to the return link made by --two-way.
        HallLayout.Access access = links.defaultAccess(target);
        HallLayout.Link link = HallLayout.Link.of(id, target, triggers, access).withName(flags.name());
        HallLayout next = layout.withLink(link);
        List<Message> replies = new ArrayList<>();
        replies.add(messages().get("hof.link.made",
                "link", id,
                "to", links.describe(target.get()),
                "from", triggers.isEmpty() ? messages().text("hof.link.from-none") : describe(triggers.getFirst())));
        // --two-way adds a partner named id plus -back, for example door and door-back. The
        // partner has no triggers, its destination is the new link, and both get each other as
        // pair. If that name is taken, the command replies and returns before save, so neither
        // link is stored.
        if (flags.twoWay()) {
            String other = id + "-back";
            if (layout.link(other).isPresent()) {
                source.reply(messages().get("hof.link.exists", "link", other));
                return;
            }
            HallLayout.Link back = HallLayout.Link.of(other, Optional.of(new HallLayout.Target.ToLink(id)), List.of(), access)
                    .withPair(Optional.of(id));
            // next already holds the link without a pair, so it is written again with the pair
            // set, and then the partner is added.
            next = next.withLink(link.withPair(Optional.of(other))).withLink(back);
            replies.add(messages().get("hof.link.made-pair", "link", id, "other", other));
        }
        // Audit details read as the destination's description followed by, for example, '; 1
        // trigger(s)'. An absent destination contributes an empty string.
        String details = link.to().map(links::describe).orElse("") + "; " + triggers.size() + " trigger(s)";
        save(source, next, replies, "link-add", id, details);
    }

    /** Makes a link from a block picked with the wand, under the next free id. */
    @Override
    public void make(CommandSource source, Position block, HallLayout.Target to, boolean twoWay) {
        // Wand path: the id comes from layout.nextLinkId(). The trigger is the picked block, whose
        // kind LinkService.newKind chooses from the world block because no kind is given. Two-way
        // handling mirrors add, including the refusal when the -back id already exists.
        if (left(source)) {
            return;
        }
        HallLayout layout = hall.layout();
        String id = layout.nextLinkId();
        // blockOf rebuilds the position from the dimension and block coordinates only, so the
        // trigger sits on whole block coordinates however the wand reported the position.
        HallLayout.Trigger trigger = onBlock(blockOf(block), Optional.empty());
        if (taken(source, layout, trigger, id)) {
            return;
        }
        HallLayout.Access access = links.defaultAccess(Optional.of(to));
        HallLayout.Link link = HallLayout.Link.of(id, Optional.of(to), List.of(trigger), access);
        HallLayout next = layout.withLink(link);
        List<Message> replies = new ArrayList<>();
        replies.add(messages().get("hof.link.made",
                "link", id, "to", links.describe(to), "from", describe(trigger)));
        if (twoWay) {
            String other = id + "-back";
            if (layout.link(other).isPresent()) {
                source.reply(messages().get("hof.link.exists", "link", other));
                return;
            }
            next = next.withLink(link.withPair(Optional.of(other)))
                    .withLink(HallLayout.Link.of(other, Optional.of(new HallLayout.Target.ToLink(id)), List.of(), access)
                            .withPair(Optional.of(id)));
            replies.add(messages().get("hof.link.made-pair", "link", id, "other", other));
        }
        save(source, next, replies, "link-add", id, links.describe(to) + "; by the wand");
    }

    /** Opens the bound editor, or else sends the link's details in chat. */
    @Override
    public void edit(PlayerId player, HallLayout.Link link) {
        // A bound editor takes over entirely. Otherwise the player gets a heading line and then
        // one chat line per entry of details, and details is empty for simple links.
        if (editor != null) {
            editor.accept(player, link);
            return;
        }
        platform.players().sendMessage(player, messages().get("hof.link.editing", "link", link.id()));
        details(link).forEach(line -> platform.players().sendMessage(player, line));
    }

    /**
     * Replaces any editor set before, which changes what edit does for all later wand edits.
     */
    public void bindEditor(BiConsumer<PlayerId, HallLayout.Link> next) {
        editor = next;
    }

    // ── Wiring ───────────────────────────────────────────────────────────────

    /** {@code /hof link <id> to <dest…>}: sets the destination. */
    public void to(CommandSource source, String id, String rest) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, id);
        if (link.isEmpty()) {
            return;
        }
        // Passing the link's id lets destination refuse a link pointed at itself.
        Optional<HallLayout.Target> target = destination(source, id, Words.of(rest));
        if (target.isEmpty()) {
            return;
        }
        // Replaces only the destination; triggers, name, access and pair are carried over by
        // withTo.
        save(source, hall.layout().withLink(link.get().withTo(target)),
                List.of(messages().get("hof.link.to-dest", "link", id, "to", links.describe(target.get()))),
                "link-to", id, links.describe(target.get()));
    }

    /** {@code /hof link from <link> <source…>}: adds one trigger. */
    void from(CommandSource source, Arguments arguments) {
        // Handler for both link from and link trigger add. The source words go through flags, so
        // --trigger picks the block kind and --trigger area turns a single coordinate into a
        // one-block area.
        if (left(source)) {
            return;
        }
        String id = arguments.string("link");
        Optional<HallLayout.Link> link = link(source, id);
        if (link.isEmpty()) {
            return;
        }
        var words = Words.of(arguments.string("source"));
        var flags = flags(words);
        if (flags.bad()) {
            source.reply(messages().get("hof.link.bad-source"));
            return;
        }
        Optional<HallLayout.Trigger> trigger =
                trigger(source, flags.words(), flags.kind(), flags.area());
        // taken is checked here and again inside addTrigger. The second check covers callers such
        // as textAdd that reach addTrigger directly.
        if (trigger.isEmpty() || taken(source, hall.layout(), trigger.get(), id)) {
            return;
        }
        addTrigger(source, link.get(), trigger.get());
    }

    /** A further trigger on a link that already exists. */
    public void addTrigger(CommandSource source, HallLayout.Link link, HallLayout.Trigger trigger) {
        // Refuses a block already owned by another link, or one inside a gallery that refuses the
        // edit. Otherwise the trigger is added through withTrigger, and its description goes to
        // both the reply and the audit.
        if (left(source) || taken(source, hall.layout(), trigger, link.id())) {
            return;
        }
        save(source, hall.layout().withLink(link.withTrigger(trigger)),
                List.of(messages().get("hof.link.trigger-added", "link", link.id(), "trigger", describe(trigger))),
                "link-trigger-add", link.id(), describe(trigger));
    }

    /** {@code /hof link trigger list <link>}: triggers in stored order, numbered from 1. */
    void triggerList(CommandSource source, Arguments arguments) {
        // Read-only, so it skips the left guard. The numbers follow the stored order, starting at
        // 1, and triggerKind and triggerRemove use the same numbers as indexes into the full list.
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        List<HallLayout.Trigger> triggers = link.get().triggers();
        if (triggers.isEmpty()) {
            source.reply(messages().get("hof.link.no-triggers", "link", link.get().id()));
            return;
        }
        for (int i = 0; i < triggers.size(); i++) {
            source.reply(messages().get("hof.link.trigger-line",
                    "n", Integer.toString(i + 1), "trigger", describe(triggers.get(i))));
        }
    }

    /** {@code /hof link trigger kind <link> <n> <kind>}: changes a block trigger's kind, by the list's 1-based number. */
    void triggerKind(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // Expects exactly two words, the number then the kind. Any other word count leaves kind
        // empty, and a word that is not a number becomes -1 through number. Both cases fall into
        // the unknown-trigger reply, which echoes the first word, or '?' when nothing was typed.
        var words = Words.of(arguments.string("rest"));
        Optional<HallLayout.BlockKind> kind =
                words.size() == 2 ? HallLayout.BlockKind.of(words.get(1)) : Optional.empty();
        int n = number(words.isEmpty() ? "" : words.getFirst());
        List<HallLayout.Trigger> triggers = new ArrayList<>(link.get().triggers());
        if (kind.isEmpty() || n < 1 || n > triggers.size()) {
            source.reply(messages().get("hof.link.trigger-unknown",
                    "link", link.get().id(), "n", words.isEmpty() ? "?" : words.getFirst()));
            return;
        }
        // Only block triggers have a kind. An area or text trigger at that number is refused with
        // its own reply.
        if (!(triggers.get(n - 1) instanceof HallLayout.Trigger.OnBlock on)) {
            source.reply(messages().get("hof.link.trigger-not-block",
                    "link", link.get().id(), "n", Integer.toString(n)));
            return;
        }
        // The trigger is rebuilt at the same position with the new kind and written back at the
        // same index, so the numbering stays as it was.
        HallLayout.Trigger next = new HallLayout.Trigger.OnBlock(on.at(), kind.get());
        triggers.set(n - 1, next);
        save(source, hall.layout().withLink(link.get().withTriggers(triggers)),
                List.of(messages().get("hof.link.trigger-kind",
                        "link", link.get().id(), "n", Integer.toString(n), "trigger", describe(next))),
                "link-trigger-kind", link.get().id(), n + " " + kind.get().word());
    }

    /** {@code /hof link trigger remove <link> <n|looked>}: drops one trigger. */
    void triggerRemove(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // which is either a 1-based number or the word looked. For looked, number first gives -1.
        // The loop then scans every trigger and keeps the last one whose block matches the block
        // in view within REACH blocks. With no player, or no block in view, n stays -1 and the
        // unknown reply follows.
        String which = arguments.string("which").trim();
        List<HallLayout.Trigger> triggers = new ArrayList<>(link.get().triggers());
        int n = number(which);
        if (which.equals("looked")) {
            var looked = source.player().flatMap(p -> platform.players().targetBlock(p, REACH));
            for (int i = 0; i < triggers.size() && looked.isPresent(); i++) {
                if (HallLayout.sameBlock(triggers.get(i).at(), looked.get())) {
                    n = i + 1;
                }
            }
        }
        if (n < 1 || n > triggers.size()) {
            source.reply(messages().get("hof.link.trigger-unknown", "link", link.get().id(), "n", which));
            return;
        }
        // remove(int) drops the trigger at that index and shifts later ones down, so after
        // removing trigger 2 the old trigger 3 is listed as 2.
        HallLayout.Trigger gone = triggers.remove(n - 1);
        save(source, hall.layout().withLink(link.get().withTriggers(triggers)),
                List.of(messages().get("hof.link.trigger-removed",
                        "link", link.get().id(), "n", Integer.toString(n), "trigger", describe(gone))),
                "link-trigger-remove", link.get().id(), describe(gone));
    }

    /** {@code /hof link landing <link> [here|x y z…]}: sets where the link lands. */
    void landing(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // Without an at argument the words default to here, which spot resolves against the
        // source's own position and facing.
        Optional<Position> at = spot(source, Words.of(arguments.optionalString("at").orElse("here")));
        if (at.isEmpty()) {
            return;
        }
        // The reply gets the link id plus the block x, y and z through place. The audit keeps
        // CellEdits.corner of the landing.
        save(source, hall.layout().withLink(link.get().withLanding(at)),
                List.of(messages().get("hof.link.landing", place("link", link.get().id(), at.get()))),
                "link-landing", link.get().id(), CellEdits.corner(at.get()));
    }

    /** Pairs two links both ways, unpairing their old partners first. */
    void pair(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> a = link(source, arguments.string("link"));
        // b is only looked up when a exists, so a bad first id produces a single unknown-link
        // reply.
        Optional<HallLayout.Link> b = a.isEmpty() ? Optional.empty() : link(source, arguments.string("other"));
        if (a.isEmpty() || b.isEmpty()) {
            return;
        }
        if (a.get().id().equals(b.get().id())) {
            source.reply(messages().get("hof.link.self"));
            return;
        }
        // Both links are first unpaired, which also clears their old partners if those pointed
        // back; then a and b point at each other. For example, with a paired to c and b paired to
        // d, the result pairs a with b, and c and d are left with no pair. a is taken from
        // hall.layout() and b from next, and each gets its pair set explicitly, so any earlier
        // pair is overwritten.
        HallLayout next = unpaired(unpaired(hall.layout(), a.get()), b.get())
                .withLink(hall.layout().link(a.get().id()).orElseThrow().withPair(Optional.of(b.get().id())));
        next = next.withLink(next.link(b.get().id()).orElseThrow().withPair(Optional.of(a.get().id())));
        save(source, next,
                List.of(messages().get("hof.link.paired", "link", a.get().id(), "other", b.get().id())),
                "link-pair", a.get().id(), b.get().id());
    }

    /**
     * Clears this link's pair, and through unpaired the partner's pair when it points back. A link
     * with no pair is still saved and acknowledged, with its links unchanged.
     */
    void unpair(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        save(source, unpaired(hall.layout(), link.get()),
                List.of(messages().get("hof.link.unpaired", "link", link.get().id())),
                "link-unpair", link.get().id(), "");
    }

    /** Clears the link's pair, and the partner's too if it points back. */
    private static HallLayout unpaired(HallLayout layout, HallLayout.Link link) {
        // The stored copy of the link is used when the layout has one, with the passed link as
        // fallback. The pair to follow is read from the link as passed. A partner that names some
        // other link is left alone: if a names b but b names c, only a is cleared.
        HallLayout next = layout.withLink(
                layout.link(link.id()).orElse(link).withPair(Optional.empty()));
        if (link.pair().isPresent()) {
            Optional<HallLayout.Link> other = next.link(link.pair().get());
            if (other.isPresent() && other.get().pair().filter(link.id()::equals).isPresent()) {
                next = next.withLink(other.get().withPair(Optional.empty()));
            }
        }
        return next;
    }

    /** Renames a link and repoints the pairs and destinations that name it. */
    void rename(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        String id = link.get().id();
        String next = arguments.string("new");
        if (!HallFiles.ID.matcher(next).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        if (hall.layout().link(next).isPresent()) {
            source.reply(messages().get("hof.link.exists", "link", next));
            return;
        }
        // Rebuilds the whole link map in its existing order. The renamed link gets the new id,
        // every destination that is ToLink of the old id is repointed, and every pair naming the
        // old id is switched. For example, renaming door to gate turns door-back's destination and
        // pair both into gate, and stores the link under key gate.
        Map<String, HallLayout.Link> renamed = new LinkedHashMap<>();
        for (HallLayout.Link each : hall.layout().links().values()) {
            HallLayout.Link changed = each.id().equals(id) ? each.withId(next) : each;
            if (changed.to().filter(t -> t.equals(new HallLayout.Target.ToLink(id))).isPresent()) {
                changed = changed.withTo(Optional.of(new HallLayout.Target.ToLink(next)));
            }
            if (changed.pair().filter(id::equals).isPresent()) {
                changed = changed.withPair(Optional.of(next));
            }
            renamed.put(changed.id(), changed);
        }
        // The audit target is already prefixed with link:, so save keeps it as it is.
        save(source, hall.layout().withLinks(renamed),
                List.of(messages().get("hof.link.renamed", "link", id, "new", next)),
                "link-rename", "link:" + id, next);
    }

    /** Sets the shown name, keeping only the allowed style tags. */
    void name(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // LinkText.clean keeps only the style tags listed in the config. The stored name keeps
        // those tags, while the reply shows LinkText.plain of it.
        String text = LinkText.clean(arguments.string("text").trim(), styleTags());
        save(source, hall.layout().withLink(link.get().withName(Optional.of(text))),
                List.of(messages().get("hof.link.named", "link", link.get().id(), "name", LinkText.plain(text))),
                "link-name", link.get().id(), text);
    }

    /** {@code /hof link access <link> op | permission [node] | everyone}. */
    void access(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // The first word chooses the rule: everyone, op, or permission with an optional node as
        // the second word. Words after that are ignored. Any other first word replies with usage
        // and yields null, which the check below turns into a return.
        var words = Words.of(arguments.string("who"));
        HallLayout.Access access = switch (words.isEmpty() ? "" : words.getFirst()) {
            case "everyone" -> HallLayout.Access.EVERYONE;
            case "op" -> HallLayout.Access.OP;
            case "permission" -> new HallLayout.Access(HallLayout.Access.Kind.PERMISSION,
                    words.size() > 1 ? Optional.of(words.get(1)) : Optional.empty());
            default -> {
                source.reply(messages().get("hof.link.access-usage"));
                yield null;
            }
        };
        if (access == null) {
            return;
        }
        // Audit details are the access word, plus a space and the node when a node was typed. For
        // a permission rule without a node, the reply uses access.node(link id) through who.
        save(source, hall.layout().withLink(link.get().withAccess(access)),
                List.of(messages().get("hof.link.access", "link", link.get().id(), "who", who(link.get(), access))),
                "link-access", link.get().id(), access.word() + access.node().map(n -> " " + n).orElse(""));
    }

    /** {@code /hof link when <link> <condition…>}: when the link may be used. */
    void when(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // Parsing is left entirely to HallLayout.When.parse. An empty result means the text was
        // not understood, and the reply shows usage.
        Optional<HallLayout.When> when = HallLayout.When.parse(arguments.string("condition"));
        if (when.isEmpty()) {
            source.reply(messages().get("hof.link.when-usage"));
            return;
        }
        // The reply words the condition through when(...), while the audit keeps the condition's
        // own text.
        save(source, hall.layout().withLink(link.get().withWhen(when.get())),
                List.of(messages().get("hof.link.when", "link", link.get().id(), "when", when(when.get()))),
                "link-when", link.get().id(), when.get().text());
    }

    /**
     * Needs a player, because that player takes the link. Holders of seasons.admin.links or
     * seasons.admin.hof may use any link from anywhere. Everyone else must be at a position that
     * LinkService.reaches accepts for this link, or they get the go-far reply.
     */
    void go(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        String id = arguments.string("link");
        Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) {
            source.reply(messages().get("hof.link.unknown", "link", id));
            return;
        }
        PlayerId player = source.player().get();
        if (!(platform.permissions().has(player, "seasons.admin.links") || platform.permissions().has(player, "seasons.admin.hof"))
                && !LinkService.reaches(link.get(), platform.players().position(player))) {
            source.reply(messages().get("hof.link.go-far", "link", id));
            return;
        }
        visits.takeLink(player, link.get());
    }

    // ── Sending people ───────────────────────────────────────────────────────

    /** {@code /hof link send <who> <link>|<destination…> [--checks none|entry|full]}; checks default to the config's. */
    void send(CommandSource source, Arguments arguments) {
        // Command blocks may only send people when the config's commandBlocks setting is enabled.
        // Other sources are not affected by that switch.
        var settings = config.get().config().links().commandBlocks();
        if (source.commandBlock() && !settings.enabled()) {
            source.reply(messages().get("hof.link.send-off"));
            return;
        }
        List<String> words = new ArrayList<>(Words.of(arguments.string("rest")));
        String checksWord = settings.checks();
        // --checks and its value are cut out of the word list wherever they appear, so '@a door
        // --checks none' and '@a --checks none door' both leave [@a, door]. A trailing --checks
        // with no value is a usage error.
        int flag = words.indexOf("--checks");
        if (flag >= 0) {
            if (flag + 1 >= words.size()) {
                source.reply(messages().get("hof.link.send-usage"));
                return;
            }
            checksWord = words.get(flag + 1);
            words.subList(flag, flag + 2).clear();
        }
        // Only none, entry and full are accepted, both from the flag and from the configured
        // default. Anything else, or fewer than two words left, gives the usage reply.
        HallVisits.LinkChecks checks = switch (checksWord) {
            case "none" -> HallVisits.LinkChecks.NONE;
            case "entry" -> HallVisits.LinkChecks.ENTRY;
            case "full" -> HallVisits.LinkChecks.FULL;
            default -> null;
        };
        if (checks == null || words.size() < 2) {
            source.reply(messages().get("hof.link.send-usage"));
            return;
        }
        // The first word names who to send; the rest is either one existing link id or a
        // destination. A single word that is a link id wins, so when a link called hall exists,
        // 'send @a hall' uses that link rather than the hall destination.
        String targets = words.getFirst();
        List<String> rest = words.subList(1, words.size());
        Optional<HallLayout.Link> named = rest.size() == 1
                ? hall.layout().link(rest.getFirst()) : Optional.empty();
        HallLayout.Link link;
        if (named.isPresent()) {
            link = named.get();
        } else {
            Optional<HallLayout.Target> target = destination(source, "", rest);
            if (target.isEmpty()) {
                return;
            }
            // A destination becomes a temporary link with id send, no triggers and EVERYONE
            // access. It is passed to visits.follow but never put into the saved layout.
            link = HallLayout.Link.of("send", target, List.of(), HallLayout.Access.EVERYONE);
        }
        // source.select handles selectors. When it finds nothing, the word is tried as a player
        // name, which gives a one-player selection with zero others.
        Optional<CommandSource.Selected> picked = source.select(targets);
        if (picked.isEmpty()) {
            picked = platform.players().findByName(targets)
                    .map(p -> new CommandSource.Selected(List.of(p.id()), 0));
        }
        if (picked.isEmpty()) {
            source.reply(messages().get("hof.link.send-nobody", "targets", targets));
            return;
        }
        // others comes from the selection and is only reported when the config's playersOnly is
        // set. With others at 0, the plain sent reply is used.
        int others = settings.playersOnly() ? picked.get().others() : 0;
        for (PlayerId player : picked.get().players()) {
            visits.follow(player, link, false, checks);
        }
        source.reply(messages().get(others > 0 ? "hof.link.sent-others" : "hof.link.sent",
                "count", Integer.toString(picked.get().players().size()),
                "link", link.id(),
                "others", Integer.toString(others)));
    }

    // ── Removal & listing ────────────────────────────────────────────────────

    /**
     * {@code /hof link remove <id> [--both] [--force]}: {@code --both} also removes a paired partner; {@code --force} clears the destinations of links that pointed at the removed ones.
     */
    public void remove(CommandSource source, String id, String options) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, id);
        if (link.isEmpty()) {
            return;
        }
        List<String> words = Words.of(options);
        boolean both = words.contains("--both");
        boolean force = words.contains("--force");
        HallLayout layout = hall.layout();
        // gone is the ordered set of ids to delete: the link, plus its partner when --both is
        // given. A pair naming a link that no longer exists does not count as a partner.
        Set<String> gone = new LinkedHashSet<>(List.of(id));
        Optional<String> partner = link.get().pair().filter(p -> layout.link(p).isPresent());
        if (partner.isPresent() && !both) {
            source.reply(messages().get("hof.link.remove-pair", "link", id, "other", partner.get()));
            return;
        }
        partner.ifPresent(gone::add);
        // users are the remaining links whose destination is ToLink of a removed id. Without
        // --force they block the removal; with it they stay but lose their destination. Example:
        // removing door with --both --force, where door-back points at door and exit points at
        // door-back, gives gone {door, door-back}, users [exit], and exit ends with no
        // destination.
        List<String> users = layout.links().values().stream()
                .filter(l -> !gone.contains(l.id()))
                .filter(l -> l.to().filter(t -> t instanceof HallLayout.Target.ToLink(String to) && gone.contains(to))
                        .isPresent())
                .map(HallLayout.Link::id)
                .toList();
        if (!users.isEmpty() && !force) {
            source.reply(messages().get("hof.link.remove-used",
                    "link", id, "users", String.join(", ", users)));
            return;
        }
        HallLayout next = layout;
        for (String each : gone) {
            next = next.withoutLink(each);
        }
        for (String user : users) {
            next = next.withLink(next.link(user).orElseThrow().withTo(Optional.empty()));
        }
        // The partner reply takes precedence, so when a partner was removed and users were cleared
        // as well, the cleared users are not named in the reply.
        var reply = partner.isPresent()
                ? messages().get("hof.link.removed-both", "link", id, "other", partner.get())
                : users.isEmpty()
                        ? messages().get("hof.link.removed", "link", id)
                        : messages().get("hof.link.removed-forced",
                                "link", id, "users", String.join(", ", users));
        save(source, next, List.of(reply), "link-remove", "link:" + id, String.join(", ", gone));
    }

    /** {@code /hof link list [near | world | to <destination>]}, one line per link from {@code line}. */
    public void list(CommandSource source, String filter, Function<HallLayout.Link, Message> line) {
        // filter is near, world, to <destination>, or empty for all links, and near and world need
        // a player position. Each kept link becomes one reply through the line function the caller
        // supplies, in the layout's link order.
        var words = Words.of(filter);
        Optional<Position> origin = source.player().map(p -> platform.players().position(p));
        Predicate<HallLayout.Link> keep = l -> true;
        if (!words.isEmpty()) {
            switch (words.getFirst()) {
                case "near" -> {
                    if (origin.isEmpty()) {
                        source.reply(messages().get("hof.player-only"));
                        return;
                    }
                    keep = l -> near(l, origin.get(), NEAR);
                }
                case "world" -> {
                    if (origin.isEmpty()) {
                        source.reply(messages().get("hof.player-only"));
                        return;
                    }
                    // world keeps links where placed() holds and whose block() lies in the
                    // player's dimension.
                    keep = l -> l.placed() && l.block().dimension().equals(origin.get().dimension());
                }
                case "to" -> {
                    Optional<HallLayout.Target> target =
                            destination(source, "", words.subList(1, words.size()));
                    if (target.isEmpty()) {
                        return;
                    }
                    // to compares the whole Optional, so a link with no destination never matches.
                    keep = l -> l.to().equals(target);
                }
                default -> {
                    source.reply(messages().get("hof.link.list-usage"));
                    return;
                }
            }
        }
        var shown = hall.layout().links().values().stream().filter(keep).toList();
        if (shown.isEmpty()) {
            source.reply(messages().get("hof.link.none"));
            return;
        }
        shown.forEach(l -> source.reply(line.apply(l)));
    }

    /**
     * True when any trigger position lies in the same dimension within distance blocks, measured
     * in a straight line. The nested hypot gives the 3-D distance: a trigger 20, 20 and 10 blocks
     * away on the three axes is sqrt(400+400+100) = 30, so it counts for NEAR 32. A link with no
     * triggers is never near.
     */
    private static boolean near(HallLayout.Link link, Position at, int distance) {
        for (var trigger : link.triggers()) {
            var t = trigger.at();
            if (t.dimension().equals(at.dimension())
                    && Math.hypot(Math.hypot(t.x() - at.x(), t.y() - at.y()), t.z() - at.z()) <= distance) {
                return true;
            }
        }
        return false;
    }

    /** Expanded detail lines for {@code info}; simple links have none. */
    public List<Message> details(HallLayout.Link link) {
        // Lines come in the order name, numbered triggers, an access line, landing, pair. The
        // access line appears when access is not EVERYONE or when is not ALWAYS. It adds the when
        // text after a comma only when there is a condition.
        List<Message> lines = new ArrayList<>();
        if (link.simple()) {
            return lines;
        }
        link.name().ifPresent(n -> lines.add(messages()
                .get("hof.link.info-name", "name", LinkText.plain(n))));
        for (int i = 0; i < link.triggers().size(); i++) {
            lines.add(messages().get("hof.link.info-trigger",
                    "n", Integer.toString(i + 1), "trigger", describe(link.triggers().get(i))));
        }
        if (!link.access().equals(HallLayout.Access.EVERYONE)
                || !link.when().equals(HallLayout.When.ALWAYS)) {
            String rule = who(link, link.access());
            if (!link.when().equals(HallLayout.When.ALWAYS)) {
                rule = rule + ", " + when(link.when());
            }
            lines.add(messages().get("hof.link.info-access", "rule", rule));
        }
        link.landing().ifPresent(at -> lines.add(messages().get("hof.link.info-landing", place("link", link.id(), at))));
        link.pair().ifPresent(p -> lines.add(messages().get("hof.link.info-pair", "other", p)));
        return lines;
    }

    // ── The link item ────────────────────────────────────────────────────────

    /** {@code /hof link item <link> [count] [player]}: gives the configured link item. */
    void item(CommandSource source, Arguments arguments) {
        // The optional words are a count and then a player name, so a name alone fails because
        // number reads it as -1. The count must be 1 to 64. With no name the item goes to the
        // player running the command, and the console without a name gets the player-only reply.
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        var words = Words.of(arguments.optionalString("rest").orElse(""));
        int count = words.isEmpty() ? 1 : number(words.getFirst());
        if (count < 1 || count > 64 || words.size() > 2) {
            source.reply(messages().get("hof.link.item-usage"));
            return;
        }
        Optional<PlayerRef> to = words.size() == 2
                ? platform.players().findByName(words.get(1))
                : source.player().flatMap(p -> platform.players().find(p));
        if (to.isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        // Material and display name come from the link item settings. The link id and the count go
        // to giveLinkItem with them.
        var item = config.get().config().links().item();
        platform.inventories().giveLinkItem(to.get().id(), item.material(),
                Message.of(item.name()), link.get().id(), count);
        source.reply(messages().get(count == 1 ? "hof.link.item-given-one" : "hof.link.item-given",
                "count", Integer.toString(count), "link", link.get().id(), "player", to.get().name()));
    }

    // ── Styled signs ─────────────────────────────────────────────────────────

    /**
     * {@code /hof link sign <link> line <1-4> <text…>} / {@code glow on|off}, on the first sign among the link's block triggers.
     */
    void sign(CommandSource source, Arguments arguments) {
        // Players need the style permission checked by styler. The sign is not part of the layout,
        // so nothing is saved and the audit entry is written directly.
        if (!styler(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        // The sign is the first block trigger, in stored order, whose current world block type
        // ends in _sign. If that block has since changed, the next matching trigger is used
        // instead.
        Optional<Position> sign = link.get().triggers().stream()
                .filter(t -> t instanceof HallLayout.Trigger.OnBlock)
                .map(HallLayout.Trigger::at)
                .filter(at -> platform.world().block(at).type().endsWith("_sign"))
                .findFirst();
        if (sign.isEmpty()) {
            source.reply(messages().get("hof.link.no-sign", "link", link.get().id()));
            return;
        }
        String rest = arguments.string("rest").trim();
        var words = Words.of(rest);
        var id = link.get().id();
        // glow takes exactly one more word: on turns glow on, and any other word turns it off.
        if (words.size() == 2 && words.getFirst().equals("glow")) {
            boolean on = words.get(1).equals("on");
            platform.world().glowSign(sign.get(), on);
            source.reply(messages().get(on ? "hof.link.sign-glows" : "hof.link.sign-dull", "link", id));
            return;
        }
        int n = words.size() >= 2 && words.getFirst().equals("line") ? number(words.get(1)) : -1;
        if (n < 1 || n > 4) {
            source.reply(messages().get("hof.link.sign-usage"));
            return;
        }
        String text = LinkText.clean(afterWords(rest, 2), styleTags());
        platform.world().writeSignLine(sign.get(), n - 1, Message.of(text));
        hall.audited(actor(source), "link-sign", "link:" + id, "line " + n + ": " + text);
        source.reply(messages().get("hof.link.sign-line",
                "link", id, "n", Integer.toString(n), "text", LinkText.plain(text)));
    }

    // ── In-world text ────────────────────────────────────────────────────────

    /** {@code /hof link text add <link> <here|x y z> <line…>}: adds a text trigger. */
    void textAdd(CommandSource source, Arguments arguments) {
        if (left(source) || !styler(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        String rest = arguments.string("rest").trim();
        var words = Words.of(rest);
        Optional<Position> origin = origin(source);
        String dimension = origin.map(Position::dimension).orElse(OVERWORLD);
        // Positions.block reads the coordinates from the start and reports how many words they
        // used. At least one word must remain for the text, which is everything after those words.
        var read = Positions.block(words, 0, origin, dimension);
        if (!(read instanceof Positions.Read.Block at) || words.size() <= at.used()) {
            source.reply(messages().get("hof.link.text-usage"));
            return;
        }
        // Centred on the block, facing the player who placed it.
        Position block = at.block();
        // Adds 0.5 to x and z to reach the block's centre, and keeps y at the block's bottom. The
        // yaw is the placer's yaw plus 180: a placer facing 90 gives 270, and the console gives 0.
        Position spot = new Position(dimension, block.blockX() + 0.5, block.blockY(), block.blockZ() + 0.5,
                origin.map(o -> o.yaw() + 180f).orElse(0f), 0f);
        String text = LinkText.clean(afterWords(rest, at.used()), styleTags());
        // Scale and billboard come from the config's text look. walk starts at 0 and left at
        // false, and textEdit can change both later.
        var look = config.get().config().links().text();
        var trigger = new HallLayout.Trigger.Text(spot, List.of(text),
                look.scale(), look.billboard(), 0, false);
        addTrigger(source, link.get(), trigger);
    }

    /** {@code /hof link text edit <link> <n> [--walk B] [--left|--no-left] [--billboard C]}. */
    void textEdit(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        var words = Words.of(arguments.string("rest"));
        // The first word picks the text trigger by its number among text triggers only, and textAt
        // replies when it is missing.
        Optional<TextAt> found = textAt(source, link.get(), words.isEmpty() ? "" : words.getFirst());
        if (found.isEmpty()) {
            return;
        }
        var text = found.get().text();
        double walk = text.walk();
        boolean left = text.left();
        String billboard = text.billboard();
        // Options are read from the second word on. --walk and --billboard consume the following
        // word. A missing or non-numeric walk value, or any unknown word, sets walk to -1 so that
        // the range check below rejects the whole command. Options not typed keep the trigger's
        // current values.
        for (int i = 1; i < words.size(); i++) {
            switch (words.get(i)) {
                case "--walk" -> walk = i + 1 < words.size() ? decimal(words.get(++i)) : -1;
                case "--left" -> left = true;
                case "--no-left" -> left = false;
                case "--billboard" -> billboard = i + 1 < words.size() ? words.get(++i) : "";
                default -> walk = -1;
            }
        }
        // walk must be 0 to 8, and billboard one of center, vertical or fixed. A missing
        // --billboard value becomes an empty string and fails here.
        if (walk < 0 || walk > 8 || !List.of("center", "vertical", "fixed").contains(billboard)) {
            source.reply(messages().get("hof.link.text-usage"));
            return;
        }
        var next = new HallLayout.Trigger.Text(text.at(), text.lines(), text.scale(), billboard, walk, left);
        // how is built from message texts: the click wording always, the left wording when left is
        // on, and the walk wording when walk is above 0. walk is shown through number(double), so
        // 1.0 shows as 1.
        String how = messages().text("hof.link.how-click");
        if (left) {
            how += messages().text("hof.link.how-left");
        }
        if (walk > 0) {
            how += messages().text("hof.link.how-walk", "walk", number(walk));
        }
        replaceTrigger(source, link.get(), found.get().index(), next,
                messages().get("hof.link.text-edited",
                        "link", link.get().id(), "n", Integer.toString(found.get().n()), "how", how));
    }

    /** {@code /hof link text scale <link> <n> <size>}: 0.25–4.0. */
    void textScale(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        var words = Words.of(arguments.string("rest"));
        Optional<TextAt> found = textAt(source, link.get(), words.isEmpty() ? "" : words.getFirst());
        if (found.isEmpty()) {
            return;
        }
        // Needs exactly the trigger number and the size. A missing or non-numeric size is -1 and
        // falls under the 0.25 lower bound; 1.5 is stored and shown as 1.5.
        double scale = words.size() == 2 ? decimal(words.get(1)) : -1;
        if (scale < 0.25 || scale > 4) {
            source.reply(messages().get("hof.link.text-bad-scale"));
            return;
        }
        replaceTrigger(source, link.get(), found.get().index(), found.get().text().withScale(scale),
                messages().get("hof.link.text-scaled",
                        "link", link.get().id(), "n", Integer.toString(found.get().n()), "size", number(scale)));
    }

    /** {@code /hof link text line <link> <n> <line> <text…>}; a line one past the end appends. */
    void textLine(CommandSource source, Arguments arguments) {
        if (left(source) || !styler(source)) {
            return;
        }
        Optional<HallLayout.Link> link = link(source, arguments.string("link"));
        if (link.isEmpty()) {
            return;
        }
        String rest = arguments.string("rest").trim();
        var words = Words.of(rest);
        Optional<TextAt> found = textAt(source, link.get(), words.isEmpty() ? "" : words.getFirst());
        if (found.isEmpty()) {
            return;
        }
        int line = words.size() >= 3 ? number(words.get(1)) : -1;
        var lines = new ArrayList<>(found.get().text().lines());
        if (line < 1 || line > Math.min(8, lines.size() + 1)) {
            source.reply(messages().get("hof.link.text-usage"));
            return;
        }
        // As with signs, the text is everything after the first two words, cleaned to the allowed
        // style tags.
        String text = LinkText.clean(afterWords(rest, 2), styleTags());
        if (line > lines.size()) {
            lines.add(text);
        } else {
            lines.set(line - 1, text);
        }
        replaceTrigger(source, link.get(), found.get().index(), found.get().text().withLines(lines),
                messages().get("hof.link.text-line", "link", link.get().id(),
                        "n", Integer.toString(found.get().n()), "line", Integer.toString(line), "text", LinkText.plain(text)));
    }

    /**
     * index is the trigger's place in the link's full trigger list, used to write it back. n is
     * its 1-based number among text triggers only, used in replies.
     */
    private record TextAt(HallLayout.Trigger.Text text, int index, int n) {}

    /** The {@code n}-th text trigger of the link, counting text triggers only from 1. */
    private Optional<TextAt> textAt(CommandSource source, HallLayout.Link link, String word) {
        // Counts text triggers as it goes and stops at the wanted one. For triggers [block, text,
        // area, text] and word 2, it returns index 3 with n 2. A word that is not a whole number
        // becomes -1 and never matches; 0 never matches either.
        int wanted = number(word);
        int n = 0;
        for (int i = 0; i < link.triggers().size(); i++) {
            if (link.triggers().get(i) instanceof HallLayout.Trigger.Text text && ++n == wanted) {
                return Optional.of(new TextAt(text, i, n));
            }
        }
        source.reply(messages().get("hof.link.no-text", "link", link.id(), "n", word));
        return Optional.empty();
    }

    /**
     * Copies the trigger list, swaps in the new trigger at index, and saves. index must lie within
     * the link's trigger list, which textAt guarantees for the same link.
     */
    private void replaceTrigger(CommandSource source, HallLayout.Link link, int index,
            HallLayout.Trigger next, Message reply) {
        List<HallLayout.Trigger> triggers = new ArrayList<>(link.triggers());
        triggers.set(index, next);
        save(source, hall.layout().withLink(link.withTriggers(triggers)),
                List.of(reply), "link-trigger-change", link.id(), describe(next));
    }

    /**
     * Only players are checked against seasons.link.text.style; sources without a player pass.
     * textAdd and textLine call it after left, while sign calls it alone.
     */
    private boolean styler(CommandSource source) {
        if (source.player().isPresent()
                && !platform.permissions().has(source.player().get(), "seasons.link.text.style")) {
            source.reply(messages().get("hof.link.style-not-allowed"));
            return false;
        }
        return true;
    }

    /**
     * Drops count words from the front, trimming after each cut, so runs of spaces between words
     * do not count as extra words. 'line  2   Hi  there' with count 2 gives 'Hi  there'. If the
     * text runs out, the result is an empty string.
     */
    private static String afterWords(String text, int count) {
        String rest = text.trim();
        for (int i = 0; i < count; i++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).trim();
        }
        return rest;
    }

    /**
     * Returns -1 for anything Double.parseDouble rejects, and for not-a-number. Callers need a
     * value of at least 0, so -1 always fails their range checks.
     */
    private static double decimal(String word) {
        try {
            double value = Double.parseDouble(word.trim());
            return Double.isNaN(value) ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whole values print without a decimal point; others are rounded to two places. For example,
     * 2.0 gives '2' and 1.234 gives '1.23'.
     */
    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(Math.round(value * 100) / 100.0);
    }

    // ── Upgrading old links ──────────────────────────────────────────────────

    /**
     * {@code /hof link upgrade report}: for each link recorded before the upgrade, whether it is gone, an area, or its block trigger kind changed.
     */
    void upgradeReport(CommandSource source, Arguments arguments) {
        // Read-only. before maps old link ids to a recorded word, and the word area gets its own
        // line. For any other word the link's first block trigger is checked now: kind BOTH, or no
        // block trigger at all, reports the link as the same, and any other kind reports it as
        // changed, worded by that kind's hof.link.kind- text. Ids no longer in the layout are
        // reported gone.
        HallLayout layout = hall.layout();
        if (layout.upgrade().isEmpty() || layout.upgrade().get().before().isEmpty()) {
            source.reply(messages().get("hof.link.upgrade.none"));
            return;
        }
        for (var entry : layout.upgrade().get().before().entrySet()) {
            Optional<HallLayout.Link> link = layout.link(entry.getKey());
            if (link.isEmpty()) {
                source.reply(messages().get("hof.link.upgrade.gone", "link", entry.getKey()));
                continue;
            }
            // place takes its coordinates from link.block() for every line about this link.
            String[] where = place("link", link.get().id(), link.get().block());
            if (entry.getValue().equals("area")) {
                source.reply(messages().get("hof.link.upgrade.area", where));
                continue;
            }
            var now = link.get().triggers().stream()
                    .filter(t -> t instanceof HallLayout.Trigger.OnBlock)
                    .map(t -> ((HallLayout.Trigger.OnBlock) t).kind()).findFirst();
            if (now.isEmpty() || now.get() == HallLayout.BlockKind.BOTH) {
                source.reply(messages().get("hof.link.upgrade.same", where));
            } else {
                source.reply(messages().get("hof.link.upgrade.changed", with(where,
                        "now", messages().text("hof.link.kind-" + now.get().word()))));
            }
        }
        source.reply(messages().get("hof.link.upgrade.hint"));
    }

    /** {@code /hof link upgrade done}: marks the upgrade finished. */
    void upgradeDone(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        // Refused when there is no upgrade record. Otherwise the record is replaced by its
        // finished() form and saved.
        HallLayout layout = hall.layout();
        if (layout.upgrade().isEmpty()) {
            source.reply(messages().get("hof.link.upgrade.none"));
            return;
        }
        save(source,
                layout.withUpgrade(layout.upgrade().map(HallLayout.Upgrade::finished)),
                List.of(messages().get("hof.link.upgrade.done")),
                "link-upgrade-done", "links", "");
    }

    /**
     * {@code /hof link upgrade import --replace}: copies the frozen old links back over the current ones; refused without {@code --replace}.
     */
    void upgradeImport(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        // Needs frozen old links and an explicit --replace, because links.recopy builds the new
        // layout from them. The count and the audit list both come from the frozen ids.
        HallLayout layout = hall.layout();
        if (layout.frozen().isEmpty()) {
            source.reply(messages().get("hof.link.upgrade.no-old"));
            return;
        }
        if (!Words.of(arguments.optionalString("options").orElse("")).contains("--replace")) {
            source.reply(messages().get("hof.link.upgrade.import-replace"));
            return;
        }
        int count = layout.frozen().size();
        save(source, links.recopy(layout),
                List.of(messages().get(count == 1 ? "hof.link.upgrade.imported-one" : "hof.link.upgrade.imported",
                        "count", Integer.toString(count))),
                "link-upgrade-import", "links", String.join(", ", layout.frozen().keySet()));
    }

    /** {@code /hof link upgrade forget-old}: drops the frozen old links. */
    void upgradeForget(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        // Empties the frozen map; the audit keeps the ids that were dropped.
        HallLayout layout = hall.layout();
        if (layout.frozen().isEmpty()) {
            source.reply(messages().get("hof.link.upgrade.no-old"));
            return;
        }
        save(source,
                layout.withFrozen(Map.of()),
                List.of(messages().get("hof.link.upgrade.forgotten")),
                "link-upgrade-forget", "links", String.join(", ", layout.frozen().keySet()));
    }

    /**
     * Returns a copy of the key/value array with one more pair on the end: [link, a, x, 1, y, 2,
     * z, 3] with now becomes [..., now, text]. The input array is left unchanged.
     */
    private static String[] with(String[] placeholders, String key, String value) {
        String[] all = Arrays.copyOf(placeholders, placeholders.length + 2);
        all[placeholders.length] = key;
        all[placeholders.length + 1] = value;
        return all;
    }

    // ── Points ───────────────────────────────────────────────────────────────

    void pointAdd(CommandSource source, Arguments arguments) {
        // Point names follow the same HallFiles.ID rule as link ids. An existing name is refused,
        // whereas pointMove requires the name to exist.
        if (left(source)) {
            return;
        }
        String name = arguments.string("point");
        if (!HallFiles.ID.matcher(name).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        if (hall.layout().point(name).isPresent()) {
            source.reply(messages().get("hof.point.exists", "point", name));
            return;
        }
        Optional<HallLayout.Point> point = pointAt(source, name, arguments.optionalString("at"));
        if (point.isEmpty()) {
            return;
        }
        savePoint(source, hall.layout().withPoint(point.get()), point.get(), "point-add", false);
    }

    void pointMove(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        String name = arguments.string("point");
        if (hall.layout().point(name).isEmpty()) {
            source.reply(messages().get("hof.point.unknown", "point", name));
            return;
        }
        Optional<HallLayout.Point> point = pointAt(source, name, arguments.optionalString("at"));
        if (point.isEmpty()) {
            return;
        }
        // withPoint gets a point under the same name, so the point keeps its name while its
        // position or area is replaced by what pointAt parsed.
        savePoint(source, hall.layout().withPoint(point.get()), point.get(), "point-move", true);
    }

    /**
     * An add that created an area replies with its two corners; moves and plain points reply with
     * the point's block x, y and z. The audit details are always the corner of point.at(), which
     * for an area is its first typed corner.
     */
    private void savePoint(CommandSource source, HallLayout next, HallLayout.Point point, String action, boolean moved) {
        Message reply = point.area().isPresent() && !moved
                ? messages().get("hof.point.added-area", "point", point.name(),
                        "from", CellEdits.corner(point.area().get().min()),
                        "to", CellEdits.corner(point.area().get().max()))
                : messages().get(moved ? "hof.point.moved" : "hof.point.added",
                        place("point", point.name(), point.at()));
        save(source, next, List.of(reply), action, "point:" + point.name(),
                CellEdits.corner(point.at()));
    }

    /** {@code <x> <y> <z>}/here [<yaw> <pitch>] or {@code <x> <y> <z> <x> <y> <z>}. */
    private Optional<HallLayout.Point> pointAt(CommandSource source, String name, Optional<String> typed) {
        // Exactly six words are read as two corners and make an area point, checked by tooBig,
        // whose at is the first corner. Anything else goes through spot, so here, coordinates and
        // optional yaw and pitch give a plain point. With nothing typed the words are here.
        var words = Words.of(typed.orElse("here"));
        Optional<Position> origin = origin(source);
        String dimension = origin.map(Position::dimension).orElse(OVERWORLD);
        if (words.size() == 6) {
            var a = Positions.block(words, 0, origin, dimension);
            var b = Positions.block(words, 3, origin, dimension);
            if (!(a instanceof Positions.Read.Block from) || !(b instanceof Positions.Read.Block to)) {
                source.reply(messages().get("position.bad"));
                return Optional.empty();
            }
            Bounds box = box(from.block(), to.block());
            if (tooBig(source, box)) {
                return Optional.empty();
            }
            return Optional.of(new HallLayout.Point(name, from.block(), Optional.of(box)));
        }
        return spot(source, words).map(at -> new HallLayout.Point(name, at, Optional.empty()));
    }

    void pointRename(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        String name = arguments.string("point");
        Optional<HallLayout.Point> point = hall.layout().point(name);
        if (point.isEmpty()) {
            source.reply(messages().get("hof.point.unknown", "point", name));
            return;
        }
        String next = arguments.string("new");
        if (!HallFiles.ID.matcher(next).matches()) {
            source.reply(messages().get("hof.bad-id"));
            return;
        }
        if (hall.layout().point(next).isPresent()) {
            source.reply(messages().get("hof.point.exists", "point", next));
            return;
        }
        // Rebuilds the points in order under the new name, then repoints every link whose
        // destination is AtPoint of the old name. Triggers made from a point store its block or
        // area rather than its name, so they are not touched.
        Map<String, HallLayout.Point> points = new LinkedHashMap<>();
        for (HallLayout.Point each : hall.layout().points().values()) {
            HallLayout.Point changed = each.name().equals(name)
                    ? new HallLayout.Point(next, each.at(), each.area()) : each;
            points.put(changed.name(), changed);
        }
        Map<String, HallLayout.Link> rewritten = new LinkedHashMap<>();
        for (HallLayout.Link link : hall.layout().links().values()) {
            rewritten.put(link.id(), link.to()
                    .filter(t -> t.equals(new HallLayout.Target.AtPoint(name)))
                    .isPresent() ? link.withTo(Optional.of(new HallLayout.Target.AtPoint(next))) : link);
        }
        save(source, hall.layout().withPoints(points).withLinks(rewritten),
                List.of(messages().get("hof.point.renamed", "point", name, "new", next)),
                "point-rename", "point:" + name, next);
    }

    void pointRemove(CommandSource source, Arguments arguments) {
        if (left(source)) {
            return;
        }
        String name = arguments.string("point");
        if (hall.layout().point(name).isEmpty()) {
            source.reply(messages().get("hof.point.unknown", "point", name));
            return;
        }
        boolean force = Words.of(arguments.optionalString("options").orElse(""))
                .contains("--force");
        // users are links whose destination is this point. Without --force they block the removal;
        // with it the point goes and their destinations are cleared. The audit lists the users,
        // and is empty when there were none.
        List<String> users = hall.layout().links().values().stream()
                .filter(l -> l.to().filter(t -> t.equals(new HallLayout.Target.AtPoint(name))).isPresent())
                .map(HallLayout.Link::id).toList();
        if (!users.isEmpty() && !force) {
            source.reply(messages().get("hof.point.used",
                    "point", name, "users", String.join(", ", users)));
            return;
        }
        HallLayout next = hall.layout().withoutPoint(name);
        for (String user : users) {
            next = next.withLink(next.link(user).orElseThrow().withTo(Optional.empty()));
        }
        save(source, next,
                List.of(users.isEmpty()
                        ? messages().get("hof.point.removed", "point", name)
                        : messages().get("hof.point.removed-forced",
                                "point", name, "users", String.join(", ", users))),
                "point-remove", "point:" + name, String.join(", ", users));
    }

    /**
     * Read-only. Prints one line per point in layout order with its block coordinates; area points
     * are shown by their at position.
     */
    void pointList(CommandSource source, Arguments arguments) {
        if (hall.layout().points().isEmpty()) {
            source.reply(messages().get("hof.point.none"));
            return;
        }
        for (HallLayout.Point point : hall.layout().points().values()) {
            source.reply(messages().get("hof.point.line", place("point", point.name(), point.at())));
        }
    }

    /**
     * Shows the same line as pointList, for one point.
     */
    void pointInfo(CommandSource source, Arguments arguments) {
        String name = arguments.string("point");
        Optional<HallLayout.Point> point = hall.layout().point(name);
        if (point.isEmpty()) {
            source.reply(messages().get("hof.point.unknown", "point", name));
            return;
        }
        source.reply(messages().get("hof.point.line", place("point", name, point.get().at())));
    }

    /**
     * Player only. The point's position and area go to hall.land, and visits.adminGo sends the
     * player to the result.
     */
    void pointTp(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("hof.player-only"));
            return;
        }
        String name = arguments.string("point");
        Optional<HallLayout.Point> point = hall.layout().point(name);
        if (point.isEmpty()) {
            source.reply(messages().get("hof.point.unknown", "point", name));
            return;
        }
        visits.adminGo(source.player().get(), hall.land(point.get().at(), point.get().area()));
    }

    // ── Shared parsing ───────────────────────────────────────────────────────

    /** Plain words plus parsed flags; an unknown flag marks the parse bad. */
    private record Flags(List<String> words, Optional<HallLayout.BlockKind> kind, boolean area,
            boolean twoWay, Optional<String> name, boolean bad) {}

    /**
     * Walks all words once. --trigger needs a value: area sets the area flag, and anything else
     * must be a kind BlockKind.of knows. --name takes every remaining word and ends the loop, so
     * flags after it become part of the name. Any other -- word stops with bad set. 'from 1 2 3 to
     * hall --two-way --name Front door' gives words [from, 1, 2, 3, to, hall], twoWay true and
     * name 'Front door'; a blank name becomes empty.
     */
    private static Flags flags(List<String> all) {
        List<String> words = new ArrayList<>();
        Optional<HallLayout.BlockKind> kind = Optional.empty();
        boolean area = false;
        boolean twoWay = false;
        Optional<String> name = Optional.empty();
        for (int i = 0; i < all.size(); i++) {
            String word = all.get(i);
            switch (word) {
                case "--trigger" -> {
                    if (i + 1 >= all.size()) {
                        return new Flags(words, kind, area, twoWay, name, true);
                    }
                    String next = all.get(++i);
                    if (next.equals("area")) {
                        area = true;
                    } else {
                        kind = HallLayout.BlockKind.of(next);
                        if (kind.isEmpty()) {
                            return new Flags(words, kind, area, twoWay, name, true);
                        }
                    }
                }
                case "--two-way" -> twoWay = true;
                case "--name" -> {
                    name = Optional.of(String.join(" ", all.subList(i + 1, all.size())));
                    i = all.size();
                }
                default -> {
                    if (word.startsWith("--")) {
                        return new Flags(words, kind, area, twoWay, name, true);
                    }
                    words.add(word);
                }
            }
        }
        return new Flags(words, kind, area, twoWay, name.filter(n -> !n.isBlank()), false);
    }

    /** A trigger from the source words: {@code sel} the wand selection, {@code looked} the block in view, {@code point <name>}, two coordinates a box, one coordinate a block. */
    private Optional<HallLayout.Trigger> trigger(CommandSource source, List<String> words,
            Optional<HallLayout.BlockKind> kind, boolean area) {
        // Tries the keywords first: sel, looked, point. Anything else is read as coordinates,
        // either two positions for a box or one for a single block. Extra words after a single
        // position are an error.
        var rest = new ArrayList<>(words);
        Optional<Position> origin = origin(source);
        String dimension = origin.map(Position::dimension).orElse(OVERWORLD);
        if (rest.isEmpty()) {
            source.reply(messages().get("hof.link.bad-source"));
            return Optional.empty();
        }
        switch (rest.getFirst()) {
            case "sel" -> {
                // sel uses the player's wand selection as an area trigger, under the same size cap
                // as gallery areas.
                Optional<Bounds> box = source.player().flatMap(wand::selection);
                if (box.isEmpty()) {
                    source.reply(messages().get("hof.wand.no-selection"));
                    return Optional.empty();
                }
                if (tooBig(source, box.get())) {
                    return Optional.empty();
                }
                return Optional.of(new HallLayout.Trigger.Area(box.get()));
            }
            // looked takes the block in view within REACH blocks. The kind is the flag's, or else
            // LinkService.newKind chooses it from that block.
            case "looked" -> {
                var looked = source.player().flatMap(p -> platform.players().targetBlock(p, REACH));
                if (looked.isEmpty()) {
                    source.reply(messages().get("hof.cell.anchor-where"));
                    return Optional.empty();
                }
                return Optional.of(onBlock(blockOf(looked.get()), kind));
            }
            case "point" -> {
                String name = rest.size() > 1 ? rest.get(1) : "";
                Optional<HallLayout.Point> point = hall.layout().point(name);
                if (point.isEmpty()) {
                    source.reply(messages().get("hof.point.unknown", "point", name));
                    return Optional.empty();
                }
                // An area point becomes an area trigger.
                if (point.get().area().isPresent()) {
                    return Optional.of(new HallLayout.Trigger.Area(point.get().area().get()));
                }
                // A plain point gives a block trigger at its block, with the flag's kind
                // defaulting to STEP rather than going to newKind. The trigger stores the
                // position, so moving the point later does not move the trigger.
                return Optional.of(new HallLayout.Trigger.OnBlock(blockOf(point.get().at()),
                        kind.orElse(HallLayout.BlockKind.STEP)));
            }
            default -> {}
        }
        // Two coordinate triples make a box.
        var first = Positions.block(rest, 0, origin, dimension);
        // rest.size() >= a.used() + 3 leaves room for a second position. If that second read
        // fails, the words fall through to the single-position rule below, which then rejects the
        // leftover words.
        if (first instanceof Positions.Read.Block a) {
            if (rest.size() >= a.used() + 3) {
                var second = Positions.block(rest, a.used(), origin, dimension);
                if (second instanceof Positions.Read.Block b) {
                    Bounds box = box(a.block(), b.block());
                    if (tooBig(source, box)) {
                        return Optional.empty();
                    }
                    return Optional.of(new HallLayout.Trigger.Area(box));
                }
            }
            // One coordinate: a one-block area with --trigger area, else a block
            // trigger; `here` defaults to stepping.
            if (rest.size() != a.used()) {
                source.reply(messages().get("hof.link.bad-source"));
                return Optional.empty();
            }
            Position block = blockOf(a.block());
            if (area) {
                return Optional.of(new HallLayout.Trigger.Area(box(block, block)));
            }
            if (rest.getFirst().equals("here")) {
                return Optional.of(new HallLayout.Trigger.OnBlock(
                        block, kind.orElse(HallLayout.BlockKind.STEP)));
            }
            // Typed coordinates without --trigger go through onBlock, so the world block there
            // decides the kind.
            return Optional.of(onBlock(block, kind));
        }
        // Anything Positions.block does not return as a Block is treated as Failed, and its
        // messageKey becomes the reply.
        source.reply(messages().get(((Positions.Read.Failed) first).messageKey()));
        return Optional.empty();
    }

    /**
     * A kind given through --trigger wins. Otherwise LinkService.newKind chooses one from the
     * block now in the world at that position, and only in that case is the world queried.
     */
    private HallLayout.Trigger onBlock(Position block, Optional<HallLayout.BlockKind> kind) {
        return new HallLayout.Trigger.OnBlock(block,
                kind.orElseGet(() -> LinkService.newKind(platform.world().block(block))));
    }

    /**
     * Only players have a wand pick. wand.takePending is asked for it whatever kind is given, and
     * the kind is then applied as in onBlock.
     */
    private Optional<HallLayout.Trigger> pending(CommandSource source, Optional<HallLayout.BlockKind> kind) {
        if (source.player().isEmpty()) {
            return Optional.empty();
        }
        PlayerId player = source.player().get();
        var block = wand.takePending(player);
        if (block.isPresent()) {
            return Optional.of(onBlock(block.get(), kind));
        }
        return Optional.empty();
    }

    /** A destination: a keyword form, or else a position. */
    private Optional<HallLayout.Target> destination(CommandSource source, String self, List<String> words) {
        // Keywords have fixed shapes. hall and return stand alone, season needs one whole number
        // from 1 up, point, link and gallery need an existing name, and museum takes an optional
        // id. Any other first word is parsed by spot as a position, so 'season 0' is refused while
        // '10 64 5' becomes an At target.
        if (words.isEmpty()) {
            source.reply(messages().get("hof.link.bad-destination"));
            return Optional.empty();
        }
        String second = words.size() > 1 ? words.get(1) : "";
        switch (words.getFirst()) {
            case "hall" -> {
                return words.size() == 1 ? Optional.of(new HallLayout.Target.Hall()) : bad(source);
            }
            case "return" -> {
                return words.size() == 1 ? Optional.of(new HallLayout.Target.Return()) : bad(source);
            }
            case "season" -> {
                int season = number(second);
                return season >= 1 && words.size() == 2
                        ? Optional.of(new HallLayout.Target.SeasonSpawn(season)) : bad(source);
            }
            case "point" -> {
                if (hall.layout().point(second).isEmpty()) {
                    source.reply(messages().get("hof.point.unknown", "point", second));
                    return Optional.empty();
                }
                return Optional.of(new HallLayout.Target.AtPoint(second));
            }
            case "link" -> {
                // self is the link being edited; callers that edit no link pass an empty string.
                if (second.equals(self)) {
                    source.reply(messages().get("hof.link.self"));
                    return Optional.empty();
                }
                if (hall.layout().link(second).isEmpty()) {
                    source.reply(messages().get("hof.link.unknown", "link", second));
                    return Optional.empty();
                }
                return Optional.of(new HallLayout.Target.ToLink(second));
            }
            case "museum" -> {
                // By id, or without one the museum with the lowest id.
                Optional<Gallery> museum = hall.galleries().stream()
                        .filter(g -> g.kind() == Gallery.Kind.MUSEUM)
                        .filter(g -> second.isEmpty() || g.id().equals(second))
                        .min(Comparator.comparing(Gallery::id));
                if (museum.isEmpty()) {
                    source.reply(messages().get("museum.no-museum", "museum", second));
                    return Optional.empty();
                }
                return Optional.of(new HallLayout.Target.ToGallery(museum.get().id()));
            }
            case "gallery" -> {
                if (hall.gallery(second).isEmpty()) {
                    source.reply(messages().get("hof.no-gallery", "gallery", second));
                    return Optional.empty();
                }
                return Optional.of(new HallLayout.Target.ToGallery(second));
            }
            default -> {}
        }
        // The explicit type witness lets Target.At::new wrap the position so the result is typed
        // as Optional<Target>.
        return spot(source, words).<HallLayout.Target>map(HallLayout.Target.At::new);
    }

    /**
     * Shared reply for a keyword destination whose word count or number is wrong.
     */
    private Optional<HallLayout.Target> bad(CommandSource source) {
        source.reply(messages().get("hof.link.bad-destination"));
        return Optional.empty();
    }

    /** {@code <x> <y> <z>}/{@code here}/relative {@code [<yaw> <pitch>]}. */
    private Optional<Position> spot(CommandSource source, List<String> words) {
        // Reads a block position, then at most two angle words, yaw then pitch, both through
        // Positions.yaw. Starting from here keeps the facing from Positions.facing unless a yaw is
        // typed; typed coordinates start facing 0. More than two words after the position are
        // refused.
        Optional<Position> origin = origin(source);
        String dimension = origin.map(Position::dimension).orElse(OVERWORLD);
        var read = Positions.block(words, 0, origin, dimension);
        if (read instanceof Positions.Read.Block found) {
            float yaw = words.getFirst().equals("here") ? Positions.facing(origin) : 0f;
            float pitch = 0f;
            int used = found.used();
            if (words.size() > used) {
                var typed = Positions.yaw(words.get(used));
                if (typed.isEmpty()) {
                    source.reply(messages().get("position.bad"));
                    return Optional.empty();
                }
                yaw = typed.get();
            }
            if (words.size() > used + 1) {
                var typed = Positions.yaw(words.get(used + 1));
                if (typed.isEmpty() || words.size() > used + 2) {
                    source.reply(messages().get("position.bad"));
                    return Optional.empty();
                }
                pitch = typed.get();
            }
            Position at = found.block();
            // The result keeps only block coordinates, so landings, points and destinations sit on
            // whole-block values with the chosen yaw and pitch.
            return Optional.of(new Position(at.dimension(), at.blockX(), at.blockY(), at.blockZ(), yaw, pitch));
        }
        source.reply(messages().get(((Positions.Read.Failed) read).messageKey()));
        return Optional.empty();
    }

    /** True, after a reply, if another link owns the block or a gallery holding it refuses the edit. */
    private boolean taken(CommandSource source, HallLayout layout, HallLayout.Trigger trigger, String id) {
        // Only block triggers can clash; area and text triggers always pass. A block used by a
        // link with another id is refused, while the same link may reuse its own block. Then each
        // gallery holding the block is checked through edits.held, and the first one that holds
        // stops the edit.
        if (trigger instanceof HallLayout.Trigger.OnBlock on) {
            Optional<HallLayout.Link> there = layout.linkAt(on.at());
            if (there.isPresent() && !there.get().id().equals(id)) {
                source.reply(messages().get("hof.link.taken", place("link", there.get().id(), on.at())));
                return true;
            }
            for (Gallery gallery : hall.galleries()) {
                if (gallery.contains(on.at()) && edits.held(source, gallery)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True, after a reply, if the box is larger than a gallery area may be. */
    private boolean tooBig(CommandSource source, Bounds box) {
        // Reuses GalleryFiles.checkArea, so link areas obey the gallery size rule. The reply shows
        // the fixed number 32 as the maximum.
        try {
            GalleryFiles.checkArea(box, "area");
            return false;
        } catch (GalleryFiles.Invalid tooBig) {
            source.reply(messages().get("hof.area.too-big", "max", Integer.toString(32)));
            return true;
        }
    }

    // ── Wording ──────────────────────────────────────────────────────────────

    /** One trigger, said plainly for confirmations and lists. */
    public String describe(HallLayout.Trigger trigger) {
        // Instance form that words the trigger with the messages current at the call.
        return describe(messages(), trigger);
    }

    /** One trigger, worded with the given messages. */
    public static String describe(Messages messages, HallLayout.Trigger trigger) {
        // The switch has no default, so each Trigger kind needs a case here. Block triggers pick
        // their message by kind word, areas give both corners, and text gives its position.
        return switch (trigger) {
            case HallLayout.Trigger.OnBlock(var at, var kind) ->
                    messages.text("hof.link.trigger-" + kind.word(), xyz(at));
            case HallLayout.Trigger.Area(var box) ->
                    messages.text("hof.link.trigger-area",
                            "from", CellEdits.corner(box.min()), "to", CellEdits.corner(box.max()));
            case HallLayout.Trigger.Text text ->
                    messages.text("hof.link.trigger-text", xyz(text.at()));
        };
    }

    /**
     * A permission rule is shown with access.node(link.id()), the one-argument form that is given
     * the link id.
     */
    private String who(HallLayout.Link link, HallLayout.Access access) {
        return switch (access.kind()) {
            case EVERYONE -> messages().text("hof.link.who-everyone");
            case OP -> messages().text("hof.link.who-op");
            case PERMISSION -> messages().text("hof.link.who-node", "node", access.node(link.id()));
        };
    }

    /**
     * Unknown kinds read as always. A stage condition without a stage shows open, and played
     * without a season shows 0.
     */
    private String when(HallLayout.When when) {
        return switch (when.kind()) {
            case "after-homecoming" -> messages().text("hof.link.when-homecoming");
            case "stage" -> messages().text("hof.link.when-stage",
                    "stage", when.stage().orElse("open"));
            case "played" -> messages().text("hof.link.when-played",
                    "season", Integer.toString(when.season().orElse(0)));
            default -> messages().text("hof.link.when-always");
        };
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private Optional<HallLayout.Link> link(CommandSource source, String id) {
        // Lookup that replies on an unknown id, so callers only return on empty.
        Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) {
            source.reply(messages().get("hof.link.unknown", "link", id));
        }
        return link;
    }

    /**
     * Shared guard: while hall.hallLeftOut() holds, every editing command replies once and changes
     * nothing. Read-only commands such as triggerList, list and pointList skip it.
     */
    private boolean left(CommandSource source) {
        if (hall.hallLeftOut()) {
            source.reply(messages().get("hof.hall.left-out"));
            return true;
        }
        return false;
    }

    /**
     * Targets without a colon are audited as link:<target>, so 'door' becomes 'link:door' while
     * 'point:spawn' stays as it is. hall.saveHall(next) runs at once, and its result goes to
     * edits.saved with the first reply. The other replies and the audit entry sit in the callback,
     * so they only happen when edits.saved runs it. replies must hold at least one message, since
     * getFirst fails on an empty list.
     */
    private void save(CommandSource source, HallLayout next, List<Message> replies,
            String action, String target, String details) {
        String audited = target.contains(":") ? target : "link:" + target;
        edits.saved(source, hall.saveHall(next), replies.getFirst(), () -> {
            replies.subList(1, replies.size()).forEach(source::reply);
            hall.audited(actor(source), action, audited, details);
        });
    }

    /**
     * The player's name for the audit, or console when there is no player or the lookup finds
     * nobody.
     */
    private String actor(CommandSource source) {
        return source.player().flatMap(p -> platform.players().find(p))
                .map(PlayerRef::name).orElse("console");
    }

    /**
     * Empty for sources without a player. Callers then fall back to OVERWORLD for the dimension.
     */
    private Optional<Position> origin(CommandSource source) {
        return source.player().map(p -> platform.players().position(p));
    }

    /**
     * Keeps the dimension and block coordinates only, built through Position.of without any
     * facing.
     */
    private static Position blockOf(Position at) {
        return Position.of(at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    /** The box between two block corners. */
    private static Bounds box(Position a, Position b) {
        // The corners go to Bounds.between in the order they were typed.
        return Bounds.between(a.dimension(),
                a.blockX(), a.blockY(), a.blockZ(), b.blockX(), b.blockY(), b.blockZ());
    }

    /**
     * Trims, then returns -1 for anything that is not an int. Every caller treats -1 as out of
     * range.
     */
    private static int number(String word) {
        try {
            return Integer.parseInt(word.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String[] xyz(Position at) {
        return new String[] {"x", Integer.toString(at.blockX()),
                "y", Integer.toString(at.blockY()), "z", Integer.toString(at.blockZ())};
    }

    /**
     * Placeholder pairs for messages: place(link, door, …) for a block at 1, 64, -3 gives [link,
     * door, x, 1, y, 64, z, -3], and xyz gives the same without the first pair.
     */
    private static String[] place(String key, String value, Position at) {
        return new String[] {key, value,
                "x", Integer.toString(at.blockX()),
                "y", Integer.toString(at.blockY()), "z", Integer.toString(at.blockZ())};
    }

    /**
     * Read from the config on every call, so the allowed tags are whatever the config holds at
     * that moment.
     */
    private List<String> styleTags() {
        return config.get().config().links().styleTags();
    }

    /**
     * Messages also come fresh from the config on each call, so replies use its current wording.
     */
    private Messages messages() {
        return config.get().messages();
    }
}
