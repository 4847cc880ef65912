package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.NeutralItem;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Crosses an item between Bukkit's mutable {@link ItemStack} and the engine's
 * neutral {@link NeutralItem}.
 *
 * <p>An item crosses as its full identity — {@code serializeAsBytes} /
 * {@code deserializeBytes}.
 */
public final class PaperItemCodec {

    /** The neutral form of an item, or empty for air. */
    public Optional<NeutralItem> encode(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new NeutralItem(stack.serializeAsBytes()));
    }

    /** Rebuild a live stack from its neutral form. */
    public ItemStack decode(NeutralItem item) {
        return ItemStack.deserializeBytes(item.nbt());
    }

    /** Rebuild a live stack, or an empty (air) stack for an empty slot. */
    public ItemStack decode(Optional<NeutralItem> item) {
        return item.map(this::decode).orElseGet(ItemStack::empty);
    }
}
