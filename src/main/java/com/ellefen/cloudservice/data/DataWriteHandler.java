/*
 * Reads the request parameters before touching the file system, then copies the request body onto
 * the resolved path or deletes that path. Any IOException or RuntimeException from resolving,
 * copying or deleting becomes the ServiceException that fileError builds, and the 204 status is
 * set only after the file operation has returned.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.data.json.OPFileRequest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes or deletes the file that an OPFileRequest, given as query parameters, names under its
 * base directory; a PUT's body is the file's content. Both answer 204.
 */
public class DataWriteHandler extends DataHandler
{
	public DataWriteHandler(Environment environment, ErrorManager errorManager)
	{
		super(environment, errorManager);
	}

	public void handlePut(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		// This runs outside the try, so a failure to read the parameters reaches the caller
		// unchanged rather than through fileError.
		OPFileRequest file = readParameters(request, OPFileRequest.class);
		try
		{
			// REPLACE_EXISTING makes a PUT overwrite an existing file; without it Files.copy would
			// fail when the target exists.
			Files.copy(request.getInputStream(), resolve(file), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException | RuntimeException e)
		{
			throw fileError(file, e);
		}
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	public void handleDelete(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		OPFileRequest file = readParameters(request, OPFileRequest.class);
		try
		{
			// Files.delete throws NoSuchFileException when nothing is there, so deleting a missing
			// file goes through fileError and is not answered 204.
			Files.delete(resolve(file));
		}
		catch (IOException | RuntimeException e)
		{
			throw fileError(file, e);
		}
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}
}
