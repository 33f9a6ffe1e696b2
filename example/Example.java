/*
 * Runs either as a small AWT window or as a one-shot FTP download, and the argument count decides
 * which. With exactly five arguments, download sets the local folder, then connects, logs in and
 * fetches one file, and prints the size of the file written. FTP errors are printed, and other
 * IOExceptions leave main. Otherwise main builds a frame holding a TabPanel with two tabs; the
 * first tab's canvas paints dashed shapes and rotated text through a StyledGraphics wrapper.
 */
import bellano.awt.TabItem;
import bellano.awt.TabPanel;
import bellano.dwf.LinePattern;
import bellano.dwf.StyledGraphics;
import bellano.ftp.FtpClient;
import bellano.ftp.FtpException;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

/**
 * Shows a TabPanel whose first tab draws with StyledGraphics. With the arguments
 * HOST PORT USER PASSWORD FILE it downloads FILE over FTP into the current folder instead.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		// Any other count, including none, falls through to the window.
		if (args.length == 5) {
			download(args);
			return;
		}
		Frame frame = new Frame("bellano example");
		frame.setFont(new Font("Dialog", Font.PLAIN, 12));
		TabPanel tabs = new TabPanel();
		tabs.addTab(new TabItem("Drawing", new Drawing()));
		tabs.addTab(new TabItem("Plain", new Panel()));
		frame.add(tabs);
		frame.setSize(420, 300);
		// A plain AWT Frame does not close itself, so without this listener the close button would
		// do nothing.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}

	private static void download(String[] args) throws IOException {
		FtpClient client = new FtpClient();
		try {
			client.changeLocalDirectory(new File(".").getCanonicalPath());
			// A non-numeric port makes parseInt throw NumberFormatException, which is not caught
			// here.
			client.connect(args[0], Integer.parseInt(args[1]));
			client.login(args[2], args[3]);
			client.downloadFile(args[4]);
			client.disconnect();
			File file = new File(client.getLocalDir(), args[4]);
			// File.length gives 0 where no file exists at that path, so the message would then
			// report 0 bytes.
			System.out.println("Wrote " + file.length() + " bytes to " + file);
		} catch (FtpException e) {
			System.out.println("FTP failed: " + e.getMessage());
		}
	}

	static class Drawing extends Canvas {

		public void paint(Graphics g) {
			StyledGraphics graphics = new StyledGraphics(g);
			graphics.setColor(Color.blue);
			// Dashes 8 px long, with 4 px gaps between them.
			graphics.setDashStyle(new LinePattern(new int[] { 8, 4 }));
			graphics.drawPolygon(new int[] { 20, 180, 140, 40 }, new int[] { 20, 30, 180, 150 }, 4);
			// Four points make one cubic segment, running from (200, 180) to (340, 180).
			graphics.drawCubicCurve(new int[] { 200, 240, 300, 340 }, new int[] { 180, 20, 20, 180 }, 30);
			graphics.setFont(new Font("Dialog", Font.BOLD, 14));
			graphics.setColor(Color.yellow);
			// The yellow box is filled first, with the same text, anchor and angle, so the black
			// text drawn next lands on top of it; in the other order the box would hide the text.
			graphics.fillRotatedTextBounds("Rotated title", 375, 200, 90);
			graphics.setColor(Color.black);
			graphics.drawRotatedString("Rotated title", 375, 200, 90, this);
		}
	}
}
