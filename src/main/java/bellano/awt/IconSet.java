package bellano.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Icons of one size, such as a TabPanel shows beside its titles.
 */
public class IconSet
{
	protected	Image[]		images;
	protected	Dimension	iconSize;

	public IconSet(Image[] images, Dimension iconSize)
		{
		this.images = images;
		this.iconSize = iconSize;
		}

	public Dimension getIconSize()
		{
		return this.iconSize;
		}

	public int getCount()
		{
		return this.images.length;
		}

	public Image getImage(int index) throws ArrayIndexOutOfBoundsException
		{
		return this.images[index];
		}

		// The icons drawn engraved, as a disabled title is: each opaque pixel in the shadow
		// colour, over the same shape 1 px down and right in the highlight colour.
	public IconSet createDisabledSet(Color shadow, Color highlight)
		{
		int width = this.iconSize.width;
		int height = this.iconSize.height;
		Image[] disabled = new Image[this.images.length];
		for (int index=0; index<this.images.length; index++)
			{
			BufferedImage source = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			source.getGraphics().drawImage(this.images[index], 0, 0, null);
			BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			for (int y=0; y<height; y++)
				{
				for (int x=0; x<width; x++)
					{
					if (isOpaque(source, x, y))
						target.setRGB(x, y, shadow.getRGB());
					else if (x > 0 && y > 0 && isOpaque(source, x - 1, y - 1))
						target.setRGB(x, y, highlight.getRGB());
					}
				}
			disabled[index] = target;
			}
		return new IconSet(disabled, new Dimension(width, height));
		}

	private static boolean isOpaque(BufferedImage image, int x, int y)
		{
		return (image.getRGB(x, y) >>> 24) == 0xFF;
		}
}
