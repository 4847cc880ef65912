/*
 * Checks that durations parse from unit-suffixed parts and format back, and that malformed text is
 * refused with IllegalArgumentException.
 */
package com.syletia.seasons.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class DurationsTest {

  @Test
  void partsAddUpAndFormatBack() {
    assertEquals(Duration.ofMinutes(90), Durations.parse("1h30m"));
    // 93,600 seconds is 26 hours, which formats as one day and two hours.
    assertEquals("1d2h", Durations.format(Duration.ofSeconds(93_600)));
    assertEquals(Duration.ZERO, Durations.parse("0"));
  }

  @Test
  void refusesFractionsNegativesAndTrailingText() {
    for (String bad : new String[] {"1.5h", "-1d", "10m later", "", "h"}) {
      assertThrows(IllegalArgumentException.class, () -> Durations.parse(bad), bad);
    }
  }
}
