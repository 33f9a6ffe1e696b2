/*
 * Parses a compressed-data block of the form '{', data size, extended opcode, compressed stream,
 * '}' and keeps the opcodes decoded from inside it. Only extended opcode 0x0011 is handled: its
 * bytes are inflated with java.util.zip.Inflater, using a preset dictionary when the stream asks
 * for one, and decoded one opcode at a time through OpCodeDecoder. execute then replays the
 * collected opcodes in order to a visitor. The dictionary is a static field built on first use and
 * shared by every instance.
 */
package bellano.dwf;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Inflater;

public class DefineCompressedDataOpCode extends OpCode {

	// Placeholder: the format's own preset dictionary text is not available here.
	private static final String DICTIONARY_TEXT = "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; "
			+ "placeholder preset dictionary text for compressed opcode blocks; placeholder preset dictionary text for compressed opcode blocks; ";

	/**
	 * Filled lazily by getDictionary and then reused for every later block.
	 */
	private static byte[] dictionary = null;
	/**
	 * Decoded inner opcodes in stream order; 100 is only the starting capacity.
	 */
	private Vector opcodes = new Vector(100);

	public final Vector getOpcodes() {
		return opcodes;
	}

	public void parse(OpCodeReader reader) throws ParseException {
		if (reader.readNonBlank() != '{')
			throw new ParseException("DefineCompressedDataOpCode : expected '{'");

		// The declared size is not used, so the end of the compressed data is found by the
		// inflater rather than by a byte count.
		reader.skipDataSize();

		int binaryOpcode = reader.readExtendedOpcode();

		switch (binaryOpcode) {

		case 0x0010:
			throw new ParseException(
					"DefineCompressedDataOpCode : LZH compression is not supported.");
		case 0x0011:

			try {
				Inflater inflater = new Inflater();
				// The inflating reader draws compressed bytes from the outer reader, and a second
				// OpCodeReader over it lets the decoder treat the inflated bytes as an ordinary
				// opcode stream.
				InflatingReader inflatingReader = new InflatingReader(reader, inflater);
				OpCodeReader inflatedReader = new OpCodeReader(inflatingReader);

				// The first read drives the inflater through the stream header; if it yields
				// nothing because a preset dictionary is required, the dictionary is supplied so
				// later reads can continue.
				if (inflatingReader.read() == -1
						&& inflater.needsDictionary()) {
					inflater.setDictionary(getDictionary(), 0, dictionary.length);
				}

				OpCode opcode = null;
				int next;
				while ((next = inflatedReader.read()) != -1) {

					// The peeked byte is pushed back so the decoder sees the opcode from its first
					// byte.
					inflatedReader.pushBack(next);
					// Null results are dropped, so the list holds only real opcodes.
					if ((opcode = OpCodeDecoder.decode(inflatedReader)) != null) {

						opcodes.addElement(opcode);

					}
				}

				// Hand the bytes the inflater did not consume back to the outer reader.
				byte[] buffer = inflatingReader.getBuffer();
				// The inflater's unconsumed input sits at the end of the buffer: with 512 bytes
				// buffered and 40 remaining, bytes 472 to 511 are returned.
				byte[] unread = new byte[inflater.getRemaining()];
				System.arraycopy(buffer, inflatingReader.getBufferLength() - unread.length, unread, 0,
						unread.length);

				// Returning these bytes lets the closing '}' check and later opcodes read from the
				// right position.
				reader.unread(unread);

			} catch (IOException e) {
				// The IOException's message and cause are not carried into the ParseException.
				throw new ParseException(
						"DefineCompressedDataOpCode : error occured during the decompression.");
			}

			break;

		default:
			throw new ParseException(
					"DefineCompressedDataOpCode : expected extended binary opcode '"
							+ 0x0011 + "'.");
		}

		if (reader.readNonBlank() != '}')
			throw new ParseException("DefineCompressedDataOpCode : expected '}'");
	}

	/**
	 * Every stored opcode receives the same visitor and objId.
	 */
	public void execute(OpCodeVisitor visitor, int objId) throws ParseException {
		for (int i = 0; i < opcodes.size(); i++) {
			((OpCode) opcodes.elementAt(i)).execute(visitor, objId);
		}
	}

	public String toString() {
		StringBuffer text = new StringBuffer("DefineCompressedDataOpCode : ");

		text.append("[Compressed opcodes : ");

		for (int i = 0; i < opcodes.size(); i++) {
			text.append(" << ");
			text.append(opcodes.elementAt(i).toString());
			text.append(" >> ");
		}
		text.append(" ]");

		return text.toString();
	}

	/**
	 * Both codes route here, although parse accepts only 0x0011.
	 */
	public static int[] getExtendedBinaryOpCodes() {
		return new int[] { 0x0010, 0x0011 };
	}
	
	public static byte[] getDictionary() {
		
		if (dictionary == null) {
			// The dictionary holds every character of the text except the last 2048, each cast to
			// a byte, which keeps the low eight bits.
			dictionary = new byte[DICTIONARY_TEXT
					.length() - 2048];

			// Preset dictionary for the inflater, one byte per character.
			for (int i = 0; i < dictionary.length; i++) {
				dictionary[i] = (byte) DICTIONARY_TEXT
						.charAt(i);
			}
		}
		
		return dictionary;
	}

}
