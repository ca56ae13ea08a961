/*
 * Contract for a pluggable authenticator: init sets it up with attributes and a logger,
 * authenticate checks a login, and destroy ends it.
 */
package com.ellefen.cloudservice.plugins.auth.javaplugin;

import java.util.HashMap;
import java.util.logging.Logger;

public interface JavaAuthPluginInterface {
  
  public void init(HashMap<String, Object> attributes, Logger logger);

  public void destroy();
  
  public boolean authenticate(String userName, String password, String datasourceName) throws JavaAuthPluginException;
}
