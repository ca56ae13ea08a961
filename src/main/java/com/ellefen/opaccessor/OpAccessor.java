package com.ellefen.opaccessor;

import com.ellefen.cloud.logging.LogFileHandler;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OpAccessor serves custom sockets for control tasks.
 */
public class OpAccessor {
	public static String version;

	private Logger logger;
	private Thread notificationsThread;
	private ConnectionQueue connectionQueue;
	private Thread queueThread;
    private static String propertiesPath;
	private static String versionInfoPath;
    private static String logDirectory;

	private static final String LOGGER_NAME = "com.ellefen.opaccessor";
	private static final String LOG_FILE_PREFIX = "opacessor.";

	static {
		// The code source location, normally the jar, is URL-encoded, so "%20" and similar escapes
		// are decoded before path handling. If UTF-8 is unavailable, only encoded spaces are
		// restored.
		String file = OpAccessor.class.getProtectionDomain().getCodeSource().getLocation().getFile();
		try {
			file = URLDecoder.decode(file, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
            file = file.replace("%20", " ");
		}

        // A Windows location comes as "/C:/dir/app.jar". The leading slash is dropped to give
        // "C:/dir/app.jar". At least three characters are needed to test the drive letter.
        if (file.length() > 2) {
            if (file.charAt(0) == '/') {
                final char firstLetter = Character.toUpperCase(file.charAt(1));
                if (('A' <= firstLetter && 'Z' >= firstLetter) && file.charAt(2) == ':') {
                    file = file.substring(1);
                }
            }
        }
		// Strip the jar file name
		if (file.endsWith(".jar"))
			file = file.substring(0, file.lastIndexOf('/'));

        // Walk up three directories to the base dir; the logs directory is taken after the first
		for (int ii = 0; ii < 3; ii++) {
			// Each pass drops one trailing segment. A path with no slash is left unchanged.
			// Example: for "/base/x/y/z/app.jar" the jar directory is "/base/x/y/z", the logs
			// directory is "/base/x/y/logs" and the base is "/base".
			int slashIndex = file.lastIndexOf('/');
			if (-1 != slashIndex)
				file = file.substring(0, slashIndex);

			if (0 == ii)
				logDirectory = file + "/logs";
		}
        
        propertiesPath = file + "/OnPremise.properties";

		// The first trust store that exists is used
		String[] trustStorePaths = {"/OPDAS/ConfigTool/ddcloudTrustStore.jks",
									"/OPDH/config/ddcloudTrustStore.jks"};

		// These are JVM-wide system properties, so they affect every TLS connection in the
		// process. They are set in the static initializer, before any instance connects. If
		// neither store exists, nothing is set and the JVM defaults apply.
		for (int ii = 0; ii < trustStorePaths.length; ii++) {
			String trustStorePath = file + trustStorePaths[ii];
			if (new java.io.File(trustStorePath).exists()) {
				System.setProperty("javax.net.ssl.trustStore", trustStorePath);
				System.setProperty("javax.net.ssl.trustStorePassword", "<truststore-password>");
				System.setProperty("https.protocols", "TLSv1.2");

				// Disable TLSv1, enable TLSv1.1 and TLSv1.2
				System.setProperty("deployment.security.TLSv1", "false");
				System.setProperty("deployment.security.TLSv1.2", "true");
				System.setProperty("deployment.security.TLSv1.1", "true");
				break;
			}
		}

		// This path is relative to the same base directory as the properties file.
		versionInfoPath = file + "/OPDAS/server/dddrivers/versioninfo.json";
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String v) {
		version = v;
	}

    /**
     * Create our own Logger so we are not handicaped using the default from java.util.logging
     * @param externalLogger
     * 		logger to use, or null to create a default one
     */
	public OpAccessor(Logger externalLogger) {

        // Create a default logger if one was not supplied
        if (null == externalLogger) {
            // Logger.getLogger returns the shared logger for this name. Turning off parent
            // handlers keeps records out of the root console handler.
            externalLogger = Logger.getLogger(LOGGER_NAME);  // java.util.logging
            externalLogger.setLevel(OnPremiseProperties.toJulLevel(3));
            externalLogger.setUseParentHandlers(false);
            externalLogger.addHandler(new LogFileHandler(logDirectory, LOG_FILE_PREFIX, null));
        }
        // remember our logger for logging activities
        logger = externalLogger;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.SEVERE, "OPAccessor version " + version + " startup");
        }
        
