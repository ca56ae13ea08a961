/*
 * Holds a SHA1PRNG SecureRandom created once in the constructor; a JVM without that algorithm
 * makes construction fail with the error manager's ServiceException.
 */
package com.ellefen.cloudservice.servlets;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generates the random keys of tokens.
 */
public class KeyManager
{
	final ErrorManager errorManager;
	final SecureRandom random;

	public KeyManager(ErrorManager errorManager) throws ServiceException
	{
		this.errorManager = errorManager;
		try
		{
			this.random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw errorManager.createError(222208212, "SHA1PRNG", e);
		}
	}
}
