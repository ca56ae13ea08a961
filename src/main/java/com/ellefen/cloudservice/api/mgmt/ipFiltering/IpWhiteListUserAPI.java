package com.ellefen.cloudservice.api.mgmt.ipFiltering;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for a user's IP white list. Environment builds it lazily; its routes come with a later issue.
 */
public class IpWhiteListUserAPI
{
	public IpWhiteListUserAPI (Environment pEnvironment)
	{
	}
}
