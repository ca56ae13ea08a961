package com.ellefen.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UTILITY: The UtilNamedThreadFactory creates threads with the given name prefix,
 * followed by a running thread number.
 */
public class UtilNamedThreadFactory implements ThreadFactory {
	/**
	 * The counter is per factory and starts at 1. getAndIncrement gives each thread a distinct
	 * number even under concurrent calls.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final boolean isDaemon;

    /**
     * @param namePrefix A prefix for naming the threads.
     * @param isDaemon Whether the created threads are daemon threads.
     */
    public UtilNamedThreadFactory(String namePrefix, boolean isDaemon) {
        if(namePrefix == null || namePrefix.length() == 0) {
        	throw new IllegalArgumentException("namePrefix");
        }
        
        this.namePrefix = namePrefix.endsWith("-") ? namePrefix : (namePrefix + "-");
        
        this.isDaemon = isDaemon;
    }
    
    /**
     * @param namePrefix A prefix for naming the threads.
     */
    public UtilNamedThreadFactory(String namePrefix) {
    	// Threads are daemon by default, so they do not keep the JVM alive.
    	this(namePrefix, true);
    }

    /**
     * Create a thread with the given name.
     *
     * @param r the runnable that is used as the threads action
     * @return the new named thread
     */
    @Override
    public Thread newThread(Runnable r) {
        // The default factory supplies the group and priority; the name and daemon flag are then
        // overridden.
        Thread t = Executors.defaultThreadFactory().newThread(r); 
        t.setName(namePrefix + threadNumber.getAndIncrement());
        t.setDaemon(this.isDaemon);
        return t;
    }
}
