/*
 * Builds an answer in two phases: callers add parameters one by one, then either getRedirectUrl
 * appends them to the redirect target or build turns them into a JSON object kept as the body. The
 * parameters keep their insertion order in a LinkedHashMap, so the query string and the JSON list
 * them in the order they were added. Failures raise the ErrorManager's error 222206124, looked up
 * through the thread-local context, so that context must be in place when a call fails.
 */
package com.ellefen.cloudservice.oauth.server;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * An answer of the OAuth server: a redirect to the client's URL with the parameters in its query
 * (the authorization code and state), or a status with the parameters as a JSON object (the
 * tokens, or error and error_description), and the headers that go with it.
 */
public class OAuthResponse {
	/**
	 * One mapper is shared by all instances; it only serializes the Map of parameters.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String redirectUrl;
	private final int status;
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, String> headers;
	private String body;

	/*
	 * The parameters and headers given are copied (null for none); a body given is the answer's
	 * as it is.
	 */
	public OAuthResponse(String redirectUrl, int status, Map<String, String> params, Map<String, String> headers, String body) {
		this.redirectUrl = redirectUrl;
		this.status = status;
		if (params != null) {
			this.params.putAll(params);
		}
		// Unlike the parameters, a headers map that is given is kept itself. getHeaders therefore
		// returns the caller's own map, and a change made through either is seen by both.
		this.headers = headers == null ? new LinkedHashMap<>() : headers;
		this.body = body;
	}

	public void addParam(String name, String value) throws ServiceException {
		addParam(name, value, true);
	}

	/*
	 * Adds a parameter; an optional one without value is left out, a required one fails.
	 */
	public void addParam(String name, String value, boolean required) throws ServiceException {
		// Null and empty count alike, so an empty value is never put into the parameters.
		if (value == null || value.isEmpty()) {
			if (required) {
				throw Environment.getThreadLocalContext().environment.getErrorManager().createError(222206124, new Object[] { name });
			}
			return;
		}
		// A name added again replaces the earlier value but keeps its first position in the order.
		params.put(name, value);
	}

	/*
	 * Makes the JSON body of the parameters.
	 */
	public void build() throws ServiceException {
		try {
			// This replaces any body given at construction or by setErrorBody. Example: code=abc,
			// then state=xy, gives {"code":"abc","state":"xy"}.
			body = MAPPER.writeValueAsString(params);
		} catch (JsonProcessingException e) {
			throw Environment.getThreadLocalContext().environment.getErrorManager().createError(222206124, e);
		}
	}

	/*
	 * The redirect URL with the parameters added to its query.
	 */
	public String getRedirectUrl() {
		StringBuilder url = new StringBuilder(redirectUrl);
		// Example: "/cb" with code "a b" and state "s" gives "/cb?code=a+b&state=s", because
		// URLEncoder turns a space into '+'. "/cb?x=1" already has a query, so it gets "&code=..."
		// instead. A redirect URL must have been given.
		char separator = redirectUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		return url.toString();
	}

	public int getStatus() {
		return status;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}

	/**
	 * This sets the body directly, so a later build would replace it with the parameters' JSON.
	 */
	public void setErrorBody(String body) {
		this.body = body;
	}
}
