/*
 * Reuses IncomingDEL's handling; only the missing trId differs, so the seconds are the first
 * parameter.
 */
package messenger.core.message.incoming;

/**
 * "QNG &lt;seconds&gt;", the answer to PNG: the next keep-alive is due in that many seconds
 * (handled as IncomingDEL does).
 */
public class IncomingQNG extends IncomingDEL {

	@Override
	public boolean isSupportTransactionId() {
		return false;
	}
}
