package messenger.core.message;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.Incoming801;
import messenger.core.message.incoming.IncomingADL;
import messenger.core.message.incoming.IncomingCHL;
import messenger.core.message.incoming.IncomingCVR;
import messenger.core.message.incoming.IncomingDEL;
import messenger.core.message.incoming.IncomingError;
import messenger.core.message.incoming.IncomingFQY;
import messenger.core.message.incoming.IncomingGCF;
import messenger.core.message.incoming.IncomingMSG;
import messenger.core.message.incoming.IncomingNFY;
import messenger.core.message.incoming.IncomingNOT;
import messenger.core.message.incoming.IncomingOUT;
import messenger.core.message.incoming.IncomingPUT;
import messenger.core.message.incoming.IncomingQNG;
import messenger.core.message.incoming.IncomingQRY;
import messenger.core.message.incoming.IncomingRML;
import messenger.core.message.incoming.IncomingSBS;
import messenger.core.message.incoming.IncomingSDG;
import messenger.core.message.incoming.IncomingUBN;
import messenger.core.message.incoming.IncomingUSR;
import messenger.core.message.incoming.IncomingUnknown;
import messenger.core.message.incoming.IncomingVER;
import messenger.core.message.incoming.IncomingXFR;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.SocketConnection;
import messenger.core.util.ByteBufferUtils;
import messenger.core.util.CoreConstants;
import messenger.core.util.NumberUtils;
import messenger.core.util.StringUtils;

/**
 * The messages factory. Recognize incoming message data and construct message object.
 *
 */
public final class MessageFactory {

	private static final MessageFactory instance = new MessageFactory();
	private static final Map<String, Class<? extends MsnIncomingMessage>> normalMappingMap = new HashMap<String, Class<? extends MsnIncomingMessage>>();

	/**
     * The normal mapping of message code.
     */
	static {
		normalMappingMap.put("VER", IncomingVER.class);
		normalMappingMap.put("CVR", IncomingCVR.class);

		normalMappingMap.put("XFR", IncomingXFR.class);
		normalMappingMap.put("USR", IncomingUSR.class);
		normalMappingMap.put("OUT", IncomingOUT.class);
		normalMappingMap.put("SDG", IncomingSDG.class);
		normalMappingMap.put("QNG", IncomingQNG.class);
		normalMappingMap.put("CHL", IncomingCHL.class);
		normalMappingMap.put("QRY", IncomingQRY.class);
		normalMappingMap.put("NFY", IncomingNFY.class);
		normalMappingMap.put("PUT", IncomingPUT.class);
		normalMappingMap.put("SBS", IncomingSBS.class);
		normalMappingMap.put("UBN", IncomingUBN.class);
		normalMappingMap.put("NOT", IncomingNOT.class);
		normalMappingMap.put("GCF", IncomingGCF.class);
		normalMappingMap.put("ADL", IncomingADL.class);
		normalMappingMap.put("RML", IncomingRML.class);
		normalMappingMap.put("FQY", IncomingFQY.class);
		normalMappingMap.put("MSG", IncomingMSG.class);
		normalMappingMap.put("DEL", IncomingDEL.class);

		// 801 is all digits but is mapped here, so it never reaches the numeric IncomingError
		// fallback in recognize.
		normalMappingMap.put("801", Incoming801.class);
	}

	/**
	 * Returns the singleton instance of <code>MessageFactory</code>
	 * @return the singleton instance of MessageFactory
	 */
	public static MessageFactory getInstance() {
		return instance;
	}

	private MessageFactory() {}

	/**
     * Recognizes the message data, constructs incoming message object, returns <code>null</code> if the buffer holds no complete head.
     * @param connection the socket connection
     * @param inBuffer the input buffer
     * @return the incoming message object, null if the buffer holds no complete head
     */
	public MsnMessage recognize(SocketConnection connection, ByteBuffer inBuffer) {
		MsnMessage message = null;

		// recognize the head by its three-character code
		if (ByteBufferUtils.indexOf(inBuffer, CoreConstants.SPLIT) >= 0 && inBuffer.remaining() >= 3) {
			// The cast to Buffer calls Buffer.limit(int), which exists on every Java version,
			// unlike the covariant ByteBuffer override. This narrows inBuffer's own limit to
			// position + 3, and the caller sees that narrowed limit.
			String headCode = StringUtils.getString( (ByteBuffer)((Buffer)inBuffer).limit(inBuffer.position() + 3));
			MsnMessenger messenger = connection.getMsnSession().getMessenger();
			// The three head bytes must decode to at least three characters, or substring throws
			// StringIndexOutOfBoundsException.
			String code = headCode.substring(0, 3);

			// Lookup is exact and case-sensitive. The map is filled only in the static initializer
			// and only read afterwards.
			Class<? extends MsnIncomingMessage> messageClass = normalMappingMap.get(code);
			if (messageClass != null) {
				message = getMessageInstance(messageClass, messenger);
			} else {
				// An unmapped three-digit code becomes an error with that number, so "911" gives
				// IncomingError(911).
				if (NumberUtils.isDigits(code)) {
					message = new IncomingError(Integer.parseInt(code));
				} else {
					message = new IncomingUnknown();
				}
			}
		}

		// Null means no SPLIT in the buffer or fewer than three bytes remaining. It also comes
		// back when construction of a mapped class fails.
		return message;
	}

	/**
	 * Creates message object instance.
	 * @param messageClass the message class
	 * @param messenger the Messenger
	 * @return  the message object instance
	 */
	private MsnMessage getMessageInstance(Class<? extends MsnIncomingMessage> messageClass, MsnMessenger messenger) {
		MsnMessage message;
		try {
			// getConstructor finds only public no-argument constructors, so every mapped class
			// needs one.
			Constructor<? extends MsnIncomingMessage> constructor = messageClass.getConstructor();
			message = constructor.newInstance();
		} catch (Exception e) {
			// The failure is reported to listeners rather than thrown. The null result can't be
			// told apart from an incomplete head.
			messenger.getEventDispatcher().fireExceptionCaught(e);
			message = null;
		}
		return message;
	}

}
