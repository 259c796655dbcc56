/*
 * Base for peer messages between two endpoints. The sender and destination are fixed with their
 * GUIDs in the routing header, and subclasses supply binaryData as the body. generateChunkData
 * writes the three header blocks, each followed by CRLF, and then appends the binary body.
 */
package messenger.core.message.outgoing;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import messenger.core.addressbook.MsnUser;
import messenger.core.util.GUID;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;

public abstract class OutgoingP2PMultiMime extends MsnOutgoingMessage {
	private MsnUser destination;
	private GUID destinationEP;
	private MsnUser sender;
	private GUID senderEP;

	protected ByteBuffer binaryData;

	protected final StringHolder routingHeader = new StringHolder();
	protected final StringHolder reliabilityHeader = new StringHolder();
	protected final StringHolder contentHeader = new StringHolder();

	public OutgoingP2PMultiMime(MsnUser sender, GUID senderEP, MsnUser destination, GUID destinationEP) {
		this.destination = destination;
		this.destinationEP = destinationEP;
		this.sender = sender;
		this.senderEP = senderEP;

		routingHeader.setProperty("Routing", "1.0");
		routingHeader.setProperty("To", destination.getMemberType().getCode() + ":" + destination.getId() + ";epid={" + destinationEP + "}");
		routingHeader.setProperty("From", sender.getMemberType().getCode() + ":" + sender.getId() + ";epid={" + senderEP + "}");
		reliabilityHeader.setProperty("Reliability", "1.0");
	}

	public MsnUser getSender() {
		return sender;
	}

	public MsnUser getDestination() {
		return destination;
	}

	public GUID getSenderEP() {
		return senderEP;
	}

	public GUID getDestinationEP() {
		return destinationEP;
	}

	public ByteBuffer getBinaryData() {
		((Buffer) binaryData).rewind();
		return binaryData;
	}

	@Override
	protected boolean isSupportChunkData() {
		return true;
	}

	@Override
	protected byte[] generateChunkData() {
		// The length is taken from the limit, so binaryData must be at position 0 for all of its
		// bytes to be copied.
		contentHeader.setProperty("Content-Length", binaryData.limit());
		byte[] messageHeader = StringUtils.getBytes(routingHeader.toString() + "\r\n" + reliabilityHeader.toString() + "\r\n" + contentHeader.toString() + "\r\n");
		// With a 120-byte header and a limit of 300, the array is 420 bytes and holds the header
		// followed by the body.
		ByteBuffer message = ByteBuffer.allocate(messageHeader.length + binaryData.limit());
		message.put(messageHeader);
		message.put(binaryData);
		return message.array();
	}
}
