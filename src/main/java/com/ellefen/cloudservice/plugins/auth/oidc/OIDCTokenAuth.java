/*
 * Contract for the token validators that OIDCAuthentication builds per request: init first, then
 * validateScope, validateClaims, getUser and getTokenExpirationTime.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;

import java.util.Arrays;

public interface OIDCTokenAuth {

    public void validateScope() throws ServiceException;
    public String getUser() throws ServiceException;
    public void init(String jwtToken, AuthDefinitionOIDC oidcClientDef, ThreadLocalContext context)
        throws ServiceException;
    public void validateClaims() throws ServiceException;
    public long getTokenExpirationTime() throws ServiceException;

    /**
     * Whether one entry of a space-separated scope string is exactly api.access.odata.
     */
    static boolean hasODataScope(String scope) {
        // Splits on runs of whitespace, so "openid  api.access.odata" matches but
        // "api.access.odata.read" does not; a null scope throws NullPointerException.
        return Arrays.asList(scope.trim().split("\\s+")).contains("api.access.odata");
    }
}
