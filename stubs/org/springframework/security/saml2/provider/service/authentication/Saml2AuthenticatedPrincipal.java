/*
 * Stand-in for Spring Security's
 * org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
 * (spring-security-saml2-service-provider, which no registry here serves). Only what
 * SAMLAuthentication reads: the user of a validated assertion, by its NameID (getName) and its
 * attributes' values.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.util.List;

import org.springframework.security.core.AuthenticatedPrincipal;

/**
 * getAttribute is abstract and not generic here, unlike Spring Security.
 */
public interface Saml2AuthenticatedPrincipal extends AuthenticatedPrincipal
{
	/** The values of the named attribute; null when the assertion has none. */
	List<Object> getAttribute(String name);
}
