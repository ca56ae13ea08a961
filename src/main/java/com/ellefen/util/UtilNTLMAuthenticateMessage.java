/*
 * Builds, encodes and prints the client's NTLM authenticate message. The constructor copies the
 * credentials, masks the challenge flags, encodes the names and picks the client challenge and
 * timestamp. computeNTLMResponse must run next, because getBytes sends whatever responses are
 * stored and they start empty. getBytes lays out a 72-byte header of security buffers followed by
 * the payloads, and getMessageSize must agree with that layout. decodeMessage reads the same
 * layout back into labelled text, and the static helpers supply the MD4, HMAC-MD5 and DES steps.
 */
package com.ellefen.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * UtilNTLMAuthenticateMessage is the last protocol message of the NTLM process, the client's answer
 * to the server challenge. computeNTLMResponse fills the LM and NT responses from the challenge:
 * NTLMv2 when only NTLMv2 is allowed or the challenge carries target info, otherwise NTLMv1, with
 * the client challenge when the challenge asks for extended session security.
 */
public class UtilNTLMAuthenticateMessage extends UtilNTLMMessage {

	static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	static final int NEGOTIATE_KEY_EXCH = 0x40000000;

	private int messageType;
	private int negotiateFlags;
	private byte[] signature = null;
	private byte[] domain = null;
	private byte[] user = null;
	private byte[] workstation = null;
	/**
	 * Nothing in this class assigns it again, so the session key buffer always has length zero.
	 */
	private byte[] encryptedRandomSessionKey = new byte[0];

	char[] username;
	char[] password;
	String domainName;
	UtilNTLMChallengeMessage challenge;
	boolean ntlmV2Only;

	/** Random per message; read by computeNTLMResponse. */
	byte[] clientChallenge;
	/** FILETIME for the NTLMv2 blob, little-endian; the challenge's timestamp when it has one. */
	byte[] timestamp;

	/**
	 * Both responses stay empty until computeNTLMResponse runs; getBytes then sends zero-length
	 * response buffers.
	 */
	byte[] lmChallengeResponse = new byte[0];
	byte[] ntChallengeResponse = new byte[0];

	//Version structure
	private byte majorVersion;
	private byte minorVersion;
	private short buildNo;

	/**
	 * Creates an empty NTLMAuthenticateMessage, as decode uses it.
	 */
	public UtilNTLMAuthenticateMessage() {
		// This constructor leaves domain, user and workstation null, so getMessageSize and
		// getBytes need the other constructor.
		messageType = 3;

		//Version structure
		majorVersion = 0x05;
		minorVersion = 0x01;
		buildNo = 2600;
	}

	/**
	 * Creates the answer to the given challenge for the user. The domain is sent as given.
	 */
	public UtilNTLMAuthenticateMessage(char[] user, char[] pwd, String domain,
			UtilNTLMChallengeMessage challenge, boolean ntlmV2Only) throws UtilException {
		this();

		this.username = user;
		this.password = pwd;
		this.domainName = domain;
		this.challenge = challenge;
		this.ntlmV2Only = ntlmV2Only;

		// No session key is sent, so key exchange is not accepted.
		negotiateFlags = challenge.getNegotiateFlags() & ~NEGOTIATE_KEY_EXCH;

		// Any encoding failure, including an unsupported charset name, is reported as error 1057.
		try {
			signature = "NTLMSSP".getBytes(asciiCharsetName);
			this.domain = domain.getBytes(negotiatedCharsetName);
			this.user = new String(user).getBytes(negotiatedCharsetName);
			workstation = getWorkstation().getBytes(negotiatedCharsetName);
		} catch(Exception e) {
			throw new UtilException(1057, e.getMessage());
		}

		// A new client challenge is drawn for each message. Both the NTLMv2 path and the extended
		// session security path use it.
		clientChallenge = new byte[8];
		new SecureRandom().nextBytes(clientChallenge);

		timestamp = new byte[8];
		long time;
		if(challenge.getLowDateTime() != 0 || challenge.getHighDateTime() != 0) {
			// The mask stops a negative low part from sign-extending; without it, a low part of -1
			// would set all 64 bits.
			time = ((long)challenge.getHighDateTime() << 32) | (challenge.getLowDateTime() & 0xFFFFFFFFL);
		}
		else {
			// 100 ns units since 1601-01-01.
			time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		}
		// Stored little-endian, so byte 0 holds the lowest 8 bits. For example, a
		// currentTimeMillis of 0 gives 116444736000000000.
		for(int i = 0; i < 8; i++) {
			timestamp[i] = (byte)(time >>> (8 * i));
		}
	}

