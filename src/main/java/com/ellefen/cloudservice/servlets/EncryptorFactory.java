/*
 * Always builds a PasswordEncryptorDecryptor, whatever the properties say, and initializes it with
 * them, the parent and the error manager of the thread's environment, so a thread-local context
 * must be set before create is called.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Properties;

/**
 * Builds the EncryptorDecryptor that a credentials or key manager element describes.
 */
public class EncryptorFactory
{
	public static EncryptorDecryptor create(Properties properties, EncryptorDecryptor parent) throws ServiceException
	{
		ThreadLocalContext context = Environment.getThreadLocalContext();
		EncryptorDecryptor encryptor = new PasswordEncryptorDecryptor();
		encryptor.initialize(properties, parent, context.environment.getErrorManager());
		return encryptor;
	}
}
