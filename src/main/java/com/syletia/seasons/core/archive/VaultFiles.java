package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.SortedMap;
import java.util.TreeMap;

/** The vaults: one NBT file per player, holding one page of items per
 *  sealed season.
 *
 *  <p>Format (this is user data, never dropped): a compound with
 *  format-version; pages, one item list per season with its size; a
 *  top-level {@code returned} list of loose items; a {@code deliveries}
 *  list recording where each referenced loose item went; and a
 *  {@code withdrawals} history of every item taken out.
 *
 *  <p>There is no internal locking: callers must not run read-modify-write
 *  calls for the same player concurrently. */
public final class VaultFiles {
    public static final int FORMAT_VERSION = 1;
    /** The page number naming the loose-return buffer. */
    public static final int RETURNED = 0;

    private final Path directory;

    public VaultFiles(Path directory) {
        this.directory = directory;
    }

    /** What a vault holds: {@code pages} by season number, newest first, and
     *  {@code returned} as page {@link #RETURNED}. */
    public record Contents(SortedMap<Integer, List<Optional<NeutralItem>>> pages,
                           List<Optional<NeutralItem>> returned) {
        public Contents {
            var copy = new TreeMap<Integer, List<Optional<NeutralItem>>>(Collections.reverseOrder());
            pages.forEach((season, items) -> copy.put(season, List.copyOf(items)));
            pages = Collections.unmodifiableSortedMap(copy);
            returned = List.copyOf(returned);
        }

        /** Whether no page and no returned slot holds an item. */
        public boolean isEmpty() {
            return pages.values().stream().flatMap(Collection::stream).allMatch(Optional::isEmpty)
                    && returned.stream().allMatch(Optional::isEmpty);
        }

        /** A page for the menu: season pages by number, the returned list as {@value #RETURNED}. */
        public List<Optional<NeutralItem>> page(int page) {
            return page == RETURNED ? returned : pages.getOrDefault(page, List.of());
        }
    }

    public Path path(PlayerId player) {
        return directory.resolve(player + ".dat");
    }

    /** Adds one season's page, creating the file on the first seal. */
    public void seal(PlayerId player, int season, List<Optional<NeutralItem>> items,
                     String hash, Instant at, int dataVersion) throws IOException {
        var root = load(player);
        var pages = pages(root);
        var page = new LinkedHashMap<String, Object>();
        page.put("sealed", at.toEpochMilli());
        page.put("hash", hash);
        page.put("size", items.size());
        page.put("items", ArchiveFiles.slots(items));
        pages.put(Integer.toString(season), page);
        root.put("DataVersion", dataVersion);
        write(player, root);
    }

    /** Drops one season's page. Returns whether it was there. */
    public boolean remove(PlayerId player, int season) throws IOException {
        if (Files.notExists(path(player))) return false;
        var root = load(player);
        if (pages(root).remove(Integer.toString(season)) == null) return false;
        write(player, root);
        return true;
    }

    /** One page, as the hub shows it. */
    public Optional<List<Optional<NeutralItem>>> page(PlayerId player, int season) throws IOException {
        if (Files.notExists(path(player))) return Optional.empty();
        return pageOf(load(player), season);
    }

    /** Reads the whole vault, or an empty one when the file does not exist
     *  — an empty vault is every player's first state, not damage. */
    public Contents read(PlayerId player) throws IOException {
        var pages = new java.util.TreeMap<Integer, List<Optional<NeutralItem>>>();
        if (Files.notExists(path(player))) return new Contents(pages, List.of());
        var root = load(player);
        for (String season : pages(root).keySet()) {
            var number = Integer.parseInt(season);
            pageOf(root, number).ifPresent(items -> pages.put(number, items));
        }
        return new Contents(pages, returned(root));
    }

    // --- The returned list: loose items held in the vault ---

    /** Puts one loose item into the returned list. */
    public void addReturned(PlayerId player, NeutralItem item, Instant at) throws IOException {
        addReturned(player, item, at, Optional.empty());
    }

