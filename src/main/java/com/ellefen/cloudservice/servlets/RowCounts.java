/*
 * Holds three row counts, each starting at -1 for not counted; callers set the public fields
 * directly.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Row counts of a stored chunk that the node-to-node API (PersistServlet) answers in its
 * ddcloud-rows-* headers: rows affected, inserted and fetched. -1 means not counted, as in
 * ExecutionStats: the stored chunks do not record their rows.
 */
public class RowCounts
{
	public int rowsAffected = -1;
	public int rowsInserted = -1;
	public int rowsFetched = -1;
}
