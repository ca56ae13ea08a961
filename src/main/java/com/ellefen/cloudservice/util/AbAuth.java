package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * The AB auth. Environment builds it lazily; its routes come with a later issue.
 */
public class AbAuth
{
	public AbAuth (Environment pEnvironment)
	{
	}
}
