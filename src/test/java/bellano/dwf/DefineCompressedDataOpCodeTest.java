/*
 * Tests compressed-block decoding on byte streams built by hand. block writes '{', a zero data
 * size and a two-byte opcode number, low byte first. compressed deflates a payload with the
 * opcode's preset dictionary, wraps it as opcode 0x0011 and closes it with '}'. The first test
 * nests one block in another and checks nesting, execute forwarding and what the reader still
 * holds after decoding. The second checks each way that decoding is rejected.
 */
package bellano.dwf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class DefineCompressedDataOpCodeTest {

  // '{', a 4-byte data size, the extended opcode number, then the body as given
  private static byte[] block(int opcode, byte[] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write('{');
    // Example: 0x0011 is written as 0x11, 0x00.
    out.writeBytes(new byte[] { 0, 0, 0, 0, (byte) opcode, (byte) (opcode >> 8) });
    out.writeBytes(body);
    return out.toByteArray();
  }

  // a zlib block, as written with the preset dictionary
  private static byte[] compressed(String before, byte[] payload, String after) {
    Deflater deflater = new Deflater();
    // The deflated stream can only be inflated with this same dictionary.
    deflater.setDictionary(DefineCompressedDataOpCode.getDictionary());
    deflater.setInput(payload);
    deflater.finish();
    byte[] buffer = new byte[4096];
    // One deflate call into 4096 bytes holds the small payloads used here.
    byte[] deflated = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(before.getBytes());
    out.writeBytes(block(0x0011, deflated));
    out.writeBytes(("}" + after).getBytes());
    return out.toByteArray();
  }

  private static OpCodeReader reader(byte[] bytes) {
    return new OpCodeReader(new ByteArrayInputStream(bytes));
  }

  @Test
  void decodesANestedCompressedBlockAndExecutesIt() throws Exception {
    // The payload is a single space, so the inner block decodes to no opcodes.
    byte[] inner = compressed(" \n", " ".getBytes(), "\t");
    OpCodeReader reader = reader(compressed("", inner, " Z"));

    DefineCompressedDataOpCode outer = (DefineCompressedDataOpCode) OpCodeDecoder.decode(reader);
    assertEquals(1, outer.getOpcodes().size());
    DefineCompressedDataOpCode nested = (DefineCompressedDataOpCode) outer.getOpcodes().elementAt(0);
    assertEquals(0, nested.getOpcodes().size());
    // The bytes after the outer '}' are still readable, so any bytes read ahead into a raw chunk
    // must have been given back to the reader.
    assertEquals(' ', reader.read());
    assertEquals('Z', reader.read());

    OpCodeVisitor visitor = new OpCodeVisitor() {};
    Object[] reached = new Object[2];
    // A recording opcode is added after parsing, to check that execute reaches two levels down.
    nested.getOpcodes().addElement(new OpCode() {
      public void parse(OpCodeReader r) {
      }

      public void execute(OpCodeVisitor v, int objId) {
        reached[0] = v;
        reached[1] = objId;
      }
    });
    outer.execute(visitor, 7);
    assertSame(visitor, reached[0]);
    assertEquals(7, reached[1]);

    ByteArrayOutputStream two = new ByteArrayOutputStream();
    two.writeBytes(compressed(" ", " ".getBytes(), "\n"));
    two.writeBytes(compressed("", inner, " "));
    // Two blocks in a row: the first holds only white space, and the second holds the inner block,
    // which gives the one nested opcode that is checked next.
    DefineCompressedDataOpCode both = (DefineCompressedDataOpCode) OpCodeDecoder.decode(reader(compressed("", two.toByteArray(), "")));
    assertEquals(2, both.getOpcodes().size());
    assertEquals(1, ((DefineCompressedDataOpCode) both.getOpcodes().elementAt(1)).getOpcodes().size());
  }

  @Test
  void rejectsWhatItCannotDecode() throws Exception {
    assertNull(OpCodeDecoder.decode(reader(" ".getBytes())));
    // Opcode 0x0010 is refused with a message that names LZH.
    ParseException lzh = assertThrows(ParseException.class, () -> OpCodeDecoder.decode(reader(block(0x0010, new byte[8]))));
    assertTrue(lzh.getMessage().contains("LZH"));
    ParseException unknown = assertThrows(ParseException.class, () -> OpCodeDecoder.decode(reader("Q".getBytes())));
    assertTrue(unknown.getMessage().contains("'Q'"));
    assertThrows(ParseException.class, () -> OpCodeDecoder.decode(reader(block(0x0099, new byte[8]))));
    // parse is called directly on data that does not start with '{'.
    assertThrows(ParseException.class, () -> new DefineCompressedDataOpCode().parse(reader("x{".getBytes())));

    byte[] unclosed = compressed("", new byte[0], "");
    // With an empty trailer the last byte is the closing '}', which becomes 'x'.
    unclosed[unclosed.length - 1] = 'x';
    ParseException noBrace = assertThrows(ParseException.class, () -> OpCodeDecoder.decode(reader(unclosed)));
    assertTrue(noBrace.getMessage().contains("'}'"));
  }
}
