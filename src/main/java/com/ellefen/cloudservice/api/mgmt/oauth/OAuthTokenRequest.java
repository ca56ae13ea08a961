/*
 * Carries one user's grant to one client application, either loaded from a stored token row or
 * built by create from an authenticated principal. RequestAuthenticator looks one up by bearer
 * token and accepts it only when its type is ACCESS_TOKEN.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;

/**
 * An access request of a user for an application: a row of the OAuthToken table (an
 * authorization code, a refresh token or an access token, with its user, application, scope and
 * expiry) or, before it is stored, the user, application and scope of a password grant.
 */
public class OAuthTokenRequest {
  private String token;
  private OAuthTokenType tokenType;
  private long clientAppId;
  private long userId;
  private String userName;
  private long accountId;
  private String scope;
  /**
   * Absolute time in epoch milliseconds, compared with System.currentTimeMillis by isExpired.
   */
  private long expiration;

  /**
   * A request of the user for the application with the scope (comma delimited scope ids); the
   * token and its type when it has them.
   */
  public static OAuthTokenRequest create(long clientAppId, AuthPrincipal principal, String scope, String token,
      OAuthTokenType tokenType) {
    // The principal must be non-null. Its tenant id becomes accountId and expiration is 0, so
    // isExpired returns true for every request built here.
    return new OAuthTokenRequest(token, tokenType, clientAppId, principal.getUserId(), principal.getUserName(),
        principal.getTenantId(), scope, 0);
  }

  OAuthTokenRequest(String token, OAuthTokenType tokenType, long clientAppId, long userId, String userName,
      long accountId, String scope, long expiration) {
    this.token = token;
    this.tokenType = tokenType;
    this.clientAppId = clientAppId;
    this.userId = userId;
    this.userName = userName;
    this.accountId = accountId;
    this.scope = scope;
    this.expiration = expiration;
  }

  public String getToken() {
    return token;
  }

  public OAuthTokenType getTokenType() {
    return tokenType;
  }

  public long getClientAppId() {
    return clientAppId;
  }

  public long getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * The tenant of the user.
   */
  public long getAccountId() {
    return accountId;
  }

  public String getScope() {
    return scope;
  }

  /**
   * Whether the stored token's time (milliseconds) has passed.
   */
  public boolean isExpired() {
    // Uses <=, so a token whose expiration equals the current millisecond already counts as
    // expired.
    return expiration <= System.currentTimeMillis();
  }
}
