package com.ellefen.cloudservice.servlets;

/**
 * Tells listeners that a data source changed.
 */
public class DataSourceManagerNotifier
{
}
