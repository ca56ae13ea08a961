/*
 * A JSON listing of a directory: each entry pairs a name with whether it is a directory.
 */
package com.ellefen.cloudservice.data.json;

import java.util.ArrayList;
import java.util.List;

public class FileDirectoryList
{
	/**
	 * Starts empty rather than null, so an empty directory serializes as an empty array.
	 */
	public List<FileDirectoryEntry> files = new ArrayList<FileDirectoryEntry>();
	
	public static class FileDirectoryEntry
	{
		public String name;
		public boolean isDirectory;

		public FileDirectoryEntry(String name, boolean isDirectory)
		{
			this.name = name;
			this.isDirectory = isDirectory;
		}
	}
}
