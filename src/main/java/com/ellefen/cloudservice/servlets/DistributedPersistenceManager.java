package com.ellefen.cloudservice.servlets;

/**
 * Execution persistence of type "distributed": the chunk files live in the cache folder, which
 * the servers of a cluster share.
 */
public class DistributedPersistenceManager extends FilePersistenceManager
{
	public DistributedPersistenceManager(Environment environment)
	{
		super(environment);
	}
}
