/*
 * Holds the state of one session: its identity, logger and error manager, the JDBC connection to
 * its data source, the running statement, and counters for usage and stored result chunks. execute
 * reads statement elements from a request, runs each on the connection and writes results,
 * parameter types and warnings to the output. running records the live statement so a cancel can
 * reach it, and stopped is checked before each next statement. The connection is opened by connect
 * or openConnection, guarded by the object's lock, and released by close or resetConnection. The
 * OData fields hold the service, model and data sources that a session was made for.
 */
package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloud.message.IsolationLevelMessage;
import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.MessageElement;
import com.ellefen.cloud.message.MessageFormatter;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.ParameterDefinitionMessage;
import com.ellefen.cloud.message.RowCountHeader;
import com.ellefen.cloud.message.SessionTokenMessage;
import com.ellefen.cloud.message.TxModeMessage;
import com.ellefen.cloud.message.TypeCodeMessage;
import com.ellefen.cloud.message.WarningMessage;
import com.ellefen.util.BufferPool;

/**
 * The runtime of a request: its logger and error manager. Environment keeps
 * one for each of its internal contexts (system, messaging, filter, background). CloudSql's
 * sessions are ones too: they hold the session token, the JDBC connection to the data source,
 * the running execution and the usage of the session.
 */
public class RequestSession
{
	final Environment environment;
	public final String token;
	public final long userId;
	public final long dataSourceId;
	public final boolean persistent;
	public final Logger logger;
	public final ErrorManager errorManager;
	/** Name used as the logging source class. */
	public final String sourceClass;
	/** Name of the session's context, for example SYSTEM. */
	public final String sourceName;
	private final LogDispatcher logDispatcher;

	public final ConnectionInfo connectionInfo = new ConnectionInfo();
	public final ConnectionProperties connectionProperties = new ConnectionProperties();
	public final ExecutionState executionState = new ExecutionState(this);
	public final UsageRecord usage = new UsageRecord();
	public final ExecutionMetrics metrics = new ExecutionMetrics();
	public final MetricsReporter metricsReporter = new MetricsReporter();
	/** The rows of the stored chunks of results, by chunk (ContinuationToken.toString), until /continue reads them. */
	public final Map<String, ExecutionStats> chunkRows = new ConcurrentHashMap<String, ExecutionStats>();
	/** How long this session's stored results are kept, in milliseconds. */
	public long retentionPeriod = CloudDbSettings.DEFAULT_RETENTION_MS;
	public String requestTag;
	public volatile WorkerThread worker;

	private final ConnectionState connectionState = new ConnectionState();
	private Connection connection;
	private LazyWriter xdbcWriter;
	private int xdbcStmtId;
	private int xdbcExecutionId;
	/** The running execute request's rows written (fetched) and affected. */
	private ExecutionStats counts;

	public RequestSession(Environment environment, ServiceConfig config, long tenantId, long userId, String token,
			boolean persistent, Logger logger)
	{
		this.environment = environment;
		this.token = token;
		this.userId = userId;
		// The data source id and name are read once from the config's source; the fields are
		// final, so later changes to the source are not seen.
		this.dataSourceId = config.source.getId();
		this.persistent = persistent;
		// Falls back to "session" when the source has no ServerName property. The name also ends
		// the source class and the default logger name.
		this.sourceName = config.source.getProperties().getProperty("ServerName", "session");
		this.sourceClass = RequestSession.class.getName() + "." + sourceName;
		// Each context gets its own logger below the server's, so its level can be set alone.
		this.logger = logger != null ? logger : Logger.getLogger(Environment.INITIALIZE_LOGGER_NAME + "." + sourceName);
		this.errorManager = environment.getErrorManager();
		this.logDispatcher = new LogDispatcher(this.logger, environment.logger);
	}

	public LogDispatcher getLogDispatcher()
	{
		return logDispatcher;
	}

	/**
	 * The id the session affinity cookie carries: the session token.
	 */
	public String getId()
	{
		return token;
	}

