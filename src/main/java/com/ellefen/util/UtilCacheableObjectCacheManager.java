/*
 * Keeps one UtilCacheableObjectCache per class in a Hashtable. Callers register a class with
 * createCache, then move instances in and out through getInstance and putInstance. Each call looks
 * up the cache by class and delegates to it, so every class used must be registered first.
 */
package com.ellefen.util;

import java.util.Hashtable;

public class UtilCacheableObjectCacheManager
{

    Hashtable<Class<? extends IUtilCacheable>, UtilCacheableObjectCache<? extends IUtilCacheable>> caches;
    
    public UtilCacheableObjectCacheManager ()
    {
        caches = new Hashtable<Class<? extends IUtilCacheable>, UtilCacheableObjectCache<? extends IUtilCacheable>>();
    }
    
    
    public <T extends IUtilCacheable> void createCache (Class<T> objClass, UtilInstanceCreator<T> instancec)
    {
        // Registering a class that already has a cache replaces it, and objects pooled in the old
        // cache are dropped.
        caches.put (objClass, new UtilCacheableObjectCache<T> (objClass, instancec));
    }
    
    public <T extends IUtilCacheable> void destroyCache (Class<T> objClass)
    {
        // Pooled objects of the removed cache get no onThrowAway call.
        caches.remove(objClass);
    }

    public <T extends IUtilCacheable> boolean cacheExists (Class<T> objClass)
    {
        return caches.containsKey(objClass);
    }
    
    public <T extends IUtilCacheable> void putInstance (T object, IUtilCacheableArgs args)
    {
        @SuppressWarnings("unchecked")
        UtilCacheableObjectCache<T> cache = (UtilCacheableObjectCache<T>)caches.get(object.getClass());
        // The lookup uses the object's exact runtime class, so a subclass instance needs its own
        // registered cache.
        cache.putInstance(object, args);
    }
    
    public <T extends IUtilCacheable> T getInstance (Class<T> objClass, IUtilCacheableArgs args)
    {
        @SuppressWarnings("unchecked")
        UtilCacheableObjectCache<T> cache = (UtilCacheableObjectCache<T>)caches.get(objClass);
        return cache.getInstance(args);
    }
    
    public <T extends IUtilCacheable> T getInstance (Class<T> objClass)
    {
        @SuppressWarnings("unchecked")
        UtilCacheableObjectCache<T> cache = (UtilCacheableObjectCache<T>)caches.get(objClass);
        return cache.getInstance(null);
    }
    
    
    public <T extends IUtilCacheable> void putInstance (T object)
    {
        @SuppressWarnings("unchecked")
        UtilCacheableObjectCache<T> cache = (UtilCacheableObjectCache<T>)caches.get(object.getClass());
        cache.putInstance(object, null);
    }

}
