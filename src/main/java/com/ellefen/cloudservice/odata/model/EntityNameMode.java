/*
 * Maps a schema map's entityNameMode text onto the naming rules ServiceModel.names applies.
 */
package com.ellefen.cloudservice.odata.model;

/**
 * How the OData service names the entities of the mapped tables, as a schema map's
 * entityNameMode gives it (SchemaMap): GUESS, or PLURALIZE, which a version 2 map always uses.
 * INVALID stands for a name that is neither.
 */
public enum EntityNameMode {
  GUESS,
  PLURALIZE,
  INVALID;

  /**
   * The mode of this name, ignoring case; INVALID for any other name or none.
   */
  public static EntityNameMode fromString(String name) {
    for (EntityNameMode mode : values()) {
      // INVALID is skipped so the text "invalid" does not select it; equalsIgnoreCase(null) is
      // false, so a null name also gives INVALID.
      if (mode != INVALID && mode.name().equalsIgnoreCase(name)) {
        return mode;
      }
    }
    return INVALID;
  }
}