	public void log(Level level, String key)
	{
		// logp with sourceClass puts the context's name into each record's source class. The
		// overloads taking a ThreadLocalContext add the calling method from it.
		logger.logp(level, sourceClass, null, key);
	}

	public void log(Level level, String key, Object[] args)
	{
		logger.logp(level, sourceClass, null, key, args);
	}

	public void log(Level level, ThreadLocalContext context, String key)
	{
		logger.logp(level, sourceClass, context.sourceMethod, key);
	}

	public void log(Level level, ThreadLocalContext context, String key, Object[] args)
	{
		logger.logp(level, sourceClass, context.sourceMethod, key, args);
	}

	/**
	 * Opens the JDBC connection to the data source with its URL, user and password. The
	 * connection's first warning, if any, becomes the validation warning.
	 */
	public synchronized void connect(ThreadLocalContext context, ServiceSource source) throws ServiceException
	{
		Properties p = source.getProperties();
		Properties credentials = new Properties();
		// Only present properties are copied: a missing User or Password is left out, since
		// Properties rejects a null value.
		if (p.getProperty("User") != null)
		{
			credentials.setProperty("user", p.getProperty("User"));
		}
		if (p.getProperty("Password") != null)
		{
			credentials.setProperty("password", p.getProperty("Password"));
		}
		try
		{
			connection = DriverManager.getConnection(p.getProperty("URL"), credentials);
			DatabaseMetaData md = connection.getMetaData();
			// The product name and version are kept in the session's connection properties.
			connectionProperties.serverName = md.getDatabaseProductName();
			connectionProperties.serverVersion = md.getDatabaseProductVersion();
			SQLWarning warning = connection.getWarnings();
			// Only the first warning's message is kept; warnings chained to it are dropped.
			connectionState.validationWarning = warning == null ? null : warning.getMessage();
		}
		catch (SQLException e)
		{
			throw errorManager.wrapSQLExceptionWithContext(e, source, 0, 0);
		}
	}

	/**
	 * The connection, which the session's statements need (222206002 when it has none).
	 */
	private synchronized Connection requireConnection() throws ServiceException
	{
		// Every statement path goes through here, so a session without a connection fails with a
		// warning instead of a NullPointerException.
		if (connection == null)
		{
			throw errorManager.createWarning(222206002);
		}
		return connection;
	}

	/**
	 * The connection to the data source; null while the session has none.
	 */
	public synchronized Connection getConnection()
	{
		return connection;
	}

	public ConnectionState getConnectionState()
	{
		return connectionState;
	}

	/**
	 * Answers a login: the session token element.
	 */
	public void writeLoginResponse(LoginRequest login, MessageOutput output) throws IOException
	{
		// Only the token is written; the login request is not read.
		SessionTokenMessage.writeSessionToken(token, output);
	}

