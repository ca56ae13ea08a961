/*
 * Loads the authentication DLL once, choosing its name by the JVM's os.arch, and exposes its
 * native calls. nativeCreate returns a handle that the other native methods take. The library has
 * to be loaded through init before any of them is called, or the JVM throws UnsatisfiedLinkError.
 */
package com.ellefen.util;

/**
 * JNI interface to the Windows SSPI authentication DLL. UtilType2SecurityContextUsingReference calls
 * it directly; UtilType2SecurityContextUsingReflection calls the same public members by name on a
 * copy loaded through SingletonUtilClassloader. It uses no other class of this package, so that
 * copy can be defined on its own.
 */
public class UtilType2DLLInterface
{
    private static String footprint = "$Revision$";
    /**
     * Set only after a load returns, so a failed load leaves it false and the next init tries
     * again.
     */
    static boolean loaded = false;
    private static final String libVersion = "05";
    private static final String authLibName = "DDJDBCAuth"+libVersion;
    private static final String authLib64Name = "DDJDBC64Auth"+libVersion;
    private static final String authLibX64Name = "DDJDBCx64Auth"+libVersion;

    /**
     * Loads the DLL once per class: from the library path when libDir is null or empty, otherwise
     * from libDir. A failed load throws UnsatisfiedLinkError, which the callers report as 1037.
     */
    public void init(String libDir)
    {
        if (loaded == false)
        {
            if (libDir == null || libDir.length() == 0)
            {
                System.loadLibrary(getLibraryName());
            }
            else
            {
                // Avoids a doubled separator, so a libDir with or without a trailing separator
                // yields the same path.
                if (libDir.endsWith(java.io.File.separator))
                {
                    System.load(libDir+getLibraryName()+".dll");
                }
                else
                {
                    System.load(libDir+java.io.File.separatorChar+getLibraryName()+".dll");
                }
            }
            loaded = true;
        }
    }

    /**
     * The DLL's base name, without ".dll", for the JVM's architecture.
     */
    public String getLibraryName()
    {
        String libName = authLibName;

        // ia64 and amd64 get their own names; every other value, such as x86, keeps the default
        // name.
        if ("ia64".equals(System.getProperty("os.arch")))
        {
            libName = authLib64Name;
        }
        else if ("amd64".equals(System.getProperty("os.arch")))
        {
            libName = authLibX64Name;
        }

        return libName;
    }

    /**
     * The returned handle is what every other native method takes as its first argument.
     */
    public native long nativeCreate();
    public native void nativeInitialize2(long handle, String targetSPN, int context) throws Exception;
    public native void nativeInitialize3(long handle, String targetSPN, int context, String user, String domain, String password) throws Exception;
    public native byte [] nativeGetSecurityToken2(long handle, byte [] inBuffer, int context) throws Exception;
    /**
     * The handle goes back here once the context is no longer used.
     */
    public native void nativeCleanup(long handle) throws Exception;
}
