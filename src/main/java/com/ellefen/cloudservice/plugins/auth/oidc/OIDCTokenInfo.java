package com.ellefen.cloudservice.plugins.auth.oidc;

import java.time.Instant;

/**
 * Cache entry for a token that passed validation. It also holds the principal's login and auth
 * config ids, set after construction.
 */
public class OIDCTokenInfo {

    // Token that is being validated.
    private String token;
    // The timestamp until which the token remains valid.
    private long expirationTimeStamp;
    // The aut User Name that is associated with the token.
    private String authUserName;
    // The auth service from which this token is being validated.
    private String authServiceName;
    //The loginId to be sent as part of the search term
    private long loginId;
    //The auth config to be sent as a part of the search term.
    private long authConfigId;

    /**
     * expirationTime is unboxed into a long, so a null argument throws NullPointerException.
     */
    public OIDCTokenInfo(String token, Long expirationTime, String authServiceName, String userName) {
        this.token = token;
        this.expirationTimeStamp = expirationTime;
        this.authServiceName = authServiceName;
        this.authUserName = userName;
    }

    public String getToken() {
        return token;
    }

    /**
     * @return the timestamp in seconds, since January 1, 1970, 00:00:00 GMT until which the token is valid.
     */
    public long getExpirationTimeStamp() {
        return expirationTimeStamp;
    }

    public boolean isExpired(){
        long currentTime = Instant.now().getEpochSecond();
        // The comparison is strict, so a token is still valid during its expiry second: expiry
        // 1000 at current time 1000 is not expired.
        if(expirationTimeStamp < currentTime)
            return true;
        return false;
    }

    public String getAuthUserName(){
        return authUserName;
    }

    public String getAuthServiceName(){
        return authServiceName;
    }

    public long getLoginId() {
        return loginId;
    }

    public void setLoginId(long loginId) {
        this.loginId = loginId;
    }

    public long getAuthConfigId() {
        return authConfigId;
    }

    public void setAuthConfigId(long authConfigId) {
        this.authConfigId = authConfigId;
    }

    /**
     * The key leaves out the token itself, so every token for one user and service maps to one
     * principal, e.g. "user1,svcA".
     */
    public String getTokenKey(){
        return authUserName + "," + authServiceName;
    }
}
