/*
 * Lets a curator inspect another player's archived season, pick an item and move it to a museum
 * plinth, the owner's vault, the curator's own inventory or a recycle bin, with a typed reason. A
 * command or the hall opens a paged view. A click leads to an action menu and then a chat prompt,
 * and each accepted request is queued per curator so that it runs in `start`. That method first
 * stores a kept copy and journals the start. It then empties the slot, delivers the item and
 * journals 'done', while the `Progress` flags record how far it got. `recover` later settles any
 * operation the journal still shows as open, from the same seven-field payload, and `undo`
 * restores recycled items under its own journal entry.
 */
package com.syletia.seasons.core.curate;

import com.syletia.seasons.core.announce.AdminAlerts;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveHash;
import com.syletia.seasons.core.archive.ArchivePages;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.archive.ArchiveSlot;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.hall.HallRenderer;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.hall.Museum;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.ChatInput;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PagedView;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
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
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Curating archived items: a curator picks an item in someone's archive and places it in the
 * museum, returns it to the owner's vault, takes it, or destroys it into the recycle bin.
 *
 * <p>The curator types a reason in chat ('cancel' stops it). Each curation runs as a journalled
 * operation that recovery can settle after a crash; destroyed items can be brought back with
 * {@code curate undo} while the recycle bin keeps them.
 */
public final class Curation implements ChatInput, HallService.CuratorView {

    /** Open the curator view ({@link #mayView}). */
    public static final String PERMISSION_VIEW = "seasons.curate.view";

    /** Place items in the museum. */
    public static final String PERMISSION_MUSEUM = "seasons.curate.museum";

    /** Return items to the owners' vaults. */
    public static final String PERMISSION_RETURN = "seasons.curate.return";

    /** The item lands directly in the curator's inventory. */
    public static final String PERMISSION_TAKE = "seasons.curate.take";

    /** Destroy items, and undo that. */
    public static final String PERMISSION_DESTROY = "seasons.curate.destroy";

    /** How long destroyed items stay in the recycle bin. */
    public static final Duration KEEP = Duration.ofDays(30);

    /** How long a curator may take to type the reason before the prompt times out. */
    public static final Duration PROMPT = Duration.ofMinutes(2);

    /** How often the recycle bin is emptied of old entries. */
    static final Duration PURGE = Duration.ofHours(1);

    /** How often pending reason prompts are checked for the timeout. */
    static final Duration EXPIRE = Duration.ofSeconds(1);

    private static final Logger LOG = SeasonsLog.get();

    /** Placeholder for an empty journal payload field. */
    private static final String NONE = "-";

    /** The action word of an undo in the journal payload. */
    private static final String UNDO = "undo";

    /**
     * The four things a curator can do with a picked item, each tied to the icon of its menu
     * button and the permission that unlocks it.
     */
    public enum Action {
        MUSEUM("minecraft:item_frame", PERMISSION_MUSEUM),
        RETURN("minecraft:ender_chest", PERMISSION_RETURN),
        TAKE("minecraft:hopper", PERMISSION_TAKE),
        DESTROY("minecraft:lava_bucket", PERMISSION_DESTROY);

        /**
         * Item id used as the icon of this action's button in the action menu built by `picked`.
         */
        private final String icon;
        /**
         * Permission checked per curator in `allowed`; a curator only sees the actions whose
         * permission they hold.
         */
        private final String permission;

        Action(final String icon, final String permission) {
            this.icon = icon;
            this.permission = permission;
        }

        /** Lowercase name: message keys and journal payload. */
        public String word() {
            // For example DESTROY gives "destroy", which becomes part of keys such as
            // "curate.done.destroy" and the second field of the journal payload.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Reverses `word()` by scanning the values. An unknown word gives empty, which `recover`
         * turns into a failed outcome instead of throwing.
         */
        static Optional<Action> of(final String word) {
            for (final Action action : values()) {
                if (action.word().equals(word)) {
                    return Optional.of(action);
                }
            }
            return Optional.empty();
        }
    }

    /** Hands over an item to its owner's vault. */
    public record PlayerReturn(PlayerId owner,
                               NeutralItem item,
                               String why,
                               String ref) {
    }

    private final Platform platform;

    private final Supplier<ConfigSnapshot> config;

    private final ArchiveFiles archives;

    private final VaultFiles vaults;

    private final CurateFiles files;

    private final Museum museum;

    private final HallRenderer renderer;

    private final PlayerStore players;

    /**
     * File reads and writes are submitted here. Their results are hopped back to `serverThread`
     * before touching players, menus or inventories.
     */
    private final SerialWriter writer;

    private final Journal journal;

    /**
     * `open(player)` is consulted before each curation and undo; a non-empty result means the
     * player already has an unfinished operation, and the request is refused as busy.
     */
    private final JournalRecovery recovery;

    /**
     * Per-player hold taken before a curation or undo and released when it ends, so two operations
     * on the same player cannot overlap.
     */
    private final ArchiveHold hold;

    private final AuditLog audit;

    private final Announcer announcer;

    private final AdminAlerts alerts;

    /**
     * Test hooks called at fixed points of a curation (journalled, removed, delivered), so a crash
     * can be simulated between steps.
     */
    private final CrashPoints crash;

    private final Clock clock;

    /**
     * Runs tasks through the scheduler's global runner. It is used as the executor for every
     * `*Async` step that must run on the server thread.
     */
    private final Executor serverThread;

    /** Puts a returned item into the owner's vault. */
    private final Function<PlayerReturn, CompletableFuture<Void>> returns;

    /**
     * Second half of each curation id. It keeps two curations started in the same millisecond
     * apart.
     */
    private final AtomicLong counter = new AtomicLong();

    /**
     * At most one pending reason prompt per curator; a newer `ask` replaces the older prompt.
     */
    private final Map<PlayerId, Prompt> prompts = new ConcurrentHashMap<>();

    /** Per curator, the tail of their queued curations. */
    private final Map<PlayerId, CompletableFuture<Void>> queues = new ConcurrentHashMap<>();

    /**
     * Handle of the hourly recycle-bin purge, kept so `stop` can cancel it; null while stopped.
     */
    private @Nullable ScheduledTask purging;

    /**
     * Handle of the once-a-second prompt timeout check; null while stopped.
     */
    private @Nullable ScheduledTask expiring;

