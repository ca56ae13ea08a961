/*
 * Signs in through OIDC, SAML and PDC token services, using an OidcIssuer and a SamlIdp made once
 * in @BeforeAll as the token sources. The @BeforeEach step rewrites both users' data sources every
 * time but creates the four services only on its first run, tracked in the static services flag.
 * Each login passes a token or an options string to CloudSqlClient, and its result lines are
 * compared with the expected lists. The OIDC and SAML services refuse with one text and the PDC
 * plugin with another.
 */
package com.ellefen.cloudservice.plugins.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cloudservice.CloudSqlClient;
import com.ellefen.cloudservice.ServerTest;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sign-ins through the token services of the application started in account-database mode: OIDC
 * by JWT and by introspection (OidcIssuer on 127.0.0.1), SAML responses and PDC assertions signed
 * by SamlIdp. The services are made through the admin API; olga (OIDC) and sam (SAML) map to dana,
 * the PDC provisions pat. dana and pat own a MariaDB data source maria; their role grants 5.
 */
class TokenServiceTest extends ServerTest {

	static final List<String> SIGNED_IN = List.of("SESSION_TOKEN <token>");
	static final List<String> REFUSED = List.of("ERROR HY000 The authentication service refused the token or SAML response.");
	/**
	 * The PDC plugin refuses with the general authentication error, not the token-service text
	 * above.
	 */
	static final List<String> PDC_REFUSED = List.of("ERROR 28000 Authentication failed.");
	/**
	 * SP is the audience the SAML assertions name, and ACS is their recipient and the response
	 * destination; the audience case swaps SP for another value to get a refusal.
	 */
	static final String SP = "http://localhost:8080/hdpui/saml2/service-provider-metadata/saml";
	static final String ACS = "http://localhost:8080/hdpui/login/saml2/sso/saml";
	/**
	 * aud and groups match claimsToValidate in the definitions below, with sql among the groups.
	 */
	static final Map<String, Object> CLAIMS = Map.of("aud", "hdp", "groups", List.of("staff", "sql"));

	static OidcIssuer issuer;
	static SamlIdp idp;
	/**
	 * Static so it outlives the per-test instances; the services are created only once.
	 */
	static boolean services;

	@BeforeAll
	static void servers() throws Exception {
		db.user(2, 1, "dana", null);
		db.user(3, 1, "pat", null);
		db.role(2, "SQL users", 5, 2);
		// olga has one row per OIDC service because each mapping names its auth source; pat has
		// none, since the PDC plugin provisions that user.
		db.execute("INSERT INTO ExternalAuthUser (ExternalUser, AuthSource, InternalUser) VALUES "
				+ "('olga', 'jwt', 'dana'), ('olga', 'introspect', 'dana'), ('sam', 'saml', 'dana')");
		issuer = new OidcIssuer(0);
		idp = new SamlIdp();
		// The SAML service reads the certificate from this file, by the path given in
		// assertingPartyCertLoc.
		Files.writeString(root.resolve("idp-cert.pem"), idp.certificatePem);
	}

	@AfterAll
	static void stop() throws Exception {
		// The SAML side runs no server, so only the issuer needs closing.
		issuer.close();
	}

	/** The data sources (their password encrypted as the running server does) and, once, the services. */
	@BeforeEach
	void dataSourcesAndServices() throws Exception {
		String secret = encrypted("ellefen");
		// Each data source Id equals its user id, 2 or 3, so REPLACE keeps one row per user.
		for (int user = 2; user <= 3; user++) {
			db.execute("REPLACE INTO DataSource (Id, UserId, DataStoreId, Name, URL, UserName, Password) VALUES (" + user + ", " + user
					+ ", 2, 'maria', 'jdbc:mariadb://127.0.0.1:3306/" + db.name + "', 'ellefen', '" + secret + "')");
		}
		if (services) {
			return;
		}
		// Closes attrValidation and the definition; both OIDC services share these claim rules.
		String claims = ",\"claimsToValidate\":{\"aud\":\"hdp\",\"groups\":\"sql\"}}}";
		service("jwt", 5, "{\"issuerUrl\":\"" + issuer.url + "\",\"attrValidation\":{\"type\":\"JWT\"" + claims);
		// client_secret_post sends the credentials in the form, one of the two ways OidcIssuer
		// accepts.
		service("introspect", 5, "{\"issuerUrl\":\"" + issuer.url + "\",\"attrValidation\":{\"type\":\"Introspect\",\"clientid\":\"hdp\","
				+ "\"clientSecret\":\"hdp-secret\",\"introspectAuthMethod\":\"client_secret_post\"" + claims);
		service("saml", 4, "{\"assertingPartySSOUrl\":\"http://127.0.0.1/sso\",\"assertingPartyEntityId\":\"" + SamlIdp.ISSUER
				+ "\",\"assertingPartyCertLoc\":\"" + root.resolve("idp-cert.pem") + "\"}");
		// The certificate is JSON-escaped through ObjectMapper because the PEM holds line breaks.
		// hdpUrl points the plugin back at this server, whose admin API it uses with the admin
		// credentials.
		service("pdc", 2, "{\"className\":\"com.ellefen.cloudservice.plugins.auth.pdc.PDCAuthPlugin\",\"attributes\":{\"server\":{\"audience\":\"pdc\","
				+ "\"issuer\":\"" + SamlIdp.ISSUER + "\",\"recipient\":\"pdc-recipient\",\"certificate\":" + new ObjectMapper().writeValueAsString(idp.certificatePem)
				+ "},\"hdpUrl\":\"http://127.0.0.1:" + port + "\",\"pdcServiceAccountUsername\":\"admin\",\"pdcServiceAccountPassword\":\"admin\"}}");
		services = true;
	}

