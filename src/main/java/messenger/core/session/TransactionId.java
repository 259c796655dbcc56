/*
 * Hands out transaction ids 1, 2, 3 and on under a lock, wrapping to 1 after 0xFFFFFFFF.
 */
package messenger.core.session;

final class TransactionId {

	private long trId = 0;

	TransactionId() {
	}

	public synchronized long nextTransactionId() {
		trId++;
		if (trId > 0xFFFFFFFFL) {
			trId = 1L;
		}
		return trId;
	}

	@Override
	public String toString() {
		return String.valueOf(trId);
	}
}