    /**
     * Only stores the collaborators; nothing is scheduled until `start` is called.
     */
    public Curation(final Platform platform,
                    final Supplier<ConfigSnapshot> config,
                    final ArchiveFiles archives,
                    final VaultFiles vaults,
                    final CurateFiles files,
                    final Museum museum,
                    final HallRenderer renderer,
                    final PlayerStore players,
                    final SerialWriter writer,
                    final Journal journal,
                    final JournalRecovery recovery,
                    final ArchiveHold hold,
                    final AuditLog audit,
                    final Announcer announcer,
                    final AdminAlerts alerts,
                    final CrashPoints crash,
                    final Clock clock,
                    final Function<PlayerReturn, CompletableFuture<Void>> returns) {
        this.platform = platform;
        this.config = config;
        this.archives = archives;
        this.vaults = vaults;
        this.files = files;
        this.museum = museum;
        this.renderer = renderer;
        this.players = players;
        this.writer = writer;
        this.journal = journal;
        this.recovery = recovery;
        this.hold = hold;
        this.audit = audit;
        this.announcer = announcer;
        this.alerts = alerts;
        this.crash = crash;
        this.clock = clock;
        this.returns = returns;
        // The method reference binds this platform's scheduler once, so each later `execute` goes
        // through `runGlobal`.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Purges once right away, so entries that expired while the server was down are cleared
     * without waiting an hour, then schedules the repeating purge and the prompt timeout check.
     */
    public void start() {
        purge();
        purging = platform.scheduler().runGlobalRepeating(PURGE, this::purge);
        expiring = platform.scheduler().runGlobalRepeating(EXPIRE, this::expire);
    }

    /**
     * Each task is cancelled only if running and then nulled, so calling `stop` twice or before
     * `start` does nothing.
     */
    public void stop() {
        if (purging != null) {
            purging.cancel();
            purging = null;
        }
        if (expiring != null) {
            expiring.cancel();
            expiring = null;
        }
    }

    /** {@code curate <player> <season>} and {@code curate undo <id>}. */
    public CommandNode command() {
        // The literal "undo" branch is declared before the generic player argument and needs the
        // destroy permission on top of the view permission. The season must be 1 or more.
        return CommandNode.literal("curate")
            .permission(PERMISSION_VIEW)
            .then(CommandNode.literal("undo")
                .permission(PERMISSION_DESTROY)
                .then(CommandNode.argument("id", ArgumentType.word())
                    .executes(this::undo)))
            .then(CommandNode.argument("player", ArgumentType.word())
                .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                    .executes(this::open)))
            .build();
    }

    /**
     * Entry point of `curate <player> <season>`; resolves the name and hands over to `show` with
     * the source so replies go back to it.
     */
    void open(final CommandSource source, final Arguments arguments) {
        final Messages messages = messages();
        // The view is an inventory menu, so the console gets a refusal instead.
        if (source.player().isEmpty()) {
            source.reply(messages.get("curate.player-only"));
            return;
        }
        final String name = arguments.string("player");
        final int season = arguments.integer("season");
        // Resolves online players first, then stored records by last name; a name seen on neither
        // side gives empty.
        final Optional<PlayerId> owner = player(name);
        // Players never seen can't be looked up.
        if (owner.isEmpty()) {
            source.reply(messages.get("hof.unknown-player", "name", name));
            return;
        }
        // The source is passed on so that the "opened" or "no archive" reply reaches the command
        // sender.
        show(source.player().get(), owner.get(), season, Optional.of(source));
    }

    /**
     * Used by the hall and by the cancel choice; without a command source, only the menu opens and
     * no chat reply is sent.
     */
    @Override
    public void openFor(final PlayerId viewer, final PlayerId owner, final int season) {
        show(viewer, owner, season, Optional.empty());
    }

    @Override
    public boolean mayView(final PlayerId player) {
        // Only the view permission is checked; the action permissions are checked per click in
        // `allowed`.
        return platform.permissions().has(player, PERMISSION_VIEW);
    }

    /** Reads the archive off the server thread and opens the curator view for it. */
    private void show(final PlayerId viewer,
                      final PlayerId owner,
                      final int season,
                      final Optional<CommandSource> source) {
        // The archive is read on the writer. The callback runs on the server thread because it
        // opens menus.
        writer.submit(() -> archives.read(owner, season)).whenCompleteAsync((found, failure) -> {
            if (failure != null) {
                LOG.error("Can't read an archive for the curator view", failure);
            }
            // A read that threw is treated like a missing archive once logged, so the viewer gets
            // the "no archive" reply instead of nothing.
            final Optional<ArchiveRecord> read = failure == null ? found : Optional.empty();
            // If the viewer logged off while the read was running, nothing is shown or replied.
            if (platform.players().find(viewer).isEmpty()) {
                return;
            }
            if (read.isEmpty()) {
                tell(source, messages().get("curate.no-archive",
                    "name", knownName(owner),
                    "season", Integer.toString(season)));
                return;
            }
            final ArchiveRecord record = read.get();
            tell(source, messages().get("curate.opened",
                "name", record.name(),
                "season", Integer.toString(season)));
            view(viewer, record);
        }, serverThread);
    }

    /**
     * Builds two parallel page lists from the same record: `pages` holds the items to display and
     * `slots` the archive slot behind each display position, so a click can be mapped back.
     */
    private void view(final PlayerId viewer, final ArchiveRecord record) {
        final Messages messages = messages();
        final List<List<Optional<NeutralItem>>> pages = ArchivePages.pages(record);
        final List<List<Optional<ArchiveSlot>>> slots = ArchivePages.slots(record);
        final List<Message> labels = new ArrayList<>();
        // One label per page, for example 3 pages give labels for page 1, 2 and 3, each carrying
        // "3" as the total.
        for (int i = 0; i < pages.size(); i++) {
            labels.add(messages.get("view.page", "page", Integer.toString(i + 1),
                "pages", Integer.toString(pages.size())));
        }
        final PagedView view = new PagedView(
            messages.get("curate.title",
                "name", record.name(),
                "season", Integer.toString(record.season())),
            pages,
            messages.get("view.previous"),
            messages.get("view.next"),
            labels);
        // The view is read-only: a click on a filled slot asks for the action.
        platform.menus().openWithdraw(viewer, view, 0, (page, slot) -> {
            // Clicks outside the mapped positions (another page size, the navigation row) are
            // ignored; an empty position maps to empty and does nothing.
            if (page < slots.size() && slot < slots.get(page).size()) {
                slots.get(page).get(slot).ifPresent(at -> picked(viewer, record, at));
            }
        });
    }

    /**
     * What the curator clicked, captured at click time. `itemHash` is compared with a fresh read
     * later to notice that the slot changed meanwhile.
     */
    private record Pick(PlayerId curator,
                        PlayerId owner,
                        String ownerName,
                        int season,
                        ArchiveSlot slot,
                        NeutralItem item,
                        String itemHash) {
    }

    /**
     * A pick waiting for its reason. `anchor` is only set for MUSEUM; `expires` is when `expire`
     * drops it.
     */
    private record Prompt(Pick pick, Action action, Optional<String> anchor, Instant expires) {
    }

    /**
     * Turns a click into an action menu listing only the actions this curator may use, followed by
     * a cancel button.
     */
    private void picked(final PlayerId curator,
                        final ArchiveRecord record,
                        final ArchiveSlot slot) {
        final Optional<NeutralItem> item = record.item(slot);
        if (item.isEmpty()) {
            return; // nothing in this slot
        }
        // The hash is taken from the item as shown now; `start` refuses the curation if the
        // archive no longer matches it.
        final Pick pick = new Pick(
            curator, record.player(), record.name(), record.season(),
            slot, item.get(), hash(item));
        // Built once and passed to `chose`, so the menu index and the action list use the same
        // order.
        final List<Action> allowed = allowed(curator);
        final Messages messages = messages();
        if (allowed.isEmpty()) {
            // A curator without any action right may only look.
            platform.players().sendMessage(curator, messages.get("curate.view-only"));
            return;
        }
        final List<Menus.Choice> choices = new ArrayList<>();
        for (final Action action : allowed) {
            choices.add(new Menus.Choice(action.icon,
                messages.get("curate.action." + action.word(), "name", record.name())));
        }
        // Cancel is added last, so its index equals `allowed.size()`, which `chose` treats as
        // cancel.
        choices.add(new Menus.Choice("minecraft:barrier", messages.get("curate.action.cancel")));
        platform.menus().openChoice(curator,
            messages.get("curate.actions", "item", describe(item.get())),
            choices,
            choice -> chose(pick, allowed, choice));
    }

