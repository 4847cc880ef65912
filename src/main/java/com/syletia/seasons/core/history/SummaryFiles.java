/*
 * Stores each finished Season's summary as one pretty-printed JSON file, s<season>.json, in a
 * single directory, and beside it a plain-text list of the UUIDs of players who have opened that
 * summary. Both kinds of file are written whole through AtomicFiles. encode and decode mirror each
 * other field by field, and read checks a format-version number first; name/player and the two
 * numbers methods handle the shared pieces. Nothing is cached, so every call goes to the disk.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.api.FirstClaim;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.PlayerProfile;
import com.syletia.seasons.api.SeasonFigures;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.gson.Gson;
import com.syletia.seasons.lib.gson.GsonBuilder;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The finished Seasons on the disk
 *
 * <p>One JSON file per Season, and beside it the list of players who have opened that Season's
 * summary.</p>
 */
public final class SummaryFiles {

    /**
     * The version of the file format
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * The name of one, for getting the Season out of one
     */
    private static final Pattern NAME = Pattern.compile("s(\\d+)\\.json");
    /**
     * The writer, making files a human can read
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Where the files are
     */
    private final Path directory;

    /**
     * Opens a summaries directory; reads nothing from it yet
     *
     * @param directory The directory of summary files
     */
    public SummaryFiles(Path directory) {

        // Only keeps the path; the directory is created on the first write, not here.
        this.directory = directory;
    }

    /**
     * @return The directory of summary files
     */
    public Path directory() {

        return this.directory;
    }

    /**
     * @param season The Season to look for
     * @return Where that Season's summary is, or would be
     */
    public Path path(int season) {

        // Season 7 maps to s7.json; a negative number gives a name such as s-7.json, which NAME
        // won't match in seasons().
        return this.directory.resolve("s" + season + ".json");
    }

    /**
     * @param season The Season to look for
     * @return Whether that Season's summary is on the disk
     */
    public boolean exists(int season) {

        // Both a missing path and a directory give false.
        return Files.isRegularFile(this.path(season));
    }

    /**
     * @return Every Season with a summary on the disk, oldest first
     * @throws IOException If the directory can't be listed
     */
    public List<Integer> seasons() throws IOException {

        // A missing directory means no summaries yet rather than an error.
        if (!Files.isDirectory(this.directory)) {
            return List.of();
        }
        List<Integer> out = new ArrayList<>();
        // try-with-resources closes the listing stream, which releases the open directory.
        try (Stream<Path> files = Files.list(this.directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Only whole names like s12.json match; the s12-opened.txt lists and any other
                // files are skipped.
                Matcher m = NAME.matcher(file.getFileName().toString());
                if (m.matches()) {
                    // A run of digits beyond int range makes parseInt throw NumberFormatException,
                    // which ends the listing.
                    out.add(Integer.parseInt(m.group(1)));
                }
            }
        }
        // Sorted numerically, so s10 comes after s9 whatever order the directory gave.
        out.sort(null);
        return out;
    }

    /**
     * Writes a Season's summary, replacing any earlier one
     *
     * @param figures The summary to write
     * @throws IOException If it can't be written
     */
    public void write(SeasonFigures figures) throws IOException {

        // Creates the directory and any missing parents on the first write.
        Files.createDirectories(this.directory);
        // The file is replaced whole, under the name taken from figures.season(), so a summary
        // always lands in its own Season's file.
        AtomicFiles.write(this.path(figures.season()), GSON.toJson(encode(figures))
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a Season's summary
     *
     * @param season The Season to read
     * @return The summary, if there is one
     * @throws IOException If the file is unreadable, or from a later format version
     */
    public Optional<SeasonFigures> read(int season) throws IOException {

        Path file = this.path(season);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        // Malformed JSON or a root that isn't an object throws unchecked exceptions rather than
        // IOException; Summaries.start catches both.
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        // Versions up to FORMAT_VERSION are decoded as they are. If format-version is absent, get
        // returns null and the call throws.
        if (root.get("format-version").getAsInt() > FORMAT_VERSION) {
            throw new IOException(file + " is from a later Seasons");
        }
        return Optional.of(decode(root));
    }

    /**
     * @param season The Season to read
     * @return The players who have opened that Season's summary
     * @throws IOException If the file can't be read
     */
    public Set<UUID> opened(int season) throws IOException {

        // The opened list sits beside the summary as s<season>-opened.txt, one UUID per line.
        Path file = this.directory.resolve("s" + season + "-opened.txt");
        Set<UUID> out = new HashSet<>();
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Blank lines are skipped and each line is trimmed, so the trailing newline
                // markOpened writes is harmless; a line that isn't a UUID throws.
                if (!line.isBlank()) {
                    out.add(UUID.fromString(line.strip()));
                }
            }
        }
        return out;
    }

