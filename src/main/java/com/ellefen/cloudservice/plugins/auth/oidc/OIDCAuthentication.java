/*
 * Authenticates an OIDC bearer token taken from a principal map and resolves it to an
 * AuthPrincipal. A token cache keyed by token and auth service name is checked first, and a hit
 * goes straight to the principal cache. A miss builds a validator for the configured auth type and
 * calls it in order: init, validateScope, validateClaims, then getUser. Only after all of these
 * succeed is an OIDCTokenInfo built and stored. Any failure in the map-based path surfaces as one
 * error code.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.TokenCache;
import com.ellefen.cloudservice.util.PrincipalCache;
import com.ellefen.cloudservice.util.AuthConfig;

import java.util.Map;

/**
 * Both caches come from the Environment at construction and serve every call on this plugin
 * instance.
 */
public class OIDCAuthentication extends AuthPlugin {

    public static final String ERROR = "Error";
    public static final String AUD = "aud";
    public static final String SCOPE = "scope";
    public static final String SCP = "scp";
    public static final String API_ODATA_ACCESS_SCOPE = "api.access.odata";
    private TokenCache tokenCache;
    private PrincipalCache principalCache;
    public static final int TOKEN_CACHE_SIZE = 2000;

    public OIDCAuthentication(Environment environment, AuthConfig config) throws ServiceException,
        InterruptedException {
        super(environment, config);
        tokenCache = environment.getDataStoreCache();
        principalCache = environment.getDataStoreBlob();
    }

    @Override
    public Class<? extends AuthDefinition> getAuthDefinitionClass() {
        return AuthDefinitionOIDC.class;
    }

    @Override
    public boolean pluginAuthenticate(AuthDefinition authDefinition, String tokenId, String serviceName,
                                      String requestId, ThreadLocalContext context) {
        // This overload never authenticates; OIDC validation happens only in the map-based
        // overload below.
        return false;
    }

    @Override
    public AuthPrincipal pluginAuthenticate(AuthDefinition authDefinition,
                                            Map<String, Object> osPrincipalMap, String requestId,
                                            ThreadLocalContext context) throws ServiceException {
        try {
            if(context.isInfo()){
                context.beginMessage("OIDC Auth Plugin Called." );
                context.logInfo();
            }
            // A non-String value here throws ClassCastException, which the catch below turns into
            // the generic authentication error.
            String jwtToken = (String)osPrincipalMap.get("authToken");
            String authServiceName = (String)osPrincipalMap.get("authService");

            // check the cache for the presence of the token.
            OIDCTokenInfo tokenInfo = tokenCache.get(jwtToken, authServiceName);
            // On a hit no validator is built; the principal is fetched by the key stored with the
            // cached entry.
            if(tokenInfo != null){
                return principalCache.getPrincipal(tokenInfo.getTokenKey(), context);
            }
            // else validate the token with the configured OIDC auth type and cache it.
            AuthDefinitionOIDC oidcClientDef = (AuthDefinitionOIDC)authDefinition;
            // A fresh validator is made per call, and init must run before the scope, claim and
            // user calls because it supplies the token and definition.
            OIDCTokenAuth oidcTokenAuth = getOidcAuthTypeObject(oidcClientDef.getOIDCAuthType(), context);
            oidcTokenAuth.init(jwtToken, oidcClientDef, context);

            // validate the scope of the token.
            oidcTokenAuth.validateScope();

            // validate the claims of the token. JwtTokenAuth implement validateClaims.
            oidcTokenAuth.validateClaims();

            // extract the user name from the active token
             String userName = oidcTokenAuth.getUser();

            //------------------------------------------------
            //Cache the token for new entries.
            //------------------------------------------------
            OIDCTokenInfo oauthTokenInfo = new OIDCTokenInfo(jwtToken,
                oidcTokenAuth.getTokenExpirationTime(),
                authServiceName, userName);
        
            // The key is user name plus service, e.g. user "u1" on service "svcA" gives "u1,svcA";
            // if getPrincipal yields null, the next call throws NullPointerException and is
            // reported through the catch.
            AuthPrincipal principal = principalCache.getPrincipal(oauthTokenInfo.getTokenKey(), context);
            oauthTokenInfo.setAuthConfigId(principal.getAuthConfigId());
            oauthTokenInfo.setLoginId(principal.getLoginId());
            //Populate the cache
            tokenCache.put(jwtToken, oauthTokenInfo);
            // The token is cached only after every check passed, so a failed validation leaves no
            // cache entry.
            return principal;
        } catch (Exception e) {
            if(context.isConfig()){
                context.beginMessage("Error authenticating OIDC token");
                context.appendField(ERROR, e.getMessage());
                context.logSevere();
            }
            // Validation ServiceExceptions are replaced too; the original message survives only in
            // the log, and only when config logging is on.
            throw context.createError(222209003);
        }
    }

    /**
     * Maps JWT to JWTTokenAuth and INTROSPECTION_ENDPOINT to IntrospectionTokenAuth; a null type
     * throws NullPointerException at the switch, which is caught and rethrown as the same error
     * code.
     */
    public OIDCTokenAuth getOidcAuthTypeObject(AuthDefinitionOIDC.OidcAuthType oidcAuthType, ThreadLocalContext context)
    throws ServiceException{
        OIDCTokenAuth result = null;
        try {

            switch(oidcAuthType){
            case JWT:
                result = new JWTTokenAuth();
                break;
            case INTROSPECTION_ENDPOINT:
                result = new IntrospectionTokenAuth();
                break;
            default:
                // This ServiceException is itself caught below and replaced by a new error
                // carrying its message.
                throw context.createError(222209012, new Object[]{oidcAuthType.name()});
            }
        } catch (Exception e) {
            if(context.isConfig()){
                context.beginMessage("Error creating OIDC auth type objet");
                context.appendField(ERROR, e.getMessage());
                context.logSevere();
            }
            throw context.createError(222209012, new Object[]{e.getMessage()});
        }
        return result;
    }
    
}
