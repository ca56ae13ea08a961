package com.ellefen.cloudservice.servlets;

import java.security.SecureRandom;

/**
 * Random keys handed to connectors when they register.
 */
public class RegistrationKeys
{
	static final int KEY_LENGTH = 32;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] generate()
	{
		byte[] key = new byte[KEY_LENGTH];
		RANDOM.nextBytes(key);
		return key;
	}
}
