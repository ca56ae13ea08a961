/*
 * Serves admin requests that list a user's data sources and that read or replace one data source's
 * logging settings: the service log level, the privacy level and four driver logger levels. Reads
 * and updates first confirm the user, then that the data source exists and that it belongs to that
 * user. The existence and ownership checks run through DbOperation on the connection pool, while
 * the settings themselves are read and written on the call's own connection. Bodies pass through
 * LoggingJson and LoggerJson, using ObjectMapper instances borrowed from the environment's pool
 * and returned in finally blocks. Driver loggers are handled only for data stores whose plugin
 * status reports either flag.
 */
package com.ellefen.cloudservice.api.admin.users;

import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceConfigAPI;
import com.ellefen.cloudservice.servlets.DataStoreStatus;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.JdbcUtil;
import com.ellefen.cloudservice.servlets.LogLevelMapper;
import com.ellefen.cloudservice.servlets.PrivacyLevel;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/*
 * Admin API for a user's data sources and their logging configuration.
 */
public class UsersDataSourceAPI extends AdminApi {

  /**
   * Context names given to environment.systemContext; update_user_status is the one updateLogging
   * uses.
   */
  private static final String get_logging_level = "admin_api[get_logging_level]";
  private static final String update_user_status = "admin_api[update_logging_level]";
  /**
   * Upper-cased privacy level names, so requested values can be compared without regard to case.
   */
  private static final String PRIVACYLEVEL_ALLOWDATA = PrivacyLevel.ALLOWDATA.toString().toUpperCase();
  private static final String PRIVACYLEVEL_ALLOWNONE = PrivacyLevel.ALLOWNONE.toString().toUpperCase();
  private static final String PRIVACYLEVEL_ALLOWSQL = PrivacyLevel.ALLOWSQL.toString().toUpperCase();
  /**
   * Accepted only for driver loggers. It has no entry in loggingLevel, so a logger set to OFF gets
   * no stored row.
   */
  private static final String DRIVER_LOGGING_OFF = "OFF";
  /**
   * Group names a request may use in driverLogConfig; they match the LoggerName constants by name.
   */
  static final String ADAPTER = "ADAPTER";
  static final String CLOUD = "CLOUD";
  static final String DRIVERCOMMUNICATION = "DRIVERCOMMUNICATION";
  static final String SQL = "SQL";
  /**
   * Maps a level name to the number stored in the database. It is filled once by the static block
   * and only read afterwards. OFF is absent, so a lookup for it returns null.
   */
  private static Map<String, Integer> loggingLevel = new HashMap<>();
  private DataSourceConfigAPI dsConfigAPI;

  static {
    loggingLevel.put("DEFAULT", 0);
    loggingLevel.put("SEVERE", 10);
    loggingLevel.put("WARNING", 20);
    loggingLevel.put("INFO", 30);
    loggingLevel.put("CONFIG", 40);
    loggingLevel.put("FINE", 50);
    loggingLevel.put("FINER", 60);
    loggingLevel.put("FINEST", 70);
  }

  public UsersDataSourceAPI(Environment e) {
    super(e);
    // Keeps the environment's data source config API, which getDataSources hands the listing to.
    dsConfigAPI = e.getDataSourceConfigAPI();
  }

  /**
   * Answers a listing request for one user. An unknown user gets a 404 with the id as the error
   * argument; otherwise DataSourceConfigAPI.fetchDataSources produces the output. Returns false on
   * every path.
   */
  public boolean getDataSources(ApiCall m, long userId, HttpServletRequest req) {
    try {
      if (!validateUserId(userId)) {
        String userIdText = Long.toString(userId);
        errorResponse(m, 404, 222207916, new Object[]{userIdText});
        errorManager.createError(222207916, new String[]{userIdText});
        return false;
      }
    } catch (ServiceException e) {
      // A ServiceException from the user check ends the call with false and writes nothing here.
      return false;
    }

    HashMap predefinedOptions = new HashMap<>();
    // The listing is that of the validated user. Nothing is sent in predefinedOptions.
    dsConfigAPI.fetchDataSources(m.response, m.writer, userId, "", m.requestInfo, predefinedOptions, req);
    return false;
  }

