/*
 * Stand-in for Spring Security's
 * org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
 * (spring-security-saml2-service-provider, which no registry here serves). Only what
 * SAMLAuthentication builds: this service as the relying party (entity id, assertion consumer
 * service location) and the asserting party (entity id, single sign-on location, the
 * certificates that verify its signatures), which OpenSaml5AuthenticationProvider checks a
 * response against.
 */
package org.springframework.security.saml2.provider.service.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.security.saml2.core.Saml2X509Credential;

public final class RelyingPartyRegistration
{
	private String registrationId;
	private String entityId;
	private String assertionConsumerServiceLocation;
	private final AssertingPartyDetails assertingPartyDetails = new AssertingPartyDetails();

	public static Builder withRegistrationId(String registrationId)
	{
		// Accepts an empty or null id, which Spring Security rejects.
		Builder builder = new Builder();
		builder.registration.registrationId = registrationId;
		return builder;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public String getAssertionConsumerServiceLocation()
	{
		return assertionConsumerServiceLocation;
	}

	public AssertingPartyDetails getAssertingPartyDetails()
	{
		return assertingPartyDetails;
	}

	public static final class Builder
	{
		private final RelyingPartyRegistration registration = new RelyingPartyRegistration();

		public Builder assertingPartyMetadata(Consumer<AssertingPartyDetails.Builder> assertingPartyMetadata)
		{
			assertingPartyMetadata.accept(new AssertingPartyDetails.Builder(registration.assertingPartyDetails));
			return this;
		}

		public Builder assertionConsumerServiceLocation(String assertionConsumerServiceLocation)
		{
			registration.assertionConsumerServiceLocation = assertionConsumerServiceLocation;
			return this;
		}

		public Builder entityId(String entityId)
		{
			registration.entityId = entityId;
			return this;
		}

		public RelyingPartyRegistration build()
		{
			// Hands back the builder's one instance, with no defaults for entity id or consumer
			// location, where Spring Security builds a new registration and fills both from
			// templates.
			return registration;
		}
	}

	/** The asserting party (the identity provider). */
	public static final class AssertingPartyDetails
	{
		private String entityId;
		private String singleSignOnServiceLocation;
		private boolean wantAuthnRequestsSigned = true;
		private final List<Saml2X509Credential> verificationX509Credentials = new ArrayList<Saml2X509Credential>();

		public String getEntityId()
		{
			return entityId;
		}

		public Collection<Saml2X509Credential> getVerificationX509Credentials()
		{
			// A live, changeable list; Spring Security returns an unmodifiable copy.
			return verificationX509Credentials;
		}

		public static final class Builder
		{
			private final AssertingPartyDetails details;

			Builder(AssertingPartyDetails details)
			{
				this.details = details;
			}

			public Builder entityId(String entityId)
			{
				details.entityId = entityId;
				return this;
			}

			public Builder singleSignOnServiceLocation(String singleSignOnServiceLocation)
			{
				details.singleSignOnServiceLocation = singleSignOnServiceLocation;
				return this;
			}

			public Builder wantAuthnRequestsSigned(boolean wantAuthnRequestsSigned)
			{
				details.wantAuthnRequestsSigned = wantAuthnRequestsSigned;
				return this;
			}

			public Builder verificationX509Credentials(Consumer<Collection<Saml2X509Credential>> credentialsConsumer)
			{
				credentialsConsumer.accept(details.verificationX509Credentials);
				return this;
			}
		}
	}
}
