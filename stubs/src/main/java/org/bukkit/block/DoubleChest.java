// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory; its halves are the holders of the two sides. */
public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory inventory) { this.inventory = inventory; }

    @Override public Inventory getInventory() { return inventory; }
    public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(false); }
    public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(false); }
}