  /**
   * Reads the logging settings of data source args[3] owned by user args[1]. Returns true only
   * when getLoggingDetails throws SQLException or JsonProcessingException, after that error is
   * recorded. Every other outcome, success included, returns false.
   */
  public boolean getLoggingLevel(String[] args, ApiCall m) {
    try {
      if (!validateUserId(Long.parseLong(args[1]))) {
        errorResponse(m, 404, 222207916, new Object[]{args[1]});
        errorManager.createError(222207916, new String[]{args[1]});
        return false;
      }
    } catch (ServiceException se) {
      return false;
    }

    // The system context is set only when a connection still has to be opened; an existing
    // connection keeps the call's own context.
    if (m.connection == null) {
      m.context = environment.systemContext(get_logging_level);
      if (!getConnectionJDBC(m, 222207933, 222208026)) {
        return false;
      }
    }

    try {
      // Writes the DAS log level, privacy level and the four driver logger levels of the data source.
      if (!getLoggingDetails(args, m)) {
        return false;
      }

      // Completes the call only after the response body has been written.
      m.complete();

    } catch (Exception e) {
      // Other exceptions, ServiceException included, return false and are not recorded here.
      boolean expected = e instanceof SQLException || e instanceof JsonProcessingException;

      if (expected) {
        errorManager.createError(222207914, e);
      }

      return expected;
    }

    return false;
  }

  /**
   * Replaces the logging settings of data source args[3] owned by user args[1] from the JSON body,
   * then echoes the normalized settings back. It always sets the update context. Returns true only
   * after a SQLException is recorded; success and handled errors return false.
   */
  public boolean updateLogging(String[] args, ApiCall m) throws ServiceException {
    ObjectMapper objectMapper = null;
    
    m.context = environment.systemContext(update_user_status);
    
    if (m.connection == null && !getConnectionJDBC(m, 222207934, 222208027)) {
      return false;
    }
    
    // The ids are parsed before the try, so a non-numeric id is not handled by the catches below.
    long userId = Long.parseLong(args[1]);
    long dsid = Long.parseLong(args[3]);
    
    try {
      // Updates the DAS log level, privacy level and driver logger levels of the data source
      // from the request body.
      if (!validateUserId(userId)) {
        errorResponse(m, 404, 222207916, new Object[]{args[1]});
        errorManager.createError(222207916, new String[]{args[1]});
        return false;
      }
      
      DbConnection dbConnection = m.connection;
      // Whitespace is stripped only for the two emptiness checks; parsing uses the original body.
      // For example, a body of "{ }" becomes "{}" and is treated as a reset.
      String body = m.requestBody.toString().replaceAll("\\s+", "");
      
      boolean validation = true;
      if (body.length() == 0) {
        errorResponse(m, 400, 222207915, new Object[] {"PUT request must contain a body."});
        return false;
      } else if (body.equals("{}")) {
        // An empty body resets the logging configuration to the defaults.
        m.requestBody.setLength(0);
        m.requestBody.append("{\"dasLogLevel\": \"DEFAULT\",\"privacyLevel\": \"AllowNone\"," +
                "\"driverLogConfig\": [ ]}");
        // The reset body skips validateLoggingConfiguration, so its values reach the update
        // without normalization.
        validation = false;
      }

      // The mapper is released and nulled right after parsing, so finally does not release it
      // twice. If readValue throws, finally returns it. A malformed body raises
      // JsonProcessingException, which is an IOException, and so ends in handleBadRequest.
      objectMapper = environment.mapperPool.acquire(systemSession);
      LoggingJson logConfig = objectMapper.readValue(m.requestBody.toString(), LoggingJson.class);
      environment.mapperPool.release(objectMapper, systemSession);
      objectMapper = null;
      
      // With flag false the stored levels are not copied into logConfig, so the requested values
      // are kept.
      if (!validateDataSource(m, dsid, logConfig, false)) {
        errorResponse(m, 404, 222207932, new Object[] {Long.toString(dsid)});
        errorManager.createError(222207932, new String[] {Long.toString(dsid)});
        return false;
      }
      
      // Existence is checked before ownership, so a missing data source gets the data source
      // not-found error, not the ownership error.
      if (!validateUserDataSource(userId, dsid)) {
        errorResponse(m, 404, 222207926, new String[] {args[3], args[1]});
        errorManager.createError(222207926, new String [] {args[3], args[1]});
        return false;
      }
      
      // Validation also rewrites logConfig in place: levels and names are upper-cased and the
      // privacy level is put in canonical form. The writes and the echoed response below use those
      // rewritten values.
      if (validation && !validateLoggingConfiguration(m, logConfig)) {
        return false;
      }
      
      // The main logging row is updated for every data store type; driver logger rows are touched
      // only in the branch below.
      updateDataSourceLogging(dbConnection, logConfig, dsid);
      long dsType = getDataStoreId(dbConnection, dsid);
      String dsTypeName = environment.getPluginAuth().getDataStoreName((int)dsType);
      boolean isKafka = environment.getPluginAuth().getDataStoreStatus(dsTypeName).isKafka();
      boolean isSoup = environment.getPluginAuth().getDataStoreStatus(dsTypeName).isSoup();
      
      // Delete then insert replaces all logger rows of the data source. For dsid 42, the SQL row's
      // name is the SQL prefix followed by dsid_42. For other data store types, the submitted
      // driverLogConfig is echoed as validated and nothing is stored for it.
      if (isKafka || isSoup) {
        deleteDataSourceLoggers(dbConnection, dsid);
        insertDataSourceLoggers(true, m, dbConnection, logConfig, dsid,
                "dsid_" + dsid);
      }

      try {
        objectMapper = environment.mapperPool.acquire(systemSession);
        // Echoes logConfig as changed by validation and by the steps above; for example, a DEFAULT
        // DAS level shows the environment's default level name.
        m.writer.write(objectMapper.writeValueAsString(logConfig));
      } catch (JsonProcessingException j) {
        errorResponse(m, 404, 222207935, new Object[]{Long.toString(dsid)});
        // The thrown ServiceException reaches the outer catch, which returns false, and finally
        // releases the mapper still held.
        throw errorManager.createError(222208028, new Object[]{args[3], Long.valueOf(m.requestId)});
      }

      // The broadcast happens only after the update and the response write have succeeded.
      DataSourceConfigAPI.broadcastDataSourceChange(m.context, dsid);

      m.complete();
    } catch (ServiceException se) {
      return false;
    } catch (SQLException s) {
      errorManager.createError(222208072, s);
      return true;
    } catch (IOException i) {
      handleBadRequest(m, 222207915, i);
      return false;
    } finally {
      if (objectMapper != null) {
        environment.mapperPool.release(objectMapper, systemSession);
      }
    }
    
    return false;
  }

