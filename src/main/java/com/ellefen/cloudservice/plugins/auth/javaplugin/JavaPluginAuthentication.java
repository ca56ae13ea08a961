/*
 * Delegates a password check to an external class named in the definition, making and initialising
 * it once per definition and turning any failure into an error.
 */
package com.ellefen.cloudservice.plugins.auth.javaplugin;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.AuthConfig;

/**
 * Checks a user through the Java class the definition names (a JavaAuthPluginInterface on the
 * server's class path): made and given its attributes at the first sign-in, destroyed with the
 * definition.
 */
public class JavaPluginAuthentication extends AuthPlugin {

  public JavaPluginAuthentication(Environment environment, AuthConfig authConfig) throws ServiceException {
    super(environment, authConfig);
  }

  @Override
  public Class<? extends AuthDefinition> getAuthDefinitionClass() {
    return AuthDefinitionJavaPlugin.class;
  }

  @Override
  public boolean pluginAuthenticate(AuthDefinition authDefinition, String userName, String password, String dataSource,
      ThreadLocalContext context) throws ServiceException {
    AuthDefinitionJavaPlugin definition = (AuthDefinitionJavaPlugin) authDefinition;
    try {
      JavaAuthPluginInterface plugin;
      // Locking the definition makes concurrent first sign-ins create a single instance; the field
      // is set only after init succeeds, so a failed init is tried again at the next sign-in.
      synchronized (definition) {
        if (definition.javaPlugin == null) {
          JavaAuthPluginInterface made = Class.forName(definition.className).asSubclass(JavaAuthPluginInterface.class)
              .getDeclaredConstructor().newInstance();
          made.init(definition.attributes, environment.logger);
          definition.javaPlugin = made;
        }
        plugin = definition.javaPlugin;
      }
      // The check itself runs outside the lock, so sign-ins through one service run concurrently.
      return plugin.authenticate(userName, password, dataSource);
    } catch (Exception e) {
      // Any exception is logged and thrown as 222206058 and is never reported as a refused
      // password: a missing class, a class that is not a JavaAuthPluginInterface, or a failure
      // inside the plugin.
      context.beginMessage("JavaPluginAuthentication.pluginAuthenticate()");
      context.appendException("exception", e);
      context.logInfo();
      throw context.createError(222206058, e);
    }
  }
}
