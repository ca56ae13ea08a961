package com.ellefen.cloudservice.servlets;

/**
 * The data source manager: where the data source definitions are kept, chosen by
 * environment.xml's DataSourceManager type.
 */
public interface ContentStore
{
}
