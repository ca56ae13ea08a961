/*
 * Built from the Environment; the constructor stores nothing, so instances carry no state.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * The AB auth. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class AbAuth
{
	public AbAuth (Environment pEnvironment)
	{
	}
}
