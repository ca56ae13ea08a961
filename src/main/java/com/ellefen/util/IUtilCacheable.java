/*
 * Declares the lifecycle callbacks a reusable object receives, plus a setter for a flag that
 * records whether the object is currently in the cache.
 */
package com.ellefen.util;

/**
 * An object that UtilCacheableObjectCache keeps for reuse. It is told when it is made, put in the
 * cache, taken out again, or thrown away.
 */
public interface IUtilCacheable
{
    public void setIsCached(boolean isCached);

    public void onNewInstance(IUtilCacheableArgs args);

    public void onCache(IUtilCacheableArgs args);

    public void onUncache(IUtilCacheableArgs args);

    public void onThrowAway(IUtilCacheableArgs args);
}