        // Load our properties for this session
    	OnPremiseProperties onPremiseProperties = new OnPremiseProperties(propertiesPath, versionInfoPath, logger);
        // Set version to include the connector version
        applyConnectorVersion(onPremiseProperties.getProperty("ConnectorVersion"));

    	// Reloaded after the version is set, so the registration payload carries that version.
    	onPremiseProperties.reload();

		// Encryption is initialized only when AuthKey is set and non-empty. This happens before
		// the queue and notification threads start.
		try {
			String authKey = onPremiseProperties.getProperty("AuthKey");
			if (authKey != null && !authKey.isEmpty()) {
				OnPremiseEncryption.init(authKey);
			}
		} catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "OPAccessor initialization failed with with exception" + e.getMessage());
                System.exit(1);
            }
		}

        // Create a connection queue for keeping track of connection requests and the completed connections
        connectionQueue = new ConnectionQueue(logger, onPremiseProperties);
        // Prep a thread to mostly wait for connection requests
        queueThread = new Thread(connectionQueue);
        // Start the thread
        queueThread.start();
        // Ready to connect the client to handle connection requests
        notificationsThread = NotificationClient.startService(onPremiseProperties, logger, connectionQueue);
	}

    private void applyConnectorVersion(String connector) {
        String java_version = this.getClass().getPackage().getImplementationVersion();

        // Default version if the package has no implementation version
        setVersion("99.0.0." + connector);

        if (null != java_version && java_version.length() > 0) {
            int location = java_version.lastIndexOf('.');

            if (location >= 0) {
            	setVersion(java_version.substring(0, location + 1) + connector);
            }
        }
	}

    /**
     * This returns a custom socket to DAS for control tasks
     * @return ConnectedSocket connectedSocket
     * @throws InterruptedException if interrupted while waiting or when shutdown is in progress
     */
    public ConnectionQueue.ConnectedSocket takeSocket() throws InterruptedException {
        // Blocks until a socket is available. Shutdown surfaces here as InterruptedException.
        logger.log(Level.INFO, "OpAccessor serving custom socket");
        return connectionQueue.takeConnectedSocket();
    }

    /**
     * This method will stop the Notifications Service from running first and starting up anymore connections.
     * We will then shut down the ConnectionQueue and wait for its thread.
     */
    public void shutdown() {

        logger.log(Level.INFO, "OpAccessor shutting down NotificationsService");
        // After each join of up to 3 seconds, the current service thread is re-read. Waiting
        // repeats until NotificationClient reports none, so a thread that replaced the first one
        // is also waited for.
        NotificationClient.stopService();
        do {
            try {
                notificationsThread.join(3000, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            notificationsThread = NotificationClient.getCurrentThread();
        } while (null != notificationsThread);

        logger.log(Level.INFO, "OpAccessor shutting down ConnectionQueue");
        // Notifications are stopped first so that no new connection requests reach the queue while
        // it shuts down.
        connectionQueue.shutdown();
        do {
            try {
                // wait for processing to complete up to 3 seconds
                queueThread.join(3000, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (false);
        logger.log(Level.INFO, "OpAccessor shutdown complete");
    }

	public static void main(String[] args) {
		if (args.length > 0) {
			// The first argument replaces the properties path computed from the jar location. The
			// logs directory is still derived from the jar.
			propertiesPath = args[0];
		}

    	Logger logger = Logger.getLogger(LOGGER_NAME);
        logger.setLevel(Level.CONFIG);
        logger.setUseParentHandlers(false);
        logger.addHandler(new LogFileHandler(logDirectory, LOG_FILE_PREFIX, null));

        final OpAccessor accessor = new OpAccessor(logger);

        try {
            // An interrupt ends the wait early and still leads to shutdown.
            Thread.sleep(30000000L);  // 500 minutes
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        accessor.shutdown();
    }
}
