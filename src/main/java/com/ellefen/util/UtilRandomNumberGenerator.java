/*
 * Maps a generator kind and an algorithm name to a new generator. Only the SECURERANDOM kind is
 * recognised; it gives a SecureRandom for the named algorithm, returned as Object for the caller
 * to cast.
 */
package com.ellefen.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Creates the random number generators named by the connect options, such as the one that
 * SECURERANDOMALGORITHM gives to the SSL context.
 */
public final class UtilRandomNumberGenerator {

	public static final String SECURE_RANDOM = "SECURERANDOM";

	private UtilRandomNumberGenerator() {
	}

	/**
	 * @param kind
	 *            - the kind of generator; SECURERANDOM gives a java.security.SecureRandom
	 * @param algorithm
	 *            - the algorithm name, for example SHA1PRNG or NativePRNG
	 * @return the new generator
	 * @throws NoSuchAlgorithmException
	 *             if the kind is unknown or no provider offers the algorithm
	 */
	public static Object generateRandomInstance(String kind, String algorithm) throws NoSuchAlgorithmException {
		// The kind is matched ignoring case, so "securerandom" also works. Any other kind throws
		// NoSuchAlgorithmException with the kind as its message.
		if (SECURE_RANDOM.equalsIgnoreCase(kind)) {
			return SecureRandom.getInstance(algorithm);
		}
		throw new NoSuchAlgorithmException(kind);
	}
}
