package com.ellefen.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class serves to calculate password hashes. It encapsulates a hashing
 * algorithm, making it easier to change the algorithm if necessary.
 */
public class UtilPasswordHash {

    /**
     * The java.security implementation of the hashing input.
     */
    private MessageDigest messageDigest;

    /**
     * The hash implementation we're currently using.
     */
    public static final String CURRENT_ALGORITHM = "SHA-256";

    /**
     * Name of the plain SHA algorithm.
     */
    public static final String NULL_ALGORITHM = "SHA";

    /**
     * A copy of a "hasher" initialized with the default algorithm CURRENT_ALGORITHM.
     */
    private static UtilPasswordHash defaultPwdHash;

    /**
     * Construct a new password hashing object using the specified algorithm.
     *
     * @param algorithm The hashing algorithm.
     * @throws java.security.NoSuchAlgorithmException
     */
    public UtilPasswordHash(String algorithm) throws NoSuchAlgorithmException {
        // A null or empty name selects SHA-256.
        if ((algorithm == null) || (algorithm.length() == 0)) {
            algorithm = CURRENT_ALGORITHM;
        }
        this.messageDigest = MessageDigest.getInstance(algorithm);
    }

    /**
     * Returns a copy of a password hasher object, created with the default
     * algorithm for this utility.
     *
     * @return UtilPasswordHash
     */
    public static synchronized UtilPasswordHash getDefaultHash() {
        try {
            // The shared instance keeps one MessageDigest; calculateHash is synchronized, so calls
            // on it do not overlap across threads.
            if (defaultPwdHash == null) {
                defaultPwdHash = new UtilPasswordHash(CURRENT_ALGORITHM);
            }
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is a required algorithm on every Java platform, so this path is not expected
            // to run.
            throw new RuntimeException(ex);
        }
        return defaultPwdHash;
    }

    /**
     * Returns the hash of the input data.
     *
     * @param in The input data.
     * @return char[] The hash of the input data.
     */
    public synchronized char[] calculateHash(byte[] in) {
        // Resetting first discards any state left by an earlier call. SHA-256 yields a 32-byte
        // digest before encoding.
        messageDigest.reset();
        messageDigest.update(in);
        return UtilBase64.encode(messageDigest.digest());
    }
}
