package com.ellefen.cloudservice.api.mgmt.datasources.arc;

import com.ellefen.cloudservice.api.mgmt.datasources.arc.json.ArcDatasourceFileInfo;
import com.ellefen.cloudservice.servlets.ConnectionManager;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.JdbcUtil;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Utility methods for ARC datasource configuration files.
 *
 */
public class ArcDatasourceUtils {

  /**
   * Used both as the driver property name of the file info and as the key in the datasource
   * properties.
   */
  private static final String CONFIG = "Config";

  /**
   * File.createTempFile needs a prefix of at least three characters; the suffix is the current
   * time in milliseconds, so names end in digits rather than ".tmp".
   */
  private static final String TEMP_ARC = "temp_arcDs_";

  /**
   * Constructor that does nothing.
   */
  private ArcDatasourceUtils() {
  }
  
  /**
   * Util method that writes the decoded file content of an arc bean into a temp file.
   * 
   * @param arcBean the arc bean object {@link ArcDatasourceFileInfo}
   * @param tlc the thread context
   * @return the temp file
   * @throws ServiceException if an error occurred.
   */
  public static File getTempFile(ArcDatasourceFileInfo arcBean, ThreadLocalContext tlc) throws ServiceException {
    File tempFile = null;
    try {
      tempFile = File.createTempFile(TEMP_ARC, String.valueOf(System.currentTimeMillis()));
    } catch (IOException e) {
      tlc.beginMessage("Error in creating temp file");
      tlc.logSevereException(e);
      throw tlc.createError(222208735);
    }
    // Opened only after the file exists, so the file name is available for the error log below.
    try (FileWriter fileWriter = new FileWriter(tempFile);
      BufferedWriter bw = new BufferedWriter(fileWriter);) {
      bw.write(decodeBase64String(arcBean.getFileContentBase64()));
      bw.flush();
    } catch (IOException e) {
      tlc.beginMessage("Error in updating temp file for arc datasource");
      // On failure the temp file is left on disk; the caller removes it with deleteTempFile.
      tlc.setAttribute("File", tempFile.getName());
      tlc.logSevereException(e);
      throw tlc.createError(222208736);
    }
    // The caller owns the returned file and must delete it with deleteTempFile.
    return tempFile;
  }

  /**
   * Wraps the Arc Datastore JSON config as base 64 encoded driver file info.
   * 
   * @param arcJson Arc Datastore Json config
   * @return JDBC Driver Prop Object
   */
  public static ArcDatasourceFileInfo getDriverJsonObject(String arcJson) {
    ArcDatasourceFileInfo arcProp = new ArcDatasourceFileInfo();
    // The driver property is always "Config"; the content stays null when arcJson is null.
    arcProp.setDriverProperty(CONFIG);
    if (arcJson != null) {
      arcProp.setFileContentBase64(convertToBase64String(arcJson));
    }
    return arcProp;
  }

  /**
   * Converts a given string into base 64 encoded form.
   * 
   * @param toConvert
   *          string to be converted.
   * @return base 64 encoded content.
   */
  public static String convertToBase64String(String toConvert) {
    String base64Str = null;
    if (toConvert != null) {
      // Null in gives null out; e.g. "abc" encodes to "YWJj".
      base64Str = Base64.encodeBase64String(toConvert.getBytes(StandardCharsets.UTF_8));
    }
    return base64Str;
  }

  /**
   * Decode a base 64 encoded string content.
   * 
   * @param toDecode
   *          content to be decoded.
   * @return decoded string.
   */
  public static String decodeBase64String(String toDecode) {
    byte[] decodedStrBytes = Base64.decodeBase64(toDecode);
    // UTF-8 matches convertToBase64String, so "YWJj" decodes back to "abc".
    String decodedStr = new String(decodedStrBytes, StandardCharsets.UTF_8);
    return decodedStr;
  }

  /**
   * Add JSON string with JDBC input rest to the datasource properties.
   * 
   * @param dsProps
   *          the datasource properties
   * @param jsonRest
   *          json string for ARC datastore
   */
  public static void addArcJsonToProps(Properties dsProps, String jsonRest) throws ServiceException {
    try {
      if (jsonRest != null) {
        // The JSON is embedded as a data URI and URL-encoded, with spaces turned into '+': {"a":
        // 1} becomes data:application/json,%7B%22a%22%3A+1%7D. A null jsonRest leaves the
        // properties unchanged.
        dsProps.setProperty(CONFIG, "data:application/json," + URLEncoder.encode(
          jsonRest, StandardCharsets.UTF_8.name()));
      }
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always available, but the String overload of URLEncoder.encode declares this
      // exception.
      throw new ServiceException(
        "Error encoding ARC Datasource JSON Configuration : " + ex.getMessage(),
        "HY000", 0, 0);
    }
    
  }
  
