package com.syletia.seasons.core.vault;

import com.syletia.seasons.core.archive.ArchiveHash;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PagedView;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.OpenOperation;
import com.syletia.seasons.core.store.RecoveryHandler;
import com.syletia.seasons.core.store.RecoveryOutcome;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The vault: a player's season pages and returned items, opened as a paged withdraw menu.
 *
 * <p>Each view page shows up to forty-five items. Season pages can only be withdrawn from
 * while the season is open; returned items are always reachable.
 *
 * <p>A withdrawal runs under the player's {@link com.syletia.seasons.core.guard.ArchiveHold};
 * the item must fit the inventory before a click is accepted; the withdrawal is journaled
 * with a hash of the inventory before the vault file changes, and an interrupted one is
 * settled by recovery.
 */
public final class Vault {
    /** The vault command's permission. */
    public static final String PERMISSION = "seasons.vault";

    private static final Logger LOG = SeasonsLog.get();

    /** The vault's gate as the state determines it: sealed while a season is not open,
     * between seasons while archiving or in intermission, open while the season is open. */
    public enum Access {
        SEALED,
        BETWEEN,
        OPEN
    }

    static final int MAX_WAITING = 2;
    private final Platform platform;
    private final Supplier<ConfigSnapshot> config;
    private final Supplier<Optional<SeasonState>> state;
    private final SerialWriter writer;
    private final Journal journal;
    private final VaultFiles vaults;
    private final ArchiveHold hold;
    private final AuditLog audit;
    private final CrashPoints crash;
    private final Clock clock;
    private final Executor serverThread;
    // Whether a player's archive of a season is open; while it is, that season's page
    // can't be withdrawn from.
    private BiPredicate<PlayerId, Integer> archiveOpen = (player, season) -> false;

    private final Map<PlayerId, CompletableFuture<Void>> queues = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    /** Clicks in flight or queued, per player: a player who mashes the window is told so
     * rather than piling up withdrawals. */
    private final Map<PlayerId, AtomicInteger> clicks = new ConcurrentHashMap<>();
    /** When each player last got a coalesced notice, and last had a refusal audited. */
    private final Map<PlayerId, Instant> noticed = new ConcurrentHashMap<>();
    private final Map<PlayerId, Instant> audited = new ConcurrentHashMap<>();

