/*
 * Loads the properties once, in the constructor, and answers every later lookup from them;
 * resolveDirectory and levelFor both read the same Properties and never change it.
 */
package com.ellefen.cloudservice.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The logging configuration kept in the keystore directory, hdplogging.properties:
 * "loggingDir" names the log directory and "&lt;logger&gt;.level" (filter, system, clouddb) a
 * level that overrides the one in environment.xml. A missing file is an empty configuration; the
 * system property ELLEFEN.loggingDir then gives the directory.
 */
public class LoggingConfig
{
	public static final String FILE_NAME = "hdplogging.properties";
	private static final String LOGGING_DIR_PROPERTY = "loggingDir";
	private static final String LOGGING_DIR_SYSTEM_PROPERTY = "ELLEFEN.loggingDir";
	private static final String LEVEL_SUFFIX = ".level";

	private final Properties properties = new Properties ();

	public LoggingConfig (String pKeyStoreDir)
	{
		// Without a keystore directory there is no file to read, so the properties stay empty and
		// every lookup falls back.
		if (pKeyStoreDir == null)
		{
			return;
		}
		File file = new File (pKeyStoreDir, FILE_NAME);
		// Only an existing regular file is read, and a directory or a missing path leaves the
		// properties empty. A file that exists but cannot be read fails construction with
		// IllegalStateException.
		if (file.isFile ())
		{
			try (InputStream in = new FileInputStream (file))
			{
				properties.load (in);
			}
			catch (IOException ex)
			{
				throw new IllegalStateException ("Unable to read " + file, ex);
			}
		}
	}

	/**
	 * The directory from the file, else from the system property, else pDefault.
	 */
	public String resolveDirectory (String pDefault)
	{
		String dir = properties.getProperty (LOGGING_DIR_PROPERTY);

		if (dir == null)
		{
			dir = System.getProperty (LOGGING_DIR_SYSTEM_PROPERTY);
		}
		// A value from either source is trimmed. An empty value in the file is not null, so it is
		// returned as an empty string, and neither the system property nor pDefault is used.
		return (dir != null) ? dir.trim () : pDefault;
	}

	/**
	 * The level configured for the logger, else pDefault. A value that is no level name or
	 * number fails with IllegalArgumentException.
	 */
	public Level levelFor (String pLogger, Level pDefault)
	{
		// For pLogger "clouddb" the key is "clouddb.level". A value " FINE " is trimmed and parsed
		// to Level.FINE, and "800" parses to Level.INFO.
		String level = properties.getProperty (pLogger + LEVEL_SUFFIX);

		return (level != null) ? Level.parse (level.trim ()) : pDefault;
	}
}
