/*
 * Checks the challenge answer: with a digest number and transaction id 7, toByteBuffer gives the
 * command line ending in the payload length 32 as the first buffer and a 32-character hex digest
 * as the second.
 */
package messenger.core.message.outgoing;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import messenger.core.util.StringUtils;

import org.junit.Test;

public class OutgoingQRYTest {

	@Test
	public void answersTheChallenge() throws Exception {
		OutgoingQRY qry = new OutgoingQRY();
		qry.setDigestNum("22210219642164014968");
		qry.setTransactionId(7);

		ByteBuffer[] buffers = qry.toByteBuffer();

		assertEquals("QRY 7 PROD0120PW!CCV9@ 32\r\n", StringUtils.getString(buffers[0]));
		assertEquals("6e92a312bf6b70ee58e75a1e3315695c", StringUtils.getString(buffers[1]));
	}
}
