/*
 * A Jackson-bound request holder with a single ipAddress property; unknown JSON fields are skipped
 * instead of failing deserialization.
 */
package com.ellefen.cloudservice.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON body of a public API web operation: checkWebUIAccess asks about ipAddress.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class JsonRequest
{
	private String ipAddress;

	public String getIpAddress ()
	{
		return ipAddress;
	}

	public void setIpAddress (String pIpAddress)
	{
		ipAddress = pIpAddress;
	}
}
