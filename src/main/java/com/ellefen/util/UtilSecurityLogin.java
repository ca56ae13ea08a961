/*
 * Performs a JAAS login when constructed and keeps the resulting LoginContext and Subject for the
 * caller. The constructor wraps the current JAAS Configuration, builds the LoginContext under
 * AccessController.doPrivileged, and then logs in. Any failure becomes a UtilException, so any
 * instance that exists holds a logged-in context until logout is called.
 */
package com.ellefen.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class UtilSecurityLogin {
	
	private  static String footprint = "$Revision$"; 
	public String configName = "JDBC_DRIVER_01";

	private LoginContext loginContext;
	private Subject subject;



	public UtilSecurityLogin(String configFileName) throws UtilException {

		// Get the existing Configuration
		final UtilJaasConfiguration defaultConfiguration =
			new UtilJaasConfiguration(Configuration.getConfiguration());


		// This must run before the privileged block, because run() reads configName when it builds
		// the LoginContext; a null or empty name keeps the default entry.
		if (configFileName != null && configFileName.length() != 0) {
			this.configName = configFileName;
		}

		
		try {
			loginContext =
				AccessController.doPrivileged(new PrivilegedExceptionAction<LoginContext>() {

					@Override
					public LoginContext run() throws LoginException {
						LoginContext lc = new LoginContext(
								configName, null, null,
								defaultConfiguration);

						return lc;
					}
				});
		} catch (PrivilegedActionException e) {
			// PrivilegedActionException wraps the LoginException thrown by run(), so the inner
			// exception's message is reported.
			throw new UtilException(1074, e.getException().getMessage());
		} catch (SecurityException e) {
			throw new UtilException(1026, e.getMessage());
		}


		try {
			loginContext.login();
			subject = loginContext.getSubject();
		} catch (LoginException e) {
			throw new UtilException(1026, e.getMessage());
		} catch (SecurityException e) {
			throw new UtilException(1026, e.getMessage());
		}
	}


	public Subject getSubject()
	{
		return subject;  
	}


	public void logout() throws UtilException {
		try {
			loginContext.logout();
		} catch (LoginException e) {
			throw new UtilException(1000, e.getMessage());
		}
	}
}
