/*
 * Stand-in for Spring Security's
 * org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken
 * (spring-security-saml2-service-provider, which no registry here serves). Only what
 * SAMLAuthentication makes: a SAML response (XML) not yet validated, with the registration and
 * the request it answers, for OpenSaml5AuthenticationProvider.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

public class Saml2AuthenticationToken extends AbstractAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	private final transient RelyingPartyRegistration relyingPartyRegistration;
	private final String saml2Response;
	private final transient Saml2PostAuthenticationRequest authenticationRequest;

	public Saml2AuthenticationToken(RelyingPartyRegistration relyingPartyRegistration, String saml2Response,
			Saml2PostAuthenticationRequest authenticationRequest)
	{
		// Accepts a null registration or response, which Spring Security's constructor rejects.
		super(Collections.emptyList());
		this.relyingPartyRegistration = relyingPartyRegistration;
		this.saml2Response = saml2Response;
		this.authenticationRequest = authenticationRequest;
		setAuthenticated(false);
	}

	public RelyingPartyRegistration getRelyingPartyRegistration()
	{
		return relyingPartyRegistration;
	}

	public String getSaml2Response()
	{
		return saml2Response;
	}

	public Saml2PostAuthenticationRequest getAuthenticationRequest()
	{
		return authenticationRequest;
	}

	@Override
	public Object getCredentials()
	{
		return saml2Response;
	}

	@Override
	public Object getPrincipal()
	{
		return null;
	}
}
