/*
 * Checks containment, reach and area for each ZoneShape kind, and the argument checks their
 * constructors make. contains takes block x, y, z, and reaches takes two x, z corners of an area.
 * area is given in x, z blocks and is empty for unbounded shapes.
 */
package com.syletia.seasons.core.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.OptionalInt;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;

class ZoneShapeTest {

  private static final OptionalInt NONE = OptionalInt.empty();

  private final ZoneShape.Cylinder cylinder = new ZoneShape.Cylinder(0, 0, 10, OptionalInt.of(0), OptionalInt.of(100));
  /**
   * The corners are given high first, yet the box still holds 9, 80, 0 and reports area 100, so
   * between orders them.
   */
  private final ZoneShape.Box box = ZoneShape.Box.between(9, 80, 9, 0, 0, 0);
  private final ZoneShape.Polygon triangle = new ZoneShape.Polygon(
      List.of(new ZoneShape.Corner(0.5, 0.5), new ZoneShape.Corner(10.5, 0.5), new ZoneShape.Corner(0.5, 10.5)),
      NONE, NONE);

  @Test
  void cylinderTestsBlockCentresWithinItsHeights() {
    // Block centres are tested. Block 6, -7 sits at 6.5, -6.5, about 9.19 from the axis and inside
    // radius 10. Block 7, 7 sits at 7.5, 7.5, about 10.61 and outside, although 7² + 7² = 98 alone
    // would fit.
    assertTrue(cylinder.contains(6, 0, -7));
    assertFalse(cylinder.contains(7, 0, 7));
    assertFalse(cylinder.contains(0, 101, 0));
    assertTrue(cylinder.reaches(9, -3, 20, 3));
    assertFalse(cylinder.reaches(8, 8, 20, 20));
    // π × 10² ≈ 314.16, reported as 314.
    assertEquals(OptionalLong.of(314), cylinder.area());
  }

  @Test
  void boxIsInclusiveAndOutsideShapesAreItsComplement() {
    assertTrue(box.contains(9, 80, 0));
    assertFalse(box.contains(10, 80, 0));
    assertTrue(box.reaches(9, 9, 12, 12));
    // Inclusive corners 0 to 9 give 10 × 10 = 100.
    assertEquals(OptionalLong.of(100), box.area());

    var outsideBox = ZoneShape.OutsideBox.between(9, 9, 0, 0);
    // OutsideBox ignores height; 9, 9 is a corner of the box and so not outside it.
    assertFalse(outsideBox.contains(9, -64, 9));
    assertTrue(outsideBox.contains(-1, 300, 5));
    // The area 0 to 9 lies wholly in the box; widening x to 10 takes in a column outside.
    assertFalse(outsideBox.reaches(0, 0, 9, 9));
    assertTrue(outsideBox.reaches(0, 0, 10, 9));

    var outsideCircle = new ZoneShape.OutsideCircle(0, 0, 10);
    assertFalse(outsideCircle.contains(6, 0, -7));
    assertTrue(outsideCircle.contains(7, 0, 7));
    assertFalse(outsideCircle.reaches(-3, -3, 3, 3));
    assertTrue(outsideCircle.reaches(-3, -3, 7, 7));
    assertEquals(OptionalLong.empty(), outsideCircle.area());
  }

  @Test
  void heightsStartAtTheirY() {
    // Both height limits include their own y.
    assertTrue(new ZoneShape.YAbove(64).contains(1_000, 64, 0));
    assertFalse(new ZoneShape.YAbove(64).contains(0, 63, 0));
    assertTrue(new ZoneShape.YBelow(-10).contains(0, -10, 0));
    assertFalse(new ZoneShape.YBelow(-10).contains(0, -9, 0));
    assertTrue(new ZoneShape.YBelow(0).reaches(5, 5, 5, 5));
    assertEquals(OptionalLong.empty(), new ZoneShape.YAbove(0).area());
  }

  @Test
  void polygonHoldsItsEdgesAndInterior() {
    assertTrue(triangle.contains(0, 0, 10));
    // Block 5, 5 sits at 5.5, 5.5, on the edge x + z = 11, and counts as inside; block 6, 5 gives
    // 12 and is outside.
    assertTrue(triangle.contains(5, 0, 5));
    assertTrue(triangle.contains(3, 0, 2));
    assertFalse(triangle.contains(6, 0, 5));
    assertFalse(triangle.contains(-1, 0, 3));
    assertTrue(triangle.reaches(4, 4, 30, 30));
    assertFalse(triangle.reaches(6, 6, 30, 30));
    // Legs of 10 between the corner centres give ½ × 10 × 10 = 50.
    assertEquals(OptionalLong.of(50), triangle.area());
  }

  @Test
  void unionAndDifferenceCombineTheirParts() {
    var union = new ZoneShape.Union(List.of(box, new ZoneShape.YAbove(200)));
    assertTrue(union.contains(-500, 250, 0));
    assertTrue(union.contains(0, 0, 0));
    assertFalse(union.contains(-500, 100, 0));
    assertEquals(OptionalLong.empty(), union.area());
    // The union's area is the sum of its parts, 100 + 314 = 414, even where box and cylinder share
    // blocks.
    assertEquals(OptionalLong.of(414), new ZoneShape.Union(List.of(box, cylinder)).area());

    var difference = new ZoneShape.Difference(List.of(cylinder), List.of(box));
    assertTrue(difference.contains(-1, 5, -1));
    // Block 1, 1 is in both cylinder and box, so the box takes it away.
    assertFalse(difference.contains(1, 5, 1));
    assertTrue(difference.reaches(-20, -20, -5, -5));
  }

  @Test
  void refusesShapesThatCannotHoldTogether() {
    List<ZoneShape.Corner> two = List.of(new ZoneShape.Corner(0, 0), new ZoneShape.Corner(1, 1));
    // Refused cases: a zero radius, a minimum height above the maximum, a negative radius, two
    // corners, sixty-five corners, an empty union, and a difference with nothing taken away.
    for (Runnable bad : List.<Runnable>of(
        () -> new ZoneShape.Cylinder(0, 0, 0, NONE, NONE),
        () -> new ZoneShape.Cylinder(0, 0, 5, OptionalInt.of(10), OptionalInt.of(9)),
        () -> new ZoneShape.OutsideCircle(0, 0, -1),
        () -> new ZoneShape.Polygon(two, NONE, NONE),
        () -> new ZoneShape.Polygon(java.util.Collections.nCopies(65, new ZoneShape.Corner(0, 0)), NONE, NONE),
        () -> new ZoneShape.Union(List.of()),
        () -> new ZoneShape.Difference(List.of(box), List.of()))) {
      assertThrows(IllegalArgumentException.class, bad::run);
    }
  }
}
