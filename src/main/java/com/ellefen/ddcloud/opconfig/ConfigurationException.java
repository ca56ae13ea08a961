/*
 * Checked exception for configuration failures that carries a message and, optionally, a cause;
 * ServerSettings catches it from its registry lookups.
 */
package com.ellefen.ddcloud.opconfig;

public class ConfigurationException extends Exception {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable t) {
        super(message, t);
    }

}
