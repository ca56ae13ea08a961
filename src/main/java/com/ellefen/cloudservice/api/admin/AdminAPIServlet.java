/*
 * Routes administrative HTTP requests to domain API objects by turning the request path into a
 * numeric API id. Each of doGet, doPost, doPut and doDelete follows the same steps. It reads the
 * caller's principal from the thread-local context and wraps the response and request details in
 * an ApiCall. It maps the split path through AdminUrlMapper, checks permission once, then switches
 * on the id to call the matching API method. A true result resets the ApiCall's connection and
 * reruns the same call, up to retryLimit more times. The connection is then returned to the pool
 * in a finally block.
 */
package com.ellefen.cloudservice.api.admin;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.api.APIServlet;
import com.ellefen.cloudservice.api.admin.auth.AuthApi;
import com.ellefen.cloudservice.api.admin.audit.info.json.AuditInfoJson;
import com.ellefen.cloudservice.api.admin.config.ConfigApi;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi;
import com.ellefen.cloudservice.api.admin.limits.LimitsApi;
import com.ellefen.cloudservice.api.admin.audit.OnPremiseConnectorsAuditApi;
import com.ellefen.cloudservice.api.admin.passwordpolicy.PasswordPolicyApi;
import com.ellefen.cloudservice.api.admin.permissions.PermissionsApi;
import com.ellefen.cloudservice.api.admin.roles.RolesApi;
import com.ellefen.cloudservice.api.admin.system.SystemResourceApi;
import com.ellefen.cloudservice.api.admin.tenants.TenantsApi;
import com.ellefen.cloudservice.api.admin.users.UsersApi;
import com.ellefen.cloudservice.api.admin.users.UsersDataSourceAPI;
import com.ellefen.cloudservice.api.admin.whitelist.WhiteListApi;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds one delegate per admin area, all taken from Environment during initialize; the handlers
 * reach them only through their id switches.
 */
public class AdminAPIServlet extends APIServlet {

	/**
	 * Number of extra attempts after a handler asks for a retry, so a request runs at most
	 * retryLimit + 1 times; with retryLimit 2 that is three calls.
	 */
	private int retryLimit;
	private UsersApi usersAPI;
	private RolesApi rolesAPI;
	private UsersDataSourceAPI userDataSourceAPI;
	private PermissionsApi permissionsAPI;
	private OnPremiseConnectorsAuditApi onPremiseConnectorsAuditAPI;
	private LimitsApi limitsAPI;
	private WhiteListApi whiteListAPI;
	private AuthApi authAPI;
	private ConfigApi configAPI;
	private TenantsApi tenantsAPI;
	private IpWhiteListApi ipWhiteListAPI;
	private SystemResourceApi sysResourceAPI;
	private PasswordPolicyApi passwordPolicyAPI;
	/**
	 * Ids whose GET responses are not JSON; isJSONDataAPI returns false only for these two values.
	 */
	private final int[] binaryDataAPIs = {1101, 1102};

