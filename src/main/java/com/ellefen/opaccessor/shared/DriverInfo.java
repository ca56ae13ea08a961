/*
 * Jackson bean for one driver entry, plus a nested holder for the whole list. Unknown properties
 * are ignored at both levels, so extra fields in the file do not make the read fail. The holder
 * never holds a null array: it starts empty, and a JSON null is replaced with an empty array.
 */
package com.ellefen.opaccessor.shared;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One installed JDBC driver, as listed in versioninfo.json:
 * {"driverInfo":[{"filename":"x.jar","className":"com.x.Driver","version":"1.0"}]}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverInfo {
	private String filename;
	private String className;
	private String version;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The driver list of versioninfo.json.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DriverInfoArray {
		private DriverInfo[] driverInfo = new DriverInfo[0];

		public DriverInfo[] getDriverInfo() {
			return driverInfo;
		}

		public void setDriverInfo(DriverInfo[] driverInfo) {
			// A JSON "driverInfo": null reaches the setter as null and becomes an empty array
			// here, so callers can loop over the result without a null check.
			this.driverInfo = null == driverInfo ? new DriverInfo[0] : driverInfo;
		}

		public static DriverInfoArray readFromJsonString(String json) throws IOException {
			// Builds a new ObjectMapper on every call; a parse or mapping failure comes out as
			// IOException.
			return new ObjectMapper().readValue(json, DriverInfoArray.class);
		}

		/**
		 * Like readFromJsonString, but a null or unreadable text is logged and gives an empty list.
		 */
		public static DriverInfoArray getArrayFromJsonString(String json, Logger logger) {
			// A null text gives an empty list without logging anything.
			if (null != json) {
				try {
					return readFromJsonString(json);
				} catch (IOException e) {
					// With a null logger, the failure is dropped silently.
					if (null != logger && logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Error reading driver information, " + e.getMessage());
					}
				}
			}
			// Reached both for a null text and after a read failure has been logged.
			return new DriverInfoArray();
		}
	}
}
