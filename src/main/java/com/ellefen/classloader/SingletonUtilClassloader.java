/*
 * Keeps one lazily created loader for the JVM. On request it defines the DLL interface class
 * inside that loader from the class bytes its parent loader exposes as a resource, and caches the
 * result. Both getInstance and loadDLLInterfaceClass synchronize, so concurrent callers share one
 * instance and the class is defined at most once.
 */
package com.ellefen.classloader;

import java.io.InputStream;

/**
 * One class loader for the whole JVM that holds the SSPI DLL interface class. A JNI library binds
 * to a single class loader, so the interface class is defined here once and every security
 * context calls it through reflection.
 */
public class SingletonUtilClassloader extends ClassLoader
{
    private static String footprint = "$Revision$";

    static final String DLL_INTERFACE_CLASS = "com.ellefen.util.UtilType2DLLInterface";

    private static SingletonUtilClassloader instance;

    private Class dllInterfaceClass;

    private SingletonUtilClassloader()
    {
        // The parent is the loader of this class, and it also supplies the class file bytes.
        super(SingletonUtilClassloader.class.getClassLoader());
    }

    public static synchronized SingletonUtilClassloader getInstance()
    {
        if (instance == null)
            instance = new SingletonUtilClassloader();
        return instance;
    }

    /**
     * Defines the DLL interface class in this loader from the class file its parent holds. Returns
     * null when that fails, and the caller then uses the class it was compiled against.
     */
    public synchronized Class loadDLLInterfaceClass()
    {
        if (dllInterfaceClass == null)
        {
            // The bytes are read and passed to defineClass directly. Going through loadClass would
            // delegate to the parent first and return the parent's copy instead of one defined by
            // this loader.
            try (InputStream in = getParent().getResourceAsStream(DLL_INTERFACE_CLASS.replace('.', '/') + ".class"))
            {
                if (in == null)
                    return null;
                byte[] classBytes = in.readAllBytes();
                dllInterfaceClass = defineClass(DLL_INTERFACE_CLASS, classBytes, 0, classBytes.length);
            }
            catch (Exception | LinkageError e)
            {
                // A failure is not cached: the field stays null, so the next call tries again.
                return null;
            }
        }
        return dllInterfaceClass;
    }
}
