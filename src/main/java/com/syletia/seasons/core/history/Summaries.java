/*
 * Keeps one summary per finished Season, both in memory and on the disk, and makes it again
 * whenever a finished Season's archives change. Disk work runs as tasks on the writer. The
 * in-memory map, the sets of Seasons being written and due again, and the listener are all handled
 * on the server's own thread, where thenAcceptAsync and whenCompleteAsync hand results back. start
 * loads every existing file once, then rebuilds each finished Season that had none. rebuild takes
 * snapshots of profiles, firsts, awards and gallery cells on the server thread, then passes them
 * to the static compute, whose result is written and then stored. A Season asked for while already
 * being written is queued for one more rebuild, so it is never written twice at once.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.api.FirstClaim;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.PlayerProfile;
import com.syletia.seasons.api.SeasonFigures;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Finished Seasons' summaries
 *
 * <p>One file per finished Season: its ranks, its firsts, its awards and every player's figures in
 * it, made from the Season's archives and records.</p>
 */
public final class Summaries {

    private static final Logger LOG = SeasonsLog.get();

    /**
     * The summary files under their directory
     */
    private final SummaryFiles files;
    /**
     * The Season archives to tell the stories from
     */
    private final ArchiveFiles archives;
    /**
     * The store to read profiles from
     */
    private final PlayerStore players;
    /**
     * Reading and writing the files
     */
    private final SerialWriter writer;
    /**
     * The current Season, read fresh - the truth of which Seasons are over
     */
    private final Supplier<Optional<SeasonState>> state;
    /**
     * Where the finished Seasons drew their cells
     */
    private final Supplier<Collection<Gallery>> galleries;
    /**
     * Now, to date each written summary with
     */
    private final Clock clock;
    /**
     * The server's own thread, where results are applied
     */
    private final Executor serverThread;
    /**
     * The summaries as they stand in memory, by Season
     */
    private final Map<Integer, SeasonFigures> known = new ConcurrentHashMap<>();
    /**
     * The Seasons being written right now, so one never is twice
     */
    private final Set<Integer> working = new HashSet<>();
    /**
     * The Seasons that have to be written again, the moment the one on the desk is out
     */
    private final Set<Integer> again = new HashSet<>();
    /**
     * Who is left out of the ranks
     */
    private Predicate<PlayerId> excluded = player -> false;
    /**
     * Called when a Season that has just ended gets its first summary
     */
    private IntConsumer ready = season -> {};

    /**
     * Creates the Summaries
     *
     * @param files      The summary files under their directory
     * @param archives   The Season archives to tell the stories from
     * @param players    The store to read profiles from
     * @param writer     Reading and writing the files
     * @param state      The current Season, read fresh
     * @param galleries  Where the finished Seasons drew their cells
     * @param clock      Now, to date each summary with
     * @param serverThread The server's own thread, where results are applied
     */
    public Summaries(
            SummaryFiles files,
            ArchiveFiles archives,
            PlayerStore players,
            SerialWriter writer,
            Supplier<Optional<SeasonState>> state,
            Supplier<Collection<Gallery>> galleries,
            Clock clock,
            Executor serverThread
    ) {
        // Only keeps the collaborators; no supplier is called and no file is touched until start
        // or another method asks.
        this.files = files;
        this.archives = archives;
        this.players = players;
        this.writer = writer;
        this.state = state;
        this.galleries = galleries;
        this.clock = clock;
        this.serverThread = serverThread;
    }

    /**
     * Sets who is left out of the ranks
     *
     * @param accounts The judge of an account
     */
    public void exclude(Predicate<PlayerId> accounts) {

        // Replaces any earlier judge rather than adding to it. It is read only when rebuild takes
        // its snapshot, so summaries already in memory keep their old ranks until their Season is
        // rebuilt.
        this.excluded = accounts;
    }

    /**
     * Sets what happens when a Season that has just ended gets its first summary
     *
     * @param listener A Season with its first summary on the disk
     */
    public void onReady(IntConsumer listener) {

        // Replaces any earlier listener. It runs on the server thread, from rebuild's completion
        // handler, and only for a first summary that passes the announce test there.
        this.ready = listener;
    }

    /**
     * @return The summary files
     */
    public SummaryFiles files() {

        return this.files;
    }

