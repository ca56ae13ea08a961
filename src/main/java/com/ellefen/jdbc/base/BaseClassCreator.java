/*
 * Factory contract for the JDBC layer's objects: connections, handles, cursors, statements,
 * parameter sets, metadata, formatters, wrappers around standard java.sql interfaces, pooled
 * connections and exception holders. Implementations decide which concrete classes are returned.
 * Methods that may fail when building declare SQLException, while the remaining ones declare no
 * checked exception.
 */
package com.ellefen.jdbc.base;

import com.ellefen.jdbcx.base.BaseConnectionWrapper;
import com.ellefen.jdbcx.base.BasePooledConnection;
import com.ellefen.jdbcx.base.CallableWrapper;
import com.ellefen.jdbcx.base.ConnectionSource;
import com.ellefen.jdbcx.base.MetaDataWrapper;
import com.ellefen.jdbcx.base.PreparedWrapper;
import com.ellefen.jdbcx.base.PrimaryHandle;
import com.ellefen.jdbcx.base.ResultSetWrapper;
import com.ellefen.jdbcx.base.StatementWrapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface BaseClassCreator {
	/**
	 * Interface fields are implicitly static and final. The keyword is kept exactly as written
	 * unless a version-control tool expands it.
	 */
	final public static String footprint = "$Revision$";
	
	BaseConnection createConnection() ;
	/**
	 * Binds a ConnectionSource to an existing BaseConnection to produce the handle.
	 */
	PrimaryHandle createPrimaryHandle(ConnectionSource param1, BaseConnection param2) throws SQLException;
	Cursor createCursor(BaseConnection param1, String param2, int param3, int param4, int param5) throws SQLException;
	CursorWrapper createWrappedCursor(Cursor param1, ResultHandle param2);
	ConnectionHandle createWrappedHandle(Connection param1);
	BaseDatabaseMetaData createDatabaseMetaDataObject(BaseConnection param1, MetaDataSource param2) throws SQLException;
	FormatterImpl createFormatterObject(ConnectionOptions param1);
	StatementImpl createStatementObject(BaseConnection param1, String param2, int param3, int param4, int param5, boolean param6, StatementOptions param7, String[] param8) throws SQLException;
	/**
	 * Pairs a StatementImpl from createStatementObject with a ResultHandle, the same way
	 * createWrappedCursor pairs a Cursor.
	 */
	StatementWrapperImpl createWrappedStatement(StatementImpl param1, ResultHandle param2);
	PreparedImpl createPreparedObject(ParameterSet param1, StatementOptions param2, ExecutionContext param3) throws SQLException;
	ErrorResult createError(Object param1, BaseExceptions param2);
	ParameterSet createParameterSet(BaseConnection param1, int param2, int param3, int param4) throws SQLException;
	CallableWrapper createCallableWrapper(BaseConnectionWrapper param1, CallableStatement param2);
	/**
	 * Wraps a BasePooledConnection, for example one made by createBasePooledConnection from a
	 * BaseConnection, into the connection wrapper that the other wrapper factories take.
	 */
	BaseConnectionWrapper createPooledConnection(BasePooledConnection param1, BaseExceptions param2) ;
	MetaDataWrapper createWrappedMetaData(DatabaseMetaData param1, BaseConnectionWrapper param2);
	BasePooledConnection createBasePooledConnection(BaseConnection param1);
	PreparedWrapper createPreparedWrapper(BaseConnectionWrapper param1, PreparedStatement param2);
	/**
	 * Differs from createEnhancedResultSet in also taking the StatementWrapper that produced the
	 * result set.
	 */
	ResultSetWrapper createResultSetWrapper(StatementWrapper param1, java.sql.ResultSet param2, BaseConnectionWrapper param3) throws SQLException;
	ResultSetWrapper createEnhancedResultSet(java.sql.ResultSet param1, BaseConnectionWrapper param2) throws SQLException;
	StatementWrapper createStatementWrapper(BaseConnectionWrapper param1, Statement param2);
	BaseExceptions createBaseExceptions(String param1) throws SQLException;
	/**
	 * A second way to obtain BaseExceptions, built from BaseMessages and a flag instead of a
	 * string.
	 */
	BaseExceptions createExceptions(BaseMessages param1, boolean param2) throws SQLException;
	
}
