/*
 * Answers a password sign-in for an LDAP service by handing it to the service's
 * AuthDefinitionLDAP.
 */
package com.ellefen.cloudservice.plugins.auth.ldap;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.AuthConfig;

/**
 * Checks a user with a bind to the LDAP server of the definition (its LdapClient).
 */
public class LDAPAuthentication extends AuthPlugin {

  public LDAPAuthentication(Environment environment, AuthConfig authConfig) throws ServiceException {
    super(environment, authConfig);
  }

  @Override
  public Class<? extends AuthDefinition> getAuthDefinitionClass() {
    return AuthDefinitionLDAP.class;
  }

  @Override
  public boolean pluginAuthenticate(AuthDefinition authDefinition, String userName, String password, String dataSource,
      ThreadLocalContext context) {
    AuthDefinitionLDAP ldap = (AuthDefinitionLDAP) authDefinition;
    // Runs before every bind, passing this plugin's AuthConfig to the definition ahead of
    // authenticate.
    ldap.checkAndInitLdapClient(authConfig);
    return ldap.authenticate(userName, password, dataSource, context);
  }
}
