package com.ellefen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * UtilNTLMMessage is a utility class that represents a generic NTLM message.
 * UtilNTLMMessage is the base class that the NTLM message types derive from.
 * This class provides all of the needed utility functions, variables, and constants required.
 */
public abstract class UtilNTLMMessage {
	
	static String asciiCharsetName = "ASCII";
	static String unicodeCharsetName = "UTF-16LE";
	static String OEMCharsetName = "UTF-16LE";
	static String negotiatedCharsetName = UtilNTLMMessage.unicodeCharsetName;

    /**
     * Called by decode with the whole message, signature included, so implementations parse from
     * offset 0 rather than from after the type field.
     */
    protected abstract String decodeMessage(byte[] bytes) throws UtilException;

	/**
	 * Request that the message format to bytes.
	 * 
	 * @return Bytes for the formatted message
	 * @throws UtilException 
	 */
	public abstract byte[] getBytes() throws UtilException;
	    
	/**
	 * Returns a string that represents the NTLM message that was passed in.
	 * 
	 * @param bytes The array of bytes that represents the NTLM message
	 * @return A string that represents the NTLM message that was passed in.
	 * @throws UtilException
	 */
	public static String getLogString(byte[] bytes) throws UtilException {
		return getLogString(bytes, true, true);
	}

	/**
	 * Returns a string that represents the NTLM message that was passed in.
	 * 
	 * @param bytes The array of bytes that represents the NTLM message
	 * @param bShowHex Indicates if the NTLM message should be returned in hex.
	 * @param bDecode Indicates if the NTLM message should be returned in human readable form.
	 * @return A string that represents the NTLM message that was passed in.
	 * @throws UtilException
	 */
	public static String getLogString(byte[] bytes, boolean bShowHex,
			boolean bDecode) throws UtilException {

		StringBuilder builder = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");

		if (bShowHex) {
			builder.append("Raw Message Bytes:");
			builder.append(lineSeparator);
			builder.append(hexToString(bytes));
		}

		if (bDecode) {
			// The separator goes in only when both sections are present, so a single section has
			// no leading blank line.
			if (bShowHex) {
				builder.append(lineSeparator);
			}
			builder.append("Decoded Message:");
			builder.append(lineSeparator);
			builder.append(decode(bytes));
		}

		return builder.toString();
	}

