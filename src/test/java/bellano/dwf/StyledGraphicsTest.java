/*
 * Tests StyledGraphics by drawing in black on a white 100x100 image and reading the pixels back.
 * Each test starts with a full clip, 14 pt Dialog and a dash of 3 on and 2 off, so on a horizontal
 * line from x 0 a pixel is painted where x % 5 < 3. paintedBounds gives the box around the painted
 * pixels. paintedPixels clears the image to white first, so the same drawing can be compared at
 * different pen widths.
 */
package bellano.dwf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class StyledGraphicsTest {

  private static final int BLACK = Color.black.getRGB();

  private BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
  private Graphics2D target = image.createGraphics();
  private StyledGraphics graphics = new StyledGraphics(target);

  StyledGraphicsTest() {
    target.setColor(Color.white);
    target.fillRect(0, 0, 100, 100);
    graphics.setClip(0, 0, 100, 100);
    graphics.setColor(Color.black);
    graphics.setFont(new Font("Dialog", Font.PLAIN, 14));
    graphics.setDashStyle(new LinePattern(new int[] { 3, 2 }));
  }

  private boolean black(int x, int y) {
    return image.getRGB(x, y) == BLACK;
  }

  // the painted pixels, as the smallest box holding them
  private Rectangle paintedBounds() {
    Rectangle bounds = null;
    for (int x = 0; x < 100; x++)
      for (int y = 0; y < 100; y++)
        if (black(x, y))
          bounds = bounds == null ? new Rectangle(x, y, 1, 1) : bounds.union(new Rectangle(x, y, 1, 1));
    return bounds;
  }

  @Test
  void dashesALineByItsPattern() {
    graphics.drawLine(0, 5, 20, 5);
    for (int x = 0; x < 20; x++)
      assertEquals(x % 5 < 3, black(x, 5), "x " + x);
    assertTrue(black(20, 5));

    graphics.setDashStyle(LinePattern.SOLID);
    graphics.drawLine(0, 9, 20, 9);
    for (int x = 0; x <= 20; x++)
      assertTrue(black(x, 9));

    // with no clip at all the whole line is dashed
    graphics.setClip(null);
    graphics.setDashStyle(new LinePattern(new int[] { 3, 2 }));
    graphics.drawLine(0, 13, 20, 13);
    for (int x = 0; x < 20; x++)
      assertEquals(x % 5 < 3, black(x, 13), "x " + x);
  }

  @Test
  void carriesTheDashPhaseAcrossPolylineVertices() {
    // If the phase restarted at the corner, (14, 8) would fall in a gap, and the test asserts that
    // it is painted.
    graphics.drawPolyline(new int[] { 10, 14, 14 }, new int[] { 5, 5, 15 }, 3);
    // the second segment goes on at phase 4, one step before a new dash
    assertTrue(black(14, 6) && black(14, 8));
    assertFalse(black(14, 9) || black(14, 10));
  }

  @Test
  void closesAPolygonOnItsLastPoint() {
    // A count of 4 leaves out the fifth point (99, 99).
    graphics.drawPolygon(new int[] { 0, 20, 20, 0, 99 }, new int[] { 0, 0, 10, 10, 99 }, 4);
    assertTrue(black(0, 5) && black(0, 7));
    assertFalse(black(0, 8) || black(99, 99));
  }

  @Test
  void startsTheDashesWhereTheClipCutsTheLine() {
    // The dashes restart at x 2, so x 2..4 are painted and 5..6 are gap, where carrying on from x
    // 0 would leave 3..4 blank.
    graphics.setClip(2, 0, 50, 50);
    graphics.drawLine(0, 5, 20, 5);
    assertFalse(black(0, 5) || black(1, 5));
    assertTrue(black(2, 5) && black(4, 5));
    assertFalse(black(5, 5) || black(6, 5));
  }

  private int paintedPixels(int penWidth, Consumer<StyledGraphics> drawing) {
    target.setColor(Color.white);
    target.fillRect(0, 0, 100, 100);
    graphics.setColor(Color.black);
    graphics.setPenWidth(penWidth);
    drawing.accept(graphics);
    int count = 0;
    for (int x = 0; x < 100; x++)
      for (int y = 0; y < 100; y++)
        if (black(x, y))
          count++;
    return count;
  }

  @Test
  void drawsWithAThickPen() {
    List<Consumer<StyledGraphics>> drawings = List.of(
        g -> g.drawLine(10, 50, 90, 50),
        g -> g.drawOval(20, 20, 60, 60),
        g -> g.drawArc(20, 20, 60, 60, 0, 180),
        g -> g.drawRoundRect(20, 20, 60, 60, 10, 10));
    for (int i = 0; i < drawings.size(); i++)
      assertTrue(paintedPixels(5, drawings.get(i)) >= 4 * paintedPixels(1, drawings.get(i)), "drawing " + i);
  }

  @Test
  void drawsACubicCurveThroughItsEndPoints() {
    // Fewer than four points draw nothing.
    graphics.drawCubicCurve(new int[] { 10, 10, 40 }, new int[] { 10, 40, 40 }, 10);
    assertNull(paintedBounds());

    // Seven points make two segments that share the fourth point (40, 10) and end at (90, 90).
    graphics.drawCubicCurve(new int[] { 10, 10, 40, 40, 40, 90, 90 }, new int[] { 10, 40, 40, 10, 60, 60, 90 }, 20);
    Rectangle bounds = paintedBounds();
    assertTrue(black(10, 10));
    assertTrue(Math.abs(bounds.x + bounds.width - 90) <= 1 && Math.abs(bounds.y + bounds.height - 90) <= 1);
    // the segments meet at the fourth point
    assertTrue(black(40, 10) || black(39, 10) || black(40, 11) || black(39, 11));
  }

  @Test
  void drawsRotatedTextFromItsBaselineInsideItsBounds() {
    // Component.createImage returns null on a canvas that is not displayable, so it is overridden
    // to give a real image.
    Canvas component = new Canvas() {
      public Image createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      }
    };
    FontMetrics metrics = graphics.getFontMetrics(graphics.getFont());
    int ascent = metrics.getAscent();
    int descent = metrics.getDescent();
    int width = metrics.stringWidth("HH");
    int[][] angles = { { 0, 10, 50 }, { 90, 50, 90 } };
    // At 0 degrees the text runs right from its baseline start, with the ascent above. At 90
    // degrees it runs up from (50, 90), with the ascent to the left.
    Rectangle[] boxes = {
        new Rectangle(10, 50 - ascent, width, ascent + descent),
        new Rectangle(50 - ascent, 90 - width, ascent + descent, width) };
    for (int i = 0; i < angles.length; i++) {
      int angle = angles[i][0];
      int x = angles[i][1];
      int y = angles[i][2];
      paintedPixels(1, g -> g.drawRotatedString("HH", x, y, angle, component));
      Rectangle text = paintedBounds();
      assertTrue(boxes[i].contains(text), "angle " + angle + ": " + text);
      // the H stems stand on the baseline
      assertTrue(angle == 0 ? black(text.x, y - 1) : black(x - 1, text.y + text.height - 1), "angle " + angle);

      BufferedImage textImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
      // The text pixels are saved before the fill, so that each of them can be checked as covered
      // by it.
      textImage.setData(image.getData());
      paintedPixels(1, g -> g.fillRotatedTextBounds("HH", x, y, angle));
      for (int px = 0; px < 100; px++)
        for (int py = 0; py < 100; py++)
          if (textImage.getRGB(px, py) == BLACK)
            assertTrue(black(px, py), "angle " + angle + " at " + px + ", " + py);
    }
  }
}