    /**
     * Checks each action's permission in declaration order, so for example a curator with return
     * and destroy rights gets [RETURN, DESTROY].
     */
    private List<Action> allowed(final PlayerId curator) {
        final List<Action> allowed = new ArrayList<>();
        for (final Action action : Action.values()) {
            if (platform.permissions().has(curator, action.permission)) {
                allowed.add(action);
            }
        }
        return allowed;
    }

    /** Index = position in {@code allowed}; one past it is 'cancel'. */
    private void chose(final Pick pick, final List<Action> allowed, final int choice) {
        // With allowed = [RETURN, DESTROY], choice 0 is RETURN, 1 is DESTROY and 2 is cancel,
        // which reopens the curator view on the same archive.
        if (choice >= allowed.size()) {
            openFor(pick.curator(), pick.owner(), pick.season());
            return;
        }
        final Action action = allowed.get(choice);
        // Only MUSEUM needs a second choice, the plinth; other actions go straight to the reason
        // prompt.
        if (action != Action.MUSEUM) {
            ask(pick, action, Optional.empty());
            return;
        }
        // The free plinths are fetched asynchronously; a failed lookup is handled like an empty
        // list, closing the menu and telling the curator.
        museum.freePlinths().whenComplete((free, failure) -> {
            if (failure != null || free.isEmpty()) {
                if (failure != null) {
                    LOG.error("Can't list the free museum plinths", failure);
                }
                platform.menus().close(pick.curator());
                platform.players().sendMessage(pick.curator(), messages().get("curate.no-plinth"));
                return;
            }
            final List<Menus.Choice> plinths = new ArrayList<>();
            // Buttons keep the order of `free`, so the picked index maps straight back to its
            // anchor with `free.get(plinth)`.
            for (final String anchor : free) {
                plinths.add(new Menus.Choice("minecraft:name_tag",
                    new Message("<anchor>", java.util.Map.of("anchor", anchor))));
            }
            platform.menus().openChoice(pick.curator(),
                messages().get("curate.plinths"), plinths,
                plinth -> ask(pick, Action.MUSEUM, Optional.of(free.get(plinth))));
        });
    }

    /**
     * Closes the menu first so the curator can type, and computes the deadline now, two minutes
     * ahead.
     */
    private void ask(final Pick pick, final Action action, final Optional<String> anchor) {
        final PlayerId curator = pick.curator();
        platform.menus().close(curator);
        final Prompt prompt = new Prompt(pick, action, anchor, clock.instant().plus(PROMPT));
        // With reasons not required, the prompt is never stored; the curation is queued at once
        // with the stock "no reason" text.
        if (!config.get().config().curate().requireReason()) {
            queue(curator, () -> run(prompt, messages().text("curate.no-reason")));
            return;
        }
        // Replaces any earlier prompt of this curator, so only the latest pick is answered by the
        // next chat line.
        prompts.put(curator, prompt);
        platform.players().sendMessage(curator, messages().get("curate.prompt",
            "verb", messages().text("curate.verb." + action.word()),
            "item", describe(pick.item())));
    }

    // --- the chat prompt (ChatInput) --------------------------------------------------------

    /** Drops reason prompts whose time ran out. */
    private void expire() {
        // One `now` is used for the whole sweep. A prompt made at t=0 expires at t=120s and is
        // dropped by the first run at or after that.
        final Instant now = clock.instant();
        // Iterates over a copy so prompts can be removed while iterating.
        for (final java.util.Map.Entry<PlayerId, Prompt> entry : List.copyOf(prompts.entrySet())) {
            final Prompt prompt = entry.getValue();
            // The two-argument remove only succeeds if the map still holds this very prompt. A
            // prompt replaced or answered in the meantime is neither dropped nor reported as timed
            // out.
            if (!now.isBefore(prompt.expires()) && prompts.remove(entry.getKey(), prompt)) {
                say(entry.getKey(), "curate.timed-out", "item", describe(prompt.pick().item()));
            }
        }
    }

    @Override
    public boolean typed(final PlayerId player, final String text) {
        // Returning false leaves the chat line to other handlers when this player has no prompt
        // pending.
        final Prompt prompt = prompts.get(player);
        // The conditional remove lets exactly one caller claim a prompt, even if two lines arrive
        // close together.
        if (prompt == null || !prompts.remove(player, prompt)) {
            return false;
        }
        // The answer is handled on the server thread.
        serverThread.execute(() -> answered(prompt, text.strip()));
        return true;
    }

    /**
     * The answer is compared after `strip`, so "  Cancel " also cancels.
     */
    private void answered(final Prompt prompt, final String reason) {
        final PlayerId curator = prompt.pick().curator();
        final String item = describe(prompt.pick().item());
        // 'cancel' in any letter case stops the curation; the prompt is already removed, so
        // nothing else happens.
        if (reason.equalsIgnoreCase("cancel")) {
            platform.players().sendMessage(curator, messages().get("curate.cancelled", "item", item));
            return;
        }
        if (reason.isEmpty()) {
            // The same prompt goes back with its original deadline, so an empty reply does not
            // extend the two minutes.
            prompts.put(curator, prompt); // give them another chance
            platform.players().sendMessage(curator, messages().get("curate.reason-required"));
            return;
        }
        queue(curator, () -> run(prompt, reason));
    }

    /** Whether an open curation in the journal concerns this player's archive. */
    public boolean curating(final PlayerId owner) {
        // Reads the open operations from the journal entries and matches the owner field (index 2)
        // of each CURATE start payload against this player's UUID text.
        final String who = owner.toString();
        // Only payloads with exactly seven fields are considered, the layout that `start` and
        // `restore` write.
        return JournalRecovery.openOperations(journal.entries()).stream()
            .filter(op -> op.operation() == Operation.CURATE)
            .map(op -> op.steps().getFirst().payloadHash().split("/", -1))
            .anyMatch(payload -> payload.length == 7 && payload[2].equals(who));
    }

    /** The curator left: a pending prompt is dropped. */
    public void left(final PlayerId player) {
        // Drops the prompt without a message, since the curator is no longer online to read it.
        prompts.remove(player);
    }

    /** One curation at a time per curator. */
    private void queue(final PlayerId curator,
                       final java.util.function.Supplier<CompletableFuture<Void>> transaction) {
        // The new curation runs only after the previous tail completes. `exceptionally` turns a
        // failure into a normal completion, so one failed curation does not block the next one in
        // that curator's queue.
        queues.compute(curator, (who, tail) -> (tail == null
                ? CompletableFuture.<Void>completedFuture(null) : tail)
            .thenCompose(done -> transaction.get())
            .exceptionally(failure -> {
                LOG.error("A curation by {} failed", curator, failure);
                return null;
            }));
    }

