/*
 * Checks Rect's in-place clipping and growth and its edge rules. Right and bottom edges lie
 * outside, so rectangles that only touch do not intersect, and intersect() zeroes the receiver.
 * union() with an empty rectangle at (10, 0) still extends the bounds to that corner, giving x 2,
 * y 0, width 10 - 2 = 8 and height 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RectTest {
  @Test
  public void intersectClipsInPlaceAndClearsWhenEdgesOnlyTouch() {
    Rect r = new Rect(0, 0, 10, 10);
    assertTrue(r.intersect(new Rect(5, 5, 10, 10)));
    assertEquals(5, r.x);
    assertEquals(5, r.y);
    assertEquals(5, r.width);
    assertEquals(5, r.height);

    Rect touching = new Rect(0, 0, 10, 10);
    assertFalse(touching.intersects(new Rect(10, 0, 5, 5)));
    assertFalse(touching.intersect(new Rect(10, 0, 5, 5)));
    assertEquals(0, touching.x + touching.y + touching.width + touching.height);
  }

  @Test
  public void unionCoversBothAndPullsInTheCornerOfAnEmptyRect() {
    Rect r = new Rect(2, 2, 3, 3);
    r.union(new Rect(10, 0, 0, 0));
    assertEquals(2, r.x);
    assertEquals(0, r.y);
    assertEquals(8, r.width);
    assertEquals(5, r.height);
  }

  @Test
  public void containmentExcludesTheRightAndBottomEdges() {
    Rect r = new Rect(0, 0, 10, 10);
    assertTrue(r.contains(9, 9));
    assertFalse(r.contains(10, 5));
    assertFalse(r.contains(5, 10));
    assertTrue(r.containsRect(new Rect(5, 5, 5, 5)));
    assertFalse(r.containsRect(new Rect(5, 5, 6, 5)));
  }
}