    /** Puts one loose item into the first free slot of the returned list,
     *  returning that slot. A {@code ref} records the delivery, so a second
     *  call with the same ref returns the recorded slot instead of adding the
     *  item again. */
    public int addReturned(PlayerId player, NeutralItem item, Instant at, Optional<String> ref) throws IOException {
        var root = load(player);
        if (ref.isPresent()) {
            var was = delivery(root, ref.get());
            if (was.isPresent()) return ArchiveFiles.value(was.get(), "slot", Integer.class);
        }
        var returned = new ArrayList<>(returned(root));
        var slot = returned.indexOf(Optional.<NeutralItem>empty());
        if (slot >= 0) {
            returned.set(slot, Optional.of(item));
        } else {
            slot = returned.size();
            returned.add(Optional.of(item));
        }
        root.put("returned", ArchiveFiles.slots(returned));
        root.put("returned-size", returned.size());
        root.put("returned-at", at.toEpochMilli());
        // A vault without a data version takes the item's.
        if (!(root.get("DataVersion") instanceof Integer)
                && Nbt.read(item.nbt()).get("DataVersion") instanceof Integer version) {
            root.put("DataVersion", version);
        }
        if (ref.isPresent()) {
            var deliveries = new ArrayList<>(deliveries(root));
            var entry = new LinkedHashMap<String, Object>();
            entry.put("ref", ref.get());
            entry.put("slot", slot);
            entry.put("at", at.toEpochMilli());
            deliveries.add(entry);
            root.put("deliveries", Nbt.NbtList.ofCompounds(deliveries));
        }
        write(player, root);
        return slot;
    }

    /** Whether a loose item for {@code ref} was ever delivered. */
    public boolean delivered(PlayerId player, String ref) throws IOException {
        return Files.exists(path(player)) && delivery(load(player), ref).isPresent();
    }

    /** The returned slot recorded for {@code ref}, if it was delivered. */
    public OptionalInt returnedSlot(PlayerId player, String ref) throws IOException {
        if (Files.notExists(path(player))) return OptionalInt.empty();
        return delivery(load(player), ref)
                .map(e -> OptionalInt.of(ArchiveFiles.value(e, "slot", Integer.class)))
                .orElse(OptionalInt.empty());
    }

    private static Optional<Map<String, Object>> delivery(Map<String, Object> root, String ref) {
        return deliveries(root).stream().filter(e -> ref.equals(e.get("ref"))).findFirst();
    }

    private static List<Map<String, Object>> deliveries(Map<String, Object> root) {
        return root.get("deliveries") instanceof Nbt.NbtList list ? list.compounds() : List.of();
    }

    // --- Withdrawals: the record of every item taken out ---

