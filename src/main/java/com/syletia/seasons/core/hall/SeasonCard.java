/*
 * Builds the book-style card for one player's archived season, as pages of lines that each pair a
 * rendered message with its plain text, so `plainLines` and `messages` give the same content in
 * two forms. `of` fills separate sections in a fixed order: the head of name, season, play figures
 * and end position, then firsts, then awards when given, then the vanilla statistics sorted by id.
 * Each section goes through `paged`, so no page mixes two sections. An imported season stops after
 * its head, which holds only the name, an imported notice and its signs. The public formatters
 * `value`, `time`, `distance` and `group` turn raw statistic numbers into text.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.FurthestBlock;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.FirstsTracker;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.season.SeasonFirst;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public record SeasonCard(Message title, List<List<Line>> pages) {

    /** Lines on one book page. */
    static final int PER_PAGE = 6;

    /** Vanilla statistic ids; only these are listed on the general pages. */
    private static final Pattern STAT_ID = Pattern.compile("minecraft:[a-z0-9_]+");

    /** Statistics counted in ticks, shown as time. */
    private static final Set<String> TICKS = Set.of(
            "minecraft:play_time",
            "minecraft:total_world_time",
            "minecraft:time_since_death",
            "minecraft:time_since_rest",
            "minecraft:sneak_time");

    /** Distance statistics, in centimetres, summed into the card's travelled line. */
    public static final List<String> TRAVEL = List.of(
            "minecraft:walk_one_cm",
            "minecraft:walk_on_water_one_cm",
            "minecraft:walk_under_water_one_cm",
            "minecraft:sprint_one_cm",
            "minecraft:swim_one_cm",
            "minecraft:fly_one_cm",
            "minecraft:aviate_one_cm",
            "minecraft:boat_one_cm",
            "minecraft:minecart_one_cm",
            "minecraft:horse_one_cm");

    /** A line and its plain text, paired. */
    public record Line(Message message, String plain) {}

    /**
     * Each page goes through List.copyOf and the outer list through toList, so lists handed in can
     * be changed later without reaching the card; a null line fails here.
     */
    public SeasonCard {
        pages = pages.stream().map(List::copyOf).toList();
    }

    /** Every line as plain text. */
    public List<String> plainLines() {
        // Flattens in page order, so line order matches reading order across pages.
        return pages.stream().flatMap(List::stream).map(Line::plain).toList();
    }

    /** Every page's messages — the shape a book's pages take. */
    public List<List<Message>> messages() {
        return pages.stream()
                .map(page -> page.stream().map(Line::message).toList())
                .toList();
    }

    public static SeasonCard of(
            ArchiveRecord archive,
            Optional<PlayerRecord> record,
            List<SeasonFirst> firsts,
            Optional<SeasonAwards> awards,
            Messages messages) {
        String season = Integer.toString(archive.season());
        Message title = messages.get("card.title", "name", archive.name(), "season", season);

        List<List<Line>> pages = new ArrayList<>();

        List<Line> head = new ArrayList<>();
        head.add(line(messages, "card.name", "name", archive.name()));
        if (archive.imported().isPresent()) {
            // An imported season has no statistics: its card lists only the signs.
            head.add(line(messages, "card.imported", "season", season));
            for (String sign : archive.imported().get().signs()) {
                // Newlines inside a sign become spaces so each sign fills exactly one card line.
                head.add(line(messages, "card.sign", "text", sign.replace('\n', ' ')));
            }
            // Returns with only head pages, so an imported card has no firsts, awards or
            // statistics pages.
            paged(pages, head);
            return new SeasonCard(title, pages);
        }

        head.add(line(messages, "card.season", "season", season));
        // The days line is added only when a player record exists and holds an entry for this
        // season number, so the head runs 14 to 16 lines depending on this and the dragon line.
        record.flatMap(r -> Optional.ofNullable(r.seasons().get(archive.season())))
                .ifPresent(play -> head.add(line(
                        messages, "card.days", "first", day(play.firstSeen()), "last", day(play.lastSeen()))));

        Map<String, Long> stats = archive.statistics();
        // A missing statistic counts as zero here and in `number`, so a season with no play time
        // still gets its line.
        head.add(line(messages, "card.play-time", "value", time(messages, stats.getOrDefault("minecraft:play_time", 0L))));
        head.add(line(messages, "card.deaths", "value", number(stats, "minecraft:deaths")));
        head.add(line(messages, "card.mob-kills", "value", number(stats, "minecraft:mob_kills")));
        head.add(line(messages, "card.player-kills", "value", number(stats, "minecraft:player_kills")));

        // Sums all ten distance statistics in centimetres; for example 150000 walked plus 50000
        // sprinted gives 200000, which `distance` shows as 2,000 blocks.
        long travelled = TRAVEL.stream()
                .mapToLong(id -> stats.getOrDefault(id, 0L))
                .sum();
        head.add(line(messages, "card.travelled", "value", distance(messages, travelled)));
        head.add(line(messages, "card.diamonds", "value", number(stats, "seasons:diamonds_mined")));
        head.add(line(messages, "card.debris", "value", number(stats, "seasons:ancient_debris_mined")));
        head.add(line(messages, "card.placed", "value", number(stats, "seasons:blocks_placed")));
        head.add(line(messages, "card.mined", "value", number(stats, "seasons:blocks_mined")));
        head.add(line(
                messages, "card.advancements",
                "completed", Integer.toString(archive.advancements().completed()),
                "visible", Integer.toString(archive.advancements().visible())));

        // Prefers the furthest point from spawn and falls back to the one from the origin; with
        // neither, the none line takes its place.
        Optional<FurthestBlock.Best> furthest =
                archive.furthest().flatMap(f -> f.fromSpawn().or(f::fromOrigin));
        head.add(furthest
                .map(best -> line(
                        messages, "card.furthest",
                        "distance", group(best.distance()),
                        "x", Integer.toString(best.at().blockX()),
                        "z", Integer.toString(best.at().blockZ())))
                .orElseGet(() -> line(messages, "card.furthest-none")));

        // Any first whose key is "dragon" adds one line, however many such firsts there are.
        if (firsts.stream().anyMatch(f -> f.key().equals("dragon"))) {
            head.add(line(messages, "card.dragon"));
        }

        Position end = archive.finalPosition();
        head.add(line(
                messages, "card.ended",
                "x", Integer.toString(end.blockX()),
                "y", Integer.toString(end.blockY()),
                "z", Integer.toString(end.blockZ()),
                "dimension", end.dimension()));
        // For example 14 head lines split into pages of 6, 6 and 2.
        paged(pages, head);

        List<Line> earned = new ArrayList<>();
        earned.add(line(messages, "card.firsts"));
        // The firsts section always appears: with no firsts it holds its header and the none line.
        if (firsts.isEmpty()) {
            earned.add(line(messages, "card.firsts-none"));
        }
        for (SeasonFirst first : firsts) {
            Message what = FirstsTracker.what(messages, first);
            earned.add(new Line(what, Messages.plain(what)));
        }
        paged(pages, earned);

        // The awards section appears only when awards are given; if this player won none it holds
        // its header and the none line.
        if (awards.isPresent()) {
            List<Line> won = new ArrayList<>();
            won.add(line(messages, "card.awards"));
            List<SeasonAwards.Award> theirs = awards.get().wonBy(archive.player());
            if (theirs.isEmpty()) {
                won.add(line(messages, "card.awards-none"));
            }
            for (SeasonAwards.Award award : theirs) {
                String name = Awards.name(messages, award.id());
                // Awards with value text use the valued line, the rest the plain one.
                won.add(Awards.valueText(messages, award)
                        .map(value -> line(messages, "card.award", "award", name, "value", value))
                        .orElseGet(() -> line(messages, "card.award-plain", "award", name)));
            }
            paged(pages, won);
        }

        List<Line> general = new ArrayList<>();
        general.add(line(messages, "card.general"));
        // Copying into a TreeMap sorts by id, so the general pages list statistics alphabetically;
        // ids outside the `minecraft:` pattern, such as `seasons:diamonds_mined`, are skipped.
        for (Map.Entry<String, Long> stat : new TreeMap<>(stats).entrySet()) {
            if (!STAT_ID.matcher(stat.getKey()).matches()) {
                continue;
            }
            general.add(statLine(messages, stat.getKey(), value(messages, stat.getKey(), stat.getValue())));
        }
        paged(pages, general);

        return new SeasonCard(title, pages);
    }

    /**
     * One general-statistics row: the book names the stat through Minecraft's language key,
     * the plain text names it by its id.
     */
    private static Line statLine(Messages messages, String id, String value) {
        // The book line swaps the literal `<stat>` in the template for a language tag; for example
        // `minecraft:jump` becomes `stat.minecraft.jump`, while the plain text puts the raw id in
        // the stat placeholder.
        Message line = messages.get("card.stat", "value", value);
        String lang = "stat." + id.replace(':', '.');
        Message named = new Message(
                line.template().replace("<stat>", "<lang:" + lang + ">"),
                line.placeholders());
        String plain = Messages.plain(new Message(
                line.template(), withStat(line, id)));
        return new Line(named, plain);
    }

    private static Map<String, String> withStat(Message line, String id) {
        // Copies the placeholders so the line's own map is left as it was when the stat id is
        // added.
        Map<String, String> values = new java.util.HashMap<>(line.placeholders());
        values.put("stat", id);
        return values;
    }

    private static void paged(List<List<Line>> pages, List<Line> lines) {
        // Cuts a section into chunks of PER_PAGE; an empty section adds no page, and each chunk is
        // copied so it no longer depends on the builder list.
        for (int i = 0; i < lines.size(); i += PER_PAGE) {
            pages.add(List.copyOf(lines.subList(i, Math.min(lines.size(), i + PER_PAGE))));
        }
    }

    /**
     * Placeholders come as alternating name and value strings, passed on to `messages.get` as they
     * are.
     */
    private static Line line(Messages messages, String key, String... placeholders) {
        Message message = messages.get(key, placeholders);
        return new Line(message, Messages.plain(message));
    }

    /**
     * A statistic as a reader means it: ticks as time, centimetres as blocks, damage in
     * points with one decimal, and everything else as a grouped number.
     */
    public static String value(Messages messages, String id, long value) {
        // Checks run in order: tick statistics first, then any `_one_cm` id, then damage, then the
        // grouped fallback.
        if (TICKS.contains(id)) {
            return time(messages, value);
        }
        if (id.endsWith("_one_cm")) {
            return distance(messages, value);
        }
        if (id.startsWith("minecraft:damage_")) {
            // Damage is stored in tenths of a point.
            return String.format(Locale.ROOT, "%,.1f", value / 10.0);
        }
        return group(value);
    }

    private static String number(Map<String, Long> stats, String id) {
        return group(stats.getOrDefault(id, 0L));
    }

    /** Thousands separated. */
    public static String group(long value) {
        // Locale.ROOT keeps a comma as the separator whatever the server locale; for example
        // 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Ticks as hours and minutes, or as a shorter duration under an hour.
     *
     * @param messages for the words of the result
     */
    public static String time(Messages messages, long ticks) {
        // At 20 ticks a second, integer division drops any partial second.
        java.time.Duration duration = java.time.Duration.ofSeconds(ticks / 20);
        // Total hours, so days are not split out: 90000 ticks are 4500 seconds, which shows as 1
        // hour 15 minutes.
        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        if (hours == 0) {
            // Under an hour, seconds are dropped once there is a whole minute: 1500 ticks (75 s)
            // shows as 1 minute, while 600 ticks (30 s) passes the full 30 seconds.
            return HumanTime.duration(messages, minutes == 0 ? duration : java.time.Duration.ofMinutes(minutes));
        }
        return messages.text("card.hours-minutes", "hours", Long.toString(hours), "minutes", Long.toString(minutes));
    }

    /** Centimetres as whole blocks. */
    public static String distance(Messages messages, long centimetres) {
        // Integer division truncates, so 199 cm shows as 1 block.
        return messages.text("card.blocks", "n", group(centimetres / 100));
    }

    private static String day(Instant at) {
        // Uses the server's default time zone and ISO format, so a day near midnight depends on
        // where the server runs.
        return LocalDate.ofInstant(at, ZoneId.systemDefault()).toString();
    }
}