	/**
	 * Runs the elements of an execute request up to END, each with its own statement: EXECUTE
	 * (the SQL) and PREPARED_EXECUTE (the SQL, the parameter count, then each parameter as a
	 * TypeCodeMessage with its java.sql.Types code and its value as a string). A prepared one
	 * answers first with its PARAMETER_DESCRIPTIONS; then each statement's results and warnings
	 * follow. README ("CloudSql SQL sessions") gives the layout. The rows written and affected
	 * are counted in counts.
	 */
	public MessageOutput execute(MessageFormatter input, BufferedMessageOutput output, ThreadLocalContext context, ExecutionStats counts) throws ServiceException
	{
		// Stores counts so writeResults and writeResultSet can add to them. Both counts are reset
		// to zero, so they cover only this request.
		this.counts = counts;
		counts.rowsFetched = 0;
		counts.rowsAffected = 0;
		try
		{
			// Reads one element code per statement. The loop ends at END or, before the next
			// statement, once stopped reports a stop, leaving the rest of the request unread.
			for (int code = input.readUnsignedByte(); code != MessageElement.END && !stopped(); code = input.readUnsignedByte())
			{
				// Both element kinds start with the SQL text, so it is read before the code is
				// checked; an unknown code still consumes one string before failing.
				String sql = input.readString();
				if (code == MessageElement.EXECUTE)
				{
					// try-with-resources closes each statement after its results are written, so
					// no statement stays open between elements.
					try (Statement statement = requireConnection().createStatement())
					{
						// Registered before execution, so a cancel that arrives while the
						// statement runs finds it.
						running(statement, sql);
						statement.setMaxRows(connectionInfo.executionProperties.getMaxRows());
						writeResults(statement, statement.execute(sql), output);
					}
				}
				else if (code == MessageElement.PREPARED_EXECUTE)
				{
					try (PreparedStatement statement = requireConnection().prepareStatement(sql))
					{
						running(statement, sql);
						TypeCodeMessage type = new TypeCodeMessage();
						// Each parameter starts with a marker byte. When it is CONTINUATION, the
						// upload token and a second marker byte follow, and the value comes from
						// the persisted chunks instead of the message.
						int count = input.readCompactInt();
						for (int i = 1; i <= count; i++)
						{
							ContinuationToken upload = null;
							if (input.readUnsignedByte() == MessageElement.CONTINUATION)
							{
								upload = ContinuationToken.read(input);
								input.readUnsignedByte();
							}
							type.readFrom(input);
							String value = upload == null ? input.readString() : readUpload(context, upload);
							// JDBC parameters are numbered from 1. DATE values go through date so
							// the driver gets a LocalDate; other values are passed as strings with
							// their type code for the driver to convert.
							statement.setObject(i, type.getTypeCode() == Types.DATE ? date(value) : value, type.getTypeCode());
						}
						// Parameter types are written before the results, because a prepared
						// statement's answer starts with its PARAMETER_DESCRIPTIONS.
						writeParameters(statement.getParameterMetaData(), output);
						statement.setMaxRows(connectionInfo.executionProperties.getMaxRows());
						writeResults(statement, statement.execute(), output);
					}
				}
				else
				{
					// The code is shown in hex in the warning; for example, 42 becomes "2a".
					throw errorManager.createWarning(222206005, Integer.toHexString(code));
				}
			}
			return output;
		}
		catch (SQLException e)
		{
			throw errorManager.wrapSQLException(e);
		}
		catch (IOException e)
		{
			throw errorManager.createWarning(222206005, e.getMessage());
		}
		finally
		{
			// Clears the running statement however the loop ends, so a later cancel does not reach
			// a closed statement.
			running(null, null);
		}
	}

	/**
	 * True once the worker running this execution was told to stop (/cancel, /clear, /logout,
	 * /removesession) or the lazy writer was cancelled: no further statement runs.
	 */
	private boolean stopped()
	{
		// The volatile worker is read once, so the null check and the active test see the same
		// thread.
		WorkerThread w = worker;
		LazyWriter writer = getXdbcWriter();
		// A writer that is done has its cancel flag ignored. A stop needs an inactive worker or a
		// still-running writer that was cancelled.
		return (w != null && !w.active) || (writer != null && !writer.done && writer.isCanceled());
	}

	/**
	 * Names the running statement to /cancel and /clear (the execution state's, or the lazy
	 * writer's while it runs) and its text to the lazy execution's metrics.
	 */
	private void running(Statement statement, String sql)
	{
		// Written under executionState's lock, so threads that lock it to read the statement see
		// the current one.
		synchronized (executionState)
		{
			executionState.statement = statement;
		}
		LazyWriter writer = getXdbcWriter();
		// A writer that is done is left alone. A null sql, which happens when clearing, keeps the
		// last statement text for the writer's metrics.
		if (writer != null && !writer.done)
		{
			writer.statement = statement;
			if (sql != null)
			{
				writer.statementInfo = sql;
			}
		}
	}

