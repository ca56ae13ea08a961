/*
 * Declares a constructor that takes a size and the Environment and may throw ServiceException; the
 * body keeps neither argument.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * Built by Environment at start with a size of 2000; nothing reads it yet.
 */
public class SecureRandomWrapper
{
	public SecureRandomWrapper (int pSize, Environment pEnvironment) throws ServiceException
	{
	}
}
