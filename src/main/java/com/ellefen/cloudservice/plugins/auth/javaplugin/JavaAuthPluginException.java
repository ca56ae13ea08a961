/*
 * Checked exception for the authenticate method of a Java authentication plugin; all four
 * constructors pass message and cause straight to Exception.
 */
package com.ellefen.cloudservice.plugins.auth.javaplugin;

public class JavaAuthPluginException extends Exception {

  public JavaAuthPluginException() {
  }

  public JavaAuthPluginException(String message) {
    super(message);
  }

  public JavaAuthPluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public JavaAuthPluginException(Throwable cause) {
    super(cause);
  }
}
