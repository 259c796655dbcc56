/*
 * Keeps a bounded, synchronised history of messages and hands out iterators over a copy taken when
 * iterator() is called.
 */
package messenger.core.impl;

import java.util.LinkedList;

import messenger.core.message.MsnMessage;
import messenger.core.message.MsnMessageChain;
import messenger.core.message.MsnMessageIterator;

/**
 * The last maxLength messages of a session; the oldest is dropped when a new one comes in.
 */
public class MsnMessageChainImpl implements MsnMessageChain {

	private final int maxLength;
	private final LinkedList<MsnMessage> messages = new LinkedList<MsnMessage>();

	public MsnMessageChainImpl(int maxLength) {
		this.maxLength = maxLength;
	}

	public synchronized void addMsnMessage(MsnMessage message) {
		messages.addLast(message);
		// With maxLength 2 and messages a and b, adding c drops a; with a maxLength of 0 or less,
		// nothing is kept.
		while (messages.size() > maxLength) {
			messages.removeFirst();
		}
	}

	/**
	 * Walks a snapshot, newest first, so messages added meanwhile don't disturb it.
	 */
	public synchronized MsnMessageIterator iterator() {
		final MsnMessage[] snapshot = messages.toArray(new MsnMessage[messages.size()]);
		return new MsnMessageIterator() {
			// Starts past the last element; previous() decrements first, so its first call returns
			// the newest message.
			private int index = snapshot.length;

			public boolean hasPrevious() {
				return index > 0;
			}

			public MsnMessage previous() {
				return snapshot[--index];
			}
		};
	}
}
