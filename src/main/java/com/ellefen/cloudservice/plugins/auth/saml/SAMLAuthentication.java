/*
 * Authenticates a user from a SAML response posted back by an identity provider. The options
 * string is parsed into a map, and the Base64 response is decoded to XML. A relying party
 * registration is built from the AuthDefinitionSAML fields and the provider's certificate file.
 * Spring Security's OpenSAML provider then validates the response. The user name is taken from the
 * NameID or from a configured attribute and passed to the environment's plugin auth to build the
 * principal. Nothing is cached: the certificate file is read again and the registration rebuilt on
 * every call.
 */
package com.ellefen.cloudservice.plugins.auth.saml;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.AuthConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2PostAuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

public class SAMLAuthentication extends AuthPlugin {

    private Environment env;

	public SAMLAuthentication(Environment environment, AuthConfig authConfig) throws ServiceException {
		super(environment, authConfig);
        this.env = environment;

        // Use PBKDF2 as OpenSAML's default ECDH key derivation function
        System.setProperty("opensaml.config.ecdh.defaultKDF", "PBKDF2");
    }

	@Override
	public Class<? extends AuthDefinition> getAuthDefinitionClass() {
		return AuthDefinitionSAML.class; 
	}

	/**
	 * Name and password login is not offered by this plugin; this overload always returns false.
	 */
	@Override
	public boolean pluginAuthenticate(AuthDefinition authDef, String username, String password, String role, ThreadLocalContext tlc) throws ServiceException{
		return false;
	}

	@Override
	public AuthPrincipal pluginAuthenticate(AuthDefinition authDefinition, Map<String, Object> authOptions, String redirect, ThreadLocalContext tlc) throws ServiceException {

		AuthPrincipal authPrincipal = null;
		AuthDefinitionSAML authDefinitionSAML = (AuthDefinitionSAML) authDefinition;
		String hdpUsername = null;

		try {
			Map<String, String> parsedAuthOptions = parseAuthOptions((String) authOptions.get("authOptions"), tlc);
			// Keys were lowercased by parseAuthOptions, so lookups must use the lowercased name,
			// here "samlresponse".
			String samlResponse = parsedAuthOptions.get("samlResponse".toLowerCase());

			//Decode base64 encoded SAML response
			String samlXML = new String(Base64.decodeBase64(samlResponse));
			if (tlc.isFine()) {
				tlc.beginMessage("Successfully decoded SAML response");
				tlc.logConfig();
			}

			// Read certificate file
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			Certificate certificate;
			// The certificate must be X.509 in a format CertificateFactory accepts, and it is cast
			// to X509Certificate below. A missing or unreadable file ends in error 222209003.
			try (FileInputStream certificateStream = new FileInputStream(new File(authDefinitionSAML.getAssertingPartyCertPath()))) {
				certificate = certificateFactory.generateCertificate(certificateStream);
			}

            // Create Relying Party Registration from asserting party entity ID, service location, relying party entity ID and asserting party certificate
			RelyingPartyRegistration relyingPartyRegistration = RelyingPartyRegistration
                    .withRegistrationId(authDefinitionSAML.getRegistrationId())
                    .assertingPartyMetadata(builder -> builder
                            .entityId(authDefinitionSAML.getAssertingPartyEntityId())
                            .singleSignOnServiceLocation(authDefinitionSAML.getAssertingPartySSOUrl())
                            .wantAuthnRequestsSigned(false)
                            .verificationX509Credentials(credentials -> credentials
                                    .add(Saml2X509Credential.verification((X509Certificate) certificate)))
                    )
                    .assertionConsumerServiceLocation(authDefinitionSAML.getAssertionConsumerSvcPath())
                    .entityId(authDefinitionSAML.getRelyingPartyEntityId())
                    .build();
			if (tlc.isFine()) {
				tlc.beginMessage("Relying party registration created");
				tlc.logConfig();
			}

			// Generate AuthNRequest
			Saml2PostAuthenticationRequest authNRequest = generateAuthRequest(parsedAuthOptions, relyingPartyRegistration);

			// Generate authentication token for SAML response
			Saml2AuthenticationToken authenticationToken = new Saml2AuthenticationToken(relyingPartyRegistration, samlXML, authNRequest);

			// Authenticate SAML response
			Authentication authentication = new OpenSaml5AuthenticationProvider().authenticate(authenticationToken);
			if (tlc.isConfig()) {
				tlc.beginMessage("SAML response validation was successful");
				tlc.logConfig();
			}

			hdpUsername = getPrincipalUser(authentication, authDefinitionSAML.getHdpUsernameIdentifier(), tlc);

			// Generate auth principal from authenticated SAML attributes
			authPrincipal = env.getPluginAuth().authenticateUser(hdpUsername, false, tlc, null, (String) authOptions.get("authService"), false);
			if (tlc.isConfig()) {
				tlc.beginMessage("Successfully authenticated user with SAML [username=" + hdpUsername + "]");
				tlc.logConfig();
			}

		} catch (Exception e) {
			if (tlc.isConfig()) {
				tlc.beginMessage("Error authenticating SAML response");
				tlc.appendField("Error", e.getMessage());
				tlc.logSevereException(e);
			}
			throw tlc.createError(222209003);
		}
		return authPrincipal;
	}

