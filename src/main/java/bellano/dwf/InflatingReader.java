package bellano.dwf;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflated bytes of a zlib stream read from an OpCodeReader, in chunks of raw bytes.
 */
public class InflatingReader extends InputStream {

	static final int BUFFER_SIZE = 1024;

	private OpCodeReader reader;
	private Inflater inflater;
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength;
	private byte[] single = new byte[1];

	public InflatingReader(OpCodeReader reader, Inflater inflater) {
		this.reader = reader;
		this.inflater = inflater;
	}

	// The next inflated byte; -1 when the inflater is finished or needs a dictionary, or the
	// reader ends.
	public int read() throws IOException {
		try {
			while (inflater.inflate(single, 0, 1) == 0) {
				if (inflater.finished() || inflater.needsDictionary()) {
					return -1;
				}
				if (inflater.needsInput()) {
					int length = reader.read(buffer, 0, buffer.length);
					if (length == -1) {
						return -1;
					}
					bufferLength = length;
					inflater.setInput(buffer, 0, bufferLength);
				}
			}
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		}
		return single[0] & 0xFF;
	}

	// The raw chunk last handed to the inflater.
	public byte[] getBuffer() {
		return buffer;
	}

	public int getBufferLength() {
		return bufferLength;
	}
}
