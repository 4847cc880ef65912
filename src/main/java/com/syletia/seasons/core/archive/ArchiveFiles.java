package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.player.FurthestBlock;
import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Skin;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.nbt.Nbt;
import com.syletia.seasons.core.store.nbt.Nbt.NbtList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Reads and writes archive files, and answers who has an archive for a season.
 * Decoding failures are {@link IOException}s the caller must handle - one damaged archive fails
 * one read, not the whole season.
 */
public final class ArchiveFiles {

    /**
     * The archive layout version written. Versions 1 to 3 still read; archives without honours
     * decode to none.
     */
    public static final int FORMAT_VERSION = 3;

    private final Path directory;

    public ArchiveFiles(Path directory) {
        this.directory = directory;
    }

    /**
     * The file an archive lives in. {@code PlayerId} prints as its UUID, so it doubles as the
     * filename.
     */
    public Path path(PlayerId player, int season) {
        return directory.resolve("s" + season).resolve(player + ".dat");
    }

    public boolean exists(PlayerId player, int season) {
        return Files.exists(path(player, season));
    }

    /**
     * Write an archive. If one exists it is moved aside as
     * {@code <player>.superseded-<epoch>.dat} rather than deleted.
     *
     * @param dataVersion the {@code DataVersion} to stamp.
     */
    public void write(ArchiveRecord record, int dataVersion) throws IOException {
        Path file = path(record.player(), record.season());
        if (Files.exists(file)) {
            moveAside(record.player(), record.season(), "superseded-" + record.created().toEpochMilli());
        }
        AtomicFiles.write(file, encode(record, dataVersion));
    }

    /**
     * Rewrite an existing archive in place, keeping the {@code DataVersion} it was taken at.
     */
    public void rewrite(ArchiveRecord record) throws IOException {
        var file = path(record.player(), record.season());
        if (Files.notExists(file)) {
            throw new IOException("No archive of " + record.player() + " for Season " + record.season());
        }
        var root = Nbt.read(Files.readAllBytes(file));
        int dataVersion = root.get("DataVersion") instanceof Integer version ? version : 0;
        AtomicFiles.write(file, encode(record, dataVersion));
    }

    /**
     * Write an archive BESIDE where it belongs, as {@code <player>.<suffix>.dat}; returns the file
     * written.
     */
    public Path writeBeside(ArchiveRecord record, int dataVersion, String suffix) throws IOException {
        Path file = path(record.player(), record.season()).resolveSibling(record.player() + "." + suffix + ".dat");
        AtomicFiles.write(file, encode(record, dataVersion));
        return file;
    }

    /**
     * Read an archive back, or empty if there is none.
     */
    public Optional<ArchiveRecord> read(PlayerId player, int season) throws IOException {
        Path file = path(player, season);
        if (Files.notExists(file)) {
            return Optional.empty();
        }
        return Optional.of(decode(Files.readAllBytes(file)));
    }

    /**
     * What a season has archived, plus the files that were found but would not read. Presenting the
     * second part matters: silently dropping an archive makes it look never to have existed.
     */
    public record SeasonArchives(List<ArchiveRecord> records, List<String> damaged) {
        public SeasonArchives {
            records = List.copyOf(records);
            damaged = List.copyOf(damaged);
        }
    }

    /**
     * Everything archived for a season, with the names of the files that failed to decode.
     */
    public SeasonArchives all(int season) throws IOException {
        var records = new ArrayList<ArchiveRecord>();
        var damaged = new ArrayList<String>();
        for (Path file : files(season)) {
            try {
                records.add(decode(Files.readAllBytes(file)));
            } catch (IOException e) {
                damaged.add(file.getFileName().toString());
            }
        }

        return new SeasonArchives(records, damaged);
    }

    /**
     * Who has an archive for a season, read from filenames alone rather than by decoding the whole
     * archive each. Matching on the UUID shape keeps {@code .superseded-} files out.
     */
    public List<PlayerId> players(int season) throws IOException {
        var players = new ArrayList<PlayerId>();
        for (Path file : files(season)) {
            String name = file.getFileName().toString();
            players.add(new PlayerId(UUID.fromString(name.substring(0, name.length() - 4))));
        }
        return players;
    }

