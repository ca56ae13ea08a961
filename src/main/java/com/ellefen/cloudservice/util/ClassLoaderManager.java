package com.ellefen.cloudservice.util;

import java.net.MalformedURLException;

/**
 * The manager of the class loader for JDBC drivers kept outside the server (the drivers
 * directory) that Environment builds at start. Nothing in this build loads classes through it
 * yet.
 */
public class ClassLoaderManager
{
	public ClassLoaderManager (String pDriversDir) throws MalformedURLException
	{
	}
}
