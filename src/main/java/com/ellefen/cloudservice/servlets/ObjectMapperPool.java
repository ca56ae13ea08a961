/*
 * Recycles ObjectMappers through a lock-free queue: acquire takes an idle mapper or makes a new
 * one, and release returns it. Nothing caps the count, so acquire never blocks.
 */
package com.ellefen.cloudservice.servlets;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Pool of Jackson ObjectMappers shared by the server's JSON readers and writers. A mapper is
 * taken with acquire and handed back with release; the session names the taker.
 */
public class ObjectMapperPool
{
	private final ConcurrentLinkedQueue<ObjectMapper> idle = new ConcurrentLinkedQueue<ObjectMapper>();

	public ObjectMapper acquire(RequestSession session)
	{
		ObjectMapper mapper = idle.poll();
		// An empty queue yields a fresh mapper, so the pool ends up holding as many mappers as
		// were ever out at once, once all of them are released.
		return mapper != null ? mapper : new ObjectMapper();
	}

	public void release(ObjectMapper mapper, RequestSession session)
	{
		// A null mapper is not queued; the session argument plays no part in either method.
		if (mapper != null)
		{
			idle.offer(mapper);
		}
	}

	/** acquire, under the name the authentication definitions call it by. */
	public ObjectMapper acquireMapper(RequestSession session) throws ServiceException
	{
		return acquire(session);
	}

	/** release, under the name the authentication definitions call it by. */
	public void releaseMapper(ObjectMapper mapper, RequestSession session) throws ServiceException
	{
		release(mapper, session);
	}
}
