/*
 * Holds the settings of one SAML identity provider, read from a JSON definition string. init fills
 * the fields, and the getters expose them to SAMLAuthentication, which builds a relying party
 * registration from them. Four keys are read with JsonUtil.getText. Three more are found by
 * scanning every field of the object and comparing names without regard to case. Until init runs,
 * every getter returns null.
 */
package com.ellefen.cloudservice.plugins.auth.saml;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

public class AuthDefinitionSAML extends AuthDefinition {

	public static final String REGISTRATION_ID             = "registrationId";
	public static final String ASSERTING_PARTY_CERT_LOC    = "assertingPartyCertLoc";
	public static final String ASSERTING_PARTY_ENTITY_ID   = "assertingPartyEntityId";
	public static final String RELYING_PARTY_ENTITY_ID     = "relyingPartyEntityId";
	public static final String ASSERTION_CONSUMER_SERVICE_PATH = "assertionConsumerServicePath";
	public static final String ASSERTING_PARTY_SSO_URL = "assertingPartySSOUrl";
    public static final String ASSERTION_HDP_USERNAME_IDENTIFIER = "hdpUsernameIdentifier";
    public static final String SERVICE_PROVIDER_METADATA_URL = "/hdpui/saml2/service-provider-metadata/";
	public static final String SERVICE_PROVIDER_EXTERNAL_URL = "/hdpui/login/saml2/sso/";

	private String registrationId;
	private String assertingPartySSOUrl;
	private String assertingPartyCertPath;
	private String assertingPartyEntityId;
	private String relyingPartyEntityId;
	private String assertionConsumerSvcPath;
    private String hdpUsernameIdentifier;

	public AuthDefinitionSAML() { 
	}

	/**
	 * Parse failures of the definition are logged on the context and rethrown as error 222206058.
	 * Any exception other than JsonException passes through unchanged.
	 */
	@Override
	public void init(ObjectMapper mapper, String def, ThreadLocalContext tlc) throws ServiceException {
		try {
			JsonNode node = JsonUtil.parse(def);

			this.registrationId = JsonUtil.getText(node, REGISTRATION_ID);

			this.assertingPartySSOUrl = JsonUtil.getText(node, ASSERTING_PARTY_SSO_URL);
			this.assertingPartyCertPath = JsonUtil.getText(node, ASSERTING_PARTY_CERT_LOC);
			this.assertingPartyEntityId = JsonUtil.getText(node, ASSERTING_PARTY_ENTITY_ID);

			// These three keys match in any letter case, so "RelyingPartyEntityId" sets the same
			// field as "relyingPartyEntityId". If two spellings are present, the one seen last in
			// field order wins. Jackson's textValue gives null for a value that is not a JSON
			// string, such as a number.
			Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
			while(iter.hasNext()) {
				Map.Entry<String, JsonNode> entry = iter.next();
				String id = entry.getKey();
				if(id.equalsIgnoreCase(AuthDefinitionSAML.RELYING_PARTY_ENTITY_ID)) {
					this.relyingPartyEntityId = entry.getValue().textValue();
				} else if ( id.equalsIgnoreCase(ASSERTION_CONSUMER_SERVICE_PATH) ) {
					this.assertionConsumerSvcPath = entry.getValue().textValue();
				} else if ( id.equalsIgnoreCase(ASSERTION_HDP_USERNAME_IDENTIFIER)) {
                    this.hdpUsernameIdentifier = entry.getValue().textValue();
                }
			}

		} catch (JsonException je) {
			tlc.beginMessage("AuthDefinitionSAML.init()");
			tlc.appendException("exception", je);
			tlc.logInfo();
			throw tlc.createError(222206058, je);
		}
	}
	
	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void destroy(ThreadLocalContext tlc) {
	}

	public String getAssertingPartyCertPath() {
		return assertingPartyCertPath;
	}

	public String getAssertingPartyEntityId() {
		return assertingPartyEntityId;
	}

	public String getRelyingPartyEntityId() {
		return relyingPartyEntityId;
	}

	public String getAssertionConsumerSvcPath() {
		return this.assertionConsumerSvcPath;
	}

	public String getRegistrationId() {
		return this.registrationId;
	}

	public String getAssertingPartySSOUrl() {
		return this.assertingPartySSOUrl;
	}

    public String getHdpUsernameIdentifier() { return this.hdpUsernameIdentifier; }
}
