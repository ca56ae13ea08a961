/*
 * Base for the API servlets: it gathers the error-reply helpers, request-body reading,
 * query-string checking, connection rollback and the permission check that subclasses call while
 * handling a request. initialize stores the Environment and takes its error and session managers,
 * which the helpers then use, so it has to run before any request is served. The error helpers
 * send the HTTP reply through API.errorResponse, and several also record an error through the
 * ErrorManager. validQuery leaves the offending key or query in errorString, and the overloads
 * without parameters pass it on only for message 222206910. hasRequiredPermission picks the
 * permissions for the call, checks the principal's permission list and then checks tenant
 * administration.
 */
package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.permissions.Permissions;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.SessionManager;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class APIServlet extends HttpServlet 
{
	public  static final String OPERATION_DELETE = "DELETE";
	public  static final String OPERATION_GET    = "GET";
	public  static final String OPERATION_POST   = "POST";
	public  static final String OPERATION_PUT    = "PUT";
	
    /**
     * Entries are lower case because parseQuery lowercases every public key and isInArray compares
     * with equals, so a mixed-case entry could never match.
     */
    protected static final String PARAMETER_USER[] = {"user"};
    public static final String PARAMETER_USER_OR_MEMBER_OR_TYPE_OR_ODATA[] = {"user", "member", "type", "isodata"};
    protected static final String PARAMETER_USER_OR_DETAILS[] = {"user", "details"};
    protected static final String PARAMETER_ALLSTATS_OR_CHECKGROUP_OR_DETAILS_OR_ACCESSIBLE[] = {"allstats", "includegroups", "details", "accessible"};
    protected static final String PARAMETER_USER_OR_CSID_OR_WEBUIID_OR_LOGINID[] = {"user", "csid", "webuiid", "loginid"};
    protected static final String PARAMETER_DETAILS[] = {"details"};
    protected static final String PARAMETER_DETAILS_TENANT_ID_OR_NAME[] = {"details", "tenantid", "tenantname"};
    protected Environment environment;
    protected ErrorManager errorManager;
    protected SessionManager sessionManager;
    
    public final static String CONTENT_TYPE_APP_XML = "application/xml";
    public final static String CONTENT_TYPE_APP_JSON = "application/json";
    
    /**
     * Held on the servlet instance; validQuery clears it at the start of each check and fills it
     * on a rejection.
     */
    private String errorString = null;
    
    public void setErrorString(String str)
    {
    	errorString = str;
    }

    public String getErrorString()
    {
    	return errorString;
    }
    
    protected void errorResponse(ApiCall apiCall, int errorCode, int msg, String param)
    {
        API.errorResponse(apiCall, errorManager, errorCode, msg, new String[]{param});
    }
    protected void errorResponse(ApiCall apiCall, int errorCode, int msg, String params[])
    {
        API.errorResponse(apiCall, errorManager, errorCode, msg, params);
    }
    protected void errorResponse(ApiCall apiCall, int errorCode, int msg)
    {
    	String param = null;
    	// For any other message, or when no string is stored, the reply gets a single null
    	// parameter.
    	if (errorString != null && 222206910 == msg)
    		param = errorString;
        API.errorResponse(apiCall, errorManager, errorCode, msg, new Object[]{param});
    }
    protected void invalidMethodErrorResponse(ApiCall apiCall, String urlStr, String methodStr)
    {
    	errorResponse (apiCall, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 222206908, new String[]{methodStr, urlStr});
    	// The log entry adds the requesting user to the method and URL sent back in the reply.
    	errorManager.createError(222206612, new String[]{methodStr, urlStr, String.valueOf(apiCall.requestUser)});
    }    
    /**
     * The int errorString parameter, not the field, is the number recorded in the log; msg is the
     * number sent in the 404 reply.
     */
    protected void notSpecifiedURLErrorResposne(ApiCall apiCall, int msg, int errorString)
    {
    	errorResponse (apiCall, HttpServletResponse.SC_NOT_FOUND, msg);
    	errorManager.createError(errorString, new String[]{ String.valueOf(apiCall.requestUser)});
    }
    protected void invalidURLErrorResponse(ApiCall apiCall, String urlStr, int msg, int errorString)
    {
    	errorResponse (apiCall, HttpServletResponse.SC_NOT_FOUND, msg, urlStr);
    	errorManager.createError(errorString, new String[]{urlStr, String.valueOf(apiCall.requestUser)});
    }
    protected void readingPayloadErrorResponse(ApiCall apiCall, IOException ioe)
    {
    	errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206911);
    	errorManager.createError(222206911, ioe.toString());
    }
    protected void errorResponse(HttpServletResponse hsr, PrintWriter out, 
			int httpReturnCode, int errorNumber, String param, ApiRequestInfo requestInfo, ThreadLocalContext context)
	{
		 API.errorResponse(hsr, out, errorManager, httpReturnCode, errorNumber, new String[]{ param }, requestInfo,context);	 
	}
    
	protected void errorResponse(HttpServletResponse hsr, PrintWriter out, 
			int httpReturnCode, int errorNumber, String params[], ApiRequestInfo requestInfo, ThreadLocalContext context)
	{
		 API.errorResponse(hsr, out, errorManager, httpReturnCode, errorNumber, params, requestInfo,context);
	}
	
	protected void errorResponse(HttpServletResponse hsr, PrintWriter out, 
			int httpReturnCode, int errorNumber,  ApiRequestInfo requestInfo, ThreadLocalContext context)
	{
    	String param[] = null;
    	// Same rule as the ApiCall overload, but a missing string here gives a null array rather
    	// than an array holding null.
    	if (errorString != null && 222206910 == errorNumber)
    		param = new String[]{errorString};		
		API.errorResponse(hsr, out, errorManager, httpReturnCode, errorNumber, param, requestInfo,context);
	}
    
    /**
     * Does nothing; subclasses set themselves up through initialize.
     */
    public void init(ServletConfig config) throws ServletException
	{
	}

    protected void initialize(Environment e) throws ServletException
    {
        environment = e;
        errorManager = environment.getErrorManager();
        sessionManager = environment.getSessionManager();
        // The API classes that subclasses build next read the environment from this thread's
        // context (their encryptors do).
        environment.systemContext("[initialize API]");
    }
    
    public void destroy()
    {   
        // Releases the shared Environment only if this servlet was initialized, and clears the
        // field so that a second destroy does nothing.
        if(environment != null)
        {
        	environment = null;
            Environment.release();
        }
    }

    protected StringBuilder readInput(HttpServletRequest request) throws IOException
    {
    	// A content length of -1 means unknown, and a larger declared length is not preallocated;
    	// 512 is then only the initial capacity.
    	int i = request.getContentLength();
        if (i < 0 || i > 512)
            i = 512;

        StringBuilder payload = new StringBuilder(i);
        String line;
        BufferedReader reader = request.getReader();

        // readLine drops line endings, so a body of "a\nb" comes back as "ab".
        while ((line = reader.readLine()) != null)
            payload.append(line);

        return payload;
    }

    protected Map<String, String> validQuery(String query, String[] parms)
    		throws UnsupportedEncodingException
    {
        errorString = null;
        Map<String, String> queryMap = parseQuery(query, true); 
        
        // An absent query gives an empty map and passes whatever parms holds; a null parms accepts
        // any keys.
        if (queryMap.isEmpty())
        	return queryMap;
        
        if (parms == null)
        	return queryMap;
        
        // An empty list means no parameter is allowed, so the whole query goes to errorString and
        // null is returned.
        if (parms.length == 0 && queryMap.size() > 0)
        {
        	errorString = query;
        	return null;
        }

        // The first unknown key in HashMap order becomes errorString. A null return always means a
        // rejected query, while an empty map means that none was given.
        for (String key : queryMap.keySet())
        {
        	if (!isInArray(key, parms))
        	{
        		errorString = key;
        		return null;
        	}
        }
        
        return queryMap;
    }

    protected void rollbackConnection(Connection connection)
	{
	    // Each step has its own try, so a failed rollback still restores auto-commit; failures are
	    // logged under 222206611 and are never thrown.
	    if(connection != null)
	    {	
	        try
	        {
	            connection.rollback();
	        }
	        catch(SQLException x)
	        {
                errorManager.createError(222206611, (Throwable) x);
	        }
	        try
	        {
	            connection.setAutoCommit(true);
	        }
	        catch(SQLException x)
	        {
	            errorManager.createError(222206611, (Throwable) x);
	        }
	    }
	}
    
    private Map<String, String> parseQuery(String query, boolean isPublic)
    		throws UnsupportedEncodingException
    {
        Map<String, String> res = new HashMap<String, String>();
        if (query == null)
        	return res;

        // A pair without '=' uses itself as both name and value: idx is -1, so substring(0) is the
        // whole pair, and "details" maps to "details". An empty query string yields one entry with
        // an empty name.
        String pairs[] = query.split("&");
        String name;
        String value;
        for (String pair : pairs)
        {
            final int idx = pair.indexOf("=");
            name = idx == -1 ? pair : pair.substring(0, idx);
            name = URLDecoder.decode(name, "UTF-8");
            
            value = URLDecoder.decode(pair.substring(idx+1), "UTF-8");

            if (isPublic)
            	name = name.toLowerCase();

            // A repeated name keeps its last value, so "user=a&user=b" gives user=b; URLDecoder
            // also turns '+' into a space.
            res.put(name, value);
        }
        
        return res;
    }

    private boolean isInArray(String key, String[] hay)
    {
    	for (String str : hay)
    	{
    		if (str.equals(key))
    			return true;
    	}
    	return false;
    }
    
    public static void getIdStr(ApiCall apiCall, String[] elements, Permissions p)
    {
    	// Index 0 means the path holds no such id. A user id takes precedence over a plain id and
    	// is parsed as a long, so a non-numeric segment throws NumberFormatException. For example,
    	// userIdIndex 2 with elements {"", "users", "42"} gives idStr "42" and userId 42.
    	if (0 != p.userIdIndex)
    	{    	
    		apiCall.idStr = elements[p.userIdIndex];
        	apiCall.userId = Long.parseLong(apiCall.idStr);
    	}
    	else if (0 != p.idIndex)
    	{
    		apiCall.idStr = elements[p.idIndex];
    	}
    	
    	if (0 != p.tenantIdIndex)
    	{
    		apiCall.tenantId = Long.parseLong(elements[p.tenantIdIndex]);
    	}
    }
    
    public static enum UrlType {
    	URL_TYPE_ADMIN,
    	URL_TYPE_MGMT
    };
    
    public static enum HttpMethod {
    	DELETE,
    	POST,
    	PUT,
    	GET
    };
    
    protected boolean hasRequiredPermission(API api, ApiCall apiCall, UrlType d, HttpMethod h, String[] elements)
    	throws Exception
    {
    	// Indexed by ordinal, so this order must match UrlType: admin first, then mgmt.
    	String ids[] = {
    		"admin.principal",
    		"mgmt.principal"
    	};
    	String principal = ids[d.ordinal()];
        Permissions p;
        int permission;
        p = apiCall.permissionsMap.get(apiCall.apiId);
        // Management URLs without their own entry use the entry under key 0; admin URLs have no
        // such fallback.
        if (null == p && UrlType.URL_TYPE_MGMT == d)
        {
        	p = apiCall.permissionsMap.get(0);
        }
        
        switch (h)
        {
        // Not reached for the four HttpMethod values; any other value counts as not allowed.
        default:
        	permission = Permissions.NOT_ALLOWED;
        	break;
        case DELETE:
        	permission = p.deletePermission;
        	break;
        case POST:
        	permission = p.postPermission;
        	break;
        case PUT:
        	permission = p.putPermission;
        	break;
        case GET:
        	permission = p.getPermission;
        	break;
        }

        // the method is not allowed for this url
        if (Permissions.NOT_ALLOWED == permission)
        {
        	invalidMethodErrorResponse(apiCall,  apiCall.path, h.toString());
        	return false;
        }
        
        // A permission of 0 needs no principal check, and the method returns true without
        // resolving ids or tenants.
        if (0 != permission)
        {
        	AuthPrincipal authPrincipal = (AuthPrincipal) apiCall.context.getAttribute(principal);
        	ArrayList<Integer> l = authPrincipal.getPermissions();
        	// The principal passes if it holds either permission 12 or the one that this method
        	// and URL require.
        	if (!l.contains(12) && !l.contains(permission))
        	{
        		// Makes sure apiCall.writer is set before the error reply is built.
        		if (null == apiCall.writer) {
        			apiCall.writer = apiCall.response.getWriter();
        		}
        		setPermissionsErrorResponse(apiCall);
        		return false;
        	}
        	getIdStr(apiCall, elements, p);
        	if (null != apiCall.tenantId || null != apiCall.userId)	
        	{
        		boolean toPut = false;
        		try
        		{
        			// A connection is borrowed only when the call holds none. Only that borrowed
        			// connection is returned in finally, with the field reset to null, while a
        			// connection the caller brought stays with the caller.
        			if (null == apiCall.connection)
        			{
        				toPut = true;
        				apiCall.connection = api.connectionPool.acquire(apiCall.context.runtime);
        			}
        			
        			if (null != apiCall.userId)
        			{
        				// The tenant looked up for the user replaces any tenant id taken from the
        				// path. A result of -1 means the user has no tenant, and it is refused
        				// like a caller that is not the tenant's admin.
        				apiCall.tenantId = api.getTenantIdForUser(apiCall.connection, apiCall.userId);
        				if (-1 == apiCall.tenantId || !(api.isAdminForTenant(apiCall, apiCall.tenantId)))
        				{
        					setPermissionsErrorResponse(apiCall);
        					return false;
        				}
        			}
        			else if (null != apiCall.tenantId)
        			{
        				if (!(api.isAdminForTenant(apiCall, apiCall.tenantId)))
        				{
        					setPermissionsErrorResponse(apiCall);
        					return false;
        				}
        			}
        		}
        		catch (Exception e)
        		{
        			// Any failure in the lookups marks the call with 222208702 before the
        			// exception is rethrown, and finally still returns a borrowed connection.
        			apiCall.errorCode = 222208702;
        			throw e;
        		}
        		finally
        		{
        			if (toPut)
        			{
        				API.putConnectionBackInPool(errorManager, api.connectionPool, apiCall.connection);
        				apiCall.connection = null;
        			}
        		}
        	}
        }
        
        return true;
    }
    
    public void setPermissionsErrorResponse(ApiCall apiCall)
    {
		// With a user id the reply is a 404 naming that id. Otherwise the reply is a 400 with
		// 222208103, while the log entry uses 222208104 and the requesting user.
		if (null != apiCall.userId)
		{
			errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND, 222207916, apiCall.idStr);
			errorManager.createError(222207916, new String[] {apiCall.idStr});
		}
		else
		{
			errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208103);
			errorManager.createError(222208104, new String[] {String.valueOf(apiCall.requestUser)});
		}    	
    }
}
