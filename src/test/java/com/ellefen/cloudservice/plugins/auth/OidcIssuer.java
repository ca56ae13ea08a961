/*
 * Serves a minimal OpenID Connect issuer over the JDK HttpServer and issues RS256 tokens for
 * tests. The constructor generates one RSA key, binds the server and derives url from the bound
 * port. It then registers the discovery, JWKS and introspection handlers, which, like token, all
 * use that key and url; close stops the server. Tokens verify only against the instance that made
 * them, since each instance has its own key.
 */
package com.ellefen.cloudservice.plugins.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OpenID Connect issuer on 127.0.0.1 for tests and runs by hand: discovery
 * (/.well-known/openid-configuration), its RSA key (/jwks) and token introspection (/introspect,
 * for the client "hdp" with the secret "hdp-secret" by Basic credentials or in the form). Its
 * tokens are JWTs signed with Nimbus JOSE; introspection answers a token's claims with active
 * true while the token's signature holds and it has not expired.
 */
public final class OidcIssuer implements AutoCloseable {

	public final String url;
	private final HttpServer server;
	private final RSAKey key;

	public OidcIssuer(int port) throws Exception {
		// A fresh key per instance; its id k1 goes into each token header and into the published
		// JWK.
		key = new RSAKeyGenerator(2048).keyID("k1").generate();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Built from the bound port, so port 0 yields the real one. It must be set before the
		// handlers and tokens that embed it.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/.well-known/openid-configuration", exchange -> answer(exchange, 200, "{\"issuer\":\"" + url + "\",\"jwks_uri\":\"" + url
				+ "/jwks\",\"introspection_endpoint\":\"" + url + "/introspect\",\"subject_types_supported\":[\"public\"],\"response_types_supported\":[\"code\"]}"));
		server.createContext("/jwks", exchange -> answer(exchange, 200, new JWKSet(key.toPublicJWK()).toString()));
		server.createContext("/introspect", this::introspect);
		server.start();
	}

	/** A token of the subject with this scope, issued an hour before it expires in the given seconds (negative: expired), with more claims. */
	public String token(String subject, String scope, long expiresIn, Map<String, Object> claims) throws Exception {
		// For example, expiresIn 600 gives exp ten minutes ahead and iat fifty minutes ago; -60
		// gives exp one minute ago and iat sixty-one minutes ago.
		long expires = System.currentTimeMillis() + expiresIn * 1000;
		JWTClaimsSet.Builder set = new JWTClaimsSet.Builder().issuer(url).subject(subject).claim("scope", scope)
				.issueTime(new Date(expires - 3600000)).expirationTime(new Date(expires));
		// Extra claims are set after the standard ones, so a claim of the same name replaces it.
		claims.forEach(set::claim);
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), set.build());
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	private void introspect(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		// An empty body yields one pair with an empty name; a pair without = maps to the empty
		// string.
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String basic = "Basic " + Base64.getEncoder().encodeToString("hdp:hdp-secret".getBytes(StandardCharsets.UTF_8));
		// The client authenticates with either the exact Basic header or client_id and
		// client_secret in the form; failing both gives 401.
		if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))
				&& !("hdp".equals(form.get("client_id")) && "hdp-secret".equals(form.get("client_secret")))) {
			answer(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		// active is put first so the insertion-ordered map keeps it leading; it is put again as
		// true after the claims.
		answer.put("active", false);
		try {
			SignedJWT jwt = SignedJWT.parse(form.get("token"));
			// A missing token, a malformed one or one without exp throws and is caught, which
			// leaves the answer inactive.
			if (jwt.verify(new RSASSAVerifier(key.toPublicJWK())) && jwt.getJWTClaimsSet().getExpirationTime().after(new Date())) {
				answer.putAll(jwt.getJWTClaimsSet().toJSONObject());
				answer.put("active", true);
			}
		} catch (Exception e) {
			// not a token of this issuer: inactive
		}
		// Every authenticated request gets 200; only active tells the token's state.
		answer(exchange, 200, new ObjectMapper().writeValueAsString(answer));
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
