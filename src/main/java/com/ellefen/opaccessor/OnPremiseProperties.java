package com.ellefen.opaccessor;

import com.ellefen.opaccessor.auth.AuthException;
import com.ellefen.opaccessor.auth.AuthManager;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains the parameter data for configuring the On Premise
 * connectivity engine, loaded from the properties file.
 */

@SuppressWarnings("serial")
public class OnPremiseProperties extends Properties {
    private static final long serialVersion = 9084688148943641301L;
    // log levels
    private static final int LEVEL_OFF = -1;
    private static final int LEVEL_SEVERE = 0;
    private static final int LEVEL_WARNING = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_FINE = 3;
    private static final int LEVEL_FINER = 4;
    private static final int LEVEL_FINEST = 5;
	/**
	 * Maps to Level.FINE through toJulLevel.
	 */
	public static final int DEFAULT_LOG_LEVEL = 3;
	
	/**
	 * Static and shared by all instances, so the last loaded properties win. NotificationClient
	 * reads it directly.
	 */
	public static LoadBalancerMode loadBalancer;

	public enum LoadBalancerMode {NONE, TUNNEL, WEBSOCKET}
	
	private String propertiesPath;
	/**
	 * 0 means no load has succeeded. isFileModified then always reports true.
	 */
	private long lastModified;

	Logger logger;
	private String versionInfo;

	private String registrationPayload;
	private boolean updatesAllowed;
	
	public String getPropertiesPath() {
		return propertiesPath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getRegistrationPayload() {
		return registrationPayload;
	}

	/**
	 * @return indicates whether remote updates over cloud are allowed
	 */
	public boolean isUpdatesAllowed() {
		return updatesAllowed;
	}

	public void setUpdatesAllowed(boolean updatesAllowed) {
		this.updatesAllowed = updatesAllowed;
	}

	private AuthManager authenticator = null;
	
	/**
	 * Returns the authentication strategy, creating and initializing it on first use.
	 * @return authentication manager
	 * @throws AuthException occurs if unable to create the authentication strategy.
	 */
	public AuthManager getAuthenticator() throws AuthException {
		// Created lazily. loadProperties sets it back to null so the next call rebuilds it from
		// the reloaded values.
		if ( null == authenticator ) {
			authenticator = AuthManager.create(this);
			authenticator.initialize(this, logger);
		}
		return authenticator;
	}
	
	/**
	 * Replaces the authentication strategy.
	 * @param authenticator the authentication strategy to use
	 * @return the authentication strategy now in use
	 */
	public AuthManager setAuthenticator(AuthManager authenticator) {
		this.authenticator = authenticator;
		return this.authenticator;
	}


	/**
	 * Read once per instance. On Windows both are empty and never override the file.
	 */
	private final String envPassword = PropertyPasswordEncryption.isWindows() ? "" : System.getenv("OP_PASSWORD");
	private final String envUser = PropertyPasswordEncryption.isWindows() ? "" : System.getenv("OP_USER");

	public OnPremiseProperties(String path, String versionTxtPath, Logger logger) {

		this.logger = logger;
		propertiesPath = path;
		versionInfo = versionTxtPath;

		loadProperties(path);

		// 1. check for deviceId
		// 2. check for use of DPAPI windows password encryption, if not on the
		// same machine the password will not be decryptable due to the use of a
		// machine level key

		boolean needSave = false;

		String deviceId = getStringProperty("DeviceId", null);

		// check existing password is encrypted in the DPAPI format
		if (containsKey("Auth") && PropertyPasswordEncryption.isWindows()) {
			String encrypted = getStringProperty("Auth", "");
			if (!PropertyPasswordEncryption.isDPAPIFormat(encrypted)) {
				try {

					logger.log(Level.INFO, "Password in properties file is not using " + "DPAPI encryption, updating to new encryption format");
					String key = getStringProperty("AuthKey","");
					if (null != key && !key.isEmpty()){
						OnPremiseEncryption.init(getStringProperty("AuthKey",""));
					}
					
					setProperty("Auth", PropertyPasswordEncryption.encrypt(PropertyPasswordEncryption.decrypt(encrypted)));
					needSave = true;
				} catch (Exception unexpected) {
					logger.log(Level.SEVERE, "Unable to reencrypt and save " + "password using new encryptions scheme", unexpected);
				}
			}
		}

		// check for existence of device id
		if (null == deviceId || deviceId.isEmpty()) {
			String generated = UUID.randomUUID().toString();
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "DeviceId is missing in the OnPremise.properties " + "file, created new id " + generated);
			}
			setProperty("DeviceId", generated);
			needSave = true;
		}

