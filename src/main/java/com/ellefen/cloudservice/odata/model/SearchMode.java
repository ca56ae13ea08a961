/*
 * Carries a mapped table's searchMode text unchanged; toString returns it as given.
 */
package com.ellefen.cloudservice.odata.model;

/**
 * The search mode of a mapped table, as a schema map's searchMode names it (SchemaMap). The map
 * keeps the name as given.
 */
public final class SearchMode {
  private final String name;

  private SearchMode(String name) {
    this.name = name;
  }

  /**
   * The search mode of this name; null for none.
   */
  public static SearchMode fromString(String name) {
    // A null name gives no mode rather than a SearchMode holding null.
    return (name == null) ? null : new SearchMode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
