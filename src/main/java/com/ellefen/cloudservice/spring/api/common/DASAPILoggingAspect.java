/*
 * Wraps each controller method matched by the pointcut. It first rejects the call with a 401
 * APIException when no principal is stored under "mgmt.principal" in the thread-local context,
 * then logs the request on entry and logs the outcome with elapsed time on exit. Both log steps
 * run only when the context reports config-level logging. Only an APIException is logged as a
 * failure; any other exception passes through with no exit log.
 */
package com.ellefen.cloudservice.spring.api.common;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class DASAPILoggingAspect {
	
    /**
     * Matches any method of any class in a controllers package two levels below spring.api, for
     * example mgmt.datasources.controllers.
     */
    @Around("execution(* com.ellefen.cloudservice.spring.api.*.*.controllers.*.*(..))")
    public Object controllerMethodsAdvice(ProceedingJoinPoint joinPoint) throws Throwable {

    	// The check runs before entry logging, so logEntry can call getUserName on the principal
    	// without a null check. An unauthenticated call throws before any log line is written.
    	doAuthCheck();
    	
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        
        long start = System.currentTimeMillis();
        
        final ThreadLocalContext threadLocalContext = Environment.getThreadLocalContext();
        logEntry(threadLocalContext, request);
        
        APIException exception = null;
        try {
        	Object result = joinPoint.proceed();
        	logExit(start, threadLocalContext, true, exception);
        	return result;
        } catch (APIException ae) {
        	exception = ae;
        	logExit(start, threadLocalContext, false, exception);
        	throw ae;
        }
    }

	private void logEntry(ThreadLocalContext tlc, HttpServletRequest request) {
		if (!tlc.isConfig()) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(request.getRequestURI());
		String queryString = request.getQueryString();
		if (queryString != null) {
			sb.append("?");
			sb.append(queryString);
		}
		
		AuthPrincipal principal = (AuthPrincipal) tlc.getAttribute("mgmt.principal");
		tlc.beginMessage("Initiating API Call - ");
		tlc.appendField("User", principal.getUserName());
		tlc.appendField("IPAddress", request.getRemoteAddr());
		tlc.appendField("URL", sb.toString());
		tlc.appendField("Method", request.getMethod());

		tlc.logConfig();
	}
	
	private void logExit(long start, ThreadLocalContext tlc, boolean success, APIException exception) {
		
		if (!tlc.isConfig()) {
			return;
		}

		// On failure the error is recorded first, then the result and the time elapsed since
		// start, all in the same config-level log entry.
		if (!success) {
			logFailure(tlc, exception);
		}
		tlc.addResultWithElapsed(success, start);
		tlc.logConfig();

	}

	private void logFailure(ThreadLocalContext tlc, APIException exception) {
		
		APIError errorResponse = exception.getErrorResponse().getError();
		// When the APIException wraps an underlying exception, that exception is passed along with
		// the code and arguments.
		if (exception.getException() != null) {			
			tlc.createError(errorResponse.getCode(), errorResponse.getMessageArgs(), exception.getException());
		} else {
			tlc.createError(errorResponse.getCode(), errorResponse.getMessageArgs());
		}
		
	}

	private void doAuthCheck() throws APIException, ServletException {
		if (Environment.getThreadLocalContext().getAttribute("mgmt.principal") == null) {
			// The null messageArg goes through APIException's single-argument constructor, so the
			// error carries a one-element array holding null.
			throw new APIException(HttpServletResponse.SC_UNAUTHORIZED, 222206007, null);
		}
	}
	

}