	/**
	 * The value of a parameter sent ahead with /upload: each chunk of its stream holds a part as a
	 * string, followed by the CONTINUATION of the next chunk when there is more.
	 */
	private String readUpload(ThreadLocalContext context, ContinuationToken chunk) throws ServiceException, IOException
	{
		StringBuilder value = new StringBuilder();
		// One formatter is reused for every chunk and switched to each chunk's stream.
		MessageFormatter part = new MessageFormatter(new BufferPool());
		for (ContinuationToken next = chunk; next != null;)
		{
			// Each chunk is opened with the session token and its retention period; a null stream
			// fails the whole request.
			InputStream in = environment.getPersistenceManager().openInput(context, token, next, null, retentionPeriod);
			if (in == null)
			{
				throw context.createError(222206012);
			}
			try (InputStream data = in)
			{
				part.setInput(data);
				value.append(part.readString());
				// After the string, one byte tells whether another chunk follows; any other byte,
				// including end of stream (-1), ends the loop. For example, chunks holding "ab"
				// then "cd" give "abcd".
				next = (data.read() == MessageElement.CONTINUATION) ? ContinuationToken.read(part) : null;
			}
		}
		return value.toString();
	}

	/**
	 * A DATE parameter's value as a LocalDate, which both drivers take (MariaDB's converts no
	 * string to a date); a value that is no date as 2025-06-01 stays the string.
	 */
	private static Object date(String value)
	{
		try
		{
			// Null stays null. A value not in ISO yyyy-MM-dd form is passed on as the string.
			return value == null ? null : LocalDate.parse(value);
		}
		catch (DateTimeParseException e)
		{
			return value;
		}
	}

	/**
	 * The parameters' java.sql.Types codes; OTHER where the driver cannot tell them.
	 */
	private static void writeParameters(ParameterMetaData md, MessageOutput output) throws SQLException, IOException
	{
		ParameterDefinitionMessage parameters = new ParameterDefinitionMessage(Message.MESSAGE_VERSION);
		// A driver that cannot report a parameter's type gets OTHER for that parameter only; any
		// other SQLException ends the request.
		for (int i = 1; i <= md.getParameterCount(); i++)
		{
			try
			{
				parameters.addParameter(md.getParameterType(i));
			}
			catch (SQLFeatureNotSupportedException e)
			{
				parameters.addParameter(Types.OTHER);
			}
		}
		parameters.write(output);
	}

	/**
	 * Writes each result of an executed statement in turn (RESULT_SET for a result set, ROW_COUNT
	 * for an update count), then the statement's warnings.
	 */
	private void writeResults(Statement statement, boolean isResultSet, BufferedMessageOutput output) throws SQLException, IOException
	{
		RowCountHeader header = new RowCountHeader();
		// One header serves all results. Max rows and the complete flag are set once, and the
		// counts are set for each result.
		header.setMaxRows(statement.getMaxRows());
		header.setComplete(true);
		// The standard JDBC result loop. The first kind comes from execute and later ones from
		// getMoreResults; it ends when there is no result set and the update count is -1.
		for (;; isResultSet = statement.getMoreResults())
		{
			if (isResultSet)
			{
				try (ResultSet rs = statement.getResultSet())
				{
					writeResultSet(rs, header, output);
				}
			}
			else if (statement.getUpdateCount() != -1)
			{
				output.writeIntValue(MessageElement.ROW_COUNT);
				header.setRowCount(statement.getUpdateCount());
				// Update counts add up over all statements and results of the request.
				counts.rowsAffected += statement.getUpdateCount();
				header.setFetchSize(0);
				header.setParamCount(0);
				header.writeHeader(output);
			}
			else
			{
				break;
			}
		}
		// Warnings are written once, after all of the statement's results.
		writeWarnings(statement.getWarnings(), output);
	}

