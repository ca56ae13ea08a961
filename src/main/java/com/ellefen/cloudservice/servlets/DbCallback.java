/*
 * Work that DbOperation.run hands a pooled connection; throwing SQLException makes run try again.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.SQLException;

/**
 * The work of a DbOperation, run with a pooled connection.
 */
public interface DbCallback<T>
{
	T execute(DbConnection conn, ThreadLocalContext context) throws SQLException;
}
