/*
 * Group of Facebook contacts that is available only when both signed in and connected; setting the
 * sign-in state sets the connection to match, and losing the connection marks each member offline.
 */
package messenger.core.addressbook.groups;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;

public class FacebookGroup extends MsnGroup
{
    private boolean connected;
    private boolean signedIn;

    public FacebookGroup()
    {
        // Every instance gets id "1" and a non-default type, so MsnGroup.equals treats all
        // instances as equal to each other.
        super("1", GroupType.FACEBOOK);
        setGroupName("Facebook");
        connected = false;
        signedIn = false;
    }

    public boolean isSignedIn()
    {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn)
    {
        this.signedIn = signedIn;
        
        // the connection state follows the sign-in state
        setConnected(signedIn);
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isAvailable()
    {
        return signedIn && connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
        
        // when disconnected, mark all contacts offline
        if (!connected)
        {
            // Walks a snapshot of the copy-on-write list; reconnecting does not restore the
            // earlier statuses.
            for (final MsnContact contact : this.contacts)
            {
                contact.setStatus(MsnUserStatus.OFFLINE);
            }
        }
        
    }
    
    
}
