/*
 * Authenticates users against a fixed table of user names and passwords taken from the plugin
 * attributes. init copies each String-valued entry into a Properties object and logs a warning for
 * any other value. authenticate compares the given password with the stored one and ignores the
 * data source name.
 */
package com.ellefen.cloudservice.plugins.auth.javaplugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class JavaAuthPluginSample implements JavaAuthPluginInterface {

  /**
   * Set only by init, so init must run before authenticate.
   */
  Properties authorizedUsers;
  
  public JavaAuthPluginSample() {
  }

  public void init(HashMap<String, Object> attributes, Logger logger) {
    // With no attributes, there are no users.
    if (attributes == null) {
      authorizedUsers = new Properties();
    } else {
      authorizedUsers = new Properties();
      // Each key is a user name and its value is the password; for {alice=pw1, n=5}, only alice is
      // stored and n is logged as not a String.
      for (final Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();) {
        final String key = iterator.next();
        final Object value = attributes.get(key);
        if (value instanceof String) {
          authorizedUsers.setProperty(key, (String) value);
        } else {
          logger.warning(value.toString() + " [" + value.getClass().getName() + "] is not a String");
        }
      }
    }
  }

  public void destroy() {
  }

  public boolean authenticate(String userName, String password, String datasourceName) {
    // An unknown user gives a null origin, and the user is rejected; so is a null password.
    String origin = authorizedUsers.getProperty(userName);
    return (origin != null && origin.equals(password));
  }

}
