package com.ellefen.util;

/**
 * This object is used to deliver Object messages between concurrent threads.
 * The messages are queued in an unsynchronized, growable vector guarded by this
 * object's lock, and any number of readers may attempt to read messages
 * simultaneously. Each message is delivered to at most one of the readers
 * currently waiting.
 *
 * If a reader is not immediately available, a message is simply queued until passed
 * on by another reader.
 *
 * In most applications, this object is sufficient to implement a simple master-slave style:
 * a single master as reader, and multiple slaves as writers.
 */
public class UtilPort {
    static private String footprint = "$Revision$";

    /**
     * Read a message from this port. If no messages
     * are available, this method waits indefinitely
     * until one is sent.
     *
     * @return the next message
     */
    synchronized public Object recv() throws InterruptedException {
        // The loop rechecks after every wakeup, because wait can return spuriously and another
        // reader may have taken the message first.
        while (queue.isEmpty()) {
            this.wait();
        }

        return queue.removeElementAt0();
    }

    /**
     * Read a message from this port. If no messages
     * are available, this method waits at most the
     * specified time for one to be sent.
     *
     * @param timeout - maximum number of milliseconds to wait for a message; if 0 or less, does not wait
     * @return the next message, possibly <code>Empty</code>
     */
    synchronized public Object recv(long timeout)
        throws InterruptedException {
        if (!queue.isEmpty()) {
            return queue.removeElementAt0();
        }

        // Elapsed time is measured from entry, so a spurious wakeup shortens the remaining wait
        // instead of restarting it. A timeout of 0 or less returns Empty at once when the queue is
        // empty.
        final long tEntry = System.currentTimeMillis();
        long elapsed = 0;

        while (elapsed < timeout) {
            this.wait(timeout - elapsed);
            if (!queue.isEmpty()) {
                return queue.removeElementAt0();
            }
            elapsed = System.currentTimeMillis()-tEntry;
        }
        // Compared by identity, so a null message stays distinguishable from a timeout.
        return Empty;
    }

    /**
     * @return true iff there are no messages waiting for a reader
     */
    synchronized public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Send a message to this port.
     *
     * @param msg the message to send, may be null
     */
    synchronized public void send (Object msg) {
        queue.addElement(msg);
        // notify wakes a single waiting reader, because each message goes to at most one reader.
        this.notify();
    }

    /**
     * Send null message to this port.
     */
    final public void send () { send (null); }

    /**
     * A unique sentinel object, to which a caller should compare the result of <code>recv(long)</code>
     * to determine whether it received an actual message before the wait timed out.
     */
    public static final Object Empty = new Object();

    /**
     * Accessed only inside synchronized methods of this object, which is what guards this
     * unsynchronized vector.
     */
    UtilPortUtilVectorUnsynced queue = new UtilPortUtilVectorUnsynced ();
}
