// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    List<ItemStack> getItems();
    void setItems(List<ItemStack> items);
}
