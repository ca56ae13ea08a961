/*
 * Maps each token kind to the integer id that stands for it in the token table's type column, and
 * back again.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

/**
 * The kinds of rows of the OAuthToken table, by their TokenType.
 */
public enum OAuthTokenType {
  ACCESS_TOKEN(1),
  REFRESH_TOKEN(2),
  AUTH_CODE(3);

  private final int id;

  private OAuthTokenType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * The type of this TokenType; null for an unknown one.
   */
  public static OAuthTokenType getById(int id) {
    // Linear scan of values(): 2 gives REFRESH_TOKEN, 4 gives null.
    for (OAuthTokenType type : values()) {
      if (type.id == id) {
        return type;
      }
    }
    return null;
  }
}
