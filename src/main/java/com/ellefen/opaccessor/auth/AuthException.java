/*
 * Checked exception that the authentication code throws when a manager cannot be created or cannot
 * put credentials on a request; its four constructors only pass the message and cause through to
 * Exception.
 */
package com.ellefen.opaccessor.auth;

/**
 * Custom exception class for authentication-related errors.
 *
 * This exception is thrown when there are issues with setting up or 
 * performing authentication processes, such as adding authentication 
 * headers to HTTP requests.
 *
 */
public class AuthException extends Exception {

    /**
     * Fixed serialization version; serialized instances stay compatible only while this value
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new AuthException with no detail message.
     */
    public AuthException() {
        super();
    }

    /**
     * Constructs a new AuthException with the specified detail message.
     *
     * @param message 
     *            the detail message
     */
    public AuthException(String message) {
        super(message);
    }

    /**
     * Constructs a new AuthException with the specified detail message 
     * and cause.
     *
     * @param message 
     *            the detail message
     * @param cause 
     *            the cause (which is saved for later retrieval)
     */
    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new AuthException with the specified cause.
     *
     * @param cause 
    *            the cause (which is saved for later retrieval)
     */
    public AuthException(Throwable cause) {
        super(cause);
    }
}
