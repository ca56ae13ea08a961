package com.ellefen.util;

import java.io.UnsupportedEncodingException;

/**
 * UtilNTLMNegotiateMessage is the first protocol message of the the NTLM process. This is the message sent
 * from the client to the server. UtilNTLMNegotiateMessage provides the functions and constants to support
 * this message.
 */
public class UtilNTLMNegotiateMessage extends UtilNTLMMessage {
	private int messageType;
	private int negotiateFlags;
	private byte[] signature = null;
	private byte[] workstation = null;
	private byte[] domain = null;

	//Version structure
	private byte majorVersion;
	private byte minorVersion;
	private short buildNo;
	
	
	/**
	 * Creates an empty NTLMNegotiateMessage object and sets all values to default.
	 */
	public UtilNTLMNegotiateMessage() {
		//Initialized values
	    messageType = 1;
	    // These defaults are shared by both constructors. The no-arg form, used by decode, leaves
	    // signature, domain and workstation null.
	    negotiateFlags = 0xE208B2B7;
	    
	    //Version structure
		majorVersion = 0x05;
		minorVersion = 0x01;
		buildNo = 2600;		
	}

	/**
	 * Creates an NTLMNegotiateMessage with the specified domain name.
	 * 
	 * @param domainName The specified domain name.
	 * @throws UtilException
	 */
	public UtilNTLMNegotiateMessage(String domainName) throws UtilException {
		
		this();
		
		// A null domain is rejected with 1066 rather than sent as an empty field.
		if(domainName == null) {
			throw new UtilException(1066);
		}
		
		try {
			// The domain is upper-cased before encoding.
			domain= domainName.toUpperCase().getBytes(OEMCharsetName);
		} catch(Exception e) {
			throw new UtilException(1057, e.getMessage());
		}
	
		// The workstation always comes from getWorkstation, never from the caller.
		String host = getWorkstation();

		try {
			workstation = host.getBytes(OEMCharsetName);
		} catch(Exception e) {
			throw new UtilException(1057, e.getMessage());
		}
		
		try {
			signature = "NTLMSSP".getBytes(asciiCharsetName);
		} catch(Exception e) {
			throw new UtilException(1057, e.getMessage());
		}
	}
	
	/**
	 * Returns the bytes that represents the NTLM negotiate message.
	 * 
	 * @return The bytes that represents the NTLM negotiate message.
	 */
	@Override
	public byte[] getBytes() throws UtilException {
		// The header is 40 bytes: 8 for signature and null, 4 type, 4 flags, 8 per security buffer
		// for domain and workstation, and 8 for version. Payloads follow, domain first, so a
		// 6-byte domain puts the workstation at offset 46.
		int dataPtr = 40; //First data offset is after the header 
		int dataVal;

		
		int bufferLen = getMessageSize();
		
		UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(bufferLen);

		//Signature
		buffer.add(signature);
		//Null byte
		buffer.add((byte)0x00);
		//Message Type
		buffer.add(messageType);
		//Negotiate flags
		buffer.add(negotiateFlags);
		//Domain Name
		if(domain != null) {
			dataVal = domain.length;
			// Length and maximum length both record the payload size. An absent field still
			// records the current data offset, with zero length.
			buffer.add((short)dataVal);
			buffer.add((short)dataVal);
			buffer.add(dataPtr);
			
			dataPtr += dataVal;
		}
		else {
			buffer.add((short)0x0000);
			buffer.add((short)0x0000);
			buffer.add(dataPtr);
		}
	
		//Workstation Name
		if(workstation != null) {
			dataVal = workstation.length;
			buffer.add((short)dataVal);
			buffer.add((short)dataVal);
			buffer.add(dataPtr);
			
			dataPtr += dataVal;
		}
		else {
			buffer.add((short)0x0000);
			buffer.add((short)0x0000);
			buffer.add(dataPtr);
		}
		
		//Version
		buffer.add(majorVersion);
		buffer.add(minorVersion);
		buffer.add(buildNo);
		// Written little-endian as 00 00 00 0F: three reserved zero bytes, then the byte
		// decodeMessage prints as the NTLM version.
		buffer.add(0x0F000000);

		//Add variable length data
		if(domain != null) {
			// Payload order must match the offsets written in the header above.
			buffer.add(domain);
		}
		if(workstation != null) {
			buffer.add(workstation);
		}
		
		// Fails when the header layout and getMessageSize disagree, so a field added to one must
		// be added to the other.
		if(buffer.getCurrentPosition() != buffer.getCapacity()) {
			throw new UtilException(1051);
		}
		return buffer.getBytes();
	}
	
