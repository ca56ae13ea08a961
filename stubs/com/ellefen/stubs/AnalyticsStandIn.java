/*
 * STAND-IN for the analytics service (Google Analytics' Measurement Protocol collect endpoint)
 * that the cloud service's internal API posts its hits to (GoogleAnalyticsHandler). It is not the
 * real service: it takes every POST on loopback, logs the path, the query (measurement_id,
 * api_secret) and the JSON body of each hit on standard output, and answers 204 as the service
 * does.
 */
package com.ellefen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Use: AnalyticsStandIn &lt;port&gt; (0 takes a free port); the cloud service's GoogleAnalytics
 * element then names http://127.0.0.1:&lt;port&gt;/mp/collect as its url.
 */
public class AnalyticsStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Use: AnalyticsStandIn <port>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Analytics stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			System.out.println("hit " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			System.out.flush();
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 204 : 405, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
