// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface Campfire extends TileState {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
}
