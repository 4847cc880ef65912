/*
 * Turns an archived season record into an ordered map of named long figures, counting any
 * statistic missing from the archive as zero. An imported archive yields an empty map.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.hall.SeasonCard;
import com.syletia.seasons.core.player.FurthestBlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Figures {
  /**
   * Figures where a lower value is the better one.
   */
  public static final Set<String> FEWER_IS_BETTER = Set.of("deaths");

  private Figures() {}

  /**
   * The LinkedHashMap keeps the insertion order below. play-time divides a tick count by 20 to get
   * seconds, and travelled sums the SeasonCard.TRAVEL statistics and divides by 100, turning
   * centimetres into blocks.
   */
  public static Map<String, Long> of(ArchiveRecord archive) {
    if (archive.imported().isPresent()) return Map.of();
    Map<String, Long> stats = archive.statistics();
    Map<String, Long> out = new LinkedHashMap<>();
    out.put("play-time", stat(stats, "minecraft:play_time") / 20);
    out.put("deaths", stat(stats, "minecraft:deaths"));
    out.put("mob-kills", stat(stats, "minecraft:mob_kills"));
    out.put("player-kills", stat(stats, "minecraft:player_kills"));
    out.put("travelled", SeasonCard.TRAVEL.stream().mapToLong(id -> stat(stats, id)).sum() / 100);
    out.put("diamonds", stat(stats, "seasons:diamonds_mined"));
    out.put("debris", stat(stats, "seasons:ancient_debris_mined"));
    out.put("placed", stat(stats, "seasons:blocks_placed"));
    out.put("mined", stat(stats, "seasons:blocks_mined"));
    out.put("advancements", (long) archive.advancements().completed());
    // Distance from spawn is preferred, with distance from origin as the fallback and 0 when the
    // archive has neither.
    out.put("furthest", archive.furthest().flatMap(f -> f.fromSpawn().or(f::fromOrigin))
        .map(FurthestBlock.Best::distance).orElse(0L));
    out.put("jumps", stat(stats, "minecraft:jump"));
    out.put("fish", stat(stats, "minecraft:fish_caught"));
    out.put("trades", stat(stats, "minecraft:traded_with_villager"));
    out.put("bred", stat(stats, "minecraft:animals_bred"));
    out.put("damage-dealt", stat(stats, "minecraft:damage_dealt") / 20);
    return out;
  }

  private static long stat(Map<String, Long> stats, String id) {
    return stats.getOrDefault(id, 0L);
  }
}
