// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Not Cancellable, unlike Bukkit's event.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final @Nullable ItemStack item;
    private final @Nullable Block clicked;
    private final BlockFace face;
    private final @Nullable EquipmentSlot hand;
    /**
     * Both results start at DEFAULT; Bukkit starts the block result at ALLOW, or at DENY when no
     * block was clicked.
     */
    private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, @Nullable ItemStack item, @Nullable Block clicked, BlockFace face, @Nullable EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
    }

    public Action getAction() { return action; }
    public @Nullable ItemStack getItem() { return item; }
    public @Nullable Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public @Nullable EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result use) { useBlock = use; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result use) { useItem = use; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
