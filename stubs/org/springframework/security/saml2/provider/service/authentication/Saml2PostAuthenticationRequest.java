/*
 * Stand-in for Spring Security's
 * org.springframework.security.saml2.provider.service.authentication.Saml2PostAuthenticationRequest
 * (spring-security-saml2-service-provider, which no registry here serves). Only what
 * SAMLAuthentication builds: the authentication request a response answers (its id, which the
 * response's InResponseTo must match, the SAML request and the relay state).
 */
package org.springframework.security.saml2.provider.service.authentication;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

public final class Saml2PostAuthenticationRequest
{
	private String samlRequest;
	private String relayState;
	private String id;

	public static Builder withRelyingPartyRegistration(RelyingPartyRegistration registration)
	{
		// Ignores the registration, from which Spring Security's builder takes the single sign-on
		// location and registration id.
		return new Builder();
	}

	public String getId()
	{
		return id;
	}

	public static final class Builder
	{
		private final Saml2PostAuthenticationRequest request = new Saml2PostAuthenticationRequest();

		public Builder samlRequest(String samlRequest)
		{
			request.samlRequest = samlRequest;
			return this;
		}

		public Builder relayState(String relayState)
		{
			request.relayState = relayState;
			return this;
		}

		public Builder id(String id)
		{
			request.id = id;
			return this;
		}

		public Saml2PostAuthenticationRequest build()
		{
			return request;
		}
	}
}
