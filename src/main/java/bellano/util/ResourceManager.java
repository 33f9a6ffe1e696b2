package bellano.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the messages of one resource bundle, for the default locale.
 */
public class ResourceManager {

	private ResourceBundle bundle;

	public ResourceManager(String bundleName) {
		this.bundle = ResourceBundle.getBundle(bundleName);
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}

	// Fills {0} of the message with the argument.
	public String formatMessage(String key, String argument) {
		return MessageFormat.format(getMessage(key), new Object[] { argument });
	}
}
