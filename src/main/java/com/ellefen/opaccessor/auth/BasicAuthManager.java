/*
 * Builds HTTP Basic Authorization headers from the ClientID and Auth properties. initialize copies
 * both values and marks the manager ready only when both are non-empty. On each call,
 * addAuthorizationHeader decrypts the stored key when encryption is enabled, joins it to the
 * client id and Base64-encodes the pair into the header. The key is kept in its stored form
 * between calls, and reset clears both values so a new initialize is required.
 */
package com.ellefen.opaccessor.auth;

import com.ellefen.opaccessor.OnPremiseProperties;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpRequest;

/**
 * Basic implementation of AuthManager.
 *
 * This class manages authentication using Client ID and encrypted 
 * authentication key, decrypting the key and setting the appropriate
 *  Authorization header in HTTP requests.
 *
 */
public class BasicAuthManager implements AuthManager {

    private String clientId = "";
    private String authKey = "";
    private boolean initialized = false;

    // Flag indicating if encryption is enabled
    protected boolean encryptionEnabled = PropertyPasswordEncryption.isWindows();

    /**
     * Initializes the AuthManager with the OPAccessor properties.
     *
     * @param opaProperties 
     *            the OPAccessor properties
     * @param logger 
     *            the logger instance
     */
    @Override
    public void initialize(OnPremiseProperties opaProperties, Logger logger) {
        // The logger can be null; nothing is initialized then.
        if (logger == null) {
            // A null logger leaves every field untouched, so a manager that was initialized before
            // stays initialized.
            return;
        }
        logger.log(Level.INFO, "Initializing BasicAuthManager.");

        if (opaProperties == null) {
            logger.log(Level.SEVERE, "OpaProperties cannot be null when initializing BasicAuthManager.");
            // Null properties likewise keep the previous state.
            return;
        }

        // readProperty accepts the properties object directly, so both values come back trimmed,
        // and empty rather than null when a key is absent.
        clientId = AuthManager.readProperty("ClientID", opaProperties);
        authKey = AuthManager.readProperty("Auth", opaProperties);

        logger.log(Level.INFO, "ClientId property is " + (clientId.isEmpty() ? "not provided" : clientId));

        logger.log(Level.INFO, "Auth property is " + (authKey.isEmpty() ? "not provided" : "provided"));

        // Both values are required; one empty value leaves the manager unusable, and
        // addAuthorizationHeader throws until an initialize call succeeds.
        initialized = !(clientId.isEmpty() || authKey.isEmpty());

        if (!initialized) {
            logger.log(Level.SEVERE, "Failed to initialize BasicAuthManager: ClientId and Auth properties must be provided.");
        }
    }

    /**
     * Checks if the AuthManager is properly initialized.
     *
     * @return true if initialized, false otherwise
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** 
     * Adds an Authorization header to the HTTP request.
     *
     * @param request
     *            the HttpRequest to which the header will be added
     * @throws 
     *            AuthException if not initialized or decryption fails
     */
    @Override
    public void addAuthorizationHeader(HttpRequest request) throws AuthException {
        if (!initialized) {
            throw new AuthException("BasicAuthManager is not initialized.");
        }

        if (request == null) {
            throw new AuthException("HttpRequest cannot be null");
        }

        String decryptedAuthKey = "";

        // Example: client id "app" with key "k" gives credentials "app:k", whose UTF-8 bytes
        // encode to "YXBwOms=", so the request gets "Authorization: Basic YXBwOms="; setHeader
        // replaces any Authorization header already present.
        try {
            // Decrypt the authKey if encryption is enabled
            decryptedAuthKey = encryptionEnabled ? PropertyPasswordEncryption.decrypt(authKey) : this.authKey;

            // An empty result is rejected here; AuthException is not in the catch list below, so
            // it propagates unchanged.
            if (decryptedAuthKey == null || decryptedAuthKey.isEmpty()) {
                throw new AuthException("Decrypted authentication key is empty.");
            }

            // Combine Client ID and decrypted authKey
            String credentials = clientId + ":" + decryptedAuthKey;

            // Encode credentials in Base64
            String base64Credentials = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

            // Add Authorization header
            request.setHeader("Authorization", "Basic " + base64Credentials);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Decryption failures are reported with the original message only; the caught
            // exception is not attached as the cause.
            throw new AuthException("Failed to decrypt authentication information: " + e.getMessage());
        }
    }

    /**
     * Resets the AuthManager to its initial state.
     */
    @Override
    public void reset() {
        clientId = "";
        authKey = "";
        // encryptionEnabled keeps its value across a reset.
        initialized = false;
    }
}
