/*
 * Serves file-system content described by an OPFileRequest: either the raw bytes of one file or a
 * JSON listing of a directory. GET and POST differ only in where the request is read from. Both
 * feed answer, which resolves the path through DataHandler. Any I/O or runtime failure becomes the
 * 222208805 file error.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.data.json.FileDirectoryList;
import com.ellefen.cloudservice.data.json.OPFileRequest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Reads a file, or lists a folder, that an OPFileRequest names under its base directory. A
 * listing (listFiles) holds the files whose names match filenameFilter (a glob, all when none) and,
 * with allowSubDir, the sub-directories.
 */
public class DataFileHandler extends DataHandler
{
	public DataFileHandler(Environment environment, ErrorManager errorManager)
	{
		super(environment, errorManager);
	}

	/**
	 * The file or folder that the query parameters name.
	 */
	public void handleGet(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		answer(readParameters(request, OPFileRequest.class), response);
	}

	/**
	 * The file or folder that the JSON body names.
	 */
	public void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		answer(readBody(request, OPFileRequest.class), response);
	}

	private void answer(OPFileRequest file, HttpServletResponse response) throws ServiceException
	{
		try
		{
			Path path = resolve(file);
			// Without listFiles the path is streamed as bytes; a directory or a missing file makes
			// Files.copy throw, which ends in the file error.
			if (!file.listFiles)
			{
				response.setContentType("application/octet-stream");
				Files.copy(path, response.getOutputStream());
				return;
			}
			// The glob is matched against file names only, so "*.csv" matches "a.csv". An invalid
			// glob throws a runtime exception that becomes the file error.
			PathMatcher filter = FileSystems.getDefault().getPathMatcher("glob:" + (file.filenameFilter == null ? "*" : file.filenameFilter));
			FileDirectoryList list = new FileDirectoryList();
			// Entries are sorted by path, so the listing order is stable. The stream is closed to
			// release the directory handle. Files.list fails on a path that is not a directory.
			try (Stream<Path> entries = Files.list(path).sorted())
			{
				for (Iterator<Path> it = entries.iterator(); it.hasNext();)
				{
					Path entry = it.next();
					boolean directory = Files.isDirectory(entry);
					// Directories ignore the filter and are listed only with allowSubDir; plain
					// files must match the filter.
					if (directory ? file.allowSubDir : filter.matches(entry.getFileName()))
					{
						list.files.add(new FileDirectoryList.FileDirectoryEntry(entry.getFileName().toString(), directory));
					}
				}
			}
			writeJson(response, list);
		}
		catch (IOException | RuntimeException e)
		{
			throw fileError(file, e);
		}
	}
}
