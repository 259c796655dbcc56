/*
 * Receives an object's bytes once a transfer completes and its hash matches.
 */
package messenger.core.p2p.apps.object;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;

public interface ObjectTransferListener {

	void onObjectReceived(MsnUser sender, MsnObject msnObject, byte[] objectData);

}