	/**
	 * Name passed to environment.systemContext by every handler to obtain the per-request context.
	 */
	public static final String admin_api = "admin_api";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		initialize(Environment.getInstance());
	}

	@Override
	public void initialize(Environment env) throws ServletException {
		super.initialize(env);
		// In local mode nothing below is assigned, so every delegate stays null and retryLimit
		// stays 0.
		if (!env.localMode)	{
			try {
				this.retryLimit  = env.accountDbSettings.retryLimit;
				this.usersAPI    = env.getUsersApi();
				this.rolesAPI    = env.getRolesApi();
				this.limitsAPI    = env.getLimitsApi();
				this.userDataSourceAPI = env.getUsersDataSourceAPI();
				this.permissionsAPI = env.getPermissionsApi();
				this.whiteListAPI = env.getWhiteListApi();
				this.authAPI = env.getAuthApi();
				this.configAPI = env.getConfigApi();
				this.tenantsAPI = env.getTenantsApi();
				this.sysResourceAPI = env.getSystemApi();
				this.onPremiseConnectorsAuditAPI = env.getAuditApi();
				this.passwordPolicyAPI = env.getPasswordPolicyAdminApi();
				this.ipWhiteListAPI = env.getIpWhiteListApi();
			}
			catch (ServiceException se) {
				// Any ServiceException from the Environment getters aborts servlet startup, with
				// the cause formatted into the message.
				throw new ServletException(errorManager.formatMessage(222208000, new Object[] { se }));
			}
		}
	}

	
	/**
	 * Process HTTP DELETE requests.
	 */
	protected void doDelete(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		// A principal must already be stored under admin.principal in this context; it is read
		// before any error handling, so the handler depends on it being present.
		final ThreadLocalContext ctx = environment.systemContext(admin_api);

		final String pathInfo = request.getPathInfo();
		final AuthPrincipal userPrincipal = (AuthPrincipal) ctx.getAttribute("admin.principal");
		final long userId = userPrincipal.getUserId();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		final String username = userPrincipal.getUserName();
		// Captures user, client address, method and raw path so the API layer and error responses
		// can describe the request.
		final ApiRequestInfo apiRequestInfo = new ApiRequestInfo(username, request.getRemoteAddr(), "DELETE", pathInfo);
		final ApiCall apiCall = new ApiCall(response, apiRequestInfo, ctx, userId, username);
		
		apiCall.path = pathInfo;
		apiCall.apiType = UrlType.URL_TYPE_ADMIN;
		
		// The null-path check comes after the ApiCall is built so the error can be written through
		// it; this early return is outside the try, so no pool return happens here.
		if (pathInfo == null) {
			notSpecifiedURLErrorResposne(apiCall, 222206905, 222206605);
			return;
		}

		final String parts[] = JsonErrorWriter.splitPath(pathInfo);

		// The id is kept both locally for the switch and on apiCall for the API layer and error
		// reporting; -1 means the mapper recognised no route.
		final int api_id = apiCall.apiId = AdminUrlMapper.getApiId(parts);

		if( -1 == api_id ) {
			invalidURLErrorResponse(apiCall, pathInfo, 222206901, 222206602);
			return;
		}
		int retryIndex = 0;
		// a handler returns true when the request has to be tried again after the connection is reset
		boolean fail = false;
		try {
			// Permission is checked once, before the retry loop, so retries do not repeat the
			// check; a false result ends the request, and the finally still runs.
			if (!hasRequiredPermission(usersAPI, apiCall, UrlType.URL_TYPE_ADMIN, HttpMethod.DELETE, parts)) {
				return;
			}
			do {
				switch( api_id ){
				case 101:
					fail = usersAPI.deleteUser(apiCall);
					break;

				case 301:
					fail = rolesAPI.deleteRole(apiCall);
					break;

				case 802:
					// The path segment at index 3 is parsed as the domain entry id; a non-numeric
					// segment throws NumberFormatException, which the catch below turns into a
					// 500.
					fail = whiteListAPI.deleteWhiteListDomain(apiCall, Long.parseLong(parts[3]));		
					break;		
					
				case 806:
					fail = authAPI.deleteAuthServicesList(apiCall, Long.parseLong(parts[2]));		
					break;	
					
				case 821:
					fail = tenantsAPI.deleteTenant(apiCall, Long.parseLong(parts[1]));
					break;

				case 900:
					fail = ipWhiteListAPI.deleteIpWhiteList(apiCall);
					break;

				case 901:
					fail = ipWhiteListAPI.deleteIpWhiteListEntry(apiCall, Long.parseLong(parts[3]));
					break;

				case 1000:
					// Id 1000 is a valid route for GET only; for DELETE it is answered as an
					// invalid URL rather than an unsupported method.
					invalidURLErrorResponse(apiCall, pathInfo, 222206901, 222206602);
					return;

				case 1001:
				case 1002:
				case 1006:
				case 1007:
				case 1008:
				case 1009:
					// These limit ids share one generic entry point that is told the operation,
					// with no query map for DELETE.
					fail = limitsAPI.handleLimits(apiCall, parts, LimitsApi.Operation.DELETE, null);		
					break;			

				case 1003:
				case 1005:
					fail = limitsAPI.deleteLimitValues(apiCall, parts, null);
					break;
										
				default:
					invalidMethodErrorResponse(apiCall, pathInfo, "DELETE");
					return;
				}
				// A false result means the handler finished, including writing its own response,
				// so no retry or error is produced here.
				if (!fail) {
					return;
				}
				// The connection is reset before the next attempt so the retry does not reuse the
				// state that made the handler fail.
				apiCall.connection.reset();
			} while (retryIndex++ < retryLimit);

			// Reached only when every attempt asked for a retry; with retryLimit 2 the do-while
			// runs three times and retryIndex ends at 3, which is the count reported.
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
		} catch (Exception e) {
			// Any exception, including a bad numeric path segment, yields a 500 using whatever
			// errorCode the ApiCall holds, and is then recorded by the error manager.
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
				errorManager.createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			// Runs on every exit from the try, including early returns from the permission check
			// and the switch, so the connection goes back to the pool.
			putConnectionBackInPool(apiCall);
		}
	}
	
	
	/**
	 * Process HTTP GET requests.
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		final ThreadLocalContext localCtx = environment.systemContext(admin_api);
		final String queryString = request.getQueryString();
		final String pathInfo = request.getPathInfo();
		final AuthPrincipal principal = (AuthPrincipal) localCtx.getAttribute("admin.principal");
		final long userId = principal.getUserId();
		final String username = principal.getUserName();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		final ApiRequestInfo apiRequestInfo = new ApiRequestInfo(username, request.getRemoteAddr(), "GET", pathInfo);

		// A null path becomes an empty array so the id lookup can run before the null check; the
		// ApiCall constructor below needs the JSON-or-binary flag derived from that id.
		String[] parts = pathInfo == null ? new String[0] : JsonErrorWriter.splitPath(pathInfo);
		int api_id = AdminUrlMapper.getApiId(parts);
			
		// The extra flag tells the ApiCall whether this id produces JSON; ids in binaryDataAPIs
		// produce false.
		final ApiCall apiCall = new ApiCall(response, apiRequestInfo, localCtx, userId, username, isJSONDataAPI(api_id));
		apiCall.path = pathInfo;
		apiCall.apiType = UrlType.URL_TYPE_ADMIN;

		if (pathInfo == null) {
			notSpecifiedURLErrorResposne(apiCall, 222206904, 222206604);
			return;
		}

		// The id is looked up again from the same parts and stored on apiCall, giving the same
		// value as api_id.
		apiCall.apiId = AdminUrlMapper.getApiId(parts);

		if (-1 == api_id) {
			invalidURLErrorResponse(apiCall, pathInfo, 222206900, 222206610);
			return;
		}

		int retryIndex = 0;
		// a handler returns true when the request has to be tried again after the connection is reset
		boolean fail = false;
		try {
			if (!hasRequiredPermission(usersAPI, apiCall, UrlType.URL_TYPE_ADMIN, HttpMethod.GET, parts)) {
				return;
			}
			do {
				switch( api_id ) {
				
				case 100:
					// The query string is validated against the named set of allowed parameters,
					// and the result is handed to the API through apiCall.queryParameters.
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS_TENANT_ID_OR_NAME);
					fail = usersAPI.getUsers(apiCall);
					break;
				
				case 101:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS);
					fail = usersAPI.getUser(apiCall);
					break;
					
				case 102:
					fail = usersAPI.getUserPassword(apiCall);
					break;
					
				case 103:
					fail = usersAPI.getUserStatus(apiCall);
					break;
					
				case 104:
					fail = usersAPI.getUserIngestion(apiCall);
					break;
					
				case 106:
					fail = userDataSourceAPI.getDataSources(apiCall, Long.parseLong(parts[1]), request);
					break;
					
				case 107:
					fail = usersAPI.getUserClientsMode(apiCall);
					break;
					
				case 108:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS);
					// validQuery can yield null, for example when there is no query, so a fresh
					// map is made to hold the path value added next.
					if (apiCall.queryParameters == null){
						apiCall.queryParameters = new HashMap<String, String>();
					}
					String tenant = parts[2];
					// The path segment at index 2 is passed to the lookup as the authusername
					// query value, alongside any validated query parameters.
					apiCall.queryParameters.put("authusername", tenant);
					fail = usersAPI.getUserByAuthUserName(apiCall);
					break;
					
				case 109:
					fail = usersAPI.getUserIdentityProvider(apiCall);
					break;

				case 200:
					fail = permissionsAPI.getPermissions(apiCall);
					break;
					
				case 201:
					fail = permissionsAPI.getPermission(apiCall);
					break;

				case 300:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS_TENANT_ID_OR_NAME);
					fail = rolesAPI.getRoles(apiCall);						
					break;

				case 301:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS);
					fail = rolesAPI.getRole(apiCall);						
					break;					
					
				case 700:
					fail = userDataSourceAPI.getLoggingLevel(parts, apiCall);						
					break;
			
				case 801:
					fail = whiteListAPI.getWhiteList(apiCall, null);			
					break;

				case 802:
					fail = whiteListAPI.getWhiteList(apiCall, Long.parseLong(parts[3]));			
					break;
					
				case 803:
					fail = authAPI.getAuthType(apiCall, null);			
					break;
					
				case 804:
					fail = authAPI.getAuthType(apiCall, Long.parseLong(parts[2]));			
					break;
					
				case 805:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS_TENANT_ID_OR_NAME);
					fail = authAPI.getAuthServices(apiCall, null);			
					break;
					
				case 806:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS);
					fail = authAPI.getAuthServices(apiCall, Long.parseLong(parts[2]));				
					break;
					
				case 810:
					fail = configAPI.getConfiguration(apiCall, parts);
					break;	
				
				
				case 820:
					fail = tenantsAPI.getTenants(apiCall);
					break;	
					
				case 821:
					apiCall.queryParameters = validQuery(queryString, PARAMETER_DETAILS);
					fail = tenantsAPI.getTenant(apiCall, Long.parseLong(parts[1]));
					break;
					
				case 822:
					fail = tenantsAPI.getTenantEndpoints(apiCall, Long.parseLong(parts[1]));
					break;

				case 900:
					fail = ipWhiteListAPI.getIpWhiteList(apiCall);
					break;

				case 901:
					fail = ipWhiteListAPI.getIpWhiteListEntry(apiCall, Long.parseLong(parts[3]));
					break;

				case 902:
					fail = ipWhiteListAPI.getIpWhiteListVersion(apiCall);
					break;

				case 903:
					fail = ipWhiteListAPI.getIpWhiteListEditDate(apiCall);
					break;
					
				case 1000:
				case 1001:
				case 1002:
				case 1006:
				case 1007:
				case 1008:
				case 1009:
					// Unlike the other cases, the validated query map is passed directly as an
					// argument and is not stored on apiCall.
					fail = limitsAPI.handleLimits(apiCall, parts, LimitsApi.Operation.GET, validQuery(request.getQueryString(), null));
					break;
										
				case 1003:
				case 1005:
					// The cast gives the null argument the static type Map<String, String>, fixing
					// which overload of getLimitValues the compiler selects.
					fail = limitsAPI.getLimitValues(apiCall, parts, (Map<String, String>)null);
					break;
					
				case 1100:
					fail = sysResourceAPI.getSystemResources(apiCall);
					break;

				case 1102:
					apiCall.queryParameters = validQuery(queryString, null);
					fail = sysResourceAPI.getSystemResourceData(apiCall, Long.parseLong(parts[2]));
					break;
					
				case 1200:
					// Allowed parameters are PARAMETER_DETAILS plus every audit field name, joined
					// into one new array, so audit records can be filtered by any field.
					apiCall.queryParameters = validQuery(queryString, (String[]) ArrayUtils.addAll(PARAMETER_DETAILS, AuditInfoJson.getFieldNames()));
					fail = onPremiseConnectorsAuditAPI.getAuditRecords(apiCall);	
					break;
					
				case 1201:
					// Unlike the numeric-id cases, the audit record key is passed as the raw path
					// segment without parsing.
					fail = onPremiseConnectorsAuditAPI.getAuditRecord(apiCall, parts[1]);
					break;
					
				case 600:
					fail = passwordPolicyAPI.getPasswordPolicy(apiCall, Long.parseLong(parts[1]));
					break;

				
				default:
					invalidMethodErrorResponse(apiCall, pathInfo, "GET");
					return;
				}
				if (!fail){
					return;
				}
				apiCall.connection.reset();		
				// The check comes after the reset; with retryLimit 2, failures at retryIndex 0 and
				// 1 retry, and the third failure sees 2 >= 2, reports 3 and returns, giving the
				// same three attempts as the other handlers.
				if (retryIndex++ >= retryLimit) {
					errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
					return;
				}
				// Each retry is logged at fine level with its running count, only when that level
				// is enabled.
				if (localCtx.isFine()) {
					localCtx.beginMessage("Retrying admin request");
					localCtx.appendField("retryCount", retryIndex );
					localCtx.logFine();
				}
			} while (true);
		}catch (Exception e) {
			// For binary-data ids that have not yet obtained a writer, one is fetched here so the
			// error response can be written, and a ServiceException's own error code replaces the
			// current one.
			if (!isJSONDataAPI(api_id) && apiCall.writer == null){
				try {
					apiCall.writer = response.getWriter();
					if (e instanceof ServiceException) {
						apiCall.errorCode = ((ServiceException)e).getErrorCode();
					}
				} catch (Exception pe) {
				// Failure to obtain the writer is only recorded; the error response below is still
				// attempted.
				errorManager.createError(222209026, pe);
				}
			}					
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
			errorManager.createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			putConnectionBackInPool(apiCall);
		}
	}
	
	
	/**
	 * Process HTTP POST requests.
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		final ThreadLocalContext ctx = environment.systemContext(admin_api);

		final String pathInfo = request.getPathInfo();
		final AuthPrincipal userPrincipal = (AuthPrincipal) ctx.getAttribute("admin.principal");
		final long userId = userPrincipal.getUserId();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		final String username = userPrincipal.getUserName();
		final ApiRequestInfo apiRequestInfo = new ApiRequestInfo(username, request.getRemoteAddr(), "POST", pathInfo);


		// Status 201 is set before dispatch as the default for successful creation; error
		// responses written later are expected to replace it.
		response.setStatus(HttpServletResponse.SC_CREATED );

		final ApiCall apiCall = new ApiCall(response, apiRequestInfo, ctx, userId, username);
		apiCall.path = pathInfo;
		apiCall.apiType = UrlType.URL_TYPE_ADMIN;


		try {
			// The body is read before the path is checked, so an unreadable payload is reported
			// even when the path is also missing.
			apiCall.requestBody = readInput(request);
		} catch (IOException ie) {
			readingPayloadErrorResponse(apiCall, ie);
			return;
		}

		if (pathInfo == null) {
			notSpecifiedURLErrorResposne(apiCall, 222206906, 222206600);
			return;
		}

		final String parts[] = JsonErrorWriter.splitPath(pathInfo);
	
		final int api_id = apiCall.apiId = AdminUrlMapper.getApiId(parts);

		if (-1 == api_id) {
			invalidURLErrorResponse(apiCall, pathInfo, 222206903, 222206603);
			return;
		}
		int retryIndex = 0;
		// a handler returns true when the request has to be tried again after the connection is reset
		boolean fail = false;
		try {
			if (!hasRequiredPermission(usersAPI, apiCall, UrlType.URL_TYPE_ADMIN, HttpMethod.POST, parts)) {
				return;
			}
			do {
				switch( api_id ) {
				
				case 100:
				case 300:						
					// Ids 100 and 300 share one case label and are split again here, users for 100
					// and roles for 300.
					if (api_id == 300){
						fail = rolesAPI.createRole(apiCall);
					} else if (api_id == 100){
						fail = usersAPI.createUser(apiCall);
					}				
					break;
					
				case 801:
					fail = whiteListAPI.createWhiteList(apiCall);
					break;
						
				case 805:
					fail = authAPI.createAuthServices(apiCall);
					break;
					
				case 820:
					fail = tenantsAPI.createTenant(apiCall);
					break;

				case 900:
					fail = ipWhiteListAPI.createIpWhiteList(apiCall);
					break;
				case 901:
					fail = ipWhiteListAPI.createIpWhiteListEntry(apiCall, Long.parseLong(parts[3]));
					break;
					
				case 1000:
					// POST on id 1000 is answered as an invalid URL, with the same code passed for
					// both error code arguments.
					invalidURLErrorResponse(apiCall, pathInfo, 222206603, 222206603);
					return;
										
				case 1001:
				case 1002:
				case 1006:
				case 1007:
				case 1008:
				case 1009:
					// Same generic limits entry point as for DELETE and PUT, here with the POST
					// operation and no query map.
					fail = limitsAPI.handleLimits(apiCall, parts, LimitsApi.Operation.POST, null);		
					break;

				case 1003:
				case 1005:
					fail = limitsAPI.createLimitValues(apiCall, parts, null);
					break;
									
				default:
					invalidMethodErrorResponse(apiCall, pathInfo, "POST");
					return;
				}
				if (!fail) {
					return;
				}
				apiCall.connection.reset();
			} while (retryIndex++ < retryLimit);
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
		} catch (Exception e) {
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
				errorManager.createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			putConnectionBackInPool(apiCall);
		}
	}

	
	/**
	 * Process HTTP PUT requests.
	 */
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws IOException  {

		final ThreadLocalContext ctx = environment.systemContext(admin_api);

		final String pathInfo = request.getPathInfo();
		final AuthPrincipal userPrincipal = (AuthPrincipal) ctx.getAttribute("admin.principal");
		final long userId = userPrincipal.getUserId();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		final String username = userPrincipal.getUserName();
		final ApiRequestInfo apiRequestInfo = new ApiRequestInfo(username, request.getRemoteAddr(), "PUT", pathInfo);

		final ApiCall apiCall = new ApiCall(response, apiRequestInfo, ctx, userId, username);
		apiCall.path = pathInfo;
		apiCall.apiType = UrlType.URL_TYPE_ADMIN;


		try {
			// As in doPost, the payload is read before path validation and a read failure ends the
			// request at once.
			apiCall.requestBody = readInput(request);
		} catch (IOException ie) {
			readingPayloadErrorResponse(apiCall, ie);
			return;
		}

		if( pathInfo == null ) {
			notSpecifiedURLErrorResposne(apiCall, 222206907, 222206608);
			return;
		}

		final String[] parts = JsonErrorWriter.splitPath(pathInfo);

		final int api_id = apiCall.apiId = AdminUrlMapper.getApiId(parts);

		if( -1 == api_id	) {
			invalidURLErrorResponse(apiCall, pathInfo, 222206902, 222206607);
			return;
		}
		int retryIndex = 0;
		// a handler returns true when the request has to be tried again after the connection is reset
		boolean fail = false;
		try {
			if (!hasRequiredPermission(usersAPI, apiCall, UrlType.URL_TYPE_ADMIN, HttpMethod.PUT, parts)) {
				return;
			}			
			do {
				switch( api_id ) {
				
				case 101:
					fail = usersAPI.updateUser(apiCall);
					break;
					
				case 102:
					fail = usersAPI.updateUserPassword(apiCall);
					break;
					
				case 103:
					fail = usersAPI.updateUserStatus(apiCall);
					break;
					
				case 104:
					fail = usersAPI.updateUserIngestion(apiCall);
					break;
				
				case 105:
					// These endpoints set 204 before the handler runs, marking success as having
					// no response body.
					apiCall.response.setStatus(HttpServletResponse.SC_NO_CONTENT);
					fail = usersAPI.regenerateIngestionKey(apiCall);
					break;
				
				case 109:
					fail = usersAPI.updateUserIdentityProvider(apiCall);
					break;
					
				case 107:
					fail = usersAPI.updateUserClientsMode(apiCall);
					break;
					
				case 401:
					apiCall.response.setStatus(HttpServletResponse.SC_NO_CONTENT);
					fail = usersAPI.updateUserInternalDataSources(apiCall);
					break;
					
				case 110:
					apiCall.response.setStatus(HttpServletResponse.SC_NO_CONTENT);
					fail = usersAPI.updateUserAuditIngestion(apiCall);
					break;
				
				case 301:
					fail = rolesAPI.updateRole(apiCall);						
					break;
					
				case 700:
					fail = userDataSourceAPI.updateLogging(parts, apiCall);						
					break;
					
				case 802:
					// Whitelist domain id comes from path index 3, as in the GET and DELETE routes
					// for id 802.
					fail = whiteListAPI.updateWhiteList(apiCall, Long.parseLong(parts[3]) );						
					break;
					
				case 806:
					fail = authAPI.updateAuthServices(apiCall, Long.parseLong(parts[2]) );						
					break;
					
				case 810:
					fail = configAPI.updateConfiguration(apiCall, parts);
					break;

				case 821:
					fail = tenantsAPI.updateTenant(apiCall, Long.parseLong(parts[1]));
					break;

				case 822:
					fail = tenantsAPI.updateTenantEndpoints(apiCall, Long.parseLong(parts[1]));
					break;

				case 900:
					fail = ipWhiteListAPI.updateIpWhiteList(apiCall);
					break;

				case 901:
					fail = ipWhiteListAPI.updateIpWhiteListEntry(apiCall, Long.parseLong(parts[3]));
					break;
					
				case 1000:
					// PUT on id 1000 is rejected as an invalid URL, with the same code for both
					// error arguments.
					invalidURLErrorResponse(apiCall, pathInfo, 222206607, 222206607);
					return;
										
				case 1001:
				case 1002:
				case 1006:
				case 1007:
				case 1008:
				case 1009:
					fail = limitsAPI.handleLimits(apiCall, parts, LimitsApi.Operation.PUT, null);
					break;

				case 1003:
				case 1005:
					fail = limitsAPI.updateLimitValues(apiCall, parts, null);
					break;
					
				case 600:
					// The password policy id comes from path index 1; a non-numeric value raises
					// NumberFormatException and leads to a 500 in the catch.
					fail = passwordPolicyAPI.updatePasswordPolicy(apiCall, Long.parseLong(parts[1]));
					break;
					
				default:
					invalidMethodErrorResponse(apiCall, pathInfo, "PUT");
					return;
				}
				if (!fail) {
					return;
				}
				apiCall.connection.reset();
			} while (retryIndex++ < retryLimit);
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
			
		} catch (Exception e) {
			errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, apiCall.errorCode, String.valueOf(retryIndex));
				errorManager.createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			putConnectionBackInPool(apiCall);
		}
	}
	
	/**
	 * Hands the ApiCall's pool and connection to the shared static helper along with this
	 * servlet's error manager; each handler calls it in its finally block.
	 */
	protected void putConnectionBackInPool(ApiCall apiCall){
		API.putConnectionBackInPool(errorManager, apiCall.pool, apiCall.connection);
	}
	
	protected boolean isJSONDataAPI(int apiId){

		// Linear scan of the two binary ids; any other id, including -1 from an unknown path,
		// counts as JSON.
		for (int i =0; i < binaryDataAPIs.length; i++) {
			if (apiId == binaryDataAPIs[i]) {
				return false;
			}
		}
		return true;
	}



}