		// save the file if either the deviceId was updated or the password
		// encryption was reformatted
		if (needSave) {
			saveProperties();
		}
	}

	/**
	 * Uses no file, so lastModified stays 0 and isFileModified always reports true. Environment
	 * overrides are not applied, and a generated DeviceId lives only in memory.
	 */
	public OnPremiseProperties(Logger logger) {

		this.logger = logger;
		propertiesPath = "";
		versionInfo = "";
		
		initLogging();
		loadLoadBalancer();

		String deviceId = getStringProperty("DeviceId", null);

		// check for existence of device id .. its required
		if (null == deviceId || deviceId.isEmpty()) {

			String generated = UUID.randomUUID().toString();

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "DeviceId is missing in the OnPremise.properties " + "file, created new id " + generated);
			}

			setProperty("DeviceId", generated);
		}

	}

	/**
	 * Reloads the properties file and clears the cached auth token if the
	 * client id or password changed
	 */
	public void reload() {

		String prevClientId = getStringProperty("ClientID", "");
		String prevAuth = getStringProperty("Auth", "");

		// load() only adds or overwrites keys, so a key removed from the file keeps its previous
		// value.
		loadProperties(propertiesPath);

		if (!prevClientId.equalsIgnoreCase(getStringProperty("ClientID", ""))
				|| !prevAuth.equalsIgnoreCase(getStringProperty("Auth", ""))) {
			CloudRegistrationClient.clearAuthToken();
		}
	}

	private void initLogging() {
		// An unparsable Logging value gives 0, i.e. SEVERE.
		int level = getIntProperty("Logging", String.valueOf(DEFAULT_LOG_LEVEL));
		logger.setLevel(toJulLevel(level));
		if (logger.isLoggable(Level.INFO)) {
			Properties shown = new Properties();
			shown.putAll(this);
			shown.remove("Auth");
			shown.remove("AuthKey");
			logger.log(Level.INFO, shown.toString() + ", " + "OPAccessorVersion" + "=" + OpAccessor.version);
		}
	}

	private void loadProperties(String path) {
		authenticator = null;

		File propertiesFile = new File(path);
		try (FileReader fr = new FileReader(propertiesFile)) {
			this.load(fr);
			initLogging();
			// Set only after a successful load. On failure the previous value stays.
			lastModified = propertiesFile.lastModified();
			loadLoadBalancer();
		} catch (FileNotFoundException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Properties file " + path + " not found", e);
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Error accessing properties file" + path, e);
			}
		}

		// environment variables override the file values
		if (envUser != null && !envUser.isEmpty()) {
			setProperty("ClientID", envUser);
			logger.log(Level.INFO, "Using Linux environment " + "variable for ClientId - " + envUser);

		}
		if (envPassword != null && !envPassword.isEmpty()) {
			setProperty("Auth", envPassword);
			logger.log(Level.INFO, "Using Linux environment " + "variable for Password");
		}

		// Missing or anything but "true" (any case) gives false.
		updatesAllowed = Boolean.parseBoolean(getProperty("UpdatesAllowed"));

		registrationPayload = RegistrationPayload.getPayloadString(versionInfo, updatesAllowed,
				getProperty("ConnectorLabel"), logger);

		if (logger.isLoggable(Level.CONFIG)) {
			StringBuilder msg = new StringBuilder();
			msg.append("VersionInfo file, ").append(versionInfo).append(", registration " + "payload string")
					.append(registrationPayload);
			logger.log(Level.CONFIG, msg.toString());
		}
	}

	/**
	 * @return true if the dates on the internal store and the backing file do
	 *         not match
	 */
	public boolean isFileModified() {
		// A missing file has timestamp 0, which differs from a stored value, so deleting the file
		// counts as a change.
		return 0 == lastModified ? true : lastModified != getFileTimestamp();
	}

	long getFileTimestamp() {
		try {
			File propertiesFile = new File(propertiesPath);
			return propertiesFile.lastModified();
		} catch (Exception unexpected) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Error reading properties file timestamp" + propertiesPath, unexpected);
			}
		}
		return 0;
	}

	/**
	 * The default is used only when the key is absent. An empty value is returned as is.
	 */
	public String getStringProperty(String key, String defaultValue) {
		String result = getProperty(key);
		StringBuilder msg = new StringBuilder();
		msg.append("Property ").append(key).append(" using ");
		if (null == result) {
			msg.append("default value ").append(defaultValue);
			result = defaultValue;
		} else {
			msg.append("value ").append(result);
		}
		
		if ( logger.isLoggable(Level.FINEST)) {
			logger.info(msg.toString());
		}
		
		return result;
	}

	/**
	 * An invalid value, or a missing key with a null default, gives 0.
	 */
	public int getIntProperty(String key, String defaultValue) {
		String result = getStringProperty(key, defaultValue);
		int intValue = 0;
		try {
			intValue = Integer.parseInt(result);
		} catch (NumberFormatException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Property key " + key + " contains invalid number" + " format, defaulting to 0", e);
			}
		}
		return intValue;
	}

	/**
	 * Saves the modified values in the config file.
	 * 
	 * Values taken from environment variables are not written to the file. The
	 * existing file is kept as a backup copy until the new file is in place.
	 * 
	 * @return true if properties saved.
	 */
	public boolean saveProperties() {
		// Order: write .new, move the original to .old, move .new onto the original, delete .old.
		// Between these steps the original may be absent and .old holds the only copy.
		try {
			File propertiesFile = new File(propertiesPath);
			File newFile = new File(propertiesPath + ".new");
			File backupFile = new File(propertiesPath + ".old");

			if (newFile.exists()) {
				newFile.delete();
			}

			if (backupFile.exists()) {
				backupFile.delete();
			}

			Properties properties = new Properties() {
				private static final long serialVersion = 1L;

				@Override
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public synchronized Enumeration<Object> keys() {
					return Collections.enumeration(new TreeSet<Object>(super.keySet()));
				}
			};

			properties.putAll(this);
			// Values from the environment are kept out of the written file.
			if (envUser != null && !envUser.isEmpty()) {
				properties.remove("ClientID");
			}

			if (envPassword != null && !envPassword.isEmpty()) {
				properties.remove("Auth");
			}

			FileWriter fw = new FileWriter(newFile);
			properties.store(fw, null);
			fw.close(); // throws IOException

			boolean backupNeeded = propertiesFile.exists();

			if (backupNeeded) {
				copyFile(propertiesFile, backupFile);
			}

			copyFile(newFile, propertiesFile);

			// A backup that cannot be deleted makes the save report failure even though the new
			// file is in place. After this, lastModified is refreshed so this write is not
			// reported by isFileModified.
			if (backupNeeded && !backupFile.delete()) {
				throw new IOException("Unable to delete " + backupFile.getAbsolutePath());
			}

			// update last modified timestamp
			lastModified = getFileTimestamp();

		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Exception encountered saving updated properties file " + propertiesPath, e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Copys a source file to a destination file and deletes the source file.
	 * 
	 * @param source
	 *            file to be copied
	 * @param dest
	 *            destination file
	 * @throws IOException
	 *             if unable to access files
	 */
	public void copyFile(File source, File dest) throws IOException {
		// The source is deleted only if the transfer did not throw. The delete result is ignored,
		// so a source that cannot be removed stays.
		try (FileInputStream inputStream = new FileInputStream(source); FileChannel sourceChannel = inputStream.getChannel();
				FileOutputStream fos = new FileOutputStream(dest);
				FileChannel destChannel = fos.getChannel()) {
			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
			source.delete();
		}
	}

	/**
	 * Values above 5 give FINEST and values below -1 give OFF, e.g. 9 -> FINEST, -3 -> OFF.
	 */
	public static Level toJulLevel(int level) {
		switch (level) {
		case LEVEL_OFF:
			return Level.OFF;
		case LEVEL_SEVERE:
			return Level.SEVERE;
		case LEVEL_WARNING:
			return Level.WARNING;
		case LEVEL_INFO:
			return Level.INFO;
		case LEVEL_FINE:
			return Level.FINE;
		case LEVEL_FINER:
			return Level.FINER;
		case LEVEL_FINEST:
			return Level.FINEST;
		default:
			return level > -1 ? Level.FINEST : Level.OFF;
		}
	}
	
	/**
	 * Missing or empty means NONE. An unrecognized value leaves the static field unchanged, or
	 * null if never set.
	 */
	private void loadLoadBalancer(){
		String flag = getStringProperty("LoadBalancer", null);
		if ( null == flag || "".equals(flag) ){
			flag = "none";
		}
		if ( "none".equalsIgnoreCase(flag) ){
			loadBalancer = LoadBalancerMode.NONE;
		} else if ( "tunnel".equalsIgnoreCase(flag) ) {
			loadBalancer = LoadBalancerMode.TUNNEL;
		} else if ( "websocket".equalsIgnoreCase(flag) ) {
			loadBalancer = LoadBalancerMode.WEBSOCKET;
		}
	}
}
