/*
 * Builds one URLClassLoader at construction from the .jar files that sit directly in a directory.
 */
package com.ellefen.cloudservice.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the class loader for JDBC drivers kept outside the server: every jar in the drivers
 * directory, in name order, in front of the server's own classes. A missing directory gives a
 * loader with no jars.
 */
public class ClassLoaderManager
{
	private final URLClassLoader classLoader;

	public ClassLoaderManager (String pDriversDir) throws MalformedURLException
	{
		List<URL> urls = new ArrayList<> ();
		// listFiles gives null for a path that is missing or not a directory; only names ending in
		// lowercase .jar are taken.
		File[] jars = (pDriversDir == null) ? null : new File (pDriversDir).listFiles ((dir, name) -> name.endsWith (".jar"));

		if (jars != null)
		{
			// Sorting by path gives the same jar search order on every start.
			Arrays.sort (jars);
			for (File jar : jars)
			{
				urls.add (jar.toURI ().toURL ());
			}
		}
		// The parent is the loader of this class, so classes in the jars resolve the server's own
		// classes through it.
		classLoader = new URLClassLoader (urls.toArray (new URL[0]), ClassLoaderManager.class.getClassLoader ());
	}
}
