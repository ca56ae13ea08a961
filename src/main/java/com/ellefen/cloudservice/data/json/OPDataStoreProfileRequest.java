/*
 * A JSON request that names a driver class to look up profiles for.
 */
package com.ellefen.cloudservice.data.json;

public class OPDataStoreProfileRequest
{
	public String driverClass;
}
