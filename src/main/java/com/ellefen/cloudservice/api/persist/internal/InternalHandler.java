/*
 * Single-method contract that each internal-request topic implements to answer its requests.
 */
package com.ellefen.cloudservice.api.persist.internal;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The handler of one topic of the node-to-node API's internal requests (PersistServlet's
 * INTERNAL_REQUEST route, topic header ddcloud-das-topic). PersistServlet makes one for each topic
 * and keeps it; an exception it throws is answered as an OData JSON error.
 */
public interface InternalHandler {
  /**
   * Gets the raw request and response plus the thread's context; any exception it lets escape
   * becomes the caller's error answer.
   */
  void handle(HttpServletRequest request, HttpServletResponse response, ThreadLocalContext context) throws Exception;
}
