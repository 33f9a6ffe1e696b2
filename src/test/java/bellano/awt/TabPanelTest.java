/*
 * Tests TabPanel by painting it into an off-screen 400x200 image and passing mouse and focus
 * events straight to it, then checking the selection, which pages are visible and the pixel
 * colours. panel() fixes the font, the colours and the bounds so that pixel counts repeat from run
 * to run. tabStart and count rebuild the tab geometry from getInnerBounds, getTabWidth and
 * tabHeight, taking tabs to start 2 px in and to sit 4 px apart. The last test also counts live
 * threads named DisabledImageListUpdater, to check that a colour-scheme change rebuilds the
 * disabled icons in one background thread.
 */
package bellano.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TabPanelTest {

	private static final int USEIMAGES = 2;

	/**
	 * Shared pages: the i-th title gets pages[i], so a panel takes at most three titles, and a
	 * fourth would throw ArrayIndexOutOfBoundsException.
	 */
	private final Canvas[] pages = { new Canvas(), new Canvas(), new Canvas() };

	private TabPanel panel(String... titles) {
		return panel(new TabPanel(), titles);
	}

	private TabPanel panel(TabPanel panel, String... titles) {
		panel.setFont(new Font("Dialog", Font.PLAIN, 12));
		panel.setForeground(Color.black);
		panel.setBackground(Color.lightGray);
		// White highlight and blue shadow differ from the black text and the lightGray background,
		// so count can tell title text from engraved pixels.
		panel.getColorScheme().highlight = Color.white;
		panel.getColorScheme().shadow = Color.blue;
		panel.setBounds(0, 0, 400, 200);
		for (int i = 0; i < titles.length; i++)
			panel.addTab(new TabItem(titles[i], pages[i]));
		return panel;
	}

	private BufferedImage paint(TabPanel panel) {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		panel.paint(graphics);
		graphics.dispose();
		return image;
	}

	private void press(TabPanel panel, int x) {
		// processMouseEvent is called directly, so the selection changes before this returns; y 10
		// is taken to fall in the tab row.
		panel.processMouseEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, 10, 1, false));
	}

	// the left edge of a tab, as paint places it
	private int tabStart(TabPanel panel, int index) {
		// Example: with tab widths 50 and 60, tab 2 starts at inner x + 2 + 54 + 64, which is
		// inner x + 120.
		int x = panel.getInnerBounds().x + 2;
		for (int i = 0; i < index; i++)
			x += panel.getTabWidth(i) + 4;
		return x;
	}

	// pixels of the colour inside a tab, its borders left out
	private int count(TabPanel panel, BufferedImage image, int index, Color color) {
		int top = panel.getInnerBounds().y;
		int found = 0;
		// Starts 3 px in from the tab's left edge and 5 px below the top, so the border lines are
		// not counted.
		for (int x = tabStart(panel, index) + 3; x <= tabStart(panel, index) + panel.getTabWidth(index); x++)
			for (int y = top + 5; y <= top + panel.tabHeight; y++)
				if (image.getRGB(x, y) == color.getRGB())
					found++;
		return found;
	}

	private IconSet greenIcons(int size, int count) {
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics graphics = icon.getGraphics();
			graphics.setColor(Color.green);
			// Fully opaque, so createDisabledSet turns every pixel to the shadow colour, which is
			// why a disabled tab shows 16x16 blue pixels and no green.
			graphics.fillRect(0, 0, size, size);
			images[i] = icon;
		}
		return new IconSet(images, new Dimension(size, size));
	}

	private List<Thread> updaters() {
		List<Thread> found = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("DisabledImageListUpdater"))
				found.add(thread);
		return found;
	}

	@Test
	void pressingATabShowsOnlyItsComponent() {
		TabPanel panel = panel("One", "Two", "Three");
		paint(panel);
		// After the first paint, tab 0 is selected and only its page is visible.
		assertTrue(pages[0].isVisible());
		assertFalse(pages[1].isVisible() || pages[2].isVisible());

		press(panel, tabStart(panel, 1) + 5);
		assertEquals(1, panel.getSelectedIndex());
		assertTrue(pages[1].isVisible());
		assertFalse(pages[0].isVisible() || pages[2].isVisible());
		// The selected page is moved to the content area.
		assertEquals(panel.getContentBounds(), pages[1].getBounds());
	}

	@Test
	void disabledTabsPressesPastTheLastTabAndBadTabsChangeNothing() {
		TabPanel panel = panel("One", "Two");
		paint(panel);
		panel.setTabEnabled(1, false);
		panel.setSelectedIndex(1);
		press(panel, tabStart(panel, 1) + 5);
		// Both setSelectedIndex and a press on a disabled tab leave tab 0 selected.
		assertEquals(0, panel.getSelectedIndex());

		panel.setTabEnabled(1, true);
		// x 390 lies past both tabs, so the press changes nothing.
		press(panel, 390);
		assertEquals(0, panel.getSelectedIndex());
		assertTrue(pages[0].isVisible());

		assertThrows(ArrayIndexOutOfBoundsException.class, () -> panel.setSelectedIndex(5));
		assertThrows(IllegalArgumentException.class, () -> panel.addTab(new TabItem(null, new Canvas())));
		assertThrows(IllegalArgumentException.class, () -> panel.addTab(new TabItem("Four", null)));
	}

	@Test
	void paintsTheTitles() {
		// a panel with no tab yet paints its border and ignores presses and focus
		TabPanel empty = panel();
		// The left border line at the inner bounds is painted in the highlight colour.
		assertEquals(Color.white.getRGB(), paint(empty).getRGB(empty.getInnerBounds().x, 100));
		press(empty, 10);
		empty.processFocusEvent(new FocusEvent(empty, FocusEvent.FOCUS_GAINED));
		assertEquals(0, empty.getSelectedIndex());

		TabPanel panel = panel("One", "Two");
		BufferedImage image = paint(panel);
		assertTrue(count(panel, image, 0, Color.black) > 10);
		assertTrue(count(panel, image, 1, Color.black) > 10);
	}

	@Test
	void paintsIconsInATabRowThatFitsThem() {
		TabPanel panel = panel("One", "Two");
		panel.setStyle(USEIMAGES);
		panel.setImages(greenIcons(30, 2));
		BufferedImage image = paint(panel);
		// The row height is expected to be the 30 px icon plus 4.
		assertEquals(34, panel.tabHeight);
		assertTrue(count(panel, image, 1, Color.green) >= 30 * 30);
	}

	@Test
	void paintsADisabledTabEngraved() throws Exception {
		TabPanel panel = panel("One", "Two");
		panel.setTabEnabled(1, false);
		BufferedImage image = paint(panel);
		// A disabled title has no black text and is drawn engraved in shadow and highlight.
		assertEquals(0, count(panel, image, 1, Color.black));
		assertTrue(count(panel, image, 1, Color.blue) > 10);
		assertTrue(count(panel, image, 1, Color.white) > 10);

		panel.setStyle(USEIMAGES);
		panel.setImages(greenIcons(16, 2));
		image = paint(panel);
		assertEquals(0, count(panel, image, 1, Color.green));
		assertTrue(count(panel, image, 1, Color.blue) >= 16 * 16);
		assertTrue(count(panel, image, 0, Color.green) > 0);

		// a scheme change rebuilds the disabled icons in one background thread, however often paint
		// runs meanwhile, and starts none once the icons are gone
		AtomicInteger repaints = new AtomicInteger();
		// repaint only counts its calls, so the test can see the one repaint that the updater asks
		// for when it is done.
		panel = panel(new TabPanel() {
			public void repaint() {
				repaints.incrementAndGet();
			}
		}, "One", "Two");
		Object gate = new Object();
		// While the test holds gate, the updater blocks inside createDisabledSet and stays alive,
		// so the three paints below run while it is still being counted.
		panel.setImages(new IconSet(greenIcons(16, 2).images, new Dimension(16, 16)) {
			public IconSet createDisabledSet(Color shadow, Color highlight) {
				synchronized (gate) {
					return super.createDisabledSet(shadow, highlight);
				}
			}
		});
		// Changing the live scheme is the change that the next paint reacts to.
		panel.getColorScheme().shadow = Color.red;
		synchronized (gate) {
			for (int i = 0; i < 3; i++)
				paint(panel);
			assertEquals(1, updaters().size());
		}
		for (Thread updater : updaters())
			updater.join();
		assertEquals(1, repaints.get());

		// With no icons, a scheme change starts no updater and no repaint, so the count stays at
		// 1.
		panel.setImages(null);
		panel.getColorScheme().shadow = Color.blue;
		paint(panel);
		for (Thread updater : updaters())
			updater.join();
		assertEquals(1, repaints.get());
	}
}
