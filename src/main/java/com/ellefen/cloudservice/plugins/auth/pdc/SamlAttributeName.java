/*
 * Maps each provisioning attribute of a PDC assertion to its name as the assertion spells it.
 */
package com.ellefen.cloudservice.plugins.auth.pdc;

/**
 * The attributes of a PDC assertion that say where its user is provisioned.
 */
public enum SamlAttributeName {
    TENANT_NAME("TenantName"),
    AUTH_SERVICE_NAME("AuthServiceName"),
    ROLES("Roles");

    private final String key;

    SamlAttributeName(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
