/*
 * Reads an LDAP authentication definition from the attributes object of the configuration JSON,
 * and from it lazily builds one shared LdapClient. init stores the target URL, authentication
 * type, principal and an optional otherAttributes map. checkAndInitLdapClient must run before
 * authenticate, because authenticate passes the call straight to the client.
 */
package com.ellefen.cloudservice.plugins.auth.ldap;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.AuthConfig;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class AuthDefinitionLDAP extends AuthDefinition {

  public static final String ATTRIBUTES = "attributes";

  public static final String OTHER_ATTRIBUTES = "otherAttributes";

  public static final String SECURITY_PRINCIPAL = "securityPrincipal";
  
  public static final String SECURITY_AUTHENTICATION = "securityAuthentication";
  
  public static final String TARGET_URL = "targetUrl";

  private LdapClient client = null;

  private HashMap<String, Object> otherFields;

  private String targetUrl; 

  private String securityAuthentication;
  
  private String securityPrincipal; 
  
  @Override
  public void init(ObjectMapper mapper, String content, ThreadLocalContext threadLocalContext) throws ServiceException {
    try {
      // Every setting is read from inside the nested attributes object, not from the JSON root.
      JsonNode attributes = JsonUtil.getObjectField(JsonUtil.parse(content), ATTRIBUTES);
      targetUrl = JsonUtil.getString(attributes, TARGET_URL);
      securityAuthentication = JsonUtil.getString(attributes, SECURITY_AUTHENTICATION);
      securityPrincipal = JsonUtil.getString(attributes, SECURITY_PRINCIPAL);
      // Reset first, so running init again without otherAttributes clears a map left from an
      // earlier run.
      otherFields = null;
      if (attributes.has(OTHER_ATTRIBUTES)) {
        otherFields = jsonNodeToHashMap(JsonUtil.getObjectField(attributes, OTHER_ATTRIBUTES));
      }
    } catch (Exception e) {
      threadLocalContext.beginMessage("AuthDefinition.init()");
      threadLocalContext.appendException("exception", e);
      threadLocalContext.logInfo();
      // Any failure while reading the settings is logged at info level and rethrown with the
      // exception as its cause.
      throw threadLocalContext.createError(222206058, e);
    }
  }
  
  public void checkAndInitLdapClient(AuthConfig authConfig) {
    // Locking on the definition means concurrent first calls create only one client; later calls
    // keep that first client even when they pass a different authConfig.
    synchronized (this) {
      if (client == null) {
        client = new LdapClient(targetUrl, securityAuthentication, securityPrincipal, otherFields, authConfig);
      }
    }
  }

  @Override
  public void destroy(ThreadLocalContext threadLocalContext) {
  }

  public boolean authenticate(String userName, String password, String db, ThreadLocalContext threadLocalContext) {
    // client is null until checkAndInitLdapClient has run, so calling this earlier throws
    // NullPointerException.
    return client.authenticate(userName, password, db);
  }
}