    /**
     * Reads what is already written, and rebuilds every finished Season that has no summary yet
     *
     * @return When every Season is read
     */
    public CompletableFuture<Void> start() {

        // The reads go into a fresh map on the writer, not into known, so the shared map is filled
        // in one step only after every file has been tried.
        return this.writer.submit(() -> {
            Map<Integer, SeasonFigures> read = new HashMap<>();
            for (int season : this.files.seasons()) {
                // A file that can't be read or decoded is logged and skipped, so one bad summary
                // doesn't stop the others from loading; that Season then counts as missing and is
                // rebuilt below.
                try {
                    this.files.read(season).ifPresent(figures -> read.put(season, figures));
                } catch (IOException | RuntimeException e) {
                    LOG.error(
                            "Can't read Season {}'s summary; /season summary rebuild {}",
                            season, season, e
                    );
                }
            }
            return read;
        }).thenAcceptAsync(read -> {
            // Loaded summaries go in first, so the loop below rebuilds only Seasons whose file was
            // absent or unreadable.
            this.known.putAll(read);
            for (int season : this.finished()) {
                if (!this.known.containsKey(season)) {
                    // Each rebuild's own future is dropped: start's future completes once the
                    // reads are in and the rebuilds are queued, not when those writes finish.
                    this.rebuild(season);
                }
            }
        }, this.serverThread);
    }

    /**
     * @return Every Season that has ended, and should have a summary
     */
    public List<Integer> finished() {

        // With no current Season state, no Season counts as finished, so start rebuilds nothing
        // and archived ignores every change.
        Optional<SeasonState> now = this.state.get();
        if (now.isEmpty()) {
            return List.of();
        }
        /* Every Season anything has been left in: profiles, galleries */
        Set<Integer> seasons = new TreeSet<>();
        // Season numbers are gathered from every profile's per-Season play and from every gallery;
        // the TreeSet drops duplicates and keeps them ascending.
        for (PlayerRecord record : this.players.all()) {
            seasons.addAll(record.seasons().keySet());
        }
        for (Gallery gallery : this.galleries.get()) {
            seasons.add(gallery.season());
        }
        int current = now.get().season();
        // A Season before the current one is always over, and the current one only during an
        // Intermission. For example, with current 4 and gathered {2, 3, 4}, Intermission gives [2,
        // 3, 4] and any other phase gives [2, 3]. A number above current never passes.
        boolean ended = now.get().phase() instanceof Phase.Intermission;
        return seasons.stream()
                .filter(season -> season < current || (season == current && ended))
                .toList();
    }

    /**
     * @param season The number to look for
     * @return That Season's summary, if it has been written
     */
    public Optional<SeasonFigures> get(int season) {

        // Holds only what start loaded or a completed rebuild stored; a rebuild still on the
        // writer isn't visible here yet.
        return Optional.ofNullable(this.known.get(season));
    }

    /**
     * @return Every summary that exists, oldest first
     */
    public List<SeasonFigures> all() {

        // Sorted by Season number on each call, since known is a hash map with no order of its
        // own.
        return this.known.values().stream()
                .sorted(Comparator.comparingInt(SeasonFigures::season))
                .toList();
    }

    /**
     * A Season's archive has changed on the disk; if that Season is finished, its summary has to be
     * made again
     *
     * @param player The player archived
     * @param season The Season their archive belongs to
     */
    public void archived(PlayerId player, int season) {

        // finished() is worked out afresh on each call by walking every profile and gallery, so a
        // change to the running Season's archive outside Intermission is ignored.
        if (this.finished().contains(season)) {
            this.rebuild(season);
        }
    }

