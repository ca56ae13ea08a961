package com.ellefen.opaccessor;

import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to hold common connector settings
 **/
public class ConnectorBase {
    protected Logger logger;
    protected OnPremiseProperties settings;

    /** REST server address **/
    protected String restServer;
    protected static final String defaultRestServer="badRestServer.example";

    /** http port **/
    protected String  restPortHttp;
    protected static final String defaultHttpPort="8080";

    /** https port, defaults to 443 **/
    protected String  restPort;
    protected static final String defaultSslPort="443";

    protected String activePort = defaultSslPort;

    /** protocol and server path to service **/
    String protocol = "https";
    public String  restServiceEntry;
    protected static final String defaultServiceEntry = "/cloudservice/CloudSql";

    /** Client side SSL choice, bit zero of ConnectionType set means SSL, default is SSL=1 **/
    Boolean sslEnabled;

    /** Unique device ID **/
    public    String deviceId;
    
    public String username;
    
    public String connectorLabel;

    /** password **/
    public String password;
    public String authKey;

    /** stop authenticating after repeated unauthorized responses **/
    public                     boolean disableOnUnAuthorized = true;

    protected static       final String  defaultConnectionType = "1";

    /* number of times auth failures before disabling */
    public        int               maxAuthErrorCount=0;
    protected static        final String  defaultAuthValue="42320";

    /* number of consecutive auth failures */
    public        int               authErrorCount;
    protected static        final String  defaultErrorCount="0";
    public        String connectorVersion;

