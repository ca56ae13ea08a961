/*
 * Static readers that pull OAuth 2 values out of a servlet request. The plain getters return the
 * named request parameter, or null when it is absent. getClientCredentials decodes a Basic
 * Authorization header, and getScopes splits the scope parameter into a set. Nothing is cached, so
 * each call reads the request again.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The parameters of the OAuth server's requests, by their OAuth 2 names.
 */
public class OAuthRequestParams {
  /**
   * Compared case-insensitively with the start of the header, so "basic " is accepted too; the
   * trailing space is part of the prefix.
   */
  private static final String BASIC = "Basic ";

  public static String getClientId(HttpServletRequest req) {
    return req.getParameter("client_id");
  }

  public static String getClientSecret(HttpServletRequest req) {
    return req.getParameter("client_secret");
  }

  /**
   * The client id and secret of a Basic Authorization header; an empty array when the request
   * has none.
   */
  public static String[] getClientCredentials(HttpServletRequest req) {
    String header = req.getHeader("Authorization");
    if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
      return new String[0];
    }
    String decoded;
    try {
      // The encoded part is trimmed first; malformed Base64 throws IllegalArgumentException, which
      // is answered with an empty array rather than an error.
      decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return new String[0];
    }
    // Splits at the first colon only, so the password may hold colons: "u:p:q" gives ["u", "p:q"],
    // ":p" gives an empty id, and text without a colon gives an empty array.
    int colon = decoded.indexOf(':');
    return colon < 0 ? new String[0] : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
  }

  /**
   * The scope ids of the scope parameter (delimited by spaces); an empty set without it.
   */
  public static Set<String> getScopes(HttpServletRequest req) {
    Set<String> scopes = new LinkedHashSet<String>();
    String scope = req.getParameter("scope");
    if (scope != null) {
      // Runs of spaces count as one delimiter, and duplicates collapse in first-seen order: " a  b
      // a" gives {a, b}. Tabs are not delimiters, and an empty parameter yields one empty id that
      // the check below drops.
      for (String id : scope.trim().split(" +")) {
        if (!id.isEmpty()) {
          scopes.add(id);
        }
      }
    }
    return scopes;
  }

  public static String getGrantType(HttpServletRequest req) {
    return req.getParameter("grant_type");
  }

  public static String getAuthCode(HttpServletRequest req) {
    return req.getParameter("code");
  }

  public static String getRefreshToken(HttpServletRequest req) {
    return req.getParameter("refresh_token");
  }

  public static String getUsername(HttpServletRequest req) {
    return req.getParameter("username");
  }

  public static String getPassword(HttpServletRequest req) {
    return req.getParameter("password");
  }
}
