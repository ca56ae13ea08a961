/*
 * Wraps a path string in a java.io.File; nothing on disk is created or checked.
 */
package com.ellefen.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil
{
    public static File createFile(String path)
    {
        return new File(path);
    }
}
