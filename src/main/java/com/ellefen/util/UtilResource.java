/*
 * Finds a named resource relative to an anchor class and opens or loads it. openStream does the
 * lookup inside a privileged block. getAsProperties builds on openStream: it loads the stream as a
 * properties file, closes it, and reports every failure as error 1005 with the resource name.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * A resource found beside an anchor class, e.g. transliteration.properties beside
 * UtilResourceLocator.
 */
public class UtilResource
{
    private Class anchor;
    private String name;

    public UtilResource(Class anchor, String name)
    {
        this.anchor = anchor;
        this.name = name;
    }

    /**
     * Opens the resource; null when it does not exist. Under a security manager the lookup runs
     * with this class's own permissions.
     */
    public InputStream openStream() throws PrivilegedActionException
    {
        return (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                // A name without a leading slash is resolved in the anchor class's package.
                return anchor.getResourceAsStream(name);
            }
        });
    }

    /**
     * Loads the resource as a properties file. A missing or unreadable resource gives error 1005.
     */
    public Properties getAsProperties() throws UtilException
    {
        InputStream in;
        try {
            in = openStream();
        } catch (PrivilegedActionException pe) {
            throw new UtilException(pe, 1005, name);
        }
        // A resource that does not exist gives null here, not an exception, so the null check is
        // needed.
        if (in == null) {
            throw new UtilException(1005, name);
        }

        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException ioe) {
            throw new UtilException(ioe, 1005, name);
        } finally {
            // Closing in finally covers both a successful load and a failed one; an error from
            // close is ignored.
            try { in.close(); } catch (IOException e) { }
        }
    }
}
