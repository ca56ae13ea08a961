/*
 * Unchecked, so the PDC plugin's init can throw it without declaring it; the failure travels as
 * its cause.
 */
package com.ellefen.cloudservice.plugins.auth.pdc;

/**
 * A PDC plugin that cannot start: its configuration, its certificate or OpenSAML failed in init.
 */
public class AuthPluginException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
