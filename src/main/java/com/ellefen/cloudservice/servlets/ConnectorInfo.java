/*
 * Mutable record of a connector's version, label and driver text, plus a package-visible failure
 * timestamp that starts at -1.
 */
package com.ellefen.cloudservice.servlets;

/**
 * A registered on-premises connector as the system timer caches it: version, label, driver
 * information and the time of its last failure (-1 for none).
 */
public class ConnectorInfo
{
	private String version;
	private String label;
	private String driverInfo;
	/**
	 * Package-visible so that code in the same package can set it directly; -1 means no failure
	 * has been recorded.
	 */
	long failureTime = -1L;

	public ConnectorInfo(String version, String label, String driverInfo)
	{
		this.version = version;
		this.label = label;
		this.driverInfo = driverInfo;
	}

	public String getVersion() { return version; }

	public void setVersion(int majorVersion, String version)
	{
		this.version = version;
	}

	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public void setDriverInfo(String driverInfo) { this.driverInfo = driverInfo; }
}
