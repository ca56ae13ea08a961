/*
 * Holds a JNDI environment built once per LDAP service and checks each password with a fresh bind
 * on a copy of it. A bind error of any kind yields false, and only errors other than bad
 * credentials are logged.
 */
package com.ellefen.cloudservice.plugins.auth.ldap;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.AuthConfig;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Checks a password with a JNDI bind to the LDAP server at targetUrl: the principal is
 * securityPrincipal with ${user} replaced by the user name (uid=${user},ou=people,dc=example,dc=com),
 * the credentials the password, the authentication securityAuthentication (simple); the other
 * attributes go into the JNDI environment as they are.
 */
public class LdapClient {

  public static final String USER = "${user}";

  private final Hashtable<String, Object> environment = new Hashtable<String, Object>();

  private final String securityPrincipal;

  private final AuthConfig authConfig;

  public LdapClient(String targetUrl, String securityAuthentication, String securityPrincipal, HashMap<String, Object> otherFields,
      AuthConfig authConfig) {
    this.securityPrincipal = securityPrincipal;
    this.authConfig = authConfig;
    // The factory goes in first, so otherFields may replace it; the URL and mechanism go in last
    // and always win over otherFields. Hashtable rejects null values, so targetUrl,
    // securityAuthentication and every other field must be non-null.
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    if (otherFields != null) {
      environment.putAll(otherFields);
    }
    environment.put(Context.PROVIDER_URL, targetUrl);
    environment.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
  }

  /**
   * True when the bind succeeds. An empty password is refused without a bind, since LDAP takes a
   * simple bind without one as an anonymous bind.
   */
  public boolean authenticate(String userName, String password, String db) {
    if (password == null || password.isEmpty()) {
      return false;
    }
    // A copy per bind keeps one user's principal and password out of the shared environment, so
    // concurrent calls do not interfere.
    Hashtable<String, Object> bind = new Hashtable<String, Object>(environment);
    bind.put(Context.SECURITY_PRINCIPAL, AuthDefinition.substituteEscapes(securityPrincipal, USER, userName));
    bind.put(Context.SECURITY_CREDENTIALS, password);
    try {
      // Creating the context performs the bind; it is closed at once, since only success matters.
      new InitialDirContext(bind).close();
      return true;
    } catch (AuthenticationException e) {
      return false;
    } catch (NamingException e) {
      // Other naming errors, such as an unreachable server, are logged only when config logging is
      // on, and they still count as a refusal.
      ThreadLocalContext context = Environment.getThreadLocalContext();
      if (context.isConfig()) {
        context.beginMessage("LDAP bind failed");
        context.appendField("authService", authConfig.getName());
        context.appendException("exception", e);
        context.logConfig();
      }
      return false;
    }
  }
}