    // --- the operation -----------------------------------------------------------------------

    /** How a curation turned out. */
    private enum Delivery { DELIVERED, FULL, PLINTH_TAKEN, CHANGED, BUSY }

    /** How far a running curation got, for settling it after a failure. */
    private static final class Progress {
        /**
         * Written by whichever thread finishes a step and read by `settleFailed`, hence
         * `volatile`. `removed` is reset to false if the archive is put back after a failed
         * delivery.
         */
        volatile boolean removed;
        volatile boolean delivered;
        volatile boolean finished;
    }

    /** Runs a curation on the server thread; completes once it has ended, whatever the outcome. */
    private CompletableFuture<Void> run(final Prompt prompt, final String reason) {
        // The returned future completes normally even when the curation fails. That keeps `queue`
        // moving and makes `run` its only output signal.
        final CompletableFuture<Void> done = new CompletableFuture<>();
        serverThread.execute(() -> {
            try {
                // `start` may also throw synchronously, for example from a hold or lookup; that is
                // caught here so `done` still completes.
                start(prompt, reason).whenComplete((result, failure) -> done.complete(null));
            } catch (final RuntimeException e) {
                LOG.error("A curation stopped", e);
                done.complete(null);
            }
        });
        return done;
    }

    /**
     * Checks preconditions, then runs keep copy, journal start, remove from archive, deliver, undo
     * the removal if not delivered, release copy and journal done. Afterwards it releases the
     * holds and reports.
     */
    private CompletableFuture<Void> start(final Prompt prompt, final String reason) {
        final Pick pick = prompt.pick();
        final PlayerId curator = pick.curator();
        final Action action = prompt.action();
        // The curator may have logged off while waiting in the queue; then the curation is
        // silently skipped.
        if (platform.players().find(curator).isEmpty()) {
            return CompletableFuture.completedFuture(null); // left in the meantime
        }
        // Owner and curator are held for the operation and must have no open one.
        final Set<PlayerId> involved = new LinkedHashSet<>(List.of(pick.owner(), curator));
        // A set keeps a single entry when a curator curates their own archive, so the same player
        // is not held twice. `holdAll` releases any hold it took if one fails.
        if (!holdAll(involved)) {
            say(curator, "curate.busy", "name", pick.ownerName());
            return CompletableFuture.completedFuture(null);
        }
        // Holds are taken first and released on refusal, so no other operation can open between
        // this check and the start entry.
        if (involved.stream().anyMatch(p -> !recovery.open(p).isEmpty())) {
            releaseAll(involved);
            say(curator, "curate.busy", "name", pick.ownerName());
            return CompletableFuture.completedFuture(null);
        }
        final String curatorName = knownName(curator);
        // Base-36 milliseconds plus a counter, for example millis 1000 and counter 1 give "rs-1".
        // The same id names the kept copy, the journal entries, the vault reference and the undo.
        final String id = Long.toString(clock.millis(), 36) + "-" + counter.incrementAndGet();
        // Shared with `settleFailed`, which uses it to decide whether the item must be put back.
        final Progress progress = new Progress();
        final CompletableFuture<Delivery> chain = writer.submit(
                () -> archives.read(pick.owner(), pick.season()))
            .thenComposeAsync(read -> {
                // A missing archive or a different hash in the picked slot ends with CHANGED
                // before anything is kept or journalled.
                if (read.isEmpty() || !hash(read.get().item(pick.slot())).equals(pick.itemHash())) {
                    // The archive or the item changed meanwhile — no operation gets filed.
                    return CompletableFuture.completedFuture(Delivery.CHANGED);
                }
                final ArchiveRecord record = read.get();
                // The curator's inventory before the take; recovery compares against it.
                final String before;
                // For TAKE only, the curator's inventory hash is recorded; `recover` counts the
                // take as done if the inventory no longer matches it.
                if (action == Action.TAKE) {
                    // Saved first so the snapshot matches the stored data.
                    platform.players().saveData(curator);
                    before = ArchiveHash.of(platform.inventories().snapshot(curator), false);
                }
                else {
                    before = NONE;
                }
                // The kept copy holds the item, reason, curator and time; `deliver` uses it for
                // the museum label, the vault text and the recycle entry.
                final CurateFiles.Kept kept = new CurateFiles.Kept(id, pick.owner(), record.name(),
                    pick.season(), pick.slot(), curatorName, reason,
                    clock.instant(), pick.item());
                // Seven '/'-separated fields: id, action, owner UUID, slot key, item hash, anchor
                // or "-", inventory hash or "-". `curating` and `recover` split them back by
                // position.
                final String payload = String.join("/",
                    id, action.word(), pick.owner().toString(), pick.slot().key(),
                    pick.itemHash(), prompt.anchor().orElse(NONE), before);
                // The copy is written before the journal entry and the removal. An item that
                // leaves the archive therefore has a copy that can be restored.
                return writer.submit(() -> {
                        files.keep(kept); // a copy before anything moves
                        return true;
                    })
                    .thenCompose(k -> journal.append(
                        JournalKind.CURATE_STARTED, curator, pick.season(), payload))
                    .thenApplyAsync(entry -> {
                        // Runs on the server thread, after the start entry is journalled and
                        // before the archive changes.
                        crash.reached(CrashPoint.CURATE_JOURNALLED, curator);
                        return entry;
                    }, serverThread)
                    // Remove the item from the archive.
                    .thenCompose(entry -> writer.submit(() -> {
                        // Rewrites the record with the slot emptied; from here on a failure needs
                        // the copy to restore the item.
                        archives.rewrite(record.with(pick.slot(), Optional.empty()));
                        progress.removed = true;
                        return true;
                    }))
                    .thenComposeAsync(removed -> {
                        // Delivery runs on the server thread because TAKE touches the curator's
                        // inventory.
                        crash.reached(CrashPoint.CURATE_REMOVED, curator);
                        return deliver(prompt, kept, reason);
                    }, serverThread)
                    .thenComposeAsync(delivery -> {
                        // `delivered` is set before the crash point, so a failure after it leaves
                        // the item where it landed.
                        if (delivery == Delivery.DELIVERED) {
                            progress.delivered = true;
                            crash.reached(CrashPoint.CURATE_DELIVERED, curator);
                            return CompletableFuture.completedFuture(delivery);
                        }
                        // Delivery failed: the archive is put back as it was.
                        return writer.submit(() -> {
                            // Writes back the record as read before the removal, so the slot holds
                            // the item again; `removed` is then cleared so `settleFailed` does not
                            // restore it twice.
                            archives.rewrite(record);
                            progress.removed = false;
                            return delivery;
                        });
                    }, serverThread)
                    .thenCompose(delivery -> writer.submit(() -> {
                            // After either outcome the kept copy is released and the 'done' entry
                            // closes the operation. `finished` marks that no settling is needed.
                            files.release(id);
                            return true;
                        })
                        .thenCompose(r -> journal.append(JournalKind.CURATE_DONE,
                            curator, pick.season(), id))
                        .thenApply(entry -> {
                            progress.finished = true;
                            return delivery;
                        }));
            }, serverThread);
        // A failure anywhere in the chain becomes a null delivery after logging. Null then means
        // "stopped", which `report` tells the curator as failed.
        return chain
            .handle((delivery, failure) -> {
                if (failure != null) {
                    LOG.error("Curation {} of {} stopped", id, pick.ownerName(), failure);
                }
                // A null with `finished` still false is passed to `settleFailed` by the next step.
                // If 'done' was already written, nothing is left to settle.
                return failure == null ? delivery : null;
            })
            // A failure before 'done' is settled here, so the item is neither lost nor doubled.
            .thenCompose(delivery -> (delivery == null && !progress.finished)
                ? settleFailed(pick, id, progress).thenApply(settled -> (Delivery) null)
                : CompletableFuture.completedFuture(delivery))
            .thenAcceptAsync(delivery -> {
                // Holds are released on the server thread only after settling, so the owner and
                // curator stay locked until the item's state is final.
                releaseAll(involved);
                report(prompt, reason, id, curatorName, delivery);
            }, serverThread);
    }

