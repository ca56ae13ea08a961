/*
 * Goes through DriverManager's current drivers and deregisters those whose class was loaded by
 * exactly the given loader.
 */
package com.ellefen.cloudservice.util;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Removes from DriverManager the JDBC drivers that a class loader loaded, so a stopped server
 * leaves none registered.
 */
public class DriverDeregistrar
{
	private DriverDeregistrar ()
	{
	}

	/**
	 * A driver that cannot be deregistered is skipped; the others are still removed.
	 */
	public static void deregister (ClassLoader pLoader)
	{
		for (Driver driver : Collections.list (DriverManager.getDrivers ()))
		{
			// An identity check: drivers loaded by a parent or by any other loader stay
			// registered.
			if (driver.getClass ().getClassLoader () == pLoader)
			{
				try
				{
					DriverManager.deregisterDriver (driver);
				}
				catch (SQLException | SecurityException ex)
				{
					// left registered
				}
			}
		}
	}
}
