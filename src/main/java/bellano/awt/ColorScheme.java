package bellano.awt;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * The colours a control draws its face and 3D borders with; by default the desktop's.
 */
public class ColorScheme
{
	public	Color	background = SystemColor.control;
	public	Color	foreground = SystemColor.controlText;
	public	Color	highlight = SystemColor.controlLtHighlight;
	public	Color	innerHighlight = SystemColor.controlHighlight;
	public	Color	shadow = SystemColor.controlShadow;
	public	Color	darkShadow = SystemColor.controlDkShadow;

		// the same RGB; a null colour, which has not been cached yet, counts as the same
	public static boolean sameColor(Color color1, Color color2)
		{
		return color1 == null || color2 == null || (color1.getRGB() & 0xFFFFFF) == (color2.getRGB() & 0xFFFFFF);
		}
}
