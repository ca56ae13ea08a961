/*
 * A constructor that takes the Environment; the class has no fields and no methods.
 */
package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * The static library methods. Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class UtilHelper
{
	public UtilHelper (Environment pEnvironment)
	{
	}
}
