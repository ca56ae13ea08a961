/*
 * A JSON response that wraps a list of profile names, as it is passed in.
 */
package com.ellefen.cloudservice.data.json;

import java.util.List;

public class OPDataStoreProfileListResponse
{
	public List<String> profiles;

	public OPDataStoreProfileListResponse(List<String> profiles)
	{
		this.profiles = profiles;
	}
}
