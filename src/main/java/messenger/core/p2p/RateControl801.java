/*
 * Paces outgoing transactions by a server-supplied wait: updateData records a transaction id and a
 * wait in seconds, and checkWait801 blocks the caller before the transaction that follows. One
 * shared instance serves every caller, and both methods lock it, so updateData's notify can wake a
 * caller waiting in checkWait801.
 */
package messenger.core.p2p;

/* Rate control for server 801 */
public class RateControl801 {
	private static final String TAG = RateControl801.class.getSimpleName();
	private int wait = 0;
	private long receivedTimestamp;
	private long trId = 0;
	private int window = 6;
	private int maxWait = 6;

	private static RateControl801 rateControl = null;
	
	public static RateControl801 getInstance() {
		if (rateControl == null)
			rateControl = new RateControl801();
		return rateControl;
	}

	private RateControl801(){
	}
	
	public synchronized void updateData(long trId, int wait, int maxWait, int window) {
		this.trId = trId;
		this.wait = wait;
		this.receivedTimestamp = System.currentTimeMillis();
		notify();
	}

	/**
	 * Blocks only for the transaction right after the recorded one, or one a window beyond it.
	 * With trId 10 and window 6, id 11 sleeps the wait less the time since it arrived; id 17
	 * clears trId and waits up to maxWait seconds for updateData, then sleeps only if that update
	 * recorded 16.
	 */
	public synchronized void checkWait801(long transactionId) {
		if (this.trId > 0) {
			boolean isThisInTheWindow = false;
			boolean isInWaitingWindow = false;
			long expectedTransactionId = transactionId - 1; // wait should be received from previous transactionId message
			if (expectedTransactionId == this.trId)
				isThisInTheWindow = true;
			if ( expectedTransactionId == this.trId + window)
				isInWaitingWindow = true;
			
			if ( isThisInTheWindow || isInWaitingWindow) {
				try {
					if (!isThisInTheWindow) {
						this.trId = 0;
						wait(maxWait * 1000);
					}
					
					if (expectedTransactionId == this.trId && wait > 0)
						this.sleep(wait * 1000 - (System.currentTimeMillis() - receivedTimestamp));
				} catch (InterruptedException e) {
					e.printStackTrace();
	            }
			}
			
		}
	}
	
	private void sleep(long milliseconds) {
		if (milliseconds > 0) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
