package bellano.awt.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Turns images by any angle.
 */
public class ImageRotator {

	/**
	 * A new image holding the given one turned counter-clockwise on screen by angle degrees, sized
	 * to the turned image's bounding box, with the uncovered corners filled with background.
	 */
	public static Image rotate(Image image, int angle, Color background) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		double radians = Math.toRadians(angle);
		double cos = Math.abs(Math.cos(radians));
		double sin = Math.abs(Math.sin(radians));
		int newWidth = (int) Math.round(width * cos + height * sin);
		int newHeight = (int) Math.round(width * sin + height * cos);

		BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = rotated.createGraphics();
		graphics.setColor(background);
		graphics.fillRect(0, 0, newWidth, newHeight);
		// Screen y runs downwards, so a negative angle turns counter-clockwise as seen.
		graphics.translate(newWidth / 2.0, newHeight / 2.0);
		graphics.rotate(-radians);
		graphics.translate(-width / 2.0, -height / 2.0);
		graphics.drawImage(image, 0, 0, null);
		graphics.dispose();
		return rotated;
	}
}
