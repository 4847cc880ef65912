/*
 * Holds a player's storage, armour, off-hand and ender chest contents, with empty slots as empty
 * Optionals.
 */
package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Optional;

public record InventorySnapshot(
    List<Optional<NeutralItem>> storage,
    List<Optional<NeutralItem>> armour,
    Optional<NeutralItem> offHand,
    List<Optional<NeutralItem>> enderChest) {

    public InventorySnapshot {
        // List.copyOf makes each list unmodifiable and rejects null entries.
        storage = List.copyOf(storage);
        armour = List.copyOf(armour);
        enderChest = List.copyOf(enderChest);
    }
}
