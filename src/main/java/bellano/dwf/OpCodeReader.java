package bellano.dwf;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the bytes of opcodes; bytes read ahead can be pushed back.
 */
public class OpCodeReader extends PushbackInputStream {

	// The pushback room holds what an InflatingReader hands back plus an opcode header.
	public OpCodeReader(InputStream in) {
		super(in, InflatingReader.BUFFER_SIZE + OpCodeDecoder.HEADER_SIZE);
	}

	// The next byte that is not white space, -1 at the end.
	public int readNonBlank() throws ParseException {
		int c;
		do {
			c = readByte();
		} while (c != -1 && Character.isWhitespace((char) c));
		return c;
	}

	// Skips the 4-byte data size of an extended binary opcode.
	public void skipDataSize() throws ParseException {
		for (int i = 0; i < 4; i++) {
			readRequiredByte();
		}
	}

	// The 2-byte little-endian number of an extended binary opcode.
	public int readExtendedOpcode() throws ParseException {
		return readRequiredByte() | readRequiredByte() << 8;
	}

	public void pushBack(int b) throws IOException {
		unread(b);
	}

	private int readByte() throws ParseException {
		try {
			return read();
		} catch (IOException e) {
			throw new ParseException("OpCodeReader : " + e.getMessage());
		}
	}

	private int readRequiredByte() throws ParseException {
		int c = readByte();
		if (c == -1) {
			throw new ParseException("OpCodeReader : unexpected end of data");
		}
		return c;
	}
}
