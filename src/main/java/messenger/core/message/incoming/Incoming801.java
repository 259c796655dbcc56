/*
 * Reads a chunk payload of three space-separated integers and stores them, keyed by this command's
 * transaction id, in the shared rate-control singleton.
 */
package messenger.core.message.incoming;

import messenger.core.p2p.RateControl801;
import messenger.core.session.MsnSession;

/**
 * This message carries rate control data (wait, window, timeout) from the server for p2p transfers.
 */
public class Incoming801 extends MsnIncomingMessage {

    @Override
    public boolean isSupportTransactionId() {
        return true;
    }

    @Override
    protected boolean isSupportChunkData() {
        return true;
    }

    @Override
    public void messageReceived(MsnSession session) {
        // Values are taken by position, so a payload of "5 10 30" gives wait 5, window 10 and
        // timeout 30.
        String[] values = new String(getChunkData()).split(" ");
        int wait = Integer.parseInt(values[0]);
        int window = Integer.parseInt(values[1]);
        int timeout = Integer.parseInt(values[2]);

        RateControl801.getInstance().updateData(getTransactionId(), wait, window, timeout);
    }

}
