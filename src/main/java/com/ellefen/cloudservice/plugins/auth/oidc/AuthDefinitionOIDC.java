/*
 * Parses an OIDC authentication definition: the issuer URL, the attrValidation object, and an
 * optional name of the claim that gives the user name. attrValidation holds the validation type,
 * the client credentials and the claims to check. init reads the fields in a fixed order, because
 * the type that setOIDCAuthType chooses decides whether client credentials are read at all. The
 * getters then serve the JWT and introspection validators, which read the issuer, credentials,
 * claims and user identifier. Any JsonException is logged and rethrown as a context error.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

public class AuthDefinitionOIDC extends AuthDefinition {

  public static final String ISSUER_URL = "issuerUrl";
  public static final String HDP_USERNAME_IDENTIFIER = "hdpUsernameIdentifier";
  public static final String ATTRIBUTE_VALIDATION = "attrValidation";
  public static final String TYPE = "type";
  public static final String CLIENT_ID = "clientid";
  public static final String CLIENT_SECRET = "clientSecret";
  public static final String CLAIMS_TO_VALIDATE = "claimsToValidate";
  public static final String INTROSPECT_AUTH_METHOD = "introspectAuthMethod";
  public static final String JWT = "JWT";
  public static final String INTROSPECT = "Introspect";

  private String issuerURL;
  private String hdpUsernameIdentifier;
  /**
   * The raw attrValidation object; type, clientid, clientSecret, introspectAuthMethod and
   * claimsToValidate are all read from it.
   */
  private JsonNode atValidation;

  // JWT or introspection
  private OidcAuthType oidcAuthtype;

  // For introspection endpoint
  private String clientId;
  private String clientSecret;
  private String introspectAuthMethod;

  public enum OidcAuthType {
    JWT, INTROSPECTION_ENDPOINT
  };

  public AuthDefinitionOIDC() {
  }

  @Override
  public void init(ObjectMapper mapper, String content, ThreadLocalContext threadLocalContext) throws ServiceException {
    try {
      JsonNode json = JsonUtil.parse(content);
      issuerURL = JsonUtil.getString(json, ISSUER_URL);
      atValidation = JsonUtil.getField(json, ATTRIBUTE_VALIDATION);

      // The type has to be set before the branch below, which reads client credentials only for
      // introspection.
      setOIDCAuthType(JsonUtil.getString(atValidation, TYPE));

      // If auth type is Introspection, do the needful for the same
      if (oidcAuthtype == OidcAuthType.INTROSPECTION_ENDPOINT) {                  
        // For JWT these three fields are not touched, so they keep whatever value they held
        // before.
        clientId = JsonUtil.getString(atValidation, CLIENT_ID);
        clientSecret = JsonUtil.getString(atValidation, CLIENT_SECRET);
        introspectAuthMethod = JsonUtil.getString(atValidation, INTROSPECT_AUTH_METHOD);
      }   

      // Field names in this object are claim names and its values are the expected values; both
      // validators iterate over these field names.
      claims = JsonUtil.getField(atValidation, CLAIMS_TO_VALIDATE);

      Iterator<Map.Entry<String, JsonNode>> it = json.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> entry = it.next();

        // to get hdp identifier
        if (entry.getKey().equalsIgnoreCase(HDP_USERNAME_IDENTIFIER)) {
          // textValue is null for a value that is not text, such as a number, and the validators
          // then fall back to the sub claim.
          hdpUsernameIdentifier = entry.getValue().textValue();
        }
      }
    } catch (JsonException e) {
      threadLocalContext.beginMessage("AuthDefinitionOIDC.init()");
      threadLocalContext.appendException("exception", e);
      threadLocalContext.logInfo();
      throw threadLocalContext.createError(222206058, e);
    }
  }
  
  public String getIntrospectAuthMethod() {
    return introspectAuthMethod;
  }
  
  @Override
  public void destroy(ThreadLocalContext threadLocalContext) {
  }

  public String getIssuerURL() { 
    return issuerURL; 
  }

  public String getHdpUserIdentifier() { 
    return hdpUsernameIdentifier; 
  }

  public JsonNode getAtValidation() { 
    return atValidation; 
  }

  public OidcAuthType getOIDCAuthType() {
    return oidcAuthtype;
  }

  public void setOIDCAuthType(String authtype) {
    // A null type changes nothing. Any other value except Introspect, compared ignoring case,
    // selects JWT: "introspect" gives INTROSPECTION_ENDPOINT, while "jwt" or "other" both give
    // JWT.
    if (authtype != null) {
      if (authtype.equalsIgnoreCase(INTROSPECT)) {
        oidcAuthtype = OidcAuthType.INTROSPECTION_ENDPOINT;
      } else {
        oidcAuthtype = OidcAuthType.JWT;
      }
    }
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  /**
   * Filled by init from claimsToValidate inside attrValidation.
   */
  private JsonNode claims;

  public JsonNode getClaims() {
    return claims;
  }
}