	/**
	 * Computes the LM and NT challenge responses.
	 */
	public void computeNTLMResponse() throws UtilException {
		try {
			byte[] serverChallenge = challenge.getServerChallenge();
			// NTOWFv1 is the MD4 of the password as UTF-16LE, and all three response paths start
			// from it.
			byte[] ntowf = md4(unicode(password));

			// NTLMv2 is chosen when ntlmV2Only is set or when the server's flags announce target
			// info, which the blob then echoes.
			if(ntlmV2Only || (challenge.getNegotiateFlags() & NEGOTIATE_TARGET_INFO) != 0) {
				// NTOWFv2 = HMAC_MD5(NTOWFv1, UNICODE(Upper(User) + Domain))
				byte[] ntowfv2 = hmacMD5(ntowf, concat(new String(username).toUpperCase().getBytes(unicodeCharsetName),
						domainName.getBytes(unicodeCharsetName)));

				byte[] targetInfo = challenge.getTargetInfo();
				if(targetInfo == null) {
					// Missing target info is sent as an empty field instead of causing an
					// exception.
					targetInfo = new byte[0];
				}
				// The blob is 8 header bytes, the 8-byte timestamp, the 8-byte client challenge, 4
				// zero bytes, the target info and 4 more zero bytes. With 40 bytes of target info
				// the blob is 72 bytes, and the NT response is 16 + 72 = 88 bytes.
				byte[] blob = concat(new byte[] {1, 1, 0, 0, 0, 0, 0, 0}, timestamp, clientChallenge,
						new byte[4], targetInfo, new byte[4]);
				byte[] ntProofStr = hmacMD5(ntowfv2, concat(serverChallenge, blob));
				ntChallengeResponse = concat(ntProofStr, blob);
				// LMv2 is the 16-byte HMAC over the server and client challenges followed by the
				// client challenge, 24 bytes in all.
				lmChallengeResponse = concat(hmacMD5(ntowfv2, concat(serverChallenge, clientChallenge)), clientChallenge);
			}
			else if((challenge.getNegotiateFlags() & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0) {
				// Only the first 8 of the 16 MD5 bytes are used, because DESL takes exactly 8 data
				// bytes.
				byte[] digest = MessageDigest.getInstance("MD5").digest(concat(serverChallenge, clientChallenge));
				byte[] data = new byte[8];
				System.arraycopy(digest, 0, data, 0, 8);
				ntChallengeResponse = desl(ntowf, data);
				// The LM field carries the 8-byte client challenge padded with 16 zero bytes to 24
				// bytes.
				lmChallengeResponse = concat(clientChallenge, new byte[16]);
			}
			else {
				// Plain NTLMv1: both responses are DESL over the 8-byte server challenge, 24 bytes
				// each.
				ntChallengeResponse = desl(ntowf, serverChallenge);
				lmChallengeResponse = desl(lmowf(password), serverChallenge);
			}
		} catch(UtilException e) {
			throw e;
		} catch(Exception e) {
			throw new UtilException(1057, e.getMessage());
		}
	}

	/**
	 * Returns the bytes that represent the NTLM authenticate message.
	 */
	@Override
	public byte[] getBytes() throws UtilException {
		// The header is 72 bytes: 8 for signature and null, 4 type, six security buffers of 8,
		// 4 flags and 8 for version. Payloads follow in the order of the security buffers.
		int dataPtr = 72;
		// This order must match getMessageSize and the header, and decodeMessage reads back in the
		// same order. For example, 24-byte LM and NT responses place the domain at offset 72 + 48
		// = 120.
		byte[][] payloads = {lmChallengeResponse, ntChallengeResponse, domain, user, workstation, encryptedRandomSessionKey};

		UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(getMessageSize());

		buffer.add(signature);
		buffer.add((byte)0x00);
		buffer.add(messageType);
		for(int i = 0; i < payloads.length; i++) {
			// Each security buffer holds the length, a maximum length set to the same value, then
			// the 4-byte offset of its payload.
			buffer.add((short)payloads[i].length);
			buffer.add((short)payloads[i].length);
			buffer.add(dataPtr);
			dataPtr += payloads[i].length;
		}
		buffer.add(negotiateFlags);

		//Version
		buffer.add(majorVersion);
		buffer.add(minorVersion);
		buffer.add(buildNo);
		buffer.add(0x0F000000);

		for(int i = 0; i < payloads.length; i++) {
			buffer.add(payloads[i]);
		}

		// A mismatch means getMessageSize and the bytes written disagree, which gives error 1051
		// instead of a short or padded message.
		if(buffer.getCurrentPosition() != buffer.getCapacity()) {
			throw new UtilException(1051);
		}
		return buffer.getBytes();
	}

	/**
	 * Returns the size of the header plus all payloads.
	 */
	public int getMessageSize() {
		return 72 + lmChallengeResponse.length + ntChallengeResponse.length + domain.length
				+ user.length + workstation.length + encryptedRandomSessionKey.length;
	}

	/**
	 * Turns an encoded authenticate message into labelled lines: signature, type, each payload
	 * with its offset and length, the flags and the version.
	 */
	@Override
	protected String decodeMessage(byte[] bytes) throws UtilException {
		UtilNTLMMessageBuffer buffer = new UtilNTLMMessageBuffer(bytes);
		StringBuilder output = new StringBuilder();
		String[] names = {"LM Response", "NT Response", "Domain Name", "User Name", "Workstation", "Session Key"};
		byte[][] fields = new byte[names.length][];

		/* Signature */
		byte[] sigBytes = buffer.getBytesForString(7);
		String sig;
		try {
			sig = new String(sigBytes, asciiCharsetName);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		buffer.getByte(); //null byte

		output.append("Signature:          ");
		output.append(sig);
		output.append(getLineSeparator());

		output.append("Message Type:       ");
		output.append("Authenticate(");
		output.append(buffer.getInt());
		output.append(")");
		output.append(getLineSeparator());

		/* Security buffers: each payload is read at its offset, then the header read goes on */
		int[] offsets = new int[names.length];
		for(int i = 0; i < names.length; i++) {
			short length = buffer.getShort();
			buffer.getShort();
			offsets[i] = buffer.getInt();

			// The header position is saved because reading a payload jumps to its offset. A zero
			// length skips the jump and gives an empty field.
			int currentPos = buffer.getCurrentPosition();
			if(length > 0) {
				buffer.setCurrentPosition(offsets[i]);
				fields[i] = buffer.getBytes(length);
			}
			else {
				fields[i] = new byte[0];
			}
			buffer.setCurrentPosition(currentPos);
		}

		int flags = buffer.getInt();
		byte major = buffer.getByte();
		byte minor = buffer.getByte();
		short buildNumber = buffer.getShort();
		// Skips the three bytes between the build number and the revision byte.
		buffer.getBytes(3);
		byte revision = buffer.getByte();

		for(int i = 0; i < names.length; i++) {
			output.append(names[i]);
			output.append(" Offset: ");
			output.append(Integer.toHexString(offsets[i]));
			output.append(" Length: ");
			output.append(fields[i].length);
			output.append(getLineSeparator());

			output.append(names[i]);
			output.append(": ");
			// Names are text in the negotiated charset; responses and key are shown in hex.
			if(i >= 2 && i <= 4) {
				try {
					output.append(new String(fields[i], negotiatedCharsetName));
				} catch (UnsupportedEncodingException e) {
					throw new UtilException(1000, e.getMessage());
				}
			}
			else {
				output.append(bytesToString(fields[i]));
			}
			output.append(getLineSeparator());
		}

		output.append("Negotiate Flags:    ");
		output.append(getNegotiateFlagsString(flags));
		output.append(getLineSeparator());

		output.append("Version:            ");
		output.append(major);
		output.append(".");
		output.append(minor);
		output.append(".");
		output.append(buildNumber);
		output.append(" NTLM Version: ");
		output.append(revision);
		output.append(getLineSeparator());

		return output.toString();
	}

	/**
	 * Uses Bouncy Castle's MD4 digest directly; the result is 16 bytes.
	 */
	static byte[] md4(byte[] data) {
		MD4Digest digest = new MD4Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * A new Mac is made for each call, so no instance is shared between calls.
	 */
	static byte[] hmacMD5(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/**
	 * LMOWFv1: the upper-cased password, cut or padded to 14 bytes, as two DES keys over
	 * "KGS!@#$%".
	 */
	static byte[] lmowf(char[] pwd) throws Exception {
		byte[] key = new byte[14];
		// Each char is upper-cased and cut to its low 8 bits. Passwords longer than 14 chars are
		// truncated, and shorter ones are padded with zeros.
		for(int i = 0; i < pwd.length && i < 14; i++) {
			key[i] = (byte)Character.toUpperCase(pwd[i]);
		}
		byte[] magic = "KGS!@#$%".getBytes(asciiCharsetName);
		return concat(des(key, 0, magic), des(key, 7, magic));
	}

	/**
	 * DESL: the 16-byte key padded to 21 bytes, as three DES keys over the 8 data bytes.
	 */
	static byte[] desl(byte[] key16, byte[] data) throws Exception {
		byte[] key = new byte[21];
		// key16 must hold at least 16 bytes. Bytes 16 to 20 stay zero, so the third DES key has 2
		// real bytes and 5 zero bytes, and the result is 24 bytes.
		System.arraycopy(key16, 0, key, 0, 16);
		return concat(des(key, 0, data), des(key, 7, data), des(key, 14, data));
	}

	/**
	 * DES-ECB of 8 bytes with the 7 key bytes at offset spread over an 8-byte DES key.
	 */
	static byte[] des(byte[] key7, int off, byte[] data) throws Exception {
		byte[] key = new byte[8];
		int bits = 0;
		// Each DES key byte takes the next 7 key bits, most significant first, shifted left by
		// one, leaving the low parity bit 0. Seven bytes of 0xFF give eight bytes of 0xFE.
		for(int i = 0; i < 8; i++) {
			int value = 0;
			for(int j = 0; j < 7; j++, bits++) {
				int bit = (key7[off + bits / 8] >> (7 - bits % 8)) & 1;
				value = (value << 1) | bit;
			}
			key[i] = (byte)(value << 1);
		}
		// ECB without padding, so exactly 8 data bytes give 8 output bytes.
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data, 0, 8);
	}

	/**
	 * UTF-16LE bytes of the chars, without going through a String.
	 */
	static byte[] unicode(char[] chars) {
		byte[] out = new byte[chars.length * 2];
		for(int i = 0; i < chars.length; i++) {
			// The low byte comes first, so 'A' (0x41) becomes 0x41 0x00.
			out[2 * i] = (byte)chars[i];
			out[2 * i + 1] = (byte)(chars[i] >> 8);
		}
		return out;
	}

	/**
	 * Joins the arrays in argument order into one new array; every part must be non-null.
	 */
	static byte[] concat(byte[]... parts) {
		int length = 0;
		for(byte[] part : parts) {
			length += part.length;
		}
		byte[] out = new byte[length];
		int pos = 0;
		for(byte[] part : parts) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}
}
