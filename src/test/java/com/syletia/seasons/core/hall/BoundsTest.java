/*
 * Checks the block box used by the hall: whether points and boxes are inside it, how a shared face
 * differs from an overlap, and how it grows and counts its blocks. It also checks that a point's
 * area survives a round trip through GalleryFiles on a YAML node. A box is built from two corners
 * given in any order. Every test measures against the same 5x7x5 box in the overworld.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class BoundsTest {

  private static final String OVERWORLD = "minecraft:overworld";
  /**
   * The corners are given max first. The grown test shows that min ends up at 0 64 -5 and max at 4
   * 70 -1, so the box spans 5 blocks on x, 7 on y and 5 on z.
   */
  private final Bounds box = Bounds.between(OVERWORLD, 4, 70, -1, 0, 64, -5);

  @Test
  void containsBlocksInclusivelyInItsOwnDimension() {
    // A point counts by the block it lies in. The point 4.9 70.5 -0.1 sits in block 4 70 -1, the
    // max corner, while a point at -0.1 on x falls just outside the min side.
    assertTrue(box.contains(Position.of(OVERWORLD, 4.9, 70.5, -0.1)));
    assertTrue(box.contains(Position.of(OVERWORLD, 0, 64, -5)));
    assertFalse(box.contains(Position.of(OVERWORLD, -0.1, 64, -5)));
    assertFalse(box.contains(Position.of("minecraft:the_nether", 2, 66, -3)));
    // A box is inside when both of its corners are. Reaching x 5 goes one block past the edge.
    assertTrue(box.contains(Bounds.between(OVERWORLD, 0, 64, -5, 4, 64, -5)));
    assertFalse(box.contains(Bounds.between(OVERWORLD, 0, 64, -5, 5, 64, -5)));
  }

  @Test
  void overlapsAndTouchesOnlyThroughAFace() {
    // beside starts at x 5, right after the box ends at 4, and shares its y and z, so the two
    // share a face. corner also starts at x 5 but at y 71, above the box's top of 70, so it meets
    // the box only along an edge.
    Bounds beside = Bounds.between(OVERWORLD, 5, 64, -5, 9, 70, -1);
    Bounds corner = Bounds.between(OVERWORLD, 5, 71, -5, 9, 75, -1);
    assertTrue(box.overlaps(Bounds.between(OVERWORLD, 4, 70, -1, 9, 99, 9)));
    assertFalse(box.overlaps(beside));
    assertTrue(box.touches(beside));
    assertFalse(box.touches(corner));
    // A box starting at x 6 leaves a one-block gap, and a gap does not count as touching.
    assertFalse(box.touches(Bounds.between(OVERWORLD, 6, 64, -5, 9, 70, -1)));
    assertFalse(box.overlaps(Bounds.between("minecraft:the_end", 0, 64, -5, 4, 70, -1)));
  }

  @Test
  void growsAndMeasuresInBlocks() {
    Bounds grown = box.grown(1);
    assertEquals(Position.of(OVERWORLD, -1, 63, -6), grown.min());
    assertEquals(Position.of(OVERWORLD, 5, 71, 0), grown.max());
    assertEquals("5x7x5", box.size());
    // 175 is 5 x 7 x 5, and blocks() lists one entry for each block.
    assertEquals(175, box.volume());
    assertEquals(175, box.blocks().size());
    assertTrue(box.blocks().stream().allMatch(box::contains));
  }

  @Test
  void anAreaWrittenBesideItsPointReadsBackTheSameBounds() throws Exception {
    // The point sits at min on x and z but at max on y, so "to" mixes corners.
    Bounds area = Bounds.between(OVERWORLD, 0, 64, 0, 10, 66, 5);
    Position point = Position.of(OVERWORLD, 0, 66, 0);
    // An in-memory node is enough, so no file is written or read.
    var node = YamlConfigurationLoader.builder().build().createNode();
    GalleryFiles.setPoint(node, point, Optional.of(area));
    assertEquals(Optional.of(area), GalleryFiles.area(node, Optional.of(point), OVERWORLD, "entry"));
  }
}