  // Get Data Store ID for the datasource passed in
  private Long getDataStoreId(final DbConnection dbConnection, final long dsId) {

    // Returns -1 when no row matches or the query fails; the SQLException is only printed.
    Long dsType  = -1l;
    ResultSet rsdsType = null;

    try {
      PreparedStatement selectDsType = dbConnection.prepareStatement(QueryType.SELECT_DATASTORE_ID.ordinal());
      selectDsType.setLong(1, dsId);

      rsdsType = selectDsType.executeQuery();
      if (rsdsType.next()) {
          dsType = rsdsType.getLong(3); // Datastore type id
      }

    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      JdbcUtil.closeQuietly(rsdsType);
    }
    return dsType;
  }

  /**
   * Checks the body field by field and stops at the first problem with a 400 response. Accepted
   * values are rewritten in logConfig to upper case or canonical form. An empty driverLogConfig
   * array passes.
   */
  private boolean validateLoggingConfiguration(ApiCall m, LoggingJson logConfig) {
    
    // Validate top level das logging level
    String dasLogLevel = logConfig.getDasLogLevel();
    if (dasLogLevel == null) {
      errorResponse(m, 400, 222207940, new String[] {"dasLogLevel"});
      return false;
    }
    // The stored value is upper-cased while the check below gets the original, so an error echoes
    // the caller's spelling.
    logConfig.setDasLogLevel(dasLogLevel.toUpperCase());
    if (!validateLoggingLevel(m, dasLogLevel, null, 222207938)) {
      return false;
    }

    // Validate top level privacy level
    String privacyLevel = logConfig.getPrivacyLevel();
    if (privacyLevel == null) {
      errorResponse(m, 400, 222207940, new String[] {"privacyLevel"});
      return false;
    }
    privacyLevel = privacyLevel.toUpperCase();
    if (!(privacyLevel.equals(PRIVACYLEVEL_ALLOWDATA)) && !(privacyLevel.equals(PRIVACYLEVEL_ALLOWNONE)) && !(privacyLevel.equals(PRIVACYLEVEL_ALLOWSQL))) {
      errorResponse(m, 400, 222207937, new String[] {logConfig.getPrivacyLevel()});
      return false;
    }
    // Replaces the value with the matching PrivacyLevel constant's toString form, whatever case
    // the request used.
    logConfig.setPrivacyLevel(PrivacyLevel.fromName(privacyLevel).toString());

    // Validate name and level for each logger
    LoggerJson[] loggers = logConfig.getDriverLogConfig();
    if (loggers == null) {
      errorResponse(m, 400, 222207940, new String[] {"driverLogConfig"});
      return false;
    }
    
    // Duplicates are detected after upper-casing, so "sql" and "SQL" in one request are rejected.
    Set<String> checkDups = new HashSet<>();
    for (LoggerJson logger: loggers) {
      String name = logger.getName();
      if (name == null) {
        errorResponse(m, 400, 222207940, new String[] {"name"});
        return false;
      }
      name = name.toUpperCase();
      if (!(name.equals(ADAPTER)) && !(name.equals(SQL)) && !(name.equals(DRIVERCOMMUNICATION)) && !(name.equals(CLOUD))) {
        errorResponse(m, 400, 222207936, new String[] {logger.getName()});
        return false;
      }
      if (checkDups.contains(name)) {
        errorResponse(m, 400, 222208029, new String[]{logger.getName()});
        return false;
      } else {
        checkDups.add(name);
      }
      // Stores the upper-cased name, so the response uses the group's canonical spelling.
      logger.setName(name);
      String level = logger.getLogLevel();
      if (level == null) {
        errorResponse(m, 400, 222207940, new String[] {"logLevel for the logger name '" + name + "'"});
        return false;
      }
      if (!validateLoggingLevel(m, level, logger.getName(), 222207939)) {
        return false;
      }
      logger.setLogLevel(level.toUpperCase());
    }
    
    return true;
  }
  
