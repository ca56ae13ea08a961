/*
 * Names shared by the OAuth servlet and its JSP pages for request attributes, form parameters and
 * session attributes, plus helpers that rebuild the request URL and read the signed-in user's name
 * from the session.
 */
package com.ellefen.cloudservice.oauth.server;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class OAuthFlowUtil {

	/**
	 * Several names serve as both a request attribute set for a page and the form parameter read
	 * back on its post, so both sides must use the same constant.
	 */
	public static final String REQUEST_ATTR_NEXT_URL = "nextUrl";
	public static final String REQUEST_ATTR_ERROR_MSG = "errorMessage";
	public static final String REQUEST_ATTR_APPLICATION_NAME = "appName";
	public static final String REQUEST_ATTR_CLIENT_ID = "clientId";
	public static final String REQUEST_ATTR_REDIRECT_URL = "redirectUrl";
	public static final String REQUEST_ATTR_OAUTH_SCOPES = "oauthScopes";
	public static final String REQUEST_ATTR_STATE = "state";
	public static final String REQUEST_ATTR_CONSENT_TOKEN = "consentToken";
	public static final String REQUEST_PARAM_ACCESS = "access";
	public static final String REQUEST_PARAM_USERNAME = "username";
	public static final String REQUEST_PARAM_PASSWORD = "password";
	public static final String SESSION_ATTR_USER_PRINCIPAL = "principal";
	public static final String SESSION_ATTR_CONSENT = "consent";

	public static String getFullURL(HttpServletRequest request) {
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();

        if (queryString == null) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    /**
     * Returns "" when there is no session or no principal in it; getSession(false) leaves a
     * missing session uncreated.
     */
    public static String getLoggedInUserName(HttpServletRequest request){
        String loggedInUser="";
        HttpSession session=request.getSession(false);
        if(session != null && session.getAttribute(OAuthFlowUtil.SESSION_ATTR_USER_PRINCIPAL) != null){
            loggedInUser = ((AuthPrincipal) session.getAttribute(OAuthFlowUtil.SESSION_ATTR_USER_PRINCIPAL)).getUserName();
        }
        return loggedInUser;
    }

}
