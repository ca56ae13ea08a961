package com.ellefen.util;

/**
 * An unsynchronized vector used as the message queue of UtilPort.
 */
final class UtilPortUtilVectorUnsynced extends UtilVectorUnsynced {

    static private String footprint = "Contained By: UtilPort";

    /**
     * Constructs an empty vector.
     */
    UtilPortUtilVectorUnsynced() {
        // 16 is also the array size that removeElementAt0 shrinks back to when the queue empties.
        super (16);
    }

    /**
     * Removes the first element. Note that this method
     * is definitely not appropriate in a generic vector. It is intended for use
     * only by the Port class. When the vector becomes empty, oversized
     * storage is replaced by a small array.
     *
     * @return The element that was removed
     */
    Object removeElementAt0() {
        // Callers must ensure the vector is not empty. UtilPort checks isEmpty under its lock
        // first.
        Object element = elementData[0];
        if (--elementCount > 0) {
            // Shifting every remaining element makes each removal linear in the queue length.
            System.arraycopy(elementData, 1,
                             elementData, 0,
                             elementCount);
            elementData[elementCount] = null; // Let gc do its work
        } else if (elementData.length > 16) {
            // Replacing oversized storage stops a past burst of messages from keeping a large
            // array alive.
            elementData = new Object[16];
        } else {
            elementData[0] = null; // Let gc do its work
        }
        return element;
    }
}
