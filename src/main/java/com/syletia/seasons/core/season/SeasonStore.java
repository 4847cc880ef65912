/*
 * Persists one SeasonState as indented JSON and reads it back. load returns empty when the file is
 * absent and otherwise hands the whole text to decode. save turns the state into text with encode
 * first, then hands only the finished string to the SerialWriter to write. encode and decode
 * mirror each other through a tree of ConfigurationNode values: each nested part (phase,
 * decorating, firsts, zones, dragon, awards) has a writing branch and a matching reading branch,
 * and a key renamed in one must be renamed in the other. Decoding turns bad player ids, unknown
 * phases or stages and missing required times into IOException.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.gson.GsonConfigurationLoader;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/// season.json — the season, its stage, its phase, the decorating state, the firsts of
/// the season, the zones, the Dragon Battle and the awards. Decoding is all-or-nothing:
/// a damaged file aborts loading instead of resetting a season, while an absent one is
/// a fresh season.
public final class SeasonStore {

    /// The format version SeasonStore writes and the only one it reads.
    public static final int FORMAT_VERSION = 1;

    /**
     * The one file both load and save use.
     */
    private final Path file;
    private final SerialWriter writer;

    public SeasonStore(Path file, SerialWriter writer) {
        this.file = file;
        this.writer = writer;
    }

    /**
     * A missing file yields an empty Optional, which the class comment treats as a fresh season;
     * any other read or decode failure propagates, so a damaged file never turns into an empty
     * result.
     */
    public Optional<SeasonState> load() throws IOException {
        if (Files.notExists(file)) {
            return Optional.empty();
        }
        return Optional.of(decode(Files.readString(file, StandardCharsets.UTF_8)));
    }

    /// Encodes the state on the calling thread and writes it through the serial writer.
    public CompletableFuture<Void> save(SeasonState state) {
        // Encoding here, before submit, fixes the written content to the state as it is at call
        // time. An encoding failure is thrown from save itself as an IllegalStateException rather
        // than arriving through the returned future.
        String json = encode(state);
        return writer.submit(() -> {
            AtomicFiles.write(file, json.getBytes(StandardCharsets.UTF_8));
            // The boolean only satisfies the shape of the task submit takes; thenApply drops it so
            // callers get a plain completion signal.
            return true;
        }).thenApply(written -> null);
    }

    static String encode(SeasonState state) {
        try {
            // This loader has no sink and is used only for createNode; the loader that renders the
            // text is built separately at the end with a StringWriter sink.
            GsonConfigurationLoader loader = loader(null);
            ConfigurationNode root = loader.createNode();
            root.node("format-version").set(FORMAT_VERSION);
            root.node("season").set(state.season());
            // The phase is stored as a name plus only the fields that phase carries. Archiving and
            // Intermission write no stage, so decode falls back to its "open" default for them. A
            // countdown stores the stage it interrupted under the same "stage" key that Active
            // uses.
            switch (state.phase()) {
                case Phase.Active active -> {
                    root.node("phase").set("active");
                    root.node("stage").set(name(active.stage()));
                }
                case Phase.Countdown countdown -> {
                    root.node("phase").set("ending-countdown");
                    root.node("stage").set(name(countdown.stageBefore()));
                    // Instants are written with toString, the ISO-8601 form that Instant.parse in
                    // decode reads back.
                    root.node("countdown", "startedAt").set(countdown.startedAt().toString());
                    root.node("countdown", "endsAt").set(countdown.endsAt().toString());
                }
                case Phase.Archiving archiving -> root.node("phase").set("ending-archiving");
                case Phase.Intermission intermission -> root.node("phase").set("intermission");
            }
            // An absent optional writes no key at all; decode's optional helper maps a missing or
            // blank value back to Optional.empty().
            if (state.plannedEnd().isPresent()) {
                root.node("plannedEnd").set(ZonedTimes.format(state.plannedEnd().get()));
            }
            if (state.plannedEndSetAt().isPresent()) {
                root.node("plannedEndSetAt").set(state.plannedEndSetAt().get().toString());
            }
            // Sorting the durations before formatting makes the list order independent of the
            // set's iteration order, so saving the same state twice gives the same text.
            root.node("remindersSent").setList(
                    String.class,
                    state.remindersSent().stream().sorted().map(Durations::format).toList());
            root.node("autoEndStarted").set(state.autoEndStarted());
            setInstant(root, "launchedAt", state.launchedAt());
            setInstant(root, "homecomingAt", state.homecomingAt());
            setInstant(root, "countdownInterrupted", state.countdownInterrupted());
            // decode checks only whether this node is virtual, so the presence of the key is what
            // restores a present initSeason.
            if (state.initSeason().isPresent()) {
                root.node("initSeason").set(state.initSeason().get());
            }
            // Always written, because decode defaults a missing launchApplied to true while the
            // other flags default to false.
            root.node("launchApplied").set(state.launchApplied());

            Decorating decorating = state.decorating();
            setInstant(root.node("decorating"), "openedAt", decorating.openedAt());
            root.node("decorating", "open").set(decorating.open());
            setInstant(root.node("decorating"), "firstOpenedAt", decorating.firstOpenedAt());
            setInstant(root.node("decorating"), "finalAt", decorating.finalAt());
            // Each lock is keyed by the player id's string form and holds an instant string;
            // decode parses the key back with UUID.fromString.
            for (var lock : decorating.lockAt().entrySet()) {
                root.node("decorating", "lockAt", lock.getKey().toString())
                        .set(lock.getValue().toString());
            }

            // Firsts go out as a JSON array in list order, and decode rebuilds the list in that
            // same order.
            for (SeasonFirst first : state.firsts()) {
                ConfigurationNode entry = root.node("firsts").appendListNode();
                entry.node("season").set(first.season());
                entry.node("key").set(first.key());
                entry.node("label").set(first.label());
                entry.node("player").set(first.player().toString());
                entry.node("name").set(first.name());
                entry.node("at").set(first.at().toString());
            }

            ZoneState zones = state.zones();
            // Zone names become object keys holding the boolean lock switch; the countdowns below
            // are likewise keyed by zone name, each holding a from/at pair.
            for (var zone : zones.unlocked().entrySet()) {
                root.node("zones", "unlocked", zone.getKey()).set(zone.getValue());
            }
            root.node("zones", "dragonKilled").set(zones.dragonKilled());
            setInstant(root.node("zones"), "dragonKilledAt", zones.dragonKilledAt());
            for (var countdown : zones.countdowns().entrySet()) {
                ConfigurationNode node = root.node("zones", "countdowns", countdown.getKey());
                node.node("from").set(countdown.getValue().from().toString());
                node.node("at").set(countdown.getValue().at().toString());
            }
            // Sorted by the id string, for the same stable output as remindersSent.
            root.node("zones", "reachedEnd").setList(
                    String.class,
                    zones.reachedEnd().stream().map(PlayerId::toString).sorted().toList());

            dragon(root.node("dragon"), state.dragon());
            // Each archived season nests its award list, and each award its winner list, mirrored
            // level for level by the awards reader.
            for (SeasonAwards season : state.awards()) {
                ConfigurationNode node = root.node("awards").appendListNode();
                node.node("season").set(season.season());
                node.node("at").set(season.at().toString());
                for (SeasonAwards.Award award : season.awards()) {
                    ConfigurationNode entry = node.node("awards").appendListNode();
                    entry.node("id").set(award.id());
                    entry.node("measure").set(award.measure());
                    entry.node("value").set(award.value());
                    for (SeasonAwards.Winner winner : award.winners()) {
                        ConfigurationNode names = entry.node("winners").appendListNode();
                        names.node("player").set(winner.player().toString());
                        names.node("name").set(winner.name());
                    }
                }
                node.node("counted").setList(String.class, season.counted().stream()
                        .map(PlayerId::toString).sorted().toList());
                // The pending block is written only when present; decode treats a missing
                // "pending" node as no pending entry.
                if (season.pending().isPresent()) {
                    SeasonAwards.Pending pending = season.pending().get();
                    ConfigurationNode dinner = node.node("pending");
                    dinner.node("first").set(pending.first());
                    dinner.node("announced").set(pending.announced());
                    dinner.node("players").setList(
                            String.class, pending.players().stream()
                                    .map(PlayerId::toString).sorted().toList());
                }
            }

            // The second loader, with the StringWriter sink and two-space indent, renders the
            // finished tree. The text is returned rather than written so save can hand it to the
            // serial writer.
            StringWriter out = new StringWriter();
            loader(out).save(root);
            return out.toString();
        } catch (IOException e) {
            // Setting a node or rendering can raise the checked IOException family; it is rethrown
            // unchecked because encode has no file of its own to fail on.
            throw new IllegalStateException("Can't encode the season state", e);
        }
    }

    static SeasonState decode(String json) throws IOException {
        // The loader reads straight from the given string, so decode needs no file and behaves the
        // same on any text passed in.
        ConfigurationNode root = GsonConfigurationLoader.builder()
                .source(() -> new BufferedReader(new StringReader(json)))
                .build()
                .load();
        // A missing format-version reads as 0 and falls outside 1 to FORMAT_VERSION, so a file
        // without it is refused rather than guessed at; with FORMAT_VERSION 1, only the value 1
        // passes.
        int formatVersion = root.node("format-version").getInt(0);
        if (formatVersion < 1 || formatVersion > FORMAT_VERSION) {
            throw new IOException("season.json has format-version " + formatVersion
                    + "; this Seasons reads " + FORMAT_VERSION);
        }
        // A missing season likewise reads as 0 and is refused, since season numbers start at 1.
        int season = root.node("season").getInt(0);
        if (season < 1) {
            throw new IOException("season.json has no season number");
        }
        // The stage is parsed before the phase is known, so an unknown stage name aborts the load
        // even for phases that ignore it; a missing stage falls back to "open".
        Stage stage = stage(root.node("stage").getString("open"));
        String phaseName = root.node("phase").getString("");
        // Phase names must match the strings encode writes. A missing phase reads as "" and lands
        // in the default branch.
        Phase phase = switch (phaseName) {
            case "active" -> new Phase.Active(stage);
            case "ending-countdown" -> new Phase.Countdown(
                    stage,
                    instant(root.node("countdown", "startedAt")),
                    instant(root.node("countdown", "endsAt")));
            case "ending-archiving" -> new Phase.Archiving();
            case "intermission" -> new Phase.Intermission();
            default -> throw new IOException(
                    "season.json has an unknown phase '" + phaseName + "'");
        };
        // Reminders come back as a set, so the sorted order encode wrote is not kept and repeated
        // entries collapse into one.
        Set<Duration> reminders = new HashSet<>();
        for (String offset : root.node("remindersSent").getList(String.class, List.of())) {
            reminders.add(Durations.parse(offset));
        }
        // The argument order must follow SeasonState's components. The defaults below decide what
        // a file without these keys loads as: false flags, empty optionals, and true for
        // launchApplied.
        return new SeasonState(
                season,
                phase,
                optional(root.node("plannedEnd"), ZonedTimes::parse),
                optional(root.node("plannedEndSetAt"), Instant::parse),
                reminders,
                root.node("autoEndStarted").getBoolean(false),
                optional(root.node("launchedAt"), Instant::parse),
                optional(root.node("homecomingAt"), Instant::parse),
                optional(root.node("countdownInterrupted"), Instant::parse),
                root.node("initSeason").virtual() ? Optional.empty()
                        : Optional.of(root.node("initSeason").getInt()),
                root.node("launchApplied").getBoolean(true),
                decorating(root.node("decorating")),
                firsts(root.node("firsts")),
                zones(root.node("zones")),
                dragon(root.node("dragon")),
                awards(root.node("awards")));
    }

    /**
     * Every IllegalArgumentException inside the loops, such as a malformed player id, becomes one
     * IOException naming the awards, so a single bad id aborts the whole load.
     */
    private static List<SeasonAwards> awards(ConfigurationNode node) throws IOException {
        List<SeasonAwards> archives = new ArrayList<>();
        try {
            for (ConfigurationNode entry : node.childrenList()) {
                List<SeasonAwards.Award> awards = new ArrayList<>();
                for (ConfigurationNode award : entry.node("awards").childrenList()) {
                    List<SeasonAwards.Winner> winners = new ArrayList<>();
                    for (ConfigurationNode winner : award.node("winners").childrenList()) {
                        winners.add(new SeasonAwards.Winner(
                                new PlayerId(UUID.fromString(
                                        winner.node("player").getString(""))),
                                winner.node("name").getString("")));
                    }
                    // A missing value reads as 0 and a missing id or measure as "", so here only
                    // the player ids and times can fail.
                    awards.add(new SeasonAwards.Award(
                            award.node("id").getString(""),
                            award.node("measure").getString(""),
                            award.node("value").getLong(0L),
                            winners));
                }
                Optional<SeasonAwards.Pending> pending = Optional.empty();
                ConfigurationNode dinner = entry.node("pending");
                if (!dinner.virtual()) {
                    pending = Optional.of(new SeasonAwards.Pending(
                            dinner.node("first").getBoolean(false),
                            players(dinner.node("players")),
                            dinner.node("announced").getBoolean(false)));
                }
                // counted and the pending players both go through players, whose malformed-id
                // exception is caught below.
                archives.add(new SeasonAwards(
                        entry.node("season").getInt(),
                        instant(entry.node("at")),
                        awards,
                        players(entry.node("counted")),
                        pending));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("season.json has damaged awards", e);
        }
        return archives;
    }

    /**
     * The IllegalArgumentException from a malformed id is left to the caller's catch, which
     * supplies the context for the message.
     */
    private static Set<PlayerId> players(ConfigurationNode node) throws IOException {
        Set<PlayerId> players = new HashSet<>();
        for (String id : node.getList(String.class, List.of())) {
            players.add(new PlayerId(UUID.fromString(id)));
        }
        return players;
    }

    /**
     * flagPending is always written, while fight and kill appear only when present, matching the
     * virtual-node checks in the reader below.
     */
    private static void dragon(ConfigurationNode node, DragonState dragon)
            throws SerializationException {
        node.node("flagPending").set(dragon.flagPending());
        if (dragon.fight().isPresent()) {
            DragonState.Fight fight = dragon.fight().get();
            node.node("fight", "dragon").set(fight.dragon().toString());
            for (DragonState.Dealt dealt : fight.dealt()) {
                ConfigurationNode entry = node.node("fight", "dealt").appendListNode();
                entry.node("player").set(dealt.player().toString());
                entry.node("amount").set(dealt.amount());
            }
        }
        if (dragon.kill().isPresent()) {
            DragonState.Kill kill = dragon.kill().get();
            ConfigurationNode killNode = node.node("kill");
            if (kill.slayer().isPresent()) {
                killNode.node("slayer").set(kill.slayer().get().toString());
            }
            killNode.node("name").set(kill.name());
            killNode.node("at").set(kill.at().toString());
            // The egg is stored lowercase and uppercased again on read, both with Locale.ROOT, so
            // the default locale cannot change the mapping.
            killNode.node("egg").set(kill.egg().name().toLowerCase(Locale.ROOT));
            setBlock(killNode, "eggBefore", kill.eggBefore());
            setBlock(killNode, "eggAt", kill.eggAt());
        }
    }

    /**
     * Any IllegalArgumentException here becomes an IOException about the dragon: a bad UUID, an
     * unknown egg name, or a block position without three coordinates.
     */
    private static DragonState dragon(ConfigurationNode node) throws IOException {
        try {
            Optional<DragonState.Fight> fight = Optional.empty();
            if (!node.node("fight").virtual()) {
                List<DragonState.Dealt> dealt = new ArrayList<>();
                for (ConfigurationNode entry : node.node("fight", "dealt").childrenList()) {
                    dealt.add(new DragonState.Dealt(
                            new PlayerId(UUID.fromString(
                                    entry.node("player").getString(""))),
                            entry.node("amount").getDouble()));
                }
                fight = Optional.of(new DragonState.Fight(
                        UUID.fromString(node.node("fight", "dragon").getString("")),
                        dealt));
            }
            Optional<DragonState.Kill> kill = Optional.empty();
            if (!node.node("kill").virtual()) {
                ConfigurationNode killNode = node.node("kill");
                // A kill without an egg key reads as "none", which valueOf looks up in uppercase.
                kill = Optional.of(new DragonState.Kill(
                        optional(killNode.node("slayer"),
                                s -> new PlayerId(UUID.fromString(s))),
                        killNode.node("name").getString(""),
                        instant(killNode.node("at")),
                        DragonState.Egg.valueOf(
                                killNode.node("egg").getString("none").toUpperCase(Locale.ROOT)),
                        block(killNode.node("eggBefore")),
                        block(killNode.node("eggAt"))));
            }
            return new DragonState(fight, kill, node.node("flagPending").getBoolean(false));
        } catch (IllegalArgumentException e) {
            throw new IOException("season.json has a damaged dragon", e);
        }
    }

    /**
     * A position is split into a dimension string and a three-element [x, y, z] list, the exact
     * shape block expects.
     */
    private static void setBlock(ConfigurationNode node, String name, Optional<Position> block)
            throws SerializationException {
        if (block.isPresent()) {
            Position position = block.get();
            node.node(name, "dimension").set(position.dimension());
            node.node(name, "pos").setList(Integer.class, List.of(
                    position.blockX(), position.blockY(), position.blockZ()));
        }
    }

    /**
     * A virtual node means no block. Anything else must carry exactly three coordinates: a pos of
     * [10, 64] has size 2 and throws.
     */
    private static Optional<Position> block(ConfigurationNode node) throws SerializationException {
        if (node.virtual()) {
            return Optional.empty();
        }
        List<Integer> pos = node.node("pos").getList(Integer.class, List.of());
        if (pos.size() != 3) {
            throw new IllegalArgumentException("a block position needs x, y and z");
        }
        return Optional.of(Position.of(
                node.node("dimension").getString(""), pos.get(0), pos.get(1), pos.get(2)));
    }

    private static ZoneState zones(ConfigurationNode node) throws IOException {
        Map<String, Boolean> unlocked = new HashMap<>();
        // The node map's keys are plain objects, so String.valueOf turns each into the zone name.
        for (var entry : node.node("unlocked").childrenMap().entrySet()) {
            unlocked.put(String.valueOf(entry.getKey()), entry.getValue().getBoolean(false));
        }
        Set<PlayerId> reached = new HashSet<>();
        try {
            for (String id : node.node("reachedEnd").getList(String.class, List.of())) {
                reached.add(new PlayerId(UUID.fromString(id)));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("season.json has a damaged zones.reachedEnd", e);
        }
        Map<String, ZoneState.Countdown> countdowns = new HashMap<>();
        // Only DateTimeParseException is caught here, the exception Instant.parse throws for
        // malformed text; a missing from or at still fails through instant's own IOException.
        try {
            for (var entry : node.node("countdowns").childrenMap().entrySet()) {
                countdowns.put(String.valueOf(entry.getKey()), new ZoneState.Countdown(
                        instant(entry.getValue().node("from")),
                        instant(entry.getValue().node("at"))));
            }
        } catch (DateTimeParseException e) {
            throw new IOException("season.json has a damaged zones.countdowns", e);
        }
        return new ZoneState(
                unlocked,
                node.node("dragonKilled").getBoolean(false),
                reached,
                optional(node.node("dragonKilledAt"), Instant::parse),
                countdowns);
    }

    /**
     * The try sits inside the loop, so the first damaged entry aborts with an IOException and no
     * partial list is returned.
     */
    private static List<SeasonFirst> firsts(ConfigurationNode node) throws IOException {
        List<SeasonFirst> firsts = new ArrayList<>();
        for (ConfigurationNode entry : node.childrenList()) {
            try {
                firsts.add(new SeasonFirst(
                        entry.node("season").getInt(),
                        entry.node("key").getString(""),
                        entry.node("label").getString(""),
                        new PlayerId(UUID.fromString(entry.node("player").getString(""))),
                        entry.node("name").getString(""),
                        instant(entry.node("at"))));
            } catch (IllegalArgumentException e) {
                throw new IOException("season.json has a damaged firsts entry", e);
            }
        }
        return firsts;
    }

    /**
     * Lock keys are player ids; a key that is not a UUID becomes an IOException about
     * decorating.lockAt.
     */
    private static Decorating decorating(ConfigurationNode node) throws IOException {
        Map<PlayerId, Instant> lockAt = new HashMap<>();
        for (var entry : node.node("lockAt").childrenMap().entrySet()) {
            try {
                lockAt.put(
                        new PlayerId(UUID.fromString(String.valueOf(entry.getKey()))),
                        instant(entry.getValue()));
            } catch (IllegalArgumentException e) {
                throw new IOException("season.json has a damaged decorating.lockAt", e);
            }
        }
        return new Decorating(
                optional(node.node("openedAt"), Instant::parse),
                node.node("open").getBoolean(false),
                lockAt,
                optional(node.node("firstOpenedAt"), Instant::parse),
                optional(node.node("finalAt"), Instant::parse));
    }

    /**
     * With a null writer the loader can only build nodes. Given a writer, it also saves into it at
     * two-space indent.
     */
    private static GsonConfigurationLoader loader(@Nullable StringWriter out) {
        GsonConfigurationLoader.Builder builder = GsonConfigurationLoader.builder().indent(2);
        if (out != null) {
            builder.sink(() -> new BufferedWriter(out));
        }
        return builder.build();
    }

    /**
     * Nothing is written for an empty Optional, so the key is simply absent from the file.
     */
    private static void setInstant(ConfigurationNode root, String path, Optional<Instant> instant)
            throws SerializationException {
        if (instant.isPresent()) {
            root.node(path).set(instant.get().toString());
        }
    }

    /**
     * For required instants, a missing node fails with an IOException naming its path. Malformed
     * text lets the DateTimeParseException from Instant.parse through unchanged.
     */
    private static Instant instant(ConfigurationNode node) throws IOException {
        String text = node.getString();
        if (text == null) {
            throw new IOException("season.json is missing " + node.path());
        }
        return Instant.parse(text);
    }

    /**
     * Missing, null or blank text all mean empty, so "" or "  " in the file reads as absent.
     * Errors from the given parse function propagate to the caller.
     */
    private static <T> Optional<T> optional(ConfigurationNode node, Function<String, T> parse) {
        String text = node.getString();
        return text == null || text.isBlank() ? Optional.empty() : Optional.of(parse.apply(text));
    }

    /**
     * Locale.ROOT keeps enum names from being changed by the default locale's case rules; stage
     * reverses this with toUpperCase.
     */
    private static String name(Stage stage) {
        return stage.name().toLowerCase(Locale.ROOT);
    }

    private static Stage stage(String name) throws IOException {
        try {
            return Stage.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException from valueOf is not attached as a cause; the message
            // carries the offending name instead.
            throw new IOException("season.json has an unknown stage '" + name + "'");
        }
    }
}
