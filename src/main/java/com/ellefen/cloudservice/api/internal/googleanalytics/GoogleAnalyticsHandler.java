package com.ellefen.cloudservice.api.internal.googleanalytics;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Handler of the internal Google Analytics requests. Environment builds it lazily; its routes come with a later issue.
 */
public class GoogleAnalyticsHandler
{
	public GoogleAnalyticsHandler (Environment pEnvironment)
	{
	}
}