    /**
     * Makes a Season's summary again, from every archive of it and what the Season's own records
     * hold now
     *
     * <p>If that Season is already being written, the returned future fails and the Season is
     * written once more after the current write.</p>
     *
     * @param season The Season to make the summary of
     * @return The written summary, once it is
     */
    public CompletableFuture<SeasonFigures> rebuild(int season) {

        // Handed to the caller now, and completed later on the server thread by the completion
        // handler below.
        CompletableFuture<SeasonFigures> done = new CompletableFuture<>();
        /* Only one write of a Season at a time: instead of a second one, a note to run once more
           when the current one is done */
        if (!this.working.add(season)) {
            // The write in progress picks this up in its completion handler. Because again is a
            // Set, any number of requests during one write lead to a single extra rebuild.
            this.again.add(season);
            // start and archived ignore this future, so the failure only reaches callers that wait
            // for the result.
            done.completeExceptionally(new IllegalStateException("already being written"));
            return done;
        }
        Optional<SeasonState> now = this.state.get();
        // With no Season state there are no firsts or awards, and compute falls back to what each
        // archive remembers.
        List<SeasonFirst> firsts = now.map(state -> state.firsts(season)).orElse(List.of());
        Optional<SeasonAwards> awards = now.flatMap(state -> state.awards(season));
        /* Profiles, and the cells drawn - read here, on the server's own thread, so the file work
           below touches no live structure */
        Map<PlayerId, PlayerRecord> records = new HashMap<>();
        // Keyed by id, so compute can find each archived player's play in this Season; if two
        // records shared an id, the later one would replace the earlier.
        this.players.all().forEach(record -> records.put(record.id(), record));
        Map<PlayerId, String> cells = this.cells(season);
        Set<PlayerId> alts = new HashSet<>();
        // alts is the set of profile ids the current exclude predicate accepts; an archived player
        // with no profile is never excluded.
        records.keySet().stream().filter(this.excluded).forEach(alts::add);
        // fresh is judged from memory, while whether a file already existed is checked on the
        // writer; both must say "first" for the listener to run.
        boolean fresh = !this.known.containsKey(season);
        /* Announced only when the current Season has just ended and has no summary in memory yet */
        boolean announce = fresh
                && now.map(s -> s.season() == season && s.phase() instanceof Phase.Intermission).orElse(false);
        // Taken once, before queuing, so the summary is dated when the rebuild was asked for
        // rather than when the writer reached it.
        Instant at = this.clock.instant();
        this.writer.submit(() -> {
            ArchiveFiles.SeasonArchives found = this.archives.all(season);
            /* Whether this was the Season's first summary is read here, on the writer's own
               thread, before the file is written */
            boolean existed = this.files.exists(season);
            // Any exception from the archive read, compute or the write fails the writer's future
            // and ends up in the failure branch below.
            SeasonFigures figures = compute(
                    season, found.records(), records, firsts, awards, cells, alts, at
            );
            // The file is written before known is updated, so memory never holds a summary from a
            // write that failed.
            this.files.write(figures);
            return new Written(figures, existed);
        }).whenCompleteAsync((written, failure) -> {
            // Cleared first, whatever the outcome, so the queued rebuild further down can claim
            // the Season again.
            this.working.remove(season);
            if (failure != null) {
                // On failure known keeps its earlier summary, if there is one, and the listener is
                // not called.
                LOG.error("Can't write Season {}'s summary", season, failure);
                done.completeExceptionally(failure);
            } else {
                this.known.put(season, written.figures());
                done.complete(written.figures());
                /* Only a first summary with players in it is announced */
                if (
                        announce
                                && !written.existed()
                                && !written.figures().players().isEmpty()
                ) {
                    // For example, if Season 5 is the current Season, is in Intermission and has
                    // no summary in memory or on disk, and its rebuild lists at least one player,
                    // the listener gets 5. A later rebuild of 5 finds it in known and stays
                    // silent.
                    this.ready.accept(season);
                }
            }
            // The queued request runs now with fresh snapshots, and its result replaces the one
            // just stored.
            if (this.again.remove(season)) {
                this.rebuild(season);
            }
        }, this.serverThread);
        return done;
    }

    /**
     * What the writer hands back to the server's own thread: the figures, and whether a summary
     * was already there
     *
     * @param figures The summary just written
     * @param existed Whether a summary was already on the disk under it before
     */
    private record Written(SeasonFigures figures, boolean existed) {}

    /**
     * Gathers from the live galleries where every player's cell stood
     *
     * @param season The Season to read
     * @return Account to `gallery/cell`
     */
    private Map<PlayerId, String> cells(int season) {

        // Only galleries of the asked Season are scanned. putIfAbsent keeps the first cell met for
        // a player who owns several, in gallery and cell iteration order.
        Map<PlayerId, String> out = new HashMap<>();
        for (Gallery gallery : this.galleries.get()) {
            if (gallery.season() != season) {
                continue;
            }
            for (var cell : gallery.cells()) {
                // Values are the gallery id and cell id joined by a slash.
                cell.owner(season).ifPresent(owner -> out.putIfAbsent(owner, gallery.id() + "/" + cell.id()));
            }
        }
        return out;
    }

