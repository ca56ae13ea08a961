/*
 * Handler contract for data source manager endpoints, plus a shared static helper that writes the
 * registered JDBC drivers as JSON.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.opaccessor.shared.DriverInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Serves CloudSql's data source manager requests (/versioninfo); Environment picks the delegate for
 * its data source manager type.
 */
public interface DataSourceManagerDelegate
{
	void handle(HttpServletRequest req, HttpServletResponse res) throws IOException;

	/**
	 * Answers the JDBC drivers registered with DriverManager whose class names pass the filter, as
	 * the connector's versioninfo.json lists drivers: {"driverInfo":[{"filename","className","version"}]},
	 * the version as major.minor and the file the jar the class comes from.
	 */
	static void writeDriverInfo(HttpServletResponse res, Predicate<String> className) throws IOException
	{
		List<DriverInfo> drivers = new ArrayList<DriverInfo>();
		// Collections.list copies the enumeration; DriverManager yields only drivers that the
		// class loader of this code can reach.
		for (Driver driver : Collections.list(DriverManager.getDrivers()))
		{
			if (className.test(driver.getClass().getName()))
			{
				DriverInfo info = new DriverInfo();
				info.setClassName(driver.getClass().getName());
				// For example, a driver that reports major 42 and minor 7 is listed as 42.7.
				info.setVersion(driver.getMajorVersion() + "." + driver.getMinorVersion());
				// The file name is the last path segment of the class's code source location, such
				// as the jar's file name. The URL path is not decoded, so a space appears as %20.
				info.setFilename(new File(driver.getClass().getProtectionDomain().getCodeSource().getLocation().getPath()).getName());
				drivers.add(info);
			}
		}
		DriverInfo.DriverInfoArray array = new DriverInfo.DriverInfoArray();
		array.setDriverInfo(drivers.toArray(new DriverInfo[0]));
		res.setContentType("application/json");
		// The content type is set before the body is written so that it goes out with the headers;
		// println adds a line separator after the JSON.
		res.getOutputStream().println(new ObjectMapper().writeValueAsString(array));
	}
}
