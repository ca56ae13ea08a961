/*
 * Serves a binary request/response protocol over HTTP for opening database sessions, running
 * statements and fetching results in chunks, plus a JSON-style token endpoint and device
 * registration. Each POST or GET path is routed to one handler that takes a per-thread context,
 * looks up the session from a request header, writes protocol messages into a buffered writer and
 * ends every response with the byte 255 before setting the content length and flushing. Long
 * statements run on a worker thread or a lazy writer/reader pair; execute, continuation, cancel,
 * clearResult, logout and removeSession coordinate with it through the session's ExecutionState,
 * always under that object's lock. Output that is not ready is persisted and handed back as a
 * continuation token for the client to request again.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloud.message.LoginToken;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.api.internal.login.LoginHandler;
import com.ellefen.cloudservice.api.mgmt.accesscontrol.AccessControlListAPI;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.util.DateFormats;
import com.ellefen.cloudservice.util.IpAccessChecker;
import com.ellefen.cloudservice.util.JsonErrorWriter;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;

public class CloudSql extends HttpServlet
{
    static String footprint = "$Revision$";

	private static final long serialVersionUID = 1L;

	/**
	 * Filled in by init(Environment) from the shared Environment; every handler reads them, so no
	 * request may be served before init has run.
	 */
	private Environment environment;
	private ContentStore dataSourceManager;
	private com.ellefen.cloudservice.plugins.auth.PluginAuth authenticationManager;
	private SessionManager sessionManager;
	private PersistenceManager persistenceManager;
	private ErrorManager errorManager;
	private MeterSettings limits;
	private LoginHandler loginAPI;
	/**
	 * Chooses between handing execute to a WorkerThread with timed waits and running the statement
	 * inline on the request thread; continuation only looks for live worker output when this is
	 * true.
	 */
	private boolean useWorkerThread = true;
	
	/**
	 * Passed to auth so one method can serve DELETE, GET and POST on the same path; any value
	 * other than the first two is handled as POST.
	 */
	private static final int AUTH_DELETE = 1;
	private static final int AUTH_GET = 2;
	private static final int AUTH_POST = 3;

	private static final String STR_VERSION_BEFORE_LABEL_SUPPORT = "3.1.0.0";
	/**
	 * Works out to 30,010,000,000 (3×10^10 + 1×10^7); devicesPost compares client versions against
	 * it to decide whether label and driver info are read from the payload.
	 */
	private static final long LONG_VERSION_BEFORE_LABEL_SUPPORT = 
			CloudSql.toLongVersion(STR_VERSION_BEFORE_LABEL_SUPPORT);
	private static final String DEVICES_DUMMY_GUID = "00000000-0000-0000-0000-000000000000";
	
	// Time (seconds) to wait after a cancel before ending the session;
	// also used as the query timeout while canceling a statement.
	private final static int cancelTimeout = 30;

	/**
	 * Prefixed to the session id in the affinity cookie so the cookie value differs from one host
	 * to another.
	 */
	private String hostName;

	/**
	 * Takes every collaborator from the given Environment first and the local host name last; if
	 * the host name cannot be resolved the cookie prefix becomes "unknown" rather than failing
	 * servlet start-up.
	 */
	public void init(Environment env) throws ServletException
	{
		environment = env;
		authenticationManager = environment.getPluginAuth();
		this.dataSourceManager = this.environment.getDataSourceManager();
		this.errorManager = this.environment.getErrorManager();
		this.sessionManager = this.environment.getSessionManager();
		this.persistenceManager = this.environment.getPersistenceManager();
		this.useWorkerThread = this.environment.isUseWorkerThread();
		this.limits = this.environment.getMeterSettings();
		this.loginAPI = this.environment.getLoginHandler();
		
		try
		{
			this.hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ex)
		{
			this.hostName = "unknown"; 
		}
	}

	/**
	 * The container's ServletConfig is not read; all settings come from the process-wide
	 * Environment instance.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		init(Environment.getInstance());
	} 

	/**
	 * Releases the shared Environment and drops this servlet's reference; a request arriving
	 * afterwards would fail on the null field.
	 */
	public void destroy()
	{
		Environment.release();
		this.environment = null;
	}

	/**
	 * Only the /auth path accepts DELETE, where it removes an auth token; every other path,
	 * including a null one, gets the 404 reply.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse rep)
			throws ServletException, IOException
	{
		String path = req.getPathInfo();
		if ((path != null) && (path.equals("/auth")))
		{
			auth(req, rep, AUTH_DELETE);
		}
		else
		{
			invalidURLForMethod(rep, "DELETE");
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// Paths are matched exactly except the version-info prefix, which is handed to the data
		// source manager delegate; a null path or no match falls through to the 404 reply.
		String path = req.getPathInfo();
		if (path != null)
		{
			if (path.equals("/continue"))
			{
				continuation(req, res);
				return;
			}
			else if (path.equals("/cancel"))
			{
				cancel(req, res);
				return;
			}
			else if (path.equals("/clear"))
			{
				clearResult(req, res);
				return;
			}
			else if (path.equals("/logout"))
			{
				logout(req, res);
				return;
			}
			else if (path.equals("/removesession"))
			{
				removeSession(req, res);
				return;
			}
			else if (path.equals("/auth"))
			{
				auth(req, res, AUTH_GET);
				return;
			}
			else if (path.startsWith("/versioninfo"))
			{
				environment.getDataSourceManagerDelegate().handle(req, res);
		  		return; 
			}
		}
		invalidURLForMethod(res, "GET");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		String path = req.getPathInfo();
		if (path != null)
		{
			if (path.equals("/login"))
			{
				login(req, res);
				return;
			}
			else if (path.equals("/execute"))
			{
				execute(req, res);
				return;
			}
			else if (path.equals("/transaction"))
			{
				transaction(req, res);
				return;
			}
			else if (path.equals("/upload"))
			{
				upload(req, res);
				return;
			}
			else if (path.equals("/auth"))
			{
				auth(req, res, AUTH_POST);
				return;
			}
			else if (path.startsWith("/devices/"))
			{
				// The device id is whatever follows the prefix, so a bare "/devices/" passes an
				// empty string, which devicesPost rejects with 400 because it is not a UUID.
				if (this.environment.hasFlag(Environment.FlagOnPremise))
				{
					String guid = path.substring("/devices/".length());
					devicesPost(req, res, guid);
				}
				else
				{
					res.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
					res.getOutputStream().println("On premises is not supported");
					this.errorManager.createWarning(222206094);
				}
				return;
			}
			else if (path.equals("/attribute"))
			{
				attribute(req, res);
				return;
			}
		}
		invalidURLForMethod(res, "POST");
	}

	/**
	 * Adds an HttpOnly, Secure cookie whose value is the host name plus the session id and whose
	 * lifetime is the session timeout, so a front end can send later requests to the same host;
	 * nothing is set in local mode.
	 */
	private void setSessionAffinityCookie(RequestSession session, HttpServletResponse res)
	{
		if (this.environment.localMode)
			return;
		
		String sessionId = hostName + session.getId();

		Cookie cookie = new Cookie("C2S-SESSION", sessionId);
		cookie.setMaxAge(limits.getSessionTimeout());
		cookie.setHttpOnly(true);
		cookie.setSecure(true);
		// The domain is worked out once by login from the request URL; before the first login, or
		// when that failed, the cookie carries no domain.
		if (this.domain != null)
		{
			cookie.setDomain(this.domain);
		}

		res.addCookie(cookie);
	}

	/**
	 * The dedicated session-token header wins; the Authorization header is used only when it is
	 * absent or empty, and null comes back only when neither header is present.
	 */
	private String getSessionToken(HttpServletRequest req)
	{
		String sessionToken = req.getHeader("X-DataDirect-SessionToken");
		if ((sessionToken == null) || (sessionToken.length() == 0))
		{
			sessionToken = req.getHeader("Authorization");
		}
		return sessionToken;
	}

	// for PDC support
	private void populatePdcHeadersIntoLoginToken(HttpServletRequest req, LoginToken loginToken)
	{
		String header = req.getHeader("authOptions");
		if (header != null && !header.isEmpty())
		{
			loginToken.setAuthOptions(header);
		}

		header = req.getHeader("X-DataDirect-Cloud-AuthUser");
		if (header != null && !header.isEmpty())
		{
			loginToken.setUserID(header);
		}

		header = req.getHeader("X-DataDirect-AuthService");
		if (header != null && !header.isEmpty())
		{
			loginToken.setAuthService(header);
		}
	}

	/**
	 * Answers one continuation request by writing either the stored chunk bytes or a continuation
	 * token the client must send again; with a worker thread and stream 0 it may first wait for
	 * that worker to produce output and move it into storage.
	 */
	private void continuation(ThreadLocalContext context, String sessionToken, ContinuationToken chunk, com.ellefen.cloud.message.MessageOutput output, RequestSession session, ExecutionStats stats) throws IOException, ServiceException
	{   
		InputStream input = null;

		// The sync timeout is in seconds, so a value of 10 gives a 10000 ms wait both for the
		// worker and for the retry budget below.
		int delay = session.connectionInfo.executionProperties.getSyncTimeout();  // delay in seconds
		int waitTime = delay * 1000;
		// Leaving this block reads the continuation data from the persistence manager.
		readStored:
		if (this.useWorkerThread && (chunk.streamId == 0))
		{
			// Breaking out of this labelled block skips the worker handshake and goes on to read
			// the requested chunk from the persistence manager.
			ExecutionState state;
			state = session.executionState;
			synchronized (state)
			{
				// The worker is only used when it is on the same execution and its next sequence
				// number is at most one past the requested chunk; an older request falls through
				// to read already stored data.
				if ((session.worker != null) && (state.continuation.executionId == chunk.executionId) && (state.continuation.sequenceId <= chunk.sequenceId + 1))
				{
					if (state.continuation.sequenceId == chunk.sequenceId + 1)
					{
						// Exactly one request thread may wait on the worker; it registers itself
						// here and a second concurrent request for the same chunk is refused with
						// an error.
						if (state.continuationThread != null)
						{
							throw this.errorManager.createError(222206015, new RuntimeException("There is already a continuation thread"));                                    
						}
						state.continuationThread = Thread.currentThread();
					}
					else
					{
						// The worker's sequence number is behind the one requested, so there is no
						// output it could supply for this chunk.
						throw this.errorManager.createError(222206015, new RuntimeException("Worker thread not working on this continuation: " + state.continuation.sequenceId + ", " + chunk.sequenceId));
					}
				} 
				else
				{
					// No live worker for this execution, so the chunk can only come from storage.
					break readStored;
				}
			}

			try
			{
				if (session.logger.isLoggable(Level.FINER))
				{
					session.log(Level.FINER, context, "SERVLET_CONT_SLEEP", new Object[] {delay});
				}
				// An interrupt ends this wait early and is only logged; the state checks below
				// decide what happens next either way.
				Thread.sleep(waitTime);
				if (session.logger.isLoggable(Level.FINER))
				{
					session.log(Level.FINER, context, "SERVLET_CONT_WAKE");
				}
			}
			catch (InterruptedException e)
			{
				if (session.logger.isLoggable(Level.FINER))
				{
					session.log(Level.FINER, context, "SERVLET_CONT_INTERRUPTED");
				}
			}

			synchronized (state)
			{
				// Clears any leftover interrupt flag so it cannot cut short a later sleep on this
				// pooled thread.
				if (Thread.interrupted())
				{
					if (session.logger.isLoggable(Level.INFO))
					{
						session.log(Level.INFO, context, "CLEARING_INTERRUPT", new Object[] { "continuationThread == " + ((state.continuationThread == null) ? "null" : "not null") });
					}
				}

				// A cleared registration means another party released the wait during the sleep,
				// so the chunk is read from storage.
				if (state.continuationThread == null)
				{
					break readStored;
				}
				if (state.continuationThread != Thread.currentThread())
				{
					throw this.errorManager.createError(222206015, new RuntimeException("Wrong continuation thread"));
				}
				// Drops the registration before acting, so the worker will not treat this thread
				// as still waiting.
				state.continuationThread = null;

				int reqSeqId = state.continuation.sequenceId;
				// A sequence of zero or one more than two past the request means storage already
				// holds the requested chunk.
				if ((reqSeqId == 0) || (reqSeqId > chunk.sequenceId + 1))
					break readStored;

				if (state.output == null)
				{
					if (context.isConfig())
					{
						context.runtime.log(Level.CONFIG, context, "DEBUG", new String[] {"info.output is null"});
					}
					break readStored;
				}

				// The worker has written part of the result: a fresh buffer backed by storage
				// takes over its output, the current buffer is closed off with a token for the
				// next chunk and flushed to storage, and the worker is told to exit early.
				if (state.output.size() > 0)
				{
					// Worker thread has done at least some work.
					if (session.logger.isLoggable(Level.FINER))
					{
						session.log(Level.FINER, context, "SERVLET_CONT_INCOMPLETE", new Object[] {state.output.size()});
					}
					com.ellefen.cloud.message.BufferedMessageOutput newOutput = new com.ellefen.cloud.message.BufferedMessageOutput(new com.ellefen.util.BufferPool());
					// An execution id of zero is taken from the prepared statement's id if set,
					// else from the state's own execution id, so the stored chunk has a key.
					if (state.continuation.executionId == 0)
					{
						if (state.prepared.executionId == 0)
							state.continuation.executionId = state.executionId;
						else
							state.continuation.executionId = state.prepared.executionId;
					}

					try
					{
						// The new buffer stores the following chunk, keyed by the continuation
						// whose sequence is still one past the request, with the session retention
						// period as expiry.
						newOutput.setOutput(persistenceManager.openOutput(context, sessionToken, state.continuation, System.currentTimeMillis() + state.session.retentionPeriod));
					}
					catch (ServiceException e)
					{
						// If storage cannot be opened the error and terminator go into the current
						// output, the worker's further output is discarded and the worker is
						// deactivated; the stored read below then returns what was written.
						this.errorManager.writeExceptionChain(e, state.output);
						state.output.writeByte(255);
						((com.ellefen.cloud.message.BufferedMessageOutput)state.output).flush();
						newOutput.setOutput(new DiscardOutputStream());
						state.output = newOutput;
						state.earlyExit = true; // Force early exit from worker thread.
						if (session.worker != null)
						{
							session.worker.active = false;
						}
						break readStored;                     	
					}
					// Writes the token for the next chunk into the current output, then increments
					// so the worker's following switch uses the sequence after that.
					state.continuation.write(state.output);
					state.continuation.sequenceId++;

					((com.ellefen.cloud.message.BufferedMessageOutput)state.output).flush();
					state.earlyExit = true; // Force early exit from worker thread.
					state.output = newOutput;
					break readStored;
				}

				if (session.logger.isLoggable(Level.FINER))
				{
					session.log(Level.FINER, context, "SERVLET_CONT_REPEAT");
				}

				// Nothing was produced yet, so an empty entry is created and closed for this chunk
				// and the same token is returned for the client to repeat the request.
				persistenceManager.openOutput(context, sessionToken, chunk, System.currentTimeMillis() + session.retentionPeriod).close();
				chunk.write(output);
				return;
			}
		}

		input = persistenceManager.openInput(context, sessionToken, chunk, stats, session.retentionPeriod);

		if (session.logger.isLoggable(Level.FINER))
		{
			session.log(Level.FINER, "SERVLET_CONT_REQUEST", new Object[] {chunk});
		}

		if (input == null)
		{
			if (context.isLoggable(Level.CONFIG))
			{
				context.beginMessage("Continuation data unavailable");
				context.logConfig();	
			}

			//Do exponential retry on continuation requests
			int reps = 250;
			// Retry delays double from 250 ms, capped at 5000 ms and cut so the total never
			// exceeds the sync wait; for a 10000 ms wait the sleeps are 250, 500, 1000, 2000, 4000
			// and 2250, then the token is returned.
			int interval = 0;
			do
			{
				try
				{
					if (session.logger.isLoggable(Level.FINER))
					{
						session.log(Level.FINER, context, "SERVLET_CONT_SLEEP", new Object[] {reps});
					}
					Thread.sleep(reps);
					if (session.logger.isLoggable(Level.FINER))
					{
						session.log(Level.FINER, context, "SERVLET_CONT_WAKE");
					}
				}
				catch (InterruptedException e)
				{
					if (session.logger.isLoggable(Level.FINER))
					{
						session.log(Level.FINER, context, "SERVLET_CONT_INTERRUPTED");
					}
				}

				input = persistenceManager.openInput(context, sessionToken, chunk, stats, session.retentionPeriod);
				if (session.logger.isLoggable(Level.FINER))
				{
					session.log(Level.FINER, "SERVLET_CONT_REQUEST", new Object[] {chunk});
				}

				if (input != null)
				{
					break;
				}

				// With a zero wait one 250 ms sleep still happens, after which the total already
				// reaches the limit and the token goes back unchanged.
				interval += reps;
				if (interval < waitTime)
				{
					reps *= 2;
					if ((interval + reps) > waitTime)
					{
						reps = waitTime - interval;
					}
					else
					{
						if (reps > 5000)
						{
							reps = 5000;
						}
					}
					continue;
				}
				else
				{
					if (context.isLoggable(Level.CONFIG))
					{
						context.beginMessage("Continuation data unavailable -- returning continuation token so client will retry");
						context.logConfig();	
					}
					chunk.write(output);
					return;
				}
			}
			while (true);
		}

		// Row counts were kept per token by execute when the chunk was first stored; removing the
		// entry means a repeated fetch of the same chunk records no rows.
		stats.rowsOf(session.chunkRows.remove(chunk.toString()));
		byte[] bytes = new byte[4096];
		int len;

		try
		{
			// The stored chunk is copied through unchanged in 4096-byte blocks; the stream is
			// closed even if writing fails.
			while ((len = input.read(bytes)) > 0)
			{
				output.writeBytes(bytes, 0, len);
			}
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * HTTP entry point for a continuation fetch: it reads the session and chunk coordinates,
	 * delegates to the method above, turns a ServiceException into an error chain in the response
	 * and records usage and log fields in the finally block.
	 */
	private void continuation(HttpServletRequest req, HttpServletResponse res) throws IOException
	{   
		ThreadLocalContext context = this.environment.systemContext("[continuation]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nOut = 0;
		ContinuationToken chunk = new ContinuationToken();
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		ExecutionStats stats = new ExecutionStats();
		
		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			output.setOutput(res.getOutputStream());

			res.setContentType("application/octet-stream");

			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = this.sessionManager.getSession(sessionToken, false, true, false, null, context);
				// Once the session has been found, the request headers are no longer dumped to the
				// log, which happens only when session lookup failed.
				internalFlag = false;
				setSessionAffinityCookie(session, res);               

				// Missing parameters become 0, and a non-numeric one raises a warning that ends in
				// the error branch below.
				chunk.executionId = getUriParameterAsInt(req, "exec_id", 0);
				chunk.streamId = getUriParameterAsInt(req, "stream_id", 0);
				chunk.sequenceId = getUriParameterAsInt(req, "seq_id", 0);
				continuation(context, sessionToken, chunk, output, session, stats);
			}
			catch (ServiceException se)
			{
				ThreadLocalContext threadLocalContext = Environment.getThreadLocalContext();
				if (threadLocalContext.isConfig())
				{
					threadLocalContext.beginMessage("CloudSql.continuation() failed, adding error to response");
					threadLocalContext.logAtWithCause(Level.CONFIG, se);
				}

				// For a stream chunk, an error with nothing written yet is preceded by the stream
				// header so the client can parse the error inside a stream response.
				if ((output.size() <= 0) && (chunk.streamId > 0))
				{
					output.writeStreamHeader();
				}
				this.errorManager.writeExceptionChain(se, output);
				output.writeByte(255);
			}
			nOut = output.size();
			res.setContentLength(nOut);
			output.flush();

			success = true;
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			// Usage is charged to the context's runtime session, which is what is available when
			// the lookup itself failed.
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, 0, nOut, stats.rowsFetched, stats.bytesFetched);

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesOut", nOut);
				chunk.describe(context);
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				if (stats.rowsAffected >= 0)
				{
					context.appendField("rowsAffected", stats.rowsAffected);
				}
				if (stats.rowsFetched >= 0)
				{
					context.appendField("rowsFetched", stats.rowsFetched);
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Deactivates any worker of the session and then removes the session; lookup failures are
	 * wrapped in a new error, and the response always ends with the terminator byte.
	 */
	private void removeSession(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[removeSession]");

		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			output.setOutput(res.getOutputStream());
			res.setContentType("application/octet-stream");

			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = null;
				try
				{
					session = this.sessionManager.getSession(sessionToken, false, false, false, null, context);
				}
				catch (ServiceException e)
				{
					throw this.errorManager.createError(222206015, e);
				}

				if (session != null)
				{
					ExecutionState state = session.executionState;
					// Only the flag is cleared under the lock; the worker is expected to notice
					// it, and removal proceeds without waiting.
					synchronized (state)
					{
						//Mark active thread, if any, to exit.
						if (session.worker != null)
						{
							session.worker.active = false;
						}
					}
				}
				this.sessionManager.removeSession(context, sessionToken);
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}

			output.writeByte(255);
			res.setContentLength(output.size());
			output.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
	}

	/**
	 * Ends a session: if a worker is running it is asked to stop and this thread waits up to
	 * cancelTimeout seconds, logs a warning if the stop looked incomplete, and destroys the
	 * session only after the response has been sent.
	 */
	private void logout(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[logout]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nOut = 0;
		String sessionToken = null;
		RequestSession session = null;
		boolean workerCanceled = false;
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		boolean deleteSession = false;
		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			output.setOutput(res.getOutputStream());
			res.setContentType("application/octet-stream");

			try
			{
				sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				internalFlag = false;
				try
				{
					session = this.sessionManager.getSession(sessionToken, false, false, false, null, context);
				}
				catch (ServiceException e)
				{
					this.errorManager.createError(222206015, e);
				}

				// Breaking out of this labelled block skips the worker shutdown when there is no
				// session or no worker.
				stopWorker:
				if (session != null)
				{
					WorkerThread worker;
					Thread thread;
					ExecutionState state = session.executionState;
					synchronized (state)
					{
						//Mark active thread, if any, to exit.
						worker = session.worker;
						if (worker == null)
							break stopWorker;

						// Registering as the logout thread lets whatever finishes the worker find
						// and interrupt this thread instead of waiting the full 30 seconds.
						worker.active = false;
						session.executionState.logoutThread = Thread.currentThread();
						workerCanceled = true;
					}

					boolean timedout;
					try
					{
						// The flag names stand as written: an interrupt sets timedout to true,
						// while a full 30-second sleep sets it to false.
						Thread.sleep(cancelTimeout*1000);
						timedout = false;
					}
					catch (InterruptedException e)
					{
						timedout = true;
					}

					synchronized (state)
					{
						thread = session.executionState.logoutThread;
						if (thread == Thread.currentThread())
						{
							session.executionState.logoutThread = null;
						}
						// A warning with both threads and workers is recorded when the full wait
						// elapsed, or when the session still has a worker after an interrupt.
						if (!timedout || (session.worker != null))
						{
							Thread continuationThread = session.executionState.continuationThread;

							this.errorManager.createWarning(222206015, new RuntimeException("Possible logout problem: " + timedout + ", " + Thread.currentThread() + ", " + worker.toString() + ", " + thread + ", " + continuationThread + ", " + ((session.worker == null) ? "null" : session.worker.toString())));
						}
					}
				}

				// Set only when no ServiceException occurred, so a failed token check or lookup
				// never destroys a session.
				deleteSession = true;
				success = true;
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}

			output.writeByte(255);
			nOut = output.size();
			res.setContentLength(nOut);
			output.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			if (session != null)
			{
				long endCPU = context.threadBean.getCurrentThreadCpuTime();
				session.usage.record(endCPU - startCPU, 0, nOut);
				this.environment.getCacheManager().update(session.usage, context);
			}

			if (context.isInfo())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesOut", nOut);
				if (session == null)
				{
					context.appendField("sessionToken", sessionToken);
				}
				if (workerCanceled)
				{
					context.appendField("workerCanceled", workerCanceled);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				context.logInfo();
			}

			// Destruction comes after the usage record and the log line, which still need the
			// session's data; a failure here is only logged as a warning.
			if (deleteSession)
			{
				try
				{
					this.sessionManager.destroySession(context, sessionToken);
				}
				catch (ServiceException e)
				{
					context.beginMessage("Error destroying session: " + e);
					context.logWarning();	
				}
			}
		}
	}

	/**
	 * Cancels a running statement chosen by stmt_id: a lazily executed one goes through the
	 * session's writer and statement, while the current execution goes through the worker flags
	 * and the statement held in ExecutionState.
	 */
	private void cancel(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[cancel]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nOut = 0;
		RequestSession session = null;
		String sessionToken = null;
		boolean success = false;
		int stmtId = -1;
		boolean stmtCanceled = false;
		boolean workerCanceled = false;
		boolean lazy = false;
		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			output.setOutput(res.getOutputStream());
			res.setContentType("application/octet-stream");

			try
			{
				sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				session = this.sessionManager.getSession(sessionToken, false, false, false, null, context);

				if (session != null)
				{
					setSessionAffinityCookie(session, res);
					stmtId = getUriParameterAsInt(req, "stmt_id", 0);
					LazyWriter xdbcwriter = session.getXdbcWriter();

					Statement xdbcStmt = session.getXdbcStatement();
					// A non-zero id equal to the session's lazy statement id selects the lazy
					// path; id 0 never matches it.
					if ((0 != stmtId) && (stmtId == session.getXdbcStmtId()))
					{
						lazy = true;
						if (xdbcwriter != null)
						{
							workerCanceled = true;
							xdbcwriter.cancel();
						}
						if (xdbcStmt != null)
						{
							stmtCanceled = cancelStmt(context, this.errorManager, xdbcStmt, stmtId);
						}
					}
					else if (stmtId == session.executionState.executionId)
					{
						// The worker is marked inactive and canceled, and the statement is taken
						// out of the state under the lock, so only one of cancel or clearResult
						// will cancel it.
						ExecutionState state = session.executionState;
						synchronized (state)
						{
							//Mark active thread, if any, to exit.
							WorkerThread worker = session.worker;
							if (worker != null)
							{
								worker.active = false;
								worker.canceled = true;
								workerCanceled = true;
							}
							xdbcStmt = state.statement;
							state.statement = null;
						}

						if (xdbcStmt != null)
						{
							stmtCanceled = cancelStmt(context, this.errorManager, xdbcStmt, stmtId);
						}
					}
				}
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}

			output.writeByte(255);
			nOut =  output.size();
			res.setContentLength(nOut);
			output.flush();

			success = true;            
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			if (session != null)
			{
				long endCPU = context.threadBean.getCurrentThreadCpuTime();
				session.usage.record(endCPU - startCPU, 0, nOut);
			}

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("stmtId", stmtId);
				context.appendField("bytesOut", nOut);
				context.appendField("stmtCanceled", stmtCanceled);            
				context.appendField("workerCanceled", workerCanceled);            
				context.appendField("lazy", lazy);            
				if (session == null)
				{
					context.appendField("sessionToken", sessionToken);
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Clears a stored result: with a stream id only that stream is cleared, otherwise any worker
	 * on that execution is stopped, its statement canceled and all stored data for the execution
	 * removed.
	 */
	private void clearResult(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[clearResult]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nOut = 0;
		int stmtId = 0;
		int xid = 0;
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		boolean stmtCanceled = false;
		Statement xdbcStmt = null;
		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			output.setOutput(res.getOutputStream());
			res.setContentType("application/octet-stream");

			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = this.sessionManager.getSession(sessionToken, false, true, false, null, context);
				internalFlag = false;
				setSessionAffinityCookie(session, res);

				stmtId = getUriParameterAsInt(req, "exec_id", 0);
				xid = getUriParameterAsInt(req, "stream_id", 0);
				if (0 != xid)
				{
					persistenceManager.clearStream(context, sessionToken, stmtId, xid);
				}
				else
				{
					// The worker is only touched when it is working on the execution named in the
					// request; otherwise only the stored data is cleared.
					ExecutionState state = session.executionState;
					synchronized (state)
					{
						//Mark active thread, if any, to exit.
						if ((session.worker != null) && (state.executionId == stmtId))
						{
							session.worker.active = false;
							xdbcStmt = state.statement;
							state.statement = null;
						}
					}

					if (xdbcStmt != null)
					{
						// A failed cancel is written to the response but does not stop the stored
						// data from being cleared.
						try
						{
							stmtCanceled = cancelStmt(context, this.errorManager, xdbcStmt, stmtId);
						}
						catch (ServiceException se)
						{
							this.errorManager.writeExceptionChain(se, output);
						}
					}

					persistenceManager.clearExecution(context, sessionToken, stmtId);
				}

				success = true;
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}

			output.writeByte(255);
			nOut =  output.size();
			res.setContentLength(nOut);
			output.flush();

			success = true;            
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, 0, nOut);

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesOut", nOut);
				if (0 != stmtId)
				{
					context.appendField("executionId", stmtId);
					if (null != xdbcStmt)
					{
						context.appendField("stmtCanceled", stmtCanceled);            
					}
				}
				if (0 != xid)
				{
					context.appendField("streamId", xid);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Cancels a JDBC statement and returns true if cancel() returned normally; a driver that does
	 * not support cancel yields false, and any other SQLException becomes a warning
	 * ServiceException.
	 */
	public static boolean cancelStmt(ThreadLocalContext context, ErrorManager errorManager, java.sql.Statement xdbcStmt, int stmtId)
		throws ServiceException
	{
		int qTimeout = 30;

		boolean stmtCanceled = false;

		try
		{
			try
			{
				// The original timeout is restored after the cancel
				try
				{
					qTimeout = xdbcStmt.getQueryTimeout();
					// When the current query timeout is anything but 30 it is set to cancelTimeout
					// for the cancel and put back in the finally block; at exactly 30 nothing
					// changes.
					if (qTimeout != 30)
					{
						xdbcStmt.setQueryTimeout(cancelTimeout);
					}
				}
				catch (Throwable e)
				{
					if (context.isConfig())
					{
						context.beginMessage("getQueryTimeout or setQueryTimeout failed");
						context.logConfigException(e);
					}
					// On a failure reading or setting the timeout, qTimeout is forced to 30 so the
					// finally block does not try to restore it.
					qTimeout = 30;
				}
				xdbcStmt.cancel();
				stmtCanceled = true;
			}
			catch (SQLFeatureNotSupportedException e)
			{
				// This catch must stay ahead of the SQLException one because it is a subclass; an
				// unsupported cancel is only logged and the method returns false.
				if (context.isConfig())
				{
					context.resetMessage();
					context.append(e.getMessage());
					context.logConfig();
				}
			}
			catch (java.sql.SQLException e)
			{
				// The statement id and driver message go into the warning.
				throw errorManager.createWarning(222206052, new Object[] {stmtId, e.getMessage()});
			}
		}
		finally
		{
			if (qTimeout != 30)
			{
				try
				{
					xdbcStmt.setQueryTimeout(qTimeout);
				}
				catch (Throwable e)
				{
					if (context.isConfig())
					{
						context.beginMessage("setQueryTimeout failed");
						context.logConfigException(e);
					}
				}
			}
		}
		return stmtCanceled;
	}

	/**
	 * Handles one transaction command whose first body byte selects begin, commit, rollback or an
	 * isolation-level change; the session is released in the finally block once it was obtained.
	 */
	private void transaction(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[transaction]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nIn = 0;
		int nOut = 0;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		boolean success = false;
		boolean deleteSession = false;
		com.ellefen.cloud.message.MessageElement txn = null;

		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			com.ellefen.cloud.message.MessageFormatter input = context.messageFormatter;

			ServletInputStream sis = req.getInputStream();
			ServletOutputStream sos = res.getOutputStream();

			output.setOutput(sos);
			input.setInput(sis);
			res.setContentType("application/octet-stream");

			output.setOutput(sos);

			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = this.sessionManager.getSession(sessionToken, true, true, false, null, context);
				internalFlag = false;
				deleteSession = true;
				setSessionAffinityCookie(session, res);

				// Begin and the isolation-level change read a further message from the body,
				// commit and rollback read nothing more.
				int prefix = input.readByte();

				switch(prefix)
				{
				case 56: // begin transaction
					txn = new com.ellefen.cloud.message.TxModeMessage();
					txn.readFrom(input);
					success = session.beginTransaction(context, (com.ellefen.cloud.message.TxModeMessage)txn, output);
					break;
				case 57: // commit
					txn = com.ellefen.cloud.message.TransactionMessages.COMMIT;
					success = session.endTransaction(context, true, output);
					break;
				case 58: // rollback
					txn = com.ellefen.cloud.message.TransactionMessages.ROLLBACK;
					success = session.endTransaction(context, false, output);
					break;
				case 59:
					txn = new com.ellefen.cloud.message.IsolationLevelMessage();
					txn.readFrom(input);
					success = session.setTransactionOption(context, (com.ellefen.cloud.message.IsolationLevelMessage)txn, output);
					break;
				default:
					// An unknown prefix is reported in hex, so byte 0x3C shows as "3c".
					throw this.errorManager.createWarning(222206005, Integer.toHexString(prefix));
				}
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}

			nIn = input.bytesRead();
			input.close();

			output.writeByte(255);
			nOut =  output.size();
			res.setContentLength(nOut);
			output.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, nIn, nOut);
			// Release happens only after a session was obtained; a failed lookup leaves nothing to
			// release.
			if (deleteSession)
			{
				this.sessionManager.releaseSession(session);
			}

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesIn", nIn);
				context.appendField("bytesOut", nOut);
				if (txn != null)
				{
					describe(txn, context);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Stores a chunk of client input for a running execution under the continuation key given in
	 * the query, and answers with that token and, when more input will follow, the token for the
	 * next sequence.
	 */
	private void upload(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[upload]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nIn = 0;
		int nOut = 0;
		ContinuationToken chunk = new ContinuationToken();
		ContinuationToken output = null;
		int more = 0;
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput messageToClient = context.messageWriter;
			ServletInputStream bodyFromClient = req.getInputStream();
			ServletOutputStream bodyToClient = res.getOutputStream();
			res.setContentType("application/octet-stream");

			messageToClient.setOutput(bodyToClient);
			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = this.sessionManager.getSession(sessionToken, false, true, false, null, context);
				internalFlag = false;
				setSessionAffinityCookie(session, res);

				chunk.executionId = getUriParameterAsInt(req, "exec_id", 0);
				chunk.streamId = getUriParameterAsInt(req, "stream_id", 0);
				chunk.sequenceId = getUriParameterAsInt(req, "seq_id", 0);
				more = getUriParameterAsInt(req, "more", 0);
				int stmtId = getUriParameterAsInt(req, "stmt_id", 0);
				// Older clients send only stmt_id, which then stands in for the execution id.
				if (chunk.executionId == 0)
				{
					chunk.executionId = stmtId;	
				}

				long expiration = System.currentTimeMillis() + session.retentionPeriod;
				// The whole body is streamed into storage in 4096-byte blocks, and nIn counts the
				// bytes received.
				OutputStream inputForWorker = persistenceManager.openOutput(context, sessionToken, chunk, expiration);
				byte[] bytes = new byte[4096];
				int len = bodyFromClient.read(bytes, 0, bytes.length);
				while (len > 0)
				{
					nIn += len;
					inputForWorker.write(bytes, 0, len);
					len = bodyFromClient.read(bytes, 0, bytes.length);
				}
				// With more=1 a token for sequence+1 is written at the end of the stored chunk, so
				// the reader of this chunk knows where the next part will be.
				if (more == 1)
				{
					output = chunk.copy();
					output.sequenceId++;
					com.ellefen.cloud.message.BufferedMessageOutput temp = new com.ellefen.cloud.message.BufferedMessageOutput(context.sink);
					temp.setOutput(inputForWorker);
					output.write(temp);
					temp.flush();
				}

				inputForWorker.close();
				// The reply always carries the stored chunk's token, followed by the next token
				// when one was created.
				chunk.write(messageToClient);
				if (output != null)
				{
					output.write(messageToClient);
				}
				success = true;
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, messageToClient);
			}

			messageToClient.writeByte(255);
			nOut =  messageToClient.size();
			res.setContentLength(nOut);
			messageToClient.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, nIn, nOut);

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesIn", nIn);
				context.appendField("bytesOut", nOut);
				chunk.describe(context);
				context.appendField("more", more);
				if (output != null)
				{
					output.describe(context);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Runs a statement through a LazyWriter on the executor and streams rows straight to the
	 * client for up to the sync timeout; if not finished, a LazyReader keeps draining the writer
	 * into storage and the client gets a continuation token.
	 */
	private void lazyExecute(ThreadLocalContext context, com.ellefen.cloud.message.MessageFormatter pi, OutputStream output,
		int executionId, ExecutionProperties xp)

		throws IOException {  // NOPMD suppress ExceptionTypeChecking rule from PMD

		ExecutionStats stats = new ExecutionStats();
		boolean success = false;
		RequestSession session = context.runtime;  
		long startCPU = context.threadBean.getCurrentThreadCpuTime();
		boolean complete = true;
		long startTime = 0;
		int remoteGetCount = 0;
		ExecutionMetrics metrics = session.metrics;
		if (null != metrics)
		{
			startTime = DateFormats.currentTimeMillis;
		}
		try
		{
			int maxRows = 0;

			maxRows = xp.getMaxRows();
			LazyCallback lazyCallback = new LazyCallback(this.environment, xp.getLazyOptions());
			LazyWriter writer = new LazyWriter("Lazy-" + executionId + "-Writer", pi, session, lazyCallback);
			writer.requestTag = session.requestTag;
			// Registering the writer under the execution id lets cancel find it by stmt_id.
			session.setXdbcWriter(executionId, writer);
			this.environment.getExecutorService().execute(writer);  // Start lazy thread
			int sync = session.connectionInfo.executionProperties.getSyncTimeout(); // maximum sync request duration in seconds.
			// Returns true when the result was fully sent within the sync timeout and max-rows
			// limit.
			complete = LazyTransfer.transfer(writer, output, sync, maxRows, stats, context);
			remoteGetCount = (stats.rowsFetched > 0) ? stats.rowsFetched : 0;
			// With no statement info the metrics are dropped, so the reader below gets null;
			// otherwise the partial or complete run is recorded and only a complete one is
			// reported.
			if (null == writer.statementInfo)
			{
				metrics = null;
			}
			else if (null != metrics)
			{
				metrics.record(writer.statementInfo, complete, startTime, DateFormats.currentTimeMillis, remoteGetCount, (stats.rowsAffected > 0) ? stats.rowsAffected : 0);
				if (complete) {
					session.metricsReporter.report(metrics, context);
				}
			}
			if (!complete)
			{
				ContinuationToken chunk = new ContinuationToken();
				long expirationTime = this.environment.getCloudDbSettings().getRetentionPeriod();
				// Storage expiry is the configured retention period added to the current time; the
				// new token's execution id is saved on the session for cancel.
				OutputStream temp = environment.getPersistenceManager().createOutput(context, session.token, chunk, expirationTime + DateFormats.currentTimeMillis, 0);                

				session.setXdbcExecutionId(chunk.getExecutionId());
				if (context.isInfo())
				{
					context.beginMessage("setXdbcWriter()");
					context.appendField("session", session.toString());
					context.appendField("session.xdbcExecutionId", session.getXdbcExecutionId());
					context.appendField("token.executionId", chunk.getExecutionId());
					context.appendField("stmtId", executionId);
					context.logInfo();
				}
				LazyReader reader = new LazyReader("Lazy-" + executionId + "-Reader", writer, temp, maxRows, chunk, metrics);               
				this.environment.getExecutorService().execute(reader);   // Start lazy-wrapper thread

				com.ellefen.cloud.message.BufferedMessageOutput finalOutput = new com.ellefen.cloud.message.BufferedMessageOutput(null);
				finalOutput.setOutput(output);
				chunk.write(finalOutput);
				finalOutput.flush();
				// The reader thread keeps using the request input, so mark mode is ended and the
				// input is not closed here; only the output is closed.
				com.ellefen.cloudservice.util.SafeInputStream safeInput = (com.ellefen.cloudservice.util.SafeInputStream)pi.getInput();
				safeInput.endMark();  // no longer in mark mode
				output.close();
				success = true; 
				return;
			}

			pi.close();
			output.close();
			success = true; 
		}
		catch (ServiceException e)
		{
			// Errors go to the raw output through a separate buffer, ending with the terminator
			// byte.
			com.ellefen.cloud.message.BufferedMessageOutput finalOutput = new com.ellefen.cloud.message.BufferedMessageOutput(new com.ellefen.util.BufferPool());
			finalOutput.setOutput(output);

			context.environment.getErrorManager().writeExceptionChain(e, finalOutput);
			finalOutput.writeByte(255);
			finalOutput.flush();
		}
		catch (IOException e)
		{
			this.errorManager.logIOException(context, e);       	 
			throw e;
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so the executor thread still sees it.
			context.beginMessage("lazyExecute interrupted");
			context.logConfigException(e);
			Thread.currentThread().interrupt();
		}
		finally
		{
			// Negative fetched counts from stats are recorded as zero.
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			long metricsCpu = endCPU - startCPU;
			session.usage.record(metricsCpu, 0, 0, remoteGetCount, (stats.bytesFetched > 0) ? stats.bytesFetched : 0);
			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				stats.describe(context);
				context.appendField("stmtId", executionId);
				context.appendField("done", complete);
				context.appendField("cpu", metricsCpu);
				context.logConfig();
			}
		}
	}

	/**
	 * Executes one statement request: after session lookup it either takes the lazy path or reads
	 * the request and runs it inline or on a WorkerThread, waiting up to the sync timeout before
	 * answering with the result or a continuation token.
	 */
	private void execute(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[execute]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nIn = 0;
		int nOut = 0;
		boolean isPartial = false;
		boolean deleteSession = false;
		boolean isWorkerComplete = false;
		int executionId = 0;
		int stmtId = -1;
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		String worker = null;
		ExecutionStats stats = null;
		boolean lazy = false;
		try
		{
			com.ellefen.util.BufferPool output = new com.ellefen.util.BufferPool();
			com.ellefen.cloud.message.BufferedMessageOutput messageToClient = null;
			com.ellefen.cloud.message.MessageOutput usedClient = null;
			com.ellefen.cloud.message.MessageFormatter requestPrefix = new com.ellefen.cloud.message.MessageFormatter(output);

			ServletInputStream bodyFromClient = req.getInputStream();
			ServletOutputStream bodyToClient = res.getOutputStream();
			com.ellefen.cloudservice.util.SafeInputStream safeInput = new com.ellefen.cloudservice.util.SafeInputStream(bodyFromClient);
			requestPrefix.setInput(safeInput);
			res.setContentType("application/octet-stream");

			try
			{
				String sessionToken = getSessionToken(req);
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				// The session is obtained in a form that needs releasing; deleteSession tracks
				// whether this request still has to do that.
				RequestSession session = this.sessionManager.getSession(sessionToken, true, true, false, null, context);
				if (null != session.metrics)
				{
					session.metrics.setClient(req.getRemoteAddr() + ":" + String.valueOf(req.getRemotePort()));
				}
				deleteSession = false;
				internalFlag = false;
				stmtId = getUriParameterAsInt(req, "stmt_id", 0);
				ExecutionProperties xp = session.connectionInfo.executionProperties; 
				// Any fetch limit other than 1000000 takes the lazy path, which writes its own
				// response and usage record, so the finally block below returns early.
				if (xp.getFetchLimit() != 1000000)
				{
					lazy = true;
					lazyExecute(context, requestPrefix, bodyToClient, stmtId, xp);
					return;
				}

				messageToClient = new com.ellefen.cloud.message.BufferedMessageOutput(output);
				usedClient = messageToClient;
				messageToClient.setOutput(bodyToClient);
				// Leaving this block goes on to send the response.
				respond:
				try
				{
					// From here a failure releases the session, until it is handed to the worker
					// below.
					deleteSession = true;
					setSessionAffinityCookie(session, res);

					if (this.useWorkerThread)
					{
						// The whole body is read into memory first, doubling the buffer whenever
						// it is full, so a 9000-byte body grows it from 4096 to 8192 to 16384
						// bytes.
						byte[] bytes = new byte[4096];
						int len = requestPrefix.read(bytes, 0, bytes.length);
						int offset = 0;
						while (len > 0)
						{
							offset += len;
							if ((bytes.length - offset) == 0)
							{	// Grow the buffer.
								byte[] temp = new byte[bytes.length * 2];
								System.arraycopy(bytes, 0, temp, 0, bytes.length);
								bytes = temp;
							}	
							len = requestPrefix.read(bytes, offset, bytes.length - offset);
						}
						com.ellefen.cloud.message.MessageFormatter formatter = new com.ellefen.cloud.message.MessageFormatter(output);
						formatter.setInput(new ByteArrayInputStream(bytes, 0, offset));
						nIn = offset;

						// The state is fully reset and this thread registered as the waiting
						// thread before the worker is started, because the worker reads them once
						// it runs.
						WorkerThread thread = this.environment.acquireWorkerThread();
						ExecutionState state = session.executionState;
						state.continuationThread = Thread.currentThread();
						state.logoutThread = null;
						state.executionId = stmtId;
						state.input = formatter;
						state.output = messageToClient;
						state.earlyExit = false;
						state.stats.reset();
						state.continuationStats.reset();
						state.traceId = TraceFilter.getTraceId();
						thread.state = state;
						session.worker = thread;
						thread.active = true;
						// The worker now owns the session, so this request must not release it.
						deleteSession = false;
						worker = thread.toString();
						this.environment.getExecutorService().execute(thread);

						// Give the worker thread time to complete.
						try
						{
							int sync = session.connectionInfo.executionProperties.getSyncTimeout(); // maximum sync request duration in seconds.
							int waitTime = sync * 1000; 
							if (session.logger.isLoggable(Level.FINER))
							{
								session.log(Level.FINER, context, "SERVLET_EXE_SLEEP", new Object[] {sync});
							}
							// An interrupt during the wait is logged only; the checks under the
							// lock below decide the outcome.
							Thread.sleep(waitTime);
							if (session.logger.isLoggable(Level.FINER))
							{
								session.log(Level.FINER, context, "SERVLET_EXE_WAKE");
							}
						}
						catch (InterruptedException e)
						{
							if (session.logger.isLoggable(Level.FINER))
							{
								session.log(Level.FINER, context, "SERVLET_EXE_INTERRUPTED");
							}
						}

						synchronized (state)
						{
							if (Thread.interrupted())
							{
								if (session.logger.isLoggable(Level.INFO))
								{
									session.log(Level.INFO, context, "CLEARING_INTERRUPT", new Object[] { "continuationThread == " + ((state.continuationThread == null) ? "null" : "not null") });
								}
							}
							// Still being registered means the worker has not released this
							// thread; otherwise the registration was cleared during the wait,
							// which is treated as completion.
							if (state.continuationThread == Thread.currentThread())
							{
								state.continuationThread = null;

								// The worker has already moved its output away from the response
								// buffer, so the response carries what it had written and the run
								// is reported under the continuation's execution id.
								if (state.output != messageToClient)
								{
									if (session.logger.isLoggable(Level.FINER))
									{
										session.log(Level.FINER, context, "SERVLET_COMPLETE_CONT", new Object[] {state.continuation.executionId});
									}

									executionId = state.continuation.executionId;
									stats = state.continuationStats;
								}
								else
								{
									if (session.logger.isLoggable(Level.FINER))
									{
										session.log(Level.FINER, context, "SERVLET_INCOMPLETE", new Object[] {messageToClient.size()});
									}
									com.ellefen.cloud.message.BufferedMessageOutput messageToServer = new com.ellefen.cloud.message.BufferedMessageOutput(new com.ellefen.util.BufferPool());

									// The execution id is filled in the same way as in
									// continuation: the prepared id if set, otherwise the state's
									// own id.
									if (state.continuation.executionId == 0)
									{
										if (state.prepared.executionId == 0)
										{
											state.continuation.executionId = state.executionId;
										}
										else
										{
											state.continuation.executionId = state.prepared.executionId;
										}
									}
									try
									{
										// Later worker output goes to storage under the current
										// continuation key, with the session retention period as
										// expiry.
										messageToServer.setOutput(persistenceManager.openOutput(context, sessionToken, state.continuation, System.currentTimeMillis() + session.retentionPeriod));
									}
									catch (ServiceException e)
									{
										// Storage failure puts the error and terminator into the
										// response, discards further worker output, asks the
										// worker to exit and goes straight to sending the
										// response.
										this.errorManager.writeExceptionChain(e, messageToClient);
										messageToClient.writeByte(255);
										messageToServer.setOutput(new DiscardOutputStream());
										state.output = messageToServer;
										state.earlyExit = true; // Force early exit from worker thread.
										if (session.worker != null)
										{
											session.worker.active = false;
										}
										break respond;
									}	
									// The stats are saved per token so continuation can charge the
									// rows when that chunk is fetched.
									session.chunkRows.put(state.continuation.toString(), state.continuationStats);
									state.continuation.write(messageToClient);

									stats = state.stats;
									state.continuation.sequenceId++;

									state.output = messageToServer;
									state.earlyExit = true;
									state.stats.reset();
									isPartial = true;
								}
								// The request body has been fully read, so mark mode on the input
								// is ended either way.
								safeInput.endMark();
							}
							else
							{
								if (session.logger.isLoggable(Level.FINER))
								{
									session.log(Level.FINER, "SERVLET_COMPLETE");
								}

								isWorkerComplete = true;
								// Continuation stats are used whenever a continuation was created,
								// so rows from earlier chunks are not mixed with the final
								// chunk's.
								stats = (state.continuation.executionId > 0) ? state.continuationStats : state.stats; // don't mix up cont and complete stats
							}
						}
					}
					else
					{
						stats = new ExecutionStats();
						// Inline execution may return a different output than the one passed in;
						// usedClient tracks which one gets the terminator and flush.
						usedClient = session.execute(requestPrefix, messageToClient, context, stats);    
						nIn = requestPrefix.bytesRead();
						isWorkerComplete = true;                        
					}   		
					success = true;
				}
				finally
				{
					// Runs only when the session was not handed to a worker.
					if (deleteSession)
					{
						this.sessionManager.releaseSession(session);
					}
				}
			}
			catch (ServiceException se)
			{
				// Errors before the response buffer existed get a buffer created here so they can
				// still be written.
				if (messageToClient == null)
				{
					messageToClient = new com.ellefen.cloud.message.BufferedMessageOutput(output);
					usedClient = messageToClient;
					messageToClient.setOutput(bodyToClient);
				}
				this.errorManager.writeExceptionChain(se, messageToClient);
				if (this.useWorkerThread)
				{
					messageToClient.writeByte(255);
				}
			}

			// The lazy path left the input open for its reader thread, so it is not closed.
			if (!lazy)
			{
				requestPrefix.close();
			}
			// In inline mode the terminator goes to whichever output was actually used, and the
			// response size stands for the bytes fetched.
			if (!this.useWorkerThread)
			{
				usedClient.writeByte((byte) 255);
			}

			nOut = messageToClient.size();
			if (!this.useWorkerThread && stats != null)
			{
				stats.bytesFetched = nOut;
			}
			res.setContentLength(nOut);
			// A separate output from inline execution is flushed before the response buffer.
			if (usedClient != messageToClient)
			{
				if (usedClient instanceof com.ellefen.cloud.message.BufferedMessageOutput) 
				{
					((com.ellefen.cloud.message.BufferedMessageOutput)usedClient).flush();

				}
			}
			messageToClient.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			// lazyExecute already recorded usage and logged, so recording again here would count
			// the run twice.
			if (lazy)
			{
				return;
			}
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, nIn, nOut, (stats == null) ? 0 : stats.rowsFetched, (stats == null) ? 0 : stats.bytesFetched);

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("stmtId", stmtId);
				context.appendField("bytesIn", nIn);
				context.appendField("bytesOut", nOut);
				if (isPartial)
				{
					context.appendField("isPartial", isPartial);
				}
				if (!isWorkerComplete)
				{
					context.appendField("isWorkerComplete", isWorkerComplete);
				}
				if (executionId != 0)
				{
					context.appendField("executionId", executionId);
				}
				if (worker != null)
				{
					context.appendField("worker", worker);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				if (stats != null)
				{
					if (stats.rowsAffected >= 0)
					{
						context.appendField("rowsAffected", stats.rowsAffected);
					}
					if (stats.rowsFetched >= 0)
					{
						context.appendField("rowsFetched", stats.rowsFetched);
					}
				}
				context.logConfig();
			}
		}
	}

	/**
	 * Stays true while the domain is unknown or is "localhost", so each login retries until a real
	 * host is seen.
	 */
	boolean bDetermineDomain = true;
	private String domain;

	/**
	 * Handles a login message: authenticates the caller, checks the IP filter and data source
	 * permissions, creates or renews a session, connects it to the data source and writes the
	 * login response; on error a newly created session is destroyed.
	 */
	private void login(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[login]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		long startDASMS = 0;
		long startJDBC = 0;
		long endJDBC = 0;
		int nIn = 0;
		int nOut = 0;
		ServiceSource dataSource = null;
		boolean success = false;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		boolean loginTokenRead = false;
		boolean renewal = false;
		LoginToken loginToken = new LoginToken();

		// Checked again inside the lock so only one request sets the domain once a real host has
		// been found.
		if (bDetermineDomain)
		{
			synchronized(this)
			{
				if (bDetermineDomain)
				{
					String requestURL = null;
					try
					{
						// determine the domain so we can set the domain name in the session cookie
						requestURL = req.getRequestURL().toString();
						// The host runs from after "//" to the first ':' or, if there is no port,
						// the first '/'; with neither, the Host header is used instead.
						int start = requestURL.indexOf("//") + 2;
						int end = requestURL.indexOf(":", start);
						if (end == -1)
							end = requestURL.indexOf("/", start);

						if (start > -1 && end > start)
						{
							domain = requestURL.substring(start, end);
						}
						else
						{
							domain = req.getHeader("host");
						}
					}
					catch (Exception e)
					{
						if (context.isWarning())
						{
							context.beginMessage("Unable to determine domain");
							context.appendException("exception", e);
							if (requestURL != null)
								context.appendField("requestURL", requestURL);
							context.logWarning();
						}
						domain = null;
					}
					if (domain == null || !domain.equalsIgnoreCase("localhost"))
						bDetermineDomain = false;

					if (context.runtime.logger.isLoggable(Level.INFO))
					{
						context.runtime.logger.info("requestURL = \"" + req.getRequestURL().toString() + "\"");			    		
						context.runtime.logger.info("domain = \"" + domain + "\"");
					}
				}
			}
		}

		try
		{
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			com.ellefen.cloud.message.MessageFormatter input = context.messageFormatter;

			ServletInputStream sis = req.getInputStream();
			output.setOutput(res.getOutputStream());
			input.setInput(sis);
			res.setContentType("application/octet-stream");

			RequestSession reconnectSession = null;
			try
			{
				// Only prefix 0x10 is accepted; anything else becomes a warning naming the byte in
				// hex.
				int prefix = input.readByte();
				if (prefix != 0x10)  // authorized REST login
				{
					throw this.errorManager.createWarning(222206005, Integer.toHexString(prefix));
				}

				try
				{
					loginToken.readFrom(input);	// login token
				}
				catch (IOException e)
				{
					// A token read failure whose text mentions "Protocol" is reported to the
					// client as a ServiceException; other IO errors end the request.
					if (e.toString().contains("Protocol"))
						throw new ServiceException(e.getMessage(), "HY000", 0, 1);
					else
						throw e;
				}
				loginTokenRead = true;

				// Header values are applied after the token body, so they override it.
				populatePdcHeadersIntoLoginToken(req, loginToken);

				if (context.isInfo())
				{			    	
					boolean hasSessionToken = req.getHeader("X-DataDirect-SessionToken"	) != null;
					boolean hasAuthOptions = loginToken.getAuthOptions() != null;
					boolean hasAuthUser = loginToken.getUserID() != null;
					boolean hasAuthService = loginToken.getAuthService() != null;
					String temp = req.getHeader("Authorization");
					boolean hasAuthorizationBearer = temp != null && temp.startsWith("Bearer ");
					context.beginMessage("Session authentication mode");
					context.appendField("X-DataDirect-SessionToken", hasSessionToken);
					context.appendField("authOptions", hasAuthOptions);
					context.appendField("authUser", hasAuthUser);
					context.appendField("authService", hasAuthService);
					context.appendField("authorizationBearer", hasAuthorizationBearer);
					if (loginToken.getAuthService() != null)
						context.appendField("authServiceValue", loginToken.getAuthService());
					context.logInfo();
				}

				// Send define-parameters message, if necessary.
				if (loginToken.hasParameterDefinitions())
				{
					com.ellefen.cloud.message.ParameterDefinitionMessage parameterMetaData =
						new com.ellefen.cloud.message.ParameterDefinitionMessage(loginToken.getVersion());
					parameterMetaData.write(output);
				}

				AuthPrincipal principal = null;

				// figure out authentication scheme
				if (loginToken.getAuthService() != null  && !loginToken.getAuthService().isEmpty())
				{
					// A non-empty auth service selects the service-based authenticate call;
					// otherwise the four-argument form is called with false.
					principal = this.authenticationManager.authenticate(loginToken, req.getRemoteAddr(), context);
				}
				else
				{
					principal = this.authenticationManager.authenticate(loginToken, req.getRemoteAddr(), context, false);
				}

				// check if the IP is allowed
			 	checkOriginatingIPAllowed(context, null, principal.getTenantId(), principal.getLoginId());

				// The login token now carries the principal's identity; userName keeps the name
				// the client sent, which is used in warnings.
				long loginId = principal.getLoginId();
				loginToken.setLoginId(loginId);
				loginToken.setTenantName(principal.getTenantName());
				String userName = loginToken.getUserID();
				loginToken.setUserID(principal.getUserName());

				dataSource = this.dataSourceManager.findDataSource(loginToken, context, environment);
				// A missing data source is reported with the client's user name and requested data
				// source.
				if (dataSource == null)
				{
					throw this.errorManager.createWarning(222206001, new Object[] {userName, loginToken.getDataSource()});
				}

				if (!environment.localMode)
				{
					// Outside local mode the needed permission depends on flag 0x1: clients with
					// the client-id prefix tested below skip the check with -1, other such clients
					// need 5, and the rest need 6.
					int permissionNeeded;
					int authFlags = loginToken.getFlags();
					boolean isJDBC = ((authFlags & 0x1) != 0);
					if (isJDBC)
					{
						if (loginToken.getClientID().startsWith("d2c JDBC"))
						{
							// negative: no permission check needed
							permissionNeeded = -1;
						}
						else
						{
							permissionNeeded = 5;
						}
					}
					else
					{
						// For the non-0x1 case a missing 0x8 flag only records a warning; the
						// login continues.
						if ((authFlags & 0x8) == 0)
							this.errorManager.createWarning(222208603, userName);						
						permissionNeeded = 6;
					}
					
					AccessControlListAPI accessControlListAPI = environment.getAccessControlListAPI();
					int hasPermission = accessControlListAPI.validateDataSourcePermission(permissionNeeded, loginId, null, dataSource.getId());

					if (context.isFine())
					{
						context.beginMessage("login()");
						context.appendField("flags", authFlags);
						context.appendField("isJDBC", isJDBC);
						context.appendField("clientID", loginToken.getClientID());
						context.appendField("permissionNeeded", permissionNeeded);
						context.appendField("loginId", loginId);
						context.appendField("dataSourceId", dataSource.getId());
						context.appendField("hasPermission", hasPermission);
						context.logFine();
					}
					
					// Only 1 lets the login proceed; -2 and -1 map to warnings, and any other
					// value is logged as an error and reported to the client as the same warning
					// as -1.
					switch (hasPermission){
						case 1:
							break;
						case -2:
							throw this.errorManager.createWarning(isJDBC ? 222208600 : 222208601, userName);
						case -1:
							throw this.errorManager.createWarning(222206001, new String[] {principal.getUserName(), dataSource.getName()});
						default:
							String message = "Unexpected error (" + hasPermission + ") when checking permissions (" + permissionNeeded + ") for data source (" + dataSource.getId() + ")";
							this.errorManager.createError(222206058, message);
							throw this.errorManager.createWarning(222206001, new String[] {principal.getUserName(), dataSource.getName()});
					}
				}
				// Copy additional auth token properties
				String s = loginToken.getTenantName();
				// Tenant, default schema and client id are copied onto the data source only when
				// non-empty.
				if ((s != null) && (s.length() > 0))
				{
					dataSource.setTenantName(s);
				}
				s = loginToken.getDefaultSchema();
				if ((s != null) && (s.length() > 0))
				{
					dataSource.setDefaultSchema(s);
				}
				s = loginToken.getClientID();
				if ((s != null) && (s.length() > 0))
				{
					dataSource.setClientId(s);
				}

				// non-JDBC access guids
				dataSource.setAccessGuids(loginToken.getAccessGuids());

				String sessionToken = getSessionToken(req);
				// A session token in the request means renewing that session rather than creating
				// a new one.
				if (sessionToken != null)
				{
					renewal = true;
					reconnectSession = this.sessionManager.renewSession(sessionToken, dataSource, null, loginToken, false, context);
				}
				else
				{     
					reconnectSession = this.sessionManager.createSession(dataSource, null, loginToken, false, context);
				}

				// From here the request headers are no longer logged even if the connect fails.
				internalFlag = false;
				startDASMS = System.currentTimeMillis(); 
				try
				{
					if (dataSource.isDisabled())
					{
						throw this.errorManager.createWarning(222206078);
					}
					startJDBC = System.currentTimeMillis();   
					try
					{
						reconnectSession.connect(context, dataSource);
					}
					catch (ServiceException jdbc_e)
					{
						// A failed connect still sends a login error message with the server name
						// and version before the error chain.
						com.ellefen.cloud.message.LoginErrorMessage errorResponse = new com.ellefen.cloud.message.LoginErrorMessage(loginToken.hasFlag(8), loginToken.getVersion());
						errorResponse.setProperty(2, reconnectSession.connectionProperties.serverName);
						errorResponse.setProperty(4, reconnectSession.connectionProperties.serverVersion);
						errorResponse.write(output);
						throw jdbc_e;
					}
					// connection validation warning
					if (reconnectSession.getConnectionState().validationWarning != null)
					{
						// A validation warning is sent ahead of the login response without
						// stopping the login.
						ServiceException warning = this.errorManager.createWarning(222206063, reconnectSession.getConnectionState().validationWarning);
						this.errorManager.writeExceptionChainWithState(warning, output);
					}

					setSessionAffinityCookie(reconnectSession, res);
					reconnectSession.writeLoginResponse(loginToken, output);
					endJDBC = System.currentTimeMillis();
					success = true;
				}
				finally
				{
					// The session is released whether or not the connect succeeded.
					this.sessionManager.releaseSession(reconnectSession);
				}
			}
			catch (ServiceException se)
			{
				if (renewal)
				{
					ThreadLocalContext threadLocalContext = Environment.getThreadLocalContext();
					if (threadLocalContext.isConfig())
					{
						threadLocalContext.beginMessage("CloudSql.login() renewal failed, adding error to response");
						threadLocalContext.logAtWithCause(Level.CONFIG, se);
					}
				}

				this.errorManager.writeExceptionChain(se, output);

				// Only a session created by this request is destroyed; a renewed session is left
				// for the client to keep using.
				if ((reconnectSession != null) && (!renewal))
				{
					try 
					{
						this.sessionManager.destroySession(context, reconnectSession.token);	
					}               		
					catch (ServiceException exp)
					{
						errorManager.createError(222206072, exp);
					}
				}
			}
			nIn = input.bytesRead();
			input.close();
			output.writeByte(255);
			nOut =  output.size();
			res.setContentLength(nOut);
			output.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			// Login usage is recorded with the client's remote address.
			session.usage.record(req.getRemoteAddr(), endCPU - startCPU, nIn, nOut);

			if (context.isInfo())
			{
				context.addResultSinceStart(success);
				if (startDASMS != 0)
				{
					context.appendField("das ms", startDASMS - context.startTime);
				}
				if (endJDBC != 0)
				{
					context.appendField("jdbc ms", endJDBC - startJDBC);
				}
				context.appendField("bytesIn", nIn);
				context.appendField("bytesOut", nOut);
				if (loginTokenRead)
				{
					describe(loginToken, context);
				}
				if (renewal)
				{
					context.appendField("renewal", renewal);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				if (dataSource != null)
				{
					dataSource.describe(context);
				}
				if (!success)
				{
					// On failure the log records whether flag bit 2 was set on the login token.
					context.appendField("internalConnect", loginToken.getFlags() & 2);      	
				}
				context.logInfo();
			}
		}
	}

	/**
	 * Issues, checks or deletes auth tokens with plain HTTP status codes rather than protocol
	 * messages: DELETE and GET need a valid existing token, while POST extends a live token by an
	 * hour or creates a new one from Basic credentials, an auth service or the internal user
	 * header.
	 */
	void auth(HttpServletRequest req, HttpServletResponse res, int method)
			throws IOException
	{
		String header = req.getHeader("Authorization");

		String authUserHeader = req.getHeader("X-DataDirect-Cloud-AuthUser");
		
		int port = req.getLocalPort();
		

		boolean success = false;

		ThreadLocalContext context = environment.systemContext("[auth]");
		// The status starts as 200 and each failure overwrites it before returning.
		res.setStatus(HttpServletResponse.SC_OK);

		AuthToken authToken;
		try
		{
			authToken = getAuthToken(context, req);
		}
		catch (SQLException e)
		{
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		// Kept so the log can show whether a token came in, after authToken may have been
		// replaced.
		AuthToken authTokenIn = authToken;
	
		// Without an auth service header at least one of Authorization, the auth-user header or a
		// stored token must be present, otherwise 400.
		if (req.getHeader("authService") == null)
		{
			if ((header == null) && (authUserHeader == null) && (authToken == null))
			{
				res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				if (context.isLoggable(Level.CONFIG))
				{
					context.beginMessage("[auth] authService, authorization, authUser, authToken are null");
					context.logConfig();
				}
				return;
			}
		}

		byte[] credentials = null;
		try
		{
			if (header != null)
			{
				// A non-Basic Authorization header, or one with nothing after "Basic ", is refused
				// with 401 before any method runs.
				if (!header.startsWith("Basic ") || (header.length() <= 6))
				{
					res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					if (context.isLoggable(Level.CONFIG))
					{
						context.beginMessage("[auth] Failed basic authentication");
						context.logConfig();
					}
					return;
				}
	
				credentials = Base64.decodeBase64(header.substring(6));
			}
	
			switch (method)
			{
			case AUTH_DELETE:
				// Deleting a token answers with no body, since the return skips the token output
				// below.
				if (! validateToken(authToken, res))
					return;
				try
				{
					environment.getLoginHandler().deleteToken(context, authToken.getId());
					success = true;
				}
				catch (SQLException e)
				{
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				return; 
			case AUTH_GET:
				if (! validateToken(authToken, res))
					return;
				break;
			default:
	
				// a missing or expired token is replaced by a new one
				if ((authToken == null) || authToken.isExpired())
				{
					// The internal-user path is only taken when the feature is on, the request
					// arrived on its port and the user header is present; everything else
					// authenticates from credentials.
					try
					{
						if (environment.internalDASEnabled && port == environment.internalDASPort && authUserHeader != null)
						{
							authToken = createAuthToken(authUserHeader,
								res, context);
						}
	
						else
						{
							authToken = createAuthToken(credentials, req,
								res, context);
						}                       				 
					}
					catch (SQLException e)
					{
						// The listed error codes are reported as 401 with a JSON error body; the
						// rest get 401 without a body when caused by a decryption padding or
						// block-size failure, and 500 otherwise.
						if ((e.getErrorCode() == 222206007) ||
								(e.getErrorCode() == 222206047) ||
								(e.getErrorCode() == 222206049) ||
								(e.getErrorCode() == 222206050) ||
								(e.getErrorCode() == 222206051) ||
								(e.getErrorCode() == 222206074) ||
								(e.getErrorCode() == 222206075) ||
								(e.getErrorCode() == 222209003) ||
								(e.getErrorCode() == 222209004) ||
								(e.getErrorCode() == 222209005) ||
								(e.getErrorCode() == 222209006) 
								)
						{
							res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
							JsonErrorWriter.write(res.getWriter(), e.getErrorCode(), e.getMessage());
						}
						else
						{    				 
							Throwable nested = e.getCause();
							if ((nested != null) && ((nested instanceof IllegalBlockSizeException) || (nested instanceof BadPaddingException)))
							{
								res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
							}
							else
							{
								res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							}
						}
						return;
					}
	
					// A token that could not be stored comes back null and is reported as 500.
					if (authToken == null)
					{
						res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
	
				}
				else
				{
					try
					{
						// A live token is extended by one hour from its current expiry and the new
						// expiry is stored.
						authToken = extendToken(context, authToken);
					}              		   
					catch (SQLException e)
					{
						res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						if (context.isLoggable(Level.CONFIG))
						{
							context.beginMessage("[auth] Failed extend authentication token");
							context.appendException("err", e);
							context.logConfig();
						}	
						return;
					}
	
				}
				break;
			}
			// The token is written in its FINER format as the response body for both GET and POST.
			res.getOutputStream().println(authToken.format(Level.FINER));
			success = true;
		}
		finally
		{
			if (context.isConfig())
			{
				context.addResultSinceStart(success);

				String credentialValue;
				// Only the user name part of Basic credentials is logged; for "ann:secret" the log
				// shows "ann:<password>".
				if (credentials != null)
				{
					String decoded = new String(credentials, Environment.UTF8);
					int i = decoded.indexOf(':');
					if (i >= 0)
					{
						credentialValue = decoded.substring(0, i) + ":<password>";
					}
					else
					{
						credentialValue = "<credentials-has-no-colon>";
					}
				}
				else
				{
					credentialValue = (header != null) ? "<specified>" : "<null>";
				}
				context.appendField("credentials", credentialValue);

				if (! success)
				{
					String hostInfo = req.getHeader("OPHostInfo");
					context.appendField("hostInfo", (hostInfo != null) ? hostInfo : "<no host info>" );
					String deviceName = req.getHeader("deviceName");
					context.appendField("deviceName", (deviceName != null) ? deviceName : "<no device name>" );
					String deviceDescription = req.getHeader("deviceDescription");
					context.appendField("deviceDescription", (deviceDescription != null) ? deviceDescription : "<no device description>" );
					context.appendField("ipAddr", req.getRemoteAddr());
				}

				context.appendField("authorizationTokenIn", (authTokenIn != null) ? "<specified>" : "<null>");
				context.appendField("authUser", authUserHeader != null? authUserHeader : null);
				context.appendField("operation", 
					(method == AUTH_DELETE) ? "delete" :
					(method == AUTH_GET) ? "get" : "post");
				if (authToken != null)
					context.appendField("authorizationTokenOut", authToken.toString());
				context.logConfig();
			}
		}
	}

    // *****************************************************
    // ** CHECK IF IP ADDRESS IS ON WHITELIST
    // *****************************************************
    private void checkOriginatingIPAllowed(ThreadLocalContext context, HttpServletResponse res, long tenantId, long userId) 
    		throws IOException, ServiceException
    {
        // Does nothing in local mode; otherwise a denied address raises an error that login passes
        // to the client.
        if (environment.localMode)
            return;
    	    	
        if (!IpAccessChecker.isAllowed(IpFilterResourceType.DATAACCESSAPI, res, context, tenantId, userId))
        {
            // ip address not allowed.
            throw context.createError(222206912);
        }    	
    }
 	
   /**
    * Returns the extended token; the SQLException from storing the new expiry reaches auth, which
    * answers 500.
    */
   private AuthToken extendToken(ThreadLocalContext context, AuthToken authToken)
            throws SQLException
    {
        authToken = authToken.extend(1, TimeUnit.HOURS);
        this.loginAPI.updateExpiration(context, authToken.getId(), authToken.getExpiration());
        return authToken;
    }

	/**
	 * Authenticates a user by name alone for the internal port; a null name gives 400, a storage
	 * failure gives 500, and both return null.
	 */
	protected AuthToken createAuthToken(String userName, HttpServletResponse res, ThreadLocalContext context) throws ServiceException
	{
		if (userName == null)
		{
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		AuthPrincipal principal;
		principal = this.authenticationManager.authenticateUser(userName, false, context, null, null, false);

		try {
			return createToken(context, principal.getLoginId(), principal.getTenantId(), principal.getUserName(), principal.getTenantName());
		}
		catch (SQLException e)
		{
			if (context.isLoggable(Level.CONFIG))
			{
				context.runtime.logger.logrb(Level.CONFIG, "[auth]", context.sourceMethod, "com.ellefen.cloudservice.servlets.LogMessages", "AUTHORIZATION_FAILED", e);
			}

			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}

	}
	
	/**
	 * With an auth service header the options come from the JSON body, falling back to the header
	 * when the body cannot be read or parsed, and missing options raise a warning; otherwise Basic
	 * credentials supply user and password.
	 */
	protected AuthToken createAuthToken(byte[] credentials, HttpServletRequest req, HttpServletResponse res, ThreadLocalContext context)
			throws SQLException
	{  
		String authServiceHeader = req.getHeader("authService");
		LoginToken loginToken = new LoginToken();
		AuthPrincipal principal;
		if (authServiceHeader != null)
		{
			loginToken.setAuthService(authServiceHeader);
			String authOpts = null;
			try
			{
				authOpts = readFromJsonBody(req, "authOptions");
			}
			catch (Exception e)
			{
				authOpts = req.getHeader("authOptions".toLowerCase());
			}
			
			if (authOpts != null  &&  !authOpts.isEmpty())
			{
				loginToken.setAuthOptions(authOpts);
			}
			else
			{
				throw this.errorManager.createWarning(222209004);
			}

			String authUser = req.getHeader("X-DataDirect-Cloud-AuthUser");
			if (authUser != null  &&  !authUser.isEmpty())
			{
				loginToken.setUserID(authUser);
			}

			principal = this.authenticationManager.authenticate(loginToken, req.getRemoteAddr(), context);
		} 
		else 
		{
			if (credentials == null)
				throw this.errorManager.createWarning(222206007);
			
			// Decode credentials, create the login token, 
			// authenticate the user and save the user name
			
			String decoded = new String(credentials, Environment.UTF8);
			int i = decoded.indexOf(':');
			// A missing colon or an empty user name are both rejected, so ":pw" gives index 0 and
			// fails like "user" without a colon.
			if (i <= 0)
			  throw this.errorManager.createWarning(222206007);
			
			loginToken.setUserID(decoded.substring(0, i));
			loginToken.setPassword(decoded.substring(i + 1));
			
			boolean disableUnbranded = false;
			// Without a branding policy unbranded logins are never disabled.
			if (environment.brandingPolicy != null)
				 disableUnbranded = environment.brandingPolicy.disablesUnbranded(req);
			
			principal = this.authenticationManager.authenticate(loginToken, req.getRemoteAddr(), context, disableUnbranded);
		}
		
		return createToken(context, principal.getLoginId(), principal.getTenantId(), principal.getUserName(), principal.getTenantName());
	}	

	/**
	 * Creates a token that expires in one hour and returns null when storing it reports failure.
	 */
	private AuthToken createToken(ThreadLocalContext context, long userId, long tenantId, String userName,
				String tenantName)
			throws SQLException
	{
		AuthToken authToken = AuthToken.create(userId, tenantId, userName, tenantName, 1L, TimeUnit.HOURS);
		if (!this.loginAPI.storeToken(context, authToken.getId(), authToken.getUserId(), authToken.getTenantId(),
				authToken.getExpiration(), authToken.getUserName()))
			return null;
		return authToken;
	}
	
	/**
	 * Sets 400 for a missing token and 401 for an expired one, and returns false so the caller
	 * stops.
	 */
	private boolean validateToken(AuthToken authToken, HttpServletResponse res)
	{
		if (authToken == null)
		{
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return false;
		}
		if (authToken.isExpired())
		{
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up the token named by either auth-token header, the first one winning; no header gives
	 * null, as does presumably an unknown token id.
	 */
	protected AuthToken getAuthToken(ThreadLocalContext context, HttpServletRequest req)
			throws SQLException
	{
		String header = req.getHeader("X-DataDirect-Cloud-AuthToken");
		if (header == null)
		{
			header = req.getHeader("X-DataDirect-Easyl-AuthToken");
		}
		if (header != null)
			return (AuthToken) this.loginAPI.findToken(context, header);
		
		return null;
	}

	/**
	 * Registers an on-premise connector device: checks the UUID and auth token, publishes a
	 * registration message with a new key, returns the key as JSON and saves the connector's
	 * attributes, answering with plain HTTP statuses on failure.
	 */
	private void devicesPost(HttpServletRequest req,
			HttpServletResponse res, String clientDeviceId)
					throws ServletException, IOException
	{
		String registrationKey = null;
		String label = null;
		String libraryVersion = null;
		boolean success = false;
		long logTime = -1L;		
		String olabel = req.getHeader("label");
		String driverInfo = null;

		ThreadLocalContext context = this.environment.systemContext("[devices]");  // NOPMD - suppress ConfusingTernary rule from PMD        
		
		try
		{
			// The id in the path must parse as a UUID or the request ends with 400 and the id in
			// the body.
			try
			{
				// The passed client device id needs to be a uuid
				UUID.fromString(clientDeviceId);
			}
			catch (Exception e)
			{
				res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				ServletOutputStream outStream = res.getOutputStream();
				outStream.println("Invalid UUID: " + clientDeviceId);
				this.errorManager.createWarning(222206068, clientDeviceId);
				return;
			}

			AuthToken authToken = null;
			try
			{
				authToken = getAuthToken(context, req);
			}
			catch (SQLException e)
			{
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// A missing or expired token is logged and answered with 401.
			if ((authToken == null) || authToken.isExpired())
			{
				context.runtime.logger.logrb(Level.CONFIG, "[auth error]", context.sourceMethod, "com.ellefen.cloudservice.servlets.LogMessages", "DEBUG", 
						((authToken == null) ? "no such authorization token: " : "expired authorization token: ") + 
						(authToken == null ? "null" : authToken.format(context.runtime.logger.getLevel())));
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// This fixed id asks only for the routing key header, without registering anything.
			if (clientDeviceId.equalsIgnoreCase(DEVICES_DUMMY_GUID))
			{
				// If Dummy Guid is used, send back routing key which can be used
				// to identify the connector server
				onGetOpcRoutingKey(res);
				return;
			}
			StringBuilder sb = new StringBuilder(256);
			String userName = authToken.getUserName();
			
			// A null tenant means getUserTenant has already written the error status and body.
			String tenantName = getUserTenant(authToken.getUserId(), res, context, clientDeviceId);
			if (null == tenantName)
				return;
			
			sb.append(userName).append('\n').append(tenantName).append('\n');
			sb.append(clientDeviceId);

			// The message sent is user name, tenant name and device id on separate lines, with the
			// new base64 key as a second argument.
			byte[] key = RegistrationKeys.generate();
			registrationKey = Base64.encodeBase64String(key);
			libraryVersion = req.getHeader("Version");
			String version = libraryVersion;
			// Clients without a Version header are treated as this fixed version, which converts
			// to 20,010,000,000 and so falls below the label-support threshold.
			if (null == version)
			{
				version = "2.1.0.000000 (H000000.D000000.C000000)";
			}

			int devicesMajorVersion = 0;
			devicesMajorVersion = AccessControlListAPI.parseMajorVersion(version, clientDeviceId, errorManager);

			AccessControlListAPI acl = environment.getAccessControlListAPI();

			boolean connectorExists = false;
			ConnectorInfo c = null;
			// Get device
			try
			{
				c = environment.getSystemTimerTask().getConnector(clientDeviceId);

				// A missing connector is turned into the same error code as a lookup miss, so both
				// mean "register as new" below.
				if (c == null) 
				{
					// Throw exception to handle it below
					throw this.errorManager.createWarning(222207112, new String[] {clientDeviceId});
				}
				connectorExists = true;				
			}
			catch (ServiceException re)
			{
				// An unknown connector is added below; any other error ends the request
				if (re.getErrorCode() != 222207112)
				{
					// Any other lookup error is logged and the request ends without a status
					// change.
					this.errorManager.createError(222206811, new String[] {clientDeviceId, re.toString()});
					return;
				}                    
			}

			String[] routingInfo;

			try
			{
				// The JSON body must parse, otherwise 400; this also consumes the body reader.
				routingInfo = getNewParams(req);
			}
			catch (JsonException je)
			{
				context.runtime.logger.logrb(Level.CONFIG, "[input error]", context.sourceMethod, "com.ellefen.cloudservice.servlets.LogMessages", "DEBUG", "Error reading request payload - " + je.getMessage());
				res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;                	
			}

			// Get and save new attributes starting with the label
			if (toLongVersion(version) >= LONG_VERSION_BEFORE_LABEL_SUPPORT)
			{ 
				// A client at "3.1.4457.0" converts to 30,054,570,000 and passes, so an unlabelled
				// connector takes the payload's label and driver info is taken for all such
				// clients.
				if (connectorDoesNotHaveLabel(c))
				{
					label = routingInfo[0];	// set deviceName to value for label
				}

				driverInfo = routingInfo[1];
			}

			// An existing connector that already has this version does not get the version set again.
			if (connectorExists && c.getVersion().equals(version))
			{
				// A null version tells addConnectorInfo and the cache update not to change it.
				version= null;
			}                    

			try
			{
				// When publishing fails the client gets 500, and the connector is still saved with
				// a failure status so the attempt is recorded.
				this.environment.getMessageQueueManager().postMessage(this.environment.deviceRegistrationTopic, sb.toString(), registrationKey);
			}
			catch (Exception amazonServiceException)
			{
				context.runtime.logger.logrb(Level.CONFIG, "[AWS error]", context.sourceMethod, "com.ellefen.cloudservice.servlets.LogMessages", "DEBUG", "Unable to publish to " + environment.deviceRegistrationTopic + " because of " + amazonServiceException.toString());
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				ServletOutputStream outStream = res.getOutputStream();
				outStream.println("System not available, please try again later.");

				// Store partially registered connector
				try
				{
					acl.addConnectorInfo(clientDeviceId, connectorExists, userName, version, label, "Unknown: Error registering connector", false, driverInfo, routingInfo);

					// Update connector in cache
					if (connectorExists)
					{
						if (null != label)
						{
							c.setLabel(label);
						}
						if (null != driverInfo)
						{
							c.setDriverInfo(driverInfo);
						}
					}                            
				}
				catch (ServiceException re)
				{
					this.errorManager.createWarning(222206811, new String[] {clientDeviceId, re.toString()});
				}                        
				return;
			}

			// The builder is reused for the JSON reply containing only the registration key.
			sb.setLength(0);
			sb.append("{\"registrationKey\":\"");
			sb.append(registrationKey);
			sb.append("\"}");
			ServletOutputStream outStream = res.getOutputStream();
			outStream.println(sb.toString());
			setSessionAffinityCookie(this.environment.systemContext, res);
			try
			{
				// The connector is saved with status "OK"; for a known connector the cached copy
				// is updated with the same label, version and driver info.
				acl.addConnectorInfo(clientDeviceId, connectorExists, userName, version, label, "OK", true, driverInfo, routingInfo);

				// Update connectorInfo in cache
				if (connectorExists)
				{
					if (null != label)
					{
						c.setLabel(label);
					}
					if (null != version)
					{
						c.setVersion(devicesMajorVersion, version);
					}
					if (null != driverInfo)
					{
						c.setDriverInfo(driverInfo);
					}
				}
				
				logTime = this.environment.getSystemTimerTask().getFailureTime(clientDeviceId);
			}
			catch (ServiceException re)
			{
				// A connector that vanished during saving turns the reply into 404 even though the
				// key was already written.
				if (re.getErrorCode() == 222207112)
				{
					success = false;
					res.setStatus(HttpServletResponse.SC_NOT_FOUND);
					outStream.println(re.toString());
					return;
				}
				
				this.errorManager.createError(222206811, new String[] {clientDeviceId, re.toString()});                
			}

			success = true;

		}
		finally
		{
			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				if (!success)
				{
					String hostInfo = req.getHeader("OPHostInfo");
					context.appendField("hostInfo", (hostInfo != null) ? hostInfo : "<no host info>" );
				}
				
				context.appendField("deviceID", clientDeviceId);
				context.appendField("version", libraryVersion);
				if (registrationKey != null)
				{
					context.appendField("registrationKey", "<generated>");
				}
				if (logTime > 0)
				{
					context.appendField("failureTime", logTime);
				}
				if (label != null)
				{
					context.appendField("deviceName", label);
				}
				if (olabel != null)
				{
					context.appendField("headerLabel", olabel);
				}

				if (label != null)  context.appendField("label", label);


				context.logConfig();
			}
		}

	}

	/**
	 * A connector that does not exist yet counts as unlabelled.
	 */
	private boolean connectorDoesNotHaveLabel(ConnectorInfo c)
	{
		return c == null 	|| 
			   c.getLabel() == null;
	}

	/**
	 * The array order is fixed: label, driverInfo, version, ipAddress, osName, osVersion,
	 * javaVersion, javaVendor; devicesPost reads indexes 0 and 1.
	 */
	private String[] getNewParams(HttpServletRequest req) throws IOException, JsonException {

		StringBuilder body = readInput(req);
		JsonNode node = JsonUtil.parse(body.toString());
		
		String label = JsonUtil.getString(node, "label");
		String driverInfo = JsonUtil.getString(node, "driverInfo");
		String version = JsonUtil.getString(node, "version");
		String ipAddress = JsonUtil.getString(node, "ipAddress");
		String osName = JsonUtil.getString(node, "osName");
		String osVersion = JsonUtil.getString(node, "osVersion");
		String javaVersion = JsonUtil.getString(node, "javaVersion");
		String javaVendor = JsonUtil.getString(node, "javaVendor");

		return new String[]{label, driverInfo, version, ipAddress, osName, osVersion, javaVersion, javaVendor};
	}
	
	/**
	 * Reads the whole body, so a second call on the same request finds it already consumed.
	 */
	private String readFromJsonBody(HttpServletRequest req, String key) throws IOException, JsonException {

		StringBuilder body = readInput(req);
		JsonNode node = JsonUtil.parse(body.toString());
		
		return JsonUtil.getString(node, key);
	}
	
	/**
	 * The content length only sizes the builder, capped at 512; lines are joined without their
	 * line breaks, so a multi-line JSON body still parses as one string.
	 */
	protected StringBuilder readInput(HttpServletRequest req) throws IOException
	{
		int len = req.getContentLength();
		if (len < 0 || len > 512)
		{
			len = 512;
		}
		StringBuilder sb = new StringBuilder(len);
		BufferedReader br = req.getReader();

		String line;
		while ((line = br.readLine()) != null)
		{
			sb.append(line);
		}
		return sb;
	}
	
	/**
	 * A missing parameter gives the default and a non-integer one, such as "abc", raises a warning
	 * naming the parameter.
	 */
	private int getUriParameterAsInt(HttpServletRequest req, String parameterName, int defaultValue) 
			throws ServiceException
	{
		try
		{
			int result;
			String parameterValue = req.getParameter(parameterName);

			if (parameterValue == null)
			{
				result = defaultValue;
			}
			else
			{
				result = Integer.parseInt(parameterValue);
			}
			return result;
		}
		catch (NumberFormatException ex)
		{
			throw errorManager.createWarning(222206017, parameterName);
		}
	}

	/**
	 * Appends a message element's log fields to the context's message.
	 */
	private static void describe(com.ellefen.cloud.message.MessageElement element, ThreadLocalContext context)
	{
		com.ellefen.cloud.logging.LogEntry entry = new com.ellefen.cloud.logging.LogEntry();
		element.writeLog(entry);
		context.append(entry.toString());
	}

	/**
	 * Every request header is logged with its first value; this runs only when session lookup did
	 * not complete.
	 */
	private void describeHeaders(HttpServletRequest req, com.ellefen.cloud.logging.LogMessageBuilder context)
	{    	
		context.beginBlock("Request Headers");
		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements())
		{
			String header = headerNames.nextElement();
			context.appendField(header, req.getHeader(header));
		}
		context.endBlock();
	}
	
	/**
	 * Answers 404 with a short text naming the HTTP method and records a warning.
	 */
	private void invalidURLForMethod(HttpServletResponse res, String method) throws IOException
	{
		res.setStatus(HttpServletResponse.SC_NOT_FOUND);
		ServletOutputStream outStream = res.getOutputStream();
		outStream.println("Invalid URL for " + method);
		this.errorManager.createWarning(222206066, method);		
	}
	
	/**
	 * Packs a four-part version into one comparable long, the last part times 1, the third times
	 * 10^4, the second times 10^7 and the first times 10^10; build text in parentheses is dropped,
	 * any other part count gives -1 and a non-numeric part throws NumberFormatException.
	 */
	public static long toLongVersion(String version)
	{
		int pos = version.indexOf('(');
		if (pos != -1)
		{
			// The build information in parentheses is ignored
			version = version.substring(0, pos).trim();
		}
		// four dot-delimited numbers such as "3.1.4457.0"
		String[] versionNumbers = version.split("\\.");
		long result = 0;
		int i;
		long a = 1;
		
		if (versionNumbers.length == 4)
		{
			for (i = 0; i <= 3; i++)
			{
				result += Long.parseLong(versionNumbers[3-i]) * a;
				a *= ((0 == i) ? 10000:1000);            	
			}
		}
		else
		{
			// Unknown convention.
			result = -1L;
		}
		
		return result;
	}
	
	/**
	 * Replies 200 with the routing key in a header, which stays empty when no on-premise
	 * environment exists.
	 */
	private void onGetOpcRoutingKey(HttpServletResponse res)
	{
		String routingKey = "";
		EnvironmentOnPremise eop = environment.getEnvironmentOnPremise();
		if (null != eop)
		{
			routingKey = eop.getRoutingKey();
		}
		res.setHeader("X-DataDirect-OPC-Host", routingKey);
		res.setStatus(HttpServletResponse.SC_OK);            	
	}
	
    /**
     * Returns the tenant name, or writes 404 for an unknown user or 500 for a lookup failure to
     * the response and returns null.
     */
    static String getUserTenant(long userId, HttpServletResponse res, ThreadLocalContext context, String clientDeviceId) throws IOException
    {
	    ErrorManager em = context.environment.getErrorManager();
    	try
    	{
    		String tenant = context.environment.getTenantsApi().getTenantNameForUserId(userId);
    		if (null != tenant)
    		{
    			return tenant;
    		}
    		res.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		res.getOutputStream().println(em.formatMessage(222207112, new Object[] {clientDeviceId}));
    	}
    	catch (Exception ex)
    	{
    		em.createError(222208529, Long.toString(userId), ex);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		res.getOutputStream().println(em.formatMessage(222206041, null));
    	}
    	return null;
    }
    
    /**
     * Applies attribute messages from the body until the 255 byte, accepting only scope 1, id 1,
     * whose string value becomes the connection's catalog; each SQL warning the driver raises is
     * sent back.
     */
    protected void attribute(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ThreadLocalContext context = this.environment.systemContext("[attribute]");
		long startCPU = context.threadBean.getCurrentThreadCpuTime();

		int nIn = 0;
		int nOut = 0;
		boolean internalFlag = true;  // Only the service thread itself should set this false
		boolean success = false;
		boolean deleteSession = false;
		com.ellefen.cloud.message.Attribute txn = null;

		try
		{            
			com.ellefen.cloud.message.BufferedMessageOutput output = context.messageWriter;
			com.ellefen.cloud.message.MessageFormatter input = context.messageFormatter;

			ServletInputStream sis = req.getInputStream();
			ServletOutputStream sos = res.getOutputStream();

			output.setOutput(sos);
			input.setInput(sis);
			res.setContentType("application/octet-stream");

			output.setOutput(sos);

			try
			{
				// Unlike the other handlers this one reads only the Authorization header as the
				// session token.
				String sessionToken = req.getHeader("Authorization");
				if (sessionToken == null)
				{
					throw this.errorManager.createWarning(222206002);
				}

				RequestSession session = this.sessionManager.getSession(sessionToken, true, true, false, null, context);
				internalFlag = false;
				deleteSession = true;
				setSessionAffinityCookie(session, res);

				// An unsigned read lets the 255 terminator be compared directly, as a signed byte
				// would read as -1.
				int prefix = input.readUnsignedByte();
				while (255 != prefix)
				{
					txn = com.ellefen.cloud.message.Attribute.readAttribute(input);
					if ((txn.getScope() != 1) ||
						(txn.getId() != 1))
					{
						throw this.errorManager.createWarning(222206005, "attributeType: " + txn.getScope() + "; attributeID: " +  txn.getId());
					}

					Connection connection = session.getConnection();
					// Warnings from the connection are sent after each catalog change, so a
					// request with several attributes may repeat earlier warnings.
					connection.setCatalog(txn.getStringValue());
					SQLWarning sqlWarning = connection.getWarnings();
					while (null != sqlWarning)
					{
						com.ellefen.cloud.message.WarningMessage.write(sqlWarning, output);

						sqlWarning = sqlWarning.getNextWarning();
					}
					prefix = input.readUnsignedByte();
				}
				success = true;
			}
			catch (ServiceException se)
			{
				this.errorManager.writeExceptionChain(se, output);
			}
			catch (java.sql.SQLException se)
			{
				// Driver errors are written as SQL exceptions rather than a ServiceException
				// chain.
				this.errorManager.writeSQLException(se, output);
			}

			nIn = input.bytesRead();
			input.close();

			output.writeByte(255);
			nOut =  output.size();
			res.setContentLength(nOut);
			output.flush();
		}
		catch (IOException ioe)
		{
			this.errorManager.logIOException(context, ioe);       	 
			throw ioe;
		}
		finally
		{
			RequestSession session = context.runtime;  
			long endCPU = context.threadBean.getCurrentThreadCpuTime();
			session.usage.record(endCPU - startCPU, nIn, nOut);
			if (deleteSession)
			{
				this.sessionManager.releaseSession(session);
			}

			if (context.isConfig())
			{
				context.addResultSinceStart(success);
				context.appendField("bytesIn", nIn);
				context.appendField("bytesOut", nOut);
				if (txn != null)
				{
					describe(txn, context);
				}
				if (internalFlag)
				{
					describeHeaders(req, context);
				}
				context.logConfig();
			}
		}
	}
	
	public static void main(String[] var)
	{
		try
		{
			String versionString = "3.1.0.0";
			
			if (0 != var.length)
			{
				versionString = var[0];
			}
			System.out.println(CloudSql.toLongVersion(versionString));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