    /**
     * Settles a curation that stopped with an error: if the item left the archive but wasn't
     * delivered, the kept copy goes back into the archive, and the operation gets its 'done'.
     */
    private CompletableFuture<Void> settleFailed(final Pick pick,
                                                 final String id,
                                                 final Progress progress) {
        // Runs on the writer and puts the kept copy back only when the item was removed and not
        // delivered. In any case it releases the copy and journals 'done'.
        return writer.submit(() -> {
                if (progress.removed && !progress.delivered) {
                    // The copy goes back only if both the copy and the archive exist and the slot
                    // is still empty, so nothing already placed there is overwritten.
                    final Optional<CurateFiles.Kept> kept = files.kept(id);
                    final Optional<ArchiveRecord> record = archives.read(pick.owner(), pick.season());
                    if (kept.isPresent() && record.isPresent()
                            && record.get().item(pick.slot()).isEmpty()) {
                        archives.rewrite(record.get().with(pick.slot(), Optional.of(kept.get().item())));
                    }
                }
                // Reached whatever the branch above found, so the copy is released even when the
                // item never left.
                files.release(id);
                return true;
            })
            .thenCompose(put -> journal.append(
                JournalKind.CURATE_DONE, pick.curator(), pick.season(), id))
            .thenApply(entry -> (Void) null)
            .exceptionally(failure -> {
                // If settling itself fails, no 'done' is written and the operation stays open in
                // the journal for `recover`.
                LOG.error("Can't settle curation {}; recovery will try at the next restart",
                    id, failure);
                return null;
            });
    }

    // --- delivery ----------------------------------------------------------------------------

    /** Moves the item to where the action sends it. */
    private CompletableFuture<Delivery> deliver(final Prompt prompt,
                                                final CurateFiles.Kept kept,
                                                final String reason) {
        // Each action completes with DELIVERED or with the reason it couldn't; a thrown failure is
        // settled by `start`.
        final Pick pick = prompt.pick();
        return switch (prompt.action()) {
            // `orElseThrow` relies on `chose` always attaching an anchor to MUSEUM. A false result
            // from the museum means the plinth was taken meanwhile.
            case MUSEUM -> museum.placeCurated(prompt.anchor().orElseThrow(), pick.item(),
                    pick.season(), kept.name(), kept.id())
                .thenApply(placed -> placed ? Delivery.DELIVERED : Delivery.PLINTH_TAKEN);
            // The vault entry carries `ref(id)`, which is how `recover` later checks that a return
            // arrived.
            case RETURN -> returns.apply(new PlayerReturn(pick.owner(), pick.item(),
                    "returned by " + kept.curator() + ": " + reason, ref(kept.id())))
                .thenApplyAsync(done -> Delivery.DELIVERED, serverThread);
            case TAKE -> {
                // A curator who logged off or whose inventory refuses the item gives FULL, after
                // which `start` rewrites the archive as it was.
                final PlayerId curator = pick.curator();
                if (platform.players().find(curator).isEmpty()
                    || !platform.inventories().give(curator, pick.item())) {
                    yield CompletableFuture.completedFuture(Delivery.FULL);
                }
                // Saved right away so the given item isn't lost.
                platform.players().saveData(curator);
                yield CompletableFuture.completedFuture(Delivery.DELIVERED);
            }
            // The item only moves into the recycle bin under the curation id, which `undo` uses to
            // find it.
            case DESTROY -> writer.submit(() -> {
                files.recycle(kept); // into the recycle bin, where it can be undone
                return Delivery.DELIVERED;
            }).thenApplyAsync(delivery -> delivery, serverThread);
        };
    }

    /**
     * Runs after the holds are released and tells the curator, the audit and, on success, the
     * owner and others. A null delivery means the curation stopped with an error.
     */
    private void report(final Prompt prompt,
                        final String reason,
                        final String id,
                        final String curatorName,
                        final @Nullable Delivery delivery) {
        final Pick pick = prompt.pick();
        final Action action = prompt.action();
        final PlayerId curator = pick.curator();
        final String item = describe(pick.item());
        final String season = Integer.toString(pick.season());
        final String anchor = prompt.anchor().orElse(NONE);
        // A stopped curation gets only a failure message; nothing is audited here, the settlement
        // is only logged.
        if (delivery == null) {
            say(curator, "curate.failed", "item", item);
            return;
        }
        // The audit gets every detail, including the item's full data.
        final String destination = messages().text("curate.destination." + action.word(),
            "anchor", anchor, "name", pick.ownerName(), "curator", curatorName, "id", id);
        // For example season 3, slot key "s12" and a stone stack give "Season 3, s12, 3 ×
        // minecraft:stone to …; reason: …; item: <base64>".
        final String details = "Season " + season + ", " + pick.slot().key()
            + ", " + item + " to " + destination
            + "; reason: " + reason
            + "; item: " + snapshot(pick.item());
        // Only DELIVERED goes on to notify the owner and others; FULL and PLINTH_TAKEN are audited
        // as refused; CHANGED and BUSY only reach the curator.
        switch (delivery) {
            case DELIVERED -> {
                audit.record(curatorName, "curate " + action.word(), pick.ownerName(), "ok", details);
                LOG.info("Curation by {}: {} {}'s {}",
                    curatorName, action.word(), pick.ownerName(), item);
                say(curator, "curate.done." + action.word(),
                    "item", item, "anchor", anchor, "name", pick.ownerName(), "id", id);
                delivered(pick, action, reason, curatorName, destination);
            }
            case FULL -> {
                audit.record(curatorName, "curate " + action.word(), pick.ownerName(), "refused", details);
                say(curator, "curate.full", "item", item);
            }
            case PLINTH_TAKEN -> {
                audit.record(curatorName, "curate " + action.word(), pick.ownerName(), "refused", details);
                say(curator, "curate.plinth-taken", "anchor", anchor, "item", item);
            }
            // A CHANGED pick never filed an operation, so it has nothing to audit.
            case CHANGED -> say(curator, "curate.changed");
            case BUSY -> say(curator, "curate.busy", "name", pick.ownerName());
            default -> {
            }
        }
    }

