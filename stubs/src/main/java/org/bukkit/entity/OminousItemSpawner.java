// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface OminousItemSpawner extends Entity {
    ItemStack getItem();
}
