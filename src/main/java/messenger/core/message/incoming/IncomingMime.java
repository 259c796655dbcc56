/*
 * Base class for MIME-formatted incoming messages. When the message arrives, the chunk payload is
 * read as header lines into mimeStrings, and the Content-Type value is kept without its
 * parameters. An empty or absent payload leaves both unset. Subclasses call this messageReceived
 * first, then read headers through getContentType, getMimeVersion or mimeStrings.
 */
package messenger.core.message.incoming;

import messenger.core.session.MsnSession;
import messenger.core.util.StringHolder;

/**
 *
 * Represents a MIME message.
 */
public abstract class IncomingMime extends MsnIncomingMessage {

    private String contentType;
    protected StringHolder mimeStrings = new StringHolder();

    @Override
    protected boolean isSupportChunkData() {
        return true;//Mime message is chunk data message type
    }

    public String getMimeVersion() {
        return mimeStrings.getProperty("MIME-Version");
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public void messageReceived(MsnSession session) {
        byte[] buf = getChunkData();
        if (buf != null && buf.length != 0) {
            mimeStrings.addProperties(new String(getChunkData()));

            // Get the content type
            contentType = mimeStrings.getProperty("Content-Type");
            if (contentType != null) {
                // The content type is the first part before ';'
                int separatorIndex = contentType.indexOf(';');
                if (separatorIndex >= 0) {
                    contentType = contentType.substring(0, separatorIndex);
                }
            }
        }
    }
}
