/*
 * Holds, builds and parses the version 2 binary header of a P2P message. It has a fixed 8-byte
 * header (header length, operation code, payload length, sequence number) and optional TLVs. When
 * a payload follows, an 8-byte data header (length, TF, package number, session id) and its own
 * TLVs come after it. Parsing copies the fixed parts into binaryHeader and binaryDataHeader and
 * splits TLV bytes into two maps keyed by the TLV_* constants. getHeader reverses this: it
 * computes lengths and zero padding, writes every part, then parses its own output back so the
 * object matches the bytes returned. The data header exists only once a data-header setter, a
 * DATA_HEADER TLV or a parse with nonzero payload length creates it.
 */
package messenger.core.p2p.msg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import messenger.core.util.ByteBufferUtils;

public class MsnP2PBinaryHeaderv2 implements MsnP2PBinaryHeader
{
	/**
	 * Operation-code bits; isRequestForACK and constainsSyn test them with a bitwise AND, so one
	 * code can carry both.
	 */
	public static final byte OPERATION_CODE_NONE 	= 0x00;
	public static final byte OPERATION_CODE_SYN 	= 0x01;
	public static final byte OPERATION_CODE_RACK 	= 0x02;
	
	/**
	 * Size of each fixed part, the main header and the data header alike; any header length above
	 * it is TLV and padding bytes.
	 */
	private static final byte BINARY_HEADER_P2Pv2_MIN_LEN = 8;
	
	/**
	 * TF values that setTF stores in byte 1 of the data header.
	 */
	public static final byte TF_DATA_PREPARATION_MESSAGE 			= 0x01;
	public static final byte TF_SLP_MESSAGE 						= 0x01;
	public static final byte TF_PAYLOAD_BINARY_DATA_MSNOBJECT  		= 0x04;
	public static final byte TF_PAYLOAD_FIRST_BINARY_DATA_MSNOBJECT = 0x05;
	public static final byte TF_PAYLOAD_BINARY_DATA_FILE  			= 0x06;
	public static final byte TF_PAYLOAD_FIRST_BINARY_DATA_FILE  	= 0x07;
	/**
	 * Selectors for the TLV methods: HEADER targets the main header's TLVs, DATA_HEADER the data
	 * header's.
	 */
	public static final int HEADER 					 = 0x01;
	public static final int DATA_HEADER 			 = 0x02;
	/**
	 * Keys of the TLV maps; for peer info, ACK and NACK the key equals the type byte written on
	 * the wire.
	 */
	public static final int TLV_REMAINING_DATA 		 = 0x00;
	public static final int TLV_PEER_INFO 			 = TLV_REMAINING_DATA + 1;
	public static final int TLV_ACK					 = TLV_PEER_INFO + 1;
	public static final int TLV_NACK				 = TLV_ACK + 1;
	
	/**
	 * Each entry is a complete type-length-value buffer, one per key, so adding or parsing the
	 * same kind again replaces the earlier one.
	 */
	private Map<Integer, ByteBuffer> tlvHeader = new HashMap<Integer, ByteBuffer>();
	private Map<Integer, ByteBuffer> tlvDataHeader = new HashMap<Integer, ByteBuffer>();
	/**
	 * Byte 0 header length, byte 1 operation code, bytes 2-3 payload length, bytes 4-7 sequence
	 * number.
	 */
	protected ByteBuffer binaryHeader;
	/**
	 * Null until created; byte 0 length, byte 1 TF, bytes 2-3 package number, bytes 4-7 session
	 * id.
	 */
	private ByteBuffer binaryDataHeader;
	/**
	 * Bytes consumed by the parse in fromBuffer; stays 0 for headers built with the constructor.
	 */
	private int bytesRead;
	
	public int getBytesRead(){
		return bytesRead;
	}
	
	/**
	 * Starts with zeroed fields and a header length of 8, meaning no TLVs.
	 */
	public MsnP2PBinaryHeaderv2(){
		binaryHeader = ByteBuffer.allocate(MsnP2PBinaryHeaderv2.BINARY_HEADER_P2Pv2_MIN_LEN).order(ByteOrder.BIG_ENDIAN);
		setHeaderLength(BINARY_HEADER_P2Pv2_MIN_LEN);
	}
	
