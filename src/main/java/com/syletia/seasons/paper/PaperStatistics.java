/*
 * Reads a player's statistics two ways: from the saved per-player JSON stats file under the world
 * folder, and live from the online player that PaperPlayers returns. The stored methods parse the
 * file's "stats" object and give an empty Optional when no file exists or reading fails. The live
 * methods give an empty map or zero when no player is returned. Untyped values are keyed by game
 * statistic ids, typed values by a short kind word plus a namespaced key, and counts adds derived
 * "seasons:" totals.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Statistics;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Statistic;

final class PaperStatistics implements Statistics {

    private final PaperPlayers players;
    private final Path worldFolder;

    PaperStatistics(final PaperPlayers players, final Path worldFolder) {
        this.players = players;
        this.worldFolder = worldFolder;
    }

    // Reads the custom section of the player's saved stats file, trying the newer folder layout
    // first; a file that cannot be read or parsed gives an empty result.
    @Override
    public Optional<Map<String, Long>> stored(final PlayerId id) {
        // Both paths are tried in order, and the first regular file decides the result: a file
        // under players/stats that fails to parse returns empty from the catch and never falls
        // back to the stats folder.
        for (final var file : List.of(worldFolder.resolve("players/stats/" + id.uuid() + ".json"),
                worldFolder.resolve("stats/" + id.uuid() + ".json"))) {
            if (!Files.isRegularFile(file)) {

                continue;
            }

            try {
                final var custom = JsonParser.parseString(Files.readString(file))
                        .getAsJsonObject()
                        .getAsJsonObject("stats")
                        .getAsJsonObject("minecraft:custom");
                // A missing custom section still gives a present, empty map, unlike a parse
                // failure.
                final Map<String, Long> values = new HashMap<>();
                if (custom != null) {
                    for (final var entry : custom.entrySet()) {
                        // The catch covers this loop, so one entry that cannot be read as a long
                        // discards the whole map, not just that entry.
                        values.put(entry.getKey(), entry.getValue().getAsLong());
                    }
                }

                return Optional.of(values);
            } catch (final IOException | RuntimeException e) {
                return Optional.empty();
            }
        }

        // Reached only when neither path is a regular file.
        return Optional.empty();
    }

    // Bukkit statistic keys mapped to the game's own statistic ids.
    private static final Map<String, String> GAME_IDS = Map.ofEntries(
            Map.entry("minecraft:play_one_minute", "minecraft:play_time"),
            Map.entry("minecraft:drop_count", "minecraft:drop"),
            Map.entry("minecraft:armor_cleaned", "minecraft:clean_armor"),
            Map.entry("minecraft:banner_cleaned", "minecraft:clean_banner"),
            Map.entry("minecraft:cake_slices_eaten", "minecraft:eat_cake_slice"),
            Map.entry("minecraft:cauldron_filled", "minecraft:fill_cauldron"),
            Map.entry("minecraft:cauldron_used", "minecraft:use_cauldron"),
            Map.entry("minecraft:chest_opened", "minecraft:open_chest"),
            Map.entry("minecraft:dispenser_inspected", "minecraft:inspect_dispenser"),
            Map.entry("minecraft:dropper_inspected", "minecraft:inspect_dropper"),
            Map.entry("minecraft:hopper_inspected", "minecraft:inspect_hopper"),
            Map.entry("minecraft:enderchest_opened", "minecraft:open_enderchest"),
            Map.entry("minecraft:shulker_box_opened", "minecraft:open_shulker_box"),
            Map.entry("minecraft:flower_potted", "minecraft:pot_flower"),
            Map.entry("minecraft:item_enchanted", "minecraft:enchant_item"),
            Map.entry("minecraft:noteblock_played", "minecraft:play_noteblock"),
            Map.entry("minecraft:noteblock_tuned", "minecraft:tune_noteblock"),
            Map.entry("minecraft:record_played", "minecraft:play_record"),
            Map.entry("minecraft:trapped_chest_triggered", "minecraft:trigger_trapped_chest"),
            Map.entry("minecraft:beacon_interaction", "minecraft:interact_with_beacon"),
            Map.entry("minecraft:brewingstand_interaction", "minecraft:interact_with_brewingstand"),
            Map.entry("minecraft:crafting_table_interaction", "minecraft:interact_with_crafting_table"),
            Map.entry("minecraft:furnace_interaction", "minecraft:interact_with_furnace")
    );

    /**
     * Reads every untyped statistic of the player and renames its Bukkit key through GAME_IDS, so
     * the keys line up with the ids stored() reads from the file. For example
     * "minecraft:play_one_minute" becomes "minecraft:play_time", while a key with no entry passes
     * through unchanged. If no player is returned, the result is an empty map.
     */
    @Override
    public Map<String, Long> general(final PlayerId id) {
        final Map<String, Long> values = new HashMap<>();
        players.player(id).ifPresent(player -> {
            for (final var statistic : Statistic.values()) {
                if (statistic.getType() == Statistic.Type.UNTYPED) {
                    final var key = statistic.getKey().asString();
                    values.put(GAME_IDS.getOrDefault(key, key), (long) player.getStatistic(statistic));
                }
            }
        });

        return values;
    }

    /**
     * Returns one typed statistic for a kind word and a namespaced key string. It gives 0 for an
     * unknown kind, an unparsable key, no player, a key missing from the registry, or a statistic
     * that rejects the argument. Entity statistics look the key up in the entity type registry and
     * all others in the material registry, so typed(id, "killed", "minecraft:zombie") reads
     * KILL_ENTITY for the zombie type.
     */
    @Override
    public long typed(final PlayerId id, final String kind, final String key) {
        final var statistic = typedStatistic(kind);
        final var name = NamespacedKey.fromString(key);
        if (statistic.isEmpty() || name == null) {

            return 0L;
        }

        return players.player(id).map(player -> {
            try {
                if (statistic.get().getType() == Statistic.Type.ENTITY) {
                    final var type = Registry.ENTITY_TYPE.get(name);

                    return type == null ? 0L : (long) player.getStatistic(statistic.get(), type);
                }

                final var material = Registry.MATERIAL.get(name);

                return material == null ? 0L : (long) player.getStatistic(statistic.get(), material);
            } catch (final IllegalArgumentException e) {
                return 0L;
            }
        }).orElse(0L);
    }

    /**
     * An unknown kind word yields null, which ofNullable turns into an empty Optional so typed can
     * return 0 without a lookup.
     */
    private static Optional<Statistic> typedStatistic(final String kind) {
        return Optional.ofNullable(switch (kind) {
            case "mined" -> Statistic.MINE_BLOCK;
            case "crafted" -> Statistic.CRAFT_ITEM;
            case "used" -> Statistic.USE_ITEM;
            case "broken" -> Statistic.BREAK_ITEM;
            case "picked_up" -> Statistic.PICKUP;
            case "dropped" -> Statistic.DROP;
            case "killed" -> Statistic.KILL_ENTITY;
            case "killed_by" -> Statistic.ENTITY_KILLED_BY;
            default -> null;
        });
    }

    /**
     * Uses the same two-path file lookup and failure rules as stored, but reads each kind's
     * "minecraft:" section. Each entry key is prefixed with the kind and a colon: for kind
     * "mined", the entry "minecraft:stone": 12 becomes "mined:minecraft:stone" with value 12.
     */
    @Override
    public Optional<Map<String, Long>> storedTyped(final PlayerId id) {
        for (final var file : List.of(worldFolder.resolve("players/stats/" + id.uuid() + ".json"),
                worldFolder.resolve("stats/" + id.uuid() + ".json"))) {
            if (!Files.isRegularFile(file)) {

                continue;
            }

            try {
                final var stats = JsonParser.parseString(Files.readString(file))
                        .getAsJsonObject()
                        .getAsJsonObject("stats");
                final Map<String, Long> values = new HashMap<>();
                if (stats != null) {
                    for (final String kind : TYPED_KINDS) {
                        final var section = stats.getAsJsonObject("minecraft:" + kind);
                        // A missing section is skipped, so a file with none of the sections still
                        // gives a present, empty map.
                        if (section == null) {

                            continue;
                        }
                        for (final var entry : section.entrySet()) {
                            values.put(kind + ":" + entry.getKey(), entry.getValue().getAsLong());
                        }
                    }
                }

                return Optional.of(values);
            } catch (final IOException | RuntimeException e) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    // Totals over all non-legacy block materials, plus the diamond ores and ancient debris mined.
    @Override
    public Map<String, Long> counts(final PlayerId id) {
        final Map<String, Long> values = new HashMap<>();
        players.player(id).ifPresent(player -> {
            // Many per-material int values are summed, so the totals are kept as long.
            long placed = 0;
            long mined = 0;
            for (final var material : Material.values()) {
                // Legacy and non-block materials are left out of both totals. Blocks placed is the
                // USE_ITEM total over block materials that are also items.
                if (material.name().startsWith("LEGACY_") || !material.isBlock()) {

                    continue;
                }

                try {
                    mined += player.getStatistic(Statistic.MINE_BLOCK, material);
                    if (material.isItem()) {
                        placed += player.getStatistic(Statistic.USE_ITEM, material);
                    }
                } catch (final IllegalArgumentException ignored) {
                    // no statistic for this material
                }
            }

            // Both diamond ore variants are summed. The cast applies to the first operand, so the
            // addition is done in long.
            values.put("seasons:diamonds_mined", (long) player.getStatistic(Statistic.MINE_BLOCK, Material.DIAMOND_ORE)
                    + player.getStatistic(Statistic.MINE_BLOCK, Material.DEEPSLATE_DIAMOND_ORE));
            values.put("seasons:ancient_debris_mined",
                    (long) player.getStatistic(Statistic.MINE_BLOCK, Material.ANCIENT_DEBRIS));
            values.put("seasons:blocks_placed", placed);
            values.put("seasons:blocks_mined", mined);
        });

        return values;
    }
}
