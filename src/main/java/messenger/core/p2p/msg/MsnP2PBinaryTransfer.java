/*
 * Groups a DATA_TRANSFER constant of 1024 with enums naming binary packet and transfer kinds.
 */
package messenger.core.p2p.msg;

public class MsnP2PBinaryTransfer 
{
	public static final int DATA_TRANSFER = 1024;
	
	public enum Type { 
		DATA_PREPARATION_MESSAGE,
		FIRST_BINARY_PACKET, 
		BINARY_PACKET
	};

	public enum TransferType { 
		FILE_TRANSFER,
		MSNOBJECT_TRANSFER
	};
}