	/**
	 * Parses one header at index and records how many bytes it spanned, so the caller can locate
	 * the payload after it.
	 */
	public static MsnP2PBinaryHeaderv2 fromBuffer(byte[] buffer, int index){
		MsnP2PBinaryHeaderv2 header = new MsnP2PBinaryHeaderv2();
		header.bytesRead = header.parseHeader(buffer, index);
		return header;
	}
	
	/**
	 * The length counts the fixed part plus TLVs and padding; getHeader replaces it with the
	 * computed value when serializing.
	 */
	public void setHeaderLength(byte length){
		binaryHeader.put(0, length);
	}
	
	public byte getHeaderLength(){
		return binaryHeader.get(0);
	}
	
	public void setOperationCode(int OpCode){
		binaryHeader.put(1, (byte) OpCode);
	}
	
	public byte getOperationCode(){
		return binaryHeader.get(1);
	}
	
	/**
	 * getHeader adds the data header's size to this value on every call, so set only the payload
	 * size beforehand.
	 */
	public void setPayloadDataLength(int dataLenght){
		ByteBufferUtils.putUint16(binaryHeader, 2, dataLenght);
	}
	
	public int getPayloadDataLength(){
		return ByteBufferUtils.getUint16(binaryHeader, 2);
	}
	
	/**
	 * The static accessors read or write the same offsets in any buffer laid out like
	 * binaryHeader.
	 */
	public static int getPayloadDataLength(ByteBuffer buffer){
		return ByteBufferUtils.getUint16(buffer, 2);
	}
	
	public void setSequenceNumber(long sequenceNumber){
		ByteBufferUtils.putUint32(binaryHeader, 4, sequenceNumber);
	}
	
	public static void setSequenceNumber(ByteBuffer buffer, long sequenceNumber) {
		ByteBufferUtils.putUint32(buffer, 4, sequenceNumber);
	}
	
	public static long getSequenceNumber(ByteBuffer buffer){
		return ByteBufferUtils.getUint32(buffer, 4);
	}
	
	public long getSequenceNumber(){
		return ByteBufferUtils.getUint32(binaryHeader, 4);
	}
	
	/**
	 * Checks only the main header's TLVs, not the data header's.
	 */
	public boolean containsACKData(){
		return (tlvHeader.containsKey(MsnP2PBinaryHeaderv2.TLV_ACK));
	}
	
	public boolean isRequestForACK(){
		return( (getOperationCode() & MsnP2PBinaryHeaderv2.OPERATION_CODE_RACK) == MsnP2PBinaryHeaderv2.OPERATION_CODE_RACK);
	}
	
	public boolean constainsSyn(){
		return( (getOperationCode() & MsnP2PBinaryHeaderv2.OPERATION_CODE_SYN) == MsnP2PBinaryHeaderv2.OPERATION_CODE_SYN);
	}
	
	/**
	 * Builds a 14-byte little-endian TLV: type, length 12, four 16-bit fields and a 32-bit word,
	 * read back at the same offsets by getTLVData; it goes only into the main header.
	 */
	public void addCLientPeerInfoTLV(){
		ByteBuffer TLVHeader = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
		
		TLVHeader.put((byte)MsnP2PBinaryHeaderv2.TLV_PEER_INFO);
		TLVHeader.put((byte) 12);
		TLVHeader.putShort((short) 0x0200);
		TLVHeader.putShort((short) 1);
		TLVHeader.putShort((short) 0x0F04);
		TLVHeader.putShort((short) 0);
		TLVHeader.putInt(0x10f);
		tlvHeader.put(MsnP2PBinaryHeaderv2.TLV_PEER_INFO, TLVHeader);
	}
	
	/**
	 * Builds a 6-byte TLV with type, length 4 and a 32-bit sequence number at offset 2.
	 * DATA_HEADER also creates the data header if absent, and any other selector drops the TLV.
	 */
	public void addACKSequenceNumberTLV(int header, long ACKSequenceNumber){
		ByteBuffer TLVHeader = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
		
		TLVHeader.put(0, (byte) MsnP2PBinaryHeaderv2.TLV_ACK);
		TLVHeader.put(1, (byte) 4);
		ByteBufferUtils.putUint32(TLVHeader, 2, ACKSequenceNumber);
		
		if(header == HEADER){
			tlvHeader.put(MsnP2PBinaryHeaderv2.TLV_ACK, TLVHeader);
		}else if(header == DATA_HEADER){
			createDataHeader();
			tlvDataHeader.put(MsnP2PBinaryHeaderv2.TLV_ACK, TLVHeader);
		}
	}
	
