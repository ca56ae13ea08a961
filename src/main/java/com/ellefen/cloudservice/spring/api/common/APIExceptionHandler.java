/*
 * Turns any APIException thrown from a Spring controller into an HTTP response. The response
 * status is the exception's status code and the body is its APIErrorResponse.
 */
package com.ellefen.cloudservice.spring.api.common;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class APIExceptionHandler {
	
	@ExceptionHandler(value = APIException.class)
	@ResponseBody
	public APIErrorResponse handleAPIException(APIException e, HttpServletResponse response) {
	    response.setStatus(e.getStatusCode());
	    return e.getErrorResponse();
	}

}
