// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.Locale;

/** Keyed by its name in lower case, as Bukkit does. */
public enum Statistic implements Keyed {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, FISH_CAUGHT, ANIMALS_BRED, LEAVE_GAME, JUMP,
    DROP_COUNT, PLAY_ONE_MINUTE, TOTAL_WORLD_TIME, TIME_SINCE_DEATH, TIME_SINCE_REST, SNEAK_TIME, WALK_ONE_CM,
    SPRINT_ONE_CM, SWIM_ONE_CM, WALK_ON_WATER_ONE_CM, WALK_UNDER_WATER_ONE_CM, FLY_ONE_CM, AVIATE_ONE_CM,
    BOAT_ONE_CM, MINECART_ONE_CM, HORSE_ONE_CM, TRADED_WITH_VILLAGER, CHEST_OPENED,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM), PICKUP(Type.ITEM),
    DROP(Type.ITEM), KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }

    private final Type type;

    Statistic() { this(Type.UNTYPED); }
    Statistic(Type type) { this.type = type; }

    public Type getType() { return type; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
