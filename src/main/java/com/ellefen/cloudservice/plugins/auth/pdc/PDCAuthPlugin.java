/*
 * Authenticates a user by checking a Base64-encoded SAML 2.0 assertion taken from the auth options
 * string, then provisions that user through a UserProvisioner. init reads the SAML settings
 * (audience, issuer, recipient, certificate) from a nested server map and the HDP URL and service
 * account credentials from the top-level attributes. It then initializes OpenSAML, builds a
 * signature trust engine from the certificate, and caches the validation parameters and an
 * assertion validator. authenticate reuses that cached state for each call: it pulls the token out
 * of the options, parses and validates the assertion, matches its NameID against the username,
 * reads tenant, auth service and role attributes, and provisions the user. init must succeed
 * before authenticate can pass; init failures throw, while authentication failures return false.
 */
package com.ellefen.cloudservice.plugins.auth.pdc;

import com.ellefen.cloudservice.plugins.auth.javaplugin.JavaAuthPluginInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSBooleanValue;
import org.opensaml.core.xml.schema.XSDateTime;
import org.opensaml.core.xml.schema.XSInteger;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.assertion.impl.DelegationRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.ProxyRestrictionConditionValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.w3c.dom.Element;

/**
 * Each instance keeps its own validation parameters and validator, but the HDP connection settings
 * are static, so they are shared by every instance loaded by the same class loader and replaced by
 * the most recent init that reaches loadHdpConfig.
 */
public class PDCAuthPlugin implements JavaAuthPluginInterface {
    /**
     * Certificate type passed to CertificateFactory in buildTrustEngine; the configured
     * certificate text must be an X.509 certificate in a form that factory reads, such as PEM or
     * DER.
     */
    private static final String CERTIFICATE_TYPE = "X.509";

    // Runtime variables for HDP communication
    private static String hdpUrl;
    /**
     * Set by loadHdpConfig during init and read by provisionUser on every authentication; because
     * these are static, an init on any instance replaces them for all instances.
     */
    private static String serviceAccountUsername;
    private static String serviceAccountPassword;

    /**
     * Logger supplied by the host, assigned first in init so every helper can log through it; it
     * stays null until init runs, which destroy, validateUsername and authenticate check for.
     */
    private Logger logger;
    /**
     * Immutable map built by createValidationParams, null until configure reaches that step;
     * validateUsername treats null here as "not initialized", and each validation wraps the map in
     * a fresh ValidationContext.
     */
    private Map<String, Object> validationParams;
    /**
     * Built once in configure and reused for every assertion; its constructor trust engine is
     * null, so signature checks rely on the engine carried in validationParams.
     */
    private SAML20AssertionValidator assertionValidator;
    /**
     * Lower-case key looked up in the parsed auth options; parseAuthOptions lower-cases keys, so
     * SamlToken or SAMLTOKEN in the input also match.
     */
    private final String SAML_TOKEN_OPTION = "samltoken";

