// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCreativeEvent extends InventoryClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryCreativeEvent(InventoryView view, HumanEntity who, int rawSlot) {
        super(view, who, rawSlot, ClickType.CREATIVE);
    }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
