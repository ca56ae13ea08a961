/*
 * Identifies one data source of a group, so a member named in a request can be found by its name
 * or its numeric id.
 */
package com.ellefen.cloudservice.odata.model;

/**
 * A member of a group of data sources: a data source of the group, by its id and name.
 */
public class ModelMember {
  private final long id;
  private final String name;

  public ModelMember(long pId, String pName) {
    id = pId;
    name = pName;
  }

  public String getName() {
    return name;
  }

  /**
   * Whether a member named in a request is this one: its name (in any case) or its id.
   */
  public boolean matches(String pMemberId) {
    // Names match in any case, ids only as Long.toString writes them: id 42 matches "42" but not
    // "042".
    return name.equalsIgnoreCase(pMemberId) || Long.toString(id).equals(pMemberId);
  }
}
