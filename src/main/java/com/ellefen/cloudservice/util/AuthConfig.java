/*
 * A value that never changes: the constructor sets all four fields once, and they are only read
 * back through the getters.
 */
package com.ellefen.cloudservice.util;

/**
 * An authentication service as the AuthService table holds it: its id, name, authentication type
 * (AuthType) and its definition (the JSON, decrypted).
 */
public class AuthConfig
{
	private final long id;
	private final String name;
	private final int authTypeId;
	private final String definition;

	public AuthConfig (long pId, String pName, int pAuthTypeId, String pDefinition)
	{
		id = pId;
		name = pName;
		authTypeId = pAuthTypeId;
		definition = pDefinition;
	}

	public long getId () { return id; }
	public String getName () { return name; }
	public int getAuthTypeId () { return authTypeId; }
	public String getDefinition () { return definition; }
}
