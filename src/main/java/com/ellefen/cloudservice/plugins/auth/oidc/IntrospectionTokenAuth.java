/*
 * Validates an opaque access token by asking the issuer's introspection endpoint about it and then
 * checking the JSON reply. init fetches the reply using the definition's client credentials, and
 * rejects an inactive token at once. The caller can then use validateScope, validateClaims,
 * getUser and getTokenExpirationTime, which all read the stored introspectNode, context and
 * definition. Failures are logged when the context is at config level, and surface as
 * ServiceExceptions built by context.createError.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

public class IntrospectionTokenAuth implements OIDCTokenAuth {
  OIDCClient client;
  JsonNode introspectNode;
  ThreadLocalContext context;
  AuthDefinitionOIDC oidcAuthDef;
  private static final String EXPIRES_AT = "exp";

  @Override
  public void init(String token, AuthDefinitionOIDC oidcAuthDef, ThreadLocalContext context) throws ServiceException {
    client = new OIDCClient(context).init(oidcAuthDef.getIssuerURL());
    introspectNode = client.getIntrospectionEndpointData(token, oidcAuthDef.getIntrospectAuthMethod(), oidcAuthDef.getClientId(), oidcAuthDef.getClientSecret());

    // context and oidcAuthDef must be stored before introspectionValidation runs, because it uses
    // context to log and to build errors.
    this.context = context;
    this.oidcAuthDef = oidcAuthDef;

    introspectionValidation();
  }

  /**
   * Introspection Validation
   */
  public boolean introspectionValidation() throws ServiceException {
    try {

      // A JsonException while reading active ends in the catch below, under the same error code as
      // active false.
      boolean activeToken = JsonUtil.getBoolean(introspectNode, "active");

      if (!activeToken) {
        if (context.isConfig()) {
          context.beginMessage("Introspection endpoint validation failed");
          context.appendField("Error", "Found active : false");
          context.logSevere();
        }
        throw context.createError(222206080);
      }
      // Only ever returns true; every other outcome throws.
      return activeToken;
    } catch (JsonException ex) {
      if (context.isConfig()) {
        context.beginMessage("Introspection endpoint validation failed");
        context.appendField("Error", ex.getMessage());
        context.logSevere();
      }
      throw context.createError(222206080);
    }
  }

  /**
   * Validate scope value in introspect response
   */
  public void validateScope() throws ServiceException {
    // scope stays null if reading it fails, so the resulting error then carries null.
    String scope = null;
    try {
      scope = JsonUtil.getString(introspectNode, "scope");
      // The scope string is split on whitespace and one entry must match exactly; "openid api.access.odata" passes.
      if (!OIDCTokenAuth.hasODataScope(scope)) {
        if (context.isConfig()) {
          context.beginMessage("Scope validation failed");
          context.appendField("Error", "Found scope: " + scope);
          context.logSevere();
        }
        throw context.createError(222209007, new Object[] {
            scope
        });
      }
    } catch (Exception e) {
      // The ServiceException thrown above is also caught here, logged again, and replaced by a new
      // error with the same code and scope.
      if (context.isConfig()) {
        context.beginMessage("Scope validation failed");
        context.appendField("Error", e.getMessage());
        context.logSevere();
      }

      throw context.createError(222209007, new Object[] {
          scope
      });
    }
  }

  /**
   * Claims validation
   */
  /*
   * Handles claims given as a string or as an array of strings.
   */
  public void validateClaim(String claim, ThreadLocalContext context) throws ServiceException {
    JsonNode claimValue = null;
    boolean validate = false;
    try {
      // The expected value comes from the definition's claims object; asText turns an expected
      // value that is not text into text, for example 5 into "5".
      String expectedClaimValue = oidcAuthDef.getClaims().get(claim).asText();
      claimValue = JsonUtil.getField(introspectNode, claim);
      // An array claim passes when any element equals the expected value exactly, case included:
      // aud ["a","b"] passes for "b" but not for "B".
      if (claimValue.isArray()) {
        for (int i = 0; i < claimValue.size(); i++) {
          String value = JsonUtil.getStringAt(claimValue, i);
          if (value.equals(expectedClaimValue)) {
            validate = true;
          }
        }
      } else {
        // textValue is null for a claim that is not a string; the exception that follows is
        // handled by the catch below, just as a mismatch is.
        if (claimValue.textValue().equals(oidcAuthDef.getClaims().get(claim).asText())) {
          validate = true;
        }
      }

      if (validate == false) {
        if (context.isConfig()) {
          context.beginMessage("Validation failed for claim : " + claim);
          context.logSevere();
        }
        throw context.createError(222209008, new Object[] {
            claim
        });
      }
    } catch (Exception e) {
      // A mismatch and a read error both end here, and are rethrown with the claim name and the
      // value found, which is null if the claim could not be read.
      if (context.isConfig()) {
        context.beginMessage(claim + " validation failed");
        context.appendField("Error", "Found " + claim + " value: " + claimValue);
        context.logSevere();
      }
      throw context.createError(222209008, claim, claimValue);
    }
  }

  /**
   * HDP user mapping
   */
  @Override
  public String getUser() throws ServiceException {
    String hdpUser = null;
    try {
      String userId = oidcAuthDef.getHdpUserIdentifier();
      // A blank or missing identifier falls back to sub; otherwise the named field is read from
      // the reply, matching its case exactly.
      if (userId == null || userId.trim().isEmpty()) {
        // default hdp username as sub
        hdpUser = JsonUtil.getString(introspectNode, "sub");
      } else {
        hdpUser = JsonUtil.getString(introspectNode, oidcAuthDef.getHdpUserIdentifier());
      }
    } catch (Exception e) {
      if (context.isConfig()) {
        context.beginMessage("Errors in getting user");
        context.appendField("Error", e.getMessage());
        context.logSevere();
      }
      throw context.createError(222209011, new Object[] {
          e.getMessage()
      });
    }
    return hdpUser;
  }
  /*
   * Iterate on all claims in the response and validate the present ones against what is configured in the definition
   */
  @Override
  public void validateClaims() throws ServiceException {
    JsonNode allclaimsToValidate = oidcAuthDef.getClaims();
    // Each configured claim name is checked in turn, and the first failure stops the loop by
    // throwing.
    Iterator<String> claimsIterator = allclaimsToValidate.fieldNames();
    // Iterate on claims in request
    while (claimsIterator.hasNext()) {
      String claim = claimsIterator.next();
      validateClaim(claim, context);
    }
  }

  /*
   * Get expiration time for the token
   */
  @Override
  public long getTokenExpirationTime() throws ServiceException {
    Long expiration = null;
    try {
      // The value is returned as read, with no unit conversion here.
      expiration = JsonUtil.getLong(introspectNode, EXPIRES_AT);
    } catch (JsonException ex) {
      if (context.isConfig()) {
        context.beginMessage("Errors in getting expiration time from introspect response");
        context.appendField("Error", ex.getMessage());
        context.logSevere();
      }
      // expiration is still null when this line runs, so the error carries no value.
      throw context.createError(222209008, EXPIRES_AT, expiration);
    }
    return expiration;
  }
}
