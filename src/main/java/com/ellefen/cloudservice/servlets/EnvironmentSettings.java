/*
 * Plain holder of three public strings that nothing here checks; each stays null until something
 * assigns it.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Settings of the internal API, the attributes of environment.xml's GoogleAnalytics
 * element: the measurement id and API secret of the analytics property, without which the
 * internal API's handlers stay unset, and the URL of the analytics service's collect endpoint that
 * GoogleAnalyticsHandler posts its hits to.
 */
public class EnvironmentSettings
{
	public String googleAnalyticsId;
	public String googleAnalyticsSecret;
	public String googleAnalyticsUrl;
}
