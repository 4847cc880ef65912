/*
 * Computes the values behind the API views from core records, with no platform code involved: the
 * planned homecoming time, whether a season has ended, per-season summaries, players waiting to be
 * archived, museum contents and audit rows. Every method is static and depends only on its
 * arguments. Sets of season numbers are merged from player records, galleries and the current
 * SeasonState, and ended() decides both which players are pending and which dragon eggs appear in
 * the museum. One stories map serves trophies, keyed by anchor, and gallery cells, keyed by
 * gallery id, a colon and cell id.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.ArchiveView;
import com.syletia.seasons.api.AuditEntry;
import com.syletia.seasons.api.MuseumView;
import com.syletia.seasons.api.PendingPlayer;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.SeasonSummary;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.MuseumFiles;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.zone.UnlockCondition;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Reference computations the API projections are built from, free of any platform code.
 */
public final class ApiReference
{

    private ApiReference()
    {
    }

    /**
     * When the homecoming is planned: the scheduled instant itself, or launch plus the configured
     * gap once launched; empty if the homecoming already happened or no time is known.
     */
    public static Optional<Instant> plannedHomecoming(
            final UnlockCondition homecoming, final Optional<Instant> launchedAt, final Optional<Instant> homecomingAt)
    {
        // A recorded homecoming time means the homecoming already happened, so nothing is planned.
        if (homecomingAt.isPresent()) return Optional.empty();
        return switch (homecoming)
        {
            case UnlockCondition.At at -> Optional.of(at.time().toInstant());
            // For example, a launch at 10:00 with a two-hour gap gives 12:00. Before launch there
            // is no time yet.
            case UnlockCondition.After after -> launchedAt.map(l -> l.plus(after.after()));
            // Any other condition kind has no known time.
            default -> Optional.empty();
        };
    }

    /** Whether a season has ended: a later season is current, or it is current and archiving or in intermission. */
    static boolean ended(final int season, final Optional<SeasonState> state)
    {
        // With no season state, no season counts as ended.
        if (state.isEmpty()) return false;
        SeasonState s = state.get();
        // With season 3 current, seasons 1 and 2 have ended, while season 3 counts only during
        // Archiving or Intermission.
        return s.season() > season || (s.season() == season
                && (s.phase() instanceof Phase.Archiving || s.phase() instanceof Phase.Intermission));
    }

    /** The season list, derived from play records, non-museum galleries and the current season. */
    public static List<SeasonSummary> seasons(
            final Collection<PlayerRecord> records,
            final Optional<SeasonState> state,
            final Collection<Gallery> galleries)
    {
        // The TreeSet removes duplicate season numbers and gives them in ascending order.
        TreeSet<Integer> numbers = new TreeSet<>();
        records.forEach(r -> numbers.addAll(r.seasons().keySet()));
        galleries.stream().filter(g -> g.kind() != Gallery.Kind.MUSEUM).forEach(g -> numbers.add(g.season()));
        state.ifPresent(s -> numbers.add(s.season()));
        List<SeasonSummary> out = new ArrayList<>();
        for (int n : numbers)
        {
            // Numbers below 1 can come in from records or galleries and are skipped.
            if (n < 1) continue; // season numbers start at 1
            List<PlayerRecord.SeasonPlay> plays = records.stream()
                    .map(r -> r.seasons().get(n))
                    .filter(Objects::nonNull)
                    .toList();
            boolean current = state.map(s -> s.season() == n).orElse(false);
            // First and last seen are empty when nobody played that season. The count of firsts
            // comes only from the current state and is 0 when there is none.
            out.add(new SeasonSummary(
                    n,
                    current,
                    plays.stream().map(PlayerRecord.SeasonPlay::firstSeen).min(Comparator.naturalOrder()),
                    plays.stream().map(PlayerRecord.SeasonPlay::lastSeen).max(Comparator.naturalOrder()),
                    plays.size(),
                    state.map(s -> s.firsts(n).size()).orElse(0),
                    galleries.stream().anyMatch(g -> g.season() == n && g.kind() != Gallery.Kind.MUSEUM)));
        }
        return List.copyOf(out);
    }

