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

    public void setString(String str)
    {
        this.setParam(2, str);
    }

    public String getString()
    {
        return this.getParam(2);
    }
}
