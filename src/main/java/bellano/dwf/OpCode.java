package bellano.dwf;

/**
 * One opcode of a drawing file: parsed from a reader, then executed against a visitor.
 */
public abstract class OpCode {

	public abstract void parse(OpCodeReader reader) throws ParseException;

	public abstract void execute(OpCodeVisitor visitor, int objId) throws ParseException;
}
