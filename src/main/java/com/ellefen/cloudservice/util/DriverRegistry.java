/*
 * At construction, goes through the java.sql.Driver services that this class's loader can see,
 * registers each driver class not yet known to DriverManager and logs each driver at config level;
 * any failure aborts construction with a ServiceException.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Registers with DriverManager every JDBC driver that the server's class loader offers as a
 * java.sql.Driver service, so the DriverManager.getConnection calls of the server find them
 * however the server was started, and logs the drivers registered.
 */
public class DriverRegistry
{
	public DriverRegistry (Environment pEnvironment) throws ServiceException
	{
		ThreadLocalContext ctx = pEnvironment.systemContext ("[DriverRegistry]");
		// ServiceLoader is lazy: each driver is loaded and instantiated inside hasNext or next, so
		// a broken service entry shows up there as a ServiceConfigurationError, which the catch
		// below converts.
		Iterator<Driver> drivers = ServiceLoader.load (Driver.class, DriverRegistry.class.getClassLoader ()).iterator ();

		try
		{
			while (drivers.hasNext ())
			{
				Driver driver = drivers.next ();
				// A driver whose class already has a registered instance is not registered again,
				// but it is still logged.
				if (!isRegistered (driver))
				{
					DriverManager.registerDriver (driver);
				}
				if (ctx.isConfig ())
				{
					ctx.beginMessage ("JDBC driver registered");
					ctx.appendField ("class", driver.getClass ().getName ());
					ctx.appendField ("version", driver.getMajorVersion () + "." + driver.getMinorVersion ());
					ctx.logConfig ();
				}
			}
		}
		catch (SQLException | ServiceConfigurationError ex)
		{
			throw pEnvironment.getErrorManager ().createError (222206008, ex);
		}
	}

	private static boolean isRegistered (Driver pDriver)
	{
		for (Driver registered : Collections.list (DriverManager.getDrivers ()))
		{
			// Matched by class, not by instance, because the service loader makes new instances
			// that never equal one already registered.
			if (registered.getClass () == pDriver.getClass ())
			{
				return true;
			}
		}
		return false;
	}
}