    /** Players with an ended season they played that isn't archived yet, each with the earliest such season. */
    public static List<PendingPlayer> pending(
            final Collection<PlayerRecord> records, final Optional<SeasonState> state)
    {
        List<PendingPlayer> out = new ArrayList<>();
        for (PlayerRecord r : records)
        {
            // Seasons are sorted first so findFirst picks the earliest one. For example, with
            // archivedThrough 2, played seasons {1, 3, 4} and season 4 current and in play, the
            // result is 3.
            r.seasons().keySet().stream()
                    .sorted()
                    .filter(s -> s > r.archivedThrough() && ended(s, state))
                    .findFirst()
                    .ifPresent(s -> out.add(new PendingPlayer(new PlayerName(r.id().uuid(), r.lastName()), s)));
        }
        // Sorted by last known name, ignoring case.
        out.sort(java.util.Comparator.comparing(p -> p.player().name(), String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(out);
    }

    /**
     * The museum's contents: trophies sorted by anchor, with their item and story, and dragon eggs
     * from the firsts of ended seasons, each with the story of a gallery cell holding that season's egg.
     */
    public static MuseumView museum(
            final Map<String, MuseumFiles.Trophy> trophies,
            final Function<String, Optional<NeutralItem>> items,
            final Map<String, String> stories,
            final Collection<Gallery> galleries,
            final Optional<SeasonState> state)
    {
        List<MuseumView.Trophy> shown = new ArrayList<>();
        trophies.values().stream()
                .sorted(java.util.Comparator.comparing(MuseumFiles.Trophy::anchor))
                .forEach(t -> {
                    // An anchor with no item, or whose item gives no description, leaves the item
                    // empty.
                    Optional<ArchiveView.ItemView> item = items.apply(t.anchor())
                            .flatMap(i -> ItemText.describe("museum", i));
                    shown.add(new MuseumView.Trophy(
                            t.anchor(),
                            t.label(),
                            t.season(),
                            t.credit(),
                            t.at(),
                            item,
                            Optional.ofNullable(stories.get(t.anchor()))));
                });
        List<MuseumView.Egg> eggs = new ArrayList<>();
        // Only dragon firsts of ended seasons become eggs. With no state the list stays empty.
        for (SeasonFirst first : state.map(SeasonState::firsts).orElse(List.of()))
        {
            if (!first.key().equals("dragon") || !ended(first.season(), state)) continue;
            eggs.add(new MuseumView.Egg(
                    first.season(),
                    new PlayerName(first.player().uuid(), first.name()),
                    first.at(),
                    eggStory(galleries, stories, first.season())));
        }
        // Eggs are ordered by season, whatever order the firsts were in.
        eggs.sort(java.util.Comparator.comparingInt(MuseumView.Egg::season));
        return new MuseumView(shown, eggs);
    }

    private static Optional<String> eggStory(
            final Collection<Gallery> galleries, final Map<String, String> stories, final int season)
    {
        // Searches galleries of every kind, museum galleries included, and returns the first cell
        // in iteration order that holds an egg for the season and has a story.
        for (Gallery gallery : galleries)
        {
            for (Cell cell : gallery.cells())
            {
                boolean egg = cell.anchors().stream()
                        .anyMatch(a -> a.egg().isPresent() && a.egg().getAsInt() == season);
                // Cell stories are keyed as gallery id, colon, cell id, in the same map that holds
                // trophy stories keyed by anchor.
                String story = stories.get(gallery.id() + ":" + cell.id());
                if (egg && story != null) return Optional.of(story);
            }
        }
        return Optional.empty();
    }

    /** One audit row for the API. */
    public static AuditEntry audit(final AuditLog.Entry entry)
    {
        return new AuditEntry(entry.time(), entry.actor(), entry.action(), entry.target(), entry.result());
    }
}
