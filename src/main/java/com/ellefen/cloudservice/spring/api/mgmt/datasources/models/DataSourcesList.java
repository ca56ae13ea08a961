/*
 * The list starts empty and is never replaced; callers fill it through the getter, which hands out
 * the list itself.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Response body of the data source listing: {"dataSources":[...]}.
 */
public class DataSourcesList {
	private final List<DataSource> dataSources = new ArrayList<DataSource>();

	public List<DataSource> getDataSources() {
		return dataSources;
	}
}