	/**
	 * Same layout and selector handling as the ACK TLV, with the NACK type.
	 */
	public void addNACKSequenceNumberTLV(int header, long NACKSequenceNumber){
		ByteBuffer TLVHeader = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
		
		TLVHeader.put(0, (byte) MsnP2PBinaryHeaderv2.TLV_NACK);
		TLVHeader.put(1, (byte) 4);
		ByteBufferUtils.putUint32(TLVHeader, 2, NACKSequenceNumber);
		
		if(header == HEADER){
			tlvHeader.put(MsnP2PBinaryHeaderv2.TLV_NACK, TLVHeader);
		}else if(header == DATA_HEADER){
			createDataHeader();
			tlvDataHeader.put(MsnP2PBinaryHeaderv2.TLV_NACK, TLVHeader);
		}
	}
	
	/**
	 * Builds a 12-byte TLV holding the remaining byte count as a big-endian 64-bit value at offset
	 * 2, stored under the TLV_REMAINING_DATA key.
	 */
	public void addRemainingDataSizeTLV(int header, long remainingData){
		ByteBuffer TLVHeader = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
		
		// on the wire the remaining data TLV has type 0x01, told apart from peer info by its length
		TLVHeader.put((byte) 0x01);
		TLVHeader.put((byte) 8);
		TLVHeader.putLong(remainingData);
		
		if(header == HEADER){
			tlvHeader.put(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA, TLVHeader);
		}else if(header == DATA_HEADER){
			createDataHeader();
			tlvDataHeader.put(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA, TLVHeader);
		}
	}
	
	/**
	 * Any selector other than HEADER reads the data header's TLVs; returns 0 when the TLV is
	 * absent.
	 */
	public long getRemainingDataSizeTLV(int header){
		
		ByteBuffer tlv;
		
		if(header == HEADER)
		{
			tlv = tlvHeader.get(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA);
		}
		else
		{
			tlv = tlvDataHeader.get(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA);
		}
	
		return( tlv != null ? tlv.getLong(2) : 0);
	}
	
	/**
	 * Reads the main header only; returns 0 both when no ACK TLV exists and for an ACK of sequence
	 * 0.
	 */
	public long getACKSequenceNumber(){
		ByteBuffer tlv = tlvHeader.get(MsnP2PBinaryHeaderv2.TLV_ACK);
		return( tlv != null ? ByteBufferUtils.getUint32(tlv, 2) : 0);
	}
	
	public long getNACKSequenceNumber(){
		ByteBuffer tlv = tlvHeader.get(MsnP2PBinaryHeaderv2.TLV_NACK);
		return( tlv != null ? ByteBufferUtils.getUint32(tlv, 2) : 0);
	}
	
	/**
	 * getValue serializes through getHeaderForDisplay, which stores the computed data header
	 * length, so printing also writes that byte.
	 */
	@Override
	public String toString(){
		
		StringBuilder result = new StringBuilder();
		result.append(getValue()).append('\n');
		result.append("   | Header").append('\n');
		result.append("      | Header Length: ").append(getHeaderLength()).append('\n');
		result.append("      | Operation Code: ").append(getOperationCode()).append('\n');
		result.append("      | PayLoad Data Length: ").append(getPayloadDataLength()).append('\n');
		result.append("      | Sequence Number: ").append(getSequenceNumber()).append('\n');
		
		if(tlvHeader.size() > 0){
			result.append("      | TLVs {").append('\n');
			result.append("      | " + getTLVData(tlvHeader));
			result.append("      | }").append('\n');
		}
		
		if(containsDataHeader()){
			result.append("   | Data Header").append('\n');
			result.append("      | Header Length: ").append(getDataHeaderLength()).append('\n');
			result.append("      | TF: ").append(getTF()).append('\n');
			result.append("      | Package Number: ").append(getPackageNumber()).append('\n');
			result.append("      | Session Id: ").append(getSessionID()).append('\n');
			
			if(tlvDataHeader.size() > 0){
				result.append("      | TLVs {").append('\n');
				result.append("      | " + getTLVData(tlvDataHeader));
				result.append("      | }").append('\n');
			}
			
			result.append("      | Payload Size: ").append(getDataSize()).append('\n');
		}
		
		return result.toString();
	}
	
