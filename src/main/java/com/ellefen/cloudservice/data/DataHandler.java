/*
 * Base class for the data service handlers. It turns a request into a typed job description, from
 * either a JSON body or the query parameters. It writes typed results back as JSON and maps an
 * OPFileRequest to a path. Every ObjectMapper is borrowed from the environment's pool and returned
 * in a finally block, so a failed read or write never keeps one.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.data.json.OPFileRequest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * What the data service's handlers share: reading the request that describes the job (a JSON
 * body, or the query parameters named as its fields), writing a JSON answer, and the file that an
 * OPFileRequest names.
 */
abstract class DataHandler
{
	protected final Environment environment;
	protected final ErrorManager errorManager;

	DataHandler(Environment environment, ErrorManager errorManager)
	{
		this.environment = environment;
		this.errorManager = errorManager;
	}

	/**
	 * The JSON body read as type; a body that does not read fails with 222208804.
	 */
	protected <T> T readBody(HttpServletRequest request, Class<T> type) throws ServiceException
	{
		ObjectMapper mapper = environment.mapperPool.acquire(environment.systemContext);
		try
		{
			// Failures to parse or map the body arrive as IOException, including Jackson's
			// processing exceptions. They become 222208804, naming the target type.
			return mapper.readValue(request.getInputStream(), type);
		}
		catch (IOException e)
		{
			throw errorManager.createError(ErrorManager.ERROR_222208804, type.getSimpleName(), e);
		}
		finally
		{
			environment.mapperPool.release(mapper, environment.systemContext);
		}
	}

	/**
	 * The query parameters read as type, each parameter the field of its name.
	 */
	protected <T> T readParameters(HttpServletRequest request, Class<T> type) throws ServiceException
	{
		Map<String, String> fields = new HashMap<String, String>();
		// Only the first value of a repeated parameter is kept: ?path=a&path=b reads path as "a".
		request.getParameterMap().forEach((name, values) -> fields.put(name, values[0]));
		ObjectMapper mapper = environment.mapperPool.acquire(environment.systemContext);
		try
		{
			// Every field arrives as a string. Jackson with default settings coerces text such as
			// "true" or "3" into boolean and numeric fields, and wraps a conversion failure in
			// IllegalArgumentException.
			return mapper.convertValue(fields, type);
		}
		catch (IllegalArgumentException e)
		{
			throw errorManager.createError(ErrorManager.ERROR_222208804, type.getSimpleName(), e);
		}
		finally
		{
			environment.mapperPool.release(mapper, environment.systemContext);
		}
	}

	protected void writeJson(HttpServletResponse response, Object value) throws IOException
	{
		ObjectMapper mapper = environment.mapperPool.acquire(environment.systemContext);
		try
		{
			response.setContentType("application/json");
			mapper.writeValue(response.getOutputStream(), value);
		}
		finally
		{
			environment.mapperPool.release(mapper, environment.systemContext);
		}
	}

	/**
	 * The file or folder that the request names: its path under its base directory.
	 */
	protected static Path resolve(OPFileRequest file)
	{
		// A null path yields the base directory itself. A relative path is joined under baseDir:
		// baseDir "/data" and path "in/a.csv" give "/data/in/a.csv".
		return Paths.get(file.baseDir, file.path == null ? "" : file.path);
	}

	/**
	 * The error of a file that cannot be read, listed, written or deleted (222208805).
	 */
	protected ServiceException fileError(OPFileRequest file, Exception cause)
	{
		// The message arguments are the path, the base directory and the cause's text, in that
		// order.
		return errorManager.createError(ErrorManager.ERROR_222208805, new Object[] { file.path, file.baseDir, cause.toString() }, cause);
	}
}
