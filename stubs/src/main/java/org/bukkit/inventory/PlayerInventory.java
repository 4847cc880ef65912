// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    void setItem(EquipmentSlot slot, ItemStack item);
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
}
