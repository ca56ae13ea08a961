package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * Token validator. OIDCAuthentication calls init first, then validateScope, validateClaims,
 * getUser and getTokenExpirationTime, in that order.
 */
public interface OIDCTokenAuth {

    public void validateScope() throws ServiceException;
    public String getUser() throws ServiceException;
    public void init(String jwtToken, AuthDefinitionOIDC oidcClientDef, ThreadLocalContext context)
        throws ServiceException;
    public void validateClaims() throws ServiceException;
    public long getTokenExpirationTime() throws ServiceException;
}
