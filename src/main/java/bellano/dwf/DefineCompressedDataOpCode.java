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

	private static byte[] dictionary = null;
	private Vector opcodes = new Vector(100);

	public final Vector getOpcodes() {
		return opcodes;
	}

	public void parse(OpCodeReader reader) throws ParseException {
		if (reader.readNonBlank() != '{')
			throw new ParseException("DefineCompressedDataOpCode : expected '{'");

		reader.skipDataSize();

		int binaryOpcode = reader.readExtendedOpcode();

		switch (binaryOpcode) {

		case 0x0010:
			throw new ParseException(
					"DefineCompressedDataOpCode : LZH compression is not supported.");
		case 0x0011:

			try {
				Inflater inflater = new Inflater();
				InflatingReader inReader = new InflatingReader(reader, inflater);
				OpCodeReader r = new OpCodeReader(inReader);

				if (inReader.read() == -1
						&& inflater.needsDictionary()) {
					inflater.setDictionary(getDictionary(), 0, dictionary.length);
				}

				OpCode o = null;
				while ((binaryOpcode = r.read()) != -1) {

					r.pushBack(binaryOpcode);
					if ((o = OpCodeDecoder.decode(r)) != null) {

						opcodes.addElement(o);

					}
				}

				// Hand the bytes the inflater did not consume back to the outer reader.
				byte[] b = inReader.getBuffer();
				byte[] unread = new byte[inflater.getRemaining()];
				System.arraycopy(b, inReader.getBufferLength() - unread.length, unread, 0,
						unread.length);

				reader.unread(unread);

			} catch (IOException e) {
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

	public void execute(OpCodeVisitor visitor, int objId) throws ParseException {
		for (int i = 0; i < opcodes.size(); i++) {
			((OpCode) opcodes.elementAt(i)).execute(visitor, objId);
		}
	}

	public String toString() {
		StringBuffer opCodes = new StringBuffer("DefineCompressedDataOpCode : ");

		opCodes.append("[Compressed opcodes : ");

		for (int i = 0; i < opcodes.size(); i++) {
			opCodes.append(" << ");
			opCodes.append(opcodes.elementAt(i).toString());
			opCodes.append(" >> ");
		}
		opCodes.append(" ]");

		return opCodes.toString();
	}

	public static int[] getExtendedBinaryOpCodes() {
		int[] opCodes = new int[] { 0x0010, 0x0011 };
		return opCodes;
	}
	
	public static byte[] getDictionary() {
		
		if (dictionary == null) {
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
