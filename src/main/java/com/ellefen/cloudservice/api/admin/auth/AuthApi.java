/*
 * Serves the admin REST operations for authentication types and auth services: it lists and
 * fetches auth types, and it lists, fetches, creates, updates and deletes auth service records
 * that belong to tenants. Each public handler first names its operation from an environment
 * property. It then runs its SQL through a DbOperation callback on the shared connection pool, and
 * either writes its result and calls apiCall.complete(), or on most failure paths writes an error
 * response and records a matching error with errorManager. Auth service definitions are JSON
 * objects that are checked by auth type id and given defaults for type 4. They are encrypted
 * before insert or update and decrypted when read back, through one shared EncryptorDecryptor
 * guarded by synchronized blocks. Nested DTO classes carry rows between JDBC and Jackson: min
 * variants for lists, full variants for single records, and Detailed subclasses that add a tenant
 * name when the details query parameter is "true".
 */
package com.ellefen.cloudservice.api.admin.auth;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.EncryptorDecryptor;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.util.DateFormats;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Public handlers set apiCall.operationName before anything else, so errors, audit entries and
 * plugin records made later in the call carry the resolved operation name. Failure branches
 * usually pair errorResponse, which answers the client, with errorManager.createError, which
 * records the error; the two calls mostly use the same code.
 */
public class AuthApi extends AdminApi
{

    // ===========================
    // ===== NESTED CLASSES ======
    // ===========================

    public enum Operation
    {
        POST, GET, PUT, DELETE
    }

    /**
     * List wrapper for auth types, filled by selectAuthTypes. Jackson reads the public getter, so
     * it serializes as an object with one authTypes array. The ignoreUnknown annotation only
     * matters if the class is ever read from JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthTypeJsonMinDisplay
    {
        /**
         * Package-private so the DbCallback in selectAuthTypes can assign the built array
         * directly; there is no setter.
         */
        AuthTypeMinDisplay[] authTypes;

