/*
 * Describes this host for registration and serializes it to JSON with Jackson. Both constructors
 * call init to fill in the version, local IP address, JVM version and vendor, and OS name and
 * version. The four-argument constructor then adds driver info, the updates flag and the label.
 * The path-based getPayloadString reads a driver info file as UTF-8, parses it through
 * DriverInfo.DriverInfoArray, builds a payload and maps it to a string. Read and mapping failures
 * are logged at SEVERE and yield null, while host probes fall back to "unknown" or to system
 * properties.
 */
package com.ellefen.opaccessor;

import com.ellefen.opaccessor.shared.DriverInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationPayload {

	public static final String JAVA_VERSION = "java.version";
	public static final String JAVA_VENDOR = "java.vendor";
	public static final String JVM_VERSION = "java.vm.version";
	public static final String JVM_VENDOR = "java.vm.vendor";
	public static final String OS_NAME = "os.name";
	public static final String OS_VERSION = "os.version";
	
	public static final String UNKNOWN = "unknown";
	
	DriverInfo[] driverInfo;
	Boolean updatesAllowed;
	String label;
	String version;
	String ipAddress;
	String javaVersion;
	String javaVendor;
	String osName;
	String osVersion;

	
	public DriverInfo[] getDriverInfo() {
		return driverInfo;
	}

	public void setDriverInfo(DriverInfo[] driverInfo) {
		this.driverInfo = driverInfo;
	}

	public Boolean getUpdatesAllowed() {
		return updatesAllowed;
	}
	
	public void setUpdatesAllowed(Boolean updatesAllowed) {
		this.updatesAllowed = updatesAllowed;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	public String getJavaVendor() {
		return javaVendor;
	}
	public void setJavaVendor(String javaVendor) {
		this.javaVendor = javaVendor;
	}
	
	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

    // Common utility method
    public static void logException(final Logger logger, final String text) {
        // A null logger is allowed, and then the text is dropped.
        if ((null != logger) && logger.isLoggable(Level.SEVERE)) {
        	logger.log(Level.SEVERE, text);
        }
    }
    
	public RegistrationPayload(Logger logger) {
		init(logger);
	}
    
    private void init(Logger logger) {
		// The version is read from OpAccessor's static field, so it must be set before
		// construction or the payload carries null.
		setVersion(OpAccessor.getVersion());
		setIpAddress(getLocalIPAddress());
		setJavaVersion(getJVMVersion());
		setJavaVendor(getJVMVendor());
		
		NamedVersion osInfo = getOSInformation(logger);
		setOsName(osInfo.getName());
		setOsVersion(osInfo.getVersion());
    }
    
	/**
	 * init runs first and the three caller fields follow. With the one-argument constructor,
	 * driverInfo, updatesAllowed and label stay null instead.
	 */
	public RegistrationPayload(DriverInfo[] driverInfo, boolean updatesAllowed, String label, Logger logger) {
		init(logger);
		this.driverInfo = driverInfo;
		this.updatesAllowed = updatesAllowed;
		this.label = label;
	}

	public static String getFileContentsAsString(String filePath, Logger logger) {
		try {
			Path path = Paths.get(filePath);
			return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logException(logger, "Error reading contents of file, " + filePath);
		}
		// Reached only after a failed read, so callers get null rather than an exception.
		return null;
	}

	/**
	 * Jackson takes the JSON properties from the public getters, since the fields are
	 * package-private. Returns null if mapping fails.
	 */
	public static String getPayloadString(RegistrationPayload payload, Logger logger) {
			String payloadStr = null;
	        ObjectMapper mapper = new ObjectMapper();
	       	try {
				payloadStr = mapper.writeValueAsString(payload);
		} catch (JsonProcessingException e) {
			logException(logger, "Exception thrown when mapping RegistrationPayload : " + e.getMessage());
		} 
			return payloadStr;
	}
	
	
	public static String getPayloadString(String driverInfoFilePath, boolean updatesAllowed, String label, Logger logger) {
		DriverInfo.DriverInfoArray driverInfoA = DriverInfo.DriverInfoArray.getArrayFromJsonString(getFileContentsAsString(driverInfoFilePath, logger), logger);
		RegistrationPayload registrationPayload = new RegistrationPayload(driverInfoA.getDriverInfo(), updatesAllowed, label, logger);
		return RegistrationPayload.getPayloadString(registrationPayload, logger);
	}
	
	public static String getLocalIPAddress() {
		InetAddress inetAddress = null;
		try {
			// If the local host name cannot be resolved, getLocalHost throws and the method
			// returns "unknown".
			inetAddress = InetAddress.getLocalHost();
			return inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			// We will fall through and return UNKNOWN.
		}
		return UNKNOWN;
	}
	
	public static String getJVMVendor() {
		  // java.vendor is tried first, then java.vm.vendor, then "unknown". The version lookup
		  // below follows the same order.
		  return System.getProperty(JAVA_VENDOR, System.getProperty(JVM_VENDOR, UNKNOWN));
	}
	
	public static String getJVMVersion() {
		  return System.getProperty(JAVA_VERSION, System.getProperty(JVM_VERSION, UNKNOWN));
	}
	
	// Read the OS name and version from systeminfo, falling back to the system properties.
	public static NamedVersion getOSInformation(Logger logger) {
		Process process = null;
    	// The fallback is built from system properties before systeminfo runs. It is returned when
    	// the command cannot start or its output lacks either field.
    	NamedVersion info = new NamedVersion(System.getProperty(OS_NAME, UNKNOWN), System.getProperty(OS_VERSION, UNKNOWN));
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("systeminfo");
			process = processBuilder.start();
			String osName = null;
			String osVersion = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains("OS Name:")) {
						// "OS Name:" is 8 characters, so substring(9) also skips one more,
						// assuming the label starts the line. For example, "OS Name:    X" becomes
						// "   X" and then "X" after trim.
						osName = line.substring(9).trim();
					} else if (line.contains("OS Version:")) {
						// "OS Version:" is exactly 11 characters, so only the label is dropped
						// before trimming.
						osVersion = line.substring(11).trim();
					} else if ((null != osName) && (null != osVersion)) {
						// The loop stops at the first line after both values are found, so the
						// rest of the output is left unread.
						break;
					}
				}
			} finally {
				// The wait is capped at one second so a stalled process does not hold the caller.
				// The outer finally destroys it either way.
				process.waitFor(1, TimeUnit.SECONDS);
			}
			if ((null == osName) || (null == osVersion)) {
				return info;
			}
	    	return new NamedVersion(osName, osVersion);
		} catch (IOException e) {
			logException(logger, "Error reading systeminfo " + e.getMessage());
		} catch (InterruptedException e) {
			logException(logger, "Error executing processBuilder " + e.getMessage());
			// The interrupt flag is restored so callers still see it, and the fallback info is
			// returned.
			Thread.currentThread().interrupt();
		} finally {
			if (null != process) {
				process.destroy();
			}
		}
		return info;
	}
}
