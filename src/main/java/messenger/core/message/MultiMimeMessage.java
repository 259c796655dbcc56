package messenger.core.message;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.MsnOutgoingMessage;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;

/**
 * Implements multi-part MIME SDG messages.
 *
 */
public class MultiMimeMessage extends MsnOutgoingMessage {

	/**
	 * The defined header "Routing" holds all routing information needed
	 * to deliver the message to its recipient
	 */
	protected StringHolder routingHeader;
	/**
	 * The "Reliability" header
	 */
	protected StringHolder reliabilityHeader;
	/**
	 * The header describes the content of the message body.
	 */
	protected StringHolder contentHeader;
	/**
	 * The message content data
	 */
	protected StringBuilder contentData;

	/**
	 * Constructs the SDG message.
	 * @param messenger the Messenger
	 * @param to the destination user
	 */
	public MultiMimeMessage(MsnMessenger messenger, MsnUser to) {
		super();
		this.routingHeader = new StringHolder();
		this.reliabilityHeader = new StringHolder();
		this.contentHeader = new StringHolder();
		this.contentData = new StringBuilder();

		this.setCommand("SDG");

		// set headers
		routingHeader.setProperty("Routing", "1.0");
		// The To value is formatted as "<member type code>:<id>".
		routingHeader.setProperty("To", new StringBuilder().append(to.getMemberType().getCode()).append(":").append(to.getId()).toString());
		// The From value adds ";epid={<machine GUID>}" after the owner's "<code>:<id>".
		routingHeader.setProperty("From", new StringBuilder().append(messenger.getOwner().getMemberType().getCode())
			.append(":").append(messenger.getOwner().getId())
			.append(";epid={").append(messenger.getMachineGUID()).append("}").toString());

		reliabilityHeader.setProperty("Reliability", "1.0");
	}

	@Override
	public boolean isSupportTransactionId() {
		return true;
	}

	@Override
	protected boolean isSupportChunkData() {
		return true;
	}

	@Override
	protected byte[] generateChunkData() throws Exception {
		StringBuilder sb = new StringBuilder();
		// The blocks go in a fixed order: routing, reliability, content, then the body. Each
		// header block is followed by CRLF.
		sb.append(routingHeader.toString()).append("\r\n");
		sb.append(reliabilityHeader.toString()).append("\r\n");
		// contentHeader and contentData start empty, so a body appears only if something fills
		// them before sending.
		sb.append(contentHeader.toString()).append("\r\n");
		sb.append(contentData);

		return StringUtils.getBytes(sb.toString());
	}
}
