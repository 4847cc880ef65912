/*
 * Turns one player's figures for a season into an ordered list of entries, each pairing a view
 * card with the message it reads as. Entries are built in a fixed order: headline, placings,
 * firsts, awards, changes against the latest earlier season, personal bests, all-time records,
 * cell, then server totals. The headline is always the first entry, and `pages` relies on that
 * when it lays the recap out as a book. `cardLine` reads back the cards that `of` produced, and
 * `value`, `figureName`, `ordinal` and `capital` format the figures the same way for every entry.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.api.PlayerProfile;
import com.syletia.seasons.api.RecapView;
import com.syletia.seasons.api.SeasonFigures;
import com.syletia.seasons.core.hall.SeasonCard;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.FirstsTracker;
import com.syletia.seasons.core.season.SeasonFirst;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * Builds a player's recap of a season: a headline followed by cards, each with
 * the message it reads as, and the same laid out as book pages.
 */
public final class Recaps {

    /** Most placings, changes, bests and records shown. */
    static final int TOP = 3;
    /** A figure moved this much, one way or the other, is worth the saying. */
    static final double CHANGE = 0.25;
    /**
     * How many firsts get an entry of their own; any beyond these are folded into a single
     * counting entry.
     */
    static final int FIRSTS_NAMED = 4;

    /**
     * Keeps every figure outside `Figures.FEWER_IS_BETTER`, in `FIGURES` order, so placings, bests
     * and records never praise a high value where lower is better.
     */
    static final List<String> PLACINGS = SeasonFigures.FIGURES.stream().filter(figure -> !Figures.FEWER_IS_BETTER.contains(figure)).toList();

    private Recaps() {
    }

    /** One thing that happened, and how it reads in the book. */
    public record Entry(RecapView.Card card, Message message) {
    }

    /** A recap with its headline and entries. */
    public record Recap(RecapView view, Message headline, List<Entry> entries) {
    }

