/*
 * Checks PropertyPasswordEncryption and OnPremiseEncryption, which share one process-wide key set
 * through OnPremiseEncryption.init. Each test sets the key it needs, and resetKey clears it
 * afterwards. The tests cover a round trip under the right key, a wrong key not giving back the
 * plaintext, the equivalence of a null and an empty key, a byte payload with a prefix, and the
 * refusal of a value recognised as DPAPI format.
 */
package com.ellefen.opaccessor.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EncryptionTest {

	@AfterEach
	void resetKey() {
		OnPremiseEncryption.init(null);
	}

	/**
	 * Under a wrong key, decrypt may throw or may return other text. Mapping the exception to null
	 * lets one assertNotEquals cover both cases.
	 */
	private static String decryptOrNull(String value) {
		try {
			return PropertyPasswordEncryption.decrypt(value);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	@Test
	void propertyValueRoundTripsOnlyUnderItsAuthKey() throws Exception {
		OnPremiseEncryption.init("auth-key-1");
		String encrypted = PropertyPasswordEncryption.encrypt("s3cret, with comma");
		assertNotEquals("s3cret, with comma", encrypted);
		// Values this class encrypts are not taken for DPAPI format.
		assertFalse(PropertyPasswordEncryption.isDPAPIFormat(encrypted));
		assertEquals("s3cret, with comma", PropertyPasswordEncryption.decrypt(encrypted));

		OnPremiseEncryption.init("auth-key-2");
		assertNotEquals("s3cret, with comma", decryptOrNull(encrypted));

		// no AuthKey: a null and an empty key are the same key
		OnPremiseEncryption.init("");
		String keyless = PropertyPasswordEncryption.encrypt("pw");
		OnPremiseEncryption.init(null);
		assertEquals("pw", PropertyPasswordEncryption.decrypt(keyless));
	}

	@Test
	void notificationPayloadDropsItsPrefix() throws Exception {
		OnPremiseEncryption.init("auth-key-1");
		byte[] prefix = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// decryptBytesToString is told to skip prefix.length bytes, 8 here, and must return the
		// original text.
		byte[] encrypted = OnPremiseEncryption.encryptStringToBytes("OPAS\n\n\nhost\nkey", prefix);
		assertEquals("OPAS\n\n\nhost\nkey", OnPremiseEncryption.decryptBytesToString(encrypted, prefix.length));
	}

	@Test
	void dpapiValueIsRefusedOffWindows() {
		// The first 20 bytes are copied from the table below and the other 20 stay zero.
		// isDPAPIFormat accepts the Base64 of this.
		byte[] blob = new byte[40];
		System.arraycopy(new byte[] { 1, 0, 0, 0, (byte) 0xD0, (byte) 0x8C, (byte) 0x9D, (byte) 0xDF, 1, 0x15, (byte) 0xD1, 0x11,
				(byte) 0x8C, 0x7A, 0, (byte) 0xC0, 0x4F, (byte) 0xC2, (byte) 0x97, (byte) 0xEB }, 0, blob, 0, 20);
		String value = Base64.getEncoder().encodeToString(blob);
		assertEquals(true, PropertyPasswordEncryption.isDPAPIFormat(value));
		// decrypt refuses this value with a GeneralSecurityException instead of returning text.
		assertThrows(GeneralSecurityException.class, () -> PropertyPasswordEncryption.decrypt(value));
	}
}
