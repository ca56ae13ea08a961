/*
 * JSON request fields for a file operation: method code, data source, base directory and path,
 * name filter, and listing options.
 */
package com.ellefen.cloudservice.data.json;

public class OPFileRequest
{
	public int method;
	
	public String datasourceName;
	
	public String baseDir;
	
	public String path;
	
	public String filenameFilter;
	
	public boolean listFiles;
	
	public boolean allowSubDir;
	
}
