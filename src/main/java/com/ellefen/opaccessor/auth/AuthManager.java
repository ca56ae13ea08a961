/*
 * Defines how request authentication is plugged in. create picks an implementation from the
 * AuthType property, falling back to basic when it is absent or blank. The caller must then call
 * initialize with the same properties and check isInitialized before calling
 * addAuthorizationHeader. The static readProperty helper gives implementations a null-free,
 * trimmed view of property values, and reset returns a manager to its uninitialized state so it
 * can be initialized again.
 */
package com.ellefen.opaccessor.auth;

import com.ellefen.opaccessor.OnPremiseProperties;

import java.util.Properties;
import java.util.logging.Logger;

import org.apache.http.HttpRequest;

/**
 * Interface for managing OPC authentication.
 *
 * The AuthManager class is responsible for adding authentication 
 * information to HTTP requests.
 *
 * This interface allows for different authentication mechanisms.
 *
 */
public interface AuthManager {

    // Authentication type
    public static final String AUTH_TYPE_BASIC = "basic";

    /**
     * Returns the property value from OPAccessor properties.
     *
     * @param propertyName
     *            name of property key
     * @param properties 
     *            the OPAccessor properties
     * @return
     *            the property value read, empty string, if not found
     */
    static String readProperty(String propertyName, Properties properties) {
        // Missing keys map to the empty string and values are trimmed, so callers test isEmpty
        // instead of null; for example a value of "  abc " comes back as "abc".
        String property = properties.getProperty(propertyName);
        if (property == null) {
            return "";
        }
        return property.trim();
    }

    /**
     * Creates an instance of AuthManager based on the AuthType in OpaProperties.
     *
     * @param opaProperties 
     *            the OPAccessor properties
     * @return 
     *            the AuthManager instance
     * @throws AuthException 
     *            if the AuthType is unsupported or opaProperties is null
     */
    static AuthManager create(OnPremiseProperties opaProperties) throws AuthException {
        if (opaProperties == null) {
            throw new AuthException("OpaProperties cannot be null when creating AuthManager instance.");
        }

        String authType = opaProperties.getProperty("AuthType");
        // A null, empty or whitespace-only AuthType selects basic authentication rather than
        // failing.
        if (authType == null || authType.trim().isEmpty()) {
            authType = AUTH_TYPE_BASIC;
        } else {
            authType = authType.trim();
        }

        // Matching ignores case and surrounding spaces, so " BASIC " selects BasicAuthManager; for
        // any other type the error message shows the trimmed text as given.
        switch (authType.toLowerCase()) {
            case AUTH_TYPE_BASIC:
                // The new manager is not initialized yet; initialize must run before it can add
                // headers.
                return new BasicAuthManager();
            default:
                throw new AuthException("Unsupported AuthType: " + authType);
        }
    }

    /**
     * Initializes the AuthManager with OpaProperties.
     *
     * @param opaProperties 
     *            the OpaProperties object
     *
     * @param logger 
     *            the logger instance
     */
    public void initialize(OnPremiseProperties opaProperties, Logger logger);

    /**
     * Checks if the AuthManager is properly initialized.
     *
     * @return 
     *            true if initialized, false otherwise
     */
    public boolean isInitialized();

    /**
     * Add an authorization header to HTTP request.
     *
     * @param request 
     *            HTTP request
     * @throws 
     *            AuthException if unable to set the header
     */
    public void addAuthorizationHeader(HttpRequest request) throws AuthException;

    /**
     * Resets the AuthManager to its initial state.
     */
    public void reset();
}
