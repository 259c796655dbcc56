package messenger.core.message.incoming;

import messenger.core.session.MsnSession;
import messenger.core.util.NumberUtils;

/**
 * This message carries the number of seconds to wait before the next keep-alive.
 *
 */
public class IncomingDEL extends MsnIncomingMessage {

    @Override
    public boolean isSupportTransactionId() {
        return true;
    }

    public int getWaitSeconds() {
        // -1 is the fallback given to stringToInt, and it selects the default below.
        return NumberUtils.stringToInt(getParam(0),-1);
    }

    /**
     * Passes the keep-alive interval in milliseconds to the messenger.
     */
    @Override
    public void messageReceived(MsnSession session) {
        int ping = getWaitSeconds();
        
        // Seconds become milliseconds, e.g. 45 becomes 45000. Zero or negative values use 60
        // seconds instead.
        if (ping > 0){
        	session.getMessenger().keepAliveReceived(ping * 1000);
        }else{
        	session.getMessenger().keepAliveReceived(60000);// default milliseconds
        }
    }
}
