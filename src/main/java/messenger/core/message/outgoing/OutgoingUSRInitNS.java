package messenger.core.message.outgoing;

/**
 * Sends identification string and requests list of available authentication methods. 
 */
public class OutgoingUSRInitNS extends MsnOutgoingMessage
{
    public OutgoingUSRInitNS()
    {        
        this.setCommand("USR");

        this.addParam("SSO");
        this.addParam("I");
    }

    public void setUserId(String userId)
    {
        this.setParam(2, userId);
    }

    public String getUserId()
    {
        return this.getParam(2);
    }
}
