/*
 * Serves the unauthenticated public API: GET or POST on webOperations runs the operation named by
 * the webOperation header, and GET on passwordpolicy returns the password policy. Each request
 * runs under a system context with the placeholder user public-unknown, reads the whole body first
 * and answers in UTF-8 JSON. Web operations pass token-header verification before dispatch. On
 * success each handler writes its JSON to apiCall.writer and completes the call, while a
 * ServiceException becomes a 401 JSON error through writeErrorResponse. Object mappers are
 * borrowed from the environment's pool and given back in a finally block.
 */
package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.api.admin.auth.AuthApi;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.api.json.JsonRequest;
import com.ellefen.cloudservice.api.json.JsonResponse;
import com.ellefen.cloudservice.api.mgmt.pwdpolicy.PasswordPolicyApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.IpAccessChecker;
import com.ellefen.cloudservice.util.JsonErrorWriter;
import com.ellefen.cloudservice.util.JsonSupport;
import com.ellefen.cloudservice.util.TokenHeaders;
import com.ellefen.cloudservice.whitelist.ClientAddress;
import com.ellefen.cloudservice.whitelist.WhitelistLevel;
import com.ellefen.cloudservice.whitelist.WhitelistManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class PublicAPIServlet extends APIServlet 
{
	 /**
	  * Accepted values of the webOperation header, matched case-sensitively by the switch in
	  * doWebOperations.
	  */
	 private static final String CHECK_WEB_UI_ACCESS = "checkWebUIAccess";
	 private static final String GET_DRIVER_CLASS_NAME = "getDriverClassName";
	 private static final String GET_AUTH_SERVICE_DETAILS = "getAuthServiceDetails";
	 private final static String UNKNOWN_USER = "public-unknown"; 
	 private static final String get_user_pwd_policy = "[public_api][get_user_password_policy]";
	 private static final String post_web_operations = "[public_api][post_web_operations]";
	 private static final String CONTENT_TYPE_JSON = "application/json";
	 private static final int WEBOPERATIONS  = 1;
	 private static final int PASSWORDPOLICY  = 2;
	 /**
	  * Returned by getURLIdentifier for any unmatched path, and passed to every ApiCall this
	  * servlet builds.
	  */
	 public  static final int ERROR = -1;
	 private PasswordPolicyApi userPasswordPolicyAPI = null;
	 private static final String HTTPHEADER_OPERATION_NAME = "webOperation";
	 private static final String HTTP_AUTH_SRV_PARAM_NAME = "authServiceName";
	 private static final String HTTP_DATA_STORE_ID_PARAM_NAME = "datastoreId";
	 private WhitelistManager whitelistManager = null;

		@Override
		public void init(ServletConfig config) throws ServletException
		{	    		
			// The parent init is empty, so all setup happens in initialize.
			super.init(config);
			initialize(Environment.getInstance());
		}

		@Override
		public void initialize(Environment e) throws ServletException 
		{
			super.initialize(e);
			userPasswordPolicyAPI = e.getPasswordPolicyApi();
			whitelistManager = e.getWhitelistManager();
		}

		@Override
		protected void doGet( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
		{
			ThreadLocalContext context = environment.systemContext(get_user_pwd_policy);
			String urlStr =  request.getPathInfo();
		    // The caller is not authenticated, so the placeholder user and the remote address
		    // identify the request.
		    ApiRequestInfo requestInfo = new ApiRequestInfo(UNKNOWN_USER,request.getRemoteAddr(),"GET", urlStr);
		    response.setContentType(CONTENT_TYPE_JSON);
		    response.setCharacterEncoding("UTF-8");
		    ApiCall apiCall = new ApiCall(response,requestInfo,context,ERROR,UNKNOWN_USER);
		    apiCall.path = urlStr;
		    try
		    {
		    	// checkWebUIAccess reads the body on a GET as on a POST.
		    	apiCall.requestBody = readInput(request);
		    }
		    catch (IOException ioe)
		    {
		    	readingPayloadErrorResponse(apiCall, ioe);
		    	return;
		    }
		    // Only a single recognised path segment is served; anything else is answered with a
		    // 404 under 222206901.
		    int urlIdentifier = getURLIdentifier( JsonErrorWriter.splitPath(request.getPathInfo()) );
		    
			switch(urlIdentifier){
			case WEBOPERATIONS:
				doWebOperations(request, response, apiCall, context);
				break;
			case PASSWORDPOLICY:
				userPasswordPolicyAPI.getPasswordPolicy(apiCall);
				break;
			default:
				invalidURLErrorResponse(apiCall, urlStr, 222206901, 222206901);
			}
		  					
		}
		
		@Override
		protected void doPost( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
		{
			ThreadLocalContext context = environment.systemContext(post_web_operations);
			String urlStr =  request.getPathInfo();
			ApiRequestInfo requestInfo = new ApiRequestInfo(UNKNOWN_USER,request.getRemoteAddr(),"POST", urlStr);
			response.setContentType(CONTENT_TYPE_JSON);
			response.setCharacterEncoding("UTF-8");
			ApiCall apiCall = new ApiCall(response,requestInfo,context,ERROR,UNKNOWN_USER);
			StringBuilder payload = null;
			try
			{
				payload = readInput(request);
			}
			catch (IOException ioe)
			{
				// Same reply and log number as readingPayloadErrorResponse, but with an empty
				// parameter.
				errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206911, "");
				errorManager.createError(222206911, ioe.toString());
				return;
			}
			
			apiCall.requestBody= payload;
			int urlIdentifier = getURLIdentifier( JsonErrorWriter.splitPath(request.getPathInfo()) );
			switch(urlIdentifier){
			case WEBOPERATIONS:
				doWebOperations(request, response, apiCall, context);
				break;
			case PASSWORDPOLICY:
				// POST on passwordpolicy is answered with 405 Method Not Allowed.
				invalidMethodErrorResponse(apiCall, urlStr, OPERATION_POST);
				break;
			default:
				invalidURLErrorResponse(apiCall, urlStr, 222206901, 222206901);
			}
		}
		
		
		private void doWebOperations(HttpServletRequest request, HttpServletResponse response, ApiCall apiCall, ThreadLocalContext context) 
				throws IOException {
			// Extract from the http request header the name of the web operation
			String webOperation = request.getHeader(HTTPHEADER_OPERATION_NAME);
			// The operation name is required; without it the reply is a 400 whose parameters are
			// the header name and the null value.
			if(webOperation == null){
				String param[] = {HTTPHEADER_OPERATION_NAME,webOperation};
				errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, param);
				return;
			}
			
			TokenHeaders tokens = environment.tokenHeaders;
			// When no token headers are configured, every web operation is rejected with the same
			// 403 as a failed check.
			if(tokens == null || !tokens.verify(request,webOperation)) {
				if(context.isWarning()) {
					context.beginMessage("Could not verify token header");
					context.appendField("timestamp", request.getHeader(TokenHeaders.TIMESTAMP_HEADER));
					// only record whether a token was sent, never its value
					context.appendField("token", request.getHeader(TokenHeaders.TOKEN_HEADER) != null ? "<present>" : null);
					context.logWarning();
				}
				
				errorResponse(apiCall, HttpServletResponse.SC_FORBIDDEN, 222208103);
				return;
			}
			
			// Names are matched exactly, so checkwebuiaccess, or any other letter case, falls to
			// the default 400.
			switch(webOperation) {
			
			case CHECK_WEB_UI_ACCESS:
				validateWebAccess(request,response,apiCall,context);
				break;
			case GET_AUTH_SERVICE_DETAILS:
				getAuthServiceDetails(request,response,apiCall,context);
				break;
			case GET_DRIVER_CLASS_NAME:
				getDriverClassName(request,response,apiCall,context);
				break;
			default:
					String param[] = {HTTPHEADER_OPERATION_NAME,webOperation};
					errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, param);
					break;
			}
		}

		private void getDriverClassName(HttpServletRequest request, HttpServletResponse response,
				ApiCall apiCall, ThreadLocalContext context) throws JsonProcessingException {
			ObjectMapper mapper = null;
			JsonResponse jsonResponse = new JsonResponse();
			// Read from the request parameters; a null or empty value gives a 400 naming the
			// parameter.
			String dataStoreId = request.getParameter(HTTP_DATA_STORE_ID_PARAM_NAME);
			if(dataStoreId == null || dataStoreId.isEmpty()) {
				String param[] = {HTTP_DATA_STORE_ID_PARAM_NAME,dataStoreId};
				errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, param);
				return;
			}
			
			try {
				String driverClassName = environment.getDataStoreDao().getDriverClassNameByDataStoreId(dataStoreId, apiCall);
				// When no class name is found, nothing is written and the call is not completed
				// here.
				if(driverClassName != null) {
					jsonResponse.setDriverClassName(driverClassName);
					// The mapper is borrowed only after a successful lookup, so finally may see
					// null, which setMapperToEnvironment skips.
					mapper = environment.mapperPool.acquire(environment.systemContext);
					String jsonStr = mapper.writeValueAsString(jsonResponse);
					apiCall.writer.write(jsonStr);
					apiCall.complete(); 
				}
			} catch (ServiceException e) {
				writeErrorResponse(response, e, context);
			} finally {
				setMapperToEnvironment(mapper);	
			}
		}

		private void getAuthServiceDetails(HttpServletRequest request, HttpServletResponse response,
				ApiCall apiCall, ThreadLocalContext context) throws JsonProcessingException {
			ObjectMapper mapper = null;
			String authServiceName = request.getParameter(HTTP_AUTH_SRV_PARAM_NAME);
			if(authServiceName==null || authServiceName.isEmpty()) {
				String param[] = {HTTP_AUTH_SRV_PARAM_NAME,authServiceName};
				errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, param);
				return;
			}
			
			try {
				AuthApi.AuthServicesDisplay authService = environment.getAuthApi().getAuthServiceDefinitionByName(apiCall, authServiceName);
				// An unknown name writes nothing, and a ServiceException from the lookup becomes a
				// 401 JSON error.
				if(authService != null) {
					mapper = environment.mapperPool.acquire(environment.systemContext);
					String jsonStr = mapper.writeValueAsString(authService);
					apiCall.writer.write(jsonStr);
					apiCall.complete();
				}

			} catch (ServiceException e) {
				writeErrorResponse(response, e, context);
			} finally {
				setMapperToEnvironment(mapper);
			}
			
		}

		private void validateWebAccess(HttpServletRequest request, HttpServletResponse response, ApiCall apiCall, ThreadLocalContext context) throws IOException {

			// Stays true when IP filtering is off, so every caller is then told access is allowed
			// without the body being parsed.
			Boolean isAllowed = true;
			try {
				if(environment.ipFilterSettings.isEnabled() == true){
					// The body must be JSON with an ipAddress field. The extracted address is
					// checked below against the system-level WEBUI whitelist, with -1 for both
					// ids.
					JsonRequest webOpJson = JsonSupport.parse(apiCall.requestBody.toString(),JsonRequest.class,environment,environment.systemContext);
					// Check if IP is in IP whitelist
					String ipAddress = IpAccessChecker.extractAddress(webOpJson.getIpAddress());
					ClientAddress clientAdd;
					try {
						clientAdd = ClientAddress.of(ipAddress);
					} catch (IllegalArgumentException e) {
						// a missing ipAddress, or one that is no IP address
						String param[] = {"ipAddress",ipAddress};
						errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, param);
						return;
					}
					if(context.isFine()){
						context.beginMessage("checking originating ip address against ip whitelist");
						context.appendField("ipWhiteListLevel", WhitelistLevel.SYSTEM_LEVEL.toString());
						context.appendField("resourceType", IpFilterResourceType.WEBUI.toString());
						context.appendField("originatingIP", ipAddress);
						context.logFine();
					}
					isAllowed = whitelistManager.getWhitelist(WhitelistLevel.SYSTEM_LEVEL,IpFilterResourceType.WEBUI,-1L,-1L,context).isAllowed(clientAdd);
					if(context.isFine()){
						context.beginMessage("done checking originating ip address against ip whitelist");
						context.appendField("isAllowed", isAllowed.booleanValue());
						context.logFine();
					}

				}
			} catch (ServiceException e) {
				writeErrorResponse(response, e, context);
				return;
			}
			// The reply is a one-field JSON object, allowAccess, holding the whitelist result.
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			JsonSupport.appendField(sb, "allowAccess", isAllowed, true);
			sb.append('}');
			apiCall.writer.write(sb.toString());
			apiCall.complete();
		}

		private int getURLIdentifier(String[] segments)
		{
			// Exactly one segment, compared ignoring case, selects an operation. For example,
			// {"PasswordPolicy"} gives PASSWORDPOLICY, while {"webOperations", "x"} or null gives
			// ERROR.
			if(segments == null){
				return ERROR;
			}
			if(segments.length == 1){
				if(segments[0].equalsIgnoreCase("webOperations")){
					return WEBOPERATIONS;
				}else if(segments[0].equalsIgnoreCase("passwordpolicy")){
					return PASSWORDPOLICY;
				}
				else return ERROR;
			}else
				return ERROR;
		}

		
		/**
		 * Every ServiceException is answered 401 with its code and message as JSON. The writer is
		 * closed afterwards even when writing failed, and such a failure is only logged at SEVERE.
		 */
		private void writeErrorResponse(HttpServletResponse response, ServiceException e, ThreadLocalContext context) {
			PrintWriter os = null;
			try {
				// the call took the response's writer already
				os = response.getWriter();
				response.setContentType(CONTENT_TYPE_JSON);
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				JsonErrorWriter.write(os,e.getErrorCode(),e.getMessage());
			} catch (Exception e1) {
				context.beginMessage("Error writing error response: " + e1);
				context.logSevere();
			}	
			if(os!=null){
				os.close();
			}
		}
		private void setMapperToEnvironment(ObjectMapper mapper)
		{
			// A null mapper, from a call that never borrowed one, is skipped. A ServiceException
			// on release is swallowed, so the finally blocks that call this cannot throw from it.
			if(mapper != null) {
				try {
					environment.mapperPool.releaseMapper(mapper,environment.systemContext);
				} catch (ServiceException e) {
				}
			}
		}
		
}