	/**
	 * RESULT_SET, the header (row and column counts), each column's TypeCodeMessage and label,
	 * each row as ROW and its values as strings, and RESULT_SET_END. A lazy execution's output is
	 * flushed after each fetch limit's number of rows of the request, which ends an answer there.
	 */
	private void writeResultSet(ResultSet rs, RowCountHeader header, BufferedMessageOutput output) throws SQLException, IOException
	{
		int fetchLimit = connectionInfo.executionProperties.getFetchLimit();
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount();
		List<String[]> rows = new ArrayList<String[]>();
		// All rows are read before anything is written, because the header carries the row count
		// first; the whole result is held in memory.
		while (rs.next())
		{
			String[] row = new String[columns];
			for (int i = 0; i < columns; i++)
			{
				// Every value is read with getString, so the client always gets text; SQL NULL
				// becomes null.
				row[i] = rs.getString(i + 1);
			}
			rows.add(row);
		}
		output.writeIntValue(MessageElement.RESULT_SET);
		header.setRowCount(rows.size());
		header.setFetchSize(rs.getFetchSize());
		header.setParamCount(columns);
		header.writeHeader(output);
		TypeCodeMessage type = new TypeCodeMessage();
		for (int i = 1; i <= columns; i++)
		{
			type.setTypeCode(md.getColumnType(i));
			type.writeTo(output);
			output.writeString(md.getColumnLabel(i));
		}
		for (String[] row : rows)
		{
			output.writeIntValue(MessageElement.ROW);
			for (String value : row)
			{
				output.writeString(value);
			}
			// rowsFetched counts across all result sets of the request, and with the default limit
			// nothing is flushed here. For example, a limit of 100 flushes after the 100th and
			// 200th rows of the request, even when they fall in different result sets.
			if (++counts.rowsFetched % fetchLimit == 0 && fetchLimit != ExecutionProperties.DEFAULT_FETCH_LIMIT)
			{
				output.flush();
			}
		}
		output.writeIntValue(MessageElement.RESULT_SET_END);
	}

	/**
	 * Starts a transaction: auto-commit off for transaction mode 1, on for mode 0.
	 */
	public boolean beginTransaction(ThreadLocalContext context, TxModeMessage txn, BufferedMessageOutput output) throws ServiceException
	{
		try
		{
			// Mode 0 turns auto-commit on; any other mode, not only 1, turns it off.
			requireConnection().setAutoCommit(txn.getTxMode() == 0);
			return true;
		}
		catch (SQLException e)
		{
			throw errorManager.wrapSQLException(e);
		}
	}

	public boolean endTransaction(ThreadLocalContext context, boolean commit, BufferedMessageOutput output) throws ServiceException
	{
		try
		{
			if (commit)
			{
				requireConnection().commit();
			}
			else
			{
				requireConnection().rollback();
			}
			// Warnings from the commit or rollback are sent, then cleared so the next transaction
			// end does not send them again.
			writeWarnings(connection.getWarnings(), output);
			connection.clearWarnings();
			return true;
		}
		catch (SQLException e)
		{
			throw errorManager.wrapSQLException(e);
		}
		catch (IOException e)
		{
			throw errorManager.createError(222206011, e);
		}
	}

	/**
	 * Sets the transaction isolation level (a java.sql.Connection TRANSACTION_ value).
	 */
	public boolean setTransactionOption(ThreadLocalContext context, IsolationLevelMessage txn, BufferedMessageOutput output)
			throws ServiceException
	{
		try
		{
			// The level is passed to the driver as is; a level it does not support fails as a
			// wrapped SQLException.
			requireConnection().setTransactionIsolation(txn.getIsolationLevel());
			return true;
		}
		catch (SQLException e)
		{
			throw errorManager.wrapSQLException(e);
		}
	}

	/**
	 * Writes a warning and the ones chained to it.
	 */
	private static void writeWarnings(SQLWarning first, MessageOutput output) throws IOException
	{
		// Walks the chain through getNextWarning, one message per warning, in order.
		for (SQLWarning w = first; w != null; w = w.getNextWarning())
		{
			WarningMessage.write(w, output);
		}
	}

	public synchronized LazyWriter getXdbcWriter() { return xdbcWriter; }

	/**
	 * The id and writer are set together under the lock, so getXdbcStmtId and getXdbcWriter never
	 * mix two executions.
	 */
	public synchronized void setXdbcWriter(int stmtId, LazyWriter writer)
	{
		this.xdbcStmtId = stmtId;
		this.xdbcWriter = writer;
	}

