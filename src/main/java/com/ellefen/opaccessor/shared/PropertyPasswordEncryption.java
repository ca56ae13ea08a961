/*
 * Chooses between DPAPI and the AuthKey cipher by platform when encrypting, and by the format of
 * the stored value when decrypting. Format detection decodes the value as Base64 and compares its
 * leading bytes with a fixed header, and only values that match go to DPAPI. So decrypt accepts
 * both kinds of value on Windows, while a DPAPI value read anywhere else fails with
 * GeneralSecurityException.
 */
package com.ellefen.opaccessor.shared;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.WinCrypt;

/**
 * Encrypts the passwords of the properties file. On Windows a value is protected with DPAPI under
 * the machine key and stored as Base64; elsewhere it goes through the AuthKey cipher of
 * OnPremiseEncryption. A value that is not in DPAPI format is decrypted with the AuthKey cipher on
 * every platform, so values written before DPAPI was used can be migrated.
 */
public class PropertyPasswordEncryption {

	/** Every DPAPI blob starts with its version (1) and the provider id of DPAPI. */
	private static final byte[] DPAPI_HEADER = { 1, 0, 0, 0, (byte) 0xD0, (byte) 0x8C, (byte) 0x9D, (byte) 0xDF, 1, 0x15,
			(byte) 0xD1, 0x11, (byte) 0x8C, 0x7A, 0, (byte) 0xC0, 0x4F, (byte) 0xC2, (byte) 0x97, (byte) 0xEB };

	private PropertyPasswordEncryption() {
	}

	public static boolean isWindows() {
		// The empty default makes a missing os.name property count as not Windows.
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/**
	 * True when the value is Base64 text of a DPAPI blob.
	 */
	public static boolean isDPAPIFormat(String value) {
		if (null == value) {
			return false;
		}
		try {
			byte[] data = Base64.getDecoder().decode(value);
			// A value counts only if it is longer than the header, not merely equal to it; text
			// that is not Base64 is simply not DPAPI format.
			return data.length > DPAPI_HEADER.length
					&& Arrays.equals(Arrays.copyOf(data, DPAPI_HEADER.length), DPAPI_HEADER);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String encrypt(String value) throws GeneralSecurityException {
		if (isWindows()) {
			// The local-machine flag ties the value to this machine rather than to the current
			// user, so other accounts on the same machine can decrypt it.
			byte[] data = Crypt32Util.cryptProtectData(value.getBytes(StandardCharsets.UTF_8),
					WinCrypt.CRYPTPROTECT_LOCAL_MACHINE);
			return Base64.getEncoder().encodeToString(data);
		}
		return OnPremiseEncryption.encryptPropertyString(value);
	}

	public static String decrypt(String value) throws GeneralSecurityException {
		if (isDPAPIFormat(value)) {
			if (!isWindows()) {
				throw new GeneralSecurityException("A DPAPI value can be decrypted only on Windows");
			}
			// The stored Base64 text is decoded back to the DPAPI blob, and the unprotected bytes
			// are read as UTF-8, the encoding encrypt used.
			return new String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		}
		return OnPremiseEncryption.decryptPropertyString(value);
	}
}
