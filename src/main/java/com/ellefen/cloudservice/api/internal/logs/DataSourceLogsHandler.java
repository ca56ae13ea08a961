/*
 * Answers another node with only the log lines of one data source, by passing writeLines a
 * substring filter built from the parsed id.
 */
package com.ellefen.cloudservice.api.internal.logs;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Topic fetch_datasource_logs of the node-to-node API: the lines of this server's logs about the
 * data source of the parameter dataSourceId (those with [dataSourceId=N], as the management API's
 * data source logs route reads them).
 */
public class DataSourceLogsHandler extends LogsHandler {
	public DataSourceLogsHandler(Environment environment, ErrorManager errorManager) {
		super(environment, errorManager);
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, ThreadLocalContext context) throws Exception {
		long dataSourceId;
		try {
			// A missing parameter reaches Long.parseLong as null, which also throws
			// NumberFormatException, so it gets the same warning as a malformed value.
			dataSourceId = Long.parseLong(request.getParameter("dataSourceId"));
		} catch (NumberFormatException e) {
			throw errorManager.createWarning(222206017, "dataSourceId");
		}
		// The marker is built from the parsed number, so "007" searches for [dataSourceId=7]. The
		// match is a plain substring test at any position in the line.
		String mark = "[dataSourceId=" + dataSourceId + "]";
		writeLines(environment, response, line -> line.contains(mark));
	}
}
