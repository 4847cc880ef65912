/*
 * Holds one player's archived death for a season as an immutable record, and derives views and
 * edited copies from it. Each with-method and each shorter constructor rebuilds the whole record
 * through the canonical constructor, which re-copies the overflow list and the statistics map.
 * Only with(ArchiveSlot, Optional) recomputes contentHash, by hashing the imported cell when there
 * is one and the inventory otherwise. item and with both dispatch on ArchiveSlot's section
 * strings. figureEquipment and carried read the same inventory, overflow and imported cell.
 */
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
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Stream;

/**
 * A player's death: their inventory at the moment they died, who they were then, and where they were,
 * bound to one season.
 *
 * @param heldSlot the storage slot the held stack was in ({@link
 *     com.syletia.seasons.core.port.InventorySnapshot#storage()}). Empty when it isn't known.
 */
public record ArchiveRecord(
    PlayerId player,
    String name,
    int season,
    Instant created,
    InventorySnapshot inventory,
    List<Optional<NeutralItem>> overflow,
    SeasonsConfig.EnderChestPolicy enderChestPolicy,
    AdvancementSnapshot advancements,
    Experience experience,
    Map<String, Long> statistics,
    Optional<FurthestBlock> furthest,
    Position finalPosition,
    Optional<Skin> skin,
    String contentHash,
    OptionalInt heldSlot,
    /** What an import read from a gallery cell; empty when the archive isn't an import. */
    Optional<ImportedCell> imported,
    /** The firsts and awards the season handed out to this player. */
    ArchiveRecord.Honours honours
) {

    /** The firsts and awards of the season. */
    public record Honours(List<SeasonFirst> firsts, List<String> awards) {

        /**
         * Shared empty honours that the shorter constructors fall back to.
         */
        public static final Honours NONE = new Honours(List.of(), List.of());

        public Honours {
            // List.copyOf makes both lists unmodifiable and throws on a null list or a null
            // element.
            firsts = List.copyOf(firsts);
            awards = List.copyOf(awards);
        }
    }

    /**
     * Builds a record with no honours by passing Honours.NONE to the canonical constructor.
     */
    public ArchiveRecord(PlayerId player, String name, int season, Instant created, InventorySnapshot inventory,
            List<Optional<NeutralItem>> overflow, SeasonsConfig.EnderChestPolicy enderChestPolicy, AdvancementSnapshot advancements,
            Experience experience, Map<String, Long> statistics, Optional<FurthestBlock> furthest, Position finalPosition,
            Optional<Skin> skin, String contentHash, OptionalInt heldSlot, Optional<ImportedCell> imported) {
        this(player, name, season, created, inventory, overflow, enderChestPolicy, advancements, experience, statistics,
            furthest, finalPosition, skin, contentHash, heldSlot, imported, Honours.NONE);
    }

    /**
     * Leaves heldSlot and imported empty and chains through the sixteen-argument constructor, so
     * honours end up as NONE.
     */
    public ArchiveRecord(PlayerId player, String name, int season, Instant created, InventorySnapshot inventory,
            List<Optional<NeutralItem>> overflow, SeasonsConfig.EnderChestPolicy enderChestPolicy, AdvancementSnapshot advancements,
            Experience experience, Map<String, Long> statistics, Optional<FurthestBlock> furthest, Position finalPosition,
            Optional<Skin> skin, String contentHash) {
        this(player, name, season, created, inventory, overflow, enderChestPolicy, advancements, experience, statistics,
            furthest, finalPosition, skin, contentHash, OptionalInt.empty(), Optional.empty());
    }

    public ArchiveRecord {
        // The copies make overflow and statistics unmodifiable; Map.copyOf rejects null keys and
        // values.
        overflow = List.copyOf(overflow);
        statistics = Map.copyOf(statistics);
    }

    /** The record with the storage slot the held stack was in. */
    public ArchiveRecord withHeldSlot(int slot) {
        // The slot is not range-checked here; figureEquipment ignores a slot past the end of
        // storage.
        return new ArchiveRecord(player, name, season, created, inventory, overflow, enderChestPolicy,
            advancements, experience, statistics, furthest, finalPosition, skin, contentHash, OptionalInt.of(slot),
            imported, honours);
    }

    /** The record with more items added to its overflow. */
    public ArchiveRecord withMoreOverflow(List<NeutralItem> more) {
        // Overflow is unmodifiable, so it is copied before appending. Each new item is wrapped in
        // Optional.of, so it never adds an empty slot. contentHash is kept as it was.
        var next = new ArrayList<>(overflow);
        more.forEach(item -> next.add(Optional.of(item)));
        return new ArchiveRecord(player, name, season, created, inventory, next, enderChestPolicy, advancements,
            experience, statistics, furthest, finalPosition, skin, contentHash, heldSlot, imported, honours);
    }

    /** The record with the given honours. */
    public ArchiveRecord withHonours(Honours honours) {
        // Like the other with-methods except with(ArchiveSlot, Optional), this keeps contentHash
        // unchanged.
        return new ArchiveRecord(player, name, season, created, inventory, overflow, enderChestPolicy,
            advancements, experience, statistics, furthest, finalPosition, skin, contentHash, heldSlot,
            imported, honours);
    }

    /** What to put on the figure: head, chest, legs, feet, main hand, off hand. An import wears what the
     *  stand did, with a player head on the head slot taken off; otherwise the player's armour, held
     *  stack and off hand. */
    public List<Optional<NeutralItem>> figureEquipment() {
        if (imported.isPresent()) {
            // Copies the stand's equipment so the head can be cleared without altering the stand;
            // an import with no stand yields an empty list.
            var worn = new ArrayList<>(imported.get().stand().map(ImportedCell.Stand::equipment).orElse(List.of()));
            // Only position 0, the head, is checked for a player head.
            if (!worn.isEmpty() && worn.getFirst().map(ArchiveRecord::isPlayerHead).orElse(false))
                worn.set(0, Optional.empty());
            return worn;
        }
        // Armour is read back to front: index 3 fills the head position and index 0 the feet.
        List<Optional<NeutralItem>> armour = inventory.armour();
        // The main hand is the storage slot at heldSlot. If heldSlot is missing or past the end it
        // is empty; for example, heldSlot 40 with 36 storage slots gives empty.
        Optional<NeutralItem> mainHand = heldSlot.isPresent() && heldSlot.getAsInt() < inventory.storage().size()
            ? inventory.storage().get(heldSlot.getAsInt()) : Optional.empty();
        // Six entries in the order of ImportedCell.EQUIPMENT. This list is unmodifiable, while the
        // import branch returns a mutable copy.
        return List.of(
            slot(armour, 3),
            slot(armour, 2),
            slot(armour, 1),
            slot(armour, 0),
            mainHand,
            inventory.offHand());
    }

    private static boolean isPlayerHead(NeutralItem item) {
        try {
            // Calling equals on the literal means a missing id gives false rather than an
            // exception.
            return "minecraft:player_head".equals(Nbt.read(item.nbt()).get("id"));
        } catch (IOException e) {
            // An item whose NBT fails to parse counts as not a player head.
            return false;
        }
    }

    private static Optional<NeutralItem> slot(List<Optional<NeutralItem>> slots, int index) {
        // An index past the end gives empty instead of throwing, so callers can probe slots
        // freely.
        return index < slots.size() ? slots.get(index) : Optional.empty();
    }

    /** What a slot holds; empty for a slot the archive doesn't have. */
    public Optional<NeutralItem> item(ArchiveSlot at) {
        return switch (at.section()) {
            case ArchiveSlot.STORAGE -> slot(inventory.storage(), at.index());
            case ArchiveSlot.ARMOUR -> slot(inventory.armour(), at.index());
            // The off hand is a single slot, so only index 0 names it.
            case ArchiveSlot.OFFHAND -> at.index() == 0 ? inventory.offHand() : Optional.empty();
            case ArchiveSlot.OVERFLOW -> slot(overflow, at.index());
            case ArchiveSlot.ENDER -> slot(inventory.enderChest(), at.index());
            // Stand indexes follow the head-to-offhand order of the stand's equipment list; a
            // record without an import or a stand gives empty.
            case ArchiveSlot.STAND -> imported.flatMap(ImportedCell::stand)
                .flatMap(stand -> slot(stand.equipment(), at.index()));
            // index picks the container and slot picks the slot within it, so container.2.5 reads
            // the third container's sixth slot. The filter keeps get from throwing on a missing
            // container.
            case ArchiveSlot.CONTAINER -> imported
                .filter(i -> at.index() < i.containers().size())
                .flatMap(i -> slot(i.containers().get(at.index()).slots(), at.slot()));
            // index picks the frame and at.slot() is not used.
            case ArchiveSlot.FRAME -> imported.filter(i -> at.index() < i.frames().size())
                .flatMap(i -> i.frames().get(at.index()).item());
            default -> Optional.empty();
        };
    }

    /** The record with one slot set to the item, and its content hash recomputed. A slot the archive
     *  doesn't have is a bad key. */
    public ArchiveRecord with(ArchiveSlot at, Optional<NeutralItem> item) {
        // Starts from the current values; each case replaces only the part its section lives in.
        var inv = inventory;
        var over = overflow;
        var cell = imported;
        switch (at.section()) {
            case ArchiveSlot.STORAGE -> inv = new InventorySnapshot(
                set(inv.storage(), at.index(), item), inv.armour(), inv.offHand(), inv.enderChest());
            case ArchiveSlot.ARMOUR -> inv = new InventorySnapshot(
                inv.storage(), set(inv.armour(), at.index(), item), inv.offHand(), inv.enderChest());
            case ArchiveSlot.OFFHAND -> {
                // Rejects any off-hand index but 0, matching what item returns for it.
                if (at.index() != 0) throw new IllegalArgumentException("No such slot " + at.key());
                inv = new InventorySnapshot(inv.storage(), inv.armour(), item, inv.enderChest());
            }
            case ArchiveSlot.OVERFLOW -> over = set(over, at.index(), item);
            case ArchiveSlot.ENDER -> inv = new InventorySnapshot(
                inv.storage(), inv.armour(), inv.offHand(), set(inv.enderChest(), at.index(), item));
            // Import sections are rebuilt in withImported, which throws when the record has no
            // import.
            case ArchiveSlot.STAND, ArchiveSlot.CONTAINER, ArchiveSlot.FRAME -> cell = Optional.of(withImported(at, item));
            default -> throw new IllegalArgumentException("No such slot " + at.key());
        }
        // When an imported cell is present, only the cell is hashed. Otherwise the hash covers the
        // inventory and whether the ender chest is cleared.
        String hash = cell.isPresent() ? ArchiveHash.ofImported(cell.get()) : ArchiveHash.of(inv, clearsEnderChest());
        return new ArchiveRecord(player, name, season, created, inv, over, enderChestPolicy, advancements,
            experience, statistics, furthest, finalPosition, skin, hash, heldSlot, cell, honours);
    }

    private ImportedCell withImported(ArchiveSlot at, Optional<NeutralItem> item) {
        // A record without an import has no stand, container or frame slots.
        ImportedCell cell = imported.orElseThrow(() -> new IllegalArgumentException("No such slot " + at.key()));
        Optional<ImportedCell.Stand> stand = cell.stand();
        List<ImportedCell.Container> containers = cell.containers();
        List<ImportedCell.Frame> frames = cell.frames();
        switch (at.section()) {
            case ArchiveSlot.STAND -> {
                // An import without a stand has no stand slots.
                var s = stand.orElseThrow(() -> new IllegalArgumentException("No such slot " + at.key()));
                stand = Optional.of(new ImportedCell.Stand(
                    s.at(), set(s.equipment(), at.index(), item), s.properties()));
            }
            case ArchiveSlot.CONTAINER -> {
                // The container index is checked here before get; the slot within the container is
                // checked by set.
                if (at.index() >= containers.size()) throw new IllegalArgumentException("No such slot " + at.key());
                var c = containers.get(at.index());
                var next = new ArrayList<>(containers);
                next.set(at.index(), new ImportedCell.Container(c.block(), c.type(), set(c.slots(), at.slot(), item)));
                containers = next;
            }
            // with sends only STAND, CONTAINER and FRAME here, so this branch handles FRAME.
            default -> {
                if (at.index() >= frames.size()) throw new IllegalArgumentException("No such slot " + at.key());
                var f = frames.get(at.index());
                var next = new ArrayList<>(frames);
                // Setting an empty item leaves the frame holding nothing, while its position and
                // properties are kept.
                next.set(at.index(), new ImportedCell.Frame(f.at(), item, f.properties()));
                frames = next;
            }
        }
        // Gallery, cell name and signs carry over unchanged.
        return new ImportedCell(cell.gallery(), cell.cell(), stand, containers, frames, cell.signs());
    }

    private static List<Optional<NeutralItem>> set(List<Optional<NeutralItem>> slots, int index,
            Optional<NeutralItem> item) {
        // Rejects an index past the end instead of growing the list. The input list is left
        // untouched and a new list is returned.
        if (index >= slots.size()) throw new IllegalArgumentException("No such slot " + index);
        var next = new ArrayList<>(slots);
        next.set(index, item);
        return next;
    }

    /** Whether the ender chest is cleared: under every policy but KEEP. */
    public boolean clearsEnderChest() {
        // The result also feeds the content hash that with computes.
        return enderChestPolicy != SeasonsConfig.EnderChestPolicy.KEEP;
    }

    /** Every item the archive holds apart from the ender chest: the inventory, the overflow and an
     *  import's items. */
    public List<NeutralItem> carried() {
        // The ender chest is left out and empty slots are dropped. The import's items are already
        // unwrapped, so they are wrapped again to give every stream the same element type before
        // flattening.
        return Stream.of(inventory.storage().stream(), inventory.armour().stream(),
                Stream.of(inventory.offHand()), overflow.stream(),
                imported.stream().flatMap(i -> i.items().stream()).map(Optional::of))
            .flatMap(s -> s).flatMap(Optional::stream).toList();
    }

    /** The stored ender chest's items. */
    public List<NeutralItem> enderChest() {
        // Drops empty slots and keeps the chest's order.
        return inventory.enderChest().stream().flatMap(Optional::stream).toList();
    }
}
