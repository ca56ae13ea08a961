/*
 * Serves the internal API by HTTP method, sending each request to the login or analytics handler
 * according to the integer path type that InternalPathRouter.route returns. Each request method
 * reads the AuthPrincipal that AuthenticationFilter stores under "internal.principal" and builds
 * an ApiCall around the response, the request info and the user id. It then rejects a missing
 * path, checks the query string on the login routes and calls the handler. A finally block returns
 * the call's connection to its pool. The handlers and the retry limit come from the shared
 * Environment when the servlet is initialized.
 */
package com.ellefen.cloudservice.api.internal;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.APIServlet;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.api.internal.googleanalytics.GoogleAnalyticsHandler;
import com.ellefen.cloudservice.api.internal.login.LoginHandler;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

public class InternalAPIServlet extends APIServlet {
	/**
	 * Context name passed to environment.systemContext at the start of each request method.
	 */
	public static final String internal_api = "[internal_api]";

	private GoogleAnalyticsHandler googleAnalyticsAPI;
	private LoginHandler loginAPI;
	/**
	 * Bound on repeat passes in each request's do/while loop, copied from the account database
	 * settings during initialize.
	 */
	private int retryLimit;

	/**
	 * super.init must run first, and then initialize takes the handlers and settings from the
	 * process-wide Environment instance.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		initialize(Environment.getInstance());
	}

	@Override
	public void initialize(Environment e) throws ServletException {
		super.initialize(e);
		// Any exception while reading settings or fetching handlers is wrapped in a
		// ServletException with message 222207600, so the failure surfaces from init.
		try {
			retryLimit = e.accountDbSettings.retryLimit;
			loginAPI = e.getLoginHandler();
			// The analytics handler is assigned only when the analytics id and secret are both
			// non-empty. Otherwise it stays null for the life of the servlet.
			if ((e.settings.googleAnalyticsId != null && e.settings.googleAnalyticsId.length() > 0) &&
					(e.settings.googleAnalyticsSecret != null && e.settings.googleAnalyticsSecret.length() > 0)) {
				googleAnalyticsAPI = e.getGoogleAnalyticsHandler();
			}
		} catch (Exception ex) {
			throw new ServletException(errorManager.formatMessage(222207600, new Object[] { ex }));
		}
	}

	/**
	 * Only route type 3 reaches a handler, deleteLogin. Types 1, 2, 4 and 5 answer 405 naming
	 * DELETE and the path, and -1 answers 404. Each error path writes the JSON error to the client
	 * and also records a separate error carrying the user id.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ThreadLocalContext ctx = environment.systemContext(internal_api);
		String pi = req.getPathInfo();
		String qs = req.getQueryString();
		// The principal is the one AuthenticationFilter put into the context before the chain ran,
		// and it is used here without a null check.
		AuthPrincipal ap = (AuthPrincipal) ctx.getAttribute("internal.principal");
		long userId = ap.getUserId();
		// Content type and encoding are set before any errorResponse call, so error bodies also go
		// out as UTF-8 JSON.
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		String token = ap.getUserName();
		// The principal's user name serves as the token in both the request info and the call.
		ApiRequestInfo requestInfo = new ApiRequestInfo(token, req.getRemoteAddr(), "DELETE", pi);
		ApiCall call = new ApiCall(resp, requestInfo, ctx, userId, token);
		// A request to the servlet root has null path info and gets a 404 before any routing.
		if (pi == null) {
			errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206905);
			errorManager.createError(222206605, String.valueOf(userId));
			return;
		}
		int addrType = InternalPathRouter.route(pi);
		boolean retry = false;
		int count = 0;
		try {
			// The loop repeats only while retry is set. Each repeat resets the connection and
			// increments count. With retryLimit 2 the body runs at most 3 times, and the 500 below
			// then reports count 3.
			do {
				switch (addrType) {
				case 1:
				case 2:
				case 4:
				case 5:
					errorResponse(call, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 222206908, new String[] { "DELETE", pi });
					errorManager.createError(222206612, new String[] { "DELETE", pi, String.valueOf(userId) });
					return;
				case 3:
					// The query is parsed only on the first pass. Later passes reuse
					// call.queryParameters.
					if (call.queryParameters == null) {
						// validQuery keeps only the allowed user, CSID, web UI id or login id
						// parameters. A null or empty result gives a 404 with 222207416, so the
						// handler never runs without at least one identifying parameter.
						Map parameters = validQuery(qs, PARAMETER_USER_OR_CSID_OR_WEBUIID_OR_LOGINID);
						if (parameters == null || parameters.isEmpty()) {
							errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222207416);
							errorManager.createError(222207416, String.valueOf(userId));
							return;
						}
						call.queryParameters = parameters;
					}
					loginAPI.deleteLogin(call, userId);
					break;
				case -1:
					errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206901, pi);
					errorManager.createError(222206602, new String[] { pi, String.valueOf(userId) });
					return;
				default:
					break;
				}
				if (!retry) {
					return;
				}
				call.connection.reset();
			} while (((count++) < retryLimit));
			// Reached only when the loop ends by running out of retryLimit. The 500 carries the
			// handler's call.errorCode and the pass count as its detail.
			errorResponse(call, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, call.errorCode, String.valueOf(count));
		} finally {
			// Runs on every return inside the try, including the error returns from the switch.
			putConnectionBackInPool(call);
		}
	}

	/**
	 * Types 3 and 4 share the query check and then go to getLogin or getPolicies. Types 1, 2 and 5
	 * answer 405 naming GET, and -1 answers 404.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ThreadLocalContext ctx = environment.systemContext(internal_api);
		String pi = req.getPathInfo();
		String qs = req.getQueryString();
		AuthPrincipal ap = (AuthPrincipal) ctx.getAttribute("internal.principal");
		long userId = ap.getUserId();
		String token = ap.getUserName();
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		ApiRequestInfo requestInfo = new ApiRequestInfo(token, req.getRemoteAddr(), "GET", pi);
		ApiCall call = new ApiCall(resp, requestInfo, ctx, userId, token);
		if (pi == null) {
			errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206904);
			errorManager.createError(222206604, String.valueOf(userId));
			return;
		}
		int addrType = InternalPathRouter.route(pi);
		boolean retry = false;
		int count = 0;
		try {
			do {
				switch (addrType) {
				case 1:
				case 2:
				case 5:
					errorResponse(call, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 222206908, new String[] { "GET", pi });
					errorManager.createError(222206612, new String[] { "GET", pi, String.valueOf(userId) });
					return;
				case 3:
				case 4:
					if (call.queryParameters == null) {
						Map parameters = validQuery(qs, PARAMETER_USER_OR_CSID_OR_WEBUIID_OR_LOGINID);
						if (parameters == null || parameters.isEmpty()) {
							errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222207416);
							errorManager.createError(222207416, String.valueOf(userId));
							return;
						}
						call.queryParameters = parameters;
					}
					if (addrType == 3) {
						loginAPI.getLogin(call, userId);
					} else if (addrType == 4) {
						loginAPI.getPolicies(call, userId);
					}
					break;
				case -1:
					errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206900, pi);
					errorManager.createError(222206610, new String[] { pi, String.valueOf(userId) });
					return;
				default:
					break;
				}
				if (!retry) {
					return;
				}
				call.connection.reset();
			} while (((count++) < retryLimit));
			errorResponse(call, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, call.errorCode, String.valueOf(count));
		} finally {
			putConnectionBackInPool(call);
		}
	}

	/**
	 * The body is read before the path is checked, so an unreadable body gets a 400 even when the
	 * path is missing. Types 1 and 2 go to analytics tracking, type 3 goes to createLogin with the
	 * body alone, and types 4 and 5 answer 405 naming POST.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ThreadLocalContext ctx = environment.systemContext(internal_api);
		String pi = req.getPathInfo();
		String qs = req.getQueryString();
		AuthPrincipal ap = (AuthPrincipal) ctx.getAttribute("internal.principal");
		long userId = ap.getUserId();
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		String token = ap.getUserName();
		ApiRequestInfo reqInfo = new ApiRequestInfo(token, req.getRemoteAddr(), "POST", pi);
		ApiCall call = new ApiCall(resp, reqInfo, ctx, userId, token);
		StringBuilder input = null;
		try {
			// readInput returns the whole body. An IOException yields a 400 with an empty detail,
			// and the logged error holds the exception text.
			input = readInput(req);
		} catch (IOException ioe) {
			errorResponse(call, HttpServletResponse.SC_BAD_REQUEST, 222206911, "");
			errorManager.createError(222206911, ioe.toString());
			return;
		}
		if (pi == null) {
			errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206906);
			errorManager.createError(222206600, String.valueOf(userId));
			return;
		}
		int addrType = InternalPathRouter.route(pi);
		boolean retry = false;
		int count = 0;
		try {
			do {
				switch (addrType) {
				case 1:
				case 2:
					// Any query string on the two analytics routes, even an empty one after "?",
					// is refused with a 404 before the handler is called.
					if (qs != null) {
						errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206909);
						errorManager.createError(222206613, String.valueOf(userId));
						return;
					}
					if (addrType == 1) {
						googleAnalyticsAPI.trackRserver(call, input);
						retry = false;
					} else if (addrType == 2) {
						googleAnalyticsAPI.trackInstall(call, input);
						retry = false;
					}
					break;
				case 3:
					if (addrType == 3) {
						// createLogin reads its data from the body only; call.queryParameters is
						// never filled on this route.
						loginAPI.createLogin(call, input);
					}
					break;
				case 4:
				case 5:
					errorResponse(call, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 222206908, new String[] { "POST", pi });
					errorManager.createError(222206612, new String[] { "POST", pi, String.valueOf(userId) });
					return;
				case -1:
					errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206903, pi);
					errorManager.createError(222206603, new String[] { pi, String.valueOf(userId) });
					return;
				default:
					break;
				}
				if (!retry) {
					return;
				}
				call.connection.reset();
			} while (((count++) < retryLimit));
			errorResponse(call, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, call.errorCode, String.valueOf(count));
		} finally {
			putConnectionBackInPool(call);
		}
	}

	/**
	 * Types 3, 4 and 5 all need valid query parameters and then pass the body to updateLogin,
	 * updatePolicies or updateAuthConnection. For example, a PUT whose path routes to 4 with a
	 * valid query reaches updatePolicies(call, userId, input). Types 1 and 2 answer 405 naming
	 * PUT.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ThreadLocalContext ctx = environment.systemContext(internal_api);
		String pi = req.getPathInfo();
		String qs = req.getQueryString();
		AuthPrincipal ap = (AuthPrincipal) ctx.getAttribute("internal.principal");
		long userId = ap.getUserId();
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		String token = ap.getUserName();
		ApiRequestInfo reqInfo = new ApiRequestInfo(token, req.getRemoteAddr(), "PUT", pi);
		ApiCall call = new ApiCall(resp, reqInfo, ctx, userId, token);
		StringBuilder input = null;
		try {
			input = readInput(req);
		} catch (IOException ioe) {
			errorResponse(call, HttpServletResponse.SC_BAD_REQUEST, 222206911, "");
			errorManager.createError(222206911, ioe.toString());
			return;
		}
		if (pi == null) {
			errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206907);
			errorManager.createError(222206608, new String[] { String.valueOf(userId) });
			return;
		}
		int addrType = InternalPathRouter.route(pi);
		boolean retry = false;
		int count = 0;
		try {
			do {
				switch (addrType) {
				case 1:
				case 2:
					errorResponse(call, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 222206908, new String[] { "PUT", pi });
					errorManager.createError(222206612, new String[] { "PUT", pi, String.valueOf(userId) });
					return;
				case 3:
				case 4:
				case 5:
					if (call.queryParameters == null) {
						Map parameters = validQuery(qs, PARAMETER_USER_OR_CSID_OR_WEBUIID_OR_LOGINID);
						if (parameters == null || parameters.isEmpty()) {
							errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222207416);
							errorManager.createError(222207416, String.valueOf(userId));
							return;
						}
						call.queryParameters = parameters;
					}
					if (addrType == 3) {
						loginAPI.updateLogin(call, userId, input);
					} else if (addrType == 4) {
						loginAPI.updatePolicies(call, userId, input);
					} else if (addrType == 5) {
						loginAPI.updateAuthConnection(call, userId, input);
					}
					break;
				case -1:
					errorResponse(call, HttpServletResponse.SC_NOT_FOUND, 222206902, pi);
					errorManager.createError(222206607, new String[] { pi, String.valueOf(userId) });
					return;
				default:
					break;
				}
				if (!retry) {
					return;
				}
				call.connection.reset();
			} while (((count++) < retryLimit));
			errorResponse(call, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, call.errorCode, String.valueOf(count));
		} finally {
			putConnectionBackInPool(call);
		}
	}

	/**
	 * Releases call.connection to its pool through API.
	 */
	protected void putConnectionBackInPool(ApiCall call) {
		// Called from each request method's finally block, with the call's own pool and
		// connection.
		API.putConnectionBackInPool(errorManager, call.pool, call.connection);
	}
}
