/*
 * Stand-in for Spring Security's
 * org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider
 * (spring-security-saml2-service-provider, which no registry here serves, nor OpenSAML 5 that it
 * runs on). Only what SAMLAuthentication calls: authenticate validates a SAML 2 response for real
 * on OpenSAML 4.0.1 against the token's registration: status Success; issuer the asserting party;
 * Destination, when given, the assertion consumer service location; InResponseTo the request's id
 * when the request has one; the response or else each assertion signed by a key of the asserting
 * party's verification certificates; each assertion's issuer, time conditions (NotBefore,
 * NotOnOrAfter, five minutes of clock skew), audience (the relying party's entity id) and bearer
 * subject confirmation (recipient the assertion consumer service location, not expired). The
 * result's principal is the first assertion's NameID with the attributes of all assertions.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.w3c.dom.Element;

public final class OpenSaml5AuthenticationProvider implements AuthenticationProvider
{
	static
	{
		try
		{
			InitializationService.initialize();
		}
		catch (InitializationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException
	{
		Saml2AuthenticationToken token = (Saml2AuthenticationToken) authentication;
		RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
		String assertingParty = registration.getAssertingPartyDetails().getEntityId();
		String location = registration.getAssertionConsumerServiceLocation();
		String requestId = token.getAuthenticationRequest() == null ? null : token.getAuthenticationRequest().getId();
		// Reads the response as plain XML, unlike Spring Security, which first decodes it from
		// Base64 and, for the redirect binding, inflates it.
		Response response = parse(token.getSaml2Response());

		if (response.getStatus() == null || response.getStatus().getStatusCode() == null
				|| !StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue()))
		{
			// Every failure here throws BadCredentialsException, where Spring Security throws
			// Saml2AuthenticationException carrying a SAML error code.
			throw new BadCredentialsException("The SAML response's status is not Success");
		}
		if (response.getIssuer() != null && !assertingParty.equals(response.getIssuer().getValue()))
		{
			throw new BadCredentialsException("The SAML response's issuer is not " + assertingParty);
		}
		if (response.getDestination() != null && !response.getDestination().equals(location))
		{
			throw new BadCredentialsException("The SAML response's destination is not " + location);
		}
		if (requestId != null && !requestId.equals(response.getInResponseTo()))
		{
			throw new BadCredentialsException("The SAML response does not answer request " + requestId);
		}
		List<Credential> credentials = new ArrayList<Credential>();
		for (Saml2X509Credential credential : registration.getAssertingPartyDetails().getVerificationX509Credentials())
		{
			credentials.add(CredentialSupport.getSimpleCredential(credential.getCertificate(), null));
		}
		boolean responseSigned = response.getSignature() != null;
		if (responseSigned)
		{
			verify(response.getSignature(), credentials);
		}
		// Only plain assertions count; encrypted ones are neither decrypted nor read, unlike
		// Spring Security, which decrypts them with the relying party's decryption keys.
		if (response.getAssertions().isEmpty())
		{
			throw new BadCredentialsException("The SAML response holds no assertion");
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(SAML2AssertionValidationParameters.CLOCK_SKEW, Duration.ofMinutes(5));
		parameters.put(SAML2AssertionValidationParameters.VALID_ISSUERS, Set.of(assertingParty));
		parameters.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, Collections.singleton(registration.getEntityId()));
		parameters.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS, Collections.singleton(location));
		parameters.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, Boolean.FALSE);
		parameters.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, !responseSigned);
		if (requestId != null)
		{
			parameters.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO, requestId);
		}
		SAML20AssertionValidator validator = new SAML20AssertionValidator(
				List.of(new AudienceRestrictionConditionValidator()), List.of(new BearerSubjectConfirmationValidator()),
				Collections.emptyList(),
				new ExplicitKeySignatureTrustEngine(new StaticCredentialResolver(credentials),
						DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver()),
				new SAMLSignatureProfileValidator());
		Map<String, List<Object>> attributes = new LinkedHashMap<String, List<Object>>();
		for (Assertion assertion : response.getAssertions())
		{
			ValidationContext context = new ValidationContext(parameters);
			ValidationResult result;
			try
			{
				result = validator.validate(assertion, context);
			}
			catch (Exception e)
			{
				throw new BadCredentialsException("The SAML assertion could not be validated", e);
			}
			if (result != ValidationResult.VALID)
			{
				throw new BadCredentialsException("Invalid SAML assertion: " + context.getValidationFailureMessage());
			}
			// Gathers the attributes of every assertion, where Spring Security's default converter
			// reads those of the first assertion only.
			for (AttributeStatement statement : assertion.getAttributeStatements())
			{
				for (Attribute attribute : statement.getAttributes())
				{
					List<Object> values = attributes.computeIfAbsent(attribute.getName(), k -> new ArrayList<Object>());
					for (XMLObject value : attribute.getAttributeValues())
					{
						// Every value becomes its text, unlike Spring Security, which turns typed
						// values such as integers, booleans and date-times into Integer, Boolean
						// and Instant.
						values.add(value.getDOM().getTextContent());
					}
				}
			}
		}
		Assertion first = response.getAssertions().get(0);
		if (first.getSubject() == null || first.getSubject().getNameID() == null)
		{
			throw new BadCredentialsException("The SAML assertion has no NameID");
		}
		String name = first.getSubject().getNameID().getValue();
		// Grants no authorities and keeps no session indexes or registration id, unlike Spring
		// Security's default converter, which grants ROLE_USER and keeps both.
		return new Saml2Authentication(new Principal(name, attributes), token.getSaml2Response());
	}

	@Override
	public boolean supports(Class<?> authentication)
	{
		return Saml2AuthenticationToken.class.isAssignableFrom(authentication);
	}

	private static Response parse(String xml)
	{
		try
		{
			Element element = XMLObjectProviderRegistrySupport.getParserPool()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			return (Response) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
		}
		catch (Exception e)
		{
			throw new BadCredentialsException("Not a SAML 2 response", e);
		}
	}

	/** The signature must follow the SAML profile and be made by the key of one credential. */
	private static void verify(Signature signature, List<Credential> credentials)
	{
		try
		{
			new SAMLSignatureProfileValidator().validate(signature);
		}
		catch (Exception e)
		{
			throw new BadCredentialsException("The SAML response's signature does not follow the SAML profile", e);
		}
		for (Credential credential : credentials)
		{
			try
			{
				SignatureValidator.validate(signature, credential);
				return;
			}
			catch (Exception e)
			{
				// try the next credential
			}
		}
		throw new BadCredentialsException("The SAML response's signature is not the asserting party's");
	}

	private static final class Principal implements Saml2AuthenticatedPrincipal
	{
		private final String name;
		private final Map<String, List<Object>> attributes;

		Principal(String name, Map<String, List<Object>> attributes)
		{
			this.name = name;
			this.attributes = attributes;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public List<Object> getAttribute(String name)
		{
			return attributes.get(name);
		}
	}

	/** The authenticated result: the principal, with the response as its credentials. */
	private static final class Saml2Authentication extends AbstractAuthenticationToken
	{
		private static final long serialVersionUID = 1L;

		private final transient Principal principal;
		private final String saml2Response;

		Saml2Authentication(Principal principal, String saml2Response)
		{
			super(Collections.emptyList());
			this.principal = principal;
			this.saml2Response = saml2Response;
			setAuthenticated(true);
		}

		@Override
		public Object getPrincipal()
		{
			return principal;
		}

		@Override
		public Object getCredentials()
		{
			return saml2Response;
		}
	}
}
