/*
 * Supplies AES/CBC ciphers and keys. The constructor loads a Base64 master key from the file named
 * by currentKeyId under repositoryLocation. createCipher returns a new, uninitialized cipher on
 * each call. getKey returns either the master key itself or a key derived from a caller's password
 * with PBKDF2, using the master key bytes as the salt. Every failure becomes error 222208212, with
 * a detail naming the key file or the algorithm.
 */
package com.ellefen.cloudservice.servlets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 settings (type "AES256"). The master key is read from the file currentKeyId in the
 * folder repositoryLocation, which holds the 32 key bytes in Base64. A caller's secret derives
 * the working key from the master key with PBKDF2.
 */
public class AesUserAuthenticator implements UserAuthenticator
{
	static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * The PBKDF2 iteration count; changing it changes every derived key, so data encrypted under
	 * earlier derived keys would no longer decrypt with the new ones.
	 */
	static final int ITERATIONS = 1000;

	private final ErrorManager errorManager;
	private final String keyId;
	private final SecretKey masterKey;
	private final IvParameterSpec iv = new IvParameterSpec(new byte[16]);

	public AesUserAuthenticator(Properties properties, ErrorManager errorManager) throws ServiceException
	{
		this.errorManager = errorManager;
		this.keyId = properties.getProperty("currentKeyId");
		// A missing repositoryLocation means the working directory. keyId has no default, so a
		// missing currentKeyId makes the File constructor throw NullPointerException, which the
		// catch below does not cover.
		File keyFile = new File(properties.getProperty("repositoryLocation", "."), keyId);
		try
		{
			// trim strips a trailing newline so the decoder sees only the Base64 text; malformed
			// Base64 raises IllegalArgumentException, caught below along with I/O errors.
			String text = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
			this.masterKey = new SecretKeySpec(Base64.getDecoder().decode(text), "AES");
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw errorManager.createError(222208212, "AES256: " + keyFile, e);
		}
	}

	@Override
	public Cipher createCipher() throws ServiceException
	{
		try
		{
			// Each call returns a new Cipher because Cipher instances keep state and are not meant
			// to be shared between threads.
			return Cipher.getInstance(TRANSFORMATION);
		}
		catch (GeneralSecurityException e)
		{
			throw errorManager.createError(222208212, TRANSFORMATION, e);
		}
	}

	@Override
	public SecretKey getKey(String userPassword) throws ServiceException
	{
		// Without a user password the master key itself is the working key.
		if (userPassword == null)
		{
			return masterKey;
		}
		try
		{
			// The master key bytes are the salt and 256 is the output length in bits, giving a
			// 32-byte AES key; the same password always yields the same key for this master key.
			PBEKeySpec spec = new PBEKeySpec(userPassword.toCharArray(), masterKey.getEncoded(), ITERATIONS, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw errorManager.createError(222208212, "PBKDF2WithHmacSHA256", e);
		}
	}

	@Override
	public AlgorithmParameterSpec getParameterSpec()
	{
		return iv;
	}

	@Override
	public SecretKey getSecretKey()
	{
		return masterKey;
	}

	@Override
	public String getKeyString()
	{
		return keyId;
	}
}
