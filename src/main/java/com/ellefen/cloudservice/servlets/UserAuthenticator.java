/*
 * Supplies what an encryptor needs: a new Cipher, the algorithm parameters, the master SecretKey
 * and its string form, and a key made from a user's password.
 */
package com.ellefen.cloudservice.servlets;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The cipher settings behind an EncryptorDecryptor: the cipher, the master key and the key that a
 * caller's secret derives from it.
 */
public interface UserAuthenticator
{
	Cipher createCipher() throws ServiceException;

	SecretKey getKey(String userPassword) throws ServiceException;

	AlgorithmParameterSpec getParameterSpec();

	SecretKey getSecretKey();

	String getKeyString();
}
