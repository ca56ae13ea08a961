/*
 * Immutable holder of one token response: the access token, the refresh token for the next
 * exchange, and the access token's lifetime.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

/**
 * The tokens a token request gets: an access token, its lifetime in seconds and the refresh
 * token that gets the next ones.
 */
public class OAuthToken {
  private final String accessToken;
  private final String refreshToken;
  /**
   * A relative lifetime in seconds, not an absolute time.
   */
  private final long expiresIn;

  public OAuthToken(String accessToken, String refreshToken, long expiresIn) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public long getExpiresIn() {
    return expiresIn;
  }
}
