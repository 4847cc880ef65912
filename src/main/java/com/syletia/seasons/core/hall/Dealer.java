/*
 * Records which cells were handed out automatically in each season and keeps that record in a
 * properties file, so those handouts can later be reversed while the cells are untouched. load
 * fills the in-memory map from the book once. dealt and swapped keep the map current as cells are
 * handed out or exchanged, and every change ends in save, which snapshots the map and queues the
 * write on the serial writer. deal, undeal, redeal and startFinal check the season's state through
 * the hall, do their work through its futures and finish on the server thread, where they also
 * record to the audit log. status and problems count the season's cells for reporting, and prepare
 * lays out cells before dealing.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.Logger;

/** Deals the season's cells in bulk and keeps a book of the cells it dealt, so that
 *  {@code /season decorate undeal} and {@code redeal} can take back those whose layout fingerprint is unchanged.
 *  <p>The book keeps one entry per dealt cell (player, deal stamp, fingerprint), plus a {@code held} key naming the
 *  season whose deals are held. */
public final class Dealer {

    private static final Logger LOG = SeasonsLog.get();

    private final HallService hall;
    private final ConfigHolder config;
    /**
     * When empty, no fingerprints exist, so every book line records an empty fingerprint and
     * undeal keeps such cells as unknown instead of taking them back.
     */
    private final Optional<CellLayouts> layouts;
    private final HallRenderer renderer;
    private final SerialWriter writer;
    private final AuditLog audit;
    private final Path book;
    /**
     * Executor on which command results are built, the book is updated and the alert runs, so the
     * hall and the map are touched there and not on future-completion threads.
     */
    private final Executor serverThread;
    /**
     * The book in memory, keyed by key(season, cell), for example "3/abc". Insertion order is
     * kept, so undeal and dealt(int) report lines in the order they were added.
     */
    private final Map<String, Dealt> dealt = new LinkedHashMap<>();

    public Dealer(HallService hall, ConfigHolder config, Optional<CellLayouts> layouts,
                  HallRenderer renderer, SerialWriter writer, AuditLog audit, Path book,
                  Executor serverThread) {
        this.hall = hall;
        this.config = config;
        this.layouts = layouts;
        this.renderer = renderer;
        this.writer = writer;
        this.audit = audit;
        this.book = book;
        this.serverThread = serverThread;
    }

    /** One book line: a cell dealt to a player, the deal's stamp and the cell's layout fingerprint when dealt. */
    public record Dealt(int season, String cell, PlayerId player, long deal, String held) {}

