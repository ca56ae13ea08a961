/*
 * Stand-in for Spring Security's org.springframework.security.saml2.core.Saml2X509Credential
 * (spring-security-saml2-service-provider, which no registry here serves). Only what
 * SAMLAuthentication calls: a certificate that verifies the asserting party's signatures.
 */
package org.springframework.security.saml2.core;

import java.security.cert.X509Certificate;

public final class Saml2X509Credential
{
	private final X509Certificate certificate;

	private Saml2X509Credential(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	public static Saml2X509Credential verification(X509Certificate certificate)
	{
		// Accepts a null certificate, which Spring Security rejects.
		return new Saml2X509Credential(certificate);
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}
}
