package messenger.core.message.incoming;

/**
 * The <code>IncomingQRY</code> represents incoming QRY message.<br>
 */
public class IncomingQRY extends MsnIncomingMessage {

}
