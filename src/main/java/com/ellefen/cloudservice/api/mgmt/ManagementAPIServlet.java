/*
 * Serves the management REST endpoints for GET, POST, PUT and DELETE. Each handler takes the
 * caller's AuthPrincipal from the thread-local context and wraps response, request info and caller
 * into an ApiCall. It splits the path info into elements and maps them to a numeric route, asks
 * hasRequiredPermission with adminApi whether the call may go on, then switches on the route to
 * forward to one of the API collaborators. Those collaborators are fetched in initialize from the
 * Environment and shared by all requests. GET can instead forward Spring-known routes to an
 * internal mapping, and one route number may be served by one verb but answered with 405 by
 * another.
 */
package com.ellefen.cloudservice.api.mgmt;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.APIServlet;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.api.mgmt.accesscontrol.AccessControlListAPI;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceConfigAPI;
import com.ellefen.cloudservice.api.mgmt.datasources.OAuthAPI;
import com.ellefen.cloudservice.api.mgmt.datasources.SchemaInformationAPI;
import com.ellefen.cloudservice.api.mgmt.ipFiltering.IpWhiteListUserAPI;
import com.ellefen.cloudservice.api.mgmt.message.MessageAPI;
import com.ellefen.cloudservice.api.mgmt.mgmt.MgmtAPI;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI;
import com.ellefen.cloudservice.api.mgmt.pwdpolicy.PasswordPolicyApi;
import com.ellefen.cloudservice.api.mgmt.version.VersionAPI;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.spring.api.common.SpringAPIIdentifier;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ManagementAPIServlet extends APIServlet {
	/**
	 * Context name passed to environment.systemContext at the start of every handler, so all
	 * management requests get their ThreadLocalContext under this one key.
	 */
	public static final String mgmt_api = "[mgmt_api]";

	/**
	 * Collaborator fields are written only by initialize and only when the install id and key are
	 * both non-empty; request threads then read them without further setup.
	 */
	private DataSourceConfigAPI dataSourceConfigAPI;
	private SchemaInformationAPI schemaInformationAPI;
	private OAuthAPI oauthAPI;
	private AccessControlListAPI accessControlListAPI;
	private VersionAPI versionAPI;
	private PasswordPolicyApi userPwdPolicyAPI;
	private MessageAPI messageAPI;
	private MgmtAPI mgmtAPI;
	private OAuthClientAppAPI oauthClientAppAPi;
	private IpWhiteListUserAPI ipWhiteListUserAPI;
	/**
	 * Role API handed to hasRequiredPermission in every handler before any route is dispatched.
	 */
	private API adminApi;

	/**
	 * Returns the second path element, or null when there are fewer than two; e.g. elements
	 * {"a","ds1"} give "ds1" and {"a"} gives null.
	 */
	private String getIdStr(String[] path, int router) {
		return getURLPart(path, 1);
	}

	/**
	 * Returns the fourth path element or null; callers pass the result straight to Long.parseLong,
	 * so a short path or non-numeric id surfaces as a NumberFormatException from the handler.
	 */
	private String getIdStrForOAuthClientAPI(String[] path, int router) {
		return getURLPart(path, 3);
	}

	/**
	 * Bounds-checked lookup: any index at or past the array length yields null instead of an
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getURLPart(String[] path, int index) {
		return path.length > index ? path[index] : null;
	}

	/**
	 * Container entry point: runs the base init, then delegates to initialize with the
	 * process-wide Environment singleton.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		Environment environment = Environment.getInstance();

		initialize(environment);
	}

	/**
	 * Binds every collaborator field from the environment, but only when installation info carries
	 * a non-empty install id and install key.
	 */
	@Override
	public void initialize(Environment environment) throws ServletException {
		super.initialize(environment);

		try {
			// All four checks must pass; with a null or empty id or key nothing is fetched and the
			// fields keep their prior values, which are null on the first call.
			if ((environment.installInfo.installId != null) && (environment.installInfo.installId.length() > 0) && (environment.installInfo.installKey != null)
					&& (environment.installInfo.installKey.length() > 0)) {
				schemaInformationAPI = environment.getSchemaInformationAPI();
				// The same object serves both roles, so data-source configuration calls and schema
				// calls reach one instance.
				dataSourceConfigAPI = schemaInformationAPI;
				oauthAPI = environment.getOAuthAPI();
				accessControlListAPI = environment.getAccessControlListAPI();
				versionAPI = environment.getVersionAPI();
				userPwdPolicyAPI = environment.getPasswordPolicyApi();
				messageAPI = environment.getMessageAPI();
				mgmtAPI = environment.getMgmtAPI();
				oauthClientAppAPi = environment.getOAuthClientAppAPI();
				ipWhiteListUserAPI = environment.getIpWhiteListUserAPI();
				adminApi = environment.getRolesApi();
			}
		} catch (Exception exception) {
			// Any failure while fetching collaborators becomes an error from errorManager wrapped
			// in a ServletException, so the servlet fails to initialise rather than starting
			// half-bound.
			throw new ServletException(errorManager.createError(222206601, (Throwable) exception));
		}
	}

	/* DELETE */
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// query stays null until a branch that needs query parameters validates them.
		Map<String, String> query = null;

		ThreadLocalContext ctx = environment.systemContext(mgmt_api);

		String path = request.getPathInfo();
		String queryStr = request.getQueryString();

		// The principal must already be stored under "mgmt.principal"; it is dereferenced at once
		// for user id and name, before the path is examined.
		AuthPrincipal principal = (AuthPrincipal) ctx.getAttribute("mgmt.principal");
		long callerId = principal.getUserId();
		String callerName = principal.getUserName();

		ApiRequestInfo requestInfo = new ApiRequestInfo(principal.getUserName(), request.getRemoteAddr(), "DELETE", path);

		ApiCall apiCall = new ApiCall(response, requestInfo, ctx, callerId, callerName);

		// Content type and charset are set before getWriter, because the servlet API ignores a
		// charset set after the writer has been obtained.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		final java.io.PrintWriter out = response.getWriter();

		// A request to the servlet root has no path info; it gets 404 before any routing or
		// permission check.
		if (path == null) {
			errorResponse(apiCall, 404, 222206905);
			errorManager.createError(222206605, String.valueOf(callerId));
			return;
		}
		// The split path is stored on apiCall as well as kept locally, so collaborators that take
		// only apiCall can still read the elements.
		String[] pathElements = apiCall.pathElements = JsonErrorWriter.splitPath(path);

		int route = RouteIdentifier.identify(pathElements);
		// Path, route and URL type are filled in first so that apiCall carries them when it is
		// passed to the permission check.
		apiCall.path = path;
		apiCall.apiId = route;
		apiCall.apiType = UrlType.URL_TYPE_MGMT;
		try {
			// A false result ends the request; this method writes nothing further.
			if (!hasRequiredPermission(adminApi, apiCall, APIServlet.UrlType.URL_TYPE_MGMT, HttpMethod.DELETE, pathElements)) {
				return;
			}
		} catch (Exception exception) {
			// A failing permission check is answered with 500 rather than letting the exception
			// escape the handler.
			errorResponse(apiCall, 500, 222206601);
			errorManager.createError(222206601, exception);
			return;
		}
		switch (route) {
		// Routes that exist but accept no DELETE; they get 405, with the method and path passed as
		// error parameters.
		case 1:
		case 2:
		case 10:
		case 12:
		case 13:
		case 14:
		case 16:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 30:
		case 32:
		case 33:
		case 40:
		case 45:
		case 46:
		case 56:
			errorResponse(apiCall, 405, 222206908, new String[] { "DELETE", path });
			errorManager.createError(222206612, new String[] { "DELETE", path, String.valueOf(callerId) });
			return;

		// These routes require a query that validQuery accepts against PARAMETER_USER; a null
		// result means the query was rejected and the caller gets 404.
		case 11:
		case 15:
		case 31:
		case 34:
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(apiCall, 404, 222206910);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			String dsId = getIdStr(pathElements, route);
			if (route == 11) {
				dataSourceConfigAPI.deleteDataSource(response, out, callerId, callerName, dsId, requestInfo, query);
			} else if (route == 15) {
				// Route 15 reads the member name straight from the fourth path element, so its
				// path must have at least four elements.
				String name = pathElements[3];
				dataSourceConfigAPI.deleteGroupDataSourceMember(response, out, callerId, callerName, dsId, name, requestInfo, query);
			} else if (route == 34) {
				oauthAPI.deleteClient(apiCall, dsId);
			} else if (route == 31) {
				oauthAPI.removeClient(apiCall, dsId);
			}
			return;

		// Model routes use the three-argument errorResponse overload and answer a bad query with
		// 400; the boolean passed to handleModel is false for route 25 and true for route 26.
		case 25:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModel(apiCall, HttpMethod.DELETE, false);
			break;

		case 26:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModel(apiCall, HttpMethod.DELETE, true);
			break;

		// Table-level counterpart of the model routes: route 27 passes false and route 28 passes
		// true to handleModelTable.
		case 27:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModelTable(apiCall, HttpMethod.DELETE, false);
			break;

		case 28:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModelTable(apiCall, HttpMethod.DELETE, true);
			break;

		// Access-control routes take no query at all; any query string, even one with valid
		// parameters, is rejected with 404.
		case 41:
		case 42:
		case 43:
			if (queryStr != null) {
				errorResponse(apiCall, 404, 222206909);
				errorManager.createError(222206613, String.valueOf(callerId));
				return;
			}
			String strID = getIdStr(pathElements, route);
			if (route == 41) {
				accessControlListAPI.removeConnector(response, out, principal.getUserName(), callerId, strID, requestInfo);
			} else if (route == 42) {
				StringBuilder input = null;
				try {
					// Only routes 42 and 43 read the request body here, since DELETE does not read
					// it up front as POST and PUT do; a read failure yields 400 with an empty
					// parameter.
					input = readInput(request);
				} catch (IOException exception) {
					errorResponse(apiCall, 400, 222206911, "");
					errorManager.createError(222206911, exception.toString());
					return;
				}
				accessControlListAPI.removeUsers(response, out, principal.getUserName(), callerId, strID, input, requestInfo);
			} else if (route == 43) {
				StringBuilder input = null;
				try {
					input = readInput(request);
				} catch (IOException exception) {
					errorResponse(apiCall, 400, 222206911, "");
					errorManager.createError(222206911, exception.toString());
					return;
				}
				accessControlListAPI.removeMembers(response, out, principal.getUserName(), callerId, strID, input, requestInfo);
			}
			return;

		case 60:
			// The app id is the fourth path element parsed as a long; see
			// getIdStrForOAuthClientAPI for what happens when it is absent or not numeric.
			String userDefinedAppId = getIdStrForOAuthClientAPI(pathElements, route);
			oauthClientAppAPi.deleteApp(apiCall, Long.parseLong(userDefinedAppId));
			return;
			
		case 63:
			// Reuses the variable declared under case 60, since all cases share one switch block;
			// it must be assigned here because that declaration did not run.
			userDefinedAppId = getIdStrForOAuthClientAPI(pathElements, route);
			oauthClientAppAPi.deleteAppForUser(apiCall, Long.parseLong(userDefinedAppId), principal);
			return;
			
		case 64:
			
			// Route 64 is refused with 400 unless the principal carries flag 29, checked before
			// the query is validated.
			if(!principal.hasFlag(29)) {
				errorResponse(apiCall, 400, 222208103);
				errorManager.createError(222208104, new String[] { String.valueOf(apiCall.requestUser) });
				return;
			}			
			
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			
			ipWhiteListUserAPI.deleteWhiteListUser(apiCall);
			break;

		default:
			// Unknown routes get 404 with the path as a parameter, and the error is also logged
			// with path and caller id.
			errorResponse(apiCall, 404, 222206901, path);
			errorManager.createError(222206602, new String[] { path, String.valueOf(callerId) });
		}
	}

	/* GET */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		// Unlike the other verbs, GET resolves the route before creating its main ApiCall and may
		// hand the request to the Spring layer instead of a collaborator.
		Map<String, String> query = null;

		ThreadLocalContext ctx = environment.systemContext(mgmt_api);
		String path = request.getPathInfo();
		String queryStr = request.getQueryString();

		AuthPrincipal principal = (AuthPrincipal) ctx.getAttribute("mgmt.principal");
		long callerId = principal.getUserId();
		String callerName = principal.getUserName();
		ApiRequestInfo apiReqInfo = new ApiRequestInfo(callerName, request.getRemoteAddr(), "GET", path);

		String[] pathElements = JsonErrorWriter.splitPath(path);
		// A Spring identifier, when found, takes precedence; only when it is null does
		// RouteIdentifier choose the route.
		Integer springRoute = SpringAPIIdentifier.getIdentifier(pathElements);
		int router = springRoute == null ? RouteIdentifier.identify(pathElements) : springRoute.intValue();

		// model export, driver file export and log download write their own response
		if ((router == 17) || (router == 18) || (router == 68)) {
			// Export calls build their own ApiCall and never set a JSON content type here, leaving
			// content type and body to the export method.
			ApiCall exportCall = new ApiCall(response, apiReqInfo, ctx, callerId, callerName, false);
			exportCall.path = path;
			exportCall.apiId = router;
			exportCall.apiType = UrlType.URL_TYPE_MGMT;
			exportCall.pathElements = pathElements;
			try {
				if (!hasRequiredPermission(adminApi, exportCall, APIServlet.UrlType.URL_TYPE_MGMT, HttpMethod.GET, pathElements)) {
					return;
				}
			} catch (Exception exception) {
				errorResponse(exportCall, 500, 222206601);
				errorManager.createError(222206601, exception);
				return;
			}
			// The data source name is the second path element, shared by all three export routes.
			String dsName = getIdStr(pathElements, router);

			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				// This branch has no writer of its own yet, so the response writer is fetched
				// directly for the error.
				errorResponse(response, response.getWriter(), 400, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			// Only routes 17, 18 and 68 reach this point, so the final else always means route 68,
			// the log download.
			if (router == 17) {
				dataSourceConfigAPI.exportModel(response, callerId, callerName, dsName, apiReqInfo, query);
			} else if (router == 18) {
				dataSourceConfigAPI.exportDriverFiles(response, callerId, callerName, dsName, apiReqInfo, pathElements, path, query);
			} else {
				dataSourceConfigAPI.getDataSourceLogs(response, callerId, callerName, dsName, apiReqInfo, query);
			}
			return;
		}
		PrintWriter out;

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		ApiCall apiCall;
		out = null;

		// Non-Spring calls take their writer from apiCall; Spring calls are built with a false
		// flag and out stays null, which is harmless because that path forwards and returns.
		if (springRoute == null) {
			apiCall = new ApiCall(response, apiReqInfo, ctx, callerId, callerName);
			out = apiCall.writer;
		} else {
			apiCall = new ApiCall(response, apiReqInfo, ctx, callerId, callerName, false);
		}
		apiCall.path = path;
		apiCall.apiId = router;
		apiCall.apiType = UrlType.URL_TYPE_MGMT;
		apiCall.pathElements = pathElements;
		try {
			if (!hasRequiredPermission(adminApi, apiCall, APIServlet.UrlType.URL_TYPE_MGMT, HttpMethod.GET, pathElements)) {
				return;
			}
		} catch (Exception exception) {
			errorResponse(apiCall, 500, 222206601);
			errorManager.createError(222206601, exception);
			return;
		}

		// routes known to the Spring layer are handed over to its internal mapping
		if (springRoute != null) {
			try {
				// "/api/mgmt/..." is forwarded as "/_api/mgmt/...", which reaches the Spring
				// layer's internal mapping.
				request.getRequestDispatcher(request.getRequestURI().replaceFirst("/api/", "/_api/")).forward(request, response);
				// After forwarding, the Spring layer owns the response, so nothing more may be
				// written here.
				return;
			} catch (ServletException exception) {
				// Only a ServletException from the forward is turned into 500; an IOException
				// propagates out of doGet.
				errorResponse(response, response.getWriter(), 500, 222206601, apiReqInfo, ctx);
				errorManager.createError(222206601, exception);
				return;
			}
		}
		switch (router) {
		// An explicit -1 route is answered with 404 through the writer overload; the default
		// branch uses the same codes via apiCall.
		case -1:
			errorResponse(response, out, 404, 222206900, path, apiReqInfo, ctx);
			errorManager.createError(222206610, new String[] { path, String.valueOf(callerId) });
			return;

		case 1:
		case 2:
		case 40:
		case 41:
		case 42:
		case 43:
		case 65:
		case 66:
			// For these routes the query is optional: without a query string query stays null and
			// is passed as null to getConnectors and getConnectorInfo.
			if (queryStr != null) {
				query = validQuery(queryStr, PARAMETER_ALLSTATS_OR_CHECKGROUP_OR_DETAILS_OR_ACCESSIBLE);
				if (query == null) {
					errorResponse(response, out, 404, 222206909, apiReqInfo, ctx);
					errorManager.createError(222206613, String.valueOf(callerId));
					return;
				}
				apiCall.queryParameters = query;
			}
			String strID = getIdStr(pathElements, router);
			if (router == 1) {
				dataSourceConfigAPI.getAllDataStores(response, out, callerId, callerName, apiReqInfo);
			} else if (router == 2) {
				dataSourceConfigAPI.getDataStore(response, out, callerId, callerName, strID, apiReqInfo);
			} else if (router == 40) {
				accessControlListAPI.getConnectors(response, out, callerId, apiReqInfo, query);
			} else if (router == 42) {
				accessControlListAPI.getUsers(response, out, principal.getUserName(), callerId, strID, apiReqInfo);
			} else if (router == 43) {
				accessControlListAPI.getMembers(response, out, principal.getUserName(), callerId, strID, apiReqInfo);
			} else if (router == 41) {
				accessControlListAPI.getConnectorInfo(response, out, principal.getUserName(), callerId, strID, apiReqInfo, query);
			} else if (router == 65) {
				accessControlListAPI.getSettings(apiCall, strID);
			} else if (router == 66) {
				// Route 66 reads the settings part from the fourth path element via getURLPart, so
				// a short path passes a null type.
				String type = getURLPart(pathElements, 3);
				accessControlListAPI.getSettingsPart(apiCall, strID, type);
			}
			return;

		case 10:
			// Route 10 validates the query and then reads getErrorString; a non-null value marks
			// the query as rejected and skips the semantic checks below.
			query = validQuery(queryStr, PARAMETER_USER_OR_MEMBER_OR_TYPE_OR_ODATA);
			String errorString = getErrorString();
			if (errorString == null) {
				String param = query.get("type");
				Object isOdata = toBoolean(query.get("isodata"));
				// type defaults to "all" when absent or empty and is lowercased, so "Group"
				// becomes "group"; any other value is the error string.
				param = toTypes(param);
				if (!("all".equals(param)) && !("group".equals(param)) && !("simple".equals(param))) {
					errorString = param;
				} else if ((isOdata == null) || (isOdata == BADBOOL)) {
					errorString = query.get("isodata");
				} else if (query.containsKey("member") && "group".equals(param)) {
					errorString = query.get("member") + " & " + param;
				} else if (query.containsKey("member") && ((isOdata == Boolean.TRUE) || (isOdata == Boolean.FALSE))) {
					errorString = query.get("member") + " & " + isOdata;
				} else if (("group".equals(param)) && (isOdata == Boolean.FALSE)) {
					errorString = param + " & " + isOdata;
				}
				if (errorString != null) {
					// The rejected value is recorded with setErrorString before the shared 400
					// response.
					setErrorString(errorString);
				}
			}
			if (errorString != null) {
				errorResponse(response, out, 400, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			dataSourceConfigAPI.fetchDataSources(response, out, callerId, callerName, apiReqInfo, query, request);
			return;

		case 11:
		case 14:
		case 16:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 56:
			// Route 11 also admits a details parameter; the other routes in this group accept only
			// the user parameter, and a rejected query gets 404.
			query = validQuery(queryStr, router == 11 ? PARAMETER_USER_OR_DETAILS : PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 404, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			String id = getIdStr(pathElements, router);
			if (router == 11) {
				dataSourceConfigAPI.fetchDataSource(response, out, callerId, callerName, id, apiReqInfo, query);
			} else if (router == 16) {
				dataSourceConfigAPI.getAsynchronousModelStatus(response, out, callerId, callerName, id, apiReqInfo, query);
			} else if (router == 14) {
				dataSourceConfigAPI.fetchGroupDataSourceMembers(response, out, callerId, callerName, id, apiReqInfo, query);
			} else if (router == 56) {
				dataSourceConfigAPI.getPermissions(response, out, callerId, callerName, id, apiReqInfo, query);
			} else if ((router >= 20) && (router <= 24)) {
				// Schema routes pass data-source credentials taken from the "datasourceuser" and
				// "datasourcepassword" request headers, which are null when absent.
				String datastoreuser = request.getHeader("datasourceuser");
				String datastorepwd = request.getHeader("datasourcepassword");
				if (router == 20) {
					schemaInformationAPI.fetchSchema(response, out, callerId, id, callerName, datastoreuser, datastorepwd, apiReqInfo, query);
				} else {
					// Routes 21 to 24 index the path directly: the schema name is element 3 and,
					// for 22 to 24, the table name is element 5, so shorter paths throw.
					String schemaName = pathElements[3];
					if (router == 21) {
						schemaInformationAPI.fetchSchemaTables(response, out, callerId, id, callerName, datastoreuser, datastorepwd, apiReqInfo, query, schemaName);
					} else if (router == 22) {
						String tableName = pathElements[5];
						schemaInformationAPI.fetchSchemaColumns(response, out, callerId, id, callerName, datastoreuser, datastorepwd, apiReqInfo, query,
								schemaName, tableName);
					} else if (router == 23) {
						String tableName = pathElements[5];
						schemaInformationAPI.fetchSchemaIndexes(response, out, callerId, id, callerName, datastoreuser, datastorepwd, apiReqInfo, query,
								schemaName, tableName);
					} else if (router == 24) {
						String tableName = pathElements[5];
						schemaInformationAPI.fetchSchemaKeys(response, out, callerId, id, callerName, datastoreuser, datastorepwd, apiReqInfo, query,
								schemaName, tableName);
					}
				}
			} else if (router == 33) {
				oauthAPI.listClients(apiCall);
			} else if (router == 30) {
				oauthAPI.listProviders(apiCall);
			} else if (router == 34) {
				// Token revocation also passes the principal's session id along with the id from
				// the path.
				oauthAPI.revokeToken(apiCall, principal.getSessionId(), id);
			} else if (router == 31) {
				oauthAPI.getToken(apiCall, id);
			} else if (router == 32) {
				oauthAPI.deleteToken(apiCall, id);
			}
			return;

		case 12:
		case 13:
		case 15:
			// These routes accept no GET; the 405 carries the method and path.
			errorResponse(response, out, 405, 222206908, new String[] { "GET", path }, apiReqInfo, ctx);
			errorManager.createError(222206612, new String[] { "GET", path, String.valueOf(callerId) });
			return;

		case 25:
		case 26:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			// Routes 25 and 26 share one branch; the flag passed to handleModel is true only for
			// 26.
			schemaInformationAPI.handleModel(apiCall, HttpMethod.GET, router == 26);
			break;

		case 27:
		case 28:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModelTable(apiCall, HttpMethod.GET, router == 28);
			break;

		case 44:
		case 45:
		case 46:
			// Routes 44 to 46 take no query at all, so queryStr handed to getConnectorStats is
			// always null here.
			if (queryStr != null) {
				errorResponse(response, out, 404, 222206909, apiReqInfo, ctx);
				errorManager.createError(222206613, String.valueOf(callerId));
				return;
			}

			if (router == 44) {
				accessControlListAPI.getConnectorStats(response, out, callerId, apiReqInfo, queryStr);
			} else if (router == 45) {
				messageAPI.getMessages(apiCall);
			} else if (router == 46) {
				// The topic comes from the third path element and is handed over as the only entry
				// of a fresh parameter map under "topic".
				String topic = pathElements[2];
				apiCall.queryParameters = new HashMap<String, String>();
				apiCall.queryParameters.put("topic", topic);
				messageAPI.getMessage(apiCall);
			}
			return;

		case 50:
			// Version, password policy, app listing and management-info routes skip query
			// validation and leave parsing to the collaborator.
			versionAPI.getVersion(request, apiCall);
			break;

		case 55:
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 404, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;	
			mgmtAPI.getMgmtInfo(apiCall);
			break;

		case 57:
			userPwdPolicyAPI.getPolicy(apiCall);
			break;

		case 59:
			oauthClientAppAPi.listApps(apiCall);
			break;

		case 60:
			String userDefinedAppId = getIdStrForOAuthClientAPI(pathElements, router);
			// Same long parsing of the fourth path element as the OAuth client app routes under
			// the other verbs.
			oauthClientAppAPi.getApp(apiCall, Long.parseLong(userDefinedAppId));
			break;
			
		case 62:
			oauthClientAppAPi.listAppsForUser(apiCall, principal);
			break;
			
		case 64:
			
			// GET on route 64 needs a valid user query but, unlike POST, PUT and DELETE, does not
			// check principal flag 29.
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 400, 222206910, apiReqInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			
			ipWhiteListUserAPI.getWhiteListUsers(apiCall);
			break;
			
		case 67:
			mgmtAPI.getMgmtInfoWithRequest(request, apiCall);
			break;
			
		default:
			errorResponse(apiCall, 404, 222206900, path);
			errorManager.createError(222206610, new String[] { path, String.valueOf(callerId) });
		}
	}

	/**
	 * Case-insensitive match of the accepted true tokens; e.g. "YES" and "T" both match. str must
	 * be non-null.
	 */
	private static boolean isTrue(final String str) {
		final String strLow = str.toLowerCase();
		return strLow.equals("true") || strLow.equals("t") || strLow.equals("yes") || strLow.equals("y") || strLow.equals("1");
	}

	/**
	 * Mirror of isTrue for the false tokens "false", "f", "no", "n" and "0".
	 */
	private static boolean isFalse(final String str) {
		final String strLow = str.toLowerCase();
		return strLow.equals("false") || strLow.equals("f") || strLow.equals("no") || strLow.equals("n") || strLow.equals("0");
	}

	/**
	 * Identity sentinel for text that is neither a true nor a false token, distinct from null,
	 * which stands for an absent or empty value.
	 */
	private static final Object BADBOOL = new Object();

	/**
	 * Three-way parse: null for null or empty, Boolean.TRUE or Boolean.FALSE for a known token,
	 * BADBOOL otherwise; e.g. "maybe" returns BADBOOL.
	 */
	private static Object toBoolean(final String str) {
		if (str == null) {
			return null;
		}

		if (str.length() == 0) {
			return null;
		}

		if (isTrue(str)) {
			return Boolean.TRUE;
		}
		if (isFalse(str)) {
			return Boolean.FALSE;
		}
		return BADBOOL;
	}

	/**
	 * Normalises the type parameter without validating it; e.g. null gives "all" and "SIMPLE"
	 * gives "simple", leaving the allowed-value check to the caller.
	 */
	private static String toTypes(final String str) {

		// Only expecting "all", "simple", "group"
		if (str == null) {
			return "all";
		}

		if (str.length() == 0) {
			return "all";
		}

		return str.toLowerCase();
	}

	/* POST */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		// POST reads the body before the path check and the permission check, so even rejected
		// requests have their body consumed.
		String path = null;
		Map<String, String> query = null;

		ThreadLocalContext ctx = environment.systemContext(mgmt_api);

		path = request.getPathInfo();
		String queryStr = request.getQueryString();

		AuthPrincipal principal = (AuthPrincipal) ctx.getAttribute("mgmt.principal");
		long callerId = principal.getUserId();
		String tenant = principal.getTenantName();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		final java.io.PrintWriter out = response.getWriter();
		String callerName = principal.getUserName();

		ApiRequestInfo requestInfo = new ApiRequestInfo(callerName, request.getRemoteAddr(), "POST", path);

		// 201 is the default status; branches that do not create anything lower it to 200 before
		// calling their collaborator.
		response.setStatus(201);

		ApiCall apiCall = new ApiCall(response, requestInfo, ctx, callerId, callerName);
		StringBuilder input = null;
		try {
			input = readInput(request);
		} catch (IOException exception) {
			errorResponse(apiCall, 400, 222206911, "");
			errorManager.createError(222206911, exception.toString());
			return;
		}
		// The body is stored on apiCall so collaborators that take only apiCall can read it.
		apiCall.requestBody = input;

		// A POST to the servlet root gets 404 after the body has already been read.
		if (path == null) {
			errorResponse(apiCall, 404, 222206906);
			errorManager.createError(222206600, String.valueOf(callerId));
			return;
		}
		String[] pathElements = apiCall.pathElements = JsonErrorWriter.splitPath(path);

		int router = RouteIdentifier.identify(pathElements);
		apiCall.path = path;
		apiCall.apiId = router;
		apiCall.apiType = UrlType.URL_TYPE_MGMT;
		try {
			if (!hasRequiredPermission(adminApi, apiCall, APIServlet.UrlType.URL_TYPE_MGMT, HttpMethod.POST, pathElements)) {
				return;
			}
		} catch (Exception exception) {
			errorResponse(apiCall, 500, 222206601);
			errorManager.createError(222206601, exception);
			return;
		}
		switch (router) {
		// Routes defined but not accepting POST; they get 405 with the method and path.
		case 1:
		case 2:
		case 11:
		case 15:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 31:
		case 32:
		case 34:
		case 41:
		case 45:
		case 56:
			errorResponse(apiCall, 405, 222206908, new String[] { "POST", path });
			errorManager.createError(222206612, new String[] { "POST", path, String.valueOf(callerId) });
			return;

		// These routes require a valid user query, answered with 404 otherwise; routes 10, 16 and
		// 18 keep the 201 default while 12, 13, 14, 30 and 33 switch to 200.
		case 10:
		case 12:
		case 13:
		case 14:
		case 16:
		case 18:
		case 30:
		case 33:
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(apiCall, 404, 222206910);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			String datasrcID = getIdStr(pathElements, router);
			if (router == 10) {
				dataSourceConfigAPI.createDataSource(response, out, callerId, callerName, input, requestInfo, query);
			} else if (router == 13) {
				response.setStatus(200);
				dataSourceConfigAPI.testDataSource(response, out, callerId, datasrcID, callerName, input, requestInfo, query);
			} else if (router == 12) {
				response.setStatus(200);
				dataSourceConfigAPI.refreshDataSource(response, out, callerId, callerName, datasrcID, input, requestInfo, query);
			} else if (router == 16) {
				dataSourceConfigAPI.startAsynchronousModelCreation(response, out, callerId, callerName, tenant, datasrcID, input, requestInfo, query);
			} else if (router == 14) {
				response.setStatus(200);
				dataSourceConfigAPI.addGroupDataSourceMembers(response, out, callerId, callerName, datasrcID, input, requestInfo, query);
			} else if (router == 18) {
				dataSourceConfigAPI.processDriverFileUpdate(apiCall, datasrcID);
			} else if (router == 33) {
				response.setStatus(200);
				oauthAPI.createClient(apiCall);
			} else if (router == 30) {
				response.setStatus(200);
				oauthAPI.createClientSecret(apiCall);
			}
			return;

		// POST on the model routes covers only 25 and 27, with the flag false; routes 26 and 28
		// fall through to the default 404.
		case 25:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModel(apiCall, HttpMethod.POST, false);
			break;

		case 27:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModelTable(apiCall, HttpMethod.POST, false);
			break;

		case 40:
		case 42:
		case 43:
		case 46:
			// Any query string is rejected with 404; routes 42 and 43 answer 200, while 40 and 46
			// keep the 201 default.
			if (queryStr != null) {
				errorResponse(apiCall, 404, 222206909);
				errorManager.createError(222206613, String.valueOf(callerId));
				return;
			}
			String strID = getIdStr(pathElements, router);

			if (router == 42) {
				response.setStatus(200);
				accessControlListAPI.addUsers(response, out, callerName, callerId, strID, input, requestInfo);
			} else if (router == 43) {
				response.setStatus(200);
				accessControlListAPI.addMembers(response, out, callerName, callerId, strID, input, requestInfo);
			} else if (router == 40) {
				accessControlListAPI.createGroup(response, out, callerName, callerId, input, requestInfo);
			} else if (router == 46) {
				// As in GET, the message topic is the third path element, passed as the sole
				// "topic" entry.
				String topic = pathElements[2];
				apiCall.queryParameters = new HashMap<String, String>();
				apiCall.queryParameters.put("topic", topic);
				messageAPI.postMessage(apiCall);
			}
			return;

		case 58:
			// Password policy update and app creation pass the body through apiCall with no query
			// check.
			userPwdPolicyAPI.updatePolicy(apiCall);
			break;
		case 59:
			oauthClientAppAPi.createApp(apiCall);
			break;
		case 64:
			
			// Route 64 is refused with 400 without flag 29 on the principal, before the query is
			// checked.
			if(!principal.hasFlag(29)) {
				errorResponse(apiCall, 400, 222208103);
				errorManager.createError(222208104, new String[] { String.valueOf(apiCall.requestUser) });
				return;
			}
			
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			
			ipWhiteListUserAPI.addWhiteListUser(apiCall);
			break;
			
		default:
			// Unknown POST routes get 404, with the path logged alongside the caller id.
			errorResponse(apiCall, 404, 222206903, path);
			errorManager.createError(222206603, new String[] { path, String.valueOf(callerId) });
		}
	}

	/* PUT */
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		String path = null;
		Map<String, String> query = null;

		ThreadLocalContext ctx = environment.systemContext(mgmt_api);
		path = request.getPathInfo();
		String queryStr = request.getQueryString();

		AuthPrincipal principal = (AuthPrincipal) ctx.getAttribute("mgmt.principal");
		long callerId = principal.getUserId();
		String callerName = principal.getUserName();
		// callerAlias holds the same value as callerName and is what the data-source update
		// methods receive.
		String callerAlias = callerName;

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		final java.io.PrintWriter out = response.getWriter();

		ApiRequestInfo requestInfo = new ApiRequestInfo(callerName, request.getRemoteAddr(), "PUT", path);
		ApiCall apiCall = new ApiCall(response, requestInfo, ctx, callerId, callerName);
		StringBuilder input = null;
		// As in POST, the body is read before the path and permission checks, so a read failure
		// gets 400 even for a bad path.
		try {
			input = readInput(request);
		} catch (IOException exception) {
			errorResponse(apiCall, 400, 222206911, "");
			errorManager.createError(222206911, exception.toString());
			return;
		}
		// A PUT to the servlet root gets 404 after the body has been read.
		if (path == null) {
			errorResponse(apiCall, 404, 222206907);
			errorManager.createError(222206608, String.valueOf(callerId));
			return;
		}
		String[] pathElements = apiCall.pathElements = JsonErrorWriter.splitPath(path);

		int router = RouteIdentifier.identify(pathElements);
		// Unlike POST, the body is attached to apiCall only after the route is known.
		apiCall.requestBody = input;
		apiCall.path = path;
		apiCall.apiId = router;
		apiCall.apiType = UrlType.URL_TYPE_MGMT;
		try {
			if (!hasRequiredPermission(adminApi, apiCall, APIServlet.UrlType.URL_TYPE_MGMT, HttpMethod.PUT, pathElements)) {
				return;
			}
		} catch (Exception exception) {
			errorResponse(apiCall, 500, 222206601);
			errorManager.createError(222206601, exception);
			return;
		}
		switch (router) {
		// Routes that accept no PUT get 405 with the method and path.
		case 1:
		case 2:
		case 10:
		case 12:
		case 13:
		case 15:
		case 16:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 30:
		case 32:
		case 33:
		case 40:
		case 45:
		case 46:
			errorResponse(apiCall, 405, 222206908, new String[] { "PUT", path });
			errorManager.createError(222206612, new String[] { "PUT", path, String.valueOf(callerId) });
			return;

		// These routes need a valid user query, answered with 404 otherwise; route 18 reuses the
		// same driver-file handler as POST.
		case 11:
		case 14:
		case 18:
		case 31:
		case 34:
		case 56:
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(apiCall, 404, 222206910);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			String datasrcID = getIdStr(pathElements, router);
			if (router == 11) {
				dataSourceConfigAPI.updateDataSource(response, out, callerId, callerAlias, datasrcID, input, requestInfo, query);
			} else if (router == 14) {
				dataSourceConfigAPI.updateGroupDataSourceMembers(response, out, callerId, callerAlias, datasrcID, input, requestInfo, query);
			} else if (router == 18) {
				dataSourceConfigAPI.processDriverFileUpdate(apiCall, datasrcID);
			} else if (router == 34) {
				oauthAPI.updateClient(apiCall, datasrcID);
			} else if (router == 31) {
				oauthAPI.replaceClient(apiCall, datasrcID);
			} else if (router == 56) {
				dataSourceConfigAPI.updatePermissions(response, out, callerId, callerAlias, datasrcID, input, requestInfo, query);
			}
			return;

		// PUT covers only the model routes 26 and 28, both with the flag true; 25 and 27 fall to
		// the default 404.
		case 26:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModel(apiCall, HttpMethod.PUT, true);
			break;

		case 28:
			apiCall.queryParameters = validQuery(queryStr, PARAMETER_USER);
			if (apiCall.queryParameters == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			schemaInformationAPI.handleModelTable(apiCall, HttpMethod.PUT, true);
			break;

		case 41:
		case 42:
		case 43:
			// Access-control updates take no query; route 41 forwards to routeConnectorUpdate,
			// which receives the body as well.
			if (queryStr != null) {
				errorResponse(apiCall, 404, 222206909);
				errorManager.createError(222206613, String.valueOf(callerId));
				return;
			}
			String strID = getIdStr(pathElements, router);
			if (router == 42) {
				accessControlListAPI.changeUsers(response, out, callerName, callerId, strID, input, requestInfo);
			} else if (router == 43) {
				accessControlListAPI.updateMembers(response, out, callerName, callerId, strID, input, requestInfo);
			} else if (router == 41) {
				accessControlListAPI.routeConnectorUpdate(response, out, callerName, callerId, strID, input, requestInfo);
			}
			return;

		case 60:
			// The app id is the fourth path element parsed as a long; routes 60 and 61 share the
			// variable declared here.
			String userDefinedAppId = getIdStrForOAuthClientAPI(pathElements, router);
			apiCall.requestBody = input;
			oauthClientAppAPi.updateApp(apiCall, Long.parseLong(userDefinedAppId));
			return;
			
		case 61:
			userDefinedAppId = getIdStrForOAuthClientAPI(pathElements, router);
			oauthClientAppAPi.updateAppSecret(apiCall, Long.parseLong(userDefinedAppId));
			return;

		case 64:
			
			// Same flag 29 requirement as POST and DELETE on route 64, checked before the query.
			if(!principal.hasFlag(29)) {
				errorResponse(apiCall, 400, 222208103);
				errorManager.createError(222208104, new String[] { String.valueOf(apiCall.requestUser) });
				return;
			}
			
			query = validQuery(queryStr, PARAMETER_USER);
			if (query == null) {
				errorResponse(response, out, 400, 222206910, requestInfo, ctx);
				errorManager.createError(222206614, String.valueOf(callerId));
				return;
			}
			apiCall.queryParameters = query;
			
			ipWhiteListUserAPI.updateWhiteListUser(apiCall);
			break;

		default:
			// Unknown PUT routes get 404 with the path as a parameter.
			errorResponse(apiCall, 404, 222206902, path);
			errorManager.createError(222206607, new String[] { path, String.valueOf(callerId) });
		}
	}
}
