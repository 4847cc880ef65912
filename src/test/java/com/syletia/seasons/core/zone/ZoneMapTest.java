/*
 * Checks how ZoneMap picks a zone where zones overlap: the strongest mode wins, while OFF zones
 * and positions the exempt predicate accepts count as no zone.
 */
package com.syletia.seasons.core.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.port.Position;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class ZoneMapTest {

  private static final String OVERWORLD = "minecraft:overworld";

  private static ZoneMap.Live live(String id, int max, ZoneMode now) {
    return new ZoneMap.Live(Zone.drawn(id, OVERWORLD, ZoneShape.Box.between(0, 0, 0, max, 100, max)), now, true);
  }

  @Test
  void strongestZoneWinsAndOffOrExemptPlacesAreInNone() {
    // Three nested boxes from the origin reach 30, 20 and 10 in x and z, with every block at x = 5
    // exempt.
    ZoneMap map = new ZoneMap(
        List.of(live("off", 30, ZoneMode.OFF), live("town", 20, ZoneMode.ANNOUNCE), live("keep", 10, ZoneMode.BLOCK)),
        at -> at.blockX() == 5);
    Position keep = Position.of(OVERWORLD, 8, 50, 8);
    Position town = Position.of(OVERWORLD, 15, 50, 15);
    // At 8, 8 all three boxes hold the point, and BLOCK beats ANNOUNCE and OFF.
    assertEquals("keep", map.at(keep).orElseThrow().zone().id());
    assertEquals("keep", map.blocking(keep).orElseThrow().zone().id());
    assertEquals("town", map.at(town).orElseThrow().zone().id());
    assertTrue(map.blocking(town).isEmpty());
    // At 25 only the OFF box holds the point, which counts as no zone.
    assertTrue(map.at(Position.of(OVERWORLD, 25, 50, 25)).isEmpty());
    // x = 5 lies inside keep but is exempt.
    assertTrue(map.at(Position.of(OVERWORLD, 5, 50, 5)).isEmpty());
    // find still returns the OFF zone by its id.
    assertEquals(Optional.of(ZoneMode.OFF), map.find("off").map(ZoneMap.Live::now));
  }
}
