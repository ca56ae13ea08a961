/*
 * Forwards one analytics hit per call to a remote collect endpoint. Both public entry points
 * delegate to track, passing only the event name. track parses the request body as a JSON object
 * and wraps it, with the install id as client_id, into a payload holding a single event. It then
 * POSTs the payload through the shared blocking HttpClient. A non-2xx status, an I/O failure, a
 * URL that cannot be built or an interruption ends the call with a 500; success writes an audit
 * entry and answers 204.
 */
package com.ellefen.cloudservice.api.internal.googleanalytics;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.EnvironmentSettings;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Handler of the internal API's analytics hits (routes 1 and 2): a hit goes to the
 * analytics service's collect endpoint, the URL of environment.xml's GoogleAnalytics element with
 * its id as measurement_id and its secret as api_secret, as an event named rserver (usage) or
 * install whose params are the fields of the request's JSON body, from the client INSTALL_ID.
 * Answers 204 when the service took it. Environment builds it lazily.
 */
public class GoogleAnalyticsHandler extends AdminApi
{
	/**
	 * One client serves every hit of this handler; HttpClient is thread-safe, so concurrent
	 * requests share it and its connections.
	 */
	private final HttpClient client = HttpClient.newHttpClient ();

	public GoogleAnalyticsHandler (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	public void trackRserver (ApiCall pCall, StringBuilder pInput) throws IOException
	{
		track (pCall, pInput, "rserver");
	}

	public void trackInstall (ApiCall pCall, StringBuilder pInput) throws IOException
	{
		track (pCall, pInput, "install");
	}

	private void track (ApiCall pCall, StringBuilder pInput, String pEvent) throws IOException
	{
		// The raw input is attached to the call before readBody parses it into an object node.
		pCall.requestBody = pInput;
		ObjectNode params = readBody (pCall, ObjectNode.class);
		// A body that readBody does not return ends the method without sending anything.
		if (params == null)
		{
			return;
		}
		ObjectNode hit = params.objectNode ();
		hit.put ("client_id", environment.installInfo.installId);
		// The payload has the shape {"client_id": id, "events": [{"name": event, "params":
		// body}]}. The body node itself is attached, so the request's fields become the event's
		// params unchanged.
		hit.putArray ("events").addObject ().put ("name", pEvent).set ("params", params);
		EnvironmentSettings settings = environment.settings;
		try
		{
			// The id and the secret are URL-encoded as query values. A URL that URI.create rejects
			// throws IllegalArgumentException, which the catch below turns into a 500.
			HttpRequest request = HttpRequest.newBuilder (URI.create (settings.googleAnalyticsUrl + "?measurement_id="
					+ URLEncoder.encode (settings.googleAnalyticsId, StandardCharsets.UTF_8) + "&api_secret="
					+ URLEncoder.encode (settings.googleAnalyticsSecret, StandardCharsets.UTF_8)))
					.header ("Content-Type", "application/json").POST (HttpRequest.BodyPublishers.ofString (hit.toString ())).build ();
			HttpResponse<String> response = client.send (request, HttpResponse.BodyHandlers.ofString ());
			// Integer division keeps the status class: 204 / 100 is 2 and passes, while 301 / 100
			// is 3 and 404 / 100 is 4, and both fail.
			if (response.statusCode () / 100 != 2)
			{
				errorResponse (pCall, 500, 222206058, new Object[] { "the analytics service answered " + response.statusCode () });
				return;
			}
		}
		catch (IOException | IllegalArgumentException ex)
		{
			errorResponse (pCall, 500, 222206058, new Object[] { ex.toString () });
			return;
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag, which was cleared when send threw, so code further up
			// this thread still sees the interruption.
			Thread.currentThread ().interrupt ();
			errorResponse (pCall, 500, 222206058, new Object[] { ex.toString () });
			return;
		}
		// This point is reached only after a 2xx answer. The audit entry names the event, and then
		// an empty 204 completes the call.
		pCall.auditLog.record ("event", pEvent);
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.complete ();
	}
}