    /**
     * Writes who has opened a Season's summary, replacing the earlier list
     *
     * @param season The Season read
     * @param players Who was there to see it, now and before
     * @throws IOException If it can't be written
     */
    public void markOpened(int season, Set<UUID> players) throws IOException {

        Files.createDirectories(this.directory);
        // Sorted as strings, so the same set always gives the same file. An empty set writes a
        // single newline, which reads back as empty.
        List<String> lines = players.stream().map(UUID::toString).sorted().toList();
        AtomicFiles.write(
                this.directory.resolve("s" + season + "-opened.txt"),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Encodes a Season's summary
     *
     * @param figures The summary
     * @return The JSON document
     */
    static JsonObject encode(SeasonFigures figures) {

        JsonObject root = new JsonObject();
        root.addProperty("format-version", FORMAT_VERSION);
        root.addProperty("season", figures.season());
        // Instants are stored as ISO-8601 text via toString and read back with Instant.parse.
        root.addProperty("firstSeen", figures.firstSeen().toString());
        root.addProperty("lastSeen", figures.lastSeen().toString());
        root.addProperty("written", figures.written().toString());
        // Optional values are left out when empty, and decode turns an absent key back into empty.
        figures.slayer().ifPresent(slayer -> root.add("slayer", name(slayer)));
        figures.dragonAt().ifPresent(at -> root.addProperty("dragonAt", at.toString()));
        root.addProperty("ranked", figures.ranked());
        JsonArray firsts = new JsonArray();
        for (var first : figures.firsts()) {
            // Each Season-wide first carries its player's uuid and name in the same object as its
            // key, label and time.
            JsonObject o = name(first.player());
            o.addProperty("key", first.key());
            o.addProperty("label", first.label());
            o.addProperty("at", first.at().toString());
            firsts.add(o);
        }
        root.add("firsts", firsts);
        JsonArray awards = new JsonArray();
        for (var award : figures.awards()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", award.id());
            o.addProperty("measure", award.measure());
            o.addProperty("value", award.value());
            JsonArray winners = new JsonArray();
            award.winners().forEach(winner -> winners.add(name(winner)));
            o.add("winners", winners);
            awards.add(o);
        }
        root.add("awards", awards);
        root.add("totals", numbers(figures.totals()));
        JsonArray players = new JsonArray();
        for (var p : figures.players()) {
            JsonObject o = name(p.player());
            o.addProperty("firstSeen", p.firstSeen().toString());
            o.addProperty("lastSeen", p.lastSeen().toString());
            o.addProperty("playTime", p.playTime());
            o.add("figures", numbers(p.figures()));
            JsonObject ranks = new JsonObject();
            // Ranks are written in key order through a TreeMap, and decode keeps that order.
            new TreeMap<>(p.ranks()).forEach(ranks::addProperty);
            o.add("ranks", ranks);
            p.cell().ifPresent(cell -> o.addProperty("cell", cell));
            JsonArray theirs = new JsonArray();
            for (var first : p.firsts()) {
                JsonObject fo = new JsonObject();
                fo.addProperty("key", first.key());
                fo.addProperty("label", first.label());
                fo.addProperty("at", first.at().toString());
                theirs.add(fo);
            }
            o.add("firsts", theirs);
            JsonArray won = new JsonArray();
            p.awards().forEach(won::add);
            o.add("awards", won);
            // Written only when true; decode reads an absent flag as false.
            if (p.imported()) {
                o.addProperty("imported", true);
            }
            players.add(o);
        }
        root.add("players", players);
        return root;
    }

    /**
     * Decodes a Season's summary
     *
     * @param root The document
     * @return The summary
     */
    static SeasonFigures decode(JsonObject root) {

        List<FirstClaim> firsts = new ArrayList<>();
        // Decoding expects every required key to be present; a missing array or property throws an
        // unchecked exception, which read passes on.
        for (JsonElement e : root.getAsJsonArray("firsts")) {
            JsonObject o = e.getAsJsonObject();
            firsts.add(new FirstClaim(
                    o.get("key").getAsString(),
                    o.get("label").getAsString(),
                    player(o),
                    Instant.parse(o.get("at").getAsString())
            ));
        }
        List<SeasonFigures.Award> awards = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("awards")) {
            JsonObject o = e.getAsJsonObject();
            List<PlayerName> winners = new ArrayList<>();
            o.getAsJsonArray("winners").forEach(w -> winners.add(player(w.getAsJsonObject())));
            awards.add(new SeasonFigures.Award(
                    o.get("id").getAsString(),
                    o.get("measure").getAsString(),
                    o.get("value").getAsLong(),
                    winners
            ));
        }
        List<SeasonFigures.PlayerFigures> players = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Integer> ranks = new LinkedHashMap<>();
            o.getAsJsonObject("ranks").entrySet()
                    .forEach(r -> ranks.put(r.getKey(), r.getValue().getAsInt()));
            List<PlayerProfile.First> theirs = new ArrayList<>();
            for (JsonElement fe : o.getAsJsonArray("firsts")) {
                JsonObject fo = fe.getAsJsonObject();
                theirs.add(new PlayerProfile.First(
                        fo.get("key").getAsString(),
                        fo.get("label").getAsString(),
                        Instant.parse(fo.get("at").getAsString())
                ));
            }
            List<String> won = new ArrayList<>();
            o.getAsJsonArray("awards").forEach(a -> won.add(a.getAsString()));
            // The last two flags are not stored, so they always come back false.
            players.add(new SeasonFigures.PlayerFigures(
                    player(o),
                    Instant.parse(o.get("firstSeen").getAsString()),
                    Instant.parse(o.get("lastSeen").getAsString()),
                    o.get("playTime").getAsLong(),
                    numbers(o.getAsJsonObject("figures")),
                    ranks,
                    Optional.ofNullable(o.get("cell")).map(JsonElement::getAsString),
                    theirs,
                    won,
                    o.has("imported") && o.get("imported").getAsBoolean(),
                    false,
                    false
            ));
        }
        return new SeasonFigures(
                root.get("season").getAsInt(),
                Instant.parse(root.get("firstSeen").getAsString()),
                Instant.parse(root.get("lastSeen").getAsString()),
                Optional.ofNullable(root.getAsJsonObject("slayer"))
                        .map(SummaryFiles::player),
                Optional.ofNullable(root.get("dragonAt")).map(a -> Instant.parse(a.getAsString())),
                firsts,
                awards,
                numbers(root.getAsJsonObject("totals")),
                root.get("ranked").getAsInt(),
                players,
                Instant.parse(root.get("written").getAsString())
        );
    }

