package bellano.ftp;

public class FtpException extends Exception {

	public FtpException() {
		super();
	}

	public FtpException(String message) {
		super(message);
	}

	// The server's reply is added to the message, so a caller sees why the server refused.
	public FtpException(String message, FtpResponse response) {
		super(message + " " + response.getText().trim());
	}
}
