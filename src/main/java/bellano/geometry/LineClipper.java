package bellano.geometry;

import java.awt.Rectangle;

/**
 * Clips line segments to a rectangle of pixels (Liang-Barsky).
 */
public class LineClipper {

	/**
	 * The part of the segment inside clip as {x1, y1, x2, y2}, in the same direction, or null where
	 * no part lies inside. Inside is what Rectangle.contains says: x <= px < x + width.
	 */
	public static int[] clipLine(Rectangle clip, int x1, int y1, int x2, int y2) {
		double deltaX = x2 - x1;
		double deltaY = y2 - y1;
		double[] range = { 0.0, 1.0 };
		if (clip.width <= 0 || clip.height <= 0
				|| !narrow(-deltaX, x1 - clip.x, range)
				|| !narrow(deltaX, clip.x + clip.width - 1 - x1, range)
				|| !narrow(-deltaY, y1 - clip.y, range)
				|| !narrow(deltaY, clip.y + clip.height - 1 - y1, range)) {
			return null;
		}
		return new int[] {
				(int) Math.round(x1 + range[0] * deltaX),
				(int) Math.round(y1 + range[0] * deltaY),
				(int) Math.round(x1 + range[1] * deltaX),
				(int) Math.round(y1 + range[1] * deltaY) };
	}

	// Narrows the range of t to where p * t <= q; false when nothing of it is left.
	private static boolean narrow(double p, double q, double[] range) {
		if (p == 0) {
			return q >= 0;
		}
		double t = q / p;
		if (p < 0) {
			if (t > range[1]) {
				return false;
			}
			range[0] = Math.max(range[0], t);
		} else {
			if (t < range[0]) {
				return false;
			}
			range[1] = Math.min(range[1], t);
		}
		return true;
	}
}
