package com.ellefen.util;

import java.io.UnsupportedEncodingException;

/**
 * Parses an NTLM challenge message (type 2). Header fields are read in wire order from a
 * sequential buffer; payload strings are then reached by seeking to offsets taken from the header.
 */
public class UtilNTLMChallengeMessage extends UtilNTLMMessage
{
    private String signature = null;
    private int messageType = 0;
    private String targetName = null;
    private int negotiateFlags = 0;
    private byte[] serverChallenge = null;
    private String netbiosComputerName = null;
    private String netbiosDomainName = null;
    private String dnsComputerName = null;
    private String dnsDomainName = null;
    private String dnsTreeName = null;
    private int challangeFlags = 0;
    private String targetServicePrincipleName = null;
    private int lowDateTime = 0;
    private int highDateTime = 0;
    // optional field for channel binding support.
    private byte[] channelBindingHash = null;
    private byte[] targetInfo = null;
    // optional for OS version
    private byte majorVersion = 0;
    private byte minorVersion = 0;
    private short buildNo = 0;

    private int targetNameLength = 0;
    private int targetNameOffset = 0;
    private int targetInfoLength = 0;
    private int targetInfoOffset = 0;

    /**
     * Header layout as read here: signature at 0-7, message type 8-11, target name
     * length/max/offset 12-19, flags 20-23, server challenge 24-31, reserved 32-39, target info
     * length/max/offset 40-47, version 48-55 (read only when the negotiate-version flag 0x02000000
     * is set). The reads must stay in this order because each one advances the position.
     */
    public void parseBytes(byte[] b) throws UtilException
    {
	UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(b);

	// Parse the signature which should consist of 8 bytes containing the
	// value "NTLMSSP\0"
	byte[] s = buffer.getBytesForString(7);
	try
	{
	    signature = new String(s, asciiCharsetName);
	} catch (UnsupportedEncodingException e)
	{
	    // non need to continue here
	    throw new UtilException(1000, e.getMessage());
	}

	// skipping the zero termination character.
	buffer.getByte();

	// Anything without this signature, or with a message type other than 2, is rejected with 1054
	// before the header offsets are used.
	if (!signature.equals("NTLMSSP"))
	{
	    throw new UtilException(1054);
	}

	// get message type.
	messageType = buffer.getInt();
	if (messageType != 2)
	{
	    throw new UtilException(1054);
	}

	/*****************************************************************************
	 * Security Buffer (8 bytes) contains the length and a reference to the
	 * target name offered by the server.
	 *****************************************************************************/
	targetNameLength = buffer.getShort(); // TargetNameLen;
	buffer.getShort(); // TargetNameMaxLen;
	targetNameOffset = buffer.getInt(); // TargetNameOffset;

	/*****************************************************************************
	 * Negotiate Flags (4 bytes) contains a flag setting used during
	 * messaging and session security setup. A different flag set can exist
	 * in both the authentication and challenge negotiate flags fields of the
	 * corresponding messages. Both will contain a final exchange that
	 * synchronizes their value assuming both sides support the negotiation
	 * process. Provide 4 byte negotiate flags field to compare flags that
	 * client wants to use.
	 *****************************************************************************/
	negotiateFlags = buffer.getInt();

	/*****************************************************************************
	 * serverChallenge (8 bytes) contains an 8-byte pseudorandom value
	 *****************************************************************************/
	serverChallenge = buffer.getBytes(8);

	// skip 8 bytes (Reserved (8 bytes): Reserved for future use.)
	buffer.getBytes(8);

	/*****************************************************************************
	 * TargetInfo (8 bytes): A Field containing information about the
	 * server. The field can only be present if the NegotiateTargetInfo
	 * (0x00800000) bit of the Flags field is set. Field consists of an
	 * array of fields using a common format. The length of the array is
	 * determined by subtracting the offset from the beginning of the
	 * TargetInfo field from the offset to the beginning of the data in the
	 * Payload field.
	 ******************************************************************************/
	targetInfoLength = buffer.getShort(); // TargetInfoLen;
	buffer.getShort(); // TargetInfoMaxLen;
	targetInfoOffset = buffer.getInt(); // TargetInfoOffset;

	/*****************************************************************************
	 * OSVersionStructure (8 bytes): This structure is populated with the
	 * Version, consisting of major, minor and build number, and current
	 * revision.
	 *****************************************************************************/
	if ((negotiateFlags & 0x02000000) != 0)
	{
	majorVersion = buffer.getByte();
	minorVersion = buffer.getByte();
	buildNo = buffer.getShort();
	// Three bytes are skipped, then the revision byte follows; it must equal 15 or the message is
	// rejected with 1054.
	buffer.getBytes(3);

	// Get the last byte - revision. It should contain always 15
	if (buffer.getByte() != 0xF)
	{
	    throw new UtilException(1054);
	}
	}

	/*****************************************************************************
	 * Payload field (variant, optional): Contains a number of additional
	 * fields with strings and versions.
	 *****************************************************************************/

	// parse the target name in the negotiated charset
	buffer.setCurrentPosition(targetNameOffset);
	// The target name is decoded with the negotiated charset, while the attribute values below
	// always use the Unicode charset.
	byte[] b1 = buffer.getBytesForString(targetNameLength);
	try
	{
	    targetName = new String(b1, negotiatedCharsetName);
	} catch (UnsupportedEncodingException e)
	{
	    // non need to continue here
	    throw new UtilException(1000, e.getMessage());
	}

	// target info is only present if the target info flag is set.
	if ((negotiateFlags & 0x800000) != 0)
	{
	    // parse target info from message.
	    buffer.setCurrentPosition(targetInfoOffset);
	    // The raw target info bytes are kept whole. The position is then reset to the same offset
	    // so the individual pairs can be parsed from them as well. Without the flag, targetInfo
	    // and all pair fields stay null or zero.
	    targetInfo = buffer.getBytes(targetInfoLength);

	    // parse attribute value pairs directed form target Info
	    buffer.setCurrentPosition(targetInfoOffset);
	    parseAttributeValuePairs(buffer, this.targetInfoOffset);
	}
    }

