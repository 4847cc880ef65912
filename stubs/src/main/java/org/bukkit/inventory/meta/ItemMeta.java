// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder {
    /** Sets the custom name, as {@link #customName(Component)} does. */
    void displayName(Component name);
    void customName(Component name);
    void lore(List<? extends Component> lore);
}
