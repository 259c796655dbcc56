/*
 * Acknowledgement callbacks: P2PBridge calls onAckReceived when a packet's ACK arrives, and both
 * bodies are empty.
 */
package messenger.core.p2p;

public class ACKHandler
{
	public void onAckReceived()
	{
	}
	
	public void onNackReceived()
	{
	}
}
