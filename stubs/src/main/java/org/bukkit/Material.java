// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * The materials Seasons names and a small world needs. Flags: b block, i item, s solid, g gravity,
 * a air, 1 or 6 a stack of 1 or 16 (else 64).
 */
public enum Material implements Keyed {
    /**
     * This stub lists only a small set of materials, so names Bukkit knows but this list lacks
     * give null from matchMaterial and cannot be passed to valueOf.
     */
    AIR("ba"), CAVE_AIR("ba"), VOID_AIR("ba"), WATER("b"), LAVA("b"), FIRE("b"), SOUL_FIRE("b"), END_PORTAL("b"), NETHER_PORTAL("b"),
    TRIPWIRE("b"), POWDER_SNOW("b"), POTTED_POPPY("bs"),
    STONE("bis"), GRASS_BLOCK("bis"), DIRT("bis"), COBBLESTONE("bis"), BEDROCK("bis"), DEEPSLATE("bis"),
    POLISHED_ANDESITE("bis"), OBSIDIAN("bis"), CRYING_OBSIDIAN("bis"), OAK_LOG("bis"), OAK_PLANKS("bis"), GLASS("bis"),
    SAND("bisg"), GRAVEL("bisg"), SUSPICIOUS_SAND("bisg"), SUSPICIOUS_GRAVEL("bisg"), WHITE_CONCRETE("bis"),
    DIAMOND_ORE("bis"), DEEPSLATE_DIAMOND_ORE("bis"), ANCIENT_DEBRIS("bis"), NETHERITE_BLOCK("bis"), MAGMA_BLOCK("bis"),
    HONEY_BLOCK("bis"), BARRIER("bis"), TNT("bis"), LODESTONE("bis"), NOTE_BLOCK("bis"), REDSTONE_LAMP("bis"),
    TARGET("bis"), OBSERVER("bis"), PISTON("bis"), STICKY_PISTON("bis"), DISPENSER("bis"), DROPPER("bis"),
    CRAFTER("bis"), SPAWNER("bis"), TRIAL_SPAWNER("bis"), VAULT("bis"), CRAFTING_TABLE("bis"),
    CARTOGRAPHY_TABLE("bis"), SMITHING_TABLE("bis"), LOOM("bis"), STONECUTTER("bis"), GRINDSTONE("bis"),
    ENCHANTING_TABLE("bis"), ANVIL("bisg"), CHIPPED_ANVIL("bisg"), DAMAGED_ANVIL("bisg"), CHEST("bis"),
    TRAPPED_CHEST("bis"), ENDER_CHEST("bis"), BARREL("bis"), SHULKER_BOX("bis1"), LIGHT_GRAY_SHULKER_BOX("bis1"),
    HOPPER("bis"), FURNACE("bis"), BLAST_FURNACE("bis"), SMOKER("bis"), BREWING_STAND("bis"), LECTERN("bis"),
    JUKEBOX("bis"), CAMPFIRE("bis"), SOUL_CAMPFIRE("bis"), BEACON("bis"), BELL("bis"), BEEHIVE("bis"),
    BEE_NEST("bis"), DECORATED_POT("bis"), CHISELED_BOOKSHELF("bis"), STRUCTURE_BLOCK("bis"), RESPAWN_ANCHOR("bis"),
    DRAGON_EGG("bisg"), OAK_DOOR("bis"), SPRUCE_DOOR("bis"), BIRCH_DOOR("bis"), IRON_DOOR("bis"), IRON_TRAPDOOR("bis"),
    OAK_FENCE("bis"), IRON_BARS("bis"), WHITE_BED("bis1"), RED_BED("bis1"), STRAW_BED("bis1"), PLAYER_HEAD("bis"),
    FLOWER_POT("bis"), SCAFFOLDING("bisg"), DAYLIGHT_DETECTOR("bis"), SCULK_SENSOR("bis"),
    CALIBRATED_SCULK_SENSOR("bis"), SCULK_CATALYST("bis"), SCULK_SHRIEKER("bis"), CREAKING_HEART("bis"),
    OAK_SIGN("bi6"), TORCH("bi"), TRIPWIRE_HOOK("bi"), STONE_PRESSURE_PLATE("bi"),
    ARROW("i"), BLAZE_ROD("i"), BONE_MEAL("i"), BUCKET("i6"), LAVA_BUCKET("i1"), PAPER("i"), DIAMOND("i"), STICK("i"),
    COMPASS("i"), ENDER_PEARL("i6"), ENDER_EYE("i"), CHORUS_FRUIT("i"), ELYTRA("i1"), SHEARS("i1"), NAME_TAG("i"),
    LEAD("i"), END_CRYSTAL("i"), OAK_BOAT("i1"), MINECART("i1"), CHEST_MINECART("i1"), HOPPER_MINECART("i1"),
    BUNDLE("i1"), FIREWORK_ROCKET("i"), WRITTEN_BOOK("i6"), DIAMOND_SWORD("i1"), ITEM_FRAME("i"),
    GLOW_ITEM_FRAME("i"), ARMOR_STAND("i6"), PAINTING("i"), NETHERITE_INGOT("i"), TRIDENT("i1"), TOTEM_OF_UNDYING("i1"),
    MACE("i1"), LEATHER_BOOTS("i1"), CLOCK("i"), KNOWLEDGE_BOOK("i1"), SKELETON_SKULL("bi"), DRAGON_HEAD("bi"), BRICKS("bis");

    private final String flags;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Material(String flags) { this.flags = flags; }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isBlock() { return flags.contains("b"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean hasGravity() { return flags.contains("g"); }
    public boolean isAir() { return flags.contains("a"); }
    /**
     * Stack sizes come from the flags rather than game data, so BUCKET ("i6") gives 16, ELYTRA
     * ("i1") gives 1 and STONE ("bis") gives 64.
     */
    public int getMaxStackSize() { return flags.contains("1") ? 1 : flags.contains("6") ? 16 : 64; }
    public BlockData createBlockData() { return Bukkit.createBlockData(key.asString()); }

    /** A material by name or key ({@code stone}, {@code minecraft:stone}, {@code STONE}); null when unknown. */
    public static Material matchMaterial(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
        try {
            // Only whitespace is turned into underscores here, unlike Bukkit, which also strips
            // other non-word characters, so a name such as "stone!" gives null in this stub.
            return valueOf(plain.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