        public AuthTypeMinDisplay[] getAuthTypes()
        {
            return authTypes;
        }
    }

    /**
     * One row of the auth type list: id, name and description only, without the definition JSON
     * that AuthTypeDisplay carries.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthTypeMinDisplay
    {
        private long id;
        private String name;
        private String description;
        protected AuthTypeMinDisplay[] authType;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        public void setId(long id)
        {
            this.id = id;
        }

        public long getId()
        {
            return id;
        }
    }

    // =============================
    // ===== AUTH TYPE CLASSES =====
    // =============================

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthTypeJsonDisplay
    {
        /**
         * Assigned directly by selectAuthTypeById. When queried by one id it holds zero or one
         * element, and getAuthType reads index 0 after checking the length.
         */
        AuthTypeDisplay[] authTypes;

        public AuthTypeDisplay[] getAuthTypes()
        {
            return authTypes;
        }
    }

    /**
     * Full auth type record returned by getAuthType when an id is given. It adds the parsed
     * definition JSON, which for auth types is stored as plain text and is not decrypted.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthTypeDisplay
    {
        private long id;
        private String name;
        private String description;
        /**
         * Stays null when the stored column is null or empty, or when the text failed to parse;
         * the parse failure is recorded, not thrown.
         */
        private JsonNode authDefinition;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public JsonNode getAuthDefinition()
        {
            return authDefinition;
        }

        public void setAuthDefinition(JsonNode authDefinition)
        {
            this.authDefinition = authDefinition;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        public void setId(long id)
        {
            this.id = id;
        }

        public long getId()
        {
            return id;
        }
    }

    // ================================
    // ===== AUTH SERVICE CLASSES =====
    // ================================

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthServicesJsonMinDisplay
    {
        /**
         * Assigned by selectAuthServices; getAuthServices serializes the whole wrapper when no id
         * is given.
         */
        AuthServicesMinDisplay[] authServices;

        public AuthServicesMinDisplay[] getAuthServices()
        {
            return authServices;
        }
    }

    /**
     * List entry for an auth service, built from result columns 1 to 4: id, name, description and
     * tenant id. It never carries the definition, so list responses need no decryption.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthServicesMinDisplay
    {
        private long id;
        private String name;
        private long tenantId;
        private String description;
        protected AuthServicesMinDisplay[] authSerivces;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        public void setId(long id)
        {
            this.id = id;
        }

        public long getId()
        {
            return id;
        }

        public void setTenantId(long tenantId)
        {
            this.tenantId = tenantId;
        }

        public long getTenantId()
        {
            return tenantId;
        }
    }

    /**
     * Chosen per row by selectAuthServices when details=true, which additionally reads column 5
     * into tenantName.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class DetailedAuthServicesMinDisplay extends AuthServicesMinDisplay
    {
        private String tenantName;

        public String getTenantName()
        {
            return tenantName;
        }

        public void setTenantName(String tenantName)
        {
            this.tenantName = tenantName;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthServicesJsonDisplay
    {
        /**
         * Built by retrieveAuthServiceEntriesWithId with one entry per returned row; callers that
         * query a single id read index 0 after checking the length.
         */
        AuthServicesDisplay[] authServices;

        public AuthServicesDisplay[] getAuthServices()
        {
            return authServices;
        }
    }

    /**
     * Full auth service record. It is the response for a single GET, the body Jackson parses on
     * PUT, and the result of getAuthServiceDefinitionByName. Extending AuthService lets the PUT
     * body go through the same validation and defaulting as the POST body.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AuthServicesDisplay extends AuthService
    {
        private long id;
        private String name;
        /**
         * Boxed so a PUT body without tenantId leaves it null; updateAuthServices reads the field
         * directly to tell "not supplied" apart from a given tenant.
         */
        private Long tenantId;
        private String description;
        private JsonNode authDefinition;
        /**
         * Holds the text produced by context.formatTime from the stored long timestamp, not the
         * raw number.
         */
        private String lastModifiedTime;
        /**
         * Boxed so a missing authTypeId in a request body stays null and validateRequestBody can
         * answer with a field-specific 400.
         */
        private Integer authTypeId;

        /**
         * The private constructor still lets Jackson and the enclosing class create instances;
         * code outside AuthApi can receive these objects but cannot build them.
         */
        private AuthServicesDisplay()
        {
        }

        @Override
        public JsonNode getAuthDefinition()
        {
            return authDefinition;
        }

        public void setAuthDefinition(JsonNode authDefinition)
        {
            this.authDefinition = authDefinition;
        }

        @Override
        public Integer getAuthTypeId()
        {
            return authTypeId;
        }

        public void setAuthTypeId(Integer authTypeId)
        {
            this.authTypeId = authTypeId;
        }

        public String getLastModifiedTime()
        {
            return lastModifiedTime;
        }

        public void setLastModifiedTime(String lastModifiedTime)
        {
            this.lastModifiedTime = lastModifiedTime;
        }

        @Override
        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        @Override
        public String getDescription()
        {
            return description;
        }

        public void setId(long id)
        {
            this.id = id;
        }

        public long getId()
        {
            return id;
        }

        public void setTenantId(long tenantId)
        {
            this.tenantId = tenantId;
        }

        public long getTenantId()
        {
            return tenantId;
        }
    }

    /**
     * Single-record variant chosen when details=true; retrieveAuthServiceEntriesWithId fills
     * tenantName from column 8.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class DetailedAuthServicesDisplay extends AuthServicesDisplay
    {
        private String tenantName;

        public String getTenantName()
        {
            return tenantName;
        }

        public void setTenantName(String tenantName)
        {
            this.tenantName = tenantName;
        }
    }

    /**
     * POST body for a new auth service. There is no id field, so any id in the request is dropped
     * by ignoreUnknown, and the id in the response comes from the generated key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthServicesCreateDisplay extends AuthService
    {
        private String name;
        private String description;
        private JsonNode authDefinition;
        private Integer authTypeId;
        private String lastModifiedTime;
        // tenantId is an optional field during create. If not supplied, will be set to the
        // current user's tenant
        private Long tenantId;

        @Override
        public Integer getAuthTypeId()
        {
            return authTypeId;
        }

        public void setAuthTypeId(Integer authTypeId)
        {
            this.authTypeId = authTypeId;
        }

        @Override
        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        @Override
        public String getDescription()
        {
            return description;
        }

        public Long getTenantId() {
            return tenantId;
        }

        public void setTenantId(Long tenantId) {
            this.tenantId = tenantId;
        }

        @Override
        public JsonNode getAuthDefinition()
        {
            return authDefinition;
        }

        public void setAuthDefinition(JsonNode authDefinition)
        {
            this.authDefinition = authDefinition;
        }

        public String getLastModifiedTime()
        {
            return lastModifiedTime;
        }

        public void setLastModifiedTime(String lastModifiedTime)
        {
            this.lastModifiedTime = lastModifiedTime;
        }
    }

    /**
     * The four getters that validateRequestBody, validateAuthDefJson and
     * setDefaultsForOptionalFields need. Keeping them abstract lets create and update bodies of
     * different classes share that code.
     */
    private static abstract class AuthService
    {
        public abstract JsonNode getAuthDefinition();

        public abstract Integer getAuthTypeId();

        public abstract String getName();

        public abstract String getDescription();
    }

    // ========================
    // ===== MEMBER DATA ======
    // ========================

    final EncryptorDecryptor encryptorDecryptor;

    // ========================
    // ===== CONSTRUCTORS =====
    // ========================

    public AuthApi(Environment environment) throws ServiceException
    {
        super(environment);

        // One EncryptorDecryptor per AuthApi, built from the environment's key manager properties. All
        // access to it goes through the synchronized helpers below.
        this.encryptorDecryptor = environment
                .createEncryptor(environment.getKeyManagerProperties());
    }

    // ===========================================
    // ===== PROPERTY NAME ENVIRONMENT LOOKUPS ===
    // ===========================================
    private static final String auth_api = "[auth_api]";

    /**
     * Keys passed to environment.resolveName to get each operation's name; the resolved name is
     * also the key given to the plugin auth record after a delete or update.
     */
    private static final String get_authtype = "admin_api[auth_api][get_authtype]";

    private static final String get_authservice = "admin_api[auth_api][get_authservice]";

    private static final String create_authservices = "admin_api[auth_api][create_authservices]";

    private static final String update_authservices = "admin_api[auth_api][update_authservices]";

    private static final String delete_authservices = "admin_api[auth_api][delete_authservices]";

    // ================
    // ===== MISC =====
    // ================
    private final static int AUTHSERVICE_NAME_MAXLENGTH = 64;
    /**
     * Both limits compare String.length(), which counts UTF-16 code units. A 64-character name
     * passes and a 65-character one gets 400 with code 222208092; a 2001-character description
     * gets 222208093.
     */
    private final static int AUTHSERVICE_DESCRIPTION_MAXLENGTH = 2000;

    /**
     * Gets Tenant ID for an Auth Service ID
     *
     * @param apiCall
     * @param authServiceId
     * @throws ServiceException
     */
    public long getTenantForAuthService(ApiCall apiCall, long authServiceId)
            throws ServiceException
    {
        // Wraps the single id in a list because retrieveAuthServiceEntriesWithId takes a list.
        // That method also picks the query from the caller's role and the details parameter.
        ArrayList<Long> authServiceIdList = new ArrayList<>(1);
        authServiceIdList.add(authServiceId);
        AuthServicesJsonDisplay authServices = retrieveAuthServiceEntriesWithId(authServiceIdList, apiCall);
        int numberOfAuthServices = authServices.getAuthServices().length;
        // An empty result writes a 404 and records the error before returning -1. Callers check
        // for -1 or any value <= 0 and must not write a second response.
        if (numberOfAuthServices == 0)
        {
            String [] p = {Long.toString(authServiceId)};
            errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND, 222208098, p);
            errorManager.createError(222208098, p);
            return -1;
        }
        // Index 0 is the first row for the one id queried.
        return authServices.getAuthServices()[0].getTenantId();

    }

    /**
     * System administrators pass at once, with no lookup and no tenant comparison. Anyone else
     * needs the service to exist, any given tenantId to match its stored tenant, and tenant admin
     * rights over that stored tenant; a 400 is written on a tenant mismatch.
     */
    public boolean checkForServiceAdminPermission(ApiCall apiCall, long authServiceId,
                                                  Long tenantId)
            throws ServiceException, SQLException {
        if (isSystemAdministrator(apiCall))
            return true;
        long tid = getTenantForAuthService(apiCall, authServiceId);
        // Catches the -1 from getTenantForAuthService, whose 404 has already been written.
        if (tid <= 0)
            return false;
        // tenantId is a Long and tid a long, so Java unboxes and compares the numbers. For example
        // tenantId 7 against a stored tenant 9 gives 400, while a null tenantId skips the check.
        if (tenantId != null && tenantId != tid) {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208664);
            errorManager.createError(222208665, Long.toString(apiCall.requestUser));
            return false;
        }
        if (!checkForTenantAdminPermission(apiCall, tid))
            return false;

        return true;
    }

    // ===============================================
    // ===== AUTH SERVICE CALL IMPLEMENTATIONS
    // ===============================================

    // ====================================================================
    // Gets the auth types
    // ====================================================================
    public boolean getAuthType(ApiCall apiCall, Long authTypeId)
            throws ServiceException
    {
        // Resolved before the lookups so that error handling during the call can use the operation
        // name.
        apiCall.operationName = environment.resolveName(get_authtype);
        Object authTypeResponse = null;

        ObjectMapper objectMapper = null;
        try
        {
            // Return all if no Id is specified. Else retrieve the definition for the given ID
            if (authTypeId == null)
                authTypeResponse = selectAuthTypes();
            else
            {
                // The single-id path returns the full record with its definition, while the
                // null-id path returns only the min list.
                AuthTypeJsonDisplay displayAuthTypes = selectAuthTypeById(authTypeId);
                int numberOfAuthTypes = displayAuthTypes.getAuthTypes().length;
                // No auth type with that id gives 404 with the id as the message argument, and no
                // body is written.
                if (numberOfAuthTypes == 0)
                {
                    errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND,
                            222208097, new String[]{authTypeId.toString()});
                    errorManager.createError(222208097, new String[]{authTypeId.toString()});
                    return false;
                }
                // As it is retrieved by Id, there can be only one.
                authTypeResponse = displayAuthTypes.getAuthTypes()[0];
                if (authTypeId != null)
                    apiCall.auditLog.record("authTypeId", (long) authTypeId);
            }
            // The mapper is taken from the pool only after the database work and is released in
            // the finally block. A mapper is therefore never held during a query, and it is
            // returned even when serialization throws.
            objectMapper = environment.mapperPool.acquire(systemSession);
            apiCall.writer.write(objectMapper.writeValueAsString(authTypeResponse));

            apiCall.complete();
        }
        catch (ServiceException e)
        {
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208090);
            errorManager.createError(222208090);
            return false;
        }
        catch (JsonProcessingException e)
        {
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208015);
            errorManager.createError(222208015);
            return false;
        }
        finally
        {
            // Null when the failure came before acquire, so nothing is released that was not
            // taken.
            if (objectMapper != null)
                environment.mapperPool.release(objectMapper, systemSession);
        }
        return false;
    }

    // ====================================================================
    // Gets the auth services
    // ====================================================================
    public boolean getAuthServices(ApiCall apiCall, Long authServiceId)
            throws ServiceException
    {
        apiCall.operationName = environment.resolveName(get_authservice);
        Object authServicesResponse = null;

        ObjectMapper objectMapper = null;
        try
        {
            // Return all if no Id is specified. Else retrieve the definition for the given ID
            if (authServiceId == null)
                authServicesResponse = selectAuthServices(apiCall);
            else
            {
                // A GET by id reuses the list-based retrieval. Details and role filtering
                // therefore apply the same way as for the create response.
                ArrayList<Long> authServicesIdList = new ArrayList<Long>(1);
                authServicesIdList.add(authServiceId);
                AuthServicesJsonDisplay displayAuthServices = retrieveAuthServiceEntriesWithId(
                        authServicesIdList, apiCall);
                int numberOfAuthServices = displayAuthServices.getAuthServices().length;
                // An empty result gives 404. For a caller who is not a system administrator, this
                // happens whenever the role-specific query returns no row for that id and user.
                if (numberOfAuthServices == 0)
                {
                    errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND, 222208098,
                            new String[]{authServiceId.toString()});
                    errorManager.createError(222208098, new String[]{authServiceId.toString()});
                    return false;
                }
                // As it is retrieved by Id, there can be only one.
                authServicesResponse = displayAuthServices.getAuthServices()[0];
                if (authServiceId != null)
                    apiCall.auditLog.record("authServicesId", (long) authServiceId);
            }
            objectMapper = environment.mapperPool.acquire(systemSession);
            apiCall.writer.write(objectMapper.writeValueAsString(authServicesResponse));

            apiCall.complete();
        }
        catch (ServiceException e)
        {
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208089);
            errorManager.createError(222208089);
            return false;
        }
        catch (JsonProcessingException e)
        {
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208015);
            errorManager.createError(222208015);
            return false;
        }
        finally
        {
            if (objectMapper != null)
                environment.mapperPool.release(objectMapper, systemSession);
        }
        return false;
    }

    /**
     * Reads one auth type row by id. Columns are 1 id, 2 name, 3 description and 4 definition
     * text; the definition is parsed with JsonUtil but not decrypted.
     */
    private AuthTypeJsonDisplay selectAuthTypeById(Long authTypeId)
            throws ServiceException
    {
        return (new DbOperation<>(new DbCallback<AuthTypeJsonDisplay>()
        {
            @Override
            public AuthTypeJsonDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
                // DbConnection.prepareStatement is keyed by the QueryType ordinal, so the
                // statement used is whichever one is registered at that constant's position in the
                // enum.
                PreparedStatement selectPrepStatAuthTypeId = conn
                        .prepareStatement(QueryType.GET_AUTHTYPES_BY_ID.ordinal());
                selectPrepStatAuthTypeId.setLong(1, authTypeId);

                ResultSet selectAuthTypeIdResultSet = selectPrepStatAuthTypeId.executeQuery();

                List<AuthTypeDisplay> authTypes = new ArrayList<>();
                AuthTypeJsonDisplay authTypeJson = new AuthTypeJsonDisplay();
                while (selectAuthTypeIdResultSet.next())
                {
                    AuthTypeDisplay authType = new AuthTypeDisplay();
                    authType.setId(selectAuthTypeIdResultSet.getLong(1));
                    authType.setName(selectAuthTypeIdResultSet.getString(2));
                    authType.setDescription(selectAuthTypeIdResultSet.getString(3));
                    String authDefinition = selectAuthTypeIdResultSet.getString(4);
                    JsonNode jsonNode = null;
                    // Null and empty text both leave the definition null, so the response shows a
                    // null authDefinition rather than an error.
                    if (authDefinition != null && !authDefinition.isEmpty())
                    {
                        try
                        {
                            jsonNode = JsonUtil.parse(authDefinition);
                        }
                        catch (JsonException jsonException)
                        {
                            // The parse failure is recorded and the row is still returned, with a
                            // null definition.
                            errorManager.createError(222207946, "definition", jsonException);
                        }
                    }
                    authType.setAuthDefinition(jsonNode);
                    authTypes.add(authType);
                }
                // Passing a presized array gives a typed AuthTypeDisplay[], which the wrapper
                // field needs; an empty result gives a zero-length array, not null.
                authTypeJson.authTypes = authTypes.toArray(new AuthTypeDisplay[authTypes.size()]);

                return authTypeJson;
            }
        }, environment.getMeterSettings().getLogger(), "Get Auth Type for a given id")).run(connectionPool);
    }

    /**
     * Lists every auth type with columns 1 to 3 and no parameters; the definition column is not
     * read for the list.
     */
    private AuthTypeJsonMinDisplay selectAuthTypes()
            throws ServiceException
    {
        return (new DbOperation<>(new DbCallback<AuthTypeJsonMinDisplay>()
        {
            @Override
            public AuthTypeJsonMinDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
                PreparedStatement selectPrepStatAuthType = conn
                        .prepareStatement(QueryType.GET_AUTHTYPES.ordinal());
                ResultSet selectAuthTypeResultSet = selectPrepStatAuthType.executeQuery();
                List<AuthTypeMinDisplay> authTypes = new ArrayList<>();
                AuthTypeJsonMinDisplay authTypeJson = new AuthTypeJsonMinDisplay();
                while (selectAuthTypeResultSet.next())
                {
                    AuthTypeMinDisplay authType = new AuthTypeMinDisplay();
                    authType.setId(selectAuthTypeResultSet.getLong(1));
                    authType.setName(selectAuthTypeResultSet.getString(2));
                    authType.setDescription(selectAuthTypeResultSet.getString(3));
                    authTypes.add(authType);
                }
                authTypeJson.authTypes = authTypes
                        .toArray(new AuthTypeMinDisplay[authTypes.size()]);

                return authTypeJson;
            }
        }, environment.getMeterSettings().getLogger(), "Get Auth Types List")).run(connectionPool);
    }

    /**
     * Builds the auth service list from the query parameters tenantid, tenantname and details, and
     * from whether the caller is a system administrator. The result decides both which of eight
     * queries runs and which parameters it gets.
     */
    private AuthServicesJsonMinDisplay selectAuthServices(ApiCall apiCall)
            throws ServiceException
    {
        final boolean isSystemAdmin = isSystemAdministrator(apiCall);
        Long tenantId = null;
        String tenantName = null;
        final boolean bDetails;
        // Without any query parameters the list is the plain, undetailed, unfiltered variant for
        // the caller's role.
        if (apiCall.queryParameters == null) {
            bDetails = false;
        } else {
            String tid = apiCall.queryParameters.get("tenantid");
            String details = apiCall.queryParameters.get("details");
            // Only the exact lowercase string "true" turns on details; "True" or "1" leave it off.
            bDetails = "true".equals(details);
            // A non-numeric tenantid makes Long.parseLong throw NumberFormatException out of this
            // method.
            tenantId = tid != null ? Long.parseLong(tid) : null;
            tenantName = apiCall.queryParameters.get("tenantname");
        }

        // A tenant filter can be by id or by name, not both. For example
        // ?tenantid=5&tenantname=acme throws a ServiceException that carries the requesting user
        // id.
        if (tenantId != null && tenantName != null) {
            errorManager.createError(222208655);
            throw errorManager.createError(222208655, Long.toString(apiCall.requestUser));
        }

        // Copied into effectively final locals because the anonymous DbCallback can only capture
        // final or effectively final variables, and tenantId and tenantName are assigned in
        // branches above.
        final Long tid = tenantId;
        final String tname = tenantName;
        return (new DbOperation<>(new DbCallback<AuthServicesJsonMinDisplay>()
        {
            @Override
            public AuthServicesJsonMinDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException {
            DetailedAuthServicesMinDisplay authServicesDetails = null;
            int query;
            // Precedence is tenant id, then tenant name, then details, then plain, under both
            // roles. bDetails still controls how rows are read below even when a tenant filter
            // picked the query, so column 5 is read whenever details=true.
            if (isSystemAdmin) {
                if (tid != null) {
                    query =  QueryType.GET_AUTHSERVICES_TID.ordinal();
                } else if (tname != null) {
                    query =  QueryType.GET_AUTHSERVICES_TNAME.ordinal();
                } else if (bDetails) {
                    query =  QueryType.GET_AUTHSERVICES_DETAILS.ordinal();
                } else {
                    query =  QueryType.GET_AUTHSERVICES.ordinal();
                }
            } else {
                if (tid != null) {
                    query =  QueryType.GET_AUTHSERVICES_TA_TID.ordinal();
                } else if (tname != null) {
                    query =  QueryType.GET_AUTHSERVICES_TA_TNAME.ordinal();
                } else if (bDetails) {
                    query =  QueryType.GET_AUTHSERVICES_TA_DETAILS.ordinal();
                } else {
                    query =  QueryType.GET_AUTHSERVICES_TA.ordinal();
                }
            }
            PreparedStatement selectPrepStatAuthService = conn.prepareStatement(query);
            // Parameter positions depend on the branch. A non-admin with tenantid=7 binds ?1=7 and
            // ?2=requestUser, a non-admin without a filter binds ?1=requestUser, and an admin with
            // no filter binds nothing.
            int p = 1;
            if (tid != null) {
                selectPrepStatAuthService.setLong(p++, tid);
            } else if (tname != null) {
                selectPrepStatAuthService.setString(p++, tname);
            }
            if (!isSystemAdmin) {
                selectPrepStatAuthService.setLong(p++, apiCall.requestUser);
            }
            ResultSet selectAuthServiceResultSet = selectPrepStatAuthService.executeQuery();
            List<AuthServicesMinDisplay> authServices = new ArrayList<>();
            AuthServicesJsonMinDisplay authServicesJson = new AuthServicesJsonMinDisplay();
            while (selectAuthServiceResultSet.next())
            {
                AuthServicesMinDisplay authService;
                // authServicesDetails aliases the same object so tenantName can be set without a
                // cast; it is only read when bDetails is true.
                if (bDetails) {
                    authService = authServicesDetails = new DetailedAuthServicesMinDisplay();
                } else {
                    authService = new AuthServicesMinDisplay();
                }
                authService.setId(selectAuthServiceResultSet.getLong(1));
                authService.setName(selectAuthServiceResultSet.getString(2));
                authService.setDescription(selectAuthServiceResultSet.getString(3));
                // JDBC getLong returns 0 for SQL NULL, so a row without a tenant is listed with
                // tenantId 0.
                authService.setTenantId(selectAuthServiceResultSet.getLong(4));
                if (bDetails) {
                    authServicesDetails.setTenantName(selectAuthServiceResultSet.getString(5));
                }
                authServices.add(authService);
            }
            authServicesJson.authServices = authServices
                    .toArray(new AuthServicesMinDisplay[authServices.size()]);
            return authServicesJson;
        }
        }, environment.getMeterSettings().getLogger(), "Get Auth Types List")).run(connectionPool);
    }

    // ===============================================================
    // Delete an authservice instance
    // ==============================================================

    /**
     * Deletes AuthService Entry
     *
     * @param authId
     * @param tenantName
     * @return
     * @throws ServiceException
     */
    private int deleteAuthServices(Long authId, String tenantName)
            throws ServiceException
    {
        // Returns the executeUpdate row count for the delete by id: 0 when no row matched,
        // otherwise the number of rows removed.
        return (new DbOperation<>(new DbCallback<Integer>()
        {
            @Override
            public Integer execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
                PreparedStatement deletePrepStatAuthService = conn
                        .prepareStatement(QueryType.DELETE_AUTHSERVICES_BY_ID.ordinal());
                deletePrepStatAuthService.setLong(1, authId);
                return deletePrepStatAuthService.executeUpdate();

            }
        }, environment.getMeterSettings().getLogger(), "Delete Auth Services")).run(connectionPool);

    }

    /**
     * Deletes AuthService Entry
     *
     * @param apiCall
     * @param authServicesId
     * @return
     */
    public boolean deleteAuthServicesList(ApiCall apiCall, Long authServicesId)
    {
        apiCall.operationName = environment.resolveName(delete_authservices);
        // Service id 1 is refused with 400 before any connection or database work;
        // updateAuthServices applies the same rule.
        if (authServicesId == 1) {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208091, new Object[]{authServicesId.toString()});
            errorManager.createError(222208091, new String[]{authServicesId.toString()});
            return false;
        }
        try
        {
            // A connection is obtained only if the call has none; the two codes are handed to
            // getConnectionJDBC for its own error reporting.
            if (apiCall.connection == null) {
                if (!getConnectionJDBC(apiCall, 222208668, 222208669)) {
                    return false;
                }
            }

            // Check the caller may administer the Auth Service provided; fails if there is no entry
            // or the tenant doesn't match

            if (!checkForServiceAdminPermission(apiCall, authServicesId, null))
                return false;
            // A count of 0 means the row was gone by the time of the delete even though the
            // permission check had found it, and it is reported as 404 with the id.
            final int numberOfDeletedEntry = deleteAuthServices(authServicesId, apiCall.token);
            if (numberOfDeletedEntry == 0)
            {
                errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND, 222208098,
                        new String[]{authServicesId.toString()});
                errorManager.createError(222208098, new String[]{authServicesId.toString()});
                return false;
            }

            // Record for Plugin Auth
            environment.getPluginAuth().record(apiCall.operationName, authServicesId);
        }
        catch (ServiceException e)
        {
            // A ServiceException from the lookup or from the delete is answered with 500 and the
            // id as the message argument.
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208086,
                    new String[]{authServicesId.toString()});
            errorManager.createError(222208086, new String[]{authServicesId.toString()});
            return false;
        }
        catch (SQLException sqlException)
        {
            return true;
        }

        // Sets the response code to be 204 SC_NO_CONTENT
        apiCall.response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        // The audit record and completion happen after the status is set to 204, and no body is
        // written on this path.
        apiCall.auditLog.record("authServiceId", (long) authServicesId);
        apiCall.complete();
        return false;
    }

    // ===============================================================
    // Create an authservices instance
    // ==============================================================

    /**
     * Creates a new AuthService entry
     *
     * @param apiCall
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws ServiceException
     */
    public boolean createAuthServices(ApiCall apiCall) throws JsonParseException, JsonMappingException, IOException, ServiceException
    {
        // Create runs in two phases: parse the body, then validate, insert and echo. The mapper is
        // not held between them, and each phase has its own finally block for releasing it.
        apiCall.operationName = environment.resolveName(create_authservices);
        AuthServicesCreateDisplay authServicesDisplay = new AuthServicesCreateDisplay();
        ObjectMapper objectMapper = null;

        try
        {
            objectMapper = environment.mapperPool.acquire(systemSession);
            // Any failure while parsing, of any exception type, gives 400. Fields the body does
            // not contain, such as tenantId, stay null.
            authServicesDisplay = objectMapper.readValue(apiCall.requestBody.toString(), AuthServicesCreateDisplay.class);
        }
        catch (Exception exception)
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208080);
            errorManager.createError(222208080);
            return false;
        }
        finally
        {
            if (objectMapper != null)
                environment.mapperPool.release(objectMapper, systemSession);
            // Nulling the variable keeps the second finally block from releasing the same mapper
            // to the pool a second time.
            objectMapper = null;
        }


        try {
            // Filled in before the connection step and the permission check, so both of them, and
            // the name uniqueness check, use the defaulted tenant.
            if (authServicesDisplay.tenantId == null) {
                authServicesDisplay.tenantId = getTenantIdForUser(apiCall.requestUser);
            }

            if (apiCall.connection == null) {
                if (!getConnectionJDBC(apiCall, 222208666, 222208667)) {
                    return false;
                }
            }

            // The tenant admin check runs before validation, so a caller without rights gets no
            // feedback about name clashes or definition errors.
            if (!checkForTenantAdminPermission(apiCall, authServicesDisplay.tenantId))
                return false;

            // Check the fields for validation. Throw an error for specific use cases
            if (!validateRequestBody(apiCall, authServicesDisplay,
                                     authServicesDisplay.tenantId, true, null)) {
                // validateRequestBody has already written the 400 response and recorded the error,
                // so this only returns.
                return false;
            }

            // Set default values for optional SAML fields, if not provided
            authServicesDisplay.setAuthDefinition(setDefaultsForOptionalFields(authServicesDisplay));

            // The insert re-reads the new row through the same retrieval that GET uses. The
            // response therefore shows the stored state, with the generated id, the decrypted
            // definition and the formatted time.
            AuthServicesJsonDisplay listAuthServicesDisplay = insertAuthServices(authServicesDisplay, apiCall);

            objectMapper = environment.mapperPool.acquire(systemSession);
            // Only element 0 is written. One insert produces one generated key, so the re-read
            // yields at most one row.
            apiCall.writer.write(objectMapper.writeValueAsString(listAuthServicesDisplay.authServices[0]));

            // Track the created auth service name and id.
            apiCall.auditLog.record("authServiceName", listAuthServicesDisplay.authServices[0].getName());
            apiCall.auditLog.record("authServiceId", listAuthServicesDisplay.authServices[0].getId());
            apiCall.complete();
        }
        catch (ServiceException e)
        {
            // A ServiceException from the tenant lookup, the validation queries or the insert is
            // answered with 500.
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208088);
            errorManager.createError(222208088);
            return false;
        }
        catch (SQLException sqlException)
        {
            return true;
        }
        finally
        {
            // Releases the mapper taken for serializing the response; it is null if the failure
            // happened before that point.
            if (objectMapper != null)
                environment.mapperPool.release(objectMapper, systemSession);
        }

        return false;

    }

    /**
     * Sets default values for optional fields if not provided in request
     * json
     *
     * @param authService
     * @return
     */
    private JsonNode setDefaultsForOptionalFields(AuthService authService)
    {

        // Changes the definition object in place and returns that same node. The cast assumes an
        // object node, which validateAuthDefJson requires of every non-null definition; only auth
        // type 4 is changed.
        final JsonNode authDefinition = authService.getAuthDefinition();
        final ObjectNode node = (ObjectNode)authDefinition;
        try {
            // The Integer type id is unboxed for the comparison. Both callers run
            // validateRequestBody first, and it rejects a null type id.
            if (4 == authService.getAuthTypeId()) {
                // registrationId is always overwritten with the service name, whatever the client
                // sent, and the two URLs below are built from it.
                node.put("registrationId", authService.getName());
                String roleIndentityField = "relyingPartyEntityId";
                if(checksFieldMissingOrEmptyValue(roleIndentityField, node))
                    node.put(roleIndentityField, environment.getExternalBaseUrl()+"/hdpui/saml2/service-provider-metadata/"+JsonUtil.getText(node, "registrationId"));
                roleIndentityField = "assertionConsumerServicePath";
                if (checksFieldMissingOrEmptyValue(roleIndentityField,node))
                node.put(roleIndentityField, environment.getExternalBaseUrl()+"/hdpui/login/saml2/sso/"+JsonUtil.getText(node, "registrationId"));
            }
        }catch (JsonException jsonException)
        {
            // A JsonException from reading registrationId is recorded, and the node is returned
            // with whatever was set before the failure.
            errorManager.createError(222207946, "definition", jsonException);
        }
        return node;
    }

    /**
     * Validates the request body for create and update operations
     *
     * @param apiCall
     * @param authServicesDisplay
     * @param tenantId
     * @param isPost
     * @param authServiceId
     * @return
     * @throws ServiceException
     */
    private boolean validateRequestBody(ApiCall apiCall, AuthService authServicesDisplay,
                                        long tenantId, boolean isPost, Long authServiceId)
            throws ServiceException
    {
        // Checks run in a fixed order and the first failure writes a 400 and returns false: name
        // present, name length, name not taken, description length, type id present, type id
        // greater than 1 and known, then the definition.
        String name = authServicesDisplay.getName();
        if (name == null)
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222207940, new Object[]{"name"});
            errorManager.createError(222207940, new String[]{"name"});
            return false;
        }

        if (name.length() > AUTHSERVICE_NAME_MAXLENGTH)
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST,
                    222208092, new String[]{name, String.valueOf(AUTHSERVICE_NAME_MAXLENGTH)});
            errorManager.createError(222208092,
                    new String[]{name, String.valueOf(AUTHSERVICE_NAME_MAXLENGTH)});
            return false;
        }
        // checkValidAuthServiceName returns true when a clashing row exists within the tenant. On
        // update it also gets the service id as a third parameter.
        if (checkValidAuthServiceName(name, tenantId, authServiceId, isPost))
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208094, new String[]{name});
            errorManager.createError(222208094, new String[] {name});
            return false;
        }

        String description = authServicesDisplay.getDescription();
        // A null description is accepted; only a present description is limited in length.
        if (description != null)
        {
            if (description.length() > AUTHSERVICE_DESCRIPTION_MAXLENGTH)
            {
                errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST,
                        222208093, new String[]{description, String.valueOf(AUTHSERVICE_DESCRIPTION_MAXLENGTH)});
                errorManager.createError(222208093,
                        new String[]{description, String.valueOf(AUTHSERVICE_DESCRIPTION_MAXLENGTH)});
                return false;
            }
        }

        final Integer authTypeId = authServicesDisplay.getAuthTypeId();
        if (authTypeId == null)
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222207940, new Object[]{"authTypeId"});
            errorManager.createError(222207940, new String[]{"authTypeId"});
            return false;
        }
        // Short-circuit evaluation means ids 1, 0 and negatives are rejected without a query, and
        // only ids of 2 or more are looked up in the auth type table. For example, id 1 gives 400
        // with arguments "authTypeId" and "1".
        if (authTypeId <= 1 || !checkValidAuthType(authTypeId))
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222207927, new String[]{"authTypeId", Integer.toString(authTypeId)});
            errorManager.createError(222207927, new String[]{"authTypeId", Integer.toString(authTypeId)});
            return false;
        }
        String authDefinitionField = "authDefinition";
        // The Integer type id is unboxed into the int parameter, and it is known to be non-null at
        // this point.
        if (!validateAuthDefJson(apiCall, authServicesDisplay.getAuthDefinition(), authDefinitionField, authServicesDisplay.getAuthTypeId(), authServicesDisplay.getName()))
            return false;

        return true;
    }

    /**
     * Applies the definition rules for each auth type id: the outer shape first, then the fields
     * required for types 2 to 5. The first failure writes a 400 and returns false; an id without
     * its own branch only needs the shape check.
     */
    protected boolean validateAuthDefJson(ApiCall apiCall, JsonNode authDefinition, String authDefinitionField, int authId, String authName)
    {
        // Covers both a definition field missing from the body, which is Java null, and an
        // explicit JSON null.
        if (authDefinition == null || authDefinition.isNull())
        {// Mandatory unless the auth type is 1
            // For type 1 a null definition is accepted and falls through. No type branch matches
            // 1, so the method returns true.
            if (1 != authId) {
                handleBadRequest(apiCall, 222207940, authDefinitionField);
                return false;
            }
        }

        else if (!authDefinition.isObject())
        {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222207946, new Object[]{authDefinitionField});
            errorManager.createError(222207946, new String[]{authDefinitionField});
            return false;
        }

        // Type 2 needs a className key. Only the key's presence is checked, not its value.
        if (2 == authId)
        {
            String className = "className";
            if (!authDefinition.has(className))
            {
                errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208095, new Object[]{"'className'"});
                errorManager.createError(222208095, new String[]{"'className'"});
                return false;

            }
        }

        else if (3 == authId)
        {
            // Type 3 forbids className and needs a non-null attributes object holding three
            // non-empty text fields.
            try {
                final String className = "className";
                if (authDefinition.has(className)) {
                    handleBadRequest(apiCall, 222207421, className);
                    return false;
                }
                String attributes = "attributes";
                // Accepts any non-null value, including an empty string. The object read just
                // below is what gives attributes its structure.
                if (!checkJsonFieldIsNull(apiCall, attributes, authDefinition))
                    return false;
                final JsonNode attributesJson = JsonUtil.getObjectField(authDefinition, attributes);
                // The && chain stops at the first missing field, so only that one field is named
                // in the 400.
                return checkJsonFieldEmpty(apiCall, "targetUrl", attributesJson)
                        && checkJsonFieldEmpty(apiCall, "securityAuthentication", attributesJson)
                        && checkJsonFieldEmpty(apiCall, "securityPrincipal", attributesJson);
            }
            catch (JsonException jsonException)
            {
                handleBadRequest(apiCall, 222207915, jsonException);
                return false;
            }
        }
        else if (4 == authId)
        {
            // Type 4 needs three non-empty asserting-party fields. The two URL fields may be
            // missing or empty, but when present their path must equal the expected path for the
            // service name, so for name "svc" the consumer URL path must be
            // "/hdpui/login/saml2/sso/svc".
            return checkJsonFieldEmpty(apiCall, "assertingPartySSOUrl", authDefinition) &&
                    checkJsonFieldEmpty(apiCall, "assertingPartyEntityId", authDefinition) &&
                    checkJsonFieldEmpty(apiCall, "assertingPartyCertLoc", authDefinition) &&
                    validateURLFormat(apiCall, authDefinition, "assertionConsumerServicePath", "/hdpui/login/saml2/sso/" + authName) &&
                    validateURLFormat(apiCall, authDefinition, "relyingPartyEntityId", "/hdpui/saml2/service-provider-metadata/" + authName);

        }
        else if (5 == authId)
        {
            // Type 5 reads attrValidation.claimsToValidate with null checks at each step. Either
            // level missing gives a 400 naming claimsToValidate.
            JsonNode attributes = null;
            if (authDefinition != null) {
                attributes = authDefinition.get("attrValidation");
            }
            JsonNode claimsToValidate = null;
            if (attributes != null) {
                claimsToValidate = attributes.get("claimsToValidate");
            }
            if (claimsToValidate == null)
            {
                handleBadRequest(apiCall, 222207940, "claimsToValidate");
                return false;
            }
            // issuerUrl is read from the top level of the definition, while type is read from the
            // attrValidation object.
            if (!checkJsonFieldEmpty(apiCall, "issuerUrl", authDefinition) || !checkJsonFieldEmpty(apiCall, "type", attributes))
                return false;

            // The comparison ignores case, so "jwt" and "INTROSPECT" are accepted. Any other
            // value, for example "opaque", gives a 400 carrying that value and the field name.
            if (!validateFieldValue(attributes, "type", "JWT") &&
                !validateFieldValue(attributes, "type", "Introspect"))
            {
                handleBadRequest(apiCall, 222209013, new String[] {
                        JsonUtil.getString(attributes, "type"), "type"});
                return false;

            }

            // Only the Introspect type needs client credentials and an auth method; JWT needs no
            // more fields.
            if (validateFieldValue(attributes, "type", "Introspect"))
            {
                if (!checkJsonFieldEmpty(apiCall, "clientid", attributes) ||
                        !checkJsonFieldEmpty(apiCall, "clientSecret", attributes) ||
                        !checkJsonFieldEmpty(apiCall, "introspectAuthMethod", attributes))
                {
                   return false;
                }
                // The method must be client_secret_basic or client_secret_post, compared ignoring
                // case; anything else gives a 400 with the value given.
                if (!validateFieldValue(attributes, "introspectAuthMethod", "client_secret_basic") &&
                    !validateFieldValue(attributes, "introspectAuthMethod", "client_secret_post"))
                {
                    handleBadRequest(apiCall, 222209013, new String[] {
                            JsonUtil.getString(attributes, "introspectAuthMethod"), "introspectAuthMethod"});
                    return false;
                }

            }

        }

        // Reached after the shape check for type 1, for type 2 after the className check, for type
        // 5 after all its checks, and for any id without a branch.
        return true;
    }

    /**
     * Checks if the json field given is @Null or empty
     *
     * @param apiCall
     * @param checkField
     * @param authJson
     * @return
     */
    private boolean checkJsonFieldEmpty(ApiCall apiCall, String checkField, JsonNode authJson)
    {
        // Fails when JsonUtil.getField returns null, a JSON null, or a value whose text is empty.
        // Text holding only spaces passes.
        JsonNode jsonFieldArray = JsonUtil.getField(authJson, checkField);
        if (jsonFieldArray == null || jsonFieldArray.isNull() || jsonFieldArray.textValue().isEmpty())
        {
            handleBadRequest(apiCall, 222207940, checkField);
            return false;
        }
        return true;
    }

    /**
     * Validates the URL format. Returns successfully if absent or empty.
     *
     * @param apiCall
     * @param authJson
     * @param jsonField
     * @param expectedUrl
     * @return
     */
    public boolean validateURLFormat(ApiCall apiCall, JsonNode authJson, String jsonField, String expectedUrl)
    {
        try {
            // A missing or empty field passes, because setDefaultsForOptionalFields later fills it
            // with a value that has the expected path.
            if (checksFieldMissingOrEmptyValue(jsonField, authJson))
                return true;
            String url = new URL(authJson.get(jsonField).textValue()).getPath();
            if (url.equals(expectedUrl))
                return true;

            // A URL that parses but has another path, such as a trailing slash, gives a 400 naming
            // the field and the expected path.
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208096, new String[] {jsonField,expectedUrl});
            errorManager.createError(222208096, new String[] {jsonField,expectedUrl});
            return false;
        }catch (Exception exception)
        {
            // A value that cannot be parsed as a URL ends up here. A 400 is written, the error is
            // recorded and false is returned.
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208096, new String[] {jsonField,expectedUrl});
            errorManager.createError(222208096, "definition", exception);
        }
        return false;
    }
    /**
     * Checks if json value @Null
     *
     * @param apiCall
     * @param checkField
     * @param authJson
     * @return
     */
    private boolean checkJsonFieldIsNull(ApiCall apiCall, String checkField, JsonNode authJson)
    {
        // Looser than checkJsonFieldEmpty: only a missing or JSON-null field fails, so empty
        // strings and objects are accepted.
        JsonNode jsonFieldArray = JsonUtil.getField(authJson, checkField);
        if (jsonFieldArray == null || jsonFieldArray.isNull())
        {
            handleBadRequest(apiCall, 222207940, checkField);
            return false;
        }
        return true;
    }

    /**
     * Returns false only when some key equal to jsonField ignoring case holds non-empty text. For
     * example, {"RelyingPartyEntityId":"x"} counts as present, while {"relyingPartyEntityId":""}
     * or an absent key returns true.
     */
    boolean checksFieldMissingOrEmptyValue(String jsonField, JsonNode json) {
        Iterator<Map.Entry<String, JsonNode>> iterator = json.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = (Map.Entry<String, JsonNode>) iterator.next();
            if (entry.getKey().equalsIgnoreCase(jsonField) &&
                    !entry.getValue().textValue().isEmpty())
                return false;
        }
        return true;
    }

    boolean validateFieldValue(JsonNode json, String fieldName, String value)
    {
        // Compares the field's text with the expected value ignoring case, so "Client_Secret_Post"
        // matches "client_secret_post".
        return JsonUtil.getField(json, fieldName).textValue().equalsIgnoreCase(value);
    }

    /**
     * Encrypts the authDefinition
     *
     * @param jsonString
     * @return
     * @throws ServiceException
     */
    private String getEncryptedAuthDef(String jsonString) throws ServiceException
    {
        // Both the key string and the encrypt call are made while holding the lock, so no other
        // request thread on this AuthApi can use the encryptor in between.
        synchronized (encryptorDecryptor)
        {
            return encryptorDecryptor.encrypt(jsonString, encryptorDecryptor.getKeyString());
        }
    }

    /**
     * Decrypts the authDefinition
     *
     * @param encryptedJsonString
     * @return
     * @throws ServiceException
     */
    private String getDecryptedAuthDef(String encryptedJsonString) throws ServiceException
    {
        // The decrypting counterpart; retrieveAuthServiceEntriesWithId and
        // getAuthServiceDefinitionByName call it before parsing a stored definition.
        synchronized (encryptorDecryptor)
        {
            return encryptorDecryptor.decrypt(encryptedJsonString, encryptorDecryptor.getKeyString());
        }
    }

    /**
     * Inserts a new AuthService entry into the AuthServices table and gets the entry created
     *
     * @param authServicesDisplay
     * @return
     * @throws ServiceException
     */
    private AuthServicesJsonDisplay insertAuthServices(AuthServicesCreateDisplay authServicesDisplay, ApiCall apiCall)
            throws ServiceException
    {
        // Inserts one auth service and returns it re-read by its generated key. The re-read is
        // another DbOperation run from inside this callback, and it applies the caller's role and
        // details parameter to the row returned.
        return (new DbOperation<>(new DbCallback<AuthServicesJsonDisplay>()
        {
            @Override
            public AuthServicesJsonDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException {

            // The statement is prepared so that generated keys can be returned, and that is what
            // supplies the new id.
            PreparedStatement insertPrepStatAuthService = conn.prepareStatementWithKeys(WriteStatementKey.INSERT_AUTHSERVICES.ordinal());
            ArrayList<Long> authId = new ArrayList<Long>();
            insertPrepStatAuthService.setString(1, authServicesDisplay.getName());
            insertPrepStatAuthService.setString(2, authServicesDisplay.getDescription());
            final JsonNode authDefinitionNode = authServicesDisplay.getAuthDefinition();
            // An absent or JSON-null definition is stored as SQL NULL; any other definition is
            // stored as the encrypted compact JSON text from JsonNode.toString().
            if (authDefinitionNode == null || authDefinitionNode.isNull())
                insertPrepStatAuthService.setString(3, null);
            else
                insertPrepStatAuthService.setString(3, getEncryptedAuthDef(authDefinitionNode.toString()));
            insertPrepStatAuthService.setInt(4, authServicesDisplay.getAuthTypeId());
            // The modification time is the same DateFormats.currentTime value that an update
            // stores, and it is later shown through context.formatTime.
            insertPrepStatAuthService.setLong(5, DateFormats.currentTime);
            // getTenantId returns a Long that createAuthServices has already filled from the
            // caller's tenant when the body had none.
            insertPrepStatAuthService.setLong(6, authServicesDisplay.getTenantId());
            insertPrepStatAuthService.executeUpdate();
            ResultSet authServicesId = insertPrepStatAuthService.getGeneratedKeys();
            // Every generated key is collected, so the list holds one id for the single-row
            // insert.
            while (authServicesId.next())
            {
                authId.add(authServicesId.getLong(1));
            }
            return retrieveAuthServiceEntriesWithId(authId, apiCall);
        }
        }, environment.getMeterSettings().getLogger(), "Insert Auth Services")).run(connectionPool);
    }

    /**
     * Retrieves the AuthService entry to be displayed for the entryID passed in
     *
     * @param authIdList
     * @return
     * @throws ServiceException
     */
    private AuthServicesJsonDisplay retrieveAuthServiceEntriesWithId(ArrayList<Long> authIdList, ApiCall apiCall)
            throws ServiceException
    {
        // The details flag and the admin flag are computed once, outside the callback. Every id in
        // the list is then read with the same query.
        final boolean bDetails = apiCall.queryParameters != null && "true".equals(apiCall.queryParameters.get("details"));
        final boolean isSystemAdmin = isSystemAdministrator(apiCall);
        return (new DbOperation<>(new DbCallback<AuthServicesJsonDisplay>()
        {
            @Override
            public AuthServicesJsonDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
            List<AuthServicesDisplay> authServices = new ArrayList<>();
            DetailedAuthServicesDisplay authServicesDetails = null;
            AuthServicesJsonDisplay authServicesJson = new AuthServicesJsonDisplay();
            AuthServicesDisplay authService;
            int query;
            // Administrators read with the plain by-id queries. Everyone else reads with the TA
            // variants, which also bind the requesting user.
            if (isSystemAdmin)
                query = bDetails ? QueryType.GET_AUTHSERVICES_BY_ID_DETAILS.ordinal() : QueryType.GET_AUTHSERVICES_BY_ID.ordinal();
            else
                query = bDetails ? QueryType.GET_AUTHSERVICES_TA_BY_ID_DETAILS.ordinal() : QueryType.GET_AUTHSERVICES_TA_BY_ID.ordinal();

            // A statement is prepared and run for each id, and rows are appended in list order.
            // Ids that return no row are simply missing from the result.
            for (int i = 0; i < authIdList.size(); i++)
            {
                PreparedStatement selectPrepStatAuthString = conn.prepareStatement(query);
                selectPrepStatAuthString.setLong(1, authIdList.get(i));
                if (!isSystemAdmin)
                    selectPrepStatAuthString.setLong(2, apiCall.requestUser);

                ResultSet selectAuthServiceResultSet = selectPrepStatAuthString.executeQuery();

                while (selectAuthServiceResultSet.next())
                {
                    // authServicesDetails points at the same object as authService, so tenantName
                    // can be set from column 8 without a cast.
                    if (bDetails) {
                        authService = authServicesDetails = new DetailedAuthServicesDisplay();
                    } else {
                        authService = new AuthServicesDisplay();
                    }
                    authService.setId(selectAuthServiceResultSet.getLong(1));
                    authService.setName(selectAuthServiceResultSet.getString(2));
                    authService.setDescription(selectAuthServiceResultSet.getString(3));
                    String authDefinition = selectAuthServiceResultSet.getString(4);
                    JsonNode jsonNode = null;
                    if (authDefinition != null && !authDefinition.isEmpty())
                    {
                        // Stored definitions are decrypted before parsing. Null or empty stored
                        // text skips both steps and leaves the definition null.
                        authDefinition = getDecryptedAuthDef(authDefinition);
                        try {
                            jsonNode = JsonUtil.parse(authDefinition);
                        } catch (JsonException jsonException) {
                            // A decrypted definition that does not parse is recorded, and the row
                            // is still returned with a null definition.
                            errorManager.createError(222207946, "authDefinition", jsonException);
                        }
                    }
                    authService.setAuthDefinition(jsonNode);
                    authService.setAuthTypeId(selectAuthServiceResultSet.getInt(5));
                    // Column 6 holds the stored long timestamp, which is shown as formatted text
                    // in the response.
                    authService.setLastModifiedTime(context.formatTime(selectAuthServiceResultSet.getLong(6)));
                    authService.setTenantId(selectAuthServiceResultSet.getLong(7));
                    if (bDetails) {
                        authServicesDetails.setTenantName(selectAuthServiceResultSet.getString(8));
                    }
                    authServices.add(authService);
                }
            }
            authServicesJson.authServices = authServices.toArray(new AuthServicesDisplay[authServices.size()]);
            return authServicesJson;
        }}, environment.getMeterSettings().getLogger(), "Retrieve Auth service entries created.")).run(connectionPool);
    }

    /**
     * Updates the existing entry in AuthService table
     *
     * @param updateJson
     * @param displayJson
     * @return
     * @throws ServiceException
     */
    private int updateAuthServices(AuthServicesDisplay updateJson, AuthServicesDisplay displayJson)
            throws ServiceException
    {
        // Writes name, description, modification time, encrypted definition and type id for the
        // row with updateJson's id, and returns the updated row count. Tenant id is not among the
        // updated columns.
        return (new DbOperation<>(new DbCallback<Integer>()
        {
            @Override
            public Integer execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
                PreparedStatement updatePrepStatAuthService = conn
                        .prepareStatement(QueryType.UPDATE_AUTHSERVICES_BY_ID.ordinal());
                updatePrepStatAuthService.setString(1, updateJson.getName());
                updatePrepStatAuthService.setString(2, updateJson.getDescription());
                long currentTime = DateFormats.currentTime;

                // One formatted time is written into both objects, so the response object the
                // caller serializes shows the same time that is stored.
                String lastModifiedTime = context.formatTime(currentTime);
                updateJson.setLastModifiedTime(lastModifiedTime);
                displayJson.setLastModifiedTime(lastModifiedTime);
                updatePrepStatAuthService.setLong(3, currentTime);
                final JsonNode authDefinitionNode = updateJson.getAuthDefinition();
                // Same rule as insert: an absent or JSON-null definition becomes SQL NULL, and
                // otherwise the compact JSON is encrypted.
                if (authDefinitionNode == null || authDefinitionNode.isNull())
                    updatePrepStatAuthService.setString(4, null);
                else
                    updatePrepStatAuthService.setString(4, getEncryptedAuthDef(authDefinitionNode.toString()));
                updatePrepStatAuthService.setLong(5, updateJson.getAuthTypeId());
                // The WHERE id comes from updateJson, which the caller sets from the path id
                // before calling.
                updatePrepStatAuthService.setLong(6, updateJson.getId());
                return updatePrepStatAuthService.executeUpdate();
            }
        }, environment.getMeterSettings().getLogger(), "Update AuthService Entry")).run(connectionPool);
    }

    // ===============================================================
    // Update an existing authservice instance
    // ==============================================================
    public boolean updateAuthServices(ApiCall apiCall, Long authServiceId) throws ServiceException
    {
        // Update order: reject id 1, parse the body, get a connection, look up the stored tenant,
        // refuse a tenant change, validate, check permission, apply defaults, write the row, then
        // echo the new state. Each failure writes its response and returns early.
        apiCall.operationName = environment.resolveName(update_authservices);
        if (authServiceId == 1) {
            errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208091, new Object[]{authServiceId.toString()});
            errorManager.createError(222208091, new String[]{authServiceId.toString()});
            return false;
        }
        // The response object is built separately from the parsed body so it holds only the fields
        // chosen below, with the tenant taken from storage.
        AuthServicesDisplay authServicesDisplay = new AuthServicesDisplay();
        AuthServicesDisplay authServicesDisplayResponse = new AuthServicesDisplay();
        ObjectMapper objectMapper = null;

        try
        {
            objectMapper = environment.mapperPool.acquire(systemSession);

            try
            {
                // Only IOException, which covers Jackson parse and mapping errors, is turned into
                // a 400 here.
                authServicesDisplay = objectMapper.readValue(apiCall.requestBody.toString(), AuthServicesDisplay.class);
            }
            catch (IOException exception)
            {
                errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208080);
                errorManager.createError(222208080);
                return false;
            }
            // The mapper is returned as soon as parsing is done so it is not held across database
            // calls; nulling it keeps the finally block from releasing it again.
            environment.mapperPool.release(objectMapper, systemSession);
            objectMapper = null;

            if (apiCall.connection == null) {
                if (!getConnectionJDBC(apiCall, 222208670, 222208671)) {
                    return false;
                }
            }

            long tenantId = getTenantForAuthService(apiCall, authServiceId);
            // -1 means getTenantForAuthService already wrote the 404.
            if (tenantId == -1)
                return false;

            // An auth service cannot move between tenants. For example, a body with tenantId 7 for
            // a service stored under tenant 9 gives 400, while leaving tenantId out keeps the
            // stored tenant.
            if (authServicesDisplay.tenantId != null && authServicesDisplay.tenantId != tenantId) {
                errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222208656, new Object[]{"service"});
                errorManager.createError(222208657, new String[]{"service", Long.toString(apiCall.requestUser)});
                return false;
            }

            // Check the fields for validation. Throw an error for specific use cases
            if (!validateRequestBody(apiCall, authServicesDisplay, tenantId, false, authServiceId)) {
                // Validation runs against the stored tenant, with the path id excluded from the
                // name clash check through the id-aware query.
                return false;
            }

            // The permission check comes after validation, so validation's queries run before the
            // caller's rights are known.
            if (!checkForServiceAdminPermission(apiCall, authServiceId, authServicesDisplay.tenantId))
                return false;

            // Set default values for optional SAML fields, if not provided
            authServicesDisplay.setAuthDefinition(setDefaultsForOptionalFields(authServicesDisplay));

            JsonNode authDef = authServicesDisplay.getAuthDefinition();

            // The path id overrides any id in the body, because this id selects the row that is
            // updated.
            authServicesDisplay.setId(authServiceId);
            authServicesDisplayResponse.setId(authServiceId);
            authServicesDisplayResponse.setName(authServicesDisplay.getName());
            authServicesDisplayResponse.setDescription(authServicesDisplay.getDescription());
            authServicesDisplayResponse.setAuthDefinition(authDef);
            authServicesDisplayResponse.setAuthTypeId(authServicesDisplay.getAuthTypeId());
            // The stored tenant is echoed rather than the body's value, which may be null.
            authServicesDisplayResponse.setTenantId(tenantId);

            int numberOfUpdateEntry = updateAuthServices(authServicesDisplay, authServicesDisplayResponse);
            // A count of 0 means the row disappeared after the tenant lookup, and it is reported
            // as 404.
            if (numberOfUpdateEntry == 0)
            {
                errorResponse(apiCall, HttpServletResponse.SC_NOT_FOUND, 222208098,
                        new String[]{authServiceId.toString()});
                errorManager.createError(222208098, new String[]{authServiceId.toString()});
                return false;
            }
            // Record for Plugin
            environment.getPluginAuth().record(apiCall.operationName, authServiceId);

            // A mapper is acquired again only for the response; the finally block returns it.
            objectMapper = environment.mapperPool.acquire(systemSession);
            String listAuthServicesDisplay = null;
            try
            {
                // The update has already been committed through its own DbOperation. A
                // serialization failure therefore reports 500 even though the row has changed.
                listAuthServicesDisplay = objectMapper.writeValueAsString(authServicesDisplayResponse);
            }
            catch (JsonProcessingException exception)
            {
                errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208087,
                        new String[]{authServiceId.toString()});
                errorManager.createError(222208087, new String[]{authServiceId.toString()});
                return false;
            }
            apiCall.writer.write(listAuthServicesDisplay);
            // name is read through the field directly; the enclosing class can reach the private
            // fields of its nested class.
            apiCall.auditLog.record("authServiceName", authServicesDisplayResponse.name);
            apiCall.auditLog.record("authServiceId", authServiceId.longValue());
            apiCall.complete();
        }
        catch (ServiceException exception)
        {
            // A ServiceException from any database step is answered with 500 and the id.
            errorResponse(apiCall, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222208087,
                    new String[]{authServiceId.toString()});
            errorManager.createError(222208087, new String[]{authServiceId.toString()});
            return false;
        }
        catch (SQLException sqlException)
        {
            return true;
        }
        finally
        {
            if (objectMapper != null)
                environment.mapperPool.release(objectMapper, systemSession);
        }
        return false;

    }

    /**
     * @param authId
     * @return boolean to see if it is a valid AuthTypeId
     * @throws ServiceException
     */
    private Boolean checkValidAuthType(int authId) throws ServiceException
    {
        // True when SELECT_AUTHTYPE_BY_ID returns at least one row for the id, and false when it
        // returns none.
        return (new DbOperation<>(new DbCallback<Boolean>()
        {
            @Override
            public Boolean execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
                PreparedStatement selectPrepStatAuthType = conn
                        .prepareStatement(QueryType.SELECT_AUTHTYPE_BY_ID.ordinal());
                selectPrepStatAuthType.setInt(1, authId);
                ResultSet selectAuthIdResultSet = selectPrepStatAuthType.executeQuery();
                return selectAuthIdResultSet.next();
            }
        }, environment.getMeterSettings().getLogger(), "Check Valid Auth Type")).run(connectionPool);
    }

    /**
     * Checks to see if the auth service name being entered already exists
     *
     * @param name
     * @return Boolean to see if the name is already in database
     * @throws ServiceException
     */
    private Boolean checkValidAuthServiceName(String name, long tenantId, Long authId, boolean isPost)
            throws ServiceException
    {
        // Returns true when a row matches, meaning the name is taken. Parameters are bound as ?1
        // tenant id, ?2 name and, on update, ?3 service id.
        return (new DbOperation<>(new DbCallback<Boolean>()
        {
            @Override
            public Boolean execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {
            PreparedStatement selectPrepStatAuthService = conn
                    .prepareStatement(isPost ? QueryType.SELECT_AUTHSERVICE_BY_NAME.ordinal() : QueryType.SELECT_AUTHSERVICE_BY_NAME_AND_ID.ordinal());
            selectPrepStatAuthService.setLong(1, tenantId);
            selectPrepStatAuthService.setString(2, name);
            // The third parameter is bound only for the update query; the create query gets just
            // tenant and name.
            if (!isPost && authId != null)
                selectPrepStatAuthService.setLong(3, authId);
            ResultSet selectAuthServiceResultSet = selectPrepStatAuthService.executeQuery();
            return selectAuthServiceResultSet.next();
        }
        }, environment.getMeterSettings().getLogger(), "Check Auth Name")).run(connectionPool);
    }

    /**
     * Retrieves the AuthService entry to be displayed for the name passed in
     *
     * @param apiCall
     * @param authServiceName
     * @return
     * @throws ServiceException
     * @throws JsonProcessingException
     */
    public AuthServicesDisplay getAuthServiceDefinitionByName(ApiCall apiCall, String authServiceName)
            throws ServiceException, JsonProcessingException
    {
        // Looks up a service by name alone, with no tenant or requesting-user parameter, and fills
        // an AuthServicesDisplay the same way the by-id retrieval does. When no row is found it
        // writes a 400 and returns null, so callers must handle null.
        return (new DbOperation<>(new DbCallback<AuthServicesDisplay>()
        {
            @Override
            public AuthServicesDisplay execute(DbConnection conn, ThreadLocalContext context)
                    throws SQLException
            {

                AuthServicesDisplay authService = new AuthServicesDisplay();
                PreparedStatement selectPrepStatAuthService = conn
                        .prepareStatement(QueryType.GET_AUTHSERVICES_BY_NAME.ordinal());
                selectPrepStatAuthService.setString(1, authServiceName);
                // try-with-resources closes the result set whether the row is found or not.
                try (ResultSet selectAuthServiceResultSet = selectPrepStatAuthService.executeQuery();)
                {
                    // Only the first matching row is used; if several services share the name, the
                    // others are ignored.
                    if (selectAuthServiceResultSet.next() && selectAuthServiceResultSet.getRow() > 0)
                    {
                        authService.setId(selectAuthServiceResultSet.getLong(1));
                        authService.setName(selectAuthServiceResultSet.getString(2));
                        authService.setDescription(selectAuthServiceResultSet.getString(3));
                        String authDefinition = selectAuthServiceResultSet.getString(4);
                        JsonNode jsonNode = null;
                        if (authDefinition != null && !authDefinition.isEmpty())
                        {
                            // The same decrypt-then-parse path as
                            // retrieveAuthServiceEntriesWithId; a parse failure is recorded and
                            // the definition is left null.
                            authDefinition = getDecryptedAuthDef(authDefinition);
                            try
                            {
                                jsonNode = JsonUtil.parse(authDefinition);
                            }
                            catch (JsonException jsonException)
                            {
                                errorManager.createError(222207946, "authDefinition", jsonException);
                            }
                        }
                        authService.setAuthDefinition(jsonNode);
                        authService.setAuthTypeId(selectAuthServiceResultSet.getInt(5));
                        authService.setLastModifiedTime(context.formatTime(selectAuthServiceResultSet.getLong(6)));
                        authService.setTenantId(selectAuthServiceResultSet.getLong(7));
                    }
                    else
                    {
                        // The 400 names the authServiceName parameter and the value searched for;
                        // no error is recorded with errorManager on this path.
                        errorResponse(apiCall, HttpServletResponse.SC_BAD_REQUEST, 222206913, new String[]{"authServiceName", authServiceName});
                        return null;
                    }
                }
                return authService;
            }
        }, environment.getMeterSettings().getLogger(), "Get Auth Service Definition based on Name.")).run(connectionPool);
    }

}