    /**
     * Runs configure and turns each failure into AuthPluginException. Missing or malformed
     * settings (IllegalArgumentException) become an invalid-configuration error, an unreadable
     * certificate becomes a certificate error, and anything else becomes a generic error; the
     * original exception is kept as the cause. The catch order matters, because the final catch
     * would otherwise absorb the two specific cases.
     */
    @Override
    public void init(HashMap<String, Object> attributes, Logger logger) {
        long startTime = System.currentTimeMillis();
        try {
            // Must come before configure, whose helpers all log through this field.
            this.logger = logger;
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "[TIMING] Plugin initialization started at {0}ms",
                          startTime);
            }
            configure(attributes);
            long duration = System.currentTimeMillis() - startTime;
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "[TIMING] Plugin initialization completed in {0}ms",
                    duration);
            }
        } catch (IllegalArgumentException e) {
            long duration = System.currentTimeMillis() - startTime;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Configuration validation failed after {0}ms", duration);
                logger.log(Level.SEVERE, "Configuration validation failed", e);
            }
            throw new AuthPluginException("Invalid configuration: " + e.getMessage(), e);
        } catch (CertificateException e) {
            long duration = System.currentTimeMillis() - startTime;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Certificate parsing failed after {0}ms", duration);
                logger.log(Level.SEVERE, "Certificate parsing failed", e);
            }
            throw new AuthPluginException("Failed to parse SAML certificate", e);
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Unexpected error during initialization after {0}ms", duration);
                logger.log(Level.SEVERE, "Unexpected error during initialization", e);
            }
            throw new AuthPluginException("Initialization failed due to unexpected error", e);
        }
    }

    /**
     * Every required setting is read and checked before OpenSAML is initialized, so missing
     * configuration fails before any library setup. OpenSAML is initialized before
     * buildTrustEngine, because the trust engine uses its default security bootstrap.
     * validationParams needs the finished engine, so it is built after buildTrustEngine.
     */
    @SuppressWarnings("unchecked")
    private void configure(HashMap<String, Object> attributes) throws Exception {
        long configureStart = System.currentTimeMillis();

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Initializing PDCAuthPlugin...");
        }

        // A null map is reported as IllegalArgumentException, so init classifies it as invalid
        // configuration rather than as an unexpected error.
        if (attributes == null) {
            throw new IllegalArgumentException("Attributes map cannot be null");
        }

        long extractStart = System.currentTimeMillis();
        Map<String, Object> serverMap = extractServerMap(attributes);

        // Each value is the trimmed string form of its map entry; any missing or blank key stops
        // configuration here, before anything else is built.
        String audience_restriction = getRequiredAttribute(serverMap, ConfigKey.AUDIENCE);
        String issuer = getRequiredAttribute(serverMap, ConfigKey.ISSUER);
        String recipient = getRequiredAttribute(serverMap, ConfigKey.RECIPIENT);
        // The certificate text is only checked for presence here; it is parsed later in
        // buildTrustEngine.
        String cert = getRequiredAttribute(serverMap, ConfigKey.CERTIFICATE);

        long extractDuration = System.currentTimeMillis() - extractStart;

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "SAML Configuration loaded - Audience: {0}, Issuer: {1}, Recipient: {2}",
                new Object[]{audience_restriction, issuer, recipient});
            logger.log(Level.INFO, "[TIMING] SAML configuration extraction took {0}ms", extractDuration);
        }

        // Load HDP configuration from attributes
        long hdpStart = System.currentTimeMillis();
        // Assigns the static HDP fields immediately, so they change even if a later step in
        // configure throws.
        loadHdpConfig(attributes);
        long hdpDuration = System.currentTimeMillis() - hdpStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] HDP configuration extraction took {0}ms", hdpDuration);
        }

        long initStart = System.currentTimeMillis();
        // Must precede buildTrustEngine and any parsing, since both depend on the OpenSAML
        // configuration loaded here.
        initOpenSaml();
        long initDuration = System.currentTimeMillis() - initStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] SAML library initialization took {0}ms", initDuration);
        }

        long trustEngineStart = System.currentTimeMillis();
        SignatureTrustEngine engineTrust = buildTrustEngine(cert);
        long trustEngineDuration = System.currentTimeMillis() - trustEngineStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] Trust engine creation took {0}ms", trustEngineDuration);
        }

        long validationParamsStart = System.currentTimeMillis();
        validationParams = createValidationParams(engineTrust, audience_restriction, issuer, recipient);
        long validationParamsDuration = System.currentTimeMillis() - validationParamsStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] Validation parameters creation took {0}ms", validationParamsDuration);
        }

        // Create and cache the assertion validator
        long validatorStart = System.currentTimeMillis();
        assertionValidator = createAssertionValidator();
        long validatorDuration = System.currentTimeMillis() - validatorStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] Assertion validator creation took {0}ms", validatorDuration);
        }

        long totalDuration = System.currentTimeMillis() - configureStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "PDCAuthPlugin initialized successfully");
            logger.log(Level.INFO, "[TIMING] Total configuration time: {0}ms", totalDuration);
        }
    }

    /**
     * Returns the value stored under the server key as a map, throwing IllegalArgumentException
     * when it is absent or not a Map. The cast is unchecked: keys are assumed to be strings, and
     * values are later read through toString, so non-string values are accepted.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> extractServerMap(HashMap<String, Object> attributes) {
        String serverKey = ConfigKey.SERVER.getKey();
        Object serverObj = attributes.get(serverKey);

        if (serverObj == null) {
            String msg = String.format("Required attribute '%s' is missing", serverKey);
            IllegalArgumentException e = new IllegalArgumentException(msg);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, msg, e);
            }
            throw e;
        }

        if (!(serverObj instanceof Map)) {
            String msg = String.format("Attribute '%s' must be a Map, but was %s",
                serverKey, serverObj.getClass().getSimpleName());
            IllegalArgumentException e = new IllegalArgumentException(msg);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, msg, e);
            }
            throw e;
        }

        return (Map<String, Object>) serverObj;
    }

    /**
     * Reads the HDP URL and the service account credentials from the top-level attributes, not
     * from the server map; each must be present and non-blank. The log line includes the URL and
     * the username but not the password.
     */
    @SuppressWarnings("unchecked")
    private void loadHdpConfig(HashMap<String, Object> attributes) {
        // Load HDP URL
        hdpUrl = getRequiredAttributeValue(attributes, ConfigKey.HDP_URL);

        // Load PDC service account credentials
        serviceAccountUsername = getRequiredAttributeValue(attributes, ConfigKey.PDC_SERVICE_ACCOUNT_USERNAME);
        serviceAccountPassword = getRequiredAttributeValue(attributes, ConfigKey.PDC_SERVICE_ACCOUNT_PASSWORD);

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "HDP Configuration loaded - URL: {0}, PDC Service Account: {1}",
                new Object[]{hdpUrl, serviceAccountUsername});
        }
    }

    /**
     * Converts a ConfigKey to its string key, so both the server map and the top-level attributes
     * share one validation path.
     */
    private String getRequiredAttribute(Map<String, Object> map, ConfigKey key) {
        return getRequiredAttributeValue(map, key.getKey());
    }

    /**
     * Accepts any non-null value and returns its trimmed toString, so an Integer 8080 yields
     * "8080" and " abc " yields "abc". A null or whitespace-only value is logged at SEVERE and
     * throws IllegalArgumentException, which init reports as invalid configuration.
     */
    private String getRequiredAttributeValue(Map<String, Object> map, String key) {
        Object value = map.get(key);

        if (value == null) {
            String errorMsg = String.format("Required attribute '%s' is missing or null", key);
            IllegalArgumentException e = new IllegalArgumentException(errorMsg);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, errorMsg, e);
            }
            throw e;
        }

        String strValue = value.toString().trim();
        if (strValue.isEmpty()) {
            String errorMsg = String.format("Required attribute '%s' cannot be empty", key);
            IllegalArgumentException e = new IllegalArgumentException(errorMsg);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, errorMsg, e);
            }
            throw e;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Attribute ''{0}'' successfully retrieved", key);
        }

        return strValue;
    }

    // SAML validation components
    private void initOpenSaml() throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Initializing OpenSAML library...");
        }

        // Loads OpenSAML's configuration, including the XML object provider registry and parser
        // pool that parseAssertion later reaches through XMLObjectProviderRegistrySupport; it must
        // run before any assertion is parsed.
        InitializationService.initialize();

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "OpenSAML library initialized successfully");
        }
    }

    /**
     * Builds the static parameters that SAML20AssertionValidator reads from a ValidationContext.
     * These are the single accepted audience, issuer and bearer recipient, a flag requiring a
     * signature, and the trust engine used to verify that signature. Map.of and Set.of create
     * immutable collections and reject null, which the earlier required-attribute checks already
     * rule out.
     */
    private Map<String, Object> createValidationParams(SignatureTrustEngine trustEngine,
            String audienceRestriction, String issuer, String recipient) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Creating SAML validation parameters...");
        }

        // The validators look up these exact key strings in the context, so each one must match
        // the parameter name OpenSAML expects for that check.
        Map<String, Object> validationParams = Map.of(
            "saml2.Conditions.ValidAudiences", Set.of(audienceRestriction),
            "saml2.ValidIssuers", Set.of(issuer),
            "saml2.SubjectConfirmation.ValidRecipients", Set.of(recipient),
            "saml2.SignatureRequired", Boolean.TRUE,
            "saml2.SignatureValidationTrustEngine", trustEngine
        );

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "SAML validation parameters created successfully");
        }

        return validationParams;
    }

    /**
     * Conditions are checked by the audience, delegation and proxy restriction validators, and
     * subject confirmation by the bearer validator; no statement validators are registered. The
     * null argument is the constructor's trust engine, and the engine is supplied through the
     * validation parameters instead. SAMLSignatureProfileValidator checks the signature's
     * structure before it is verified.
     */
    private SAML20AssertionValidator createAssertionValidator() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Creating SAML assertion validator...");
        }

        SAML20AssertionValidator validator = new SAML20AssertionValidator(
            List.of(new AudienceRestrictionConditionValidator(), new DelegationRestrictionConditionValidator(), new ProxyRestrictionConditionValidator()),
            List.of(new BearerSubjectConfirmationValidator()),
            Collections.emptyList(), null, new SAMLSignatureProfileValidator()
        );

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "SAML assertion validator created successfully");
        }

        return validator;
    }

    /**
     * Parses the configured certificate and builds an engine that accepts only signatures
     * verifiable with that certificate's key. The inline KeyInfo resolver lets the engine read key
     * material carried inside a signature so it can be compared with the trusted credential.
     * Invalid certificate text throws CertificateException, which init reports as a certificate
     * parsing failure.
     */
    private SignatureTrustEngine buildTrustEngine(String samlCert) throws CertificateException {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Building signature trust engine from certificate...");
        }

        // CertificateFactory reads from a stream, so the configured string is wrapped as UTF-8
        // bytes.
        InputStream certInputStream = new ByteArrayInputStream(
            samlCert.getBytes(StandardCharsets.UTF_8));
        X509Certificate certificate = (X509Certificate) CertificateFactory
                .getInstance(CERTIFICATE_TYPE)
                .generateCertificate(certInputStream);
        ExplicitKeySignatureTrustEngine engine = new ExplicitKeySignatureTrustEngine(
                new StaticCredentialResolver(CredentialSupport.getSimpleCredential(certificate, null)),
                DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver());

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Signature trust engine built successfully");
        }

        return engine;
    }

    /**
     * Decodes the token with the basic Base64 decoder, parses the bytes as XML and unmarshals the
     * root element into an Assertion. It does not throw for bad input: invalid Base64 (including
     * line breaks or URL-safe characters, which the basic decoder rejects) and any XML,
     * unmarshalling or cast failure are logged and yield null. validateAssertion treats null as a
     * failed authentication.
     */
    private Assertion parseAssertion(String samlAssertion) {
        long parseStart = System.currentTimeMillis();

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Parsing SAML assertion from Base64-encoded XML...");
        }

        try {
            // Decode Base64
            long decodeStart = System.currentTimeMillis();
            byte[] decodedBytes = Base64.getDecoder().decode(samlAssertion);
            long decodeDuration = System.currentTimeMillis() - decodeStart;

            // Parse XML and unmarshall to SAML assertion object
            long parseInnerStart = System.currentTimeMillis();
            Element assertionElement = XMLObjectProviderRegistrySupport.getParserPool()
                    .parse(new ByteArrayInputStream(decodedBytes))
                    .getDocumentElement();

            // The cast fails when the root element unmarshals to some other SAML type, such as a
            // Response, and the generic catch below turns that into null.
            Assertion assertion = (Assertion) XMLObjectProviderRegistrySupport
                    .getUnmarshallerFactory()
                    .getUnmarshaller(assertionElement)
                    .unmarshall(assertionElement);
            long parseInnerDuration = System.currentTimeMillis() - parseInnerStart;

            long parseDuration = System.currentTimeMillis() - parseStart;
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "SAML assertion parsed successfully");
                logger.log(Level.FINE, "[TIMING] SAML parsing took {0}ms (Base64 decode: {1}ms, XML parse: {2}ms)",
                    new Object[]{parseDuration, decodeDuration, parseInnerDuration});
            }

            return assertion;

        } catch (IllegalArgumentException e) {
            long duration = System.currentTimeMillis() - parseStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Base64 decoding failed - invalid Base64 string", e);
                logger.log(Level.SEVERE, "[TIMING] Parse failed after {0}ms", duration);
            }
            return null;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - parseStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "SAML parsing failed", e);
                logger.log(Level.SEVERE, "[TIMING] Parse failed after {0}ms", duration);
            }
            return null;
        }
    }

    /**
     * Returns the assertion's attributes only after three checks pass in order: parsing, OpenSAML
     * validation against validationParams, and a NameID match with the username. After those
     * checks, the attributes are extracted. Null means a check failed, but extractAttributes also
     * returns null when the assertion has no attribute statements, and validateAndExtract treats
     * both cases as failure.
     */
    private Map<String, List<Object>> validateAssertion(String samlAssertion, String username) {
        long validateStart = System.currentTimeMillis();

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Validating SAML assertion...");
        }

        long parseStart = System.currentTimeMillis();
        Assertion assertion = parseAssertion(samlAssertion);
        long parseDuration = System.currentTimeMillis() - parseStart;

        if (assertion == null) {
            long duration = System.currentTimeMillis() - validateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Failed to parse SAML assertion");
                logger.log(Level.SEVERE, "[TIMING] Assertion validation failed after {0}ms", duration);
            }
            return null;
        }

        long validateParamsStart = System.currentTimeMillis();
        // The context records the failure message read below, so a fresh one is made for each
        // assertion while the immutable parameter map is shared across calls.
        ValidationContext validationContext = new ValidationContext(validationParams);

        try {
            // Use the cached assertion validator
            ValidationResult result = assertionValidator.validate(assertion, validationContext);
            long validateParamsDuration = System.currentTimeMillis() - validateParamsStart;

            // Any result other than VALID, including INDETERMINATE, rejects the assertion.
            if (result != ValidationResult.VALID) {
                long duration = System.currentTimeMillis() - validateStart;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "SAML validation failed: {0}", validationContext.getValidationFailureMessage());
                    logger.log(Level.SEVERE, "[TIMING] Assertion validation failed after {0}ms " +
                                              "(parsing: {1}ms, validation: {2}ms)",
                        new Object[]{duration, parseDuration, validateParamsDuration});
                }
                return null;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "SAML assertion validated successfully");
                logger.log(Level.FINE, "[TIMING] Validation took {0}ms", validateParamsDuration);
            }
        } catch (AssertionValidationException e) {
            long validateParamsDuration = System.currentTimeMillis() - validateParamsStart;
            long duration = System.currentTimeMillis() - validateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "SAML assertion validation exception", e);
                logger.log(Level.SEVERE, "[TIMING] Assertion validation exception after {0}ms " +
                                          "(parsing: {1}ms, validation: {2}ms)",
                    new Object[]{duration, parseDuration, validateParamsDuration});
            }
            return null;
        }

        long usernameValidateStart = System.currentTimeMillis();
        // The NameID is compared only after signature and condition validation succeeded, so the
        // subject being matched comes from an assertion that passed those checks.
        if (!validatePrincipal(assertion, username)) {
            long usernameValidateDuration = System.currentTimeMillis() - usernameValidateStart;
            long duration = System.currentTimeMillis() - validateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Principal username validation failed: SAML subject does not match provided username");
                logger.log(Level.SEVERE, "[TIMING] Assertion validation failed after {0}ms " +
                                          "(principal validation took {1}ms)",
                    new Object[]{duration, usernameValidateDuration});
            }
            return null;
        }

        long usernameValidateDuration = System.currentTimeMillis() - usernameValidateStart;

        long extractStart = System.currentTimeMillis();
        Map<String, List<Object>> attributes = extractAttributes(assertion);
        long extractDuration = System.currentTimeMillis() - extractStart;

        long totalDuration = System.currentTimeMillis() - validateStart;

        if (logger.isLoggable(Level.FINE)) {
            // Validation time here is derived as the time since validation began minus the
            // principal-check and extraction times, so it also absorbs the small gaps between
            // steps.
            long validateDuration = validateParamsStart > 0 ?
                (System.currentTimeMillis() - validateParamsStart - usernameValidateDuration - extractDuration) : 0;
            logger.log(Level.FINE, "[TIMING] Total assertion validation took {0}ms " +
                                    "(parsing: {1}ms, validation: {2}ms, principal check: {3}ms, attribute extraction: {4}ms)",
                new Object[]{totalDuration, parseDuration, validateDuration, usernameValidateDuration, extractDuration});
        }

        return attributes;
    }

    /**
     * Parses a comma-separated key=value list, optionally wrapped in parentheses, into a map with
     * trimmed, lower-cased keys and trimmed values. Example: "(SamlToken=ABC==, mode = x)" becomes
     * {samltoken=ABC==, mode=x}, because the split uses only the first '=' and so Base64 padding
     * stays in the value. Pairs without '=' or with an empty key are skipped, a repeated key keeps
     * its last value, and null, blank or "()" input gives an empty map.
     */
    private Map<String, String> parseAuthOptions(String authOptions) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Parsing auth options");
        }

        Map<String, String> optionsMap = new HashMap<>();

        if (authOptions == null || authOptions.isEmpty()) {
            return optionsMap;
        }

        try {
            String trimmed = authOptions.trim();
            if (trimmed.isEmpty()) {
                return optionsMap;
            }

            // Parentheses are removed only when both the first and last characters are present.
            // For example, "(a=1" is split as is, and its key becomes "(a".
            if (trimmed.charAt(0) == '(' && trimmed.charAt(trimmed.length() - 1) == ')') {
                trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
                if (trimmed.isEmpty()) {
                    return optionsMap;
                }
            }

            // A value that itself contains a comma is cut at that comma; the remainder becomes a
            // separate pair, or is skipped if it has no '='.
            String[] pairs = trimmed.split(",");
            for (String pair : pairs) {
                int equalsIndex = pair.indexOf('=');
                if (equalsIndex > 0) {
                    String key = pair.substring(0, equalsIndex).trim().toLowerCase();
                    String value = pair.substring(equalsIndex + 1).trim();
                    optionsMap.put(key, value);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Failed to parse auth options", e);
            }
            // An unexpected error discards any partial results, so callers see either a complete
            // parse or an empty map.
            optionsMap.clear();
        }

        return optionsMap;
    }

    /**
     * Compares the assertion's Subject NameID with the supplied username after trimming both and
     * ignoring case, so " User1 " matches "user1". A missing Subject, a missing NameID or a blank
     * NameID value fails the check. username is non-null here because authenticate checks it in
     * validateUsername first.
     */
    private boolean validatePrincipal(Assertion assertion, String username) {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Validating principal username against expected username...");
        }

        if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "SAML assertion missing Subject or NameID");
            }
            return false;
        }

        String principalUsername = assertion.getSubject().getNameID().getValue();

        if (principalUsername == null || principalUsername.trim().isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Principal username in SAML assertion is null or empty");
            }
            return false;
        }

        boolean isValid = principalUsername.trim().equalsIgnoreCase(username.trim());

        if (!isValid) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE,
                    "Principal username mismatch - Expected: {0}, Found in SAML: {1}",
                    new Object[]{username, principalUsername});
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Principal username validated successfully: {0}", principalUsername);
            }
        }

        return isValid;
    }

    /**
     * Collects every attribute from all attribute statements into an insertion-ordered map from
     * attribute name to converted values. An attribute name repeated across statements accumulates
     * all its values under one key. Values that convert to null are dropped, so a name can map to
     * an empty list, which the extract helpers treat as absent. With no attribute statements, the
     * method returns null rather than an empty map.
     */
    private Map<String, List<Object>> extractAttributes(Assertion assertion) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Extracting attributes from SAML assertion...");
        }

        MultiValueMap<String, Object> attributes = new LinkedMultiValueMap<>();

        if (assertion.getAttributeStatements() != null && !assertion.getAttributeStatements().isEmpty()) {
            for (AttributeStatement attrStatement : assertion.getAttributeStatements()) {
                for (Attribute attr : attrStatement.getAttributes()) {
                    List<Object> values = new ArrayList<>();
                    for (XMLObject xmlObj : attr.getAttributeValues()) {
                        Object value = convertXmlValue(xmlObj);
                        if (value != null) {
                            values.add(value);
                        }
                    }
                    attributes.addAll(attr.getName(), values);
                }
            }

            if (logger.isLoggable(Level.FINE)) {
                // size counts distinct attribute names, not individual values.
                logger.log(Level.FINE, "Extracted {0} attributes from SAML assertion", attributes.size());
            }

            // Copies into a LinkedHashMap so callers get a plain Map that keeps the same order.
            return new LinkedHashMap<>(attributes);
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "No attribute statements found in SAML assertion");
            }
        }

        return null;
    }

    /**
     * Converts XML values to appropriate Java types.
     */
    private static Object convertXmlValue(XMLObject value) {
        // XSAny is tested first, so untyped values come back as their text content.
        if (value instanceof XSAny) {
            return ((XSAny) value).getTextContent();
        }
        if (value instanceof XSString) {
            return ((XSString) value).getValue();
        }
        if (value instanceof XSInteger) {
            return ((XSInteger) value).getValue();
        }
        if (value instanceof XSURI) {
            return ((XSURI) value).getURI();
        }
        if (value instanceof XSBoolean) {
            XSBooleanValue boolValue = ((XSBoolean) value).getValue();
            // A boolean with no value becomes null and is then dropped by extractAttributes.
            return boolValue != null ? boolValue.getValue() : null;
        }
        if (value instanceof XSDateTime) {
            return ((XSDateTime) value).getValue();
        }
        // Types not listed above are returned as the XMLObject itself; extractRoles and the
        // first-value helpers then use its toString.
        return value;
    }

    /**
     * Returns the samltoken option as trimmed by parseAuthOptions. It returns null when the
     * options are blank or the key is missing or empty, and authenticate stops at that null.
     */
    private String extractSamlToken(String authOptions) {
        if (authOptions == null || authOptions.trim().isEmpty()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Auth options string is null or empty");
            }
            return null;
        }

        Map<String, String> optionsMap = parseAuthOptions(authOptions);
        String samlToken = optionsMap.get(SAML_TOKEN_OPTION);

        if (samlToken == null || samlToken.trim().isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "SAML token is null or empty in auth options");
            }
            return null;
        }

        return samlToken;
    }

    /**
     * Uses only the first value and ignores any others; a non-string value is turned into text
     * with toString.
     */
    private String extractTenantName(Map<String, List<Object>> attributes) {
        List<Object> values = attributes.get(SamlAttributeName.TENANT_NAME.getKey());
        return (values != null && !values.isEmpty()) ? values.get(0).toString() : null;
    }

    /**
     * Same first-value rule as extractTenantName: an absent attribute or an empty value list gives
     * null, which validateRequiredUserInfo then rejects.
     */
    private String extractAuthServiceName(Map<String, List<Object>> attributes) {
        List<Object> values = attributes.get(SamlAttributeName.AUTH_SERVICE_NAME.getKey());
        return (values != null && !values.isEmpty()) ? values.get(0).toString() : null;
    }

    /**
     * Keeps every non-null role value as a string in assertion order. A missing attribute gives an
     * empty list rather than null, so provisioning always receives a list.
     */
    private List<String> extractRoles(Map<String, List<Object>> attributes) {
        List<String> roles = new ArrayList<>();
        List<Object> roleObjects = attributes.get(SamlAttributeName.ROLES.getKey());
        if (roleObjects != null) {
            for (Object role : roleObjects) {
                if (role != null) {
                    roles.add(role.toString());
                }
            }
        }
        return roles;
    }

    /**
     * Both the tenant and the auth service name must be non-blank; roles are optional and not
     * checked here.
     */
    private boolean validateRequiredUserInfo(String tenantName, String authServiceName) {
        if (tenantName == null || tenantName.trim().isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Authentication failed: TenantName is required but was not provided in SAML assertion");
            }
            return false;
        }

        if (authServiceName == null || authServiceName.trim().isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Authentication failed: AuthServiceName is required but was not provided in SAML assertion");
            }
            return false;
        }

        return true;
    }

    /**
     * Builds a new UserProvisioner on each call from the static HDP settings assigned in init. Any
     * exception from construction or provisioning is logged and reported as false, which makes
     * authenticate fail; the returned user ID is used only in the log.
     */
    private boolean provisionUser(String username, String tenantName, String authServiceName, List<String> roles) {
        try {
            UserProvisioner provisioner = new UserProvisioner(
                hdpUrl, serviceAccountUsername, serviceAccountPassword, logger
            );
            int userId = provisioner.provision(username, tenantName, authServiceName, roles);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "User provisioned successfully - Username: {0}, UserId: {1}, Roles: {2}",
                    new Object[]{username, userId, roles});
            }
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "User provisioning failed for user: " + username, e);
            }
            return false;
        }
    }

    /**
     * Only logs. The logger is null-checked because destroy may be called on an instance whose
     * init never ran.
     */
    @Override
    public void destroy() {
        if (logger != null && logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "PDCAuthPlugin destroyed and resources cleaned up");
        }
    }

    /**
     * Also serves as the initialization guard: validationParams is assigned late in configure, so
     * null means init did not get that far. Once this returns true, authenticate may use logger
     * without a null check.
     */
    private boolean validateUsername(String username) {
        if (validationParams == null || logger == null) {
            if (logger != null && logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Plugin not initialized - authentication cannot proceed");
            }
            return false;
        }

        if (username == null || username.trim().isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Authentication failed: username is null or empty");
            }
            return false;
        }

        return true;
    }

    /**
     * ip is used only in the failure log. Null and empty attribute maps both fail, so an assertion
     * whose attribute statements hold no attributes is rejected.
     */
    private Map<String, List<Object>> validateAndExtract(String samlToken, String username, String ip) {
        Map<String, List<Object>> attributes = validateAssertion(samlToken, username);
        if (attributes == null || attributes.isEmpty()) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Authentication failed for user: {0} from IP: {1}",
                    new Object[]{username, ip});
            }
            return null;
        }
        return attributes;
    }

    /**
     * Roles may be empty; only the tenant and auth service names decide whether a UserInfo is
     * returned or null.
     */
    private UserInfo extractUserInfo(Map<String, List<Object>> attributes) {
        String tenantName = extractTenantName(attributes);
        String authServiceName = extractAuthServiceName(attributes);
        List<String> roles = extractRoles(attributes);

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Extracted TenantName: {0}, AuthServiceName: {1}, Roles: {2}",
                new Object[]{tenantName, authServiceName, roles});
        }

        if (!validateRequiredUserInfo(tenantName, authServiceName)) {
            return null;
        }

        return new UserInfo(tenantName, authServiceName, roles);
    }

    /**
     * Carries the three values from extractUserInfo to provisionUser; roles is the list built by
     * extractRoles, possibly empty.
     */
    private static class UserInfo {
        final String tenantName;
        final String authServiceName;
        final List<String> roles;

        UserInfo(String tenantName, String authServiceName, List<String> roles) {
            this.tenantName = tenantName;
            this.authServiceName = authServiceName;
            this.roles = roles;
        }
    }

    /**
     * Runs its steps in a fixed order and returns false at the first one that fails: username and
     * init check, token extraction, assertion validation with attribute extraction, required
     * tenant and auth service names, then provisioning. True is returned only after provisioning
     * succeeds, so a valid assertion still fails authentication when the provisioning call fails.
     */
    @Override
    public boolean authenticate(String username, String authOptions, String ip) {
        long authenticateStart = System.currentTimeMillis();

        if (!validateUsername(username)) {
            long duration = System.currentTimeMillis() - authenticateStart;
            // logger can still be null here when init never ran, unlike in the steps below.
            if (logger != null && logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "[TIMING] Authentication validation failed after {0}ms", duration);
            }
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "[TIMING] Authentication started at {0}ms for user: {1} from IP: {2}",
                      new Object[]{authenticateStart, username, ip});
        }

        long tokenExtractStart = System.currentTimeMillis();
        String samlToken = extractSamlToken(authOptions);
        long tokenExtractDuration = System.currentTimeMillis() - tokenExtractStart;

        if (samlToken == null) {
            long duration = System.currentTimeMillis() - authenticateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Authentication failed: could not extract SAML token");
                logger.log(Level.SEVERE, "[TIMING] Authentication failed after {0}ms (token extraction took {1}ms)",
                    new Object[]{duration, tokenExtractDuration});
            }
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "[TIMING] SAML token extraction took {0}ms", tokenExtractDuration);
        }

        long samlValidateStart = System.currentTimeMillis();
        // Parsing, signature and condition validation, the NameID match and attribute extraction
        // all happen inside this call; a null result covers any of them failing.
        Map<String, List<Object>> attributes = validateAndExtract(samlToken, username, ip);
        long samlValidateDuration = System.currentTimeMillis() - samlValidateStart;

        if (attributes == null) {
            long duration = System.currentTimeMillis() - authenticateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Authentication failed after {0}ms (SAML validation took {1}ms)",
                    new Object[]{duration, samlValidateDuration});
            }
            return false;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] SAML assertion validation took {0}ms", samlValidateDuration);
        }

        long userInfoExtractStart = System.currentTimeMillis();
        UserInfo userInfo = extractUserInfo(attributes);
        long userInfoExtractDuration = System.currentTimeMillis() - userInfoExtractStart;

        if (userInfo == null) {
            long duration = System.currentTimeMillis() - authenticateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Authentication failed after {0}ms (user info extraction took {1}ms)",
                    new Object[]{duration, userInfoExtractDuration});
            }
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "[TIMING] User info extraction took {0}ms", userInfoExtractDuration);
        }

        long provisionStart = System.currentTimeMillis();
        // Provisioning runs last, so it is reached only for a username that matched a validated
        // assertion carrying both required names.
        if (!provisionUser(username, userInfo.tenantName, userInfo.authServiceName, userInfo.roles)) {
            long provisionDuration = System.currentTimeMillis() - provisionStart;
            long duration = System.currentTimeMillis() - authenticateStart;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "[TIMING] Authentication failed after {0}ms (provisioning took {1}ms)",
                    new Object[]{duration, provisionDuration});
            }
            return false;
        }

        long provisionDuration = System.currentTimeMillis() - provisionStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[TIMING] User provisioning took {0}ms", provisionDuration);
        }

        long totalDuration = System.currentTimeMillis() - authenticateStart;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Authentication successful for user: {0} from IP: {1}",
                new Object[]{username, ip});
            logger.log(Level.INFO, "[TIMING] Total authentication time: {0}ms " +
                                    "(token extraction: {1}ms, SAML validation: {2}ms, " +
                                    "user info extraction: {3}ms, provisioning: {4}ms)",
                new Object[]{totalDuration, tokenExtractDuration, samlValidateDuration,
                             userInfoExtractDuration, provisionDuration});
        }

        return true;
    }
}