	public String getValue(){
		return "P2PV2 Binary Header: " + byteArrayToHexString(getHeaderForDisplay());
	}
	
	 /**
	  * Returns null for null or empty input, otherwise two uppercase hex digits per byte. A space
	  * follows the 1st, 2nd, 4th, 8th, 9th and 10th byte, matching the fixed fields and the data
	  * header start when there are no main-header TLVs. For example, {0x08,0x03,0x00,0x10} gives
	  * "08 03 0010 ".
	  */
	 public static String byteArrayToHexString(byte[] in) {

		 byte ch = 0x00;
		 int i = 0;

		 //if no content return null
		 if (in == null || in.length <= 0){
			 return null;
		 }

		 //constant array
		 String[] pseudo = { "0", "1", "2", "3",
				 				"4", "5", "6", "7", "8", "9", "A",
				 				"B", "C", "D", "E", "F" };
		 //buffer
		 StringBuilder out = new StringBuilder();
		 while(i < in.length){
			 ch = (byte) (in[i] & 0xF0); // Strip off high nibble
			 ch = (byte) (ch >>> 4); // shift the bits down
			 ch = (byte) (ch & 0x0F); // must do this is high order bit is on!
			 out.append(pseudo[ (int) ch]); // convert the nibble to a String Character
			 ch = (byte) (in[i] & 0x0F); // Strip off low nibble
			 out.append(pseudo[ (int) ch]); // convert the nibble to a String Character
			 i++;
			 if(i==1 || i == 2 || i == 4|| i == 8 || i==9 || i==10){
				 out.append(" ");
			 }
		 }
		 return out.toString();
	 }
	 
	 public boolean containsDataHeader(){
		 return (binaryDataHeader != null);
	 }
	 
	 public byte getDataHeaderLength(){
		 return((containsDataHeader()) ? binaryDataHeader.get(0) : 0);
	 }
	 
	 /**
	  * The payload length includes the data header, so payload length 100 with data header length
	  * 8 leaves 92 bytes of data; returns 0 without a data header.
	  */
	 public int getDataSize(){
		return((containsDataHeader()) ? (getPayloadDataLength() - getDataHeaderLength()) : 0);
	 }
	 
	 public byte getTF(){
		 return((containsDataHeader()) ? binaryDataHeader.get(1) : 0);
	 }

	 public int getPackageNumber(){
		 return((containsDataHeader()) ? ByteBufferUtils.getUint16(binaryDataHeader, 2) : 0);
	 }
	 
	 public long getSessionID(){
		 return((containsDataHeader()) ? ByteBufferUtils.getUint32(binaryDataHeader, 4) : 0);
	 }
	 
	 /**
	  * The buffer is assigned before setDataHeaderLength runs, so that method's own
	  * createDataHeader call returns at once instead of recursing.
	  */
	 private void createDataHeader()
	 {
		 if( binaryDataHeader == null){
			 binaryDataHeader = ByteBuffer.allocate(MsnP2PBinaryHeaderv2.BINARY_HEADER_P2Pv2_MIN_LEN).order(ByteOrder.BIG_ENDIAN);
			 setDataHeaderLength(BINARY_HEADER_P2Pv2_MIN_LEN);
		 }
	 }
	 
	 private void setDataHeaderLength(byte size){
		 createDataHeader();
		 binaryDataHeader.put(0, size);
	 }
	 
	 public void setTF(byte TF){
		 createDataHeader();
		 binaryDataHeader.put(1, TF);
	 }
	 
	 public void setPackageNumber(int packageNumber){
		 createDataHeader();
		 ByteBufferUtils.putUint16(binaryDataHeader, 2, packageNumber);
	 }
	 
	 public void setSessionID(long sessionID){
		 createDataHeader();
		 ByteBufferUtils.putUint32(binaryDataHeader, 4, sessionID);
	 }

