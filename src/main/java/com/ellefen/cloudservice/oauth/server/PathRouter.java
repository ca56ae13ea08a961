/*
 * Matches the path exactly and case-sensitively, starting at index 1, so the null at index 0 is
 * never compared; "/token/" or a null path gives 0.
 */
package com.ellefen.cloudservice.oauth.server;

/*
 * The routes of OAuthFlowServlet by the path below the servlet: 1 login, 2 authorize, 3 consent,
 * 4 token; 0 for any other path.
 */
public class PathRouter {
	private static final String[] ROUTES = { null, "/login", "/authorize", "/consent", "/token" };

	public static int route(String path) {
		for (int i = 1; i < ROUTES.length; i++) {
			if (ROUTES[i].equals(path)) {
				return i;
			}
		}
		return 0;
	}
}