    /** Withdraws one item, recording it in the history under {@code id} so
     *  the same id never withdraws twice. Empty when the vault holds nothing
     *  there or the id was already spent. */
    public Optional<NeutralItem> withdraw(PlayerId player, int page, int slot, String id, Instant at) throws IOException {
        if (Files.notExists(path(player))) return Optional.empty();
        var root = load(player);
        if (find(root, id).isPresent()) return Optional.empty();
        var items = new ArrayList<>(pageOrReturned(root, page));
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty()) return Optional.empty();
        var item = items.get(slot).get();
        items.set(slot, Optional.empty());
        setPage(root, page, items);
        var history = new ArrayList<>(history(root));
        var entry = new LinkedHashMap<String, Object>();
        entry.put("id", id);
        entry.put("page", page);
        entry.put("slot", slot);
        entry.put("at", at.toEpochMilli());
        // The full item rides along: the history doubles as the undo.
        entry.put("item", ArchiveFiles.item(item));
        history.add(entry);
        root.put("withdrawals", Nbt.NbtList.ofCompounds(history));
        write(player, root);
        return Optional.of(item);
    }

    public boolean withdrawn(PlayerId player, String id) throws IOException {
        return Files.exists(path(player)) && find(load(player), id).isPresent();
    }

    /** Puts a withdrawn item back in the slot it came from, or into the
     *  returned list when that page is gone or the slot is taken, and drops
     *  the withdrawal from the history. */
    public boolean rollBack(PlayerId player, String id) throws IOException {
        if (Files.notExists(path(player))) return false;
        var root = load(player);
        var entry = find(root, id);
        if (entry.isEmpty()) return false;
        var page = ArchiveFiles.value(entry.get(), "page", Integer.class);
        var slot = ArchiveFiles.value(entry.get(), "slot", Integer.class);
        var item = new NeutralItem(Nbt.writeCompressed(ArchiveFiles.compound(entry.get(), "item")));
        var items = new ArrayList<>(pageOrReturned(root, page));
        // The page is gone: the item goes to the end of the returned list.
        if (page != RETURNED && pageOf(root, page).isEmpty()) {
            page = RETURNED;
            items = new ArrayList<>(returned(root));
            slot = items.size();
        }
        // Never put two items into one slot: a taken slot sends the item to
        // the returned list.
        while (items.size() <= slot) items.add(Optional.empty());
        if (items.get(slot).isPresent()) {
            page = RETURNED;
            items = new ArrayList<>(returned(root));
            var free = items.indexOf(Optional.<NeutralItem>empty());
            slot = free >= 0 ? free : items.size();
            if (slot == items.size()) items.add(Optional.empty());
        }
        items.set(slot, Optional.of(item));
        setPage(root, page, items);
        var history = new ArrayList<>(history(root));
        history.removeIf(e -> id.equals(e.get("id")));
        root.put("withdrawals", Nbt.NbtList.ofCompounds(history));
        write(player, root);
        return true;
    }

    private void write(PlayerId player, Map<String, Object> root) throws IOException {
        AtomicFiles.write(path(player), Nbt.writeCompressed(root));
    }

    private static Optional<Map<String, Object>> find(Map<String, Object> root, String id) {
        return history(root).stream().filter(e -> id.equals(e.get("id"))).findFirst();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> history(Map<String, Object> root) {
        return root.get("withdrawals") instanceof Nbt.NbtList list ? list.compounds() : List.of();
    }

    private static List<Optional<NeutralItem>> pageOrReturned(Map<String, Object> root, int page) {
        return page == RETURNED ? returned(root) : pageOf(root, page).orElse(List.of());
    }

    private static void setPage(Map<String, Object> root, int page, List<Optional<NeutralItem>> items) {
        if (page == RETURNED) {
            root.put("returned", ArchiveFiles.slots(items));
            root.put("returned-size", items.size());
            return;
        }
        var pages = pages(root);
        @SuppressWarnings("unchecked")
        var was = (Map<String, Object>) pages.get(Integer.toString(page));
        var next = new LinkedHashMap<>(was);
        next.put("items", ArchiveFiles.slots(items));
        next.put("size", items.size());
        pages.put(Integer.toString(page), next);
    }

    private static Optional<List<Optional<NeutralItem>>> pageOf(Map<String, Object> root, int season) {
        var page = pages(root).get(Integer.toString(season));
        if (!(page instanceof Map<?, ?> map)) return Optional.empty();
        @SuppressWarnings("unchecked")
        var values = (Map<String, Object>) map;
        return Optional.of(ArchiveFiles.slots(values.getOrDefault("items", Nbt.NbtList.ofCompounds(List.of())),
                ArchiveFiles.value(values, "size", Integer.class)));
    }

    private static List<Optional<NeutralItem>> returned(Map<String, Object> root) {
        var size = root.get("returned-size") instanceof Integer n ? n : -1;
        return ArchiveFiles.slots(root.getOrDefault("returned", Nbt.NbtList.ofCompounds(List.of())), size);
    }

    private Map<String, Object> load(PlayerId player) throws IOException {
        var file = path(player);
        if (Files.notExists(file)) {
            var root = new LinkedHashMap<String, Object>();
            root.put("format-version", FORMAT_VERSION);
            root.put("player", player.toString());
            root.put("pages", new LinkedHashMap<String, Object>());
            root.put("returned", Nbt.NbtList.ofCompounds(List.of()));
            root.put("withdrawals", Nbt.NbtList.ofCompounds(List.of()));
            return root;
        }
        @SuppressWarnings("unchecked")
        var root = (Map<String, Object>) new LinkedHashMap<>(Nbt.read(Files.readAllBytes(file)));
        var version = root.get("format-version") instanceof Integer v ? v : 0;
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IOException("Vault " + file + " has format-version " + version); // user data: refuse, never auto-drop
        }
        return root;
    }

    private static Map<String, Object> pages(Map<String, Object> root) {
        @SuppressWarnings("unchecked")
        var pages = new LinkedHashMap<String, Object>((Map<String, Object>) root.getOrDefault("pages", Map.of()));
        root.put("pages", pages);
        return pages;
    }
}
