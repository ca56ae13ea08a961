/*
 * Two public fields holding the OAuth client id and secret, set and read by other code.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The OAuth server's settings, the attributes of environment.xml's OAuth element: the server
 * (oauth.server.OAuthFlowServlet) serves its applications only when clientId and clientSecret
 * are set.
 */
public class OAuthSettings
{
	public String clientId;
	public String clientSecret;
}
