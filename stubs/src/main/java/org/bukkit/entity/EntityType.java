// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ITEM, ARMOR_STAND, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING, LEASH_KNOT, TEXT_DISPLAY, ITEM_DISPLAY,
    BLOCK_DISPLAY, INTERACTION, MANNEQUIN, FIREWORK_ROCKET, ARROW, END_CRYSTAL, MINECART, CHEST_MINECART,
    HOPPER_MINECART, SPAWNER_MINECART, OAK_BOAT, ENDER_DRAGON, ENDERMAN, ZOMBIE, ZOMBIFIED_PIGLIN, COW, WOLF, CAT,
    PARROT, HORSE, DONKEY, OMINOUS_ITEM_SPAWNER;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