    /**
     * @param season The Season to look at
     * @return Which players have opened that Season's summary
     */
    public CompletableFuture<java.util.Set<java.util.UUID>> opened(int season) {

        // Runs as a task on the writer, like markOpened, rather than reading the file on the
        // calling thread.
        return this.writer.submit(() -> this.files.opened(season));
    }

    /**
     * Adds players to those who have opened a Season's summary
     *
     * @param season The Season they saw
     * @param more   Who saw it now
     * @return When it is written
     */
    public CompletableFuture<Boolean> markOpened(int season, java.util.Set<java.util.UUID> more) {

        // The read, merge and write happen inside one writer task. Earlier entries are read back
        // and kept, so the list on disk only grows.
        return this.writer.submit(() -> {
            java.util.Set<java.util.UUID> all = new HashSet<>(this.files.opened(season));
            all.addAll(more);
            this.files.markOpened(season, all);
            // Always true once written; an IO failure fails the future instead.
            return true;
        });
    }

    /**
     * Computes a Season's summary from its archives and the Season's records
     *
     * @param season  The Season
     * @param found   Every archive of it
     * @param records The profiles, by account
     * @param firsts  The Season's firsts
     * @param awards  The Season's awards, if any
     * @param cells   Account to `gallery/cell`
     * @param alts    Accounts left out of the ranks
     * @param now     When the summary is made
     * @return The summary
     */
    public static SeasonFigures compute(
            int season,
            List<ArchiveRecord> found,
            Map<PlayerId, PlayerRecord> records,
            List<SeasonFirst> firsts,
            Optional<SeasonAwards> awards,
            Map<PlayerId, String> cells,
            Set<PlayerId> alts,
            Instant now
    ) {

        // Archives are ordered by lower-cased name, and that order carries through the figures
        // map, the ranked list, the totals loop and the player entries.
        List<ArchiveRecord> archived = found.stream()
                .sorted(Comparator.comparing((ArchiveRecord archive) -> archive.name().toLowerCase(Locale.ROOT)))
                .toList();
        // Keyed by player: if two archives share a player, the later one in name order wins here,
        // but both still get an entry below.
        Map<PlayerId, Map<String, Long>> figures = new LinkedHashMap<>();
        for (ArchiveRecord archive : archived) {
            figures.put(archive.player(), Figures.of(archive));
        }
        /* Imported archives and excluded accounts are not ranked */
        List<PlayerId> rankedPlayers = archived.stream()
                .filter(archive -> archive.imported().isEmpty() && !alts.contains(archive.player()))
                .map(ArchiveRecord::player)
                .toList();
        /* A rank is one more than the number of players strictly ahead, so ties share it */
        Map<PlayerId, Map<String, Integer>> ranks = new HashMap<>();
        // For each figure, a player's rank is 1 plus the number of ranked players with a strictly
        // larger value, and a missing figure counts as 0. For example, values 10, 7, 7 and 3 give
        // ranks 1, 2, 2 and 4. The work grows with the square of the number of ranked players per
        // figure.
        for (String key : SeasonFigures.FIGURES) {
            for (PlayerId player : rankedPlayers) {
                long value = figures.getOrDefault(player, Map.of()).getOrDefault(key, 0L);
                int rank = 1;
                for (PlayerId other : rankedPlayers) {
                    if (figures.getOrDefault(other, Map.of()).getOrDefault(key, 0L) > value) {
                        rank++;
                    }
                }
                // Imported and excluded players never reach this line, so their ranks map stays
                // empty.
                ranks.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(key, rank);
            }
        }
        /* Totals are sums, except for the figures where only the highest means anything */
        Map<String, Long> totals = new LinkedHashMap<>();
        // Unlike ranks, totals cover every archive, imported and excluded ones included.
        for (String key : SeasonFigures.FIGURES) {
            long sum = 0L;
            for (ArchiveRecord archive : archived) {
                long value = figures.getOrDefault(archive.player(), Map.of()).getOrDefault(key, 0L);
                // For furthest and advancements the total is the largest value, starting from 0:
                // values 120 and 80 give 120. Any other figure with 3 and 5 gives 8.
                if (!key.equals("furthest") && !key.equals("advancements")) {
                    sum += value;
                } else {
                    sum = Math.max(sum, value);
                }
            }
            totals.put(key, sum);
        }
        // Sentinels: only players with recorded play in this Season move them, so first still at
        // MAX means no one had any.
        Instant first = Instant.MAX;
        Instant last = Instant.MIN;
        List<SeasonFigures.PlayerFigures> entries = new ArrayList<>();
        for (ArchiveRecord archive : archived) {
            // Play comes from the player's profile for this Season; with no profile, or no entry
            // for this Season, both dates fall back to the archive's creation time.
            Optional<PlayerRecord.SeasonPlay> play = Optional.ofNullable(records.get(archive.player()))
                    .flatMap(record -> Optional.ofNullable(record.seasons().get(season)));
            Instant from = play.map(PlayerRecord.SeasonPlay::firstSeen).orElse(archive.created());
            Instant to = play.map(PlayerRecord.SeasonPlay::lastSeen).orElse(archive.created());
            if (play.isPresent()) {
                first = from.isBefore(first) ? from : first;
                last = to.isAfter(last) ? to : last;
            }
            /* The Season's own firsts, or else what the archive remembers */
            List<PlayerProfile.First> theirs = firsts.stream()
                    .filter(f -> f.player().equals(archive.player()))
                    .map(f -> new PlayerProfile.First(f.key(), f.label(), f.at()))
                    .toList();
            // The archive's firsts are used only when the Season state lists none for this player.
            if (theirs.isEmpty()) {
                theirs = archive.honours().firsts().stream()
                        .map(f -> new PlayerProfile.First(f.key(), f.label(), f.at()))
                        .toList();
            }
            // The state's awards for this player win if they name any; an empty list from the
            // state counts as none and the archive's list is used.
            List<String> won = awards
                    .map(a -> a.wonBy(archive.player()).stream().map(SeasonAwards.Award::id).toList())
                    .filter(list -> !list.isEmpty())
                    .orElse(archive.honours().awards());
            // The profile's play time, in whole seconds, comes first; otherwise the archive's
            // play-time figure, or 0 if it has none.
            long playTime = play.map(p -> p.playTime().toSeconds())
                    .orElse(figures.getOrDefault(archive.player(), Map.of()).getOrDefault("play-time", 0L));
            entries.add(new SeasonFigures.PlayerFigures(
                    new PlayerName(archive.player().uuid(), archive.name()),
                    from,
                    to,
                    playTime,
                    figures.getOrDefault(archive.player(), Map.of()),
                    ranks.getOrDefault(archive.player(), Map.of()),
                    Optional.ofNullable(cells.get(archive.player())),
                    theirs,
                    won,
                    archive.imported().isPresent(),
                    false,
                    false
            ));
        }
        /* Nobody's play was recorded: the archives' own dates, or now */
        if (first.equals(Instant.MAX)) {
            // With no archives at all, both ends become now, so an empty Season spans no time.
            first = archived.stream().map(ArchiveRecord::created).min(Comparator.naturalOrder()).orElse(now);
            last = archived.stream().map(ArchiveRecord::created).max(Comparator.naturalOrder()).orElse(now);
        }
        // The slayer is the first dragon entry in the firsts list, so the slayer and its time are
        // either both present or both empty.
        Optional<SeasonFirst> slayer = firsts.stream().filter(f -> f.key().equals("dragon")).findFirst();
        List<SeasonFigures.Award> given = new ArrayList<>();
        // Awards with no winners are left out of the summary.
        awards.ifPresent(a -> a.awards().stream()
                .filter(award -> !award.winners().isEmpty())
                .forEach(award -> given.add(new SeasonFigures.Award(
                        award.id(),
                        award.measure(),
                        award.value(),
                        award.winners().stream().map(w -> new PlayerName(w.player().uuid(), w.name())).toList()
                ))));
        // The Season-wide firsts list keeps every first, those of imported and excluded players
        // included.
        return new SeasonFigures(
                season,
                first,
                last,
                slayer.map(s -> new PlayerName(s.player().uuid(), s.name())),
                slayer.map(SeasonFirst::at),
                firsts.stream()
                        .map(f -> new FirstClaim(f.key(), f.label(), new PlayerName(f.player().uuid(), f.name()), f.at()))
                        .toList(),
                given,
                totals,
                rankedPlayers.size(),
                entries,
                now
        );
    }
}
