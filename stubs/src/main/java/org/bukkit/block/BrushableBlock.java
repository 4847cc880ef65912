// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;

public interface BrushableBlock extends TileState, Lootable {
    ItemStack getItem();
    void setItem(ItemStack item);
}
