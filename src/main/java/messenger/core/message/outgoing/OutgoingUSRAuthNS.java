/*
 * Builds a USR command with fixed parameters "SSO" and "S". The ticket is read and written at
 * parameter slot 2.
 */
package messenger.core.message.outgoing;

import messenger.core.util.GUID;

/** Authenticates the client to the notification server. */
public class OutgoingUSRAuthNS extends MsnOutgoingMessage
{
    public OutgoingUSRAuthNS()
    {        
        this.setCommand("USR");

        this.addParam("SSO");
        this.addParam("S");
    }

    public void setTicket(String ticket)
    {
        this.setParam(2, ticket);
    }

    public void setTicket(String ticket, GUID machineGuid)
    {
        // The GUID is lowercased and wrapped in braces after a space. For example, ticket "T" with
        // GUID "AB-CD" gives "T {ab-cd}".
        this.setParam(2, ticket + " {" + machineGuid.toString().toLowerCase() + "}");
    }

    public String getTicket()
    {
        return this.getParam(2);
    }
}
