/*
 * Holds one registered application read from a database row and checks redirect URIs and client
 * secrets against it.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

import com.ellefen.cloudservice.plugins.auth.PluginAuth;

import java.util.Arrays;
import java.util.List;

/**
 * An application registered with the OAuth server (a row of OAuthClientApp): its id, name, the
 * hash of its client secret and its redirect URIs.
 */
public class OAuthClientApp {
  private final long id;
  private final String name;
  private final String secretHash;
  private final List<String> redirectUris;

  OAuthClientApp(long id, String name, String secretHash, String redirectUris) {
    this.id = id;
    this.name = name;
    this.secretHash = secretHash;
    // The URIs are stored joined by newlines; matching is exact, so a URI that differs only by a
    // trailing slash is rejected.
    this.redirectUris = Arrays.asList(redirectUris.split("\n"));
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Whether the URI is one of the application's redirect URIs, as registered.
   */
  public boolean isRedirectUriValid(String uri) {
    return uri != null && redirectUris.contains(uri);
  }

  /**
   * Whether the secret is the application's.
   */
  public boolean isSecretValid(String secret) {
    // Hashes the offered secret and compares it with the stored hash, so the plain secret is never
    // kept here.
    return secret != null && PluginAuth.hash(secret).equals(secretHash);
  }
}