    /**
     * Loads the common connector settings
     */
    public ConnectorBase(OnPremiseProperties settings, Logger logger) {
        this.logger = logger;
        this.settings = settings;
        boolean writeProperties = false;
        // Settings are read before the DeviceId check, so protocol and port are fixed before
        // anything below runs.
        loadSettings();

        // load connector label and DeviceID
        connectorLabel = settings.getStringProperty("ConnectorLabel", null);
        deviceId = settings.getStringProperty("DeviceId", null);
        // A missing or empty DeviceId gets a random UUID. It is stored in the settings and
        // persisted once at the end of the constructor, so later runs reuse the same id.
        if (null == deviceId || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "DeviceId is missing in the OnPremise.properties file, created new id " + deviceId);
            }
            settings.setProperty("DeviceId", deviceId);
            writeProperties = true;
        }

        // load version
        if (null == OpAccessor.version || OpAccessor.version.isEmpty()) {
            connectorVersion = "99.0.0." + settings.getProperty("ConnectorVersion");
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Connector version is missing in the OnPremise.properties file, using default version " + connectorVersion);
            }
        } else {
            connectorVersion = OpAccessor.version;
        }

        // The properties file is written only when something was added, so a normal start leaves
        // it untouched.
        if (writeProperties) {
            settings.saveProperties();
        }
    }

    /**
     * load things that can be modified during startup
     */
    void loadSettings() {
        // RestServer falls back to the current field value, so a repeated call keeps the previous
        // server when the key is absent.
        restServer = settings.getStringProperty("RestServer", restServer);
        restServiceEntry = settings.getStringProperty("RestServiceEntry", defaultServiceEntry);
        restPortHttp = settings.getStringProperty("RestPortHttp", defaultHttpPort);
        restPort = settings.getStringProperty("RestPort", defaultSslPort);

        // A "RestPort" value of "https" is mapped to the default SSL port
        if (restPort.equalsIgnoreCase("https")) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Setting restPortSSL=https to 443");
            }
            restPort = defaultSslPort;
        }

        //check bit zero to see if ssl is on
        sslEnabled = (0 != (settings.getIntProperty("ConnectionType", Integer.toString(Integer.parseInt(defaultConnectionType))) & 1));
        // Protocol and port are switched together. activePort must parse as an integer when
        // requests are built.
        if (sslEnabled) {
            protocol = "https";
            activePort = restPort;
        } else {
            protocol = "http";
            activePort = restPortHttp;
        }

        // Any non-zero value enables disabling. The shared default is non-zero, so it stays on
        // unless the property is 0.
        disableOnUnAuthorized = (0 != settings.getIntProperty("disableOnUnAuthorized", defaultAuthValue));
        // A value of 0 turns off counting and disabling in handleAuthError.
        maxAuthErrorCount = settings.getIntProperty("maxAuthErrorCount", defaultAuthValue);
        // The failure count is read from the properties file, so it carries over between runs. It
        // defaults to 0.
        authErrorCount = settings.getIntProperty("authErrorCount", defaultErrorCount);
    }

    /**
     * load credentials and handle runtime password encryption changes
     */
    Credentials loadCredentials() {
        boolean isWindowsEncrypted;

        // Windows uses the OnPremise.properties file, other platforms use environment variables
        if (PropertyPasswordEncryption.isWindows()) {
            // Windows - use the OnPremise.properties file
            username = settings.getStringProperty("ClientID", null);
            password = settings.getStringProperty("Auth", null);
            authKey = settings.getStringProperty("AuthKey", null);
            // This flag is set for the whole Windows branch, whether or not the migration below
            // succeeds. The values read here are not checked for null.
            isWindowsEncrypted = true; // Password uses Windows DPAPI encryption
            logger.log(Level.INFO, "Using credentials from properties file (Windows DPAPI encryption)");

            // Check if password needs migration from legacy encryption
            if (password != null && !PropertyPasswordEncryption.isDPAPIFormat(password)) {
                // Password is in legacy format - migrate it
                try {
                    logger.log(Level.INFO, "Detected legacy credential format, migrating to DPAPI encryption");

                    // Decrypt using legacy method
                    if (authKey != null) {
                        // AuthKey, when present, seeds the legacy decryption before the stored
                        // value is decrypted.
                        OnPremiseEncryption.init(authKey);
                    }
                    String decryptedPassword = OnPremiseEncryption.decryptPropertyString(password);

                    // Re-encrypt using Windows DPAPI
                    String dpapiPassword = PropertyPasswordEncryption.encrypt(decryptedPassword);

                    // Update in-memory settings
                    settings.setProperty("Auth", dpapiPassword);

                    // Write back to OnPremise.properties file
                    // Note: We only update "Auth" (password), NOT "ClientID" (username)
                    settings.saveProperties();

                    logger.log(Level.INFO, "Successfully migrated credentials to DPAPI encryption");

                    // Use the new password for the rest of this run
                    password = dpapiPassword;

                } catch (Exception e) {
                    // The in-memory "Auth" setting may already hold the new value if only the save
                    // failed. The password field keeps the legacy value.
                    logger.log(Level.WARNING, "Failed to migrate credentials to DPAPI, continuing with legacy format: " + e.getMessage(), e);
                    // Continue with legacy password
                }
            }

            // Migrate proxy password if present and in legacy format
            String proxyHost = settings.getStringProperty("ProxyHost", null);
            String proxyPassword = settings.getStringProperty("ProxyPassword", null);
            // Proxy migration runs only with a non-empty ProxyHost and a non-empty ProxyPassword
            // not yet in DPAPI format, so a migrated value is left alone on later runs.
            boolean hasProxyCredentials = (proxyHost != null && !proxyHost.isEmpty());

            if (hasProxyCredentials && proxyPassword != null && !proxyPassword.isEmpty() && !PropertyPasswordEncryption.isDPAPIFormat(proxyPassword)) {
                // Proxy password is in legacy format - migrate it
                try {
                    logger.log(Level.INFO, "Detected legacy proxy password format, migrating to DPAPI encryption");

                    // Decrypt using legacy method (authKey is used to decrypt ProxyPassword)
                    if (authKey != null) {
                        // Seeded again here because the password migration above may have been
                        // skipped.
                        OnPremiseEncryption.init(authKey);
                    }
                    String decryptedProxyPassword = OnPremiseEncryption.decryptPropertyString(proxyPassword);

                    // Re-encrypt using Windows DPAPI
                    String dpapiProxyPassword = PropertyPasswordEncryption.encrypt(decryptedProxyPassword);

                    // Update in-memory settings
                    settings.setProperty("ProxyPassword", dpapiProxyPassword);

                    // Write back to OnPremise.properties file
                    settings.saveProperties();

                    logger.log(Level.INFO, "Successfully migrated proxy password to DPAPI encryption");

                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to migrate proxy password to DPAPI, continuing with legacy format: " + e.getMessage(), e);
                    // Continue with legacy proxy password
                }
            }

        } else {
            // Non-Windows - use environment variables, no encryption
            username = System.getenv("OP_USER");
            password = System.getenv("OP_PASSWORD");
            // No key is used off Windows. Missing or empty variables below throw
            // IllegalStateException to the caller.
            authKey = null;
            isWindowsEncrypted = false;
            logger.log(Level.INFO, "Using credentials from environment variables (no encryption)");

            // Validate credentials are present
            if (username == null || username.isEmpty()) {
                throw new IllegalStateException("OP_USER environment variable is not set");
            }
            if (password == null || password.isEmpty()) {
                throw new IllegalStateException("OP_PASSWORD environment variable is not set");
            }
        }

        return new Credentials(username, password, isWindowsEncrypted);
    }

    /**
     * The key is removed rather than set to 0, so the next load falls back to the "0" default. The
     * file is written immediately.
     */
    void resetAuthErrorCount() {
        authErrorCount = 0;
        settings.remove("authErrorCount");
        settings.saveProperties();
    }

    /**
     * Each change is persisted at once so the count survives a restart.
     */
    void setAuthErrorCount(int errorCount) {
        authErrorCount = errorCount;
        settings.setProperty("authErrorCount", String.valueOf(errorCount));
        settings.saveProperties();
    }
}