  // Driver loggers (name != null) may also be turned OFF.
  private boolean validateLoggingLevel(ApiCall m, String logLevel, String name, int errorId) {
    String requestedLevel = logLevel;
    logLevel = logLevel.toUpperCase();
    if (name != null && logLevel.equals(DRIVER_LOGGING_OFF)) {
      return true;
    }
    if (!(logLevel.equals("SEVERE")) && !(logLevel.equals("WARNING")) && !(logLevel.equals("INFO")) && !(logLevel.equals("CONFIG")) && !(logLevel.equals("FINE")) && !(logLevel.equals("FINER")) && !(logLevel.equals("FINEST")) && !(logLevel.equals("CONFIG")) && !(logLevel.equals("DEFAULT"))) {
      String[] jsonKey = null;
      if (name != null) {
        jsonKey = new String[] {requestedLevel, name};
      } else {
        jsonKey = new String[] {requestedLevel};
      }
      errorResponse(m, 400, errorId, jsonKey);
      return false;
    }
    return true;
  }

  /**
   * Returns whether a logging row exists for dsid. With flag true it also fills the DAS and
   * privacy levels of logConfig from that row via LogLevelMapper, passing the environment's
   * default level as the fallback.
   */
  private boolean validateDataSource(ApiCall m, final long dsid, final LoggingJson logConfig, final boolean flag) throws SQLException {
    
    final ApiCall m2 = m; // Java variable used in an inner class must be final.
    final Level defaultLoggingLevel = this.environment.getDefaultLogLevel();
    // Runs on a connection from connectionPool with the configured retry count, not on
    // m.connection.
    return new DbOperation<>(new DbCallback<Boolean>() {
      @Override
      public Boolean execute(DbConnection dbConnection, ThreadLocalContext context) throws SQLException {
        PreparedStatement datasourceSelect = dbConnection.prepareStatement(QueryType.SELECT_DATASOURCE_LOGGING.ordinal());
        ResultSet rs = null;
        try {
          datasourceSelect.setLong(1, dsid);
          rs = datasourceSelect.executeQuery();
          if (rs.next()) {
            if (flag) {
              logConfig.setDasLogLevel(LogLevelMapper.toLevel(rs.getInt("LogLevel"), m2.context, defaultLoggingLevel).getName());
              logConfig.setPrivacyLevel(LogLevelMapper.toPrivacyLevel(rs.getInt("PrivacyLevel"), m2.context).toString());
            }
            return true;
          } else {
            return false;
          }
        } finally {
          JdbcUtil.closeQuietly(rs);
        }
      }
    }, environment.getMeterSettings().getDbRetryCount(), "Check DataSource of User").run(connectionPool);     
    
  }

