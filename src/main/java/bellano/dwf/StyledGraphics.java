/*
 * Wraps a Graphics and forwards most calls to it unchanged, adding pen width, dash patterns, cubic
 * curves and rotated text on top. A penWidth other than 1 routes drawLine, drawArc, drawOval and
 * drawRoundRect to thick variants, which fill a polygon or stack nested outlines. A non-solid
 * dashStyle routes one-pixel lines, polylines and polygons through drawDashedSegment, which plots
 * single pixels along a Bresenham walk and returns the dash phase so the next segment continues
 * the pattern. The dash buffers are static, so every instance shares them. Fill, text and image
 * calls ignore pen and dash state.
 */
package bellano.dwf;

import bellano.awt.image.ImageRotator;
import bellano.geometry.LineClipper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

public class StyledGraphics extends Graphics {
  
  /**
   * Cubic Bezier basis: multiplied by the four control points, its rows give the t^3, t^2, t and
   * constant coefficients of the segment polynomial.
   */
  private static float[][] basisMatrix
      = { { -1.0f, 3.0f, -3.0f, 1.0f },
          { 3.0f, -6.0f, 3.0f, 0.0f },
          { -3.0f, 3.0f, 0.0f, 0.0f },
          { 1.0f, 0.0f, 0.0f, 0.0f } };
  /**
   * Target of every drawing call. create() returns a copy of this object rather than a
   * StyledGraphics, so pen and dash settings do not carry over to it.
   */
  private Graphics graphics;
  
  /**
   * Set by setPenWidth; a width other than 1 sends lines, arcs, ovals and round rectangles down the
   * thick-line paths.
   */
  private int penWidth = 1;
  private LinePattern dashStyle  = LinePattern.SOLID;
  /**
   * When true, drawDashedSegment multiplies its slope correction by dashScale, stretching or
   * shrinking every dash and gap.
   */
  private boolean dashScaled;
  private double dashScale  = 1.0;
  
  static int[] scratchX = new int[4];
  static int[] scratchY = new int[4];
  /**
   * Grown on demand and never shrunk. Each row holds one pixel to plot, and a segment needs its
   * major-axis length plus 2 rows.
   */
  static int[][] dashPoints;
  /**
   * Pattern expanded to one flag per step, true for dash and false for gap. Only the first
   * periodLength entries of the current call are meaningful.
   */
  static boolean[] dashMask;
  
  public StyledGraphics(Graphics graphics) {
    this.graphics = graphics;
  }
  
  public void setDashStyle(LinePattern dashStyle) {
    // Null maps to SOLID, so the dashed paths never see a null style through this setter.
    if (dashStyle == null) {
      this.dashStyle = LinePattern.SOLID;
    } else {
      this.dashStyle = dashStyle;
    }
  }
  
  public void setPenWidth(int penWidth) {
    this.penWidth = penWidth;
  }
  
  public void setDashScaled(boolean dashScaled) {
    this.dashScaled = dashScaled;
  }
  
  public void setDashScale(double dashScale) {
    this.dashScale = dashScale;
  }
  public void translate(int x, int y) {
    graphics.translate(x, y);
  }
  
  public void setXORMode(Color color) {
    graphics.setXORMode(color);
  }
  
  public void setPaintMode() {
    graphics.setPaintMode();
  }
  
  public void setFont(Font font) {
    graphics.setFont(font);
  }
  
  public void setColor(Color color) {
    graphics.setColor(color);
  }
  
