/*
 * Produces signed SAML 2.0 assertions and unsigned responses for tests through OpenSAML's XML
 * registries. The constructor initialises OpenSAML, which must happen before any registry lookup,
 * and loads the certificate and PKCS#8 private key into one credential. assertion builds the XML
 * as text, parses and unmarshalls it, then attaches a signature, marshalls and signs. response
 * wraps that signed XML, and base64 encodes the result for transport.
 */
package com.ellefen.cloudservice.plugins.auth;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * A SAML identity provider for tests and runs by hand: assertions and responses signed (RSA-SHA256,
 * OpenSAML 4.0.1) with the key and certificate idp-key.pem and idp-cert.pem beside this class
 * (made with openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj /CN=test-idp).
 */
public final class SamlIdp {

	/**
	 * Written as the Issuer of assertions and responses; TokenServiceTest gives its services this
	 * value as the asserting party and issuer.
	 */
	public static final String ISSUER = "test-idp";
	/**
	 * Public so tests can write it to a file or pass it inline to the services that check the
	 * signatures.
	 */
	public final String certificatePem;
	private final BasicX509Credential credential;

	public SamlIdp() throws Exception {
		InitializationService.initialize();
		certificatePem = resource("idp-cert.pem");
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
		// Strips the PEM armor and whitespace and decodes the rest as PKCS#8 DER. The file must
		// therefore hold an unencrypted PRIVATE KEY block; a PKCS#1 key would fail in
		// generatePrivate.
		String key = resource("idp-key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
		credential = new BasicX509Credential(certificate, privateKey);
	}

	private static String resource(String name) throws Exception {
		// The name resolves beside this class; a missing file gives a null stream and so a
		// NullPointerException.
		try (InputStream in = SamlIdp.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	/**
	 * The XML of a signed assertion of the user for the audience, with a bearer confirmation for the
	 * recipient, valid for five minutes; attributes as "name=value" (one value each).
	 */
	public String assertion(String nameId, String audience, String recipient, String... attributes) throws Exception {
		Instant now = Instant.now();
		// Values are concatenated without escaping, so they must hold no XML markup. NotBefore
		// lies sixty seconds back to allow for clock skew, and both NotOnOrAfter limits are now
		// plus 300 seconds.
		StringBuilder xml = new StringBuilder("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
				+ "\" IssueInstant=\"" + now + "\" Version=\"2.0\"><saml2:Issuer>" + ISSUER + "</saml2:Issuer><saml2:Subject><saml2:NameID>" + nameId
				+ "</saml2:NameID><saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml2:SubjectConfirmationData NotOnOrAfter=\""
				+ now.plusSeconds(300) + "\" Recipient=\"" + recipient + "\"/></saml2:SubjectConfirmation></saml2:Subject><saml2:Conditions NotBefore=\""
				+ now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"><saml2:AudienceRestriction><saml2:Audience>" + audience
				+ "</saml2:Audience></saml2:AudienceRestriction></saml2:Conditions><saml2:AttributeStatement>");
		for (String attribute : attributes) {
			// Each attribute needs an equals sign; the value may contain more of them.
			String[] nameValue = attribute.split("=", 2);
			xml.append("<saml2:Attribute Name=\"" + nameValue[0] + "\"><saml2:AttributeValue>" + nameValue[1] + "</saml2:AttributeValue></saml2:Attribute>");
		}
		xml.append("</saml2:AttributeStatement></saml2:Assertion>");

		Element element = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
		// Unmarshalling the parsed DOM gives an Assertion object that is tied to that DOM.
		Assertion assertion = (Assertion) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
		Signature signature = (Signature) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
				.buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		assertion.setSignature(signature);
		// Marshalling before signObject puts the Signature element into the DOM, which the signer
		// needs in order to compute the digest. Changing the assertion after signing breaks the
		// signature.
		XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
		Signer.signObject(signature);
		// The XML declaration is removed so the result can be embedded inside a Response.
		return SerializeSupport.nodeToString(assertion.getDOM()).replaceFirst("^<\\?xml[^>]*>", "");
	}

	/** The XML of a Success response to the destination holding the assertion's XML. */
	public static String response(String destination, String assertion) {
		// Only the assertion is signed. Exclusive canonicalization keeps its signature valid
		// inside this new parent, which declares its own namespaces.
		return "<saml2p:Response xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\" Destination=\"" + destination + "\" ID=\"_" + UUID.randomUUID()
				+ "\" IssueInstant=\"" + Instant.now() + "\" Version=\"2.0\"><saml2:Issuer xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + ISSUER
				+ "</saml2:Issuer><saml2p:Status><saml2p:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></saml2p:Status>" + assertion
				+ "</saml2p:Response>";
	}

	public static String base64(String xml) {
		// Standard, not URL-safe, base64 of the UTF-8 bytes.
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}
}
