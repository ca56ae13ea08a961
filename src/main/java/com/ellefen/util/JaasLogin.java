package com.ellefen.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** 
 * Logs a subject in and out through a JAAS login configuration.
 * 
 * <p> The name of the login configuration entry defaults to
 * JDBC_DRIVER_01 and can be replaced through the constructor.
 * No callback handler is passed to the login context.
 */
public class JaasLogin
{
  private static String revision = "$Revision$";

  /**
  * The name of the JAAS login configuration entry.
  */  

  public String loginConfigName = "JDBC_DRIVER_01";

  private LoginContext loginContext;

  private Subject subject;
 
  /**
   * This method creates a LoginContext object using the name field 
   * and calls the <code>login</code> method on that LoginContext.
   * 
   * @param location  the name of the login configuration entry; the
   * default is kept when null or empty
   *
   * @throws CodecException if Jaas Login fails.
   */
  public JaasLogin( String location) throws CodecException
  {
    // This call comes before any try block, so a SecurityException it throws is not converted to a
    // CodecException.
    ConfigurationWrapper configuration = new ConfigurationWrapper(Configuration.getConfiguration());

    if (location != null && location.length() != 0)
      loginConfigName = location;

    try
    {
      // The context is created with this class's own permissions rather than the caller's. A
      // checked exception thrown inside comes back wrapped and is reported as error 1074.
      loginContext = (LoginContext) 
          AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object run() throws Exception
            {
            return new LoginContext(loginConfigName, null, null, configuration);
            }   
          });
    }
    catch (PrivilegedActionException e)
    {
      throw new CodecException(1074,
                               e.getException().getMessage());
    }
    catch (SecurityException se)
    {
      throw new CodecException(1026, se.getMessage());
    }

    try
    {
      // Login itself runs outside the privileged block, with the caller's permissions, and its
      // failures are reported as error 1026.
      loginContext.login();
      subject = loginContext.getSubject();
    }
    catch (LoginException le)
    {
      throw new CodecException(1026, le.getMessage());
    }
    catch (SecurityException se)
    {
      throw new CodecException(1026, se.getMessage());
    }
  }
  
  /**
  * This method gets the subject after the <code>login</code> method
  * of JaasLogin returns succesfully.
  *
  * @return the subject after a successful login.
  */
  public Subject getSubject()
  {
    return subject;
  }
  
  /**
  * This method logs out the subject of the login context.
  *
  * @throws CodecException if Jaas Logout fails.
  */
  public void logout() throws CodecException 
  {
    try 
    {
      // Logout failures use error 1000, not the 1026 used for login.
      loginContext.logout();
    }
    catch (LoginException logoutExc)
    {
      throw new CodecException(1000, 
                               logoutExc.getMessage());
    }
  }
}