	/**
	 * Returns the total size of the Workstation and Domain Bytes plus the size of a message header.
	 * 
	 * @return The total size of the Workstation and Domain Bytes plus the size of a message header.
	 */
	public int getMessageSize() {
		// Must equal the header length that getBytes writes.
		int size = 40;
		if(domain != null) {
			size += domain.length;
		}
		if(workstation != null) {
			size += workstation.length;
		}
		
		return size;
	}
	
	@Override
	protected String decodeMessage(byte[] bytes) throws UtilException {
		
		/*
		typedef struct _NTLM_Negotiate {

			BYTE protocol[8];
			ULONG type;
			ULONG flags;

	        SECURITY_BUFFER defaultDomain {
		        US Length;
			    US MaxLen;
				UL Offset;
	        }

			SECURITY_BUFFER defaultWorkstation {
	            US Length;
		        US MaxLen;
			    UL Offset;
	        }

			UCHAR ProductMajorVersion;
			UCHAR ProductMinorVersion;
			USHORT ProductBuild;
			USHORT unused2;
			UCHAR unused3;		
			UCHAR NTLMRevisionCurrent;
		} NTLM_NEGOTIATE_MESSAGE, *PNTLM_NEGOTIATE_MESSAGE;
		*/
		
		UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(bytes);
		String signature;
		int  messageType;
		int  flags;
		short domainLength;
		short domainSpace;
		int   domainOffset;
		byte[] domainBytes;
		String domain;
		short workstationLength;
		short workstationSpace;
		int   workstationOffset;
		byte[] workstationBytes;
		String workstation;
		byte major;
		byte minor;
		short buildNumber;
		byte[] unused1;
		byte unused2;
		
		StringBuilder output = new StringBuilder();
		
		/* Signature */
		byte[] sigBytes = buffer.getBytesForString(7);
		try {
			signature = new String(sigBytes, asciiCharsetName);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		// Consumes the signature's null terminator without checking it.
		buffer.getByte(); //null byte
		
		output.append("Signature:          ");
		output.append(signature);
		output.append(getLineSeparator());
		
		/* Message Type */
		messageType = buffer.getInt();
		
		output.append("Message Type:       ");
		output.append("Negotiate(");
		output.append(messageType);
		output.append(")");
		output.append(getLineSeparator());
		
		/* Flags */
		flags = buffer.getInt();
		
		output.append("Negotiate Flags:    ");
		output.append(getNegotiateFlagsString(flags));
		output.append(getLineSeparator());

		/* Default Domain */
		domainLength = buffer.getShort();
		domainSpace = buffer.getShort();
		domainOffset = buffer.getInt();

		// Saves the header position, seeks to the payload, then restores the position so the next
		// header field is read in sequence.
		int currentPos = buffer.getCurrentPosition();
		buffer.setCurrentPosition(domainOffset);
		// Only the length field drives the read; the space value is read just to step past it.
		domainBytes = buffer.getBytesForString(domainLength);
		
		try {
			domain = new String(domainBytes, OEMCharsetName);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		buffer.setCurrentPosition(currentPos);
		
		output.append("Domain Name Offset: ");
		output.append(Integer.toHexString(domainOffset));
		output.append(" Length: ");
		output.append(domainLength);
		output.append(getLineSeparator());
		
		output.append("Domain Name:        ");
		output.append(domain);
		output.append(getLineSeparator());
		
		/* Workstation */
		workstationLength = buffer.getShort();
		workstationSpace = buffer.getShort();
		workstationOffset = buffer.getInt();

		currentPos = buffer.getCurrentPosition();
		buffer.setCurrentPosition(workstationOffset);
		workstationBytes = buffer.getBytesForString(workstationLength);
		
		try {
			workstation = new String(workstationBytes, OEMCharsetName);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		buffer.setCurrentPosition(currentPos);
		
		output.append("Workstation Offset: ");
		output.append(Integer.toHexString(workstationOffset));
		output.append(" Length: ");
		output.append(workstationLength);
		output.append(getLineSeparator());
		
		output.append("Workstation:        ");
		output.append(workstation);
		output.append(getLineSeparator());
		
		/* Version */
		major = buffer.getByte();
		minor = buffer.getByte();
		buildNumber = buffer.getShort();
		// Three reserved bytes are skipped, and the fourth is printed as the NTLM version.
		unused1 = buffer.getBytes(3);
		unused2 = buffer.getByte();

		output.append("Version:            ");
		output.append(major);
		output.append(".");
		output.append(minor);
		output.append(".");
		output.append(buildNumber);
		output.append(" NTLM Version: ");
		output.append(unused2);
		output.append(getLineSeparator());
		
		return output.toString();
	}
}
