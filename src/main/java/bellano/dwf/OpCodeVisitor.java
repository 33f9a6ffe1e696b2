package bellano.dwf;

/**
 * What opcodes are executed against.
 */
public interface OpCodeVisitor {
}
