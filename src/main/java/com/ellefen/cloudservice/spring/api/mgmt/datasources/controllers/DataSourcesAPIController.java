/*
 * Serves GET /_api/mgmt/_datasources by passing the query parameters as a map to
 * DataSourcesService and returning its DataSourcesList. The class sits in a controllers package
 * under spring.api, so each call first goes through DASAPILoggingAspect's principal check and
 * logging.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.controllers;

import com.ellefen.cloudservice.spring.api.common.APIException;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSourcesList;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.services.DataSourcesService;

import jakarta.servlet.ServletException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
public class DataSourcesAPIController {
	
	@Autowired
	DataSourcesService datasourceAPIService;

	@GetMapping(value = "/_api/mgmt/_datasources")
	public DataSourcesList getDatasources(@RequestParam
			Map<String, Object> params) throws APIException, ServletException {
		return datasourceAPIService.getDatasources(params);
	}

}
