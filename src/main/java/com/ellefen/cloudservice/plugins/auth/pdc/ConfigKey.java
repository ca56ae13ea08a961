/*
 * Names the JSON keys of the PDC plugin's definition: the enum constants for the SAML settings,
 * each with its key text, and the string constants for the keys that sit beside them.
 */
package com.ellefen.cloudservice.plugins.auth.pdc;

/**
 * The attributes of the PDC plugin's definition. The SAML settings sit in the "server" object;
 * the service's admin API URL and the service account that provisions users sit beside it.
 */
public enum ConfigKey {
    SERVER("server"),
    AUDIENCE("audience"),
    ISSUER("issuer"),
    RECIPIENT("recipient"),
    CERTIFICATE("certificate");

    public static final String HDP_URL = "hdpUrl";
    public static final String PDC_SERVICE_ACCOUNT_USERNAME = "pdcServiceAccountUsername";
    public static final String PDC_SERVICE_ACCOUNT_PASSWORD = "pdcServiceAccountPassword";

    private final String key;

    ConfigKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
