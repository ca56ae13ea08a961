/*
 * Answers another node with every line of this server's log files, by passing writeLines a filter
 * that accepts everything.
 */
package com.ellefen.cloudservice.api.internal.logs;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Topic fetch_system_logs of the node-to-node API: every line of this server's logs.
 */
public class SystemLogsHandler extends LogsHandler {
	public SystemLogsHandler(Environment environment, ErrorManager errorManager) {
		super(environment, errorManager);
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, ThreadLocalContext context) throws Exception {
		// No request parameter is read, so the whole log set is streamed whatever the query.
		writeLines(environment, response, line -> true);
	}
}
