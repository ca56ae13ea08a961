/*
 * Proxies one outgoing HTTP call described by an OPHttpRequest and copies the remote answer onto
 * the servlet response. GET and POST differ only in how the description is read. send builds the
 * request with Apache HttpClient, adds any headers, payload and credentials, executes it in a
 * per-call context, and streams the status, headers and body back. Any I/O or runtime failure,
 * including a bad method ordinal or URL, becomes error 222208806 naming the URL.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.api.APIServlet.HttpMethod;
import com.ellefen.cloudservice.data.json.OPHttpRequest;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes the HTTP request that an OPHttpRequest describes and answers with its status, headers and
 * body. method is an APIServlet.HttpMethod ordinal; a payload that is no JSON string goes as JSON.
 * With authType Basic the user and password go with the request, otherwise they answer the
 * server's challenge.
 */
public class DataHttpHandler extends DataHandler
{
	public DataHttpHandler(Environment environment, ErrorManager errorManager)
	{
		super(environment, errorManager);
	}

	/**
	 * The request that the query parameters describe (no headers, no payload).
	 */
	public void handleGet(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		send(readParameters(request, OPHttpRequest.class), response);
	}

	/**
	 * The request that the JSON body describes.
	 */
	public void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServiceException
	{
		send(readBody(request, OPHttpRequest.class), response);
	}

	private void send(OPHttpRequest described, HttpServletResponse response) throws ServiceException
	{
		// A fresh context per call keeps credentials and the auth cache from carrying over between
		// requests.
		HttpClientContext httpContext = HttpClientContext.create();
		// A new default client is created and closed for every call.
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			// method indexes APIServlet.HttpMethod.values(), and the constant's name becomes the
			// HTTP verb. An index outside the array throws and ends in 222208806.
			RequestBuilder builder = RequestBuilder.create(HttpMethod.values()[described.method].name()).setUri(described.url);
			if (described.headers != null)
			{
				for (Header header : described.headers)
				{
					builder.addHeader(header);
				}
			}
			if (described.payload != null)
			{
				builder.setEntity(payload(described.payload));
			}
			if (described.authUser != null)
			{
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// AuthScope.ANY lets these credentials answer a challenge from any host or realm
				// the request meets.
				credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(described.authUser, described.authPassword));
				httpContext.setCredentialsProvider(credentials);
				if ("Basic".equalsIgnoreCase(described.authType))
				{
					// Seeding the auth cache with a BasicScheme for the target host makes the
					// first request carry the Authorization header instead of waiting for a 401
					// challenge.
					AuthCache preemptive = new BasicAuthCache();
					preemptive.put(URIUtils.extractHost(builder.getUri()), new BasicScheme());
					httpContext.setAuthCache(preemptive);
				}
			}
			HttpUriRequest outgoing = builder.build();
			try (CloseableHttpResponse answer = client.execute(outgoing, httpContext))
			{
				// The remote status is copied as it is, so a remote 404 or 500 reaches the caller
				// unchanged rather than as a service error.
				response.setStatus(answer.getStatusLine().getStatusCode());
				for (Header header : answer.getAllHeaders())
				{
					// The container does its own transfer coding.
					if (!"Transfer-Encoding".equalsIgnoreCase(header.getName()))
					{
						response.addHeader(header.getName(), header.getValue());
					}
				}
				if (answer.getEntity() != null)
				{
					// The body is streamed straight to the servlet output; when there is no
					// entity, as with a 204, nothing is written.
					answer.getEntity().writeTo(response.getOutputStream());
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw errorManager.createError(ErrorManager.ERROR_222208806, described.url, e);
		}
	}

	private HttpEntity payload(Object payload) throws IOException
	{
		if (payload instanceof String)
		{
			// A string payload is sent verbatim as UTF-8 text/plain. Anything else, such as a map
			// or list from the JSON body, is serialized to JSON with content type
			// application/json.
			return new StringEntity((String) payload, ContentType.create("text/plain", Environment.UTF8));
		}
		ObjectMapper mapper = environment.mapperPool.acquire(environment.systemContext);
		try
		{
			return new StringEntity(mapper.writeValueAsString(payload), ContentType.APPLICATION_JSON);
		}
		finally
		{
			environment.mapperPool.release(mapper, environment.systemContext);
		}
	}
}