	 /**
	  * Copies length bytes and walks them as type, unsigned length, value. Stops when two or fewer
	  * bytes remain or a declared length overruns the rest, and stores only known type/length
	  * pairs. Unknown pairs are skipped whole, so 12 bytes holding an ACK then six zeros store the
	  * ACK, pass two empty TLVs and stop with 2 bytes left.
	  */
	 public void parseHeaderTLVs(Map<Integer, ByteBuffer> tlvStore, byte[] buffer, int index, int length){
		int pos = 0;
		 
		ByteBuffer TLVData = ByteBuffer.allocate(length);
		TLVData.put(buffer, index, length);
		 
		while( (length-pos) > 2){
			byte type = TLVData.get(pos);
			int size = TLVData.get(pos+1) & 0xFF;
			
			if( size + 2 > length - pos){
				break;
			}
				
			// Each stored TLV is its own copy including type and length bytes, so its value starts
			// at offset 2.
			ByteBuffer tlv = ByteBuffer.allocate(size+2);
			tlv.put(TLVData.array(), pos, size + 2);
			pos = pos + size + 2;
				
			// wire type 0x01 carries remaining data (length 8) or peer info (length 12)
			if( type == 0x01 && size == 8){
					tlvStore.put(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA, tlv);
			} else if( type == MsnP2PBinaryHeaderv2.TLV_PEER_INFO && size == 12){
					tlvStore.put(MsnP2PBinaryHeaderv2.TLV_PEER_INFO, tlv);
			} else if( type == MsnP2PBinaryHeaderv2.TLV_ACK && size == 4){
					tlvStore.put(MsnP2PBinaryHeaderv2.TLV_ACK, tlv);
			} else if( type == MsnP2PBinaryHeaderv2.TLV_NACK && size == 4){
					tlvStore.put(MsnP2PBinaryHeaderv2.TLV_NACK, tlv);
			}
		}
	 }
	 
	 public boolean headerContainsTLV(int TLV){
		return(tlvHeader.containsKey(TLV));
	 }
	 
	 public boolean dataHeaderContainsTLV(int TLV){
		return(tlvDataHeader.containsKey(TLV));
	 }
	 
	 /**
	  * Equivalent to getRemainingDataSizeTLV(DATA_HEADER).
	  */
	 public long getRemainingData(){
		ByteBuffer remainDataTlv = tlvDataHeader.get(MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA);
		return(remainDataTlv != null ? remainDataTlv.getLong(2) : 0L);
	 }
	 
	 /**
	  * Entries appear in the map's iteration order; unknown keys are skipped.
	  */
	 private String getTLVData(Map<Integer, ByteBuffer> tlvStore){
		 
		 StringBuilder buffer = new StringBuilder();
		 
		 Set<Map.Entry<Integer, ByteBuffer>> tlvs = tlvStore.entrySet();
		 
		 for (Map.Entry<Integer, ByteBuffer> tlv : tlvs)
		 {
			 switch(tlv.getKey()){
			 	case MsnP2PBinaryHeaderv2.TLV_REMAINING_DATA:
			 		buffer.append("\t* Remaining Data: ");
			 		buffer.append( tlv.getValue().getLong(2) + "\n");
					break;
			 	case MsnP2PBinaryHeaderv2.TLV_PEER_INFO:
			 		// order() switches the stored buffer itself to little-endian to match
			 		// addCLientPeerInfoTLV, so later reads of it stay little-endian.
			 		ByteBuffer tlvBuffer = tlv.getValue().order(ByteOrder.LITTLE_ENDIAN);
			 		((Buffer) tlvBuffer).rewind();
			 		buffer.append("\t* Peer info:\n");
			 		buffer.append("\t\tProtocol Version: " + tlvBuffer.getShort(2) + "\n");
			 		buffer.append("\t\tImplementation ID: " + tlvBuffer.getShort(4) + "\n");
			 		buffer.append("\t\tVersion: " + tlvBuffer.getShort(6) + "\n");
			 		buffer.append("\t\tReserved: " + tlvBuffer.getShort(8) + "\n");
			 		int capabilities = tlvBuffer.getInt(10);
			 		buffer.append("\t\tCapabilities: " + capabilities + "\n");
			 		break;
			 	case MsnP2PBinaryHeaderv2.TLV_ACK:
			 		buffer.append("\t* ACK to: ");
			 		buffer.append( ByteBufferUtils.getUint32(tlv.getValue(), 2) + "\n");
			 		break;
			 	case MsnP2PBinaryHeaderv2.TLV_NACK:
			 		buffer.append("\t* NACK to: ");
			 		buffer.append( ByteBufferUtils.getUint32(tlv.getValue(), 2) + "\n");
			 		break;
			 	default:
			 		break;
			 }
		 }
		 
		 return buffer.toString();
	}
	 
