package com.ellefen.util;

import java.lang.reflect.Array;

/**
 * Provides a mechanism for re-using objects. The number reused dynamically
 * adjusts to the maximum observed in recent use.
 * @param   <T>   The type of object to store.
 */
public class UtilGenericObjectCache<T> {
   /* Class of object
    */
    Class<T> objectClass;
    /* Interface for creating new objects
     *
     */
    UtilInstanceCreator<T> instanceCreator;

    /* Controls how many objects we maintain
     *
     */
    int numRequests;

    /* How many overflows we have over all requests
     *
     */
    int numOverFlows;

    /* How many objects we currently can have on the object list
     * Can change from time to time
     */
    int objectLimit;

    /* Current number of objects on the list
     */
    int numObjects;
    
    /**
     * The array of objects. This array grows as more and more objects need to 
     * be returned to the array simultaneously.
     */
    T objectArray[];
    
    /**
     * Create a new cache, using the no-argument constructor.
     * @param objClass  The class is used to construct objects when none are
     *                  cached.
     */
    UtilGenericObjectCache(Class<T> objClass ) {
       // Without a creator, objClass needs an accessible no-argument constructor.
       this(objClass,null);
    }
    
    /**
     * Create a new cache, using a user-supplied interface.
     * @param objClass  The class is used to construct objects when none are 
     *                  cached.
     * @param instCreator The interface to use,
     */
    UtilGenericObjectCache(final Class<T>        objClass,
                           final UtilInstanceCreator<T> instCreator) {
       objectClass    = objClass;
       instanceCreator= instCreator;
       // The array length starts equal to the limit.
       objectLimit    = 16; // Cache starting number of entries
       objectArray    = createObjectArray(objectLimit);
    }

    /**
     * Indirection to create a arrays of the generic type.
     * @param size  The size of the array.
     * @return      A newly created array of the given size.
     */
    private T[] createObjectArray(final int size) {
        // The array's runtime component type is objectClass, so it can only hold instances of T.
        return ((T[]) Array.newInstance(objectClass, size));
    }

    /**
     * Remove an object from the cache, or create a new one if necessary.
     * @return    Object
     */
    public T getInstance() {
        T o;
        if (numObjects > 0) 
        {
          // Objects are reused last-in first-out.
          o = objectArray[--numObjects];
        }
        else
        {
          try 
          {
             if (instanceCreator != null)
                 o = instanceCreator.createInstance();
             else      
                 o = objectClass.newInstance();
          }
          catch (Exception e) 
          {
            // Any failure to create an object yields null, so callers must handle null.
            return(null);
          }
        }
        numRequests++;
        /* Every 1024 requests, shrink the limit unless overflows are */
        /* frequent, to keep our cache size current                   */
        if (((numRequests&1023) == 0) && objectLimit>1) {
           // The limit shrinks while overflows are at most one eighth of all requests. For
           // example, at 2048 requests it shrinks with 256 or fewer overflows. Neither counter is
           // ever reset.
           if ((numRequests>>3) >= numOverFlows) {
              // Lowering the limit keeps objects already stored; they drain through getInstance.
              objectLimit--;
           }
        }
        return o;
    }
    
    /**
     * Return an object to the cache.
     * @param object Object to put back in the cache.
     */
    public void putInstance(final T object) {
       if (numObjects < objectLimit) {
          objectArray[numObjects++] = object;
       } else {
          // Grow the cache if overflows are frequent, otherwise drop the
          // object and count the overflow
          if ((numRequests>>3) < numOverFlows)  {
             // The limit grows by 4, and the array doubles once the limit passes its length, for
             // example 16 to 32.
             objectLimit += 4;
             if (objectLimit > objectArray.length) {
                T[] newArray;
                newArray = objectArray;
                objectArray = createObjectArray(newArray.length << 1);
                System.arraycopy(newArray, 0, objectArray, 0, newArray.length);
             }
             objectArray[numObjects++] = object;
          } else {
            // The object is not kept and is left to the garbage collector.
            numOverFlows++;
          }
       }
    }

}
