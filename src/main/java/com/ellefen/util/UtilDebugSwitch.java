/*
 * Holds the compile-time flag that turns on debug output such as UtilDebug's assertion messages.
 */
package com.ellefen.util;

// ***************************************************************************
/**
 * CLASS:
 *   UtilDebugSwitch
 * DESCRIPTION
 *   Controls debugging
 * ***************************************************************************
 */
public final class UtilDebugSwitch
{
   private static String footprint = "$Revision$";

	/**
	 * Changing this means recompiling every class that reads it.
	 */
	public static final boolean debugBuild =  false; 

}
