package messenger.core.message.incoming;

/**
 * This message is used as response to GCF command when requesting current configuration.
 *
 */
public class IncomingGCF extends MsnIncomingMessage {

    @Override
    protected boolean isSupportChunkData() {
        // The configuration arrives as a chunk-data body, not as parameters.
        return true;
    }
}
