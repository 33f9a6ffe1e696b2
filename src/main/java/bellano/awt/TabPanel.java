/*
 * Draws a row of tabs above a content area and shows only the selected tab's component, hiding the
 * others. Each paint first recomputes the tab row height and re-measures titles when the width
 * cache was cleared or the font changed. It then resizes all tab components to the content
 * rectangle and may start a background thread to rebuild the greyed icon set, before drawing
 * unselected tabs, then the raised selected tab, then the content border. update paints into an
 * offscreen image and copies it to the screen, while mouse presses in the tab row and
 * setSelectedIndex switch tabs and focus gained by the panel is passed to the selected component.
 */
package bellano.awt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class TabPanel extends BasePanel
{
	/**
	 * Style bit: every tab takes the widest measured width, maxTabWidth, instead of its own.
	 */
	private	static final int	HIDINGTABS = 1;
	/**
	 * Style bit: each tab reserves iconSize.width plus iconGap and draws the icon from images at
	 * the tab's index, when one exists.
	 */
	private	static final int	USEIMAGES = 2;

	/**
	 * Bit set of HIDINGTABS and USEIMAGES; setStyle does not repaint, so a change shows on the
	 * next paint.
	 */
	protected	int				style;
	/**
	 * TabItem entries in display order; index i here is also image i in images and disabledImages.
	 */
	protected	Vector			tabs = new Vector(2);
	/**
	 * Integer text widths parallel to tabs; emptied by addTab so measureTabs rebuilds it on the
	 * next paint.
	 */
	protected	Vector			tabWidths = new Vector();
	protected	Font				cachedFont;
	/**
	 * Stays Integer.MIN_VALUE until measureTabs first runs, then holds the largest entry of
	 * tabWidths.
	 */
	protected	int				maxTabWidth = Integer.MIN_VALUE;
	protected	IconSet				images;
	/**
	 * Greyed copy of images built by cacheColors; volatile because the updater thread replaces it
	 * while paint reads it.
	 */
	protected	volatile IconSet		disabledImages;
	/**
	 * Index into tabs of the shown tab; it starts at 0, which matches addTab making only the first
	 * added component visible.
	 */
	protected	int				selectedIndex;
	/**
	 * Overwritten at the start of each paint by computeTabHeight; the value 20 applies only before
	 * the first paint.
	 */
	protected	int				tabHeight = 20;
	protected	int				iconGap = 4;
	protected	Dimension		iconSize = new Dimension(16, 16);
	/**
	 * Space between the panel edge and the drawn border; getInnerBounds subtracts it.
	 */
	protected	Insets			margin = new Insets(4,  2, 2, 2);
	protected	Insets			contentInsets = new Insets(2, 2, 2, 2);
	/**
	 * Offscreen image kept between updates; it grows to the panel size but is never shrunk.
	 */
	protected	Image			buffer;

	/**
	 * Opaque copies of the scheme colors that disabledImages was built with; refreshDisabledImages
	 * compares the current scheme against them.
	 */
	private volatile Color cachedHighlight;
	private volatile Color cachedShadow;
	/**
	 * Non-null while a rebuild thread runs; that thread clears it when it finishes.
	 */
	private volatile Thread updater;

	public TabPanel()
		{
		super();
		}

	public void setStyle(int style)
		{
		this.style = style;
		}

	public void setImages(IconSet images)
		{
		this.images = images;
		// With null images the old iconSize and disabledImages are left as they are.
		if (images != null)
			{
			// Builds the greyed set right away, so a disabled tab has its icon on the first paint.
			cacheColors();
			this.iconSize = images.getIconSize();
			}
		}

	public void addTab(TabItem tab)
		{
		// A tab without a title or component is refused before anything is added, so tabs and
		// child components stay in step.
		if (tab == null || tab.title == null || tab.component == null)
			{
			throw new IllegalArgumentException("invalid Tab");
			}
		tabs.addElement(tab);
		// Clearing the cache makes measureTabs re-measure every title, the new one included, on
		// the next paint.
		tabWidths.removeAllElements();
		add(tab.component);
		// Only the first tab added is shown, matching the initial selectedIndex of 0.
		tab.component.setVisible(tabs.size() == 1);
		// Uses the current tabHeight; layoutTabs corrects the bounds if the next paint computes a
		// different height.
		tab.component.setBounds(getContentBounds());
		}

	public int getSelectedIndex()
		{
		return this.selectedIndex;
		}

	/**
	 * The selection is not moved off a tab disabled here; paint greys it instead. An index outside
	 * tabs throws from elementAt before anything changes.
	 */
	public void setTabEnabled(int index, boolean enabled) throws ArrayIndexOutOfBoundsException
		{
		((TabItem) tabs.elementAt(index)).enabled = enabled;
		if (isVisible()) repaint();
		}

	public void addNotify()
		{
		super.addNotify();

		// Scheme colors fill in only the colors the caller has not set explicitly.
		ColorScheme colorScheme = getColorScheme();

		if (!isBackgroundSet())
			{
			setBackground(colorScheme.background);
			}
		if (!isForegroundSet())
			{
			setForeground(colorScheme.foreground);
			}
		// Enabling these events lets processMouseEvent and processFocusEvent receive them without
		// any listener registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
		}

	public void removeNotify()
		{
		super.removeNotify();
		disableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
		}

	public Rectangle getInnerBounds()
		{
		Dimension size = getSize();
		// Example: a 200 by 150 panel with the default margin gives (2, 4, 196, 144).
		return new Rectangle(margin.left, margin.top, size.width - margin.left - margin.right, size.height - margin.top - margin.bottom);
		}

	public void setBounds(int x, int y, int width, int height)
		{
		super.setBounds(x, y, width, height);

		// All tab components share one rectangle; only the visible one is seen.
		Rectangle bounds = getContentBounds();
		for (int i=0; i<tabs.size(); i++)
			((TabItem) tabs.elementAt(i)).component.setBounds(bounds);
		}

	public void paint(Graphics graphics)
		{
		super.paint(graphics);

		// These four steps must run before drawing, because the geometry below reads tabHeight,
		// tabWidths and maxTabWidth, which they refresh.
		this.tabHeight = computeTabHeight();
		measureTabs();
		layoutTabs();
		refreshDisabledImages();

		Rectangle bounds = getBounds();
		Rectangle innerBounds = getInnerBounds();
		Rectangle contentBounds = getContentBounds();
		ColorScheme colorScheme = getColorScheme();

			// fill corners
		graphics.setColor(getBackground());
		// The four fills cover the area above, below, left and right of the content rectangle and
		// leave the content itself to the child components.
		graphics.fillRect(0, 0, bounds.width, contentBounds.y);
		graphics.fillRect(0, contentBounds.y + contentBounds.height, bounds.width, bounds.height - contentBounds.y - contentBounds.height);
		graphics.fillRect(0, contentBounds.y, contentBounds.x, contentBounds.y + contentBounds.height);
		graphics.fillRect(contentBounds.x + contentBounds.width, contentBounds.y, bounds.width - contentBounds.x - contentBounds.width, contentBounds.y + contentBounds.height);

			// draw tab area highlight
		graphics.setColor(colorScheme.highlight);
		// These two lines form the top of the content border; the selected tab later paints
		// background over them beneath itself.
		graphics.drawLine(innerBounds.x, innerBounds.y + tabHeight + 2, innerBounds.x + innerBounds.width - 2, innerBounds.y + tabHeight + 2);
		graphics.setColor(colorScheme.innerHighlight);
		graphics.drawLine(innerBounds.x + 1, innerBounds.y + tabHeight + 3, innerBounds.x + innerBounds.width - 3, innerBounds.y + tabHeight + 3);

			// draw content border
		graphics.setColor(colorScheme.darkShadow);
		graphics.drawLine(innerBounds.x, innerBounds.y + innerBounds.height - 1, innerBounds.x + innerBounds.width - 1, innerBounds.y + innerBounds.height - 1);
		graphics.setColor(colorScheme.shadow);
		graphics.drawLine(innerBounds.x + 1, innerBounds.y + innerBounds.height - 2, innerBounds.x + innerBounds.width - 2, innerBounds.y + innerBounds.height - 2);

			// compute the text baseline from the panel and text size
		graphics.setFont(getFont());
		FontMetrics metrics = graphics.getFontMetrics();
		int tabWidth;
		String title = null;
		// Centres the font height in the tab row below the 2 px top border. Example: tabHeight 20,
		// font height 15 and descent 3 give 4 + 1 + 15 - 3 = 17 below innerBounds.y.
		int textBaseline = (2 + 2) + ((tabHeight - 2 - metrics.getHeight()) / 2) + metrics.getHeight() - metrics.getDescent();

			// draw available tab slots
		int tabStartX;
		// Unselected tabs are drawn first so the selected tab, drawn after this loop, overlaps
		// their edges.
		for (int index=0; index< tabs.size(); index++)
			{
				// skip the selected tab
			if (index == this.selectedIndex)
				{
				continue;
				}

				// compute tab start pos
			tabStartX = innerBounds.x + 2;
			for (int i=0; i<index; i++)
				{
				tabStartX += getTabWidth(i) + 4;
				}
			tabWidth = getTabWidth(index);

				// clip to the tab area
			graphics.setClip(tabStartX, innerBounds.y + 2, tabWidth + 4, tabHeight);

				// draw tab slot border
			graphics.setColor(colorScheme.highlight);
			// Unselected tabs start 2 px below innerBounds.y so the selected tab can stand higher.
			graphics.drawLine(tabStartX + 2, innerBounds.y + 2, tabStartX + tabWidth + 4 - 3, innerBounds.y + 2);
			graphics.drawLine(tabStartX, innerBounds.y + 4, tabStartX, innerBounds.y + tabHeight + 1);
			graphics.drawLine(tabStartX + 1, innerBounds.y + 3, tabStartX + 1, innerBounds.y + 3);
			graphics.setColor(colorScheme.innerHighlight);
			graphics.drawLine(tabStartX + 2, innerBounds.y + 3, tabStartX + tabWidth + 4 - 3, innerBounds.y + 3);
			graphics.drawLine(tabStartX + 1, innerBounds.y + 4, tabStartX + 1, innerBounds.y + tabHeight + 1);
			graphics.setColor(colorScheme.darkShadow);
			graphics.drawLine(tabStartX + tabWidth + 4 - 1, innerBounds.y + 4, tabStartX + tabWidth + 4 - 1, innerBounds.y + tabHeight + 1);
			graphics.drawLine(tabStartX + tabWidth + 4 - 2, innerBounds.y + 3, tabStartX + tabWidth + 4 - 2, innerBounds.y + 3);
			graphics.setColor(colorScheme.shadow);
			graphics.drawLine(tabStartX + tabWidth + 4 - 2, innerBounds.y + 4, tabStartX + tabWidth + 4 - 2, innerBounds.y + tabHeight + 1);

				// draw text and/or image
			title = ((TabItem) this.tabs.elementAt(index)).title;

				// text with icon
			if ((this.style & USEIMAGES) == USEIMAGES && this.images != null && this.images.getCount() > index)
				{
				if (((TabItem) this.tabs.elementAt(index)).enabled && isEnabled())
					{
					graphics.setColor(getForeground());
					// Icon, gap and text are centred as one group. Example: tabWidth 72, icon 16,
					// gap 4 and text 40 leave 12 px, so the icon starts at tabStartX + 8 and the
					// text at tabStartX + 28.
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				else
					{
					// Disabled text is drawn twice, first in highlight shifted 1 px right and
					// down, then in shadow on top, giving an etched look.
					graphics.setColor(colorScheme.highlight);
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2 + 1, innerBounds.y + textBaseline + 1);
					graphics.setColor(colorScheme.shadow);
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				try
					{
					// The normal icon is used for an enabled tab, or when no greyed set exists
					// yet, but only while the panel itself is enabled.
					if ((((TabItem) this.tabs.elementAt(index)).enabled || this.disabledImages == null) && isEnabled())
						graphics.drawImage(this.images.getImage(index), tabStartX + 2 + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + (tabHeight - this.iconSize.height) / 2 + 3, null);
					else
						graphics.drawImage(this.disabledImages.getImage(index), tabStartX + 2 + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + (tabHeight - this.iconSize.height) / 2 + 3, null);
					}
				catch (ArrayIndexOutOfBoundsException e)
					{
					// no image for this tab
					}
				}
				// text only
			else
				{
				if (((TabItem) this.tabs.elementAt(index)).enabled && isEnabled())
					{
					graphics.setColor(getForeground());
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				else
					{
					graphics.setColor(colorScheme.highlight);
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2 + 1, innerBounds.y + textBaseline + 1);
					graphics.setColor(colorScheme.shadow);
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				}
			}

			// draw the selected tab, if there is a tab yet
		if (tabs.size() > 0)
			{
			tabStartX = innerBounds.x + 2;
			for (int i=0; i<this.selectedIndex; i++)
				{
				tabStartX += getTabWidth(i) + 4;
				}
			tabWidth = getTabWidth(this.selectedIndex);

				// clip to the selected tab area
			textBaseline -=2;
			// The clip is 2 px wider on each side and 2 px taller than an unselected tab, letting
			// the raised tab cover its neighbours' edges.
			graphics.setClip(tabStartX - 2, innerBounds.y, tabWidth + 8, tabHeight + 4);

				// erase the border below the selected tab
			graphics.setColor(getBackground());
			// Painting background over the two content-top lines under this tab joins it to the
			// content area.
			graphics.drawLine(tabStartX - 2, innerBounds.y + tabHeight + 2, tabStartX + tabWidth + 5, innerBounds.y + tabHeight + 2);
			graphics.drawLine(tabStartX - 2, innerBounds.y + tabHeight + 3, tabStartX + tabWidth + 5, innerBounds.y + tabHeight + 3);
				// draw tab slot border
			graphics.setColor(colorScheme.highlight);
			graphics.drawLine(tabStartX - 2 + 2, innerBounds.y, tabStartX + tabWidth + 4 + 2 - 3, innerBounds.y);
			graphics.drawLine(tabStartX - 2, innerBounds.y + 2, tabStartX - 2, innerBounds.y + tabHeight + 2);
			graphics.drawLine(tabStartX - 2 + 1, innerBounds.y + 1, tabStartX - 2 + 1, innerBounds.y + 1);
			graphics.setColor(colorScheme.innerHighlight);
			graphics.drawLine(tabStartX - 2 + 2, innerBounds.y + 1, tabStartX + tabWidth + 4 + 2 - 3, innerBounds.y + 1);
			graphics.drawLine(tabStartX - 2 + 1, innerBounds.y + 2, tabStartX - 2 + 1, innerBounds.y + tabHeight + 2);
			graphics.setColor(colorScheme.darkShadow);
			graphics.drawLine(tabStartX + tabWidth + 4 + 2 - 1, innerBounds.y + 2, tabStartX + tabWidth + 4 + 2 - 1, innerBounds.y + tabHeight + 2);
			graphics.drawLine(tabStartX + tabWidth + 4 + 2 - 2, innerBounds.y + 1, tabStartX + tabWidth + 4 + 2 - 2, innerBounds.y + 2);
			graphics.setColor(colorScheme.shadow);
			graphics.drawLine(tabStartX + tabWidth + 4 + 2 - 2, innerBounds.y + 2, tabStartX + tabWidth + 4 + 2 - 2, innerBounds.y + tabHeight + 2);

				// text with icon
			title = ((TabItem) this.tabs.elementAt(this.selectedIndex)).title;
			if ((this.style & USEIMAGES) == USEIMAGES && this.images != null && this.images.getCount() > this.selectedIndex)
				{

				// setSelectedIndex refuses a disabled tab, but setTabEnabled can still disable the
				// selected one, so its own state is checked as well as the panel's.
				if (((TabItem) this.tabs.elementAt(this.selectedIndex)).enabled && isEnabled())
					{
					graphics.setColor(getForeground());
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				else
					{
					graphics.setColor(colorScheme.highlight);
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2 + 1, innerBounds.y + textBaseline + 1);
					graphics.setColor(colorScheme.shadow);
					graphics.drawString(title, tabStartX + 2 + this.iconSize.width + iconGap + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				try
					{
					// Icon y uses +1 rather than +3, the same 2 px rise as the text. Example:
					// tabHeight 20 and icon height 16 give innerBounds.y + 3.
					if ((((TabItem) this.tabs.elementAt(this.selectedIndex)).enabled || this.disabledImages == null) && isEnabled())
						graphics.drawImage(this.images.getImage(this.selectedIndex), tabStartX + 2 + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + (tabHeight - this.iconSize.height) / 2 + 1, null);
					else
						graphics.drawImage(this.disabledImages.getImage(this.selectedIndex), tabStartX + 2 + (tabWidth - iconGap - this.iconSize.width - metrics.stringWidth(title)) / 2, innerBounds.y + (tabHeight - this.iconSize.height) / 2 + 1, null);
					}
				catch (ArrayIndexOutOfBoundsException e)
					{
					// no image for this tab
					}
				}
				// draw text only
			else
				{
				if (((TabItem) this.tabs.elementAt(this.selectedIndex)).enabled && isEnabled())
					{
					graphics.setColor(getForeground());
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				else
					{
					graphics.setColor(colorScheme.highlight);
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2 + 1, innerBounds.y + textBaseline + 1);
					graphics.setColor(colorScheme.shadow);
					graphics.drawString(title, tabStartX + 2 + (tabWidth - metrics.stringWidth(title)) / 2, innerBounds.y + textBaseline);
					}
				}
			}

			// draw content side borders
		graphics.setClip(innerBounds.x, innerBounds.y, innerBounds.width, innerBounds.height);
		graphics.setColor(colorScheme.highlight);
		graphics.drawLine(innerBounds.x, innerBounds.y + tabHeight + 2, innerBounds.x, innerBounds.y + innerBounds.height - 1);
		graphics.setColor(colorScheme.innerHighlight);
		graphics.drawLine(innerBounds.x + 1, innerBounds.y + tabHeight + 3, innerBounds.x + 1, innerBounds.y + innerBounds.height - 2);
		graphics.setColor(colorScheme.darkShadow);
		graphics.drawLine(innerBounds.x + innerBounds.width - 1, innerBounds.y + tabHeight + 2, innerBounds.x + innerBounds.width - 1, innerBounds.y + innerBounds.height - 1);
		graphics.setColor(colorScheme.shadow);
		graphics.drawLine(innerBounds.x + innerBounds.width - 2, innerBounds.y + tabHeight + 3, innerBounds.x + innerBounds.width - 2, innerBounds.y + innerBounds.height - 2);
		}

	public void update(Graphics graphics)
		{
		// Painting into the offscreen image lets the screen receive the finished frame in one
		// drawImage call.
		Graphics buffer = getOffscreenGraphics();

		paint(buffer);

		buffer.dispose();
		buffer.finalize();

		graphics.drawImage(this.buffer, 0, 0, null);
		}

	public void setSelectedIndex(int index) throws ArrayIndexOutOfBoundsException
		{
		// Does nothing for the current index or a disabled target; an index outside tabs throws
		// from elementAt.
		if (index != this.selectedIndex && ((TabItem) this.tabs.elementAt(index)).enabled)
			{
				((TabItem) this.tabs.elementAt(this.selectedIndex)).component.setVisible(false);
			this.selectedIndex = index;
				((TabItem) this.tabs.elementAt(this.selectedIndex)).component.setVisible(true);
			// Paints at once through update rather than waiting for a repaint; getGraphics returns
			// null when the panel is not displayable, and then only the visibility changes.
			Graphics graphics = getGraphics();
			if (graphics != null)
				{
				update(graphics);
				graphics.dispose();
				}
				((TabItem) this.tabs.elementAt(this.selectedIndex)).component.requestFocus();
			}
		}

	protected void processMouseEvent(MouseEvent event)
		{
		// Only a left-button press in the tab row of an enabled panel changes the tab. Every event
		// is still passed on to super below.
		if(event.getID() == MouseEvent.MOUSE_PRESSED && (event.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && isEnabled() &&
			tabs.size() > 0 && event.getY() < getInnerBounds().y + this.tabHeight + 2)
			{
				// find the tab under the cursor
			int tabStartX = getInnerBounds().x + 2;
			int tabWidth = getTabWidth(0);
			int tab = 0;
			// Walks right while the press lies past the current tab's right edge, each tab taking
			// its width plus 4; it stops at the first tab whose slot reaches the press.
			while (tabStartX <= event.getX() && tabStartX + tabWidth + 4 < event.getX())
				{
				// A press to the right of the last tab returns here, before
				// super.processMouseEvent is called.
				if (tab + 1 == this.tabs.size())
					{
					return;
					}
					tabStartX += getTabWidth(tab) + 4;
				tabWidth = getTabWidth(tab + 1);
				tab++;
				}
			// setSelectedIndex ignores the press when that tab is disabled or already selected.
			setSelectedIndex(tab);
			}
		super.processMouseEvent(event);
		}

	protected void processFocusEvent(FocusEvent event)
		{
		super.processFocusEvent(event);
		// Focus gained by the panel is handed on to the selected tab's component.
		if (event.getID() == FocusEvent.FOCUS_GAINED && tabs.size() > 0)
			{
				((TabItem) this.tabs.elementAt(this.selectedIndex)).component.requestFocus();
			}
		}

	protected Rectangle getContentBounds()
		{
		Rectangle innerBounds = getInnerBounds();
		// Example: inner bounds (2, 4, 196, 144), tabHeight 20 and the default contentInsets give
		// (6, 28, 188, 116).
		return new Rectangle(
			innerBounds.x + 2 + contentInsets.left,
			innerBounds.y + this.tabHeight + 2 + contentInsets.top,
			innerBounds.width - 4 - contentInsets.left - contentInsets.right,
			innerBounds.height - this.tabHeight - 4 - contentInsets.top - contentInsets.bottom);
		}

	protected Graphics getOffscreenGraphics()
		{
		Dimension size = getSize();
		// A new image is made only when the current one is smaller in either direction; the old
		// one is flushed first to release its resources.
		if (this.buffer == null ||
			this.buffer.getWidth(null) < size.width ||
			this.buffer.getHeight(null) < size.height)
			{
			if (this.buffer != null) this.buffer.flush();
	        this.buffer = createImage(size.width, size.height);
			}
		return this.buffer.getGraphics();
		}

	protected int getTabWidth(int index) throws ArrayIndexOutOfBoundsException
		{
		// With HIDINGTABS every index gets the same width, so index is not range-checked here.
		if ((this.style & HIDINGTABS) == HIDINGTABS)
			{
			return this.maxTabWidth + ((this.style & USEIMAGES) == USEIMAGES ? iconGap + this.iconSize.width : 0);
			}
		if ((this.style & USEIMAGES) == USEIMAGES)
			{
			// Example: measured width 52 plus gap 4 and a 16 px icon gives 72.
			return ((Integer) this.tabWidths.elementAt(index)).intValue() + iconGap + this.iconSize.width;
			}
		return ((Integer) this.tabWidths.elementAt(index)).intValue();
		}

	protected void measureTabs()
		{
		// Re-measures only when addTab cleared the cache or the font differs from the one last
		// measured.
		if (tabWidths.isEmpty() || !getFont().equals(cachedFont))
			{
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
			// If no metrics are available the cache stays empty, so the next paint tries again.
			if (fontMetrics != null)
				{
				tabWidths.setSize(tabs.size());
				maxTabWidth = 0;

				for (int index=0; index<tabs.size(); index++)
					{
					// Example: a 40 px title with iconGap 4 gives 40 + 4 + 8 = 52; icon space is
					// added later by getTabWidth.
					int width = fontMetrics.stringWidth(((TabItem) tabs.elementAt(index)).title) + 2 + 2 + 2 * iconGap;
					maxTabWidth = Math.max(width, maxTabWidth);
					tabWidths.setElementAt(new Integer(width), index);
					}
				}
			cachedFont = getFont();
			}
		}

	protected int computeTabHeight()
		{
		int height = super.getTextHeight();
		if ((this.style & USEIMAGES) == USEIMAGES && this.images != null)
			{
			// With icons the row must fit the icon plus 2 px above and below. Example: text height
			// 15 and icon height 16 give max(19, 20) = 20.
			height = Math.max(height + 4, this.images.getIconSize().height + 2 + 2);
			}
		return height;
		}

	protected void layoutTabs()
		{
		Rectangle bounds = getContentBounds();

		// Only the first component's bounds are checked, since setBounds and this loop give every
		// tab the same rectangle.
		if (tabs.size() > 0 &&
			!((TabItem) this.tabs.elementAt(0)).component.getBounds().equals(bounds))
			{
			for (int index=0; index< tabs.size(); index++)
				{
				((TabItem) this.tabs.elementAt(index)).component.setBounds(bounds);
				}
			}
		}

	private void cacheColors()
		{
		if (this.images != null)
			{
			ColorScheme colorScheme = getColorScheme();
			// Rebuilds the greyed icons from the current shadow and highlight colors.
			this.disabledImages = this.images.createDisabledSet(colorScheme.shadow, colorScheme.highlight);

			Color highlight = colorScheme.highlight;
			// Stores RGB-only copies so refreshDisabledImages can later detect a change of the
			// scheme colors.
			cachedHighlight = new Color(highlight.getRed(), highlight.getGreen(), highlight.getBlue());

			Color shadow = colorScheme.shadow;
			this.cachedShadow = new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue());
			}
		}

		// rebuilds the disabled images in the background when the scheme colors changed
	private void refreshDisabledImages()
		{
		ColorScheme colorScheme = getColorScheme();
		// Only one updater runs at a time; a paint while it runs waits for its repaint. Without
		// images there is nothing to rebuild.
		if (this.images != null && this.updater == null &&
			(!ColorScheme.sameColor(colorScheme.highlight, cachedHighlight) ||
			!ColorScheme.sameColor(colorScheme.shadow, cachedShadow)))
			{
				// A daemon thread does not keep the JVM running, and the rebuild runs at the
				// lowest priority.
				Thread thread = new Thread("DisabledImageListUpdater")
				{
				{
				setDaemon(true);
				setPriority(MIN_PRIORITY);
				}

				public void run()
					{
					// paint keeps using the old disabledImages until this call finishes.
					TabPanel.this.cacheColors();
					// Clearing updater before the repaint lets the following paint start another
					// rebuild if the colors changed again meanwhile.
					TabPanel.this.updater = null;
					TabPanel.this.repaint();
					}
				};
			// updater is set on the painting thread before start, so a second paint sees it and
			// starts no other thread.
			this.updater = thread;
			thread.start();
			}
		}
}
