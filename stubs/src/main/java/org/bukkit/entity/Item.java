// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setCanPlayerPickup(boolean canPickup);
    void setCanMobPickup(boolean canPickup);
    void setUnlimitedLifetime(boolean unlimited);
}
