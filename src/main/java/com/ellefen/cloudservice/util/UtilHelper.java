package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * The static library methods. Environment builds it lazily; its routes come with a later issue.
 */
public class UtilHelper
{
	public UtilHelper (Environment pEnvironment)
	{
	}
}