	 /**
	  * Reads the fixed header, then TLVs up to the length in byte 0. Only when the payload length
	  * is nonzero does it read the data header right after, with its TLVs. Returns the bytes
	  * spanned: header length 20 plus data header length 8 gives 28, and a bare header with
	  * payload length 0 gives 8. Map entries already present are kept unless a parsed TLV replaces
	  * them.
	  */
	 @Override
	 public int parseHeader(byte[] buffer,int index)
	 {
		 ((Buffer) binaryHeader).rewind();
		 binaryHeader.put(buffer, index, BINARY_HEADER_P2Pv2_MIN_LEN);
		 
		 byte headerSize = getHeaderLength();
		 int tlvSize = headerSize -  BINARY_HEADER_P2Pv2_MIN_LEN;
		 
		 if(tlvSize > 0){
			 parseHeaderTLVs(this.tlvHeader, buffer, index+BINARY_HEADER_P2Pv2_MIN_LEN, tlvSize);
		 }
		 
		 int headerDataSize = 0;
		 
		 if(getPayloadDataLength() > 0){
			 binaryDataHeader = ByteBuffer.allocate(BINARY_HEADER_P2Pv2_MIN_LEN).order(ByteOrder.BIG_ENDIAN);
			 binaryDataHeader.put(buffer, index+headerSize, BINARY_HEADER_P2Pv2_MIN_LEN);
			 headerDataSize = getDataHeaderLength();
			 int tlvDataSize = headerDataSize - BINARY_HEADER_P2Pv2_MIN_LEN;
			 
			 if(tlvDataSize > 0){
				 parseHeaderTLVs(this.tlvDataHeader, buffer, index + headerSize+BINARY_HEADER_P2Pv2_MIN_LEN, tlvDataSize);
			 }
		 }
		 
		 return(headerSize + headerDataSize);
	 }
	 
	 /**
	  * Sums whole TLV sizes including type and length bytes; any selector other than HEADER sums
	  * the data header's.
	  */
	 private int getTlvsSize(int header){
		 int headerTlvsSize = 0;
		 Collection<ByteBuffer> bufferCollection;
		 if(header == HEADER){
			 bufferCollection = tlvHeader.values();
		 }
		 else{
			 bufferCollection = tlvDataHeader.values();
		 }
		 
		 for(ByteBuffer buffer: bufferCollection)
		 {
			 headerTlvsSize += buffer.capacity();
		 }
		
		 return headerTlvsSize;
	 }
	
	 /**
	  * Appends each TLV's whole backing array at the buffer's position, in the map's iteration
	  * order.
	  */
	 private void putTLVs(ByteBuffer buffer, Map<Integer, ByteBuffer> tlvStore){
		 Collection<ByteBuffer> c = tlvStore.values();
		 
		// obtain an Iterator for Collection
		 Iterator<ByteBuffer> itr = c.iterator();

		 // iterate through HashMap values iterator  
		 while(itr.hasNext()){
			 buffer.put(itr.next().array());
		 }
	 }
	 
