// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    void setExhaustion(float exhaustion);
    Set<NamespacedKey> getDiscoveredRecipes();
    int undiscoverRecipes(Collection<NamespacedKey> recipes);
}