    /**
     * Builds the recap, or nothing when that player was not around.
     */
    public static Optional<Recap> of(SeasonFigures season, List<SeasonFigures> all, UUID player, Messages messages) {
        Optional<SeasonFigures.PlayerFigures> found = season.player(player);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        SeasonFigures.PlayerFigures me = found.get();
        String number = Integer.toString(season.season());
        List<Entry> entries = new ArrayList<>();

        Message headline;
        if (me.imported()) {
            // An imported record has no days of its own to say of it.
            headline = messages.get("recap.headline-imported", "season", number, "name", me.player().name());
        } else {
            // Counts calendar days inclusively: first and last seen 36 hours apart gives toDays 1,
            // plus 1, so 2 days; the max keeps a same-moment or reversed pair at 1.
            long days = Math.max(1, Duration.between(me.firstSeen(), me.lastSeen()).toDays() + 1);
            headline = messages.get("recap.headline", "season", number, "name", me.player().name(),
                    "time", hours(messages, me.playTime()),
                    "days", messages.text(days == 1 ? "recap.day" : "recap.days", "n", SeasonCard.group(days)),
                    "deaths", SeasonCard.group(me.figure("deaths")));
        }
        // The headline is always entry zero; `pages` skips index 0 because it has already put the
        // headline on the title page.
        entries.add(new Entry(card("season", headline), headline));

        // Placings within the top half of the ranked players, best first.
        if (!me.imported() && season.ranked() > 1) {
            // Rounds up, so with 5 ranked players ranks 1 to 3 qualify, and with 2 ranked only
            // rank 1.
            int half = (season.ranked() + 1) / 2;
            // A figure with no rank defaults to `MAX_VALUE` and fails the filter, so the 0 default
            // in the sort is never reached; a zero value is left out even when ranked.
            List<String> placed = PLACINGS.stream()
                    .filter(f -> me.figure(f) > 0
                            && me.ranks().getOrDefault(f, Integer.MAX_VALUE) <= half)
                    .sorted(Comparator.comparingInt(f -> me.ranks().getOrDefault(f, 0)))
                    .limit(TOP)
                    .toList();
            for (String figure : placed) {
                int rank = me.ranks().getOrDefault(figure, 0);
                Message m = messages.get("recap.placing",
                        "figure", capital(figureName(messages, figure)),
                        "value", value(messages, figure, me.figure(figure)),
                        "rank", ordinal(rank),
                        "of", Integer.toString(season.ranked()));
                // Unlike cards from `card`, this one carries the figure, its value, the rank and
                // the ranked count next to the plain text.
                entries.add(new Entry(new RecapView.Card("placing", Messages.plain(m),
                        Optional.of(figure), OptionalLong.of(me.figure(figure)),
                        OptionalInt.of(rank), season.ranked(), OptionalLong.empty(), OptionalInt.empty()), m));
            }
        }

        // Firsts on the server, with the day of the season each happened; the
        // rest are only counted.
        List<PlayerProfile.First> firsts = me.firsts();
        // Firsts are named in the order `me.firsts()` returns them.
        for (int i = 0; i < Math.min(FIRSTS_NAMED, firsts.size()); i++) {
            PlayerProfile.First first = firsts.get(i);
            // The first is rewrapped as a `SeasonFirst` so `FirstsTracker.what` can word it; its
            // day counts from the season's own first-seen moment, not the player's.
            Message m = messages.get("recap.first",
                    "what", Messages.plain(FirstsTracker.what(messages, new SeasonFirst(season.season(), first.key(),
                            first.label(), new PlayerId(player),
                            me.player().name(), first.at()))),
                    "day", Long.toString(day(season.firstSeen(), first.at())));
            entries.add(new Entry(card("first", m), m));
        }
        // With 6 firsts, 4 are named and one more entry says 2 more.
        if (firsts.size() > FIRSTS_NAMED) {
            Message m = messages.get("recap.firsts-more", "n", Integer.toString(firsts.size() - FIRSTS_NAMED));
            entries.add(new Entry(card("first", m), m));
        }

        // Awards won.
        for (String award : me.awards()) {
            Message m = messages.get("recap.award", "award", Awards.name(messages, award));
            entries.add(new Entry(card("award", m), m));
        }

        // How this season stands against the season before, found by season
        // number so a season a player sat out is passed over rather than read
        // as zero.
        Optional<SeasonFigures.PlayerFigures> before = Optional.empty();
        // Only meaningful while `before` is present; both are overwritten on each match.
        int beforeSeason = 0;
        // The last qualifying season in iteration order wins, which is the most recent earlier one
        // when `all` runs in ascending season order.
        for (SeasonFigures earlier : all) {
            if (earlier.season() >= season.season()) {
                continue;
            }
            // Imported records are passed over, so a change is never measured against one.
            Optional<SeasonFigures.PlayerFigures> them = earlier.player(player).filter(p -> !p.imported());
            if (them.isPresent()) {
                before = them;
                beforeSeason = earlier.season();
            }
        }
        if (!me.imported() && before.isPresent()) {
            SeasonFigures.PlayerFigures was = before.get();
            int previous = beforeSeason;

            // Figures that moved by at least CHANGE against that season, the
            // largest move first. Only where both are above zero.
            List<String> changed = SeasonFigures.FIGURES.stream()
                    .filter(f -> was.figure(f) > 0 && me.figure(f) > 0)
                    .filter(f -> Math.abs(ratio(me.figure(f), was.figure(f)) - 1) >= CHANGE)
                    .sorted(Comparator.comparingDouble(f -> -Math.abs(Math.log(ratio(me.figure(f), was.figure(f))))))
                    .limit(TOP)
                    .toList();
            // A figure qualifies when the ratio is at least 1.25 or at most 0.75, so 100 to 125
            // counts but 100 to 80 does not. Sorting by the absolute log of the ratio ranks
            // doubling and halving alike, so 50 to 100 and 100 to 50 tie.
            for (String figure : changed) {
                double r = ratio(me.figure(figure), was.figure(figure));
                // Doubling or more reads as times over; less as a percentage.
                String key = r >= 2 ? "recap.change-times"
                        : r > 1 ? "recap.change-up" : "recap.change-down";
                // For r of 2.5 this gives "2.5", for 3.0 it gives "3"; below 2 it gives a
                // percentage, so 1.3 gives "30" and 0.6 gives "40" with the down key.
                String by = r >= 2 ? String.format(Locale.ROOT, "%.1f", r).replace(".0", "")
                        : Long.toString(Math.round(Math.abs(r - 1) * 100));
                Message m = messages.get(key,
                        "figure", capital(figureName(messages, figure)),
                        "value", value(messages, figure, me.figure(figure)),
                        "before", value(messages, figure, was.figure(figure)),
                        "by", by,
                        "season", Integer.toString(previous));
                // A change card has no rank and a ranked count of 0, but carries the earlier value
                // and that season's number.
                entries.add(new Entry(new RecapView.Card("change", Messages.plain(m), Optional.of(figure),
                        OptionalLong.of(me.figure(figure)), OptionalInt.empty(), 0, OptionalLong.of(was.figure(figure)),
                        OptionalInt.of(previous)), m));
            }

            // Personal bests above every earlier season, never twice over with
            // a change.
            List<String> bests = PLACINGS.stream()
                    .filter(f -> me.figure(f) > 0)
                    .filter(f -> all.stream().filter(s -> s.season() < season.season())
                            .flatMap(s -> s.player(player).stream()).filter(p -> !p.imported())
                            .allMatch(p -> p.figure(f) < me.figure(f)))
                    .filter(f -> !changed.contains(f))
                    .limit(TOP)
                    .toList();
            // A best must be strictly above the player's own figure in every earlier non-imported
            // season, so a tie is not a best. Figures already shown as changes are dropped before
            // the cap of `TOP` is applied.
            for (String figure : bests) {
                Message m = messages.get("recap.best", "figure", figureName(messages, figure),
                        "value", value(messages, figure, me.figure(figure)));
                entries.add(new Entry(new RecapView.Card("best", Messages.plain(m), Optional.of(figure),
                        OptionalLong.of(me.figure(figure)), OptionalInt.empty(), 0, OptionalLong.empty(), OptionalInt.empty()), m));
            }
        }

        // All-time records: above every other player in this and earlier
        // seasons, only when there is more than one season to set them over.
        if (!me.imported() && all.stream().filter(s -> s.season() <= season.season()).count() > 1) {
            // The loop runs over every placing figure, but stops adding once `TOP` records have
            // been shown.
            int shown = 0;
            for (String figure : PLACINGS) {
                long mine = me.figure(figure);
                if (mine > 0 && shown < TOP) {
                    // The player's figure is compared with every other non-imported player in this
                    // and earlier seasons, including this season's, but not with the player's own
                    // past figures. A tie is not a record, and with no other such players
                    // `allMatch` holds on the empty stream.
                    boolean record = all.stream()
                            .filter(s -> s.season() <= season.season())
                            .flatMap(s -> s.players().stream())
                            .filter(p -> !p.imported() && !p.player().id().equals(player))
                            .allMatch(p -> p.figure(figure) < mine);
                    if (record) {
                        shown++;
                        Message m = messages.get("recap.record", "figure", figureName(messages, figure),
                                "value", value(messages, figure, mine));
                        entries.add(new Entry(new RecapView.Card("record", Messages.plain(m), Optional.of(figure),
                                OptionalLong.of(mine), OptionalInt.empty(), 0, OptionalLong.empty(), OptionalInt.empty()), m));
                    }
                }
            }
        }

        // The player's own cell, if any.
        me.cell().ifPresent(cell -> {
            // The cell entry is added inside the lambda, so it comes after any records and before
            // the server totals.
            Message m = messages.get("recap.cell", "cell", cell, "season", number);
            entries.add(new Entry(card("cell", m), m));
        });

        // Server totals for the season, when anyone else played it.
        if (season.players().size() > 1) {
            // Totals missing from the season map read as 0 rather than failing.
            Message m = messages.get("recap.server", "players", Integer.toString(season.players().size()),
                    "travelled", value(messages, "travelled", season.totals().getOrDefault("travelled", 0L)),
                    "diamonds", SeasonCard.group(season.totals().getOrDefault("diamonds", 0L)),
                    "time", hours(messages, season.totals().getOrDefault("play-time", 0L)));
            entries.add(new Entry(card("server", m), m));
        }

        // The view gets the cards in the same order as the entries, with the headline as plain
        // text.
        RecapView view = new RecapView(me.player(), season.season(), me.recapHidden(),
                Messages.plain(headline), entries.stream().map(Entry::card).toList());
        // `List.copyOf` hands back an unmodifiable list, so later changes to the working list
        // cannot reach the recap.
        return Optional.of(new Recap(view, headline, List.copyOf(entries)));
    }

