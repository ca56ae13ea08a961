package com.ellefen.cloudservice.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves CloudSql's data source manager requests; Environment picks the delegate for its data
 * source manager type.
 */
public interface DataSourceManagerDelegate
{
	void handle(HttpServletRequest req, HttpServletResponse res) throws IOException;
}
