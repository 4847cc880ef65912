/*
 * Writes the bundled default config and expects it to load with no problems or warnings. It then
 * rewrites the file with each named preset applied and checks that the load gives no warnings and
 * that every preset setting reads back with the same value.
 */
package com.syletia.seasons.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.setup.Presets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledConfigTest {

  @Test
  void bundledConfigLoadsCleanAndTakesEveryPreset(@TempDir Path dir) throws IOException {
    var loader = new ConfigLoader(dir, dir.resolve("world"), Map.of());
    loader.writeDefaults();
    var result = loader.load();
    assertEquals(List.of(), result.problems());
    assertEquals(List.of(), result.warnings());

    String bundled = Files.readString(loader.configFile());
    for (String preset : Presets.NAMES) {
      // Each preset starts from the untouched bundled text, so presets are tested one at a time
      // rather than stacked.
      Files.writeString(loader.configFile(), Presets.apply(bundled, Presets.settings(preset)));
      var applied = loader.load();
      assertEquals(List.of(), applied.warnings(), preset);
      var settings = applied.snapshot().orElseThrow().settings();
      Presets.settings(preset).forEach((path, value) -> assertEquals(value, settings.get(path), preset + " " + path));
    }
  }
}