    /**
     * Encodes a name
     *
     * @param player The name
     * @return Uuid and name
     */
    private static JsonObject name(PlayerName player) {

        JsonObject o = new JsonObject();
        // Both parts are stored as strings; player reverses this.
        o.addProperty("uuid", player.id().toString());
        o.addProperty("name", player.name());
        return o;
    }

    /**
     * Decodes a name
     *
     * @param o The name
     * @return The name
     */
    private static PlayerName player(JsonObject o) {

        // A uuid that isn't in UUID form makes fromString throw IllegalArgumentException.
        return new PlayerName(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
    }

    /**
     * Encodes a set of numbers
     *
     * @param values The numbers
     * @return The JSON object
     */
    private static JsonObject numbers(Map<String, Long> values) {

        JsonObject o = new JsonObject();
        // Known figures come first, in the order of SeasonFigures.FIGURES, so every file lists
        // them the same way.
        for (String key : SeasonFigures.FIGURES) {
            if (values.containsKey(key)) {
                o.addProperty(key, values.get(key));
            }
        }
        /* Then every other number, in key order */
        new TreeMap<>(values).forEach((k, v) -> {
            // Keys already written are skipped, so each appears once.
            if (!o.has(k)) {
                o.addProperty(k, v);
            }
        });
        return o;
    }

    /**
     * Decodes a set of numbers
     *
     * @param o The JSON object
     * @return The numbers
     */
    private static Map<String, Long> numbers(JsonObject o) {

        Map<String, Long> out = new LinkedHashMap<>();
        // Keeps the order of the JSON object, which is the order numbers(Map) wrote.
        o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsLong()));
        return out;
    }
}
