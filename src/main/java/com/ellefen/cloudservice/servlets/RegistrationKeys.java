/*
 * Makes a new 32-byte array on each call and fills it from the environment's shared secure random
 * source.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Random keys handed to connectors when they register.
 */
public class RegistrationKeys
{
	static final int KEY_LENGTH = 32;

	public static byte[] generate()
	{
		byte[] key = new byte[KEY_LENGTH];
		Environment.secureRandom.getRandomBytes(key);
		return key;
	}
}
