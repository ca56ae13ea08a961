/*
 * Decides on each call whether IP filtering is on, by reading the ipFilteringEnabled option from
 * the environment's current system options, so a change to the options takes effect on the next
 * check.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Whether the IP white lists apply: the system configuration option ipFilteringEnabled (a row of
 * SystemConfigOption, loaded by SystemConfigOptionsManager) set to true. Without it every address
 * passes the checks.
 */
public class IpFilterSettings
{
	static final String ENABLED_OPTION = "ipFilteringEnabled";

	private final Environment environment;

	IpFilterSettings(Environment environment)
	{
		this.environment = environment;
	}

	public boolean isEnabled()
	{
		SystemConfigOptionsManager options = environment.systemConfigOptions;
		// Missing options count as off, and Boolean.parseBoolean gives true only for "true" in any
		// letter case, so an absent option (null) or a value such as "yes" leaves filtering off.
		return (options != null) && Boolean.parseBoolean(options.options.get(ENABLED_OPTION));
	}
}
