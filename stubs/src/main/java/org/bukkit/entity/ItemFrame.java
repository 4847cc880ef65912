// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();
    void setItem(ItemStack item, boolean playSound);
    Rotation getRotation();
    void setRotation(Rotation rotation);
    boolean isFixed();
    void setFixed(boolean fixed);
    boolean isVisible();
    void setVisible(boolean visible);
}
