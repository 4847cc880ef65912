// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryType getType();
    int getSize();
    boolean isEmpty();
    void clear();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    /** Stacks onto similar items first, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    int firstEmpty();
    InventoryHolder getHolder(boolean useSnapshot);
    Location getLocation();
}