    /**
     * Each pair is a 2-byte type and a 2-byte length followed by the value. Type 0 ends the list,
     * and its length is read but unused. A later pair of the same type overwrites the earlier
     * value.
     */
    public void parseAttributeValuePairs(UtilNTLMMessageBuffer buffer, int offset) throws UtilException
    {
	short type = buffer.getShort(); // parse Attribute Type from buffer
	short length = buffer.getShort(); // parse Attribute Length from buffer

	// type 0 terminates the list
	while (type != 0)
	{
	    switch (type)
	    {
	    case 1: // NetBIOS computer name
		byte[] b1 = buffer.getBytesForString(length);
		try
		{
		    netbiosComputerName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 2: // NetBIOS domain name
		b1 = buffer.getBytesForString(length);
		try
		{
		    netbiosDomainName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 3: // DNS computer name
		b1 = buffer.getBytesForString(length);
		try
		{
		    dnsComputerName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 4: // DNS domain name
		b1 = buffer.getBytesForString(length);
		try
		{
		    dnsDomainName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 5: // DNS tree name
		b1 = buffer.getBytesForString(length);
		try
		{
		    dnsTreeName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 6: // flags
		// Flags and timestamp are read as fixed 4 and 8 bytes rather than by their length field.
		challangeFlags = buffer.getInt();
		break;
	    case 7: // timestamp
		// The timestamp arrives low 32 bits first, then high.
		lowDateTime = buffer.getInt();
		highDateTime = buffer.getInt();
		break;
	    // Restrictions stop parsing with 1000 rather than being skipped, so a message containing
	    // them fails as a whole.
	    case 8: // restrictions
		// not supported at this time
		throw new UtilException(1000,
			"NTLM Challenge Message: Attribute Value Pair Restrictions not supported");
	    case 9: // service principle name
		b1 = buffer.getBytesForString(length);
		try
		{
		    targetServicePrincipleName = new String(b1, unicodeCharsetName);
		} catch (UnsupportedEncodingException e)
		{
		    throw new UtilException(1000, e.getMessage());
		}
		break;
	    case 10: // channel binding hash
		channelBindingHash = buffer.getBytes(length);
		break;
	    // Any other type fails with 1055 carrying the type number, so unknown pairs are never
	    // skipped.
	    default:
		throw new UtilException(1055, String.valueOf(type));
	    }

	    type = buffer.getShort(); // parse Attribute Type from buffer
	    length = buffer.getShort(); // parse Attribute Length from buffer
	}
    }

    public String getSignature()
    {
	return signature;
    }

    public int getMessageType()
    {
	return messageType;
    }

    public String getTargetName()
    {
	return targetName;
    }

    public int getNegotiateFlags()
    {
	return negotiateFlags;
    }

    public byte[] getServerChallenge()
    {
	return serverChallenge;
    }

    public String getNetbiosComputerName()
    {
	return netbiosComputerName;
    }

    public String getNetbiosDomainName()
    {
	return netbiosDomainName;
    }

    public String getDnsComputerName()
    {
	return dnsComputerName;
    }

    public String getDnsDomainName()
    {
	return dnsDomainName;
    }

    public String getDnsTreeName()
    {
	return dnsTreeName;
    }

    public int getChallangeFlags()
    {
	return challangeFlags;
    }

    public String getTargetServicePrincipleName()
    {
	return targetServicePrincipleName;
    }

    public int getLowDateTime()
    {
	return lowDateTime;
    }

    public int getHighDateTime()
    {
	return highDateTime;
    }

    public byte[] getChannelBindingHash()
    {
	return channelBindingHash;
    }

    public byte getMajorVersion()
    {
	return majorVersion;
    }

    public byte getMinorVersion()
    {
	return minorVersion;
    }

    public short getBuildNo()
    {
	return buildNo;
    }

    public byte[] getTargetInfo()
    {
	return targetInfo;
    }

    public byte[] getBytes() throws UtilException
    {
	// not used at this time - return null.
	return null;
    }

    /**
     * Parses first, so a malformed message throws before any text is built. Signature and type are
     * printed as constants because parseBytes already rejected any other value.
     */
    protected String decodeMessage(byte[] b) throws UtilException
    {
	StringBuilder sbuf = new StringBuilder();
	parseBytes(b);

	sbuf.append("Signature:          ");
	sbuf.append("NTLMSSP");
	sbuf.append(getLineSeparator());

	sbuf.append("Message Type:       ");
	sbuf.append("Challenge(");
	sbuf.append(2);
	sbuf.append(")");
	sbuf.append(getLineSeparator());

	sbuf.append("Target Name Offset: ");
	sbuf.append(Integer.toHexString(targetNameOffset));
	sbuf.append(" Length: ");
	sbuf.append(targetNameLength);
	sbuf.append(getLineSeparator());

	sbuf.append("Target Name:        ");
	sbuf.append(targetName);
	sbuf.append(getLineSeparator());

	sbuf.append("Negotiate Flags:  ");
	sbuf.append(getLineSeparator());
	sbuf.append(getNegotiateFlagsString(negotiateFlags));
	sbuf.append(getLineSeparator());

	sbuf.append("Server Challenge:   ");
	sbuf.append(bytesToString(serverChallenge));
	sbuf.append(getLineSeparator());

	sbuf.append("Target Info Offset:        ");
	sbuf.append(Integer.toHexString(targetInfoOffset));
	sbuf.append(" Length: ");
	sbuf.append(targetInfoLength);
	sbuf.append(getLineSeparator());

	sbuf.append("Target Info:      ");
	sbuf.append(getLineSeparator());

	sbuf.append("   Net Bios Computer Name: ");
	sbuf.append(netbiosComputerName);
	sbuf.append(getLineSeparator());

	sbuf.append("   Net Bios Domain Name:   ");
	sbuf.append(netbiosDomainName);
	sbuf.append(getLineSeparator());

	sbuf.append("   DNS Computer Name:      ");
	sbuf.append(dnsComputerName);
	sbuf.append(getLineSeparator());

	sbuf.append("   DNS Domain Name:        ");
	sbuf.append(dnsDomainName);
	sbuf.append(getLineSeparator());

	sbuf.append("   DNS Forrest Name:       ");
	sbuf.append(dnsTreeName);
	sbuf.append(getLineSeparator());

	sbuf.append("   Flags:                  ");
	sbuf.append(challangeFlags);
	sbuf.append(getLineSeparator());

	sbuf.append("   Timestamp:              ");
	sbuf.append(highDateTime);
	sbuf.append(" ");
	sbuf.append(lowDateTime);
	sbuf.append(getLineSeparator());

	sbuf.append("   Service Principle Name: ");
	sbuf.append(targetServicePrincipleName);
	sbuf.append(getLineSeparator());

	sbuf.append("   Channel Binding Hash:   ");
	sbuf.append(channelBindingHash);
	sbuf.append(getLineSeparator());

	return sbuf.toString();
    }
}
