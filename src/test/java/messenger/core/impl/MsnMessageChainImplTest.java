/*
 * Checks that MsnMessageChainImpl keeps only its newest messages: with capacity 3 and five added,
 * only the last three are returned, newest first, through previous.
 */
package messenger.core.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import messenger.core.message.MsnMessage;
import messenger.core.message.MsnMessageIterator;
import messenger.core.message.outgoing.OutgoingPNG;

import org.junit.Test;

public class MsnMessageChainImplTest {

	@Test
	public void keepsTheNewestMessagesNewestFirst() {
		MsnMessageChainImpl chain = new MsnMessageChainImpl(3);
		MsnMessage[] sent = new MsnMessage[5];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = new OutgoingPNG();
			chain.addMsnMessage(sent[i]);
		}

		MsnMessageIterator it = chain.iterator();
		// Added after the iterator is taken; the asserts show that it does not change what the
		// iterator returns.
		chain.addMsnMessage(new OutgoingPNG());

		assertSame(sent[4], it.previous());
		assertSame(sent[3], it.previous());
		assertSame(sent[2], it.previous());
		assertFalse(it.hasPrevious());
	}
}