	private void service(String name, int type, String definition) throws Exception {
		String body = "{\"name\":\"" + name + "\",\"authTypeId\":" + type + ",\"authDefinition\":" + definition + "}";
		HttpResponse<String> response = send("POST", "/api/admin/auth/services", body, "Authorization", basic("admin:admin"));
		// Services are only created here, so 201 is required.
		assertEquals(201, response.statusCode(), response.body());
	}

	/**
	 * The user may be null because the identity comes from the token or SAML response; the
	 * password is always null.
	 */
	private List<String> login(String service, String user, String token, String options) throws Exception {
		CloudSqlClient client = new CloudSqlClient("http://127.0.0.1:" + port);
		client.authService = service;
		client.authToken = token;
		client.authOptions = options;
		return client.login(user, null, "maria");
	}

	private static String samlOptions(String response) {
		// Options are written as {samlResponse=..., relayState=...}, with both values base64
		// encoded.
		return "{samlResponse=" + SamlIdp.base64(response) + ", relayState=" + Base64.getEncoder().encodeToString("r1".getBytes(StandardCharsets.UTF_8)) + "}";
	}

	private static String pdcAssertion(String user, String audience) throws Exception {
		// The recipient matches the PDC server setting, AuthServiceName names this service and
		// Roles names the role created in @BeforeAll.
		return idp.assertion(user, audience, "pdc-recipient", "TenantName=System", "AuthServiceName=pdc", "Roles=SQL users");
	}

	@Test
	void aJwtServiceSignsInTheSubjectOfAValidToken() throws Exception {
		// A token valid for ten minutes, with the required scope and matching claims.
		assertEquals(SIGNED_IN, login("jwt", null, issuer.token("olga", "openid api.access.odata", 600, CLAIMS), null));
	}

	@Test
	void anIntrospectionServiceSignsInTheSubjectOfAnActiveToken() throws Exception {
		assertEquals(SIGNED_IN, login("introspect", null, issuer.token("olga", "api.access.odata", 600, CLAIMS), null));
	}

	@Test
	void aSamlServiceSignsInTheNameIdOfASignedResponse() throws Exception {
		assertEquals(SIGNED_IN, login("saml", null, null, samlOptions(SamlIdp.response(ACS, idp.assertion("sam", SP, ACS)))));
	}

	/** pat gets the role and becomes the PDC service's user through the admin API. */
	@Test
	void thePdcPluginProvisionsTheUserOfASignedAssertion() throws Exception {
		// The assertion travels in the options as (SamlToken=base64 XML).
		assertEquals(SIGNED_IN, login("pdc", "pat", null, "(SamlToken=" + SamlIdp.base64(pdcAssertion("pat", "pdc")) + ")"));
	}

	@Test
	void tokensAndAssertionsThatDoNotHoldAreRefused() throws Exception {
		assertEquals(REFUSED, login("jwt", null, issuer.token("olga", "openid api.access.odata", -60, CLAIMS), null), "expired");
		assertEquals(REFUSED, login("introspect", null, issuer.token("olga", "openid api.access.odata", -60, CLAIMS), null), "expired");
		assertEquals(REFUSED, login("jwt", null, issuer.token("olga", "openid profile", 600, CLAIMS), null), "no scope");
		assertEquals(REFUSED, login("introspect", null, issuer.token("olga", "openid profile", 600, CLAIMS), null), "no scope");
		// A scope with an extra suffix is refused, so it is matched as a whole word, not as a
		// prefix.
		assertEquals(REFUSED, login("jwt", null, issuer.token("olga", "openid api.access.odata.read", 600, CLAIMS), null), "longer scope");
		assertEquals(REFUSED, login("introspect", null, issuer.token("olga", "openid api.access.odata.read", 600, CLAIMS), null), "longer scope");
		// groups as the single string staff lacks sql, so the JWT claim check fails.
		assertEquals(REFUSED, login("jwt", null, issuer.token("olga", "api.access.odata", 600, Map.of("aud", "hdp", "groups", "staff")), null), "claim");
		String response = SamlIdp.response(ACS, idp.assertion("sam", SP, ACS));
		// Changing the NameID after signing breaks the assertion's digest.
		assertEquals(REFUSED, login("saml", null, null, samlOptions(response.replace(">sam<", ">dana<"))), "tampered");
		assertEquals(REFUSED, login("saml", null, null, samlOptions(SamlIdp.response(ACS, idp.assertion("sam", "other-sp", ACS)))), "audience");
		String assertion = pdcAssertion("pat", "pdc");
		assertEquals(PDC_REFUSED, login("pdc", "dana", null, "(SamlToken=" + SamlIdp.base64(assertion.replace(">pat<", ">dana<")) + ")"), "tampered");
		// An intact assertion made for another audience is refused as well.
		assertEquals(PDC_REFUSED, login("pdc", "pat", null, "(SamlToken=" + SamlIdp.base64(pdcAssertion("pat", "other-sp")) + ")"), "audience");
	}
}
