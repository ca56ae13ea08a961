/*
 * Wraps a JCE Cipher pair built from one transformation, key and IV, and exposes whole-array,
 * slice, shared-buffer and stream encryption and decryption. The constructor initialises one
 * instance for encryption and one for decryption, so encrypt and decrypt calls never disturb each
 * other's cipher state. Every operation ends in doFinal, which returns the cipher to its
 * initialised state, so each call handles one complete message. JCE checked exceptions become
 * UtilException: 1040 for setup, 1041 for encryption and 1042 for decryption, carrying only the
 * exception class name. The cache and the two chunk buffers are per-instance scratch space, so one
 * instance should not run calls concurrently.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class UtilJavaxCryptoCipher implements UtilCipher
{
    static String footprint = "$Revision$";

    /**
     * Initialised once in the constructor with ENCRYPT_MODE; all encrypt variants share it.
     */
    private Cipher encryptor;
    /**
     * Separate instance in DECRYPT_MODE, so decryption never resets an encryption in progress.
     */
    private Cipher decryptor;
    /**
     * Output buffer handed back by encryptCached and decryptCached; both methods write into it, so
     * each call overwrites the previous result.
     */
    private byte[] cache;

    // used if the caller uses the stream-based calls like encrypt(inputStream)
    // these bufs will be reused, allocated once
    private byte[] chunkIn;
    private byte[] chunkOut;

    // a reasonable sized scratch buffer for use if no cache is provided
    private static final int CACHE_SIZE = 1024;
    // stream chunks of this size
    private static final int CHUNK_SIZE = 4096;

    public UtilJavaxCryptoCipher(String type, SecretKey key, IvParameterSpec seed) throws UtilException
    {
	// Both ciphers are built and initialised before cache is set, so a failure here leaves no
	// half-built object.
	try
	{
	    encryptor = Cipher.getInstance(type);
	    encryptor.init(Cipher.ENCRYPT_MODE, key, seed);
	    decryptor = Cipher.getInstance(type);
	    decryptor.init(Cipher.DECRYPT_MODE, key, seed);
	}
	catch (NoSuchPaddingException e)
	{
	    // The original exception and its message are dropped; callers see only code 1040 and the
	    // exception class name.
	    throw new UtilException(1040, "NoSuchPaddingException");
	}
	catch (InvalidKeyException e)
	{
	    throw new UtilException(1040, "InvalidKeyException");
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new UtilException(1040, "NoSuchAlgorithmException");
	}
	catch (InvalidAlgorithmParameterException e)
	{
	    throw new UtilException(1040, "InvalidAlgorithmParameterException");
	}

	cache = new byte[CACHE_SIZE];
    }

    /*
     * @see com.ellefen.util.UtilCipher#encrypt(byte[])
     */
    public byte[] encrypt(byte[] data) throws UtilException
    {
	try
	{
	    return encryptor.doFinal(data);
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1041, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1041, "BadPaddingException");
	}
    }

    /*
     * @see com.ellefen.util.UtilCipher#encrypt(byte[], int, int, int[])
     */
    public byte[] encrypt(byte[] data, int offset, int length, int[] actualLength) throws UtilException
    {
	// getOutputSize can be larger than what doFinal actually writes, so the array may hold unused
	// trailing bytes.
	byte out[] = new byte[encryptor.getOutputSize(length)];
	int totalBytes;
	try
	{
	    totalBytes = encryptor.doFinal(data, offset, length, out);
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1041, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1041, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1041, "BadPaddingException");
	}

	// actualLength must have at least one element; callers read only out[0..actualLength[0]).
	actualLength[0] = totalBytes;
	return out;
    }

    /*
     * @see com.ellefen.util.UtilCipher#encryptCached(byte[], int, int, int[])
     */
    public byte[] encryptCached(byte[] data, int offset, int length, int[] actualLength) throws UtilException
    {
	int totalBytes;
	int outLen = encryptor.getOutputSize(length);
	byte[] out;

	// For example, an output size of 2000 exceeds the default 1024-byte cache, so a fresh array is
	// allocated and cache stays untouched.
	if (outLen <= cache.length)
	    out = cache;
	else
	    // need to allocate since the output is bigger than the cache
	    out = new byte[outLen];

	try
	{
	    totalBytes = encryptor.doFinal(data, offset, length, out);
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1041, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1041, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1041, "BadPaddingException");
	}

	// When out is cache, the bytes stay valid only until the next cached call on this instance,
	// whether it encrypts or decrypts.
	actualLength[0] = totalBytes;
	return out;
    }

    /*
     * @see com.ellefen.util.UtilCipher#decrypt(byte[])
     */
    public byte[] decrypt(byte[] data) throws UtilException
    {
	try
	{
	    return decryptor.doFinal(data);
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1042, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1042, "BadPaddingException");
	}
    }

    /*
     * @see com.ellefen.util.UtilCipher#decrypt(byte[], int, int, int[])
     */
    public byte[] decrypt(byte[] data, int offset, int length, int[] actualLength) throws UtilException
    {
	byte out[] = new byte[decryptor.getOutputSize(length)];
	int totalBytes;

	try
	{
	    totalBytes = decryptor.doFinal(data, offset, length, out);
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1042, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1042, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1042, "BadPaddingException");
	}

	// Decryption with padding usually writes fewer bytes than getOutputSize predicted, so this
	// count, not out.length, gives the plaintext length.
	actualLength[0] = totalBytes;

	return out;
    }

    /*
     * @see com.ellefen.util.UtilCipher#decryptCached(byte[], int, int, int[])
     */
    public byte[] decryptCached(byte[] data, int offset, int length, int[] actualLength) throws UtilException
    {
	int totalBytes;
	int outLen = decryptor.getOutputSize(length);
	byte[] out;

	if (outLen <= cache.length)
	    out = cache;
	else
	    // need to allocate since the output is bigger than the cache
	    out = new byte[outLen];

	try
	{
	    totalBytes = decryptor.doFinal(data, offset, length, out);
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1042, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1042, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1042, "BadPaddingException");
	}

	actualLength[0] = totalBytes;
	return out;
    }

    /*
     * @see com.ellefen.util.UtilCipher#encrypt(java.io.InputStream, int,
     *      java.io.OutputStream)
     */
    public int encrypt(InputStream in, int streamLen, OutputStream out) throws UtilException
    {
	// Allocated lazily and kept for the life of the object; the decrypt stream method reuses the
	// same pair.
	if (chunkIn == null)
	    chunkIn = new byte[CHUNK_SIZE];

	if (chunkOut == null)
	    chunkOut = new byte[CHUNK_SIZE];

	int totalBytes = 0;
	int outLen;
	int inLen;
	int remaining = streamLen;

	try
	{
	    // Reads stop at streamLen bytes even if the stream holds more. For example, streamLen
	    // 10000 reads at most 4096, 4096 and then 1808 bytes, and a short read only means another
	    // pass.
	    while (remaining > 0)
	    {
		inLen = in.read(chunkIn, 0, Math.min(chunkIn.length, remaining));
		// A stream that ends before streamLen bytes are read is reported as UtilException 1041
		// "IOException".
		if (inLen < 0)
		    throw new IOException("Unexpected end of stream");
		// update may hold back a partial block, so outLen can be 0; those bytes come out in a
		// later update or in doFinal.
		outLen = encryptor.update(chunkIn, 0, inLen, chunkOut);

		if (outLen > 0)
		{
		    out.write(chunkOut, 0, outLen);
		    totalBytes += outLen;
		}

		remaining -= inLen;
	    }

	    // Runs even when streamLen is 0, so padding-only output can still be written. The final
	    // block is written from chunkOut offset 0.
	    outLen = encryptor.doFinal(chunkOut, 0);
	    if (outLen > 0)
	    {
		out.write(chunkOut, 0, outLen);
		totalBytes += outLen;
	    }
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1041, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1041, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1041, "BadPaddingException");
	}
	catch (IOException e)
	{
	    throw new UtilException(1041, "IOException");
	}
	// Counts bytes written to out, which can differ from streamLen. Neither stream is closed here.
	return totalBytes;
    }

    /*
     * @see com.ellefen.util.UtilCipher#decrypt(java.io.InputStream, int,
     *      java.io.OutputStream)
     */
    public int decrypt(InputStream in, int streamLen, OutputStream out) throws UtilException
    {
	if (chunkIn == null)
	    chunkIn = new byte[CHUNK_SIZE];
	if (chunkOut == null)
	    chunkOut = new byte[CHUNK_SIZE];

	int totalBytes = 0;
	int inLen;
	int outLen;
	int remaining = streamLen;

	try
	{
	    while (remaining > 0)
	    {
		inLen = in.read(chunkIn, 0, Math.min(chunkIn.length, remaining));
		if (inLen < 0)
		    throw new IOException("Unexpected end of stream");
		// Plaintext can lag the ciphertext read so far, because the cipher may hold back a block
		// until it knows whether padding follows.
		outLen = decryptor.update(chunkIn, 0, inLen, chunkOut);
		if (outLen > 0)
		{
		    out.write(chunkOut, 0, outLen);
		    totalBytes += outLen;
		}
		remaining -= inLen;
	    }

	    // Padding is checked and removed here, so a corrupt or truncated ciphertext fails with
	    // 1042 "BadPaddingException" or "IllegalBlockSizeException".
	    outLen = decryptor.doFinal(chunkOut, 0);
	    if (outLen > 0)
	    {
		out.write(chunkOut, 0, outLen);
		totalBytes += outLen;
	    }
	}
	catch (ShortBufferException e)
	{
	    throw new UtilException(1042, "ShortBufferException");
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new UtilException(1042, "IllegalBlockSizeException");
	}
	catch (BadPaddingException e)
	{
	    throw new UtilException(1042, "BadPaddingException");
	}
	catch (IOException e)
	{
	    throw new UtilException(1042, "IOException");
	}
	return totalBytes;
    }

    /*
     * @see com.ellefen.util.UtilCipher#setCache(byte[])
     */
    public void setCache(byte[] cacheArg)
    {
	// The array is stored as given and its length decides when the cached methods reuse it; a
	// smaller array means more calls allocate.
	this.cache = cacheArg;
    }

    public static MessageDigest getMessageDigestInstance(String algorithm) throws NoSuchAlgorithmException
    {
	return MessageDigest.getInstance(algorithm);
    }

    public static Cipher getCipherInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	return Cipher.getInstance(algorithm);
    }
}
