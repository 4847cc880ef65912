// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public interface Container extends TileState, BlockInventoryHolder {
    Inventory getSnapshotInventory();
}
