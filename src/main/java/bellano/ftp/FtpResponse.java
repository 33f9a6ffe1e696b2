package bellano.ftp;

/**
 * One reply of an FTP server: the first digit of its code (0 where no reply came) and its whole
 * text, every line.
 */
public class FtpResponse {

	private int code;
	private String text;

	public FtpResponse(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
