/*
 * Pools instances of one class in an array used as a stack: getInstance pops the last returned
 * object (setIsCached(false), then onUncache) or builds a new one and calls onNewInstance, and
 * putInstance pushes objects (onCache, then setIsCached(true)) or calls onThrowAway when full. The
 * request count and overflow count together tune objectLimit.
 */
package com.ellefen.util;

import java.lang.reflect.Array;

public class UtilCacheableObjectCache<T extends IUtilCacheable>
{
	int numRequests;
	int numOverFlows;
	int objectLimit;
	int numObjects;
	
	T[] objectArray;

	public static final int MAX_OBJECT_LIMIT = 64;

	UtilInstanceCreator<T> instanceCreator;
	Class<T> objectClass;

	UtilCacheableObjectCache (Class<T> objClass)
	{
		this(objClass, null);
	}
	
	UtilCacheableObjectCache (Class<T> objClass, UtilInstanceCreator<T> instancec)
	{
		objectClass = objClass;
		instanceCreator = instancec;
		objectLimit = 16;
		objectArray = createObjectArray(objectLimit);
	}

	private T[] createObjectArray(int size)
	{
		return (T[])Array.newInstance(objectClass, size);		
	}
	
	T getInstance (IUtilCacheableArgs args)
	{
		T instance = null;
		
		if (numObjects > 0)
		{
			instance = objectArray[--numObjects];
			instance.setIsCached(false);
			instance.onUncache (args);
		}
		else
		{
			try 
			{
				if (instanceCreator != null)
				{
					instance = instanceCreator.createInstance(args);
				}
				if (instance == null)
				{
					instance = objectClass.newInstance ();
				}
				instance.onNewInstance (args);	
			}
			catch (Exception e)
			{
				// A failure in the creator, the constructor or onNewInstance yields null, and that
				// request is not counted.
				return null;
			}
		}
		// every 1024 requests, shrink the limit if overflows have been rare
		if (((++numRequests & 0x3ff) == 0) &&
		    (objectLimit > 1) && ((numRequests>>3) >= numOverFlows))
		{
			// Example: at request 1024, numRequests>>3 is 128, so the limit drops by one if 128 or
			// fewer puts have overflowed. Pooled objects above the new limit stay until popped.
			objectLimit--;
		}

		return instance;
	}

	void putInstance (T object, IUtilCacheableArgs args)
	{
		if (numObjects < objectLimit)
		{
			object.onCache (args);
			objectArray[numObjects++] = object;
			object.setIsCached(true);
		}
		else
		{
			// grow the limit when overflows are frequent
			if ((numRequests>>3) < numOverFlows)
			{

				// Example: a limit of 16 becomes 20, which exceeds the 16-slot array, so the array
				// doubles to 32. The limit is capped at MAX_OBJECT_LIMIT.
				objectLimit += 4;
				if (objectLimit > objectArray.length)
				{
					if (objectLimit > MAX_OBJECT_LIMIT)
					{
						objectLimit = MAX_OBJECT_LIMIT;
					}
					else
					{
						T[] temp = objectArray;
						objectArray = createObjectArray(temp.length << 1);
						System.arraycopy (temp, 0, objectArray, 0, temp.length);
					}
				}
				if (numObjects < objectLimit)
				{
					object.onCache (args);
					objectArray[numObjects++] = object;
					object.setIsCached(true);	
				}
				else
				{
					object.onThrowAway (args);
					numOverFlows++;
				}
			}
			else
			{
				object.onThrowAway(args);
				numOverFlows++;
			}	
		}

	}
	
}
