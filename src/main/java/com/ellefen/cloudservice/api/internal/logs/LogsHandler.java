/*
 * Base for handlers that stream this server's log files to another node; a subclass supplies only
 * the line filter. writeLines lists the logging directory, keeps the files whose names start with
 * ddcloud., sorts them, and copies every passing line, in file order, to the response writer.
 */
package com.ellefen.cloudservice.api.internal.logs;

import com.ellefen.cloudservice.api.persist.internal.InternalHandler;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Base of the handlers that answer another server node with lines of this server's logs: the
 * ddcloud.* files of its logging folder, in the order of their names, as text.
 */
public abstract class LogsHandler implements InternalHandler {
	protected final Environment environment;
	protected final ErrorManager errorManager;

	protected LogsHandler(Environment environment, ErrorManager errorManager) {
		this.environment = environment;
		this.errorManager = errorManager;
	}

	/**
	 * Writes the lines of the environment's logs that pass the filter (also the management API's
	 * data source logs).
	 */
	public static void writeLines(Environment environment, HttpServletResponse response, Predicate<String> filter) throws IOException {
		File[] files = new File(environment.getLoggingDir()).listFiles((dir, name) -> name.startsWith("ddcloud."));
		// listFiles returns null when the directory is missing or cannot be read; treating that as
		// no files gives an empty answer.
		if (files == null) {
			files = new File[0];
		}
		// Files sort by path name character by character, so a name ending .10 comes before one
		// ending .2.
		Arrays.sort(files);
		// The content type and encoding are set before getWriter, because the writer's charset is
		// fixed when it is obtained.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		for (File file : files) {
			// Each file is decoded as UTF-8. A malformed byte sequence makes readLine throw, which
			// ends the answer part way through.
			try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				for (String line; (line = reader.readLine()) != null;) {
					if (filter.test(line)) {
						out.println(line);
					}
				}
			}
		}
		// Flushes the writer but leaves it open for the container to close.
		out.flush();
	}
}
