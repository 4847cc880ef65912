/*
 * Port over a player's inventory: worn equipment, snapshots, settling, loose items, clearing and
 * giving, kit and wand items, archive checks and purging, restore, reading a container without
 * opening it, and the item data version. snapshot and restore work as a pair, so the core can take
 * a player's inventory and later put it back. give returns false without giving anything when the
 * item does not fit, and fits asks the same question without giving.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The kit and link methods either lead to the wand methods or default to doing nothing. A platform
 * that overrides none of them reports no kits carried, takes none and gives no link items.
 */
public interface Inventories {
    // ---------------------------------------------------------------- whole inventory

    /** The slots a player's body wears, empties as {@link java.util.Optional#empty}. */
    List<Optional<NeutralItem>> equipment(PlayerId player);

    /** A snapshot of the player's inventory. */
    InventorySnapshot snapshot(PlayerId player);

    // ---------------------------------------------------------------- settling

    /** Settles the player's inventory, returning the items affected. */
    List<NeutralItem> settle(PlayerId player);

    /** The loose items the player has. */
    List<NeutralItem> loose(PlayerId player);

    // ---------------------------------------------------------------- ordinary play

    /** Clears what the player carries, armour included when asked. */
    void clear(PlayerId player, boolean includeArmor);

    /** @return false when it did not fit, in which case nothing was given */
    boolean give(PlayerId player, NeutralItem item);

    /** Whether {@link #give} would take it, without giving it. */
    boolean fits(PlayerId player, NeutralItem item);

    /** Gives the player a named wand item. */
    boolean giveWand(PlayerId player, String item, Message name, Message lore);

    /**
     * A kit defaults to a wand: the same item id, name and lore are passed to giveWand.
     */
    default boolean giveKit(PlayerId player, String item, Message name, Message lore) {
        return giveWand(player, item, name, lore);
    }

    /**
     * Defaults to holdsWand, which itself defaults to false, so unless one of them is overridden
     * no player carries a kit.
     */
    default boolean carriesKit(PlayerId player) {
        return holdsWand(player);
    }

    /** Takes the player's kits, returning how many went. */
    default int takeKits(PlayerId player) {
        // Takes nothing by default, reporting zero.
        return 0;
    }

    /**
     * Gives nothing and reports false by default; link and count go unused unless this is
     * overridden.
     */
    default boolean giveLinkItem(PlayerId player, String item, Message name, String link, int count) {
        return false;
    }

    /**
     * False for every player unless overridden, and carriesKit inherits this answer.
     */
    default boolean holdsWand(PlayerId player) {
        return false;
    }

    // ---------------------------------------------------------------- archive rules

    /** Whether an item is an archived one. */
    boolean isArchived(NeutralItem item);

    // ---------------------------------------------------------------- restore

    /** Restores a snapshot to the player. */
    void restore(PlayerId player, InventorySnapshot snapshot);

    /** Removes archived items, naming what went so the caller can say so. */
    List<String> purgeArchived(PlayerId player);

    // ---------------------------------------------------------------- containers

    /**
     * A container's stored slots, read without opening it, in slot order with
     * empty slots as empties; empty when the block there is no container.
     */
    Optional<List<Optional<NeutralItem>>> container(Position at);

    /** The platform's item data version. */
    int dataVersion();

    /** The item ids the player carries right now. */
    Set<String> carriedItemIds(PlayerId player);
}