	/**
	 * Builds the same layout as getHeader but leaves the payload length as it is and does not
	 * reparse. It still stores the computed data header length into binaryDataHeader.
	 */
	public  byte[] getHeaderForDisplay(){
		 
		int size = binaryHeader.capacity();
		int headerTlvsSize = getTlvsSize(HEADER);
		size += headerTlvsSize;
		// With one ACK TLV: 8 + 6 = 14, 14 % 4 = 2, so two zero bytes follow and the length byte
		// becomes 16.
		int headerPadding = size%4;
		size += headerPadding;
		 
		int dataHeaderTlvsSize = 0;
		int dataHeaderPadding = 0;
		 
		if(binaryDataHeader != null)
		{
			 size += binaryDataHeader.capacity();
			 dataHeaderTlvsSize = getTlvsSize(DATA_HEADER);
			 size += dataHeaderTlvsSize;
			 // size already includes the main header, so the remainder is taken over both parts;
			 // 16 + 8 = 24 gives no padding here.
			 dataHeaderPadding = size % 4;
			 size+= dataHeaderPadding;
		}
		 
		ByteBuffer header = ByteBuffer.allocate(size);
		
		// unlike getHeader, the payload length stays as it is
		header.put(binaryHeader.array(), 0, binaryHeader.capacity());
		header.put(0, (byte) (binaryHeader.capacity() + headerTlvsSize + headerPadding) );
		putTLVs(header, tlvHeader);
		header.put(new byte[4],0, headerPadding);
		
		if(binaryDataHeader != null)
		{
			 setDataHeaderLength((byte) (binaryDataHeader.capacity() + dataHeaderTlvsSize + dataHeaderPadding));
			 header.put(binaryDataHeader.array(),0, binaryDataHeader.capacity());
			 putTLVs(header, tlvDataHeader);
			 header.put(new byte[4],0,dataHeaderPadding);
		}
		 
		return header.array();
	}
	 
	 /**
	  * Writes the main header, its TLVs and zero padding, then the data header, its TLVs and
	  * padding. The returned bytes are then parsed back so fields and TLV maps match the output.
	  */
	 @Override
	 public byte[]  getHeader(){
		
		int size = binaryHeader.capacity();
		int headerTlvsSize = getTlvsSize(HEADER);
		size += headerTlvsSize;
		int headerPadding = size%4;
		size += headerPadding;
		 
		int dataHeaderTlvsSize = 0;
		int dataHeaderPadding = 0;
		 
		if(binaryDataHeader != null)
		{
			 size += binaryDataHeader.capacity();
			 dataHeaderTlvsSize = getTlvsSize(DATA_HEADER);
			 size += dataHeaderTlvsSize;
			 dataHeaderPadding = size % 4;
			 size+= dataHeaderPadding;
		}
		
		ByteBuffer header = ByteBuffer.allocate(size);
		
		if(binaryDataHeader != null){
			int totalPayloadDataSize = getPayloadDataLength() + binaryDataHeader.capacity() + dataHeaderTlvsSize + dataHeaderPadding;
			setPayloadDataLength(totalPayloadDataSize);
		}
		
		header.put(binaryHeader.array(), 0, binaryHeader.capacity());
		// The absolute put replaces the copied length byte with fixed size plus TLVs plus padding,
		// keeping only the low 8 bits.
		header.put(0, (byte) (binaryHeader.capacity() + headerTlvsSize + headerPadding) );
		putTLVs(header, tlvHeader);
		header.put(new byte[4],0, headerPadding);
		
		if(binaryDataHeader != null)
		{
			 // Set before copying so the serialized data header carries its final length.
			 setDataHeaderLength((byte) (binaryDataHeader.capacity() + dataHeaderTlvsSize + dataHeaderPadding));
			 header.put(binaryDataHeader.array(),0, binaryDataHeader.capacity());
			 putTLVs(header, tlvDataHeader);
			 header.put(new byte[4],0,dataHeaderPadding);
		}
		
		byte[] generatedHeader = header.array();
		
		// Reparsing also reallocates binaryDataHeader whenever the payload length is nonzero.
		parseHeader(generatedHeader, 0);

		return generatedHeader;
	 }
	 
	/**
	 * Same arithmetic as getHeader, so it equals the length of the array getHeader would return,
	 * without building it.
	 */
	@Override
	public int getHeaderSize(){
		
		int size = binaryHeader.capacity();
		int headerTlvsSize = getTlvsSize(HEADER);
		size += headerTlvsSize;
		int headerPadding = size%4;
		size += headerPadding;
		
		if(binaryDataHeader != null)
		{
			size += binaryDataHeader.capacity();
			int dataHeaderTlvsSize = getTlvsSize(DATA_HEADER);
			size += dataHeaderTlvsSize;
			int dataHeaderPadding = size % 4;
			size+= dataHeaderPadding;
		}
		
		return size;
	}
}