  /**
   * Fetch the JDBC Input Rest from DataBase as String Content in UTF-8 Encoding.
   * 
   * @param inputRestId
   *          The File Id.
   * @param tlc
   *          The Thread Local Context.
   * @return The string containing the content
   * @throws SQLException
   *           In the event of an error.
   */
  public static String fetchInputRestAsString(long inputRestId, ThreadLocalContext tlc) throws SQLException {
    ConnectionManager connManager = tlc.environment.getConnectionManager();
    // Runs the read on a connection to the default database; execute only delegates to
    // readInputRestContent.
    return new DbOperation<String>(new DbCallback<String>() {
      public String readInputRestContent(DbConnection dbConn, ThreadLocalContext context) throws SQLException {
        Connection conn = dbConn.getConnection();
        try (PreparedStatement stmt = conn.prepareStatement(QueryType.MGMT_SELECT_PX_DRIVER_FILES_INPUT_REST.getSql())) {
          stmt.setLong(1, inputRestId); 
          try (ResultSet results = stmt.executeQuery()) {
            if (results.next()) {
              // Column 3 holds the file content, read as UTF-8 text.
              try (InputStream stream = results.getBinaryStream(3);
                  BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));) {
                StringBuilder sb = new StringBuilder();
                String line; 
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                while( (line = buffReader.readLine() ) != null) { 
                  sb.append(line); 
                }
                return sb.toString();
              } 
            } else {
              // A missing row and an I/O failure both produce error 222208729.
              throw tlc.createError(222208729);
            }
          }
        } catch(IOException e) { 
          throw tlc.createError(222208729, e);
        }
      }

      @Override
      public String execute(DbConnection dbConn, ThreadLocalContext context) throws SQLException {
        return readInputRestContent(dbConn, context);
      }
    }, tlc.environment.logger, "fetchInputRestAsString").run(connManager);
  }
  
  /**
   * Fetch the JDBC Input Rest from DataBase as String Content in UTF-8 Encoding.
   * 
   * @param dbConn
   *          The Database connection to the data source.
   * @param fileId
   *          The File Id.
   * @param tlc
   *          The Thread Local Context.
   * @return The string containing the content
   * @throws SQLException
   *           In the event of an error.
   */
  public static String fetchInputRestAsString(DbConnection dbConn,
      long fileId, ThreadLocalContext tlc) throws SQLException {
    // This overload uses the caller's connection and never closes it; only the statement and
    // result set are closed here.
    ResultSet results = null;
    StringBuilder sb = new StringBuilder();
    try (PreparedStatement stmt = 
        dbConn.getConnection().prepareStatement(QueryType.MGMT_SELECT_PX_DRIVER_FILES_INPUT_REST
            .getSql())) {
      stmt.setLong(1, fileId); 
      results = stmt.executeQuery();
      if (results.next()) {
        InputStream stream = results.getBinaryStream(3);
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(
            stream, StandardCharsets.UTF_8));
        String line; 
        while ((line = buffReader.readLine()) != null) {
          sb.append(line); 
        }
      } else {
        throw tlc.createError(222208729);
      }
      return sb.toString();
    } catch (IOException e) { 
      throw tlc.createError(222208729);
    } finally {
      // The statement is closed by try-with-resources; the result set is closed here even when an
      // exception is thrown.
      JdbcUtil.closeQuietly(results);
    }
  }
  
  /**
   * Delete the temp file that is created for input rest file.
   * 
   * @param tempFile the temp file
   * @param tlc the thread local context
   */
  public static void deleteTempFile(File tempFile, ThreadLocalContext tlc) {
    // A missing file is a no-op, and a failed delete is logged as a warning instead of thrown.
    if (tempFile.exists()) {
      try {
        FileUtils.forceDelete(tempFile);
      } catch (IOException e) {
        tlc.beginMessage("Error in deleting temp file for arc datasource");
        tlc.setAttribute("File", tempFile.getName());
        tlc.logWarningException(e);
      }
    }
  }
}