    /**
     * Fans out a successful curation: owner notice (sent now or stored), admin alert, Discord
     * announcement and a redraw of the owner's figure.
     */
    private void delivered(final Pick pick,
                           final Action action,
                           final String reason,
                           final String curatorName,
                           final String destination) {
        final String item = describe(pick.item());
        final String season = Integer.toString(pick.season());
        // The owner learns the reason too; if offline, the notice is stored on their record.
        notice(pick.owner(), "curate.notice." + action.word(),
            "item", item, "season", season, "reason", reason);
        alerts.alert("alerts.curate",
            "curator", curatorName, "verb", messages().text("curate.alert-verb." + action.word()),
            "item", item, "name", pick.ownerName(), "season", season,
            "slot", pick.slot().key(), "destination", destination, "reason", reason);
        announcer.discord("curate.discord." + action.word(),
            "item", item, "name", pick.ownerName(), "season", season);
        // The owner's figure shows the change.
        redraw(pick.owner(), pick.season());
    }

    // --- curate undo -------------------------------------------------------------------------

    void undo(final CommandSource source, final Arguments arguments) {
        // The id is the curation id shown in the "done" message of a destroy.
        final String id = arguments.string("id");
        // The console acts under the configured console name.
        final String actor = source.player().map(this::knownName)
            .orElse(messages().text("config.console-name"));
        // The lookup reads files, so it runs on the writer; the restore continues on the server
        // thread.
        writer.submit(() -> recycled(id)).thenComposeAsync(found -> {
                if (found.isEmpty()) {
                    source.reply(messages().get("curate.undo.unknown", "id", id));
                    return CompletableFuture.completedFuture(null);
                }
                return restore(source, actor, found.get());
            }, serverThread)
            .exceptionally(failure -> {
                // Any failure, including from `restore`, is logged and sent back to the sender
                // with the exception message.
                LOG.error("Undoing curation {} failed", id, failure);
                source.reply(messages().get("curate.undo.failed",
                    "error", String.valueOf(failure.getMessage())));
                return null;
            });
    }

    /** An entry older than {@link #KEEP} counts as gone and is purged here. */
    private Optional<CurateFiles.Kept> recycled(final String id) throws IOException {
        // Example: an entry recycled at time T with KEEP of 30 days is purged and reported unknown
        // once T + 30 days is before now, even if the hourly purge hasn't run yet.
        final Optional<CurateFiles.Kept> kept = files.recycled(id);
        if (kept.isPresent() && kept.get().at().plus(KEEP).isBefore(clock.instant())) {
            purge(kept.get());
            return Optional.empty();
        }
        return kept;
    }

    /**
     * Restores a recycled item into its original archive slot as a journalled operation of its
     * own. Only the owner is held, since no curator inventory is involved.
     */
    private CompletableFuture<Void> restore(final CommandSource source,
                                            final String actor,
                                            final CurateFiles.Kept kept) {
        final PlayerId owner = kept.owner();
        final String item = describe(kept.item());
        final String season = Integer.toString(kept.season());
        // The owner is held and must have no open operation: the restore is itself one.
        if (!hold.hold(owner)) {
            source.reply(messages().get("curate.busy", "name", kept.name()));
            return CompletableFuture.completedFuture(null);
        }
        // A hold alone is not enough; an operation left open from before a restart still blocks
        // the owner until recovery settles it.
        if (!recovery.open(owner).isEmpty()) {
            hold.release(owner);
            source.reply(messages().get("curate.busy", "name", kept.name()));
            return CompletableFuture.completedFuture(null);
        }
        // For example curation "rs-1" gives "rs-1-undo", which is also the id written with the
        // matching 'done' entry.
        final String instance = kept.id() + "-undo";
        // Same seven-field layout as a curation, with "undo" as the action and the recycled
        // curation's id in the last field; `recoverUndo` reads it from there.
        final String payload = String.join("/",
            instance, UNDO, owner.toString(), kept.slot().key(),
            hash(Optional.of(kept.item())), NONE, kept.id());
        // The archive must still exist and the slot must be free; in either refusal nothing is
        // journalled, so no operation stays open.
        return writer.submit(() -> archives.read(owner, kept.season()))
            .thenComposeAsync(read -> {
                if (read.isEmpty()) {
                    source.reply(messages().get("curate.undo.no-archive",
                        "name", kept.name(), "season", season, "item", item));
                    return CompletableFuture.completedFuture(false);
                }
                // An occupied slot is never overwritten; the item stays in the recycle bin.
                if (read.get().item(kept.slot()).isPresent()) {
                    source.reply(messages().get("curate.undo.slot-taken",
                        "name", kept.name(), "season", season, "item", item));
                    return CompletableFuture.completedFuture(false);
                }
                final ArchiveRecord record = read.get();
                // The start entry is written before the rewrite, so a crash in between leaves an
                // open operation for `recoverUndo`.
                return journal.append(JournalKind.CURATE_STARTED, owner, kept.season(), payload)
                    .thenCompose(entry -> writer.submit(() -> {
                        // The archive is rewritten before the bin entry is removed, so a failure
                        // between the two leaves the item in both places, not in neither.
                        archives.rewrite(record.with(kept.slot(), Optional.of(kept.item())));
                        files.unrecycle(kept.id()); // out of the bin once back in the archive
                        return true;
                    }))
                    .thenCompose(put -> journal.append(
                        JournalKind.CURATE_DONE, owner, kept.season(), instance)
                        .thenApply(entry -> put));
            }, serverThread)
            .whenCompleteAsync((restored, failure) -> {
                // Released on the server thread whatever the outcome, including refusals, which
                // completed with false.
                hold.release(owner);
                // Refusals already replied, so only a real failure sends a message here; nothing
                // is audited.
                if (failure != null || !Boolean.TRUE.equals(restored)) {
                    if (failure != null) {
                        LOG.error("Undoing curation {} stopped", kept.id(), failure);
                        source.reply(messages().get("curate.undo.failed",
                            "error", String.valueOf(failure.getMessage())));
                    }
                    // An item not restored stays in the recycle bin.
                    return;
                }
                // The audit names the actor and the original curation id, so the restore can be
                // traced back to the destroy.
                audit.record(actor, "curate undo", kept.name(), "ok",
                    "Season " + season + ", " + kept.slot().key() + ", " + item
                        + " back from the recycle bin (" + kept.id() + ")");
                source.reply(messages().get("curate.undo.done",
                    "item", item, "name", kept.name(), "season", season));
                notice(owner, "curate.notice.undo", "item", item, "season", season);
                alerts.alert("alerts.curate-undo", "curator", actor, "item", item,
                    "name", kept.name(), "season", season, "slot", kept.slot().key(),
                    "id", kept.id());
                announcer.discord("curate.discord.undo",
                    "item", item, "name", kept.name(), "season", season);
                redraw(owner, kept.season());
            }, serverThread)
            .thenApply(restored -> null);
    }

