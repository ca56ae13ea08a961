/*
 * getDelimiter returns the stored delimiter, which is null by default.
 */
package com.ellefen.cloudservice.servlets;

/**
 * How an external user name names its authentication source: "user<delimiter>source". With no
 * delimiter (the default) names are used as given.
 */
public class ExternalAuthSettings
{
	private String delimiter;

	public String getDelimiter()
	{
		return delimiter;
	}
}