    /** The archive files of a season, in name order, excluding superseded and written-aside files. */
    private List<Path> files(int season) throws IOException {
        Path folder = directory.resolve("s" + season);
        if (Files.notExists(folder)) {
            return List.of();
        }

        var found = new ArrayList<Path>();
        try (Stream<Path> files = Files.list(folder)) {
            for (var file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".dat") && isUuid(name.substring(0, name.length() - 4))) {
                    found.add(file);
                }
            }
        }

        return found;
    }

    /**
     * Change a player's honours and nothing about what they carried. The archive is read, its
     * honours changed, and written back with the rest of its contents untouched.
     */
    public boolean updateHonours(PlayerId player, int season, UnaryOperator<ArchiveRecord.Honours> change) throws IOException {
        Path file = path(player, season);
        if (Files.notExists(file)) {
            return false;
        }

        var root = new LinkedHashMap<>(Nbt.read(Files.readAllBytes(file)));
        int version = integer(root, "format-version");
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IOException("Archive has format-version " + version + "; this Seasons reads " + FORMAT_VERSION);
        }

        ArchiveRecord.Honours before;
        try {
            before = honours(root.get("honours"), player, string(root, "name"), season);
        } catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
            throw new IOException("Archive is damaged: " + e, e);
        }

        root.put("honours", honours(change.apply(before)));
        root.put("format-version", FORMAT_VERSION);
        AtomicFiles.write(file, Nbt.writeCompressed(root));
        return true;
    }

    private static boolean isUuid(String text) {
        try {
            return UUID.fromString(text).toString().equals(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Move an archive out of the way rather than delete it; returns where it went. */
    public Path moveAside(PlayerId player, int season, String suffix) throws IOException {
        Path file = path(player, season);
        Path aside = file.resolveSibling(player + "." + suffix + ".dat");
        Files.move(file, aside, StandardCopyOption.ATOMIC_MOVE);
        return aside;
    }

    static byte[] encode(ArchiveRecord record, int dataVersion) {
        var root = new LinkedHashMap<String, Object>();
        root.put("format-version", FORMAT_VERSION);
        root.put("DataVersion", dataVersion);
        root.put("player", record.player().toString());
        root.put("name", record.name());
        root.put("season", record.season());
        root.put("created", record.created().toEpochMilli());
        root.put("contentHash", record.contentHash());
        root.put("enderChestPolicy", record.enderChestPolicy().name().toLowerCase(Locale.ROOT));

        var inventory = record.inventory();
        root.put("storage", slots(inventory.storage()));
        root.put("armour", slots(inventory.armour()));
        root.put("offHand", slots(List.of(inventory.offHand())));
        root.put("enderChest", slots(inventory.enderChest()));
        root.put("overflow", slots(record.overflow()));
        // Slot counts are stored too, because empty slots are dropped from the lists above.
        root.put("storageSize", inventory.storage().size());
        root.put("armourSize", inventory.armour().size());
        root.put("enderChestSize", inventory.enderChest().size());

        // Advancement id to criterion to epoch milliseconds.
        var advancements = new LinkedHashMap<String, Object>();
        record.advancements().awarded().forEach((id, criteria) -> {
            var times = new LinkedHashMap<String, Object>();
            criteria.forEach((criterion, at) -> times.put(criterion, at.toEpochMilli()));
            advancements.put(id, times);
        });
        root.put("advancements", advancements);
        root.put("advancementsCompleted", record.advancements().completed());
        root.put("advancementsVisible", record.advancements().visible());

        var xp = new LinkedHashMap<String, Object>();
        xp.put("level", record.experience().level());
        xp.put("progress", record.experience().progress());
        xp.put("total", record.experience().total());
        root.put("xp", xp);

        var statistics = new LinkedHashMap<String, Object>();
        record.statistics().forEach(statistics::put);
        root.put("statistics", statistics);

        record.furthest().ifPresent(furthest -> {
            var best = new LinkedHashMap<String, Object>();
            furthest.fromSpawn().ifPresent(b -> best.put("fromSpawn", best(b)));
            furthest.fromOrigin().ifPresent(b -> best.put("fromOrigin", best(b)));
            root.put("furthest", best);
        });

        root.put("finalPosition", position(record.finalPosition()));

        record.skin().ifPresent(skin -> {
            var textures = new LinkedHashMap<String, Object>();
            textures.put("value", skin.value());
            skin.signature().ifPresent(signature -> textures.put("signature", signature));
            root.put("skin", textures);
        });

        // Which slot the player had selected, when known.
        record.heldSlot().ifPresent(slot -> root.put("heldSlot", slot));

        record.imported().ifPresent(imported -> root.put("imported", imported(imported)));

        root.put("honours", honours(record.honours()));
        return Nbt.writeCompressed(root);
    }

    /**
     * Honours are ALWAYS written, though usually empty.
     */
    private static Map<String, Object> honours(ArchiveRecord.Honours honours) {
        var map = new LinkedHashMap<String, Object>();

        var firsts = new ArrayList<Map<String, Object>>();
        for (SeasonFirst first : honours.firsts()) {
            var f = new LinkedHashMap<String, Object>();
            f.put("key", first.key());
            f.put("label", first.label());
            f.put("at", first.at().toEpochMilli());
            firsts.add(f);
        }
        map.put("firsts", Nbt.NbtList.ofCompounds(firsts));
        map.put("awards", new Nbt.NbtList(Nbt.stringType(), new ArrayList<>(honours.awards())));
        return map;
    }

    /** Missing honours, or honours that are not a compound, read as NONE rather than a failure. */
    private static ArchiveRecord.Honours honours(@Nullable Object found, PlayerId player, String name, int season) {
        if (!(found instanceof Map)) {
            return ArchiveRecord.Honours.NONE;
        }

        @SuppressWarnings("unchecked")
        var map = (Map<String, Object>) found;

        var firsts = new ArrayList<SeasonFirst>();
        for (var f : compounds(map.getOrDefault("firsts", ""))) {
            firsts.add(new SeasonFirst(season, value(f, "key", String.class), value(f, "label", String.class),
                    player, name, Instant.ofEpochMilli(value(f, "at", Long.class))));
        }

        var awards = new ArrayList<String>();
        if (map.get("awards") instanceof Nbt.NbtList list) {
            list.values().forEach(v -> awards.add(String.valueOf(v)));
        }

        return new ArchiveRecord.Honours(firsts, awards);
    }

    private static Map<String, Object> imported(ImportedCell imported) {
        var map = new LinkedHashMap<String, Object>();
        map.put("gallery", imported.gallery());
        map.put("cell", imported.cell());

        imported.stand().ifPresent(stand -> {
            var s = position(stand.at());
            s.put("equipment", slots(stand.equipment()));
            s.put("properties", new LinkedHashMap<>(stand.properties()));
            map.put("stand", s);
        });

        var containers = new ArrayList<Map<String, Object>>();
        for (ImportedCell.Container container : imported.containers()) {
            var c = position(container.block());
            c.put("type", container.type());
            c.put("size", container.slots().size());
            c.put("slots", slots(container.slots()));
            containers.add(c);
        }
        map.put("containers", Nbt.NbtList.ofCompounds(containers));

        var frames = new ArrayList<Map<String, Object>>();
        for (ImportedCell.Frame frame : imported.frames()) {
            var f = position(frame.at());
            frame.item().ifPresent(item -> f.put("item", item(item)));
            f.put("properties", new LinkedHashMap<>(frame.properties()));
            frames.add(f);
        }
        map.put("frames", Nbt.NbtList.ofCompounds(frames));

        map.put("signs", new Nbt.NbtList(Nbt.stringType(), new ArrayList<>(imported.signs())));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static ImportedCell imported(Map<String, Object> map) {
        var stand = Optional.ofNullable((Map<String, Object>) map.get("stand")).map(s -> new ImportedCell.Stand(
                position(s),
                slots(s.getOrDefault("equipment", ""), ImportedCell.EQUIPMENT.size()),
                compound(s, "properties")));

        var containers = new ArrayList<ImportedCell.Container>();
        for (var c : compounds(map.getOrDefault("containers", ""))) {
            containers.add(new ImportedCell.Container(
                    position(c), value(c, "type", String.class), slots(c.getOrDefault("slots", ""), value(c, "size", Integer.class))));
        }

        var frames = new ArrayList<ImportedCell.Frame>();
        for (var f : compounds(map.getOrDefault("frames", ""))) {
            var item = Optional.ofNullable((Map<String, Object>) f.get("item"))
                    .map(compound -> new NeutralItem(Nbt.writeCompressed(compound)));
            frames.add(new ImportedCell.Frame(position(f), item, compound(f, "properties")));
        }

        var signs = new ArrayList<String>();
        if (map.get("signs") instanceof Nbt.NbtList list) {
            list.values().forEach(v -> signs.add(String.valueOf((Object) v)));
        }

        return new ImportedCell(
                value(map, "gallery", String.class), value(map, "cell", String.class), stand, containers, frames, signs);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> compounds(Object list) {
        return list instanceof Nbt.NbtList nbt ? (List<Map<String, Object>>) (List<?>) nbt.compounds() : List.of();
    }

    /** Decode an archive's bytes; format versions 1 to 3 are read, anything else is refused. */
    @SuppressWarnings("unchecked")
    static ArchiveRecord decode(byte[] bytes) throws IOException {
        var root = Nbt.read(bytes);
        int version = integer(root, "format-version");
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IOException("Archive has format-version " + version + "; this Seasons reads " + FORMAT_VERSION);
        }

        // Wrong types, missing values and bad values are all damage, reported as an IOException
        // about the archive.
        try {
            var player = new PlayerId(UUID.fromString(string(root, "player")));

            var inventory = new InventorySnapshot(
                    slots(root.getOrDefault("storage", NbtList.ofCompounds(List.of())), integer(root, "storageSize")),
                    slots(root.getOrDefault("armour", NbtList.ofCompounds(List.of())), integer(root, "armourSize")),
                    slots(root.getOrDefault("offHand", NbtList.ofCompounds(List.of())), 1).getFirst(),
                    slots(root.getOrDefault("enderChest", NbtList.ofCompounds(List.of())), integer(root, "enderChestSize")));
            var overflow = slots(root.getOrDefault("overflow", NbtList.ofCompounds(List.of())), -1);

            var awarded = new LinkedHashMap<String, Map<String, Instant>>();
            ((Map<String, Object>) root.getOrDefault("advancements", Map.of())).forEach((id, criteria) -> {
                var times = new LinkedHashMap<String, Instant>();
                ((Map<String, Object>) criteria).forEach((criterion, at) -> times.put(criterion, Instant.ofEpochMilli((Long) at)));
                awarded.put(id, times);
            });

            var xp = (Map<String, Object>) root.get("xp");
            var statistics = new LinkedHashMap<String, Long>();
            ((Map<String, Object>) root.getOrDefault("statistics", Map.of()))
                    .forEach((key, value) -> statistics.put(key, (Long) value));

            var furthest = Optional.ofNullable((Map<String, Object>) root.get("furthest")).map(map -> new FurthestBlock(
                    Optional.ofNullable((Map<String, Object>) map.get("fromSpawn")).map(ArchiveFiles::best),
                    Optional.ofNullable((Map<String, Object>) map.get("fromOrigin")).map(ArchiveFiles::best)));

            var skin = Optional.ofNullable((Map<String, Object>) root.get("skin"))
                    .map(map -> new Skin(
                            value(map, "value", String.class), Optional.ofNullable((String) map.get("signature"))));

            return new ArchiveRecord(
                    player,
                    string(root, "name"),
                    integer(root, "season"),
                    Instant.ofEpochMilli(value(root, "created", Long.class)),
                    inventory,
                    overflow,
                    SeasonsConfig.EnderChestPolicy.valueOf(string(root, "enderChestPolicy").toUpperCase(Locale.ROOT)),
                    new AdvancementSnapshot(awarded, integer(root, "advancementsCompleted"), integer(root, "advancementsVisible")),
                    xp == null ? Experience.NONE : new Experience(
                            value(xp, "level", Integer.class), value(xp, "progress", Float.class), value(xp, "total", Integer.class)),
                    statistics,
                    furthest,
                    position(compound(root, "finalPosition")),
                    skin,
                    string(root, "contentHash"),
                    root.get("heldSlot") instanceof Integer held ? OptionalInt.of(held) : OptionalInt.empty(),
                    Optional.ofNullable((Map<String, Object>) root.get("imported")).map(ArchiveFiles::imported),
                    honours(root.get("honours"), player, string(root, "name"), integer(root, "season")));
        } catch (ClassCastException | NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("Archive is damaged: " + e, e);
        }
    }

    /** Write a list of slots, keeping only the non-empty ones, each with its index. */
    static NbtList slots(List<Optional<NeutralItem>> slots) {
        var entries = new ArrayList<Map<String, Object>>();
        for (int slot = 0; slot < slots.size(); slot++) {
            Optional<NeutralItem> item = slots.get(slot);
            if (item.isPresent()) {
                var entry = new LinkedHashMap<String, Object>();
                entry.put("slot", slot);
                entry.put("item", item(item.get()));
                entries.add(entry);
            }
        }

        return NbtList.ofCompounds(entries);
    }

    /**
     * Read slots back into a list of the right length. Negative {@code size} measures it from the
     * entries instead - used for the overflow, which has no declared size.
     */
    @SuppressWarnings("unchecked")
    static List<Optional<NeutralItem>> slots(Object list, int size) {
        List<Map<String, Object>> entries = list instanceof NbtList nbt
                ? (List<Map<String, Object>>) (List<?>) nbt.compounds() : List.of();

        int count = size >= 0 ? size
                : entries.stream().mapToInt(e -> value(e, "slot", Integer.class) + 1).max().orElse(0);

        List<Optional<NeutralItem>> slots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            slots.add(Optional.empty());
        }
        for (Map<String, Object> entry : entries) {
            int slot = value(entry, "slot", Integer.class);
            slots.set(slot, Optional.of(new NeutralItem(Nbt.writeCompressed(compound(entry, "item")))));
        }

        return slots;
    }

    /** An item's NBT bytes read back as a compound. */
    static Map<String, Object> item(NeutralItem item) {
        try {
            return Nbt.read(item.nbt());
        } catch (IOException e) {
            throw new IllegalArgumentException("An item isn't valid NBT", e);
        }
    }

    private static Map<String, Object> best(FurthestBlock.Best best) {
        var map = position(best.at());
        map.put("distance", best.distance());
        return map;
    }

    private static FurthestBlock.Best best(Map<String, Object> map) {
        return new FurthestBlock.Best(value(map, "distance", Long.class), position(map));
    }

    static Map<String, Object> position(Position position) {
        var map = new LinkedHashMap<String, Object>();
        map.put("dimension", position.dimension());
        map.put("x", position.x());
        map.put("y", position.y());
        map.put("z", position.z());
        map.put("yaw", position.yaw());
        map.put("pitch", position.pitch());
        return map;
    }

    static Position position(Map<String, Object> map) {
        return new Position(
                value(map, "dimension", String.class),
                value(map, "x", Double.class),
                value(map, "y", Double.class),
                value(map, "z", Double.class),
                value(map, "yaw", Float.class),
                value(map, "pitch", Float.class));
    }

    /** A value from an archive, never trusted to be the type it needs; a missing value fails as
     *  damage rather than through whatever unboxing found it. */
    static <T> T value(Map<String, Object> map, String key, Class<T> type) {
        Object value = map.get(key);
        if (value == null || !type.isInstance(value)) {
            throw new IllegalArgumentException("missing or wrong " + key);
        }
        return type.cast(value);
    }

    /**
     * A compound from an archive, never trusted to BE a compound: a damaged archive with something
     * else in its place fails as damage.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> compound(Map<String, Object> map, String key) {
        return value(map, key, Map.class);
    }

    /** A required integer at the top level of an archive. */
    private static int integer(Map<String, Object> root, String key) throws IOException {
        if (root.get(key) instanceof Integer value) {
            return value;
        }
        throw new IOException("Archive is missing " + key);
    }

    private static String string(Map<String, Object> root, String key) throws IOException {
        if (root.get(key) instanceof String value) {
            return value;
        }
        throw new IOException("Archive is missing " + key);
    }
}
