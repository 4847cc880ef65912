// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
