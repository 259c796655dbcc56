package messenger.core.message.incoming;

/**
 * This message is received as response to an FQY request.
 *
 */
public class IncomingFQY extends MsnIncomingMessage {

    @Override
    protected boolean isSupportChunkData() {
        // Declares that this response carries a chunk-data body.
        return true;
    }
}
