/*
 * Appends objects to elementData and doubles its length when it is full: with capacity 4, the
 * fifth add copies the four into a new array of 8. elementCount is the number of slots in use.
 */
package com.ellefen.util;

/**
 * A growable array of objects without synchronization.
 */
class UtilVectorUnsynced
{
    protected Object[] elementData;
    protected int elementCount;

    UtilVectorUnsynced(int initialCapacity)
    {
        elementData = new Object[initialCapacity];
    }

    void addElement(Object obj)
    {
        if (elementCount == elementData.length)
        {
            Object[] larger = new Object[elementData.length * 2];
            System.arraycopy(elementData, 0, larger, 0, elementCount);
            elementData = larger;
        }
        elementData[elementCount++] = obj;
    }

    boolean isEmpty()
    {
        return elementCount == 0;
    }
}
