/*
 * Encrypts and decrypts with AES under a key made by hashing the AuthKey with SHA-256, which
 * yields the 32 bytes of an AES-256 key. The key lives in a static volatile field, so init changes
 * it for every later call in the process. Each call builds its own Cipher from the key current at
 * that moment. The property-string methods add an 8-byte random prefix and Base64 encoding on top
 * of the byte methods.
 */
package com.ellefen.opaccessor.shared;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher keyed from the AuthKey. It encrypts property values off Windows and the payloads of
 * the notification server. The key is the SHA-256 hash of the AuthKey; a null or empty AuthKey
 * gives the key of the empty text. Plain text is preceded by a prefix of prefixLength bytes
 * before it is encrypted (AES/CBC); decryption drops the prefix again.
 */
public class OnPremiseEncryption {

	/** Length of the random prefix of an encrypted property value. */
	public static final int PROPERTY_PREFIX_LENGTH = 8;

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Set when the class loads, so the field is never null, even before init.
	 */
	private static volatile SecretKeySpec key = deriveKey(null);

	private OnPremiseEncryption() {
	}

	/**
	 * Keys the cipher from the AuthKey. A null or empty AuthKey is accepted.
	 */
	public static void init(String authKey) {
		key = deriveKey(authKey);
	}

	private static SecretKeySpec deriveKey(String authKey) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest((null == authKey ? "" : authKey).getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(hash, "AES");
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide SHA-256, so this only wraps an exception that
			// should not occur.
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, new IvParameterSpec(new byte[16]));
		return cipher;
	}

	/**
	 * Encrypts prefix followed by the UTF-8 bytes of text. The prefix must not be null.
	 */
	public static byte[] encryptStringToBytes(String text, byte[] prefix) throws GeneralSecurityException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// copyOf extends the prefix with zeros to the full length, and the text is then copied
		// over those zeros: prefix {9,9} with text "ab" gives {9,9,'a','b'}.
		byte[] plain = Arrays.copyOf(prefix, prefix.length + data.length);
		System.arraycopy(data, 0, plain, prefix.length, data.length);
		// PKCS5 padding rounds up to the next multiple of 16: 8 prefix bytes plus 5 text bytes, 13
		// in all, encrypt to 16 bytes, while exactly 16 bytes encrypt to 32.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
	}

	/**
	 * Decrypts the bytes and returns the text after the first prefixLength bytes.
	 */
	public static String decryptBytesToString(byte[] encrypted, int prefixLength) throws GeneralSecurityException {
		byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
		// Input that decrypts with valid padding but comes out shorter than the prefix is rejected
		// here instead of failing inside new String.
		if (plain.length < prefixLength) {
			throw new GeneralSecurityException("Decrypted value is shorter than its prefix");
		}
		return new String(plain, prefixLength, plain.length - prefixLength, StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts a property value to Base64 text, with a random prefix.
	 */
	public static String encryptPropertyString(String value) throws GeneralSecurityException {
		byte[] prefix = new byte[PROPERTY_PREFIX_LENGTH];
		// A fresh random prefix on each call makes two encryptions of the same value give
		// different Base64 text.
		random.nextBytes(prefix);
		return Base64.getEncoder().encodeToString(encryptStringToBytes(value, prefix));
	}

	/**
	 * Decrypts a property value made by encryptPropertyString. Text that is not Base64 throws
	 * IllegalArgumentException.
	 */
	public static String decryptPropertyString(String value) throws GeneralSecurityException {
		// The prefix length must match the one encryptPropertyString used.
		return decryptBytesToString(Base64.getDecoder().decode(value), PROPERTY_PREFIX_LENGTH);
	}
}
