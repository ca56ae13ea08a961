/*
 * Three list levels; WhitelistManager gives each entry a level based on whether it has a user id
 * or a tenant id.
 */
package com.ellefen.cloudservice.whitelist;

/**
 * The levels of the IP white lists of a resource: the system's list, a tenant's and a user's.
 */
public enum WhitelistLevel
{
	SYSTEM_LEVEL,
	TENANT_LEVEL,
	USER_LEVEL
}
