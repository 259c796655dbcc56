/*
 * Turns the binary content of an incoming SDG into a list of P2P messages. getP2PMessages walks
 * the bridging offsets, reads a binary header at each and copies out its payload. Session 0
 * payloads go through getSlpMessage, which joins split SLP data in a static buffer shared across
 * calls, and createSLPMessage then parses the text into invite, bye, OK or decline messages. Other
 * sessions become binary data messages, and zero-size payloads become empty messages.
 */
package messenger.core.p2p.msg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import messenger.core.message.incoming.IncomingSDG;
import messenger.core.util.GUID;

public class P2PMessageFactory {

	private static final String TAG = P2PMessageFactory.class.getSimpleName();

	/**
	 * Static, so chunks arriving in separate SDGs can be joined. An entry is removed only once it
	 * completes, and an incomplete one stays indefinitely.
	 */
	private static ArrayList<MsnPartialSlp> slpBuffer = new ArrayList<MsnPartialSlp>();

	/**
	 * Linear scan that returns the first partial matching the sender endpoint and sequence number,
	 * or null.
	 */
	private static MsnPartialSlp getPartialSlp(GUID senderEP, long sequenceNumber){
		Iterator<MsnPartialSlp> iterator = slpBuffer.iterator();
		while(iterator.hasNext()){
			MsnPartialSlp slp = iterator.next();
			if(slp.isSuitableFor(senderEP, sequenceNumber)){
				return slp;
			}
		}

		return null;
	}

	private static MsnP2PMessage getSlpMessage(IncomingSDG sdg, MsnP2PBinaryHeaderv2 binaryHeader, byte[] data){
		// Remaining data above zero means more chunks follow, so this chunk is stored in a new or
		// matching partial and null is returned.
		if(binaryHeader.getRemainingData() > 0){
			MsnPartialSlp partialSlp = getPartialSlp(sdg.getSenderEP(),
					binaryHeader.getSequenceNumber());
			if(partialSlp == null){
				partialSlp = new MsnPartialSlp(sdg.getSenderEP(), binaryHeader, data);
				slpBuffer.add(partialSlp);
			}else{
				partialSlp.addData(binaryHeader, data);
			}

			//wait next data			
		}else{
			// Last chunk: with no partial on record the data was a whole message; otherwise it is
			// appended and parsed only once isComplete holds.
			MsnPartialSlp partialSlp = getPartialSlp(sdg.getSenderEP(), binaryHeader.getSequenceNumber());
			if(partialSlp == null){
				return createSLPMessage(sdg, binaryHeader, data);
			}else{
				partialSlp.addData(binaryHeader, data);
				if(partialSlp.isComplete()){
					slpBuffer.remove(partialSlp);
					return createSLPMessage(sdg, partialSlp.getBinaryHeader(), partialSlp.getData());
				}else{
					//wait next data
				}
			}				
		}

		return null;
	}

	private static MsnP2PMessage createSLPMessage(IncomingSDG sdg, MsnP2PBinaryHeaderv2 binaryHeader, byte[] data){
		if(data != null){
			MsnSlpMessage slpMessage = MsnSlpMessage.parseSlpData(data);

			// Requests with no recognised method, and responses with ERROR or UNKNOWN status,
			// return null, so the caller adds nothing.
			if(slpMessage.isRequest()){
				MsnSlpRequest request = (MsnSlpRequest) slpMessage;
				if(request.getMethod() == null)
					return null;
				switch (request.getMethod()) {
				case INVITE:
					return new MsnP2PInvite(sdg, binaryHeader, request);
				case BYE:
					return new MsnP2PBye(sdg, binaryHeader, request);
				default:
					break;
				}
			}else{
				MsnSlpResponse response = (MsnSlpResponse) slpMessage;
				switch (response.getStatus()) {
				case OK:
					return new MsnP2POk(sdg, binaryHeader, response);
				case DECLINE:
					return new MsnP2PDecline(sdg, binaryHeader, response);
				default:
					break;
				}
			}
		}

		return null;
	}

	public static List<MsnP2PMessage> getP2PMessages(IncomingSDG sdg) {
		List<MsnP2PMessage> p2pMessages = new ArrayList<MsnP2PMessage>();

		byte[] content = sdg.getBinaryContent();
		if(content == null || content.length == 0)
			return p2pMessages;

		ArrayList<Integer> messagesOffsets = sdg.getBridgingOffsets();

		for(Integer offset: messagesOffsets){
			// Skips offsets that are null, negative or past the end of the content.
			if(offset == null || offset < 0 || offset >= content.length)
				continue;
			MsnP2PBinaryHeaderv2 binaryHeader = MsnP2PBinaryHeaderv2.fromBuffer(content, offset);
			int dataSize = binaryHeader.getDataSize();
			//check message type
			if(dataSize > 0){
				// Computed as a long so that a large offset plus the header length cannot overflow
				// int. For example, length 100, offset 90 and bytesRead 48 give 138, which is past
				// the end and skipped. The subtraction check keeps dataStart plus dataSize within
				// the content.
				long dataStart = (long) offset + binaryHeader.getBytesRead();
				if(dataStart < 0 || dataStart > content.length
						|| dataSize > content.length - dataStart)
					continue;
				// Copies the payload into its own array, so later messages do not share the SDG
				// buffer.
				ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize);
				byteBuffer.put(content, (offset + binaryHeader.getBytesRead()), dataSize);
				byte[] data = byteBuffer.array();

				if(binaryHeader.getSessionID() == 0){ //SLP messages
					MsnP2PMessage slpMessage = getSlpMessage(sdg, binaryHeader, data);
					if(slpMessage != null)
						p2pMessages.add(slpMessage);
				}else{//binary data message
					p2pMessages.add(new MsnP2PBinaryData(sdg, binaryHeader, data));
				}	
			}else{//empty p2p message
				p2pMessages.add(new MsnP2PEmpty(sdg, binaryHeader));
			}
		}

		return p2pMessages;
	}

}
