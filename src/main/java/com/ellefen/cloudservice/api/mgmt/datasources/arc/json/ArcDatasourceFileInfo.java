package com.ellefen.cloudservice.api.mgmt.datasources.arc.json;

import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Json Request Object to add/update the Driver Prop
 */
public class ArcDatasourceFileInfo {
  /**
   * Jackson maps these fields through the getters and setters, so the JSON keys are driverProperty
   * and fileContentBase64.
   */
  private String driverProperty;
  private String fileContentBase64;
  
  /**
   * Jackson's readValue needs this no-argument constructor to build instances in fromJson.
   */
  public ArcDatasourceFileInfo() {
  }

  public ArcDatasourceFileInfo(String driverProperty, String fileContentBase64) {
    super();
    this.driverProperty = driverProperty;
    this.fileContentBase64 = fileContentBase64;
  }
  
 /**
  * Get the Driver Property.
  * 
  * @return The Driver Property.
  */
  public String getDriverProperty() {
    return driverProperty;
  }

  /**
   * Set the Driver Property
   * 
   * @param driverProperty
   *          The Driver Property.
   */
  public void setDriverProperty(String driverProperty) {
    this.driverProperty = driverProperty;
  }

  /**
   * Get the File Contents as base 64 encoded Content.
   * 
   * @return The File Contents.
   */
  public String getFileContentBase64() {
    return fileContentBase64;
  }
  
  /**
   * Set Base 64 Encoded Content.
   * 
   * @param fileContentBase64
   *          The Base 64 Encoded Content.
   */
  public void setFileContentBase64(String fileContentBase64) {
    this.fileContentBase64 = fileContentBase64;
  }
  
  /**
   * Converts the object to JSON String.
   * 
   * @param tlc
   *          The TLC.
   * @return JSON String representation.
   * @throws ServiceException
   *           Thrown in the event of an error.
   */
  public String toJson(ThreadLocalContext tlc) throws ServiceException {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this);
    } catch (IOException e) {
      tlc.beginMessage("Error in json processing for arc input rest file");
      tlc.logSevereException(e);
      // Serialization failures use error 222208737; parse failures in fromJson use 222208736.
      throw tlc.createError(222208737);
    }
  }
  
  /**
   * Convert from JSON.
   * 
   * @param json
   *          The JSON.
   * @param tlc
   *          The TLC.
   * @return The created object representation of JSON.
   * @throws ServiceException
   *           Thrown in the event of an error.
   */
  public static ArcDatasourceFileInfo fromJson(String json, ThreadLocalContext tlc) throws ServiceException {
    ObjectMapper mapper = new ObjectMapper();
    try {
      // A default ObjectMapper rejects unknown JSON properties; that error is an IOException, so
      // it is turned into a ServiceException here.
      return mapper.readValue(json,  ArcDatasourceFileInfo.class);
    } catch (IOException e) {
      tlc.beginMessage("Error in json processing for arc input rest file");
      tlc.logSevereException(e);
      throw tlc.createError(222208736);
    }
  }
}