	/**
	 * Returns a string that represents the NTLM message that was passed in.
	 * 
	 * @param bytes The array of bytes that represents the NTLM message
	 * @return A string that represents the NTLM message that was passed in.
	 * @throws UtilException
	 */
	public static String decode(byte[] bytes) throws UtilException {
		UtilNTLMMessage ntlmMessage = null;
		String signature;
		
		// 12 bytes is the minimum needed for the 7-byte signature, its null terminator and the
		// 4-byte message type. Shorter or null input gets the same code as a bad signature.
		if(bytes == null || bytes.length < 12) {
			throw new UtilException(1053);
		}
		UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(bytes);
		
		byte[] sigBytes = buffer.getBytesForString(7);
		try {
			signature = new String(sigBytes, UtilNTLMMessage.asciiCharsetName);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		
		if(!signature.equals("NTLMSSP")) {
			throw new UtilException(1053);
		}
		
		if(buffer.getByte() != 0)
			throw new UtilException(1053);
		
		// The message type is little-endian. Only 1, 2 and 3 are decoded, and any other value is
		// rejected.
		int messageType = buffer.getInt();
		switch (messageType) {
		case 1:
			ntlmMessage = new UtilNTLMNegotiateMessage();
			break;
		
		case 2:
			ntlmMessage = new UtilNTLMChallengeMessage();
			break;
			
		case 3:
			ntlmMessage = new UtilNTLMAuthenticateMessage();
			break;
		
		default:
			throw new UtilException(1053);
		}
		
		
		return ntlmMessage.decodeMessage(bytes);
	}

	/**
	 * Returns a string of the form:
	 * "00:  30 54 0d 8b" followed by the character representation where applicable
	 * "10:  30 54 0d 8b" followed by the character representation where applicable
	 * 
	 * @param bNTLMBytes A byte array that holds the values to be represented as a string.
	 * @return A string of the form described above representing the input byte array.
	 */
	public static String hexToString(byte[] bNTLMBytes) {

		StringBuilder builder = new StringBuilder();
		StringBuilder builderHex = new StringBuilder();

		String lineSeparator = System.getProperty("line.separator");

		int iCount = 0;
		builder.append(toFixedHexString(iCount));
		builder.append(": ");
		
		// Each line lists up to 8 bytes as hex pairs, then "- " and the same bytes cast straight
		// to char. For example, bytes 4e 54 give "4e 54 - NT".
		for (int i = 0; i < bNTLMBytes.length; i++) {

			// Masking with 0xF0 before the shift drops the sign extension of negative bytes. This
			// keeps the nibble in 0-15 for getHexDigit.
			byte iHighNibble = (byte)((bNTLMBytes[i] & 0xF0) >> 4);
			byte iLowNibble = (byte)(bNTLMBytes[i] & 0x0F);

			char cFirstHexDigit = getHexDigit(iHighNibble);
			char cSecondHexDigit = getHexDigit(iLowNibble);

			builder.append(cFirstHexDigit);
			builder.append(cSecondHexDigit);
			builder.append(" ");
			
			// Bytes widen as signed, so values 0x80-0xFF become chars U+FF80-U+FFFF, not Latin-1
			// characters.
			builderHex.append(String.valueOf((char) bNTLMBytes[i]));
			
			if (((i+1) % 8) == 0) {
				
				builder.append("- ");
				builder.append(builderHex);
				builder.append(lineSeparator);
				// Offset labels advance by 8 and are printed in hex, so the third line starts
				// "0010".
				iCount += 8;
				builder.append(toFixedHexString(iCount));
				builder.append(": ");
				builderHex.setLength(0);
			}
		}
		
		// Flushes a final partial line of fewer than 8 bytes.
		if(builderHex.length() > 0) {
			
			builder.append("- ");
			builder.append(builderHex);
			builder.append(lineSeparator);
		}
		
		return builder.toString();
	}
	
	/**
	 * Returns a string where each byte is represented by a pair of characters 0-F.
	 * 
	 * @param bNTLMBytes - A byte array that holds the values to be represented as a string.
	 * @return A string representing the input byte array.
	 */
	public static String bytesToString(byte[] bNTLMBytes) {

		StringBuilder builder = new StringBuilder();
		
		int i = 0;
		for (i = 0; i < bNTLMBytes.length; i++) {

			byte iHighNibble = (byte)((bNTLMBytes[i] & 0xF0) >> 4);
			byte iLowNibble = (byte)(bNTLMBytes[i] & 0x0F);
            
			char cFirstHexDigit = getHexDigit(iHighNibble);
			char cSecondHexDigit = getHexDigit(iLowNibble);

			builder.append(cFirstHexDigit);
			builder.append(cSecondHexDigit);
		}

		return builder.toString();
	}
	
	/**
	 * Returns the hexidecimal character representation of the input value.
	 * 
	 * @param value A byte value in the range of 0-15 inclusive.
	 * @return The hexidecimal character representation of the input byte value.
	 */
	public static char getHexDigit(byte value) {
		
		//use ASCII for easy translation
		char charRep = '?';

		// Any value outside 0-15 matches no case and yields '?'.
		switch(value) {
		case 0x0:
			charRep = '0';
			break;
		case 0x1:
			charRep = '1';
			break;
		case 0x2:
			charRep = '2';
			break;
		case 0x3:
			charRep = '3';
			break;
		case 0x4:
			charRep = '4';
			break;
		case 0x5:
			charRep = '5';
			break;
		case 0x6:
			charRep = '6';
			break;
		case 0x7:
			charRep = '7';
			break;
		case 0x8:
			charRep = '8';
			break;
		case 0x9:
			charRep = '9';
			break;
		case 0xA:
			charRep = 'a';
			break;
		case 0xB:
			charRep = 'b';
			break;
		case 0xC:
			charRep = 'c';
			break;
		case 0xD:
			charRep = 'd';
			break;
		case 0xE:
			charRep = 'e';
			break;
		case 0xF:
			charRep = 'f';
			break;
		}
        
		return charRep;
	}

	/**
	 * Returns the given value as a fixed length, 4 digit hexidecimal value.
	 * 
	 * @param iValue The number to be returned as a fixed length, 4 digit hex value.
	 * @return The given value as a fixed length, 4 digit hexidecimal value.
	 */
	public static String toFixedHexString(int iValue) {
        
		//use ASCII for easy translation
		String charRep = "";
		int iTemp;

		// Only the low 16 bits are shown: 0x12345 gives "2345", and 8 gives "0008".
		iTemp = (iValue & 0xF000) >> 12;
		charRep += getHexDigit((byte)iTemp);

		iTemp = (iValue & 0x0F00) >> 8;
		charRep += getHexDigit((byte)iTemp);

		iTemp = (iValue & 0x00F0) >> 4;
		charRep += getHexDigit((byte)iTemp);

		iTemp = (iValue & 0x000F);
		charRep += getHexDigit((byte)iTemp);

		return charRep;
	}
	
	/**
	 * Returns a string representation of the negotiateFlags based on the values set.
	 * 
	 * @param iNegotiateFlags A 32 bit integer value that represents the negotiateFlags for this message
	 * @return A string representation of the negotiateFlags based on the values set.
	 */
	public static String getNegotiateFlagsString(int iNegotiateFlags) {
		StringBuilder builder = new StringBuilder();
		
		//Secure Bit
		if((iNegotiateFlags & ((int)1 << 31)) != 0) {
			builder.append("NEGOTIATE_56|");
		}
		
		//Secure Bit
		if((iNegotiateFlags & ((int)1 << 30)) != 0) {
			builder.append("NEGOTIATE_KEY_EXCH|");
		}
		
		//Secure Bit
		if((iNegotiateFlags & ((int)1 << 29)) != 0) {
			builder.append("NEGOTIATE_128|");
		}
		
		if((iNegotiateFlags & ((int)1 << 25)) != 0) {
			builder.append("NEGOTIATE_VERSION|");
		}
		
		if((iNegotiateFlags & ((int)1 << 23)) != 0) {
			builder.append("NEGOTIATE_TARGET_INFO|");
		}
		
		if((iNegotiateFlags & ((int)1 << 22)) != 0) {
			builder.append("REQUEST_NON_NT_SESSION_KEY|");
		}
		
		if((iNegotiateFlags & ((int)1 << 20)) != 0) {
			builder.append("NEGOTIATE_IDENTIFY|");
		}
		
		if((iNegotiateFlags & ((int)1 << 19)) != 0) {
			builder.append("NEGOTIATE_EXTENDED_SESSIONSECURITY|");
		}
		
		if((iNegotiateFlags & ((int)1 << 17)) != 0) {
			builder.append("TARGET_TYPE_SERVER|");
		}
		
		if((iNegotiateFlags & ((int)1 << 16)) != 0) {
			builder.append("TARGET_TYPE_DOMAIN|");
		}
		
		if((iNegotiateFlags & ((int)1 << 15)) != 0) {
			builder.append("NEGOTIATE_ALWAYS_SIGN|");
		}
		
		if((iNegotiateFlags & ((int)1 << 13)) != 0) {
			builder.append("NEGOTIATE_OEM_WORKSTATION_SUPPLIED|");
		}
		
		if((iNegotiateFlags & ((int)1 << 12)) != 0) {
			builder.append("NEGOTIATE_OEM_DOMAIN_SUPPLIED|");
		}
		
		if((iNegotiateFlags & ((int)1 << 11)) != 0) {
			builder.append("NEGOTIATE_ANONYMOUS|");
		}
		
		if((iNegotiateFlags & ((int)1 << 9)) != 0) {
			builder.append("NEGOTIATE_NTLM|");
		}
		
		if((iNegotiateFlags & ((int)1 << 7)) != 0) {
			builder.append("NEGOTIATE_LM_KEY|");
		}
		
		if((iNegotiateFlags & ((int)1 << 6)) != 0) {
			builder.append("NEGOTIATE_DATAGRAM|");
		}
		
		if((iNegotiateFlags & ((int)1 << 5)) != 0) {
			builder.append("NEGOTIATE_SEAL|");
		}
		
		if((iNegotiateFlags & ((int)1 << 4)) != 0) {
			builder.append("NEGOTIATE_SIGN|");
		}
		
		if((iNegotiateFlags & ((int)1 << 2)) != 0) {
			builder.append("REQUEST_TARGET|");
		}
		
		if((iNegotiateFlags & ((int)1 << 1)) != 0) {
			builder.append("NEGOTIATE_OEM|");
		}
		
		if((iNegotiateFlags & ((int)1 << 0)) != 0) {
			builder.append("NEGOTIATE_UNICODE|");
		}

		return builder.toString();
	}
	
	private static String lineSeparator = null;
	
	/**
	 * A null directory turns logging off. A null token writes nothing and creates no file. Only
	 * the token length is written, never its bytes.
	 */
	public static void writeNTLMLog(byte[] bytes, String directory) throws UtilException {
		if(directory == null) {
			//do not write log file
			return;
		}
		
	    FileOutputStream fileOutputStream = null;
	    
		try {
			
			if(bytes != null) {
				String output = UtilNTLMMessage.getNTLMTokenMetadataLogString(bytes);
				//write the token metadata to a new log file
				String filename = getNTLMLogFilename(directory);
		        fileOutputStream = new FileOutputStream(filename);
		        // getBytes() without a charset encodes with the platform default.
		        fileOutputStream.write(output.getBytes());
			}
	        
			
		} catch(IOException e) {
			throw new UtilException(1064, e.getMessage());
		} finally {
			// A failure on close is swallowed so it cannot replace the write's exception or the
			// normal return.
			try {
				if(fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch(IOException e) {}
		}
	}

	private static String getNTLMTokenMetadataLogString(byte[] bytes) {
		StringBuilder output = new StringBuilder();

		output.append("NTLM token");
		output.append(getLineSeparator());
		output.append("length = ");
		output.append(bytes.length);
		output.append(getLineSeparator());
		
		return output.toString();
	}

	/**
	 * Probes securityToken1.txt, securityToken2.txt, ... and returns the first name that does not
	 * exist yet. The loop leaves fileIndex one past that index, hence the -1.
	 */
	public static String getNTLMLogFilename(String directory) {
		int fileIndex = 1;
		String filename = directory + "\\securityToken";
		String extension = ".txt";
		File f = null;
		
		do {
			f = new File(filename + fileIndex + extension);
			++fileIndex;
		} while(f.exists());
		
		return filename + (fileIndex-1) + extension;
	}
    
    protected String getWorkstation() {
    	try {
			// The host name is upper-cased. If the local host cannot be resolved, the fixed
			// lower-case name "localhost" is used instead.
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		} catch (UnknownHostException e) {
			return "localhost";
		}
    }
    
    protected static String getLineSeparator() {
    	// Read once and cached in the static field for later calls.
    	if(lineSeparator == null) {
    		lineSeparator = System.getProperty("line.separator");
    	}
    	return lineSeparator;
    }
}