  /**
   * True when the query for the pair (userId, dsid) returns at least one row.
   */
  private boolean validateUserDataSource(final long userId, final long dsid) throws ServiceException {
    return new DbOperation<>(new DbCallback<Boolean>() {
      @Override
      public Boolean execute(DbConnection dbConnection, ThreadLocalContext context) throws SQLException {
        PreparedStatement validateUserDSIDMapping = dbConnection.prepareStatement(QueryType.SELECT_DATASOURCE_USERID.ordinal());
        ResultSet rs = null;
        try {
          validateUserDSIDMapping.setLong(1, userId);
          validateUserDSIDMapping.setLong(2, dsid);
          rs = validateUserDSIDMapping.executeQuery();
          return rs.next();
        } finally {
          JdbcUtil.closeQuietly(rs);
        }
      }
    }, environment.getMeterSettings().getDbRetryCount(), "Check DataSource of User").run(connectionPool);  
    
  }

  // Insert driver logging configuration for the data source. If the logging configuration is
  // empty (driverLogConfig : [ ]), nothing is inserted and the defaults are reported instead.
  private void insertDataSourceLoggers(boolean resetParams, ApiCall m, DbConnection dbConnection, LoggingJson logConfig, long dsid, String oid) throws ServiceException, SQLException, BatchUpdateException {
    PreparedStatement driverLogInsert;
    int count;
    // Starts from four entries set to OFF, and each stored logger overwrites its own entry. The
    // response therefore always lists all four groups in the order ADAPTER, CLOUD,
    // DRIVERCOMMUNICATION, SQL, whatever order the request used.
    Map<String, LoggerJson> defaultConfiguration = new LinkedHashMap<>();
    createDefaultLogConfiguration(defaultConfiguration);
    if (logConfig.getDriverLogConfig().length == 0) {
      // With resetParams false, an empty list is left as it was in logConfig.
      if (resetParams) {
        logConfig.setDriverLogConfig(
                defaultConfiguration.values().toArray(new LoggerJson[0]));
      }
      return;
    }
    driverLogInsert = dbConnection.prepareStatement(QueryType.INSERT_DATASOURCE_LOGGERS.ordinal());
    count = 0;
    for (LoggerJson loggerConfiguration : logConfig.getDriverLogConfig()) {
      // A null number means OFF: no row is inserted and the entry stays OFF. This call also turns
      // DEFAULT into CONFIG on the request object, so it must run before setLogLevel reads
      // logLevel. For example, SQL at DEFAULT is stored as 40 and reported as CONFIG.
      if (getDriverLoggingLevelNumber(loggerConfiguration) != null) {
        setLogLevel(defaultConfiguration, loggerConfiguration.name, loggerConfiguration.logLevel);
        driverLogInsert.setLong(1, dsid);
        // The data source suffix is appended to the driver logger name.
        driverLogInsert.setString(2, getLoggerName(loggerConfiguration, m) + oid);
        driverLogInsert.setInt(3, getDriverLoggingLevelNumber(loggerConfiguration));
        driverLogInsert.addBatch();
        ++count;
      }
    }

    logConfig.setDriverLogConfig(defaultConfiguration.values().toArray(new LoggerJson[0]));
    // When every submitted logger is OFF, no batch is executed, and after the earlier delete the
    // data source has no logger rows.
    if (count != 0) {
      try {
        driverLogInsert.executeBatch();
      } catch (BatchUpdateException e) {
        // Logs the batch failure and each chained exception, then rethrows so the caller's
        // SQLException handling records it.
        m.context.beginMessage("Error updating model warnings");
        m.context.logSevere();

        SQLException sqle2 = e.getNextException();

        for (; sqle2 != null; sqle2 = sqle2.getNextException()) {
          m.context.logSevereException(sqle2);
        }
        throw e;
      }
    }
  }