  public void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }
  
  public void setClip(Shape shape) {
    graphics.setClip(shape);
  }
  
  public FontMetrics getFontMetrics(Font font) {
    return graphics.getFontMetrics(font);
  }
  
  public Font getFont() {
    return graphics.getFont();
  }
  
  public Color getColor() {
    return graphics.getColor();
  }
  
  public Rectangle getClipBounds() {
    return graphics.getClipBounds();
  }
  
  public Shape getClip() {
    return graphics.getClip();
  }
  
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }
  
  public void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }
  
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    graphics.fillPolygon(xPoints, yPoints, nPoints);
  }
  
  public void fillOval(int x, int y, int width, int height) {
    graphics.fillOval(x, y, width, height);
  }
  
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }
  
  public void drawString(String string, int x, int y) {
    graphics.drawString(string, x, y);
  }
  
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    graphics.drawString(iterator, x, y);
  }
  
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if (penWidth != 1) {
      drawThickRoundRect(x, y, width, height, arcWidth, arcHeight);
    } else {
      graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
  }
  
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    if (dashStyle != LinePattern.SOLID) {
      drawDashedPolyline(xPoints, yPoints, nPoints);
    } else {
      graphics.drawPolyline(xPoints, yPoints, nPoints);
    }
  }
  
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    if (dashStyle != LinePattern.SOLID) {
      drawDashedPolygon(xPoints, yPoints, nPoints);
    } else {
      graphics.drawPolygon(xPoints, yPoints, nPoints);
    }
  }
  
  public void drawOval(int x, int y, int width, int height) {
    if (penWidth != 1) {
      drawThickOval(x, y, width, height);
    } else {
      graphics.drawOval(x, y, width, height);
    }
  }
  
  /**
   * Pen width is checked first, so a thick line is always drawn solid even when a dash style is
   * set.
   */
  public void drawLine(int x1, int y1, int x2, int y2) {
    if (penWidth != 1) {
      drawThickLine(x1, y1, x2, y2);
    } else {
      if (dashStyle != LinePattern.SOLID) {
        drawDashedSegment(x1, y1, x2, y2, 0);
      } else {
        graphics.drawLine(x1, y1, x2, y2);
      }
    }
  }
  
  public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color color, ImageObserver imageobserver) {
    return graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, color, imageobserver);
  }
  
  public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver imageobserver) {
    return graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, imageobserver);
  }
  
  public boolean drawImage(Image image, int x, int y, int width, int height, Color color, ImageObserver imageobserver) {
    return graphics.drawImage(image, x, y, width, height, color, imageobserver);
  }
  
  public boolean drawImage(Image image, int x, int y, ImageObserver imageobserver) {
    return graphics.drawImage(image, x, y, imageobserver);
  }
  
  public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver imageobserver) {
    return graphics.drawImage(image, x, y, width, height, imageobserver);
  }
  
  public boolean drawImage(Image image, int x, int y, Color color, ImageObserver imageobserver) {
    return graphics.drawImage(image, x, y, color, imageobserver);
  }
  
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (penWidth != 1) {
      drawThickArc(x, y, width, height, startAngle, arcAngle);
    } else {
      graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }
  }
  
  public void dispose() {
    graphics.dispose();
  }
  
  public Graphics create() {
    return graphics.create();
  }
  
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    graphics.copyArea(x, y, width, height, dx, dy);
  }
  
  public void clipRect(int x, int y, int width, int height) {
    graphics.clipRect(x, y, width, height);
  }
  
  public void clearRect(int x, int y, int width, int height) {
    graphics.clearRect(x, y, width, height);
  }
  
  /**
   * Each segment uses four points and shares its end point with the next, so 7 points give 2
   * segments (0-3 and 3-6). Points past index 3*segments are ignored. The curve is drawn with the
   * wrapped graphics directly, ignoring pen width and dash style, and a totalSteps of zero or less
   * draws nothing.
   */
  public void drawCubicCurve(int[] x, int[] y, int totalSteps) {
    if (x == null || y == null || x.length < 4 || y.length < 4 || x.length != y.length) {
      return;
    }
    
    int segments = (x.length - 1) / 3;
    // Built once and reused for every segment, since the step size is the same for all of them.
    float[][] bezierMatrix = buildBezierMatrix(totalSteps);
    float[][] controlMatrix = new float[4][2];
    float[][] productMatrix = new float[4][2];
    float[][] deltaMatrix = new float[4][2];
    
    for (int i = 0; i < segments; i++) {
      for (int j = 0; j < 4; j++) {
        controlMatrix[j][0] = x[i * 3 + j];
        controlMatrix[j][1] = y[i * 3 + j];
      }
      
      // Turns the control points into polynomial coefficients, then into the starting point and
      // the first, second and third forward differences for step 1/totalSteps.
      multiplyMatrices(basisMatrix, controlMatrix, productMatrix);
      multiplyMatrices(bezierMatrix, productMatrix, deltaMatrix);
      
      float currentX = deltaMatrix[0][0];
      float previousX = currentX;
      float currentY = deltaMatrix[0][1];
      float previousY = currentY;
      
      // forward differencing along the segment
      for (int j = 0; j < totalSteps; j++) {
        // The position takes the old first difference before the differences are updated.
        // Reordering these lines shifts the curve by one step.
        currentX += deltaMatrix[1][0];
        deltaMatrix[1][0] += deltaMatrix[2][0];
        deltaMatrix[2][0] += deltaMatrix[3][0];
        currentY += deltaMatrix[1][1];
        deltaMatrix[1][1] += deltaMatrix[2][1];
        deltaMatrix[2][1] += deltaMatrix[3][1];
        // Coordinates are truncated to int, so neighbouring steps may join identical pixels.
        graphics.drawLine((int) previousX, (int) previousY, (int) currentX, (int) currentY);
        previousX = currentX;
        previousY = currentY;
      }
    }
  }
  
  /**
   * Renders the text into an offscreen image exactly as wide as the string and ascent plus descent
   * high, on a white background. The image is rotated, then drawn so that its offset relative to
   * (x,y) depends on the quadrant of the angle. Metrics come from the default toolkit for this
   * object's font.
   */
  public void drawRotatedString(String string, int x, int y, int angle, Component component) {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    FontMetrics metrics = toolkit.getFontMetrics(getFont());
    int width = metrics.stringWidth(string);
    int ascent = metrics.getAscent();
    int descent = metrics.getDescent();
    Image image = component.createImage(width, ascent + descent);
    Graphics tempGraphics = image.getGraphics();
    tempGraphics.setColor(Color.white);
    tempGraphics.fillRect(0, 0, width, ascent + descent);
    tempGraphics.setFont(getFont());
    tempGraphics.setColor(getColor());
    tempGraphics.drawString(string, 0, ascent);
    tempGraphics.dispose();
    tempGraphics.finalize();

    Image rotatedImage;
    // Angles within 3 degrees of 90, 180 or 270 snap to the exact right angle.
    if (Math.abs(90 - angle) < 4) {
      rotatedImage = ImageRotator.rotate(image, 90, Color.white);
    } else if (Math.abs(180 - angle) < 4) {
      rotatedImage = ImageRotator.rotate(image, 180, Color.white);
    } else if (Math.abs(270 - angle) < 4) {
      rotatedImage = ImageRotator.rotate(image, 270, Color.white);
    } else {
      rotatedImage = ImageRotator.rotate(image, angle, Color.white);
    }
    double radians = 2 * Math.PI * angle / 360d;
    
    int offsetX;
    int offsetY;
    // Each quadrant measures the offset from a different corner of the rotated image. Negative
    // angles and angles above 270 fall to the last branch.
    if (angle >= 0 && angle <= 90) {
      offsetX = (int) (Math.sin(radians) * ascent);
      offsetY = rotatedImage.getHeight(null) - (int) (Math.cos(radians) * descent);
    } else if (angle > 90 && angle <= 180) {
      offsetX = (int) (Math.sin(radians - Math.PI / 2) * rotatedImage.getWidth(null) + Math.cos(radians - Math.PI / 2) * ascent);
      offsetY = rotatedImage.getHeight(null) - (int) (Math.sin(radians - Math.PI / 2) * ascent);
    } else if (angle > 180 && angle <= 270) {
      offsetX = rotatedImage.getWidth(null) - (int) (Math.sin(radians - Math.PI) * ascent);
      offsetY = (int) (Math.cos(radians - Math.PI) * descent);
    } else {
      offsetX = (int) (Math.cos(radians - 3 * Math.PI / 2) * descent);
      offsetY = (int) (Math.sin(radians - 3 * Math.PI / 2) * ascent);
    }
    
    graphics.drawImage(rotatedImage, x - offsetX, y - offsetY, null);
    image.flush();
    rotatedImage.flush();
  }
  
  /**
   * Fills the text box rotated about (x,y) on the baseline, and the y terms are subtracted because
   * screen y grows downward. At angle 0 the corners are (x, y+descent), (x+width, y+descent),
   * (x+width, y-ascent) and (x, y-ascent).
   */
  public void fillRotatedTextBounds(String string, int x, int y, int angle) {
    FontMetrics metrics = graphics.getFontMetrics();
    int width = metrics.stringWidth(string);
    int ascent = metrics.getAscent();
    int descent = metrics.getDescent();
    double radians = 2 * Math.PI * angle / 360d;
    double cos = Math.cos(radians);
    double sin = Math.sin(radians);
    graphics.fillPolygon(
        new int[] {
            x + (int) (sin * descent),
            x + (int) (cos * width + sin * descent),
            x + (int) (cos * width - sin * ascent),
            x - (int) (sin * ascent)
        },
        new int[] {
            y + (int) (cos * descent),
            y - (int) (sin * width - cos * descent),
            y - (int) (sin * width + cos * ascent),
            y - (int) (cos * ascent)
        },
        4
    );
  }
  
  // Draws one dashed segment pixel by pixel; returns the pattern offset to continue with.
  private int drawDashedSegment(int xStart, int yStart, int xEnd, int yEnd, int patternOffset) {
    int[] clippedRange = null;
    Rectangle clip = getClipBounds();
    // Returns the incoming offset unchanged when the segment lies fully outside the clip, so a
    // later segment keeps the same dash phase. Clipping runs only when there is a clip and an end
    // point is outside it.
    if (dashStyle == null ||
        clip != null && (!clip.contains(xStart, yStart) ||
         !clip.contains(xEnd, yEnd)) &&
        (clippedRange = LineClipper.clipLine(clip, xStart, yStart, xEnd, yEnd)) == null) {
      return patternOffset;
    }
    
    if (clippedRange != null) {
      xStart = clippedRange[0];
      yStart = clippedRange[1];
      xEnd = clippedRange[2];
      yEnd = clippedRange[3];
    }

    // Bresenham state: error collects the minor-axis delta and steps the minor coordinate each
    // time it reaches the major delta.
    int error = 0;
    int deltaX = xEnd - xStart;
    int deltaY = yEnd - yStart;
    int xCurrent = xStart;
    int yCurrent = yStart;
    int periodLength = 0;
    
    int[] dashes = dashStyle.getSegments();
    
    double correctionFactor;
    // sin(atan2(major, minor)) equals major / true length. The pattern advances one entry per
    // major-axis step, so this scaling makes dashes measure along the line itself. For a 3-4-5
    // slope the factor is 0.8, so a dash of 10 covers 8 steps.
    if (deltaX == 0 || deltaY == 0) {
      correctionFactor = 1.0;
    } else {
      correctionFactor = Math.sin(Math.atan2(
          Math.max(Math.abs(deltaX), Math.abs(deltaY)),
          Math.min(Math.abs(deltaX), Math.abs(deltaY))
      ));
    }
    
    if (dashScaled) {
      correctionFactor *= dashScale;
    }
    
    for (int i = 0; i < dashStyle.getSegmentCount(); i++) {
      int currentSegmentLength;
      // Even entries are dashes and are always scaled. Odd entries are gaps, and a gap of 1 stays
      // 1 unscaled.
      if ((i & 1) == 0) {
        currentSegmentLength = (int) Math.round(correctionFactor * dashes[i]);
      } else {
        currentSegmentLength = dashes[i] == 1 ? 1 : (int) Math.round(correctionFactor * dashes[i]);
      }
      // Any length that rounds to 0 still takes one step, so periodLength is 0 only for a pattern
      // with no entries.
      periodLength += currentSegmentLength == 0 ? 1 : currentSegmentLength;
    }
    
    // A pattern with no entries draws a plain solid line and resets the phase.
    if (periodLength == 0) {
      graphics.drawLine(xStart, yStart, xEnd, yEnd);
      return 0;
    }
    
    if (dashMask == null || dashMask.length < periodLength) {
      dashMask = new boolean[periodLength];
    }
    
    int maskPosition = 0;
    
    // Must repeat the exact length rules of the first pass, or the mask would not fill
    // periodLength entries.
    for (int i = 0; i < dashStyle.getSegmentCount(); i++) {
      int currentSegmentLength;
      if ((i & 1) == 0) {
        currentSegmentLength = (int) Math.round(correctionFactor * dashes[i]);
      } else {
        currentSegmentLength = dashes[i] == 1 ? 1 : (int) Math.round(correctionFactor * dashes[i]);
      }
      
      if (currentSegmentLength == 0) {
        currentSegmentLength = 1;
      }
      
      for (int j = 0; j < currentSegmentLength; j++) {
        dashMask[maskPosition++] = (i & 1) == 0;
      }
    }
    
    int xShift;
    int yShift;
    
    // Steps are taken as signed unit moves with magnitudes made positive, so a single loop covers
    // all eight octants.
    if (deltaX >= 0) {
      xShift = 1;
    } else {
      xShift = -1;
      deltaX = -deltaX;
    }
    
    if (deltaY >= 0) {
      yShift = 1;
    } else {
      yShift = -1;
      deltaY = -deltaY;
    }
    
    int count;
    if (deltaX > deltaY) {
      if (dashPoints == null || dashPoints.length < deltaX + 2) {
        dashPoints = new int[deltaX + 2][2];
      }
      count = 0;
      for (int i = 0; i <= deltaX; i++) {
        // The phase is offset by the incoming patternOffset, so a dash cut at the end of one
        // segment continues on the next.
        if (dashMask[(patternOffset + i) % periodLength]) {
          dashPoints[count][0] = xCurrent;
          dashPoints[count][1] = yCurrent;
          count++;
        }
        
        error += deltaY;
        if (error >= deltaX) {
          error -= deltaX;
          yCurrent = yCurrent + yShift;
        }
        
        xCurrent = xCurrent + xShift;
      }
    } else {
      if (dashPoints == null || dashPoints.length < deltaY + 2) {
        dashPoints = new int[deltaY + 2][2];
      }
      count = 0;
      for (int i = 0; i <= deltaY; i++) {
        if (dashMask[(patternOffset + i) % periodLength]) {
          dashPoints[count][0] = xCurrent;
          dashPoints[count][1] = yCurrent;
          count++;
        }
        
        error += deltaX;
        if (error >= deltaY) {
          error -= deltaY;
          xCurrent = xCurrent + xShift;
        }
        
        yCurrent = yCurrent + yShift;
      }
    }
    
    // The end point is always plotted, even when it falls in a gap.
    dashPoints[count][0] = xEnd;
    dashPoints[count][1] = yEnd;
    count++;
    for (int i = 0; i < count; i++) {
      graphics.fillRect(dashPoints[i][0], dashPoints[i][1], 1, 1);
    }
    
    // Advances by the major length rather than length plus 1, because the next segment starts on
    // this segment's end pixel.
    return (patternOffset + Math.max(deltaX, deltaY)) % periodLength;
  }
  
  /**
   * count must be at least 1, since x[0] is read. The closing segment keeps the phase left by the
   * last edge.
   */
  public void drawDashedPolygon(int[] x, int[] y, int count) {
    if (x == null || y == null || x.length < count || y.length < count) {
      return;
    }
    
    int patternOffset = 0;
    
    for (int i = 0; i < count - 1; i++) {
      patternOffset = drawDashedSegment(x[i], y[i], x[i + 1], y[i + 1], patternOffset);
    }
    
    // Closes the shape on the polygon's last point, index count-1; this is skipped when the first
    // and last points are already equal.
    if (x[0] != x[count - 1] || y[0] != y[count - 1]) {
      drawDashedSegment(x[0], y[0], x[count - 1], y[count - 1], patternOffset);
    }
  }
  
  public void drawDashedPolyline(int[] x, int[] y, int count) {
    if (x == null || y == null || x.length < count || y.length < count) {
      return;
    }
    
    int patternOffset = 0;
    for (int i = 0; i < count - 1; i++) {
      patternOffset = drawDashedSegment(x[i], y[i], x[i + 1], y[i + 1], patternOffset);
    }
  }
  
  public void drawThickLine(int startX, int startY, int endX, int endY) {
    // offsetX and offsetY are the half-width projected onto the perpendicular direction. A
    // vertical line uses angle PI, which gives offsetX -halfWidth and offsetY 0.
    double halfWidth = penWidth / 2d;
    double deltaX = endX - startX;
    double deltaY = endY - startY;
    double angle;
    if (startX == endX) {
      angle = Math.PI;
    } else {
      angle = Math.atan(deltaY / deltaX) + Math.PI / 2;
    }
    
    int offsetX = (int) (halfWidth * Math.cos(angle));
    int offsetY = (int) (halfWidth * Math.sin(angle));
    
    // The +1 terms widen the far side to cover end pixels. For example, penWidth 4 from (0,0) to
    // (10,0) gives offsetY 2 and fills x 0..11 and y -2..3. Dash style is ignored here.
    int[] xPoints = new int[] {
        startX - offsetX,
        endX - offsetX + 1,
        endX + offsetX + 1,
        startX + offsetX
    };
    
    int[] yPoints = new int[] {
        startY - offsetY,
        endY - offsetY,
        endY + offsetY + 1,
        startY + offsetY + 1
    };
    
    graphics.fillPolygon(xPoints, yPoints, 4);
  }
  
  public void drawThickArc(int left, int top, int width, int height, int startAngle, int arcAngle) {
    // Starts half a pen outside the shape, using integer division, and draws penWidth rings that
    // each shrink by one pixel per side. For penWidth 3 and width 10 the rings are 13, 11 and 9
    // wide. The four one-pixel-smaller shifted copies fill the gaps between adjacent rings, and
    // penWidth 0 or less draws nothing.
    int currentLeft = left - penWidth / 2;
    int currentTop = top - penWidth / 2;
    int currentWidth = width + penWidth;
    int currentHeight = height + penWidth;
    
    for (int i = 0; i < penWidth; i++) {
      graphics.drawArc(currentLeft, currentTop, currentWidth, currentHeight, startAngle, arcAngle);
      if (i + 1 < penWidth) {
        graphics.drawArc(currentLeft, currentTop, currentWidth - 1, currentHeight - 1, startAngle, arcAngle);
        graphics.drawArc(currentLeft + 1, currentTop, currentWidth - 1, currentHeight - 1, startAngle, arcAngle);
        graphics.drawArc(currentLeft, currentTop + 1, currentWidth - 1, currentHeight - 1, startAngle, arcAngle);
        graphics.drawArc(currentLeft + 1, currentTop + 1, currentWidth - 1, currentHeight - 1, startAngle, arcAngle);
        currentLeft++;
        currentTop++;
        currentWidth -= 2;
        currentHeight -= 2;
      }
    }
  }
  
  public void drawThickOval(int left, int top, int width, int height) {
    // Ring stacking as in drawThickArc: penWidth nested outlines plus shifted copies to close
    // gaps.
    int currentLeft = left - penWidth / 2;
    int currentTop = top - penWidth / 2;
    int currentWidth = width + penWidth;
    int currentHeight = height + penWidth;
    
    for (int i = 0; i < penWidth; i++) {
      graphics.drawOval(currentLeft, currentTop, currentWidth, currentHeight);
      if (i + 1 < penWidth) {
        graphics.drawOval(currentLeft, currentTop, currentWidth - 1, currentHeight - 1);
        graphics.drawOval(currentLeft + 1, currentTop, currentWidth - 1, currentHeight - 1);
        graphics.drawOval(currentLeft, currentTop + 1, currentWidth - 1, currentHeight - 1);
        graphics.drawOval(currentLeft + 1, currentTop + 1, currentWidth - 1, currentHeight - 1);
        currentLeft++;
        currentTop++;
        currentWidth -= 2;
        currentHeight -= 2;
      }
    }
  }
  
  public void drawThickRoundRect(int left, int top, int width, int height, int arcWidth, int arcHeight) {
    // Same ring stacking as drawThickArc. The corner arc size stays fixed for every ring.
    int currentLeft = left - penWidth / 2;
    int currentTop = top - penWidth / 2;
    int currentWidth = width + penWidth;
    int currentHeight = height + penWidth;
    
    for (int i = 0; i < penWidth; i++) {
      graphics.drawRoundRect(currentLeft, currentTop, currentWidth, currentHeight, arcWidth, arcHeight);
      if (i + 1 < penWidth) {
        graphics.drawRoundRect(currentLeft, currentTop, currentWidth - 1, currentHeight - 1, arcWidth, arcHeight);
        graphics.drawRoundRect(currentLeft + 1, currentTop, currentWidth - 1, currentHeight - 1, arcWidth, arcHeight);
        graphics.drawRoundRect(currentLeft, currentTop + 1, currentWidth - 1, currentHeight - 1, arcWidth, arcHeight);
        graphics.drawRoundRect(currentLeft + 1, currentTop + 1, currentWidth - 1, currentHeight - 1, arcWidth, arcHeight);
        currentLeft++;
        currentTop++;
        currentWidth -= 2;
        currentHeight -= 2;
      }
    }
  }
  
  /**
   * Fixed 4x4 times 4x2. result is cleared first because drawCubicCurve reuses the same arrays for
   * every segment.
   */
  private void multiplyMatrices(float[][] matrixA, float[][] matrixB, float[][] result) {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 2; j++) {
        result[i][j] = 0.0f;
      }
    }
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 4; k++) {
          result[i][j] += matrixA[i][k] * matrixB[k][j];
        }
      }
    }
  }
  
  /**
   * Rows give the point at t=0, then for step h the first difference (h^3, h^2, h), the second
   * (6h^3, 2h^2) and the third (6h^3), applied to the t^3, t^2, t and constant coefficients.
   */
  private float[][] buildBezierMatrix(int steps) {
    float step = 1.0f / steps;
    float[][] bezierMatrix = new float[4][4];
    bezierMatrix[0][0] = 0.0f;
    bezierMatrix[0][1] = 0.0f;
    bezierMatrix[0][2] = 0.0f;
    bezierMatrix[0][3] = 1.0f;
    bezierMatrix[1][2] = step;
    bezierMatrix[1][1] = bezierMatrix[1][2] * step;
    bezierMatrix[1][0] = bezierMatrix[1][1] * step;
    bezierMatrix[1][3] = 0.0f;
    bezierMatrix[2][0] = 6.0f * bezierMatrix[1][0];
    bezierMatrix[2][1] = 2.0f * bezierMatrix[1][1];
    bezierMatrix[2][2] = 0.0f;
    bezierMatrix[2][3] = 0.0f;
    bezierMatrix[3][0] = bezierMatrix[2][0];
    bezierMatrix[3][1] = 0.0f;
    bezierMatrix[3][2] = 0.0f;
    bezierMatrix[3][3] = 0.0f;
    return bezierMatrix;
  }

}
