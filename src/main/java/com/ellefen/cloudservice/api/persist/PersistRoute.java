/*
 * Names the routes of the node-to-node API and resolves a request path to one of them.
 */
package com.ellefen.cloudservice.api.persist;

/**
 * The routes of the node-to-node API (PersistServlet). The path of each is its name in lower case
 * below the servlet: /fetch_chunk, /assure_chunk, /cancel_query, /message, /internal_request.
 */
public enum PersistRoute {
  FETCH_CHUNK,
  ASSURE_CHUNK,
  CANCEL_QUERY,
  MESSAGE,
  INTERNAL_REQUEST;

  /**
   * The route of a path below the servlet, or null when none has it.
   */
  public static PersistRoute fromPath(String path) {
    for (PersistRoute route : values()) {
      // Exact, case-sensitive match against "/" plus the lower-cased name: "/cancel_query" gives
      // CANCEL_QUERY, while "/Cancel_Query", a trailing slash or null gives null.
      if (("/" + route.name().toLowerCase()).equals(path)) {
        return route;
      }
    }
    return null;
  }
}
