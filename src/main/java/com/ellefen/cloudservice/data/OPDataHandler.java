/*
 * Reads the JSON body into an OPDataStoreProfileRequest and walks every profile the environment
 * holds. It keeps the names whose driver class matches and writes the list back as JSON. The list
 * follows the iteration order of the environment's map.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;
import com.ellefen.cloudservice.data.json.OPDataStoreProfileListResponse;
import com.ellefen.cloudservice.data.json.OPDataStoreProfileRequest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the names of the data store profiles that the environment loaded, by id: those of the
 * request's driver class, or all when it names none.
 */
public class OPDataHandler extends DataHandler
{
	public OPDataHandler(Environment environment, ErrorManager errorManager)
	{
		super(environment, errorManager);
	}

	public void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServiceException, IOException
	{
		OPDataStoreProfileRequest profileRequest = readBody(request, OPDataStoreProfileRequest.class);
		List<String> profiles = new ArrayList<String>();
		for (DataSourceProfile profile : environment.getDataStoreConfigs().values())
		{
			// A null driver class matches every profile. Otherwise equals is called on the
			// request's value, so a profile whose driver class is null never matches a named one.
			// Example: driverClass X, with one profile of X and one of Y, gives only the X
			// profile's name.
			if ((profileRequest.driverClass == null) || profileRequest.driverClass.equals(profile.getDriverClass()))
			{
				profiles.add(profile.getName());
			}
		}
		writeJson(response, new OPDataStoreProfileListResponse(profiles));
	}
}
