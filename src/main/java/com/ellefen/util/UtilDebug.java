/*
 * Prints an assertion-failure line to standard output only when the UtilDebugSwitch.debugBuild
 * flag is true and the assertion is false. The public writer field is set separately and is never
 * read by the assertion check.
 */
package com.ellefen.util;

import java.io.PrintWriter;

// ***************************************************************************
/**
 * CLASS:
 *   UtilDebug
 * DESCRIPTION
 *   Debugging and testing capability
 * ***************************************************************************
 */
public final class UtilDebug
{
   
   private static String footprint = "$Revision$";

    /**
     * ElleFen_assert does not use this writer.
     */
    public PrintWriter out;
    
    public final void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public static final void ElleFen_assert(String msg, boolean assertion)
    {
        // debugBuild is a compile-time constant set to false, so this branch never runs and failed
        // assertions print nothing.
        if ((UtilDebugSwitch.debugBuild == true) && (assertion != true))
        {
            System.out.println("Assertion failed: " + msg);
        }
    }
}
