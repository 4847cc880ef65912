// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, ENDER_CHEST, BARREL, SHULKER_BOX, HOPPER, DISPENSER, DROPPER, FURNACE, LECTERN, CHISELED_BOOKSHELF,
    DECORATED_POT, JUKEBOX, ANVIL, GRINDSTONE, ENCHANTING, CARTOGRAPHY, MERCHANT, SMITHING, LOOM, STONECUTTER, BEACON
}
