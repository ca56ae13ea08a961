package com.ellefen.util;

/**
 * Arguments handed to a cached object's callbacks; each kind of object defines its own.
 */
public interface IUtilCacheableArgs
{
}
