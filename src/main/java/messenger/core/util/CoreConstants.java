package messenger.core.util;

import java.nio.ByteBuffer;

/**
 * Constants
 */
public final class CoreConstants {

    /**
     * Line Separator ("\r\n" by default)
     */
    public static final String LINE_SEPARATOR = "\r\n";
    /**
     * Buffer containing LINE_SEPARATOR
     */
    public static final ByteBuffer SPLIT = ByteBuffer.allocateDirect(2);
    /**
     * Buffer containing 2 copies of LINE_SEPARATOR one after another
     */
    public static final ByteBuffer DOUBLE_SPLIT = ByteBuffer.allocateDirect(4);

    /**
     * Default encoding
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    static {
        try {
            // The separator encodes to two bytes in UTF-8, matching the buffer sizes above.
            byte[] buffer = LINE_SEPARATOR.getBytes(DEFAULT_ENCODING);

            SPLIT.put(buffer);
            // Position returns to 0 so readers see the bytes; the limit stays at capacity.
            SPLIT.rewind();

            DOUBLE_SPLIT.put(buffer);
            DOUBLE_SPLIT.put(buffer);
            DOUBLE_SPLIT.rewind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The length of the outgoing/incoming message chains, read from a system property.
     */
    public static final int MESSAGE_OUTGOING_CHAIN_LENGTH = Integer.getInteger("net.sf.jml.messageChainLength", 10);
    /**
     * Falls back to 5 when the property is unset or not a valid integer.
     */
    public static final int MESSAGE_INCOMING_CHAIN_LENGTH = Integer.getInteger("net.sf.jml.messageChainLength", 5);
}
