/*
 * Maps each OAuth grant type to its wire name, which toString returns, so string concatenation
 * prints the protocol value.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

/**
 * The grant types of the OAuth server's token requests, named as the grant_type parameter.
 */
public enum GrantType {
  AUTHORIZATION_CODE("authorization_code"),
  REFRESH_TOKEN("refresh_token"),
  PASSWORD("password");

  private final String name;

  private GrantType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
