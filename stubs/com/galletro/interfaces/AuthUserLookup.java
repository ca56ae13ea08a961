/*
 * Stand-in for the vendor interface com.galletro.interfaces.AuthUserLookup, which no served
 * package holds. It has the members the cloud service calls: a lookup the on-premises socket
 * factory is handed to map external user names to internal ones.
 */
package com.galletro.interfaces;

public interface AuthUserLookup
{
	String getExternalAuthDelimiter();

	String externalToInternalAuthUser(String authUser);
}