    /**
     * Call once before use: it adds to the map without clearing it. A missing book is not an
     * error; it just means nothing can be taken back yet.
     */
    public void load() {
        if (!Files.exists(book)) return;
        try {
            Properties p = new Properties();
            p.load(new StringReader(Files.readString(book, StandardCharsets.UTF_8)));
            String held = p.getProperty("held");
            // The held key carries a season number, unlike the held field of Dealt. It is applied
            // to the hall before any cell line is read.
            if (held != null) hall.holdDeals(Integer.parseInt(held), true);
            for (String key : p.stringPropertyNames()) {
                if (key.equals("held")) continue;
                // The limit of -1 keeps a trailing empty fingerprint. For example "uuid 100 "
                // splits into three parts with the last one empty, so the line is still accepted.
                String[] parts = p.getProperty(key).split(" ", -1);
                // Only the first slash separates the season, so "3/a/b" becomes season 3 and cell
                // "a/b", matching what key() builds.
                int slash = key.indexOf('/');
                // Lines that don't fit the format are skipped one by one. A bad number or UUID, by
                // contrast, throws and ends the whole load in the catch below, leaving only the
                // lines read so far.
                if (parts.length < 3 || slash < 0) continue;
                Dealt d = new Dealt(Integer.parseInt(key.substring(0, slash)), key.substring(slash + 1),
                        new PlayerId(UUID.fromString(parts[0])), Long.parseLong(parts[1]), parts[2]);
                dealt.put(key, d);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Can't read {}; cells dealt before can't be taken back", book, e);
        }
    }

    /** A cell the dealer handed out, with the batch's stamp (every cell of one deal shares it). */
    public void dealt(PlayerId player, HallService.CellRef ref, long batch) {
        int season = ref.gallery().season();
        // The fingerprint is taken when the cell is dealt; undeal later compares it with the
        // cell's current fingerprint.
        String held = layouts.map(l -> l.fingerprint(ref)).orElse("");
        // A batch of 0 gives the cell its own stamp from the clock. Cells of one deal share a
        // nonzero batch, which is what lets undeal without all take back just the latest deal.
        long deal = batch != 0 ? batch : System.currentTimeMillis();
        // A cell dealt again in the same season replaces its earlier line, so each season and cell
        // keeps one line.
        dealt.put(key(season, ref.key()), new Dealt(season, ref.key(), player, deal, held));
        save();
    }

    /** Two cells swapped contents: their book entries move to the other cell. An entry whose fingerprint still
     *  matched the cell's state before the swap takes the new cell's fingerprint; otherwise it reads as moved. */
    public void swapped(HallService.CellRef a, String beforeA, HallService.CellRef b, String beforeB) {
        // A new map is built rather than editing in place, so moving A's line onto B's key cannot
        // overwrite B's line before it has been moved onto A's key.
        Map<String, Dealt> next = new LinkedHashMap<>();
        boolean changed = false;
        for (var e : dealt.entrySet()) {
            Dealt d = e.getValue();
            // Cells are matched by key alone, so lines of every season that name either cell move,
            // not just the current season's.
            if (!d.cell().equals(a.key()) && !d.cell().equals(b.key())) { next.put(e.getKey(), d); continue; }
            boolean fromA = d.cell().equals(a.key());
            HallService.CellRef to = fromA ? b : a;
            String before = fromA ? beforeA : beforeB;
            // A line that matched its cell's state just before the swap is still untouched, so it
            // takes the fingerprint of the cell it moved to. An empty fingerprint stays empty, and
            // any other becomes "moved", which undeal reports as touched.
            String held = !d.held().isEmpty() && d.held().equals(before) ? layouts.map(l -> l.fingerprint(to)).orElse("")
                    : d.held().isEmpty() ? "" : "moved";
            next.put(key(d.season(), to.key()), new Dealt(d.season(), to.key(), d.player(), d.deal(), held));
            changed = true;
        }
        // Nothing is saved when neither cell had a line.
        if (changed) {
            dealt.clear();
            dealt.putAll(next);
            save();
        }
    }

    /** Whether layouts are enabled and some dealable cell of the season still needs one. */
    public boolean needsPreparing(int season) {
        // The check of enabled comes first, so toPrepare, which walks the hall's dealable cells,
        // only runs when layouts are on.
        return layouts.map(CellLayouts::enabled).orElse(false)
                && !toPrepare(season).isEmpty();
    }

    /** The season's dealable cells that still need a layout ({@link CellLayouts#needsLayout}). */
    private List<HallService.CellRef> toPrepare(int season) {
        List<HallService.CellRef> out = new ArrayList<>();
        for (HallService.CellRef ref : hall.dealable(season, true)) {
            if (CellLayouts.needsLayout(ref.cell())) out.add(ref);
        }
        return out;
    }

    /** Lays out the cells that need it (stamped {@code "Seasons"}), one after the other. The future completes on
     *  the server thread with the refusals, each of which is also passed to the bound alert. */
    public CompletableFuture<List<CellLayouts.Result.Refused>> prepare(int season) {
        // With layouts absent or disabled there is nothing to lay out and no alert is sent.
        if (layouts.isEmpty() || !layouts.get().enabled()) return CompletableFuture.completedFuture(List.of());
        CellLayouts laying = layouts.get();
        List<CellLayouts.Result.Refused> refused = new ArrayList<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (HallService.CellRef ref : toPrepare(season)) {
            // Each layout starts only after the previous one completes, so the refused list is
            // never added to from two layouts at once. A layout future that fails makes the rest
            // of the chain and the returned future fail, and no alert is sent.
            chain = chain.thenCompose(previous -> laying.layout(ref, "Seasons", Optional.empty(), false)
                    .thenAccept(result -> {
                        if (result instanceof CellLayouts.Result.Refused no) refused.add(no);
                    }));
        }
        // Refusals reach the alert on the server thread, only after every layout has finished.
        return chain.thenApplyAsync(done -> {
            for (CellLayouts.Result.Refused no : refused) alert.accept(no);
            return refused;
        }, serverThread);
    }

    /**
     * A no-op until bindAlert is called, so prepare can run before anything listens.
     */
    private Consumer<CellLayouts.Result.Refused> alert = no -> { };

    /** Where refusals from {@link #prepare} are reported. */
    public void bindAlert(Consumer<CellLayouts.Result.Refused> next) {
        this.alert = next;
    }

    /** Outcome of a dealer command: the cells dealt, the cells taken back, a refusal, or a plain message. */
    public sealed interface Outcome {
        /**
         * Shares its name with the outer Dealt record, which is why TakenBack refers to it as
         * Dealer.Dealt.
         */
        record Dealt(List<Map.Entry<PlayerId, HallService.CellRef>> cells, boolean dryRun) implements Outcome {}
        record TakenBack(List<Dealer.Dealt> taken, Map<String, String> kept, boolean dryRun) implements Outcome {}
        record Refused(String key) implements Outcome {}
        /** A plain message key, such as the final deal having started. */
        record Said(String key) implements Outcome {}
    }

    /**
     * Checks run in this order, so a season that is neither active nor counting down yields
     * "refused" even when decorating is closed; the returned key names the first check that
     * failed.
     */
    private Optional<String> refusal(Optional<SeasonState> state) {
        if (state.isEmpty() || (!(state.get().phase() instanceof Phase.Active) && !(state.get().phase() instanceof Phase.Countdown)))
            return Optional.of("refused");
        if (!state.get().decorating().open()) return Optional.of("not-open");
        if (hall.dealing(state.get().season())) return Optional.of("dealing");
        return Optional.empty();
    }

    public CompletableFuture<Outcome> deal(String actor, boolean dryRun) {
        return deal(actor, dryRun, false);
    }

    /**
     * When late is true the deal, preview and audit action are marked late; the two-argument
     * overload always passes false.
     */
    public CompletableFuture<Outcome> deal(String actor, boolean dryRun, boolean late) {
        Optional<SeasonState> state = hall.seasonState();
        Optional<String> refused = refusal(state);
        if (refused.isPresent()) return CompletableFuture.completedFuture(new Outcome.Refused(refused.get()));
        int season = state.get().season();
        if (dryRun) {
            boolean withLayout = layouts.map(CellLayouts::enabled).orElse(false);
            // A failed ranking falls back to an empty rank, so the dry run still previews. It
            // saves nothing and records no audit entry.
            return hall.rankFor(season).exceptionally(failure -> List.of())
                    .thenApplyAsync(rank -> {
                        return new Outcome.Dealt(hall.preview(season, rank, withLayout, late), true);
                    }, serverThread);
        }
        // The supplier reports whether the same season is still current and decorating still open,
        // so hall.deal can check at a later point whether dealing should go on.
        return hall.deal(season, () -> hall.seasonState()
                .map(s -> s.season() == season && s.decorating().open()).orElse(false), late)
                .thenApplyAsync(cells -> {
                    List<Map.Entry<PlayerId, HallService.CellRef>> out = new ArrayList<>();
                    for (HallService.CellRef ref : cells) {
                        // Only returned cells that now have an owner for this season are reported
                        // and counted in the audit entry.
                        ref.cell().owner(season).ifPresent(owner -> out.add(Map.entry(owner, ref)));
                    }
                    // The map is written as it stands, together with the held key when the hall
                    // holds the season's deals.
                    save();
                    audit.record(actor, late ? "decorate-deal-late" : "decorate-deal", "season " + season, "ok",
                            out.size() + " cells");
                    return new Outcome.Dealt(out, false);
                }, serverThread);
    }

    /** Take back what the dealer dealt: the season's last deal (or all of the season's) for every cell still owned
     *  by the same player and whose fingerprint is unchanged. Those cells are cleared and unassigned; the rest are
     *  kept with a reason. Dry runs only report. */
    public CompletableFuture<Outcome> undeal(String actor, boolean all, boolean dryRun) {
        Optional<SeasonState> state = hall.seasonState();
        Optional<String> refused = refusal(state);
        if (refused.isPresent()) return CompletableFuture.completedFuture(new Outcome.Refused(refused.get()));
        int season = state.get().season();
        // A copy of the season's lines, so the filtering below never changes the book itself.
        List<Dealt> mine = new ArrayList<>(dealt.values().stream().filter(d -> d.season() == season).toList());
        if (!all) {
            // Without all, only lines sharing the newest stamp stay. For example stamps 100, 100
            // and 250 leave just the 250 line. With no lines the maximum falls back to 0 and
            // nothing is removed.
            long last = mine.stream().mapToLong(Dealt::deal).max().orElse(0);
            mine.removeIf(d -> d.deal() != last);
        }
        // Load the cells before comparing their fingerprints
        List<HallService.CellRef> cells = new ArrayList<>();
        for (Dealt d : mine) {
            if (hall.resolve(d.cell()) instanceof HallService.Resolved.Found(HallService.CellRef ref)) {
                cells.add(ref);
            }
        }
        // All found cells must finish loading before any comparison runs. If one load fails, the
        // comparison step is skipped and the returned future fails.
        CompletableFuture<?> loading = CompletableFuture.allOf(cells.stream()
                .map(ref -> layouts.map(l -> l.loaded(ref)).orElseGet(() -> renderer.loaded(ref.cell().bounds().orElseThrow())))
                .toArray(CompletableFuture[]::new));
        return loading.thenApplyAsync(ok -> {
            List<Dealt> taken = new ArrayList<>();
            Map<String, String> kept = new LinkedHashMap<>();
            for (Dealt d : mine) {
                // Cells are looked up again after loading, since they may have been removed or
                // changed while loading.
                Optional<HallService.CellRef> found = hall.resolve(d.cell()) instanceof HallService.Resolved.Found(HallService.CellRef r)
                        ? Optional.of(r) : Optional.empty();
                // A vanished cell is neither taken back nor reported as kept.
                if (found.isEmpty()) { if (!dryRun) dealt.remove(key(season, d.cell())); continue; }   // cell no longer exists: drop the line
                HallService.CellRef ref = found.get();
                // A cell now owned by someone else, or by no one, is reported as moved and its
                // line dropped, since there is nothing left to take back for that player.
                if (!ref.cell().owner(season).equals(Optional.of(d.player()))) {
                    kept.put(d.cell(), "moved");
                    if (!dryRun) dealt.remove(key(season, d.cell()));
                    continue;
                }
                String now = layouts.map(l -> l.fingerprint(ref)).orElse("");
                // Only a recorded, non-empty fingerprint equal to the current one counts as
                // untouched. With layouts absent both are empty, so such cells always end up kept
                // as unknown.
                if (!d.held().isEmpty() && d.held().equals(now)) {
                    taken.add(d);
                    if (!dryRun) {
                        renderer.clear(ref);
                        hall.assign(ref, season, Optional.empty());
                        dealt.remove(key(season, d.cell()));
                    }
                } else {
                    // Kept lines stay in the book, so a later undeal tries them again.
                    kept.put(d.cell(), d.held().isEmpty() ? "unknown" : "touched");
                }
            }
            if (!dryRun) {
                // Hold further deals for this season
                hall.holdDeals(season, true);
                save();
                audit.record(actor, all ? "decorate-undeal-all" : "decorate-undeal", "season " + season, "ok",
                        taken.size() + " taken back, " + kept.size() + " kept");
            }
            return new Outcome.TakenBack(taken, kept, dryRun);
        }, serverThread);
    }

    /** Take back all of the season's dealt cells that are unchanged, then deal again.
     *  A dry run reports the take-back only. */
    public CompletableFuture<List<Outcome>> redeal(String actor, boolean dryRun) {
        // Redeal always takes back the whole season, not just the last deal.
        return undeal(actor, true, dryRun).thenCompose(back -> {
            // A refusal or a dry run stops after the take-back, so the list holds one outcome.
            // Otherwise it holds the take-back and then the new deal.
            if (back instanceof Outcome.Refused) return CompletableFuture.completedFuture(List.<Outcome>of(back));
            if (dryRun) return CompletableFuture.completedFuture(List.<Outcome>of(back));
            // The new deal is neither a dry run nor late, and it repeats the refusal checks
            // against the state at that moment.
            return deal(actor, false).thenApply(again -> List.<Outcome>of(back, again));
        });
    }

    /** Starts the final deal of an active season; a dry run previews the late deal. */
    public CompletableFuture<Outcome> startFinal(String actor, boolean dryRun) {
        Optional<SeasonState> state = hall.seasonState();
        // Unlike refusal(), a countdown phase is refused here; only an active season may start the
        // final deal.
        if (state.isEmpty() || !(state.get().phase() instanceof Phase.Active))
            return CompletableFuture.completedFuture(new Outcome.Refused("final-refused"));
        if (state.get().decorating().finalStarted())
            return CompletableFuture.completedFuture(new Outcome.Refused("final-already"));
        int season = state.get().season();
        if (dryRun) {
            // Preview the deal as a late one
            boolean withLayout = layouts.map(CellLayouts::enabled).orElse(false);
            return hall.rankFor(season).exceptionally(failure -> List.of())
                    .thenApplyAsync(rank -> new Outcome.Dealt(hall.preview(season, rank, withLayout, true), true),
                            serverThread);
        }
        HallService.FinalResult result = hall.startFinal();
        if (result instanceof HallService.FinalResult.Refused refused)
            return CompletableFuture.completedFuture(new Outcome.Refused(
                    refused.messageKey().substring("decorate.".length())));
        audit.record(actor, "decorate-final", "season " + season, "ok", "started");
        return CompletableFuture.completedFuture(new Outcome.Said("final-started"));
    }

    /** Counts for the current season's decorating: cells owned, free, to lay out, too small, and who waits for one. */
    public record Status(int season, boolean open, Optional<Instant> openedAt, SeasonsConfig.DecoratingOpens opens,
                         SeasonsConfig.CellAssignment assignment, String rankBy, boolean dealing,
                         int owned, int free, int toLayOut, int tooSmall, int dealtByItself,
                         List<String> waiting, int galleries, List<String> late,
                         Optional<Instant> finalAt, boolean finalStarted) {}

    public Optional<Status> status() {
        Optional<SeasonState> state = hall.seasonState();
        if (state.isEmpty()) return Optional.empty();
        int season = state.get().season();
        // Read once, so both settings below come from the same config snapshot.
        SeasonsConfig settings = config.get().config();
        // One pass over the season's cells
        int owned = 0, free = 0, toLayOut = 0, tooSmall = 0;
        boolean withLayout = layouts.map(CellLayouts::enabled).orElse(false);
        List<Gallery> galleries = hall.seasonGalleries(season);
        for (Gallery gallery : galleries) {
            for (Cell cell : gallery.cells()) {
                // Each cell lands in at most one count, checked in this order.
                if (cell.owner(season).isPresent()) { owned++; continue; }
                // A cell counts as too small only when it has bounds, the layout does not fit them
                // and it has no figure anchor; a figure anchor makes its size irrelevant.
                if (cell.bounds().isPresent() && !HallService.layoutFits(cell.bounds().get()) && cell.anchor(AnchorType.FIGURE).isEmpty()) { tooSmall++; continue; }
                if (cell.anchor(AnchorType.FIGURE).isPresent()) {
                    free++;
                    if (withLayout && CellLayouts.needsLayout(cell)) toLayOut++;
                } else if (withLayout && cell.bounds().isPresent()) {
                    free++; toLayOut++;
                }
            }
        }
        List<PlayerRecord> late = hall.waitingForFinal(season);
        // Players waiting for the final deal are left out of the plain waiting list and listed
        // separately as late.
        List<String> waiting = hall.withoutCell(season).stream().filter(r -> !late.contains(r))
                .map(PlayerRecord::lastName).toList();
        // Counts the book's lines for the season, including lines undeal kept as moved, unknown or
        // touched.
        int byItself = (int) dealt.values().stream().filter(d -> d.season() == season).count();
        return Optional.of(new Status(season, state.get().decorating().open(), state.get().decorating().openedAt(),
                settings.decorating().opens(), hall.assignment(season), settings.cells().rankBy(),
                hall.dealing(season), owned, free, toLayOut, tooSmall, byItself, waiting, galleries.size(),
                hall.waitingForFinal(season).stream().map(PlayerRecord::lastName).toList(),
                hall.finalAt(state.get()), state.get().decorating().finalStarted()));
    }

    /** Problems derived from the status, as message keys with their placeholder pairs. */
    public List<Map.Entry<String, List<String>>> problems() {
        List<Map.Entry<String, List<String>>> out = new ArrayList<>();
        Optional<Status> found = status();
        if (found.isEmpty()) return out;
        Status s = found.get();
        String season = Integer.toString(s.season());
        // Any opening mode other than MANUAL counts as opening by itself.
        boolean byItself = s.opens() != SeasonsConfig.DecoratingOpens.MANUAL;
        if (s.galleries() == 0) {
            // Only reported when decorating opens by itself and the hall has season galleries at all
            boolean hallInUse = hall.galleries().stream().anyMatch(g -> g.kind() == Gallery.Kind.SEASON);
            if (byItself && hallInUse) out.add(Map.entry("no-gallery", List.of("season", season)));
            return out;
        }
        // Nothing to count when the hall doesn't deal cells this season
        if (!hall.dealsCells(s.season())) return out;
        // Free cells without a figure anchor; with layouts enabled they can be laid out instead
        boolean withLayout = layouts.map(CellLayouts::enabled).orElse(false);
        int figureless = 0;
        for (Gallery gallery : hall.seasonGalleries(s.season())) {
            // Counts every unowned cell without a figure anchor, so cells also counted as too
            // small are included here.
            for (Cell cell : gallery.cells()) if (cell.owner(s.season()).isEmpty() && cell.anchor(AnchorType.FIGURE).isEmpty()) figureless++;
        }
        if (!withLayout && figureless > 0) out.add(Map.entry("no-figure", List.of("season", season, "count", Integer.toString(figureless))));
        if (s.tooSmall() > 0) out.add(Map.entry("too-small", List.of("season", season, "count", Integer.toString(s.tooSmall()))));
        // Reports the shortfall. For example 5 waiting and 3 free give a count of 2. Late players
        // are not part of waiting.
        if (s.waiting().size() > s.free()) out.add(Map.entry("short", List.of("season", season, "count", Integer.toString(s.waiting().size() - s.free()))));
        // Cells still to lay out are only reported while decorating is not open yet
        if (withLayout && s.toLayOut() > 0 && !s.open()) out.add(Map.entry("will-lay-out", List.of("season", season, "count", Integer.toString(s.toLayOut()))));
        return out;
    }

    /** The book's lines for one season. */
    public List<Dealt> dealt(int season) {
        // Overloads the dealt method that records a deal; this one only reads the map.
        return dealt.values().stream().filter(d -> d.season() == season).toList();
    }

    /**
     * Builds the form load expects, so the season's digits come before the first slash.
     */
    private static String key(int season, String cell) {
        return season + "/" + cell;
    }

    private static final String HELD = "held";

    private void save() {
        Properties p = new Properties();
        // The held key is written only when the hall currently holds deals for the current season,
        // so a hold on any other season is not kept.
        hall.seasonState().map(SeasonState::season)
                .filter(hall::dealsHeld).ifPresent(season -> p.setProperty(HELD, Integer.toString(season)));
        // The map is copied into the Properties on the calling thread, so the writer task never
        // reads the map while it changes. The value's form is the one load splits on spaces.
        for (var e : dealt.entrySet()) {
            Dealt d = e.getValue();
            p.setProperty(e.getKey(), d.player().uuid() + " " + d.deal() + " " + d.held());
        }
        // Each save writes the whole book, one after another through the serial writer. A failure
        // is only logged, and the map keeps its state, so the next save writes it again.
        writer.submit(() -> {
            StringWriter out = new StringWriter();
            p.store(out, "Cells Seasons dealt by itself, for /season decorate undeal and redeal");
            Files.createDirectories(book.getParent());
            AtomicFiles.write(book, out.toString().getBytes(StandardCharsets.UTF_8));
            return Boolean.TRUE;
        }).whenComplete((done, failure) -> {
            if (failure != null) LOG.error("Can't write {}", book, failure);
        });
    }
}
