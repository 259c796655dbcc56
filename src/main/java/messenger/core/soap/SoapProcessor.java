/*
 * Callback that reads a SOAP response body, for successes and faults alike.
 */
package messenger.core.soap;

import java.io.InputStream;

public interface SoapProcessor {
	void processInput(InputStream stream);
}
