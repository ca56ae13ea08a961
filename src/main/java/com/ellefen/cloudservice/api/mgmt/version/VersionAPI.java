/*
 * Answers the version route with the installer and web versions held on Environment, written as a
 * small JSON object through AdminApi's writeBody.
 */
package com.ellefen.cloudservice.api.mgmt.version;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Management API for the version (route 50, GET /version): the versions of the installation that
 * update.properties gives (INSTALLER_VERSION, WEB_VERSION; null without them), which the server
 * logs at its start.
 */
public class VersionAPI extends AdminApi
{
	public VersionAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * {"installerVersion":..., "webVersion":...}.
	 */
	public void getVersion (HttpServletRequest pRequest, ApiCall pCall) throws IOException
	{
		// A LinkedHashMap keeps installerVersion before webVersion in the output; null versions go
		// into the map as they are.
		Map<String, Object> version = new LinkedHashMap<String, Object> ();
		version.put ("installerVersion", environment.installerVersion);
		version.put ("webVersion", environment.webVersion);
		writeBody (pCall, version);
	}
}
