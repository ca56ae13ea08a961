/*
 * Accepts names that end, ignoring case, in a dot and the given extension: with "xml", "A.XML"
 * passes, but "xml" alone and "a.xmlx" do not.
 */
package com.ellefen.cloudservice.servlets;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with "." and the given extension, ignoring case.
 */
public class XmlFileFilter implements FilenameFilter
{
	private final String suffix;

	public XmlFileFilter(String extension)
	{
		this.suffix = "." + extension.toLowerCase();
	}

	@Override
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().endsWith(suffix);
	}
}
