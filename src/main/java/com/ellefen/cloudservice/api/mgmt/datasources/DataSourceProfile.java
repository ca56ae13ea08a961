package com.ellefen.cloudservice.api.mgmt.datasources;

/**
 * The profile of a data store, as DataSourceConfigAPI.preloadDataStores reads it; Environment
 * keeps them by data store id (getDataStoreConfigs).
 */
public class DataSourceProfile
{
}
