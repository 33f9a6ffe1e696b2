package bellano.awt;

import java.awt.Panel;

/**
 * A panel with no layout manager, so that subclasses place their components themselves, and
 * with the colour scheme they draw with.
 */
public class BasePanel extends Panel
{
	private	ColorScheme		colorScheme = new ColorScheme();

	public BasePanel()
		{
		super(null);
		}

	public ColorScheme getColorScheme()
		{
		return this.colorScheme;
		}

		// the height of one line in the panel's font
	public int getTextHeight()
		{
		return getFontMetrics(getFont()).getHeight();
		}
}
