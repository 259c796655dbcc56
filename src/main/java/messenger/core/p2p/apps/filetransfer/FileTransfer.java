/*
 * Sends or receives one file over a P2P session. The sending constructor builds a context from the
 * local file and an optional preview, and start then streams the file in DATA_TRANSFER-sized
 * chunks. The receiving constructor matches the reflective factory. validateInvitation then
 * decodes the peer's context, picks a target file in the received-files cache and sets the
 * expected byte count, which processData counts down as chunks are written. The shared remaining
 * counter drives progress events, completion, and stop's removal of an incomplete received file.
 */
package messenger.core.p2p.apps.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.P2PBridge;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.P2PVersion;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.apps.P2PApplicationInformation;
import messenger.core.p2p.msg.MsnP2PBinaryData;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnSlpRequest;
import messenger.core.util.GUID;

/**
 *
 * This is the FileTransfer application that can be
 * use across a P2P connection between two msn users.
 * 
 * 
 */
public class FileTransfer extends P2PApplication {
	public static final String EUF_GUID = "5D3E02AB-6190-11D3-BBBB-00C04F795683";
	public static final int DATA_TRANSFER = 1222;

	private FileOutputStream fos;

	private boolean sending = false;
	private long remaining = 0;

	private File file;
	private FileTransferContext fileTransferContext;

	public FileTransfer(MsnMessenger messenger, File file, byte[] preview, MsnUser user, GUID preferredEndpoint) {
		// With no preferred endpoint, the user's first endpoint GUID is used.
		super(messenger, P2PVersion.P2Pv2, user, (preferredEndpoint == null ? user.getEndpointGUIDs()[0] : preferredEndpoint));
		this.file = file;
		this.sending = true;
		this.fileTransferContext = FileTransferContext.getContext(file, preview);
	}

	public FileTransfer(MsnMessenger messenger, P2PSession session) {
		super(messenger, P2PVersion.P2Pv2, session.getRemote(), session.getRemoteEP());
		this.p2pSession = session;
		this.sending = false;
	}

	public static P2PApplicationInformation getApplication() {
		List<Integer> appIds = new ArrayList<Integer>();
		appIds.add(2);
		return new P2PApplicationInformation(FileTransfer.class, EUF_GUID, appIds);
	}

	@Override
	public boolean autoAccept() {
		return false;
	}

	public FileTransferContext getFileTransferContext() {
		return fileTransferContext;
	}

	@Override
	public int getAppId() {
		return 2;
	}

	@Override
	public GUID getEufGuid() {
		return GUID.parseGUID(EUF_GUID);
	}

	public synchronized long getRemaining() {
		return remaining;
	}

	@Override
	public boolean validateInvitation(MsnP2PInvite invite) {
		boolean ret = false;
		MsnSlpRequest request = (MsnSlpRequest) invite.getSlpMessage();
		switch (invite.getAppId()) {
		// Only app ID 2 is handled; any other ID, a missing Context value or an unusable file name
		// leaves ret false.
		case 2:
			String context = request.getBodys().getProperty(KEY_CONTEXT);

			if (context != null) {
				this.fileTransferContext = FileTransferContext.getContext(context);

				String fileName = localFileName(fileTransferContext.getFileName());
				if (fileName != null) {
					this.file = messenger.getCache().getReceivedFile(getRemote().getId(), fileName);
					this.remaining = fileTransferContext.getFileSize();
					ret = true;
				}
			}

			break;
		}

		return ret;
	}

	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		// Keeps only the text after the last / or \ separator, so "docs\a/b.txt" gives "b.txt". A
		// name that is blank after that, or is "." or "..", yields null.
		int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(separator + 1).trim();
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	@Override
	public void setupInviteMessage(MsnSlpRequest request) {
		request.setBodyValue("RequestFlags", 0x10);
		super.setupInviteMessage(request);
	}

	@Override
	public String getInvitationContext() {
		return fileTransferContext.toString();
	}

	@Override
	public boolean stop() {
		boolean result;

		if (super.stop()) {
			// Only a receiver with bytes still expected holds a partial file; the sending side and
			// a completed receive leave the file alone.
			if (!sending && remaining > 0) {
				try {
					if (this.fos != null) {
						this.fos.close();
					}
					// An incomplete received file is discarded
					this.file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public void start() {
		if (sending) {
			try (FileInputStream fis = new FileInputStream(file)) {
				long fileSize = file.length();
				// One package number is fetched once and reused for every chunk of this file.
				int packageNumber = p2pSession.getP2PBridge().getNextPackageNumber();

				this.remaining = fileSize;

				int index = 0;
				while (remaining > 0 && isRunning()) {
					// Chunks are DATA_TRANSFER bytes except the last; for example, 3000 bytes go
					// out as 1222, 1222 and 556, with remaining reported as 1778, 556 and 0.
					int packageSize = (int) (remaining > DATA_TRANSFER ? DATA_TRANSFER : remaining);
					byte[] data = new byte[packageSize];
					fis.read(data);
					remaining -= packageSize;

					MsnP2PBinaryData binaryData = new MsnP2PBinaryData(p2pSession, data);
					binaryData.setRemaining(remaining);
					binaryData.setPackageNumber((short) packageNumber);

					// index only tells the first chunk apart from the rest; it counts bytes sent
					// but is not otherwise read.
					if (index == 0) {
						binaryData.setFirstBinaryDataFile();
					} else {
						binaryData.setBinaryDataFile();
					}

					index += packageSize;
					p2pSession.send(binaryData);

					messenger.getEventDispatcher().fireApplicationStatusChanged(p2pSession, this);
				}

				fis.close();

				// A stop() during the loop leaves remaining above zero, so the finish callback is
				// skipped.
				if (remaining == 0) {
					onApplicationFinished();
				}
			} catch (Exception e) {
				onApplicationError();
			}
		}
	}

	@Override
	public boolean processData(P2PBridge bridge, byte[] data, long remainingData, boolean first) {
		boolean result = false;

		if (isRunning() && !sending) {
			if (data != null) {
				// The first chunk opens, and truncates, the target file chosen in
				// validateInvitation; later chunks reuse the stream.
				if (first) {
					try {
						fos = new FileOutputStream(file);
					} catch (FileNotFoundException ex) {
						onApplicationError();
						return result;
					}
				}

				if (data.length > 0) {
					if (fos != null) {
						try {
							// remaining was set from the declared file size, so data arriving
							// after that many bytes is refused by returning false.
							if (this.remaining > 0) {
								fos.write(data);
								// The decrement is synchronized to pair with the synchronized
								// getRemaining, so readers see the updated count.
								synchronized (this) {
									this.remaining -= data.length;
								}

								messenger.getEventDispatcher().fireApplicationStatusChanged(p2pSession, this);

								if (getRemaining() <= 0) {
									fos.close();
									onApplicationFinished();
								}
							} else {
								return result;
							}
						} catch (IOException ex) {
							onApplicationError();
							return result;
						}

						result = true;
					} else {
						// Non-empty data with no open stream means no first chunk was seen, and it
						// is treated as an error.
						onApplicationError();
					}
				}
			}
		}
		return result;
	}

	@Override
	public ApplicationType getType() {
		return ApplicationType.FileTransfer;
	}

	public File getFile() {
		return file;
	}
}
