/*
 * Checks how protocol command lines are parsed and written. The reading test sends one
 * four-message stream through drain in two reads, split at every byte offset, and expects the same
 * four messages each time. drain picks a message class from the first three characters and stops
 * when a message reports that it is incomplete, leaving those bytes for the next read. The other
 * tests check command text with and without a transaction id, and that a notification lacking a
 * site id is passed over.
 */
package messenger.core.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messenger.core.message.incoming.IncomingError;
import messenger.core.message.incoming.IncomingMSG;
import messenger.core.message.incoming.IncomingNOT;
import messenger.core.message.incoming.IncomingQNG;
import messenger.core.message.incoming.IncomingUSR;
import messenger.core.message.outgoing.OutgoingPNG;
import messenger.core.message.outgoing.OutgoingUSRInitNS;
import messenger.core.util.StringUtils;

import org.junit.Test;

public class MsnMessageTest {

	/**
	 * Four messages: a USR with id 3 and four params, an MSG whose 5-byte payload holds a CRLF of
	 * its own, a QNG with one param and no id, and a 241 line with id 6 whose 3 trailing bytes
	 * must also be consumed.
	 */
	private static final String STREAM = "USR 3 SSO S MBI_KEY_OLD bm9uY2U=\r\n"
			+ "MSG Hotmail Hotmail 5\r\nab\r\nc"
			+ "QNG 50\r\n"
			+ "241 6 3\r\nxyz";

	/**
	 * Reads the stream as SocketConnection does, the bytes arriving in two reads split at every
	 * possible point.
	 */
	@Test
	public void readsWholeMessagesHoweverTheBytesAreSplit() {
		byte[] bytes = StringUtils.getBytes(STREAM);
		// Split 0 and split equal to the length cover an empty first read and an empty second
		// read.
		for (int split = 0; split <= bytes.length; split++) {
			// 256 bytes hold the whole stream, so the second put never overflows.
			ByteBuffer buffer = ByteBuffer.allocate(256);
			List<MsnMessage> read = new ArrayList<MsnMessage>();
			buffer.put(bytes, 0, split);
			drain(buffer, read);
			buffer.put(bytes, split, bytes.length - split);
			drain(buffer, read);

			assertEquals(4, read.size());
			assertMessage(read.get(0), 3, "SSO", "S", "MBI_KEY_OLD", "bm9uY2U=");
			assertMessage(read.get(1), 0, "Hotmail", "Hotmail");
			// The payload is taken by its length, not by line ends, so its inner CRLF is kept.
			assertEquals("ab\r\nc", StringUtils.getString(read.get(1).getChunkData()));
			assertMessage(read.get(2), 0, "50");
			assertMessage(read.get(3), 6);
			// Every byte was consumed, the error line's payload included, so compact leaves
			// nothing behind.
			assertEquals(0, buffer.position());
		}
	}

	@Test
	public void writesCommandsWithAndWithoutTransactionId() throws Exception {
		OutgoingUSRInitNS usr = new OutgoingUSRInitNS();
		usr.setUserId("alice@example.com");
		usr.setTransactionId(3);
		assertEquals("USR 3 SSO I alice@example.com\r\n", text(usr));
		assertEquals("PNG\r\n", text(new OutgoingPNG()));
	}

	@Test
	public void notificationWithoutSiteIdIsPassedOver() {
		IncomingNOT not = new IncomingNOT();
		assertTrue(not.readFromBuffer(ByteBuffer.wrap(StringUtils.getBytes("NOT 22\r\n<NOTIFICATION id=\"1\"/>"))));
		not.messageReceived(null);
	}

	private static void drain(ByteBuffer buffer, List<MsnMessage> read) {
		buffer.flip();
		// Three bytes are the fewest that show the command code; fewer wait for the next read.
		while (buffer.remaining() >= 3) {
			// The first three characters pick the class, and any code other than USR, MSG or QNG
			// is parsed as error 241.
			String code = StringUtils.getString(buffer).substring(0, 3);
			MsnMessage message = code.equals("USR") ? new IncomingUSR() : code.equals("MSG") ? new IncomingMSG()
					: code.equals("QNG") ? new IncomingQNG() : new IncomingError(241);
			int position = buffer.position();
			// An incomplete message must return false and leave the position unchanged, so the
			// same bytes are parsed again after the next read.
			if (!message.readFromBuffer(buffer)) {
				assertEquals(position, buffer.position());
				break;
			}
			read.add(message);
		}
		// compact moves the unread bytes to the front and readies the buffer for the next put.
		buffer.compact();
	}

	private static void assertMessage(MsnMessage message, long trId, String... params) {
		assertEquals(trId, message.getTransactionId());
		List<String> actual = new ArrayList<String>();
		// Collecting the params into a list makes both their order and their count part of the
		// comparison.
		for (int i = 0; i < message.getParamCount(); i++) {
			actual.add(message.getParam(i));
		}
		assertEquals(Arrays.asList(params), actual);
	}

	private static String text(MsnMessage message) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (ByteBuffer buffer : message.toByteBuffer()) {
			// Each buffer is read from its start up to its limit.
			byte[] bytes = new byte[buffer.limit()];
			buffer.get(bytes);
			sb.append(StringUtils.getString(bytes));
		}
		return sb.toString();
	}
}
