/*
 * Loads each bundled hall template as NBT and checks three things: it has an integer DataVersion,
 * it has a block list, and at least one block's nbt has metadata equal to the template figure
 * marker. The template name is passed as the assertion message, so a failure says which template
 * broke.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.store.nbt.Nbt;
import java.io.IOException;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TemplateLibraryTest {

  @Test
  void everyBundledTemplateIsAStructureWithAFigureMarker() throws IOException {
    for (String name : TemplateLibrary.BUNDLED) {
      var root = Nbt.read(TemplateLibrary.bundled(name).orElseThrow());
      assertTrue(root.get("DataVersion") instanceof Integer, name);
      assertTrue(((Nbt.NbtList) root.get("blocks")).compounds().stream()
          .anyMatch(block -> block.get("nbt") instanceof Map<?, ?> nbt
              && (Template.PREFIX + "figure").equals(nbt.get("metadata"))), name);
    }
  }
}
