package bellano.dwf;

import java.io.IOException;

/**
 * Decodes the opcodes of a drawing file.
 */
public class OpCodeDecoder {

	// '{', the 4-byte data size and the 2-byte number of an extended binary opcode
	static final int HEADER_SIZE = 7;

	/**
	 * The next opcode, parsed, or null where the next byte is white space, which is consumed.
	 */
	public static OpCode decode(OpCodeReader reader) throws ParseException, IOException {
		int c = reader.read();
		if (c == -1) {
			throw new ParseException("OpCodeDecoder : unexpected end of data");
		}
		if (Character.isWhitespace((char) c)) {
			return null;
		}
		if (c != '{') {
			throw new ParseException("OpCodeDecoder : unknown opcode '" + (char) c + "'");
		}

		// The header is read ahead and pushed back, since the opcode's parse reads it itself.
		byte[] header = new byte[HEADER_SIZE];
		header[0] = (byte) c;
		for (int i = 1; i < HEADER_SIZE; i++) {
			if ((c = reader.read()) == -1) {
				throw new ParseException("OpCodeDecoder : unexpected end of data");
			}
			header[i] = (byte) c;
		}
		reader.unread(header);

		int binaryOpcode = (header[5] & 0xFF) | (header[6] & 0xFF) << 8;
		int[] compressed = DefineCompressedDataOpCode.getExtendedBinaryOpCodes();
		for (int i = 0; i < compressed.length; i++) {
			if (compressed[i] == binaryOpcode) {
				OpCode opcode = new DefineCompressedDataOpCode();
				opcode.parse(reader);
				return opcode;
			}
		}
		throw new ParseException("OpCodeDecoder : unknown extended binary opcode 0x"
				+ Integer.toHexString(binaryOpcode));
	}
}