  /**
   * Creates fresh objects on each call, so changes made for one request never reach another. The
   * LinkedHashMap insertion order fixes the order of the response.
   */
  private void createDefaultLogConfiguration(Map<String, LoggerJson> defaultConfiguration) {
    LoggerJson adapterDefault = new LoggerJson();
    adapterDefault.setName(ADAPTER);
    adapterDefault.setLogLevel(DRIVER_LOGGING_OFF);

    LoggerJson cloudDefault = new LoggerJson();
    cloudDefault.setName(CLOUD);
    cloudDefault.setLogLevel(DRIVER_LOGGING_OFF);

    LoggerJson dcDefault = new LoggerJson();
    dcDefault.setName(DRIVERCOMMUNICATION);
    dcDefault.setLogLevel(DRIVER_LOGGING_OFF);

    LoggerJson sqlDefault = new LoggerJson();
    sqlDefault.setName(SQL);
    sqlDefault.setLogLevel(DRIVER_LOGGING_OFF);

    defaultConfiguration.put(ADAPTER, adapterDefault);
    defaultConfiguration.put(CLOUD, cloudDefault);
    defaultConfiguration.put(DRIVERCOMMUNICATION, dcDefault);
    defaultConfiguration.put(SQL, sqlDefault);
  }


  /**
   * Removes every driver logger row of the data source, so the following insert writes the
   * complete new set.
   */
  private void deleteDataSourceLoggers(DbConnection dbConnection, long dsid) throws ServiceException, SQLException {
    PreparedStatement deleteQuery = dbConnection.prepareStatement(QueryType.DELETE_DATASOURCE_LOGGERS.ordinal());
    deleteQuery.setLong(1, dsid);
    deleteQuery.execute();
  }

  /**
   * Writes the DAS level number, the privacy code and dsid. getDASLoggingLevelNumber runs first
   * and may rewrite the DAS level held in logConfig.
   */
  private void updateDataSourceLogging(DbConnection dbConnection, LoggingJson logConfig, long dsid) throws ServiceException, SQLException {
      PreparedStatement updateQuery = dbConnection.prepareStatement(QueryType.UPDATE_DATASOURCE_LOGGING.ordinal());
      updateQuery.setInt(1, getDASLoggingLevelNumber(logConfig));
      updateQuery.setInt(2, (PrivacyLevel.fromName(logConfig.getPrivacyLevel())).getCode());
      updateQuery.setLong(3, dsid);
      updateQuery.executeUpdate();
  }


  /**
   * Returns the stored number for a driver level, or null for OFF, which has no map entry. For
   * example, "fine" gives 50.
   */
  private Integer getDriverLoggingLevelNumber(LoggerJson loggerConfiguration) {
    // If the logger level is "DEFAULT" change it to "CONFIG" before setting it in JSON body
    // to make the changes visible on querying the log config
    String logLevel = loggerConfiguration.getLogLevel().toUpperCase();
    if ("DEFAULT".equals(logLevel)) {
      logLevel = "CONFIG";
      loggerConfiguration.setLogLevel(logLevel);
    }
    return loggingLevel.get(logLevel);
  }

  private Integer getDASLoggingLevelNumber(LoggingJson logConfig) {
    // If the DAS log level is "DEFAULT", the stored number stays that of "DEFAULT" while the
    // JSON body reports the environment's default DAS log level
    String dasLogLevel = logConfig.getDasLogLevel().toUpperCase();
    // Unboxing needs a known level; the DAS validation rejects OFF and unknown names before this
    // point. DEFAULT gives 0.
    int dasLevel = loggingLevel.get(dasLogLevel);

    if ("DEFAULT".equals(dasLogLevel)) {
      logConfig.setDasLogLevel(this.environment.getDefaultLogLevel().getName());
    }

    return dasLevel;
  }

