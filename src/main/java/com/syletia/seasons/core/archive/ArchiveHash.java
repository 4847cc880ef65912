package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SHA-256 hashes of what an archive carried, and a check for inventories that carry nothing.
 *
 * <p>Each item is hashed in a canonical form of its NBT, so equal items hash the same.
 */
public final class ArchiveHash {

    private ArchiveHash() {
    }

    /**
     * The hash of what a player carried: storage, armour, off hand and, optionally, the ender chest.
     */
    public static String of(InventorySnapshot inventory, boolean includeEnderChest) {
        var digest = sha256();
        section(digest, "storage", inventory.storage());
        section(digest, "armour", inventory.armour());
        section(digest, "offhand", List.of(inventory.offHand()));
        if (includeEnderChest) {
            section(digest, "ender", inventory.enderChest());
        }

        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A hash of loose items, outside any inventory.
     */
    public static String ofLoose(List<Optional<NeutralItem>> items) {
        var digest = sha256();
        section(digest, "loose", items);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * What an imported cell carried. WHERE each thing sits is part of it: the same items in other
     * blocks or slots hash differently.
     */
    public static String ofImported(ImportedCell imported) {
        var digest = sha256();
        imported.stand().ifPresent(stand -> section(digest, "stand", stand.equipment()));
        for (var container : imported.containers()) {
            section(digest, "container " + place(container.block()), container.slots());
        }
        for (var frame : imported.frames()) {
            section(digest, "frame " + place(frame.at()), List.of(frame.item()));
        }

        return HexFormat.of().formatHex(digest.digest());
    }

    private static String place(Position at) {
        return at.blockX() + " " + at.blockY() + " " + at.blockZ() + ";";
    }

    /**
     * True when a player carried nothing; the ender chest counts only when included.
     */
    public static boolean isEmpty(InventorySnapshot inventory, boolean includeEnderChest) {
        return inventory.storage().stream().allMatch(Optional::isEmpty)
                && inventory.armour().stream().allMatch(Optional::isEmpty)
                && inventory.offHand().isEmpty()
                && (!includeEnderChest || inventory.enderChest().stream().allMatch(Optional::isEmpty));
    }

    /**
     * Each item with its slot, each written CANONICALLY.
     *
     * <p>The item is read back through Seasons' own {@link Nbt} reader and rewritten canonically
     * before it is hashed, so two items that are the same item hash the same; empty slots are
     * skipped.
     */
    private static void section(MessageDigest digest, String name, List<Optional<NeutralItem>> slots) {
        digest.update(name.getBytes(StandardCharsets.UTF_8));
        for (int slot = 0; slot < slots.size(); slot++) {
            Optional<NeutralItem> item = slots.get(slot);
            if (item.isEmpty()) {
                continue;
            }

            digest.update(Integer.toString(slot).getBytes(StandardCharsets.UTF_8));
            digest.update(canonical(item.get()));
        }
    }

    /** An item's NBT, rewritten so equal items have equal bytes. */
    private static byte[] canonical(NeutralItem item) {
        try {
            Map<String, Object> compound = Nbt.read(item.nbt());
            return Nbt.canonical(compound);
        } catch (IOException e) {
            throw new UncheckedIOException("An item isn't valid NBT", e);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is always available", e);
        }
    }
}