	/**
	 * Options named "id" and "relaystate" are Base64-decoded as UTF-8, so "YWI=" becomes "ab". An
	 * absent option stays null. "samlrequest" is passed through as given.
	 */
	public Saml2PostAuthenticationRequest generateAuthRequest(Map<String, String> parsedAuthOptions, RelyingPartyRegistration relyingPartyRegistration) {
		// decode ID and relay state from parsed auth options if not null
		String requestId = parsedAuthOptions.get("id".toLowerCase()) != null ?
				new String (Base64.decodeBase64(parsedAuthOptions.get("id".toLowerCase())), StandardCharsets.UTF_8) : null;
		String relayState = parsedAuthOptions.get("relayState".toLowerCase()) != null ?
				new String (Base64.decodeBase64(parsedAuthOptions.get("relayState".toLowerCase())), StandardCharsets.UTF_8) : null;

		// Generate AuthNRequest
		String samlRequest = parsedAuthOptions.get("samlRequest".toLowerCase());
		Saml2PostAuthenticationRequest authNRequest = Saml2PostAuthenticationRequest
				.withRelyingPartyRegistration(relyingPartyRegistration)
				.samlRequest(samlRequest)
				.relayState(relayState)
				.id(requestId)
				.build();
		
		return authNRequest;
	}

	/**
	 * An absent attribute, or one with no values, throws inside the try. That exception becomes
	 * error 222209002. When several values exist, only the first one's toString is used.
	 */
	public String getPrincipalUser(Authentication authentication, String hdpUsernameIdentifier, ThreadLocalContext tlc) throws ServiceException {
        String hdpUsername = null;
        try {
            // If hdpUsernameIdentifier is null (not required in auth definition),
            // check principal name (from NameID) - otherwise check attribute set defined by hdpUsernameIdentifier
            Saml2AuthenticatedPrincipal authenticatedPrincipal = (Saml2AuthenticatedPrincipal) authentication.getPrincipal();
            hdpUsername = (hdpUsernameIdentifier != null && !hdpUsernameIdentifier.isEmpty()) ? authenticatedPrincipal.getAttribute(hdpUsernameIdentifier).get(0).toString() : authenticatedPrincipal.getName();
        } catch (Exception e) {
			throw tlc.createError(222209002, e);
		}
        
        return hdpUsername;
	}

	/**
	 * Parses "{k1=v1,k2=v2}": the outer braces are dropped, the rest is split on commas, and each
	 * token is split at its first '='. Example: "{samlResponse=PHN,id=YWI=}" gives
	 * samlresponse→"PHN" and id→"YWI=". Keys are trimmed, as options come as "{a=1, b=2}". Null input, or a token
	 * without '=', becomes error 222209001.
	 */
	private Map<String, String> parseAuthOptions(String authOptions, ThreadLocalContext tlc) throws ServiceException {
		Map<String, String> parsedAuthOptions = new HashMap<>();

        try {
            // trim curly braces from the string and split the
            // resulting string into tokens using comma as delimiter
            String[] tokens = authOptions.substring(1, authOptions.length() - 1).split(",");

            // put key-value pair into returned map
            for (String token : tokens){
                int delimiterIndex = token.indexOf('=');
                String key = token.substring(0, delimiterIndex);
                // Only the first '=' splits, so Base64 padding stays in the value: "id=YWI=" gives
                // "YWI=". Values are not trimmed.
                String value = token.substring(delimiterIndex + 1);

                parsedAuthOptions.put(key.trim().toLowerCase(), value);
            }
        } catch(Exception e) {
            throw tlc.createError(222209001, e);
        }

        return parsedAuthOptions;
	}
}