  //  Generate JSON body to be posted as response for GET .../logging request.
  //  Step 1: Get DataStore ID of the data source
  //  Step 2: Get Datastore Name using DataStore ID
  //  Step 3: Get driver logging configuration of the data source
  private boolean getLoggingDetails(String[] args, ApiCall m) throws ServiceException, SQLException, JsonProcessingException {
    long dsid = Long.parseLong(args[3]);
    long userId = Long.parseLong(args[1]);

    ResultSet rs = null;
    ObjectMapper objectMapper = null;
    LoggingJson logConfig = new LoggingJson();
    
    // Validation runs first because flag true copies the stored DAS and privacy levels into
    // logConfig.
    if (!validateDataSource(m, dsid, logConfig, true)) {
      errorResponse(m, 404, 222207932, new Object[] {Long.toString(dsid)});
      errorManager.createError(222207932, new String[] {Long.toString(dsid)});
      return false;
    }
    
    if (!validateUserDataSource(userId, dsid)) {
      errorResponse(m, 404, 222207926, new String[] {args[3], args[1]});
      errorManager.createError(222207926, new String [] {args[3], args[1]});
      return false;
    }

    try {
      // Driver loggers are only reported when one of the data store's plugin flags is set
      long dsType = getDataStoreId(m.connection, dsid);
      String dsTypeName = environment.getPluginAuth().getDataStoreName((int)(dsType));
      DataStoreStatus plugin = environment.getPluginAuth().getDataStoreStatus(dsTypeName);
      boolean isKafka = plugin.isKafka();
      boolean isSoup = plugin.isSoup();
      boolean sendLoggingDetails = isKafka || isSoup;
      objectMapper = environment.mapperPool.acquire(systemSession);
      
      // Data stores without either plugin flag get an empty driver list, and finally returns the
      // mapper still held.
      if (!sendLoggingDetails) {
        logConfig.setDriverLogConfig(new LoggerJson[] {});
        m.writer.write(objectMapper.writeValueAsString(logConfig));
        return true;
      }
      environment.mapperPool.release(objectMapper, systemSession);
      objectMapper = null;

      PreparedStatement driverLogSelect = m.connection.prepareStatement(QueryType.SELECT_DATASOURCE_LOGGERS.ordinal());
      driverLogSelect.setLong(1, dsid);
      rs = driverLogSelect.executeQuery();

      Map<String, LoggerJson> defaultConfiguration = new LinkedHashMap<>();
      createDefaultLogConfiguration(defaultConfiguration);
      // Each stored row sets the level of its group, with CONFIG as the LogLevelMapper fallback;
      // groups without a row stay OFF. For example, a row named with the SQL prefix plus dsid_42
      // sets the SQL entry.
      while (rs.next()) {
        setLogLevel(defaultConfiguration, getLoggerName(rs.getString("LogName")), LogLevelMapper.toLevel(rs.getInt("LogLevel"), m.context, Level.CONFIG).getName());
      }

      logConfig.setDriverLogConfig(defaultConfiguration.values().toArray(new LoggerJson[0]));

      objectMapper = environment.mapperPool.acquire(systemSession);
      m.writer.write(objectMapper.writeValueAsString(logConfig));

    } finally {
      JdbcUtil.closeQuietly(rs);
      
      if (objectMapper != null) {
        environment.mapperPool.release(objectMapper, systemSession);
      }
    }
    return true;
  }
  
  /**
   * loggerName must name one of the four groups; a null name or an unknown key throws
   * NullPointerException.
   */
  private void setLogLevel(Map<String, LoggerJson> defaultConfiguration, String loggerName, String loggerLevel) {
    defaultConfiguration.get(loggerName.toUpperCase()).setLogLevel(loggerLevel);
  }