    /**
     * The top placing and the counts of firsts and awards in one line, or
     * nothing when there are none of them.
     */
    public static Optional<Message> cardLine(Recap recap, Messages messages) {
        // Placings were sorted best rank first, so the first placing card is the top one;
        // `orElse(0)` and `orElse("")` only cover a placing card built elsewhere without those
        // fields.
        List<String> parts = new ArrayList<>();
        recap.view().cards().stream().filter(c -> c.kind().equals("placing")).findFirst()
                .ifPresent(c -> parts.add(messages.text("recap.card-placing",
                        "rank", ordinal(c.rank().orElse(0)),
                        "figure", figureName(messages, c.figure().orElse("")))));
        // This counts first cards, so six firsts give four named cards plus one summary card, a
        // count of 5.
        long firsts = recap.view().cards().stream().filter(c -> c.kind().equals("first")).count();
        if (firsts > 0) {
            parts.add(messages.text(firsts == 1 ? "recap.card-first" : "recap.card-firsts", "n", Long.toString(firsts)));
        }
        long awards = recap.view().cards().stream().filter(c -> c.kind().equals("award")).count();
        if (awards > 0) {
            parts.add(messages.text(awards == 1 ? "recap.card-award" : "recap.card-awards", "n", Long.toString(awards)));
        }
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(messages.get("recap.card-line", "line", String.join(" · ", parts)));
    }

