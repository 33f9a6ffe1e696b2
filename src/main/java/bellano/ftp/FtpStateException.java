package bellano.ftp;

/**
 * Thrown where a call needs a connection or a login that is not there.
 */
public class FtpStateException extends FtpException {

	public FtpStateException(String message) {
		super(message);
	}
}
