/*
 * Maps a path below the internal servlet to a small route number by exact, case-sensitive
 * comparison, so that a caller can dispatch on an int.
 */
package com.ellefen.cloudservice.api.internal;

/**
 * The routes of the internal API (InternalAPIServlet) by the path below the servlet, named after
 * their handlers: 1 /track/rserver and 2 /track/install (GoogleAnalyticsHandler.trackRserver,
 * trackInstall), 3 /login (LoginHandler's login records), 4 /policies, 5 /authconnection; -1 for
 * any other path.
 */
public class InternalPathRouter {
	/**
	 * A trailing slash, different case or any other spelling gives -1, and a null path throws
	 * NullPointerException, as any switch on a String does.
	 */
	public static int route(String path) {
		switch (path) {
		case "/track/rserver":
			return 1;
		case "/track/install":
			return 2;
		case "/login":
			return 3;
		case "/policies":
			return 4;
		case "/authconnection":
			return 5;
		default:
			return -1;
		}
	}
}
