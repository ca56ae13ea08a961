/*
 * Loads a native library at most once per loaded class and declares the native entry points it
 * provides. The library name depends on os.arch. init either lets the platform search its library
 * path or loads a .dll file from the given directory. Calls to the native methods fail unless init
 * has succeeded first.
 */
package com.ellefen.util;

public class NativeAuthLoader
{
    private static String revision = "$Revision$";
    /**
     * Set only after a load call returns, so a failed load leaves it false and the next init tries
     * again.
     */
    static boolean loaded = false;
    private static final String libVersion = "05";
    private static final String authLibName = "DDJDBCAuth"+libVersion;
    private static final String authLib64Name = "DDJDBC64Auth"+libVersion;
    private static final String authLibX64Name = "DDJDBCx64Auth"+libVersion;

    public void init(String libDir)
    {
        
        if (loaded == false)
        {
            if (libDir == null || libDir.length() == 0)
            {
                // With no directory, System.loadLibrary searches the JVM library path and adds the
                // platform's own prefix and suffix to the base name.
                System.loadLibrary(getLibraryBaseName());
            }
            else
            {
                // With a directory, a separator is inserted only when libDir lacks a trailing one,
                // and the .dll suffix is appended explicitly.
                if (libDir.endsWith(java.io.File.separator))
                {
                    java.lang.System.load(libDir+getLibraryBaseName()+".dll");
                }
                else
                {
                    java.lang.System.load(libDir+java.io.File.separatorChar+getLibraryBaseName()+".dll");
                }
            }
            loaded = true;
        }

    }

    public String getLibraryBaseName()
    {
        String libName = authLibName;

        // ia64 and amd64 each select their own name; every other architecture gets authLibName.
        if (System.getProperty("os.arch").equals("ia64"))
        {
            libName = authLib64Name;
        }
        else if (System.getProperty("os.arch").equals("amd64"))
        {
            libName = authLibX64Name;
        }

        return libName;
    }

    public native long fv();
    public native void a(long handle, String targetSPN, int flags) throws Exception;
    public native void a(long handle, String targetSPN, int flags, String channelBinding, String user, String password) throws Exception;
    public native void a(long handle, String targetSPN) throws Exception;
    public native byte [] d(long handle, byte [] inBuffer) throws Exception;
    public native byte [] a(long handle, byte [] inBuffer, int flags) throws Exception;
    public native void	u(long handle) throws Exception;
}
