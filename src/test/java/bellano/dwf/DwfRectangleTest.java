/*
 * Tests DwfRectangle, built as (minX, minY, maxX, maxY), whose contains counts the edges and whose
 * intersects does not. The tests cover growing the box, combining boxes, inflating at the int
 * limits, moving, and building from corners.
 */
package bellano.dwf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class DwfRectangleTest {

  @Test
  void growsToIncludeCoordsFromTheOrigin() {
    DwfRectangle box = new DwfRectangle();
    // The empty box starts at the origin, so x grows to 0..5 and y to -3..8.
    box.includeCoords(5, -3);
    box.includeCoords(2, 8);
    assertEquals(new DwfRectangle(0, -3, 5, 8), box);
  }

  @Test
  void containsIncludesEdgesAndIntersectsExcludesThem() {
    DwfRectangle box = new DwfRectangle(0, 0, 10, 10);
    assertTrue(box.contains(10, 0) && box.contains(0, 10));
    assertFalse(box.contains(11, 5) || box.contains(5, -1));
    assertTrue(box.intersects(new DwfRectangle(9, 9, 20, 20)));
    // The two boxes share only the line x 10, which does not count as intersecting.
    assertFalse(box.intersects(new DwfRectangle(10, 0, 20, 10)));
  }

  @Test
  void combinesBoxes() {
    DwfRectangle box = new DwfRectangle(0, 0, 10, 10);
    DwfRectangle other = new DwfRectangle(5, -5, 15, 5);
    assertEquals(new DwfRectangle(5, 0, 10, 5), box.intersection(other));
    assertEquals(new DwfRectangle(0, -5, 15, 10), box.union(other));
    assertTrue(box.intersection(new DwfRectangle(20, 20, 30, 30)).isEmpty());
  }

  @Test
  void inflatesSaturatingAtTheIntLimits() {
    // Growing by 5 would overflow, so x clamps to the int limits; then shrinking by 6 takes y from
    // -2..12 to 4..6.
    DwfRectangle box = new DwfRectangle(Integer.MIN_VALUE + 1, 0, Integer.MAX_VALUE - 1, 10);
    box.inflate(5, 2);
    assertEquals(new DwfRectangle(Integer.MIN_VALUE, -2, Integer.MAX_VALUE, 12), box);
    box.inflate(0, -6);
    assertEquals(new DwfRectangle(Integer.MIN_VALUE, 4, Integer.MAX_VALUE, 6), box);
  }

  @Test
  void movesAndBuildsFromCorners() {
    DwfRectangle box = new DwfRectangle(1, 2, 4, 8);
    // moveTo keeps the 3 by 6 size.
    box.moveTo(-1, 10);
    assertEquals(new DwfRectangle(-1, 10, 2, 16), box);
    // The corners may come in any order.
    assertEquals(new DwfRectangle(1, 2, 7, 9), DwfRectangle.fromCorners(new Point(7, 2), new Point(1, 9)));
  }
}