    /**
     * The recap laid out as pages for a book: the title and headline, then
     * three entries a page, then a closing page saying whether it is shared.
     */
    public static List<List<Message>> pages(Recap recap, Messages messages) {
        // Eight entries give a title page holding the title and headline, pages of 3, 3 and 1, and
        // then the closing page. A recap with only the headline has just the title and closing
        // pages.
        List<List<Message>> pages = new ArrayList<>();
        List<Message> page = new ArrayList<>();
        page.add(messages.get("recap.book-title", "season", Integer.toString(recap.view().season())));
        page.add(recap.headline());
        pages.add(page);

        page = new ArrayList<>();
        // `subList` from 1 is safe because `of` always adds the headline first.
        for (Entry entry : recap.entries().subList(1, recap.entries().size())) {
            // The full page is pushed before the next entry is added, so an empty page is never
            // pushed in the loop.
            if (page.size() == 3) {
                pages.add(page);
                page = new ArrayList<>();
            }
            page.add(entry.message());
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }

        List<Message> last = new ArrayList<>();
        last.add(messages.get(recap.view().hidden() ? "recap.book-private" : "recap.book-shared",
                "season", Integer.toString(recap.view().season())));
        pages.add(last);
        return pages;
    }

    /**
     * Without a message for the figure, its key is used with hyphens turned to spaces, so
     * "damage-dealt" reads "damage dealt".
     */
    public static String figureName(Messages messages, String figure) {
        String key = "recap.figures." + figure;
        return messages.has(key) ? messages.text(key) : figure.replace('-', ' ');
    }

    /** How a figure's value reads, with its unit where it has one. */
    public static String value(Messages messages, String figure, long value) {
        // Unlisted figures are only grouped, with no unit.
        return switch (figure) {
            case "play-time" -> hours(messages, value);
            case "travelled", "furthest" -> messages.text("card.blocks", "n", SeasonCard.group(value));
            case "damage-dealt" -> messages.text("recap.hearts", "n", SeasonCard.group(value));
            default -> SeasonCard.group(value);
        };
    }

    static String hours(Messages messages, long seconds) {
        // The seconds are scaled by 20 before formatting, so 3600 seconds passes 72000 to
        // `SeasonCard.time`.
        return SeasonCard.time(messages, seconds * 20L);
    }

    public static String ordinal(int n) {
        // The last two digits catch 11 to 13 first, so 12 gives "12th" and 112 gives "112th",
        // while 22 gives "22nd"; the 0 fallback from `cardLine` reads "0th".
        int tens = n % 100;
        String suffix;
        if (tens >= 11 && tens <= 13) {
            suffix = "th";
        } else {
            suffix = switch (n % 10) {
                case 1 -> "st";
                case 2 -> "nd";
                case 3 -> "rd";
                default -> "th";
            };
        }
        return n + suffix;
    }

    public static String capital(String text) {
        // Only the first character is upper-cased, using the root locale, and the rest is left as
        // given.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    private static double ratio(long now, long before) {
        // Callers only pass a `before` above zero, having filtered on it first.
        return (double) now / before;
    }

    private static long day(Instant start, Instant at) {
        // Days count from 1: an instant 50 hours after the start gives toDays 2, so day 3; an
        // instant before the start clamps to day 1.
        return Math.max(1, Duration.between(start, at).toDays() + 1);
    }

    private static RecapView.Card card(String kind, Message message) {
        // A card built here carries only its kind and plain text, with no figure or numbers.
        return RecapView.Card.of(kind, Messages.plain(message));
    }
}
