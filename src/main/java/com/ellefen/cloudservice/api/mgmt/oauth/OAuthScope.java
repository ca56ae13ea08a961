package com.ellefen.cloudservice.api.mgmt.oauth;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * OAuth Scopes for {@code java.util.EnumSet}.
 *
 */
public enum OAuthScope {
  API_ODATA_ACCESS("api.access.odata", "Allow data access via OData");

  private String id;
  
  private String label;
  
  /**
   * All constants, built once for the linear lookup in getById.
   */
  private static final EnumSet<OAuthScope> all = EnumSet.allOf(OAuthScope.class);

  public String getId() {
    return id;
  }
  
  public String getLabel() {
    return label;
  }
  
  
  private OAuthScope(String id, String label) {
    this.id = id;
    this.label = label;
  }

  /**
   * Gets the OAuth scopes set for scopes which are as string tokens. Unknown
   * scopes are left out of the returned set.
   * 
   * @param tokens set of scope tokens
   * @param unknownTokens the unknown tokens if requested
   * @return the OAuth scopes
   */
  public static Set<OAuthScope> getScopes(Set<String> tokens, StringBuilder unknownTokens) {
    // A LinkedHashSet keeps the first-seen order and collapses duplicate scopes.
    Set<OAuthScope> scopes = new LinkedHashSet<OAuthScope>();
    boolean getUnknowns = unknownTokens != null;
    
    for (String token : tokens) {
      OAuthScope scope = getById(token);
      if (scope != null) {
        scopes.add(scope);
      } else if (getUnknowns) {
        // Each unknown token gets a trailing comma, and the last one is removed after the loop;
        // tokens "x", "api.access.odata", "y" leave "x,y".
        unknownTokens.append(token);
        unknownTokens.append(",");
      }
    }
    
    if (getUnknowns && (unknownTokens.length() > 0)) {
      unknownTokens.deleteCharAt(unknownTokens.length() - 1);
    }
    
    return scopes;
  }

  private static OAuthScope getById(String id) {
    OAuthScope s = null;
    // A linear scan with an exact, case-sensitive id match; returns null when nothing matches.
    for (OAuthScope scope : all) {
      if (scope.isScopeIdMatches(id)) {
        s = scope;
        break;
      }
    }
    return s;
  }

  private boolean isScopeIdMatches(String id2) {
    return id.equals(id2);
  }
  
  /**
   * Gets the OAuth scopes set for a scope string. The scope string is comma delimited.
   * Unknown scopes in the scope string are ignored.
   * 
   * @param scopeString the scope string in the format of a comma delimited list of scope IDs
   * @return the OAuth scopes
   */
  public static Set<OAuthScope> getScopes(String scopeString) {
    Set<String> ids = new LinkedHashSet<String>();
    
    if (scopeString != null) {
      // StringTokenizer skips empty tokens but does not trim: "api.access.odata,,x" yields two
      // tokens, and " api.access.odata" with a leading space is unknown. A null string gives an
      // empty set.
      StringTokenizer st = new StringTokenizer(scopeString, ",");

      while (st.hasMoreTokens()) {
        ids.add(st.nextToken());
      }
    }
        
    // Passing null discards unknown tokens instead of collecting them.
    return getScopes(ids, null);
  }
}
