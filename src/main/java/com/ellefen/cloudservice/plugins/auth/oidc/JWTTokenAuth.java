/*
 * Validates a signed JWT access token with Spring Security's JWT decoder and claim validators.
 * init decodes the token with a decoder built from the issuer's OIDC discovery location, and keeps
 * the decoded Jwt. validateScope, validateClaims, getUser and getTokenExpirationTime then read
 * only that Jwt and the definition. Failures are logged at config level and become
 * ServiceExceptions through context.createError.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoders;

public class JWTTokenAuth implements OIDCTokenAuth {
  private static final String SUB = "sub";

  /**
   * Set by init and read by every other public method, so init must run first.
   */
  Jwt decodedToken;
  AuthDefinitionOIDC oidcAuthDef;
  ThreadLocalContext context;

  @Override
  public void init(String token, AuthDefinitionOIDC oidcAuthDef, ThreadLocalContext context) throws ServiceException {
    this.context = context;
    this.oidcAuthDef = oidcAuthDef;
    decodedToken = getDecodedToken(token, oidcAuthDef, context);

    if (context.isInfo()) {
      context.beginMessage("OIDC Jwt Token decoded.");
      context.logInfo();
    }

  }

  /**
   * scope validation
   */
  public void validateScope() throws ServiceException {

    validateScope(decodedToken, context);
  }

  @Override
  /**
   * HDP user mapping
   */
  public String getUser() throws ServiceException {
    String hdpUserIdentifier = oidcAuthDef.getHdpUserIdentifier();
    return getHDPUser(hdpUserIdentifier, decodedToken, context);
  }

  /**
   * Loops over the claim names to see whether a match exists. With no identifier, sub is read and
   * logged once for each claim. With an identifier, the value of the matching key is used; for
   * example, identifier preferred_username with that claim set to u1 gives u1. A token that lacks
   * the named claim leaves hdpUser null, and the error is raised.
   */
  String getHDPUser(String hdpUserIdentifier, Jwt jwt, ThreadLocalContext context) throws ServiceException {
    String hdpUser = null;
    Map<String, Object> claims = jwt.getClaims();
    // value names the field shown in the failure log: the identifier, or sub once the fallback has
    // run.
    String value = hdpUserIdentifier;
    for (String key : claims.keySet()) {
      if (hdpUserIdentifier == null || hdpUserIdentifier.trim().isEmpty()) {
        hdpUser = claims.get(SUB).toString();
        value = SUB;//showing it in log message
        logUser(SUB, context, hdpUser);
      } else if (key.equals(hdpUserIdentifier)) {
        hdpUser = claims.get(key).toString();
        logUser(hdpUserIdentifier, context, hdpUser);
      }
    }
    if (hdpUser == null) {
      if (context.isConfig()) {
        context.beginMessage("Errors in getting user from " + value + " field");
        context.appendField("Error", value + " field not found");
        context.logSevere();
      }

      throw context.createError(222209011, new Object[] {
          "No valid mapping available for the user"
      });
    }
    return hdpUser;
  }

  private void logUser(String key, ThreadLocalContext context, String hdpUser) {
    if (context.isConfig()) {
      context.beginMessage("Found " + key + " and mapping to HDP User Name: " + hdpUser);
      context.logConfig();
    }
  }

  /*
   * Iterate on all claims in the response and validate the present ones against what is configured in the definition
   */
  @Override
  public void validateClaims() throws ServiceException {
    JsonNode allclaimsToValidate = oidcAuthDef.getClaims();
    Iterator<String> claimsIterator = allclaimsToValidate.fieldNames();
    // Iterate on claims in request
    while (claimsIterator.hasNext()) {
      String claimToValidate = claimsIterator.next(); 
      validateClaim(oidcAuthDef, decodedToken, claimToValidate, context);
    }
  }

  /*
   * Handles claims given as a string or as a list of strings.
   */
  private void validateClaim(AuthDefinitionOIDC oidcAuthDef, Jwt decodedToken, final String claimToValidate, ThreadLocalContext context) throws ServiceException {

    // A claim listed without a value is compared against the empty string.
    final String expectedValue = oidcAuthDef.getClaims().get(claimToValidate) != null ? oidcAuthDef.getClaims().get(claimToValidate).textValue() : "";
    OAuth2TokenValidatorResult tokenResponse = null;

    // A list claim passes when any element matches ignoring case. For example, "aud": ["a","B"]
    // passes an expected "b". A string claim is compared ignoring case through compareStrClaim; a
    // claim of another type fails.
    if (decodedToken.getClaim(claimToValidate) instanceof List<?>) {
      Predicate<List<String>> claimMatches = l -> {
        for (String claim : l) {
          if (expectedValue.equalsIgnoreCase(claim)) {
            return true;
          }
        }
        return false;
      };
      tokenResponse = new JwtClaimValidator<List<String>>(claimToValidate, claimMatches).validate(decodedToken);
    } else {
      // An absent claim takes this branch and fails, because null is not a String.
      Predicate<Object> claimMatches = l -> l instanceof String && compareStrClaim(expectedValue, (String) l);
      tokenResponse = new JwtClaimValidator<Object>(claimToValidate, claimMatches).validate(decodedToken);
    }
    // Only a result without errors returns; every other result falls through to logging, and to a
    // thrown error that carries the claim's text value.
    if (tokenResponse != null && !tokenResponse.hasErrors()) {
      return;
    }
    String claimValue = decodedToken.getClaimAsString(claimToValidate);

    if (context.isConfig()) {
      context.beginMessage(claimToValidate + " validation failed");
      context.appendField("Error", "Found " + claimToValidate + " value: " + claimValue);
      context.logSevere();
    }
    throw context.createError(222209008, claimToValidate, claimValue);
  }

  /**
   * Equality that ignores case; for example, expected "Admin" matches the claim "admin".
   */
  boolean compareStrClaim(String value, String l) {
    return value.equalsIgnoreCase(l);
  }

  /*
   * The scope is read from the 'scope' claim, or from 'scp' when 'scope' is absent; it may be a string or a list.
   */
  void validateScope(Jwt decodedToken, ThreadLocalContext context) throws ServiceException {
    // A string scope passes when one of its space-separated entries equals the scope, while list
    // elements must equal the scope exactly, ignoring case.
    Predicate<Object> hasScope = l -> {
      if (l instanceof String) {
        return OIDCTokenAuth.hasODataScope((String) l);
      } else if (l instanceof List) {
        for (String scope : (List<String>) l) {
          if ("api.access.odata".equalsIgnoreCase(scope)) {
            return true;
          }
        }
      }
      return false;
    };
    // getScopeKeyName picks scope when it is present and scp otherwise; if neither exists, the
    // predicate receives null and fails.
    OAuth2TokenValidatorResult tokenResponse = new JwtClaimValidator<Object>(getScopeKeyName(decodedToken), hasScope).validate(decodedToken);
    if (tokenResponse != null && tokenResponse.hasErrors()) {

      // The log and the error always show the scope claim, so a failed check on scp reports null.
      String scope = decodedToken.getClaimAsString("scope");

      if (context.isConfig()) {
        context.beginMessage("Scope validation failed");
        context.appendField("Error", "Found scope: " + scope);
        context.logSevere();
      }

      throw context.createError(222209007, new Object[] {
          scope
      });
    }
  }

  Jwt getDecodedToken(String token, AuthDefinitionOIDC oidc, ThreadLocalContext context) throws ServiceException {
    try {
      // A new decoder is built from the issuer's discovery metadata on every call; decode checks
      // the signature and, under the library defaults, the timestamps and the issuer.
      JwtDecoder decoder = JwtDecoders.fromOidcIssuerLocation(oidc.getIssuerURL());
      return decoder.decode(token);
    } catch (Exception e) {
      if (context.isConfig()) {
        context.beginMessage("Error decoding JWT token");
        context.appendField("Error", e.getMessage());
        context.logSevere();
      }

      // Every discovery or decoding failure maps to one error code, with no cause attached.
      throw context.createError(222206080);
    }
  }

  String getScopeKeyName(Jwt decodedToken) {
    return decodedToken.getClaim("scope") != null ? "scope" : "scp";
  }

  /*
   * Get expiration time for the token
   */
  @Override
  public long getTokenExpirationTime() {
    // Seconds since the epoch, taken from the exp claim.
    return decodedToken.getExpiresAt().getEpochSecond();
  }
}
