package com.ellefen.cloudservice.api.admin.ipFiltering;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the IP white lists. Environment builds it lazily; its routes come with a later issue.
 */
public class IpWhiteListApi
{
	public IpWhiteListApi (Environment pEnvironment)
	{
	}
}
