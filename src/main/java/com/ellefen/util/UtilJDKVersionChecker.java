/*
 * Reads java.specification.version once, in a privileged static block, and caches two results:
 * whether it is at least "1.2", and its leading major.minor as a double.
 */
package com.ellefen.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class determines if the current JRE supports features added to JDK 1.2
 * and which specification version it implements.
 */
public class UtilJDKVersionChecker
{
  private static String footprint = "$Revision$";
  private static final String VERS_1_2   = "1.2";
  private static boolean isJava2;
  private static double jvmVersion;

  static
  {
    String version  = (String)
      AccessController.doPrivileged(
        new PrivilegedAction()
        {
          public Object run()
          {
            return System.getProperty("java.specification.version");
          }
        });

    // This is a string comparison, not a numeric one, and a null version counts as Java 2.
    if ((version != null) && (VERS_1_2.compareTo(version) > 0))
    {
      isJava2 = false;
    }
    else
    {
      isJava2 = true;
    }

      try {
         // The string is cut at the second dot, so "1.8" parses whole and "1.8.1" becomes 1.8;
         // with no dot, as in "17", indexOf from 0 gives -1 and 17.0 results.
         int index = version.indexOf('.', version.indexOf('.')+1);
         if (index == -1)
             jvmVersion = Double.parseDouble(version);
         else
             jvmVersion = Double.parseDouble(version.substring(0,index));
     }
     catch (Exception e) {
        // Any parse failure lands here, including a null version, whose indexOf call throws.
        jvmVersion = 1.2;
     }
  }

  private UtilJDKVersionChecker()
  {
  }

  public static boolean isJava2()
  {
    return isJava2;
  }

    public static double getJVMVersion() {
        return jvmVersion;
    }
}
