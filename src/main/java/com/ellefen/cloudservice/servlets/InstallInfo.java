/*
 * Holds the installation's id and key as two public fields that other code fills in and reads.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The installation of the server: its id and key, from the installer's update.properties
 * (INSTALL_ID, INSTALL_KEY). The management API serves its routes only when both are set.
 */
public class InstallInfo
{
	public String installId;
	public String installKey;
}