    public Vault(
            Platform platform,
            Supplier<ConfigSnapshot> config,
            Supplier<Optional<SeasonState>> state,
            SerialWriter writer,
            Journal journal,
            VaultFiles vaults,
            ArchiveHold hold,
            AuditLog audit,
            CrashPoints crash,
            Clock clock) {
        this.platform = platform;
        this.config = config;
        this.state = state;
        this.writer = writer;
        this.journal = journal;
        this.vaults = vaults;
        this.hold = hold;
        this.audit = audit;
        this.crash = crash;
        this.clock = clock;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Binds the check whether a player's archive of a season is open; while it is,
     * withdrawals from that season's page are refused. Unbound, no archive counts as open.
     */
    public void bindArchiveOpen(BiPredicate<PlayerId, Integer> open) {
        this.archiveOpen = open;
    }

    /** What the state decides about the vault's access. */
    public static Access access(Optional<SeasonState> state) {
        if (state.isEmpty()) return Access.BETWEEN;
        return switch (state.get().phase()) {
            case Phase.Active active -> active.stage() == Stage.OPEN ? Access.OPEN : Access.SEALED;
            case Phase.Countdown countdown ->
                    countdown.stageBefore() == Stage.OPEN ? Access.OPEN : Access.SEALED;
            case Phase.Archiving archiving -> Access.BETWEEN;
            case Phase.Intermission intermission -> Access.BETWEEN;
        };
    }

    /** The {@code vault} command. */
    public CommandNode command() {
        return CommandNode.literal("vault")
                .permission(PERMISSION)
                .executes(this::open)
                .build();
    }

    /** Only a player has a vault to open. */
    void open(CommandSource source, Arguments arguments) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("vault.player-only"));
            return;
        }
        open(source.player().get(), 0, true);
    }

    /**
     * Opens the viewer's vault at a view page. With {@code tell} off, the status messages
     * are not sent.
     *
     * @return completes once the vault was opened or the attempt failed
     */
    public CompletableFuture<Void> open(PlayerId viewer, int startPage, boolean tell) {
        return writer.submit(() -> vaults.read(viewer))
                .thenAcceptAsync(contents -> {
                    // The viewer may have logged out between the read and this continuation.
                    if (platform.players().find(viewer).isEmpty()) return;
                    Messages messages = messages();
                    if (contents.isEmpty() && tell) {
                        platform.players().sendMessage(viewer, messages.get("vault.empty"));
                        return;
                    }
                    Access access = access(state.get());
                    // The per-open status, only when telling.
                    if (tell)
                        platform.players()
                                .sendMessage(
                                        viewer,
                                        messages.get(switch (access) {
                                            case SEALED -> "vault.sealed";
                                            case BETWEEN -> "vault.between";
                                            case OPEN -> "vault.open";
                                        }));
                    Layout layout = layout(contents, messages);
                    platform.menus()
                            .openWithdraw(
                                    viewer,
                                    layout.view(),
                                    startPage,
                                    (page, slot) -> clicked(viewer, layout, page, slot));
                }, serverThread)
                .exceptionally(failure -> {
                    LOG.error("Can't open the vault of {}", viewer, failure);
                    return null;
                });
    }

    /**
     * Puts an item on the player's returned page and audits it, with the reason as the
     * audit entry's detail.
     */
    public java.util.concurrent.CompletableFuture<Void> returnItem(PlayerId player, NeutralItem item, String why) {
        return returnItem(player, item, why, java.util.Optional.empty());
    }

    /** Return with a delivery ref, by which {@link #deliver} can later find the entry. */
    public java.util.concurrent.CompletableFuture<Void> returnItem(
            PlayerId player, NeutralItem item, String why, java.util.Optional<String> deliveryRef) {
        return writer.submit(() -> {
                    vaults.addReturned(player, item, clock.instant(), deliveryRef);
                    return Boolean.TRUE;
                })
                .thenRun(
                        () -> audit.record("Seasons", "vault-return", player.toString(), "ok", describe(item) + ": " + why));
    }

    /**
     * Hand-delivery for the command surface: take the returned-page entry named by a
     * ref, and give it to the player through the same queue the menu uses.
     *
     * @return whether it was delivered - false when there is no such entry or it couldn't
     *     be given
     */
    public java.util.concurrent.CompletableFuture<Boolean> deliver(
            PlayerId player, String ref, String took, String kept) {
        return writer
                .submit(() -> slotOf(vaults, player, ref))
                .thenCompose(slot -> {
                    if (slot.isEmpty()) return java.util.concurrent.CompletableFuture.completedFuture(false);
                    java.util.concurrent.CompletableFuture<Boolean> given =
                            new java.util.concurrent.CompletableFuture<>();
                    // A delivery reopens no window; when the item can't be given, or the
                    // player is busy, the caller's {kept} message is sent.
                    queue(player, () -> withdraw(player, 0, slot.getAsInt(), new Notice(
                            OptionalInt.empty(), took, kept, kept))
                            .whenComplete((result, failure) -> given.complete(failure == null && Boolean.TRUE.equals(result))));
                    return given;
                });
    }

    /** The slot of the returned-page entry carrying a ref, or empty when no item is there. */
    private static java.util.OptionalInt slotOf(VaultFiles vaults, PlayerId player, String ref) throws IOException {
        VaultFiles.Contents contents = vaults.read(player);
        java.util.OptionalInt slot = vaults.returnedSlot(player, ref);
        return slot.isEmpty() || slot.getAsInt() >= contents.returned().size()
                        || contents.returned().get(slot.getAsInt()).isEmpty()
                ? java.util.OptionalInt.empty()
                : slot;
    }

    /** What one withdrawal needs to say, chosen by who asked: the menu reopens the window
     * at the page shown; a hand delivery reopens nothing. */
    private record Notice(java.util.OptionalInt reopen, String took, String full, String busy) {
        static Notice menu(int shownPage) {
            return new Notice(
                    java.util.OptionalInt.of(shownPage),
                    "vault.took",
                    "vault.full",
                    "vault.busy");
        }
    }

    public RecoveryHandler recovery() {
        return this::recover;
    }

    // ---- layout --------------------------------------------------------

    /**
     * The window's view and, beside it, where each view page's items live in the
     * vault file's terms: the file page (a season, or 0 for returned items) and the
     * offset of the view page's first item. Season pages come first; the returned page
     * follows.
     */
    record Layout(PagedView view, List<Integer> pages, List<Integer> offsets) {}

    static Layout layout(VaultFiles.Contents contents, Messages messages) {
        List<List<Optional<NeutralItem>>> shown = new ArrayList<>();
        List<Integer> pages = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        contents.pages()
                .forEach((season, items) -> {
                    // A season's page names the season.
                    String name = messages.text("vault.page-season", "season", Integer.toString(season));
                    addPages(shown, pages, offsets, names, season, items, name);
                });
        // The returned page is shown only when it carries something or there is
        // nothing else to show.
        if (contents.returned().stream().anyMatch(Optional::isPresent) || shown.isEmpty()) {
            addPages(shown, pages, offsets, names, 0, contents.returned(), messages.text("vault.page-returned"));
        }
        List<Message> labels = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            labels.add(messages.get(
                    "vault.page", "name", names.get(i), "page", Integer.toString(i + 1), "pages", Integer.toString(shown.size())));
        }
        return new Layout(
                new PagedView(
                        messages.get("vault.title"),
                        shown,
                        messages.get("view.previous"),
                        messages.get("view.next"),
                        labels),
                pages,
                offsets);
    }

    /** One file page becomes as many view pages of forty-five items as its items need,
     * and at least one. */
    private static void addPages(
            List<List<Optional<NeutralItem>>> shown,
            List<Integer> pages,
            List<Integer> offsets,
            List<String> names,
            int page,
            List<Optional<NeutralItem>> items,
            String name) {
        int count = Math.max(1, (items.size() + 45 - 1) / 45);
        for (int i = 0; i < count; i++) {
            int from = i * 45;
            shown.add(from >= items.size() ? List.of() : items.subList(from, Math.min(items.size(), from + 45)));
            pages.add(page);
            offsets.add(from);
            names.add(name); // the name repeats across a file page's view pages
        }
    }

    // ---- withdrawal ----------------------------------------------------

    private void clicked(PlayerId player, Layout layout, int shownPage, int slot) {
        // Only a view page this layout actually shows may be withdrawn from.
        if (shownPage < 0 || shownPage >= layout.pages().size()) return;
        int page = layout.pages().get(shownPage);
        int vaultSlot = layout.offsets().get(shownPage) + slot;
        Access access = access(state.get());
        // Returned items are always reachable; a season page only while open. The
        // refusal says which state it is.
        if (page != 0 && access != Access.OPEN) {
            platform.players()
                    .sendMessage(
                            player, messages().get(access == Access.SEALED ? "vault.locked" : "vault.locked-between"));
            return;
        }
        // A season page is closed while its archive is open.
        if (page != 0 && archiveOpen.test(player, page)) {
            platform.players().sendMessage(player, messages().get("vault.pending"));
            return;
        }
        // The fit check before the queue: a withdrawal whose item can't fit is never
        // submitted or journaled.
        List<Optional<NeutralItem>> shown = layout.view().pages().get(shownPage);
        Optional<NeutralItem> item = slot < shown.size() ? shown.get(slot) : Optional.empty();
        if (item.isPresent() && !platform.inventories().fits(player, item.get())) {
            notice(player, "vault.full");
            // Audited at most once per interval, so mashing can't grow the audit file.
            if (refusalAudited(player)) {
                audit.record(
                        name(player), "vault-withdraw", name(player), "refused", page(page) + ": no room for " + describe(item.get()));
            }
            return;
        }
        // At most MAX_WAITING withdrawals per player in flight or queued; a click beyond
        // that is refused with a notice.
        AtomicInteger waiting = clicks.computeIfAbsent(player, who -> new AtomicInteger());
        if (waiting.incrementAndGet() > MAX_WAITING) {
            waiting.decrementAndGet();
            notice(player, "vault.busy");
            return;
        }
        queue(player, () -> withdraw(player, page, vaultSlot, Notice.menu(shownPage))
                .whenComplete((given, failure) -> waiting.decrementAndGet()));
    }

    /** A notice coalesced per player: one arriving within a second of the last is dropped. */
    private void notice(PlayerId player, String key) {
        Instant now = clock.instant();
        Instant last = noticed.get(player);
        if (last != null && now.isBefore(last.plusSeconds(1))) return;
        noticed.put(player, now);
        platform.players().sendMessage(player, messages().get(key));
    }

    /** Whether a refusal is due an audit entry - at most one per player per ten
     * seconds; the first always records. */
    private boolean refusalAudited(PlayerId player) {
        Instant now = clock.instant();
        Instant last = audited.get(player);
        if (last != null && now.isBefore(last.plusSeconds(10))) return false;
        audited.put(player, now);
        return true;
    }

    /** Per-player queueing: one player's withdrawals run one after another. */
    private void queue(PlayerId player, java.util.function.Supplier<CompletableFuture<Boolean>> transaction) {
        queues.compute(
                player,
                (who, tail) -> (tail == null ? CompletableFuture.<Void>completedFuture(null) : tail)
                        .thenCompose(done -> transaction.get())
                        .<Void>thenApply(given -> null)
                        .exceptionally(failure -> {
                            LOG.error("A withdrawal from the vault of {} failed", player, failure);
                            return null;
                        }));
    }

    /**
     * One withdrawal: journal, take the item from the vault file off-thread, then give it
     * to the player back on the server thread, all under the player's hold.
     *
     * @return whether the item reached the player
     */
    private CompletableFuture<Boolean> withdraw(PlayerId player, int page, int slot, Notice notice) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        serverThread.execute(() -> {
            // Revalidated on the server thread: the player may have logged off or the
            // state changed while the withdrawal sat in the queue.
            if (platform.players().find(player).isEmpty()) {
                done.complete(false);
                return;
            }
            if (page != 0 && access(state.get()) != Access.OPEN) {
                platform.players().sendMessage(player, messages().get("vault.locked"));
                done.complete(false);
                return;
            }
            // Same archive check as the click path, re-checked here: a hand delivery
            // reaches this directly.
            if (page != 0 && archiveOpen.test(player, page)) {
                platform.players().sendMessage(player, messages().get("vault.pending"));
                done.complete(false);
                return;
            }
            if (!hold.hold(player)) {
                platform.players().sendMessage(player, messages().get(notice.busy()));
                done.complete(false);
                return;
            }
            platform.players().saveData(player);
            // The inventory's hash before the withdrawal, journaled for recovery.
            String before = ArchiveHash.of(platform.inventories().snapshot(player), false);
            String id = clock.millis() + "-" + counter.incrementAndGet();
            AtomicBoolean given = new AtomicBoolean();
            journal
                    .append(JournalKind.VAULT_WITHDRAW, player, page, id + "/" + before)
                    .thenCompose(journalled -> {
                        crash.reached(CrashPoint.VAULT_WITHDRAW_STARTED, player);
                        return writer.submit(() -> vaults.withdraw(player, page, slot, id, clock.instant()));
                    })
                    .thenComposeAsync(taken -> {
                        crash.reached(CrashPoint.VAULT_WITHDRAW_PERSISTED, player);
                        return taken.isEmpty()
                                ? finish(player, page, id)
                                : give(player, page, id, taken.get(), given, notice);
                    }, serverThread)
                    // Any failure before the item was given settles the withdrawal, so
                    // the item goes back to the vault file.
                    .handle((result, failure) -> failure)
                    .thenCompose(failure -> failure != null && !given.get()
                            ? settleFailed(player, page, id).thenApply(settled -> failure)
                            : java.util.concurrent.CompletableFuture.completedFuture(failure))
                    .whenCompleteAsync(
                            (failure, unsettled) -> {
                                hold.release(player);
                                if (failure != null) {
                                    LOG.error("Withdrawing from the vault of {} stopped", player, failure);
                                    platform.players().sendMessage(player, messages().get("vault.failed"));
                                }
                                if (notice.reopen().isPresent() && platform.players().find(player).isPresent())
                                    open(player, notice.reopen().getAsInt(), false);
                                done.complete(given.get());
                            },
                            serverThread);
        });
        return done;
    }

    /**
     * A withdrawal that took the item but never gave it: put the item back before the
     * done entry closes the journal.
     */
    private java.util.concurrent.CompletableFuture<Void> settleFailed(PlayerId player, int page, String id) {
        return writer.submit(() -> vaults.rollBack(player, id))
                .thenCompose(back -> finish(player, page, id))
                .exceptionally(failure -> {
                    // The journal stays open so recovery settles it.
                    LOG.error("Can't put back withdrawal {} from the vault of {}; recovery will try", id, player, failure);
                    return null;
                });
    }

    private java.util.concurrent.CompletableFuture<Void> give(
            PlayerId player, int page, String id, NeutralItem item, AtomicBoolean given, Notice notice) {
        given.set(platform.players().find(player).isPresent()
                && platform.inventories().give(player, item));
        if (given.get()) {
            platform.players().saveData(player);
            crash.reached(CrashPoint.VAULT_WITHDRAW_GIVEN, player);
            return finish(player, page, id).thenRunAsync(() -> {
                audit.record(name(player), "vault-withdraw", name(player), "ok", page(page) + ": " + describe(item));
                platform.players()
                        .sendMessage(
                                player, messages().get(notice.took(), "count", Integer.toString(count(item)), "item", itemId(item)));
            }, serverThread);
        }
        // The item couldn't be given: put it back in the vault file.
        return writer.submit(() -> vaults.rollBack(player, id))
                .thenCompose(back -> finish(player, page, id))
                .thenRunAsync(() -> {
                    audit.record(
                            name(player),
                            "vault-withdraw",
                            name(player),
                            "refused",
                            page(page) + ": no room for " + describe(item));
                    platform.players().sendMessage(player, messages().get(notice.full()));
                }, serverThread);
    }

    private java.util.concurrent.CompletableFuture<Void> finish(PlayerId player, int page, String id) {
        return journal.append(JournalKind.VAULT_WITHDRAW_DONE, player, page, id).thenApply(entry -> null);
    }

    /**
     * Startup recovery. If the file marks the entry withdrawn and the live inventory is
     * still the journalled before-image, the item never reached the player: put it back.
     * Otherwise the withdrawal counts as settled.
     */
    private java.util.concurrent.CompletableFuture<RecoveryOutcome> recover(OpenOperation operation) {
        if (operation.player().isEmpty())
            return java.util.concurrent.CompletableFuture.completedFuture(RecoveryOutcome.failed("the journal names no player"));
        PlayerId player = operation.player().get();
        // The live inventory is needed for the comparison, so an offline player waits.
        if (platform.players().find(player).isEmpty())
            return java.util.concurrent.CompletableFuture.completedFuture(RecoveryOutcome.waitForPlayer());
        String[] payload = operation.steps().getFirst().payloadHash().split("/", 2);
        String id = payload[0];
        String before = payload.length > 1 ? payload[1] : "";
        int page = operation.season();
        String live = ArchiveHash.of(platform.inventories().snapshot(player), false);
        return writer.submit(() -> {
                    if (vaults.withdrawn(player, id) && live.equals(before)) {
                        vaults.rollBack(player, id);
                        return "rolled back";
                    }
                    return "settled";
                })
                .thenCompose(what -> {
                    LOG.info("Recovered a vault withdrawal of {}: {}", player, what);
                    audit.record("Seasons", "vault-withdraw", name(player), "recovered", page(page) + ": " + what);
                    return finish(player, page, id);
                })
                .thenApply(done -> RecoveryOutcome.finished());
    }

    private String name(PlayerId player) {
        return platform.players().find(player).map(PlayerRef::name).orElse(player.toString());
    }

    private static String page(int page) {
        return page == 0 ? "Returned page" : "Season " + page + " page";
    }

    private static String describe(NeutralItem item) {
        return count(item) + " × " + itemId(item);
    }

    /** The item's identifier out of its NBT, or "?" when it can't be read. */
    static String itemId(NeutralItem item) {
        try {
            return Nbt.read(item.nbt()).get("id") instanceof String id ? id : "?";
        } catch (IOException ignored) {
            return "?";
        }
    }

    static int count(NeutralItem item) {
        try {
            return Nbt.read(item.nbt()).get("count") instanceof Number count ? count.intValue() : 1;
        } catch (IOException ignored) {
            return 1;
        }
    }

    private Messages messages() {
        return config.get().messages();
    }
}