  // Maps a stored driver logger name back to its group by the prefix before the last '.'
  private String getLoggerName(String loggerName) {
    // Keeping the last '.' in the prefix lets it match the LoggerName prefixes, which end with
    // '.'. A name without any '.' gives an empty prefix and a null result. Suffixes must therefore
    // contain no '.', and dsid_<id> contains none.
    int suffixLocation = loggerName.lastIndexOf('.') + 1;
    String loggerPrefix = loggerName.substring(0, suffixLocation);
    String name = null;
    for (LoggerName logName : LoggerName.values()) {
      if(loggerPrefix.equalsIgnoreCase(logName.getLoggerName())) {
        name = logName.toString();
        break;
      }
    }

    return name;
  }

  /**
   * Maps a validated group name, in any case, to its stored prefix; the caller appends the data
   * source suffix.
   */
  private String getLoggerName(LoggerJson loggerJson, ApiCall m) throws ServiceException {
    LoggerName loggerName = LoggerName.valueOf(loggerJson.getName().toUpperCase());
    if (loggerName != null) {
      return loggerName.getLoggerName();
    } else {
      throw handleBadRequest(m, 222207936, new String[]{loggerJson.getName()});
    }
  }

  /**
   * Holds each group's logger name prefix, used both to build stored names and to map them back by
   * prefix match.
   */
  public enum LoggerName{
    ADAPTER ("datadirect.cloud.adapter."),
    SQL ("datadirect.cloud.sql."),
    DRIVERCOMMUNICATION("datadirect.cloud.drivercommunication."),
    CLOUD("com.ellefen.jdbc.cloud.");

    private String loggerName;

    LoggerName(String name) {
      this.setLoggerName(name);
    }
    public String getLoggerName() {
      return loggerName;
    }

    public void setLoggerName(String loggerName) {
      this.loggerName = loggerName;
    }}

   /**
    * Shape of the request and response bodies for the logging settings; unknown JSON properties
    * are ignored when reading.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
  private static class LoggingJson {
    private String dasLogLevel;
    private String privacyLevel;
    private LoggerJson[] driverLogConfig;

    public String getDasLogLevel() {
      return dasLogLevel;
    }

    public void setDasLogLevel(String dasLoggingLevel) {
      this.dasLogLevel = dasLoggingLevel;
    }

    public String getPrivacyLevel() {
      return privacyLevel;
    }

    public void setPrivacyLevel(String privacyLevel) {
      this.privacyLevel = privacyLevel;
    }

    public LoggerJson[] getDriverLogConfig() {
      return driverLogConfig;
    }

    public void setDriverLogConfig(LoggerJson[] driverLogConfig) {
      this.driverLogConfig = driverLogConfig;
    }
  }

  /**
   * One driver logger entry, holding a group name and a level name.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class LoggerJson {

    private String name;
    private String logLevel;
    
    public String getName() {
      return name;
    }
    
    public void setName(String name) {
      this.name = name;
    }
    
    public String getLogLevel() {
      return logLevel;
    }
    
    public void setLogLevel(String logLevel) {
      this.logLevel = logLevel;
    }
  }
  
  /**
   * Prints the JSON form of a sample configuration, then runs the prefix match of
   * getLoggerName(String) on a sample name and prints SQL.
   */
  public static void main(String args[]) {
    ObjectMapper objectMapper = new ObjectMapper();
    LoggingJson logConfig = new LoggingJson();
    logConfig.setDasLogLevel("INFO");
    logConfig.setPrivacyLevel("AllowNone");
    LoggerJson logger = new LoggerJson();
    logger.setName("sql");
    logger.setLogLevel("INFO");

    LoggerJson[] loggers = {logger};
    logConfig.setDriverLogConfig(loggers);
    try {
      System.out.println(objectMapper.writeValueAsString(logConfig));
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }

    // Extract driver logger name
    int suffixLocation = "datadirect.cloud.sql.sampleuser".lastIndexOf('.') + 1;
    String loggerPrefix = "datadirect.cloud.sql.sampleuser".substring(0, suffixLocation);
    String name = null;
    for (LoggerName logName : LoggerName.values()) {
      if(loggerPrefix.equalsIgnoreCase(logName.getLoggerName())) {
        name = logName.toString();
        break;
      }
    }
    System.out.println(name);

  }
}
