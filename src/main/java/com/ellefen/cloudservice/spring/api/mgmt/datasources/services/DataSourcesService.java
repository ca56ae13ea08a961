/*
 * Declares the single operation that turns request parameters into the caller's list of data
 * sources, reporting bad input and failures as APIException.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.services;

import com.ellefen.cloudservice.spring.api.common.APIException;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSourcesList;

import jakarta.servlet.ServletException;

import java.util.Map;

public interface DataSourcesService {
	public DataSourcesList getDatasources(Map<String, Object> paramMap) throws APIException, ServletException;
}
