/*
 * Runs EntryChecks.check for a player fixed at block 0 64 0 and reports the failure key of
 * whichever rule refuses them, or "ok". Blocks come from a map keyed by x, y and z, with air for
 * anything not in the map. The passing baseline is stone underfoot and a bed two blocks away. Each
 * case then adds or removes one block, bed, monster or hurt time against that baseline.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Movement;
import com.syletia.seasons.core.port.Position;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** The rules /hof checks before a visit: a bed near, no hazard, standing, no monsters, no recent damage. */
class EntryChecksTest {

    private static final String OW = HallLayout.OVERWORLD;
    private static final Instant NOW = Instant.parse("2026-06-01T12:00:00Z");
    private static final BlockInfo STONE = new BlockInfo("minecraft:stone", true, false, false);

    private static SeasonsConfig.Hof.Entry rules(boolean anyBed) {
        // Only the fourth argument changes between cases. When it is true, any bed will do. When
        // it is false, the player's own bed is what counts. The last two cases bracket the
        // five-second duration.
        return new SeasonsConfig.Hof.Entry(SeasonsConfig.Anywhere.NEVER, true, 3, anyBed, true, Duration.ofSeconds(5), true, true,
                Duration.ofMinutes(1), Duration.ofSeconds(2));
    }

    /** Why a player standing at 0 64 0 with these blocks around is refused, or "ok". */
    private static String check(boolean anyBed, Map<List<Integer>, BlockInfo> blocks, Optional<Position> ownBed,
                                List<Position> hostiles, Optional<Instant> hurt) {
        // Standing at 0.5 64 0.5 puts the player in the middle of block 0 64 0. The lookup turns
        // each position it is asked about into block coordinates before looking it up in the map.
        var s = new EntryChecks.Situation(Position.of(OW, 0.5, 64, 0.5), Movement.STILL,
                at -> blocks.getOrDefault(List.of(at.blockX(), at.blockY(), at.blockZ()), BlockInfo.AIR), ownBed, hostiles, hurt, NOW);
        return EntryChecks.check(rules(anyBed), s).map(EntryChecks.Failure::key).orElse("ok");
    }

    @Test
    void eachRuleRefusesInTurn() {
        var bed = new BlockInfo("minecraft:red_bed", false, false, true);
        var ground = Map.of(List.of(0, 63, 0), STONE, List.of(2, 64, 0), bed);
        assertEquals("ok", check(true, ground, Optional.empty(), List.of(), Optional.empty()));
        // Moving the bed from x 2 to x 4 takes it out of reach, so the check refuses with no-bed.
        assertEquals("no-bed", check(true, Map.of(List.of(0, 63, 0), STONE, List.of(4, 64, 0), bed), Optional.empty(), List.of(), Optional.empty()));
        // When any bed is not enough, the bed block at x 2 is ignored and the player's own bed at
        // x 9 is too far away.
        assertEquals("no-own-bed", check(false, ground, Optional.of(Position.of(OW, 9, 64, 0)), List.of(), Optional.empty()));
        // Lava at 0 65 0, the block above the player's feet, refuses the visit even though the
        // stone and bed are still in place.
        assertEquals("lava", check(true, Map.of(List.of(0, 63, 0), STONE, List.of(2, 64, 0), bed,
                List.of(0, 65, 0), new BlockInfo("minecraft:lava", false, true, false)), Optional.empty(), List.of(), Optional.empty()));
        // Without stone at 0 63 0 the player stands over air and counts as falling.
        assertEquals("falling", check(true, Map.of(List.of(2, 64, 0), bed), Optional.empty(), List.of(), Optional.empty()));
        assertEquals("monsters", check(true, ground, Optional.empty(), List.of(Position.of(OW, 4, 64, 4)), Optional.empty()));
        // Being hurt 4 seconds ago refuses the visit, but being hurt exactly 5 seconds ago passes.
        assertEquals("damage", check(true, ground, Optional.empty(), List.of(), Optional.of(NOW.minusSeconds(4))));
        assertEquals("ok", check(true, ground, Optional.empty(), List.of(), Optional.of(NOW.minusSeconds(5))));
    }
}
