/*
 * Multi-part MIME PUT message that reports transaction id support.
 */
package messenger.core.message.incoming;

public class IncomingPUT extends IncomingMultiMime {

	@Override
	public boolean isSupportTransactionId() {
		return true;
	}

}