	public synchronized int getXdbcStmtId() { return xdbcStmtId; }

	/**
	 * The writer's current statement, or null when there is no writer.
	 */
	public synchronized Statement getXdbcStatement()
	{
		return xdbcWriter == null ? null : xdbcWriter.statement;
	}

	public synchronized int getXdbcExecutionId() { return xdbcExecutionId; }
	public synchronized void setXdbcExecutionId(int executionId) { this.xdbcExecutionId = executionId; }

	// OData: a session of JdbcServlet, made by SessionManager.findOrCreateSession for a
	// user's data source (none for a local one, of local mode), holds the OData service built
	// for it and when it was last used.
	private Object service;
	private ServiceSource serviceSource;
	/**
	 * Starts non-local until setServiceSource replaces it.
	 */
	private RequestInfo requestInfo = new RequestInfo(false);
	long lastUsed;

	/** What kind of request a session serves: local ones (local mode) have no data source. */
	public static class RequestInfo
	{
		private final boolean local;

		public RequestInfo(boolean local)
		{
			this.local = local;
		}

		public boolean isLocal()
		{
			return local;
		}
	}

	public synchronized Object getService() { return service; }
	public synchronized void setService(Object service) { this.service = service; }
	public ServiceSource getServiceSource() { return serviceSource; }
	public RequestInfo getRequestInfo() { return requestInfo; }
	public boolean isPersistent() { return persistent; }

	/**
	 * The source and its local flag change together. RequestInfo has a final flag, so a new one is
	 * made.
	 */
	void setServiceSource(ServiceSource source, boolean local)
	{
		serviceSource = source;
		requestInfo = new RequestInfo(local);
	}

	/**
	 * The connection to the session's data source, opened at the first call.
	 */
	public synchronized Connection openConnection(ThreadLocalContext context) throws ServiceException
	{
		// Connects with serviceSource on the first call, so the source must be set before this is
		// called; later calls return the same connection.
		if (connection == null)
		{
			connect(context, serviceSource);
		}
		return connection;
	}

	// OData v2: a session of the v2 resources (SessionManager.createSession for
	// credentials) keeps the data source it was made for (owner), the one the request names
	// (model data source) and the one it connects to (member data source, a group's member), the
	// user's name, the model read over its connection and the privacy level of its log; it is
	// active while SessionManager keeps it.
	public ServiceSource owner;
	/**
	 * Starts at the level that shows the least until it is set.
	 */
	public PrivacyLevel privacy = PrivacyLevel.ALLOWNONE;
	private ServiceSource modelDataSource;
	private String userName;
	private Object model;
	String timezone;
	/**
	 * volatile, so a change made by one thread is seen by others calling isActive.
	 */
	volatile boolean active = true;

	public ServiceSource getModelDataSource() { return modelDataSource; }
	public void setModelDataSource(ServiceSource source) { modelDataSource = source; }
	public ServiceSource getMemberDataSource() { return serviceSource; }
	/**
	 * The member data source shares the serviceSource field, so setMemberDataSource also changes
	 * getServiceSource and what openConnection connects to.
	 */
	public void setMemberDataSource(ServiceSource source) { serviceSource = source; }
	public void setUsername(String userName) { this.userName = userName; }
	public String getSessionToken() { return token; }
	public boolean isActive() { return active; }
	public synchronized Object getModel() { return model; }

	/**
	 * Takes the model in place of the one the session has (null: none, to be read again).
	 */
	public synchronized void resetModel(Object model)
	{
		this.model = model;
	}

	/**
	 * Closes the connection and takes the given one in its place (null: none).
	 */
	public synchronized void resetConnection(Connection connection)
	{
		// The old connection is closed before the given one is taken.
		close();
		this.connection = connection;
	}

	public void closeConnection(ThreadLocalContext context)
	{
		close();
	}

	/**
	 * Closes the data source connection.
	 */
	synchronized void close()
	{
		// A failed close is ignored and the field is still cleared, so a later openConnection
		// connects again.
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				// The session ends either way.
			}
			connection = null;
		}
	}
}
