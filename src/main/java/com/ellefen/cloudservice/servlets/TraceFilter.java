/*
 * Servlet filter that gives each request a trace ID. The ID is taken from the incoming Trace-ID
 * header, cut to 64 characters, or else generated as a random UUID. It is stored in a
 * thread-local, readable through getTraceId by code on the same thread, and copied into the
 * response header before the rest of the chain runs. The thread-local is removed after the chain
 * finishes, so the next request on a pooled thread does not inherit the ID.
 */
package com.ellefen.cloudservice.servlets;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

public class TraceFilter implements Filter {
    
    public static final String TRACE_ID_HEADER = "Trace-ID";

    /**
     * withInitial makes get on an empty slot create and keep a new random UUID.
     */
    private static final ThreadLocal<String> traceIdThreadLocal = ThreadLocal.withInitial(
        () -> UUID.randomUUID().toString()
    );

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;

            String traceId = httpRequest.getHeader(TRACE_ID_HEADER);
            if ( traceId != null && ! traceId.isEmpty() ) {
                // A 100-character header is cut to its first 64 characters.
                if ( traceId.length() > 64 ) {
                    traceId = traceId.substring(0, 64);
                }
                // An empty header counts as absent, so a UUID is used instead.
                setTraceId(traceId);
            } else {
                // Generate or use existing trace ID
                traceId = getTraceId();
            }
            // Always add trace ID to response header.
            httpResponse.setHeader(TRACE_ID_HEADER, traceId);
            // The header is set before the chain runs so it is present even if downstream code
            // commits the response.
            chain.doFilter(request, response);
        } finally {
            // Clean up
            clearTraceId();
        }
    }

    @Override
    public void destroy() {
    }

    public static String getTraceId() {
        // Called outside a filtered request, this creates a new UUID and keeps it until
        // clearTraceId runs.
        return traceIdThreadLocal.get();
    }

    public static void setTraceId(String traceId) {
        traceIdThreadLocal.set(traceId);
    }

    public static void clearTraceId() {
        traceIdThreadLocal.remove();
    }
}
