/*
 * Integer axis-aligned bounding box with public corner fields. Growth, translation and inflation
 * methods change it in place, while intersection and union return new instances. contains treats
 * all four edges as inside, but intersects and isEmpty treat the max edges as open. Width and
 * height are computed in long and never go negative, and inflate clamps its results to the int
 * range through setClamped.
 */
package bellano.dwf;

import java.awt.Point;

public class DwfRectangle {
  
  public int minX;
  public int minY;
  public int maxX;
  public int maxY;
  
  public DwfRectangle() {
  }
  
  public DwfRectangle(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }
  
  /**
   * The points are stored as given, with no reordering: (5,5) and (1,1) give minX 5 and maxX 1,
   * which isEmpty reports as empty. fromCorners sorts the corners instead.
   */
  public DwfRectangle(Point point1, Point point2) {
    this.minX = point1.x;
    this.minY = point1.y;
    this.maxX = point2.x;
    this.maxY = point2.y;
  }
  
  public DwfRectangle(DwfRectangle dwfRectangle) {
    this.minX = dwfRectangle.minX;
    this.minY = dwfRectangle.minY;
    this.maxX = dwfRectangle.maxX;
    this.maxY = dwfRectangle.maxY;
  }
  
  public void includePoint(Point point) {
    includeCoords(point.x, point.y);
  }
  
  /**
   * Only widens the bounds. After the no-argument constructor all fields are zero, so the origin
   * stays included whatever points are added.
   */
  public void includeCoords(int x, int y) {
    this.minX = Math.min(this.minX, x);
    this.minY = Math.min(this.minY, y);
    this.maxX = Math.max(this.maxX, x);
    this.maxY = Math.max(this.maxY, y);
  }
  
  public void expandToInclude(DwfRectangle other) {
    this.minX = Math.min(this.minX, other.minX);
    this.minY = Math.min(this.minY, other.minY);
    this.maxX = Math.max(this.maxX, other.maxX);
    this.maxY = Math.max(this.maxY, other.maxY);
  }

  public boolean containsPoint(Point point) {
    return contains(point.x, point.y);
  }

  /**
   * Inclusive on every edge, so (maxX, maxY) counts as inside, unlike the strict tests in
   * intersects.
   */
  public boolean contains(int x, int y) {
    return minX <= x &&
           minY <= y &&
           x <= maxX &&
           y <= maxY;
  }
  
  public boolean equals(Object other) {
    if (other instanceof DwfRectangle) {
      DwfRectangle dwfRectangle = (DwfRectangle) other;
      return this.minX == dwfRectangle.minX &&
             this.minY == dwfRectangle.minY &&
             this.maxX == dwfRectangle.maxX &&
             this.maxY == dwfRectangle.maxY;
    }
    return false;
  }
  
  /**
   * Subtracting in long avoids int wrap: minX Integer.MIN_VALUE with maxX Integer.MAX_VALUE gives
   * 4294967295 instead of -1. Inverted bounds report 0.
   */
  public long getWidth() {
    return Math.max((long) this.maxX - (long) this.minX, 0);
  }
  
  public long getHeight() {
    return Math.max((long) this.maxY - (long) this.minY, 0);
  }

  /**
   * Positive amounts grow every side and negative ones shrink them. Sums are formed in long and
   * clamped, so minX Integer.MIN_VALUE inflated by 1 stays at Integer.MIN_VALUE.
   */
  public void inflate(int x, int y) {
    setClamped((long) this.minX - x, (long) this.minY - y, (long) this.maxX + x, (long) this.maxY + y);
  }
  
  /**
   * With no overlap the result is inverted rather than null. For example, X ranges [0,10] and
   * [20,30] give minX 20 and maxX 10, so callers test isEmpty.
   */
  public DwfRectangle intersection(DwfRectangle other) {
    return new DwfRectangle(
        Math.max(this.minX, other.minX),
        Math.max(this.minY, other.minY),
        Math.min(this.maxX, other.maxX),
        Math.min(this.maxY, other.maxY)
    );
  }
  
  /**
   * Strict comparisons: rectangles that only share an edge, maxX 10 against minX 10, do not
   * intersect.
   */
  public boolean intersects(DwfRectangle other) {
    return this.minX < other.maxX && this.minY < other.maxY && this.maxX > other.minX && this.maxY > other.minY;
  }
  
  /**
   * A zero-width or zero-height box is empty here, though contains still accepts points on it.
   */
  public boolean isEmpty() {
    return this.minX >= this.maxX || this.minY >= this.maxY;
  }
  
  public void translate(int x, int y) {
    this.minX += x;
    this.minY += y;
    this.maxX += x;
    this.maxY += y;
  }
  
  /**
   * Keeps width and height by moving max by the same shift as min. max must be updated before min
   * is overwritten. For example, (2,2)-(5,6).moveTo(10,0) gives (10,0)-(13,4).
   */
  public void moveTo(int x, int y) {
    this.maxX += x - this.minX;
    this.maxY += y - this.minY;
    this.minX = x;
    this.minY = y;
  }
  
  public String toString() {
    return new StringBuffer("DWFRectangle : [x1 = ")
        .append(this.minX)
        .append(" y1 = ")
        .append(this.minY)
        .append(" x2 = ")
        .append(this.maxX)
        .append(" y2 = ")
        .append(this.maxY)
        .append("]")
        .toString();
  }
  
  public DwfRectangle union(DwfRectangle other) {
    return new DwfRectangle(
        Math.min(this.minX, other.minX),
        Math.min(this.minY, other.minY),
        Math.max(this.maxX, other.maxX),
        Math.max(this.maxY, other.maxY)
    );
  }
  
  // Sets the bounds, clamping each value to the int range.
  protected void setClamped(long leftX, long topY, long rightX, long bottomY) {
    // Negative values are floored at Integer.MIN_VALUE and the rest capped at Integer.MAX_VALUE,
    // so each cast to int keeps the clamped value.
    this.minX = (int) (leftX < 0L ? Math.max(leftX, Integer.MIN_VALUE) : Math.min(leftX, Integer.MAX_VALUE));
    this.minY = (int) (topY < 0L ? Math.max(topY, Integer.MIN_VALUE) : Math.min(topY, Integer.MAX_VALUE));
    this.maxX = (int) (rightX < 0L ? Math.max(rightX, Integer.MIN_VALUE) : Math.min(rightX, Integer.MAX_VALUE));
    this.maxY = (int) (bottomY < 0L ? Math.max(bottomY, Integer.MIN_VALUE) : Math.min(bottomY, Integer.MAX_VALUE));
  }
  
  /**
   * Sorts each axis, so any two opposite corners, in any order, give min <= max.
   */
  public static final DwfRectangle fromCorners(Point topLeft, Point bottomRight) {
    return new DwfRectangle(
        Math.min(topLeft.x, bottomRight.x),
        Math.min(topLeft.y, bottomRight.y),
        Math.max(topLeft.x, bottomRight.x),
        Math.max(topLeft.y, bottomRight.y)
    );
  }

}
