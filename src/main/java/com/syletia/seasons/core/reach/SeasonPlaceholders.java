/*
 * Maps placeholder names to text read from the latest facts. Fixed names are matched exactly in
 * the switch; anything else is tried against the zone, top, stat and first patterns in that order,
 * and the first match decides. Any failure or missing value gives an empty string, and times are
 * shown as rough durations counted from the clock.
 */
package com.syletia.seasons.core.reach;

import com.syletia.seasons.api.SeasonView;
import com.syletia.seasons.api.UpcomingView;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.season.HumanTime;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Answers the seasons placeholders from [SeasonFacts].
public final class SeasonPlaceholders {
    // zone_<id>_opens_in
    private static final Pattern ZONE_OPENS = Pattern.compile("zone_(.+)_opens_in");

    /**
     * Returns the claimer's name for a first key, or the unclaimed message, but only while there
     * is a season.
     */
    private static final Pattern FIRST = Pattern.compile("first_(.+)");

    // stat_<measure> or rank_<measure>
    private static final Pattern STAT = Pattern.compile("(stat|rank)_(.+)");

    // top_<measure>_<n>_name or top_<measure>_<n>_value
    private static final Pattern TOP = Pattern.compile("top_(.+)_(\\d{1,3})_(name|value)");

    private final Supplier<SeasonFacts> facts;
    private final Supplier<Messages> messages;
    private final BooleanSupplier playerZone;
    private final Supplier<Set<String>> measures;
    private final Clock clock;

    /// Measures already warned about, so each is logged once.
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public SeasonPlaceholders(
            Supplier<SeasonFacts> facts,
            Supplier<Messages> messages,
            BooleanSupplier playerZone,
            Supplier<Set<String>> measures,
            Clock clock) {
        this.facts = facts;
        this.messages = messages;
        this.playerZone = playerZone;
        this.measures = measures;
        this.clock = clock;
    }

    /// The answer to a placeholder, or an empty string when there is none.
    public String answer(Optional<UUID> player, String params) {
        try {
            // Also catches parse or lookup failures, so a bad placeholder never throws into the
            // caller.
            return answered(player, params).orElse("");
        } catch (RuntimeException e) {
            return "";
        }
    }

    private Optional<String> answered(Optional<UUID> player, String params) {
        SeasonFacts now = facts.get();
        Optional<SeasonView> season = now.season();
        Optional<SeasonFacts.Player> me = player.map(now.players()::get);

        switch (params) {
            case "season":
                return season.map(s -> Integer.toString(s.season()));
            case "phase":
                return Optional.of(now.phase());
            case "stage":
                return season.flatMap(SeasonView::stage);
            case "days":
                return season.flatMap(SeasonView::launchedAt)
                        .map(at -> Long.toString(Duration.between(at, clock.instant()).toDays() + 1));
            case "end_in":
                // A set countdown end wins over the planned end; the time is empty once it has
                // passed.
                return season.flatMap(s -> s.countdownEndsAt().or(s::plannedEnd)).flatMap(this::in);
            case "homecoming_in":
                // Only while homecomingAt is empty; afterwards this placeholder shows nothing.
                return season.filter(s -> s.homecomingAt().isEmpty())
                        .flatMap(SeasonView::plannedHomecoming).flatMap(this::in);
            case "next":
                return next(season).map(n -> nextText(n));
            case "next_in":
                return next(season).flatMap(UpcomingView::at).flatMap(this::in);
            case "firsts_claimed":
                // The count is given only while a season exists, even when it is 0.
                return season.map(s -> Integer.toString(now.firsts().size()));
            case "cell":
                return me.flatMap(SeasonFacts.Player::cell);
            case "zone":
                if (!playerZone.getAsBoolean()) {
                    return Optional.empty();
                }
                // A player in several zones gets the alphabetically first id, so the answer is
                // stable between calls.
                return me.flatMap(p -> p.zones().stream().sorted().findFirst());
            default:
                Matcher zone = ZONE_OPENS.matcher(params);
                if (zone.matches()) {
                    // An unknown zone and a zone already in force (empty opening time) both give
                    // empty.
                    return Optional.ofNullable(now.zones().get(zone.group(1)))
                            .flatMap(at -> at).flatMap(this::in);
                }
                Matcher top = TOP.matcher(params);
                if (top.matches()) {
                    int n = Integer.parseInt(top.group(2));
                    // Positions count from 1 over visible standings only; 0 or beyond the list
                    // gives empty, and "value" gives the formatted text rather than the raw
                    // number.
                    return board(now, top.group(1))
                            .filter(b -> n >= 1 && n <= b.shown().size())
                            .map(b -> b.shown().get(n - 1))
                            .map(r -> top.group(3).equals("name") ? r.name() : r.text());
                }
                Matcher stat = STAT.matcher(params);
                if (stat.matches() && player.isPresent()) {
                    // Needs a player; one missing from the board or hidden on it gives empty
                    // rather than rank 0.
                    return board(now, stat.group(2))
                            .map(b -> b.everyone().get(player.get()))
                            .filter(r -> !r.hidden())
                            .map(r ->
                                    stat.group(1).equals("rank") ? Integer.toString(r.rank()) : r.text());
                }
                Matcher first = FIRST.matcher(params);
                if (first.matches()) {
                    return season.map(s -> Optional.ofNullable(now.firsts().get(first.group(1)))
                            .orElseGet(() -> messages.get().text("placeholders.unclaimed")));
                }
                return Optional.empty();
        }
    }

    /// The board for a measure, if the measure is named; otherwise logs once.
    private Optional<SeasonFacts.Board> board(SeasonFacts now, String id) {
        // Ids outside the named set never get a board, so the log tells the admin why the
        // placeholder stays blank.
        if (!measures.get().contains(id)) {
            // add returns true only the first time, which limits the message to once per id.
            if (warned.add(id)) {
                SeasonsLog.get().info(
                        "%seasons_..._{}%: {} isn't in placeholders.measures or used by the "
                                + "Hall, so it shows nothing",
                        id,
                        id);
            }
            return Optional.empty();
        }
        return Optional.ofNullable(now.boards().get(id));
    }

    /// The upcoming event's text, or just its name when no message exists for its kind.
    private String nextText(UpcomingView next) {
        String key = "placeholders.next." + next.kind();
        Messages m = messages.get();
        // With key "placeholders.next.<kind>" present, the name is passed into it; otherwise the
        // bare name is shown.
        return m.has(key) ? m.text(key, "name", next.name()) : next.name();
    }

    private static Optional<UpcomingView> next(Optional<SeasonView> season) {
        // Takes the first upcoming entry as the season lists them.
        return season.flatMap(s -> s.upcoming().stream().findFirst());
    }

    /// The rough time left until [at], or empty once it has passed.
    private Optional<String> in(Instant at) {
        Duration left = Duration.between(clock.instant(), at);
        // A time exactly now is not negative, so it still gives a duration of zero.
        if (left.isNegative()) {
            return Optional.empty();
        }

        return Optional.of(HumanTime.roughly(messages.get(), left));
    }
}
