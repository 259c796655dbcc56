/*
 * Builds P2P invitations inside one messenger and runs them through the SDG receive path. The
 * tests check splitting and reassembly, which SLP methods are accepted, the fields a decline
 * keeps, and that a stopped file receiver writes nothing. invite makes a FileTransfer whose local
 * endpoint is OTHER_EP and takes its session's invitation. receive wraps a message's chunk data in
 * an SDG frame, lets the session process it, and parses the P2P messages back out.
 */
package messenger.core.p2p.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.apps.filetransfer.FileTransfer;
import messenger.core.session.MsnSession;
import messenger.core.util.GUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.MessengerService;

@RunWith(RobolectricTestRunner.class)
public class MsnP2PInviteTest {

	/** Another endpoint of the same account, without PE capabilities here: the handler leaves its invites alone. */
	private static final GUID OTHER_EP = GUID.parseGUID("0F8B4C2A-6B0E-4A37-9E2D-3C1D2B5A7E11");

	private MsnMessenger messenger;
	private MsnSession session;
	private File file;

	@Before
	public void setUp() throws IOException {
		Intent start = new Intent().putExtra("start_reason", 1).putExtra("user", "alice@example.com").putExtra("password", "secret");
		MessengerService service = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1).get();
		messenger = service.getMessenger();
		session = new MsnSession(messenger, "messenger.hotmail.com", 1863, null);
		// Each test gets its own temporary file to offer.
		file = File.createTempFile("p2p", ".txt");
	}

	/** A file invite from OTHER_EP to this endpoint. */
	private MsnP2PInvite invite(byte[] preview) {
		// The preview bytes go into the invitation, so a large preview makes a long invite.
		FileTransfer app = new FileTransfer(messenger, file, preview, messenger.getOwner(), messenger.getMachineGUID());
		// With OTHER_EP as the local endpoint, the invite comes from the account's other endpoint.
		app.setLocalEP(OTHER_EP);
		return new P2PSession(messenger, null, app).getInvitation();
	}

	/** Receives the SDG as the server relays it ("SDG 0 len", same bytes) and parses its P2P packets. */
	private List<MsnP2PMessage> receive(MsnP2PMessage message) {
		// These are the bytes after the SDG command line, and the line's length field must match
		// them exactly.
		byte[] payload = message.generateChunkData();
		byte[] line = ("SDG 0 " + payload.length + "\r\n").getBytes();
		IncomingSDG sdg = new IncomingSDG();
		sdg.readFromBuffer(ByteBuffer.allocate(line.length + payload.length).put(line).put(payload).flip());
		sdg.messageReceived(session);
		// The list is empty when the session keeps none of the packets.
		return P2PMessageFactory.getP2PMessages(sdg);
	}

	private static String context(MsnP2PInvite invite) {
		// Comparing the Context property checks that the long body came through unchanged.
		return ((MsnSlpRequest) invite.getSlpMessage()).getBodys().getProperty("Context");
	}

	/** A long invite is split, its fragments merged into one SDG, and the receiver reassembles it. */
	@Test
	public void splitInviteIsReassembled() {
		MsnP2PInvite sent = invite(new byte[3000]);
		// A 3000-byte preview makes the invite too long for one packet.
		assertTrue(sent.mustBeSplit());
		List<MsnP2PMessage> fragments = sent.splitMessage();
		// All fragments are merged into one packet, as a single SDG carries them.
		MsnP2PMerged merged = new MsnP2PMerged(fragments.get(0), null, fragments);
		// Sequence number 1000 is the base that the last-fragment check below counts from.
		merged.getBinaryHeader().setSequenceNumber(1000);

		List<MsnP2PMessage> received = receive(merged);

		// The fragments must come back as one reassembled invite.
		assertEquals(1, received.size());
		assertEquals(context(sent), context((MsnP2PInvite) received.get(0)));
		// the bridge's next sequence number is the one the receiver expects after the last fragment
		MsnP2PBinaryHeaderv2 last = fragments.get(fragments.size() - 1).getBinaryHeader();
		assertEquals(1000 + merged.getBinaryHeader().getPayloadDataLength(), last.getSequenceNumber() + last.getPayloadDataLength());
	}

	/** An SLP request of a method other than INVITE or BYE is passed over. */
	@Test
	public void aRequestOfAnotherMethodIsPassedOver() {
		MsnP2PInvite sent = invite(null);
		// Only the method in the start line changes, so the request is an ACK with everything else
		// as before.
		sent.getSlpMessage().startLine = sent.getSlpMessage().startLine.replace("INVITE", "ACK");
		// An empty list shows that the request was passed over.
		assertTrue(receive(sent).isEmpty());
	}

	/** The decline of an invite carries the invite's Call-ID and session ID, one past 2^31 too. */
	@Test
	public void aDeclineOfAnInviteKeepsItsCallIdAndSessionId() {
		MsnP2PInvite sent = invite(null);
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so it only comes back unchanged if
		// the session id is kept as an unsigned 32-bit value in a long.
		sent.getSlpMessage().setBodyValue("SessionID", 3000000000L);
		// The decline is built from the invite, so its call id and session id are taken from it.
		MsnP2PMessage received = receive(new MsnP2PDecline(sent)).get(0);
		assertEquals(sent.getCallId(), received.getSlpMessage().getCallId());
		assertEquals(3000000000L, received.getSessionId());
	}

	/** A receiver that was stopped writes no file, even when a first data packet still comes. */
	@Test
	public void aStoppedReceiverWritesNoFile() throws IOException {
		Files.write(file.toPath(), "notes".getBytes());
		MsnP2PInvite sent = invite(null);
		// A session built from the invite on the receiving side gives the FileTransfer that would
		// accept it.
		FileTransfer receiver = (FileTransfer) new P2PSession(messenger, null, sent, FileTransfer.class).getApplication();
		// The invitation must validate, so the receiver is set up as for an accepted invite before
		// it is stopped.
		assertTrue(receiver.validateInvitation(sent));
		receiver.stop();
		// Data that arrives after stop must not create the receiver's file.
		receiver.processData(null, "notes".getBytes(), 0, true);
		assertFalse(receiver.getFile().exists());
	}
}
