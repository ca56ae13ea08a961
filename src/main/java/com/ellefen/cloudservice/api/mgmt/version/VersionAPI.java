package com.ellefen.cloudservice.api.mgmt.version;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the version. Environment builds it lazily; its routes come with a later issue.
 */
public class VersionAPI
{
	public VersionAPI (Environment pEnvironment)
	{
	}
}
