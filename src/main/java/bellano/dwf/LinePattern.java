package bellano.dwf;

/**
 * A dash pattern: alternating dash and gap lengths in pixels, a dash first.
 */
public class LinePattern {

	// No entries: lines are drawn solid.
	public static final LinePattern SOLID = new LinePattern(new int[0]);

	private int[] segments;

	public LinePattern(int[] segments) {
		this.segments = segments;
	}

	public int[] getSegments() {
		return segments;
	}

	public int getSegmentCount() {
		return segments.length;
	}
}