    /** Empties entries older than {@link #KEEP} from the recycle bin. */
    private void purge() {
        // The cutoff is now minus KEEP; `files.purge` returns the entries it removed so each gets
        // an audit line.
        final Instant before = clock.instant().minus(KEEP);
        writer.submit(() -> files.purge(before)).whenComplete((gone, failure) -> {
            if (failure != null) {
                LOG.error("Can't empty the recycle bin", failure);
                return;
            }
            // Runs on whichever thread completes the writer's future; it only writes audit lines.
            gone.forEach(this::purged);
        });
    }

    /** Removes one expired entry from the recycle bin. */
    private void purge(final CurateFiles.Kept kept) throws IOException {
        // Used for a single entry found expired during `undo`, and shares its audit line with the
        // periodic purge.
        files.unrecycle(kept.id());
        purged(kept);
    }

    private void purged(final CurateFiles.Kept kept) {
        // The audit actor is "Seasons" because the plugin purges the entry without a player
        // command.
        audit.record("Seasons", "curate purge", kept.name(), "ok",
            "Season " + kept.season() + ", " + kept.slot().key() + ", " + describe(kept.item())
                + " left the recycle bin after 30 days (" + kept.id() + ")");
    }

    /** The handler for curation operations in the recovery engine. */
    public RecoveryHandler recovery() {
        // Registered with the recovery engine, which calls it once per open CURATE operation left
        // in the journal.
        return this::recover;
    }

    private CompletableFuture<RecoveryOutcome> recover(final OpenOperation operation) {
        // The payload of the first step is the start payload; `-1` keeps empty trailing fields, so
        // the field count check stays exact.
        final String[] payload = operation.steps().getFirst().payloadHash().split("/", -1);
        // A wrong field count or an entry without a player cannot be settled and is reported as
        // failed instead of guessed.
        if (payload.length != 7 || operation.player().isEmpty()) {
            return CompletableFuture.completedFuture(
                RecoveryOutcome.failed("a curation entry with a damaged payload"));
        }
        final String id = payload[0];
        final String word = payload[1];
        // An unparsable slot key or owner UUID is also reported as a damaged payload.
        final Optional<ArchiveSlot> slot = ArchiveSlot.parse(payload[3]);
        final PlayerId owner;
        try {
            owner = new PlayerId(java.util.UUID.fromString(payload[2]));
        }
        catch (final IllegalArgumentException e) {
            return CompletableFuture.completedFuture(
                RecoveryOutcome.failed("a curation entry with a damaged payload"));
        }
        if (slot.isEmpty()) {
            return CompletableFuture.completedFuture(
                RecoveryOutcome.failed("a curation entry with a damaged payload"));
        }
        final String itemHash = payload[4];
        final String anchor = payload[5];
        final String before = payload[6];
        final PlayerId curator = operation.player().get();
        final int season = operation.season();
        // An undo entry is settled separately; its last field is the recycled curation's id,
        // passed on as `id`.
        if (word.equals(UNDO)) {
            return recoverUndo(operation, owner, season, slot.get(), itemHash, before);
        }
        final Optional<Action> action = Action.of(word);
        if (action.isEmpty()) {
            return CompletableFuture.completedFuture(
                RecoveryOutcome.failed("a curation entry with an unknown action " + word));
        }
        // Taking needs the curator's inventory: wait until they are online.
        if (action.get() == Action.TAKE && platform.players().find(curator).isEmpty()) {
            // Returning waitForPlayer lets the engine retry once the curator is back online.
            return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
        }
        // Reads everything from files in one writer task, checking per action whether the item
        // reached its destination.
        return writer.submit(() -> {
            final Optional<ArchiveRecord> record = archives.read(owner, season);
            // MUSEUM checks the plinth holds this id, RETURN the vault reference, DESTROY the
            // recycle entry; TAKE needs the live inventory and is decided later on the server
            // thread.
            final boolean arrived = switch (action.get()) {
                case MUSEUM -> museum.holds(anchor, id);
                case RETURN -> vaults.delivered(owner, ref(id));
                case TAKE -> false; // replaced just below by the look at the inventory
                case DESTROY -> files.recycled(id).isPresent();
            };
            // The kept copy is read too, since a putBack needs the item from it.
            return new Found(record, files.kept(id), arrived);
        }).thenComposeAsync(found -> {
            // The item counts as still in the archive only if the slot's hash equals the hash
            // recorded at the start.
            final boolean inArchive = found.record().isPresent()
                && hash(found.record().get().item(slot.get())).equals(itemHash);
            // Checked again because the curator may have left while the files were read.
            if (action.get() == Action.TAKE && platform.players().find(curator).isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
            }
            // For TAKE, example: if the slot is empty and the inventory hash differs from the
            // payload's "before", the take stands; an unchanged inventory means the item goes
            // back.
            final boolean arrived = switch (action.get()) {
                // Taken counts as arrived when the item left the archive and the curator's
                // inventory differs from its state before the take.
                case TAKE -> !inArchive
                    && !ArchiveHash.of(platform.inventories().snapshot(curator), false).equals(before);
                default -> found.arrived();
            };
            // `settle` writes the outcome on the writer and finishes on the server thread.
            return settle(operation, id, action.get(), owner, season, slot.get(),
                found, inArchive, arrived);
        }, serverThread);
    }

    /**
     * Snapshot of file state gathered by `recover` on the writer thread.
     */
    private record Found(Optional<ArchiveRecord> record,
                         Optional<CurateFiles.Kept> kept,
                         boolean arrived) {
    }

    /**
     * Picks one of three outcomes in order: still in the archive, arrived, or put back from the
     * copy. If neither archive nor copy holds the item, the operation fails and stays for a person
     * to look at.
     */
    private CompletableFuture<RecoveryOutcome> settle(final OpenOperation operation,
                                                      final String id,
                                                      final Action action,
                                                      final PlayerId owner,
                                                      final int season,
                                                      final ArchiveSlot slot,
                                                      final Found found,
                                                      final boolean inArchive,
                                                      final boolean arrived) {
        // The item never left, it arrived, or it goes back into the archive from the kept copy.
        boolean putBack = false;
        final String what;
        // Checked first, so an item still in place is never copied back a second time.
        if (inArchive) {
            what = "the item never left the archive";
        }
        else if (arrived) {
            what = "the item had arrived, so the curation stands";
        }
        else if (found.kept().isEmpty() || found.record().isEmpty()) {
            // Putting back needs both the archive record and the kept copy; without either, no
            // 'done' is written.
            return CompletableFuture.completedFuture(RecoveryOutcome.failed("curation "
                + id + " left neither the archive nor its copy holding the item"));
        }
        else {
            what = "the item hadn't arrived, so it is back in the archive";
            putBack = true;
        }
        // Copied into an effectively final local so the lambda below can read it.
        final boolean back = putBack;
        // The record's name is preferred; without a record the best known name of the owner is
        // used.
        final String name = found.record().map(ArchiveRecord::name).orElse(knownName(owner));
        return writer.submit(() -> {
                if (back) {
                    // Only the put-back case rewrites the archive, using the record read during
                    // recovery.
                    archives.rewrite(found.record().get().with(slot, Optional.of(found.kept().get().item())));
                }
                // Every settled outcome releases the copy and closes the operation with 'done'.
                files.release(id);
                return true;
            })
            .thenCompose(done -> journal.append(
                JournalKind.CURATE_DONE, operation.player().orElseThrow(), season, id))
            .thenApplyAsync(entry -> {
                // Each recovered curation is logged and audited with the outcome text chosen
                // above.
                LOG.info("Recovered curation {} of {}: {}", id, name, what);
                audit.record("Seasons", "curate " + action.word(), name, "recovered", what);
                // Only a curation that stands tells the owner.
                if (arrived && found.kept().isPresent()) {
                    final CurateFiles.Kept kept = found.kept().get();
                    notice(owner, "curate." + "notice." + action.word(),
                        "item", describe(kept.item()), "season", Integer.toString(season),
                        "reason", kept.reason());
                }
                // Redrawn in every outcome, since the archive may have changed before the crash.
                redraw(owner, season);
                return RecoveryOutcome.finished();
            }, serverThread);
    }

