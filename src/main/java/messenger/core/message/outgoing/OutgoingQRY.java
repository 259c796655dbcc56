/*
 * Computes the challenge answer that follows the QRY line as its payload. setDigestNum stores the
 * challenge, and generateChunkData mixes it with the fixed product id and key into 16 bytes, sent
 * as 32 hex characters. The product id is the only param, and the challenge must be set before the
 * payload is generated.
 */
package messenger.core.message.outgoing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import messenger.core.util.StringUtils;

/**
 * The answer to a CHL challenge: "QRY trId &lt;productId&gt; 32\r\n" and 32 hex digits, computed
 * from the challenge and the product id/key pair.
 */
public class OutgoingQRY extends MsnOutgoingMessage {

	private static final String PRODUCT_ID = "PROD0120PW!CCV9@";
	private static final String PRODUCT_KEY = "C1BX{V4W}Q3*10SM";
	/**
	 * Equals 2^31 - 1: ANDing with it keeps the low 31 bits, and every step of the hash reduces
	 * modulo it.
	 */
	private static final long MODULUS = 0x7FFFFFFFL;

	private String challenge;

	public OutgoingQRY() {
		setCommand("QRY");
		addParam(PRODUCT_ID);
	}

	public void setDigestNum(String challenge) {
		this.challenge = challenge;
	}

	@Override
	protected boolean isSupportChunkData() {
		return true;
	}

	/**
	 * The MD5 of challenge + key, read as four little-endian ints, keys a hash over the
	 * little-endian ints of challenge + product id ('0'-padded to a multiple of 8 bytes); the two
	 * halves of that hash are XORed into the MD5, which is sent as lower case hex.
	 */
	@Override
	protected byte[] generateChunkData() throws Exception {
		ByteBuffer md5 = ByteBuffer.wrap(MessageDigest.getInstance("MD5")
				.digest(StringUtils.getBytes(challenge + PRODUCT_KEY))).order(ByteOrder.LITTLE_ENDIAN);
		long[] md5Parts = new long[4];
		for (int i = 0; i < 4; i++) {
			md5Parts[i] = md5.getInt(i * 4) & MODULUS;
		}

		StringBuilder text = new StringBuilder(challenge).append(PRODUCT_ID);
		// Pads to whole 8-byte blocks, so each loop step can read two ints. For example, a
		// 20-character challenge plus the 16-character id is 36, and four '0's bring it to 40.
		while (text.length() % 8 != 0) {
			text.append('0');
		}
		ByteBuffer chl = ByteBuffer.wrap(StringUtils.getBytes(text.toString())).order(ByteOrder.LITTLE_ENDIAN);

		long high = 0;
		long low = 0;
		for (int i = 0; i < chl.limit(); i += 8) {
			long temp = (0x0E79A9C1L * chl.getInt(i)) % MODULUS;
			temp = (md5Parts[0] * (temp + high) + md5Parts[1]) % MODULUS;
			high = (chl.getInt(i + 4) + temp) % MODULUS;
			high = (md5Parts[2] * high + md5Parts[3]) % MODULUS;
			// low collects each block's result without reduction and is reduced only once, after
			// the loop.
			low += high + temp;
		}
		high = (high + md5Parts[1]) % MODULUS;
		low = (low + md5Parts[3]) % MODULUS;

		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Ints 0 and 2 are XORed with high and ints 1 and 3 with low, each narrowed to 32
			// bits.
			md5.putInt(i * 4, md5.getInt(i * 4) ^ (int) (i % 2 == 0 ? high : low));
		}
		for (int i = 0; i < 16; i++) {
			answer.append(String.format("%02x", md5.get(i) & 0xff));
		}
		return StringUtils.getBytes(answer.toString());
	}
}