    /**
     * Here `id` is the recycled curation's id, not the undo's. The bin entry is named by the
     * former and the 'done' entry by "<id>-undo".
     */
    private CompletableFuture<RecoveryOutcome> recoverUndo(final OpenOperation operation,
                                                           final PlayerId owner,
                                                           final int season,
                                                           final ArchiveSlot slot,
                                                           final String itemHash,
                                                           final String id) {
        // If the item is back in the archive, its recycle bin entry goes.
        return writer.submit(() -> {
                // The item counts as restored only if the slot's hash equals the recycled item's
                // hash recorded at the start.
                final Optional<ArchiveRecord> record = archives.read(owner, season);
                final boolean restored = record.isPresent()
                    && hash(record.get().item(slot)).equals(itemHash);
                // Only a restored item leaves the bin; otherwise it stays recyclable and can be
                // undone again.
                if (restored) {
                    files.unrecycle(id);
                }
                return restored;
            })
            .thenCompose(restored -> journal.append(
                JournalKind.CURATE_DONE, operation.player().orElseThrow(), season, id + "-" + UNDO)
                .thenApply(entry -> restored))
            .thenApplyAsync(restored -> {
                // The outcome text tells whether the item went back or stayed in the bin; either
                // way the operation is finished.
                audit.record("Seasons", "curate undo", knownName(owner), "recovered",
                    restored ? "the item is back in the archive" : "the item stays in the recycle bin");
                redraw(owner, season);
                return RecoveryOutcome.finished();
            }, serverThread);
    }

    // --- internals ---------------------------------------------------------------------------

    private boolean holdAll(final Set<PlayerId> players) {
        // Holds players in set order, remembering each success.
        final List<PlayerId> taken = new ArrayList<>();
        for (final PlayerId player : players) {
            if (!hold.hold(player)) {
                // On the first refusal every hold taken so far is released, so no partial holds
                // remain.
                taken.forEach(hold::release);
                return false;
            }
            taken.add(player);
        }
        return true;
    }

    private void releaseAll(final Set<PlayerId> players) {
        // Releases everything held by `holdAll`; called only after a successful hold.
        players.forEach(hold::release);
    }

    private void redraw(final PlayerId owner, final int season) {
        // A failed redraw is only logged; the curation result stays valid.
        renderer.render(owner, season).exceptionally(failure -> {
            LOG.warn("Can't draw {}'s Season {} figure again", owner, season, failure);
            return null;
        });
    }

    /** Tells the player now, or stores the notice for their next login. */
    private void notice(final PlayerId player, final String key, final String... placeholders) {
        // An online player is told immediately. Otherwise the notice is appended to the stored
        // record's notices with its placeholders.
        if (platform.players().find(player).isPresent()) {
            platform.players().sendMessage(player, messages().get(key, placeholders));
            return;
        }
        // A player with no stored record gets no stored notice.
        players.find(player).ifPresent(record -> {
            final List<PlayerRecord.Notice> notices = new ArrayList<>(record.notices());
            notices.add(new PlayerRecord.Notice(key, List.of(placeholders)));
            // The record is saved without waiting; a failed save only logs.
            players.putNow(record.withNotices(notices)).exceptionally(failure -> {
                LOG.error("Can't save a notice for {}", player, failure);
                return null;
            });
        });
    }

    /**
     * Sends only to an online recipient as the platform handles it; unlike `notice`, nothing is
     * stored for later.
     */
    private void say(final PlayerId player, final String key, final String... placeholders) {
        platform.players().sendMessage(player, messages().get(key, placeholders));
    }

    /**
     * Replies only when a command source exists; menu-driven views have none.
     */
    private static void tell(final Optional<CommandSource> source, final Message message) {
        if (source.isPresent()) {
            source.get().reply(message);
        }
    }

    /**
     * An online player by that name wins. Otherwise the first stored record whose last name
     * matches ignoring case is used.
     */
    private Optional<PlayerId> player(final String name) {
        final Optional<PlayerRef> online = platform.players().findByName(name);
        if (online.isPresent()) {
            return Optional.of(online.get().id());
        }
        return players.all().stream()
            .filter(record -> record.lastName().equalsIgnoreCase(name))
            .map(PlayerRecord::id).findFirst();
    }

    private String knownName(final PlayerId player) {
        // Falls back from the online name to the stored last name, then the platform's known name,
        // and finally the UUID text.
        return platform.players().find(player).map(PlayerRef::name)
            .or(() -> players.find(player).map(PlayerRecord::lastName))
            .or(() -> platform.players().knownName(player))
            .orElse(player.toString());
    }

    /** Reference of a returned item in the vault; recovery looks for it. */
    private static String ref(final String id) {
        // For example id "rs-1" gives "curate-rs-1", the reference `recover` looks up in the
        // vault.
        return "curate-" + id;
    }

    /** The item's hash, to tell whether a slot still holds it. */
    static String hash(final Optional<NeutralItem> item) {
        // Hashes a one-element list, so an empty slot also has a hash; comparisons then tell
        // "still this item" from "emptied" or "replaced".
        return ArchiveHash.ofLoose(List.of(item));
    }

    /** Single-line description, {@code count × id}. */
    static String describe(final NeutralItem item) {
        try {
            // Reads the item's NBT and takes the "id" and "count" entries, if present with the
            // expected types.
            final Map<String, Object> nbt = Nbt.read(item.nbt());
            final String id = nbt.get("id") instanceof final String s ? s : "?";
            final int count = nbt.get("count") instanceof final Number n ? n.intValue() : 1;
            // For example id "minecraft:stone" with count 3 gives "3 × minecraft:stone"; a missing
            // count counts as 1 and a missing id shows as "?".
            return count + " × " + id;
        }
        catch (final IOException e) {
            // NBT that can't be read gives only "?" instead of failing the message or audit.
            return "?";
        }
    }

    /** The item's full NBT in Base64, for the audit. */
    private static String snapshot(final NeutralItem item) {
        // The raw NBT bytes in Base64, so the audit line keeps the full item on one line.
        return Base64.getEncoder().encodeToString(item.nbt());
    }

    private Messages messages() {
        // Calls the config supplier on each use instead of caching its messages.
        return config.get().messages();
    }
}
