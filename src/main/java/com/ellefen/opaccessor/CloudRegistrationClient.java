package com.ellefen.opaccessor;

import com.ellefen.opaccessor.auth.AuthException;
import com.ellefen.opaccessor.auth.AuthManager;
import com.ellefen.opaccessor.shared.ProxySettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * class to handle device registration and authentication with the REST service
 **/
public class CloudRegistrationClient extends ConnectorBase {


    /**
     * These paths are static and rebuilt by every constructor, so the last instance built sets
     * them for all. With the default entry the auth path is "//cloudservice/CloudSql/auth".
     */
    private static String authPath;
    private static String devicesPath;
    private ProxySettings clientFactory;
    protected AuthManager authManager;

    // auth token - shared across instances
    private static String authToken;
    /**
     * The expiry is set together with authToken in storeAuthToken. sendRequest reads it only while
     * authToken is non-empty.
     */
    private static Date   tokenExpiry;
    /**
     * Cookies are kept per instance, unlike the token.
     */
    private String cookies;
    private static final String setCookieHeader = "Set-Cookie";

    /* clears the cached auth token so the next request re-authenticates */
    public static void clearAuthToken() {
        // Only the token is cleared, so the next sendRequest calls authenticate. tokenExpiry is
        // left as is.
        authToken = null;
    }
    /* invalid token payload */
    static final int  invalidTokenCode=222206047;
    /**
     * This flag is static, so the paused-credentials warning is logged once across instances until
     * a check succeeds again.
     */
    static boolean authWarningLogged=false;


    /**
     * constructor to configure
     */
    public CloudRegistrationClient(OnPremiseProperties connectorSettings, Logger logger) {
        super(connectorSettings, logger);//initialize things for connector
        // An AuthException is logged and construction continues with authManager possibly null.
        // canAuthenticate and createAuthenticatedPost handle that case.
        try {
            this.authManager = connectorSettings.getAuthenticator();
            if (authManager == null || !authManager.isInitialized()) {
                logger.log(Level.SEVERE, "AuthManager is not initialized, check properties file for required authentication information.");
            }

        } catch (AuthException ex) {
            logger.log(Level.SEVERE, "Failed to initialize AuthManager: " + ex.getMessage());
        }
        clientFactory = new ProxySettings(connectorSettings);
        // built auth path
        authPath = "/" + restServiceEntry + "/auth";
        devicesPath = "/" + restServiceEntry + "/devices";
    }

    /*
     * checks if a new authToken is needed or that the existing one is still valid.
     *
     * authenticates user to get an authentication token
     */
    public int sendRequest(byte[] trigger) {
        int responseCode = 500;

        // A cached token is dropped when it expires within five minutes, e.g. 240 seconds left is
        // under 300, so it reauthenticates.
        if (null != authToken && 0 < authToken.length()) {
            long msTime = tokenExpiry.getTime() - new Date().getTime();

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Time before expiration is " + msTime / 1000 + " seconds");
            }

            if (msTime < 5 * 60 * 1000) {
                authToken = null;

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Force reauthentication because of expiring token, expiration is " + msTime / 1000 + " seconds");
                }
            }
        }

        // A cached token counts as 200 without contacting the server.
        responseCode = (null != authToken) ? 200 : authenticate();

        // A 401 from registration triggers exactly one reauthentication and one retry. A second
        // failure is returned to the caller.
        if (200 == responseCode) {
            // register for notifications
            responseCode = registerForNotifications(trigger);

            // If auth token was invalid then 401
            if (401 == responseCode) {
                // reauthenticate user to get an authentication token
                responseCode = authenticate();

                if (200 == responseCode) {
                    // register for notifications, original trigger passed in by caller
                    responseCode = registerForNotifications(trigger);
                }
            }
        }
        return (responseCode);
    }

    /**
     * Setup common header and payload properties
     * 
     * @throws UnsupportedEncodingException 
     */
    public HttpPost createAuthenticatedPost(URI path) throws AuthException, UnsupportedEncodingException {
        // Thrown when there is no usable auth manager. registerForNotifications catches it and
        // returns 500.
        if(authManager == null || !authManager.isInitialized()) {
            throw new AuthException("AuthManager is not initialized. Cannot set authentication information.");
        }
        
        // Create a new POST with the provided URI
        HttpPost createPost = new HttpPost(path);

        // Attempt to set authentication information if the token manager is initialized
        authManager.addAuthorizationHeader(createPost);

        // Set additional headers expected by the server
        createPost.setHeader("X-DataDirect-Cloud-AuthToken", authToken);
        createPost.setHeader("Version", connectorVersion);
        if (null != cookies) {
            createPost.setHeader("Cookie", cookies);
        }

        // Add payload if present
        String payload  = settings.getRegistrationPayload();
        // The label and content-type headers are added only when both a payload and a label exist.
        if (null != payload) {
            if (null != connectorLabel) {
                createPost.setHeader("label", connectorLabel);
                createPost.addHeader("content-type", "application/json");
            }

            ObjectMapper om = new ObjectMapper();
            ObjectNode tree = om.createObjectNode();
            tree.put("label", connectorLabel);
            createPost.setEntity(new StringEntity(payload));
        }
        
        return createPost;
    }

    /**
     * Register the device for fetch now
     * @param trigger buffer that receives the decoded registration key
     *
     * @return Http code from reponse
     */
    public int registerForNotifications(byte[] trigger) {
        // Stays 500 when an exception occurs before a response arrives.
        int responseCode = 500;
        
        // establish context
        HttpClientContext context = new HttpClientContext();
        HttpHost target = new HttpHost(restServer, Integer.parseInt(activePort), protocol);

        // Use try-with-resources to ensure the httpclient is closed
        try (CloseableHttpClient httpclient = HttpClientFactory.createClient(clientFactory, context, 10000); ) {

            // build the device registration endpoint
            URI uri = 
                    HttpClientFactory.buildUri(
                        target, devicesPath + '/' + deviceId);

            logger.log(Level.INFO,
                    "Register for notifications [OPAccessorVersion=" + OpAccessor.version + "]" +
                    "[URL=" + uri.toString() + "]");
            HttpPost createPost = createAuthenticatedPost(uri);
            String content = "";

            // execute
            HttpResponse response = httpclient.execute(createPost, context); // NOPMD
            // The body must be read before the entity is consumed, which discards it.
            content = HttpClientFactory.readResponseBody(response);
            EntityUtils.consumeQuietly(response.getEntity());

            // response and content
            responseCode = response.getStatusLine().getStatusCode();

            // Log the response based on the outcome, the registration key is not logged
            if (logger.isLoggable(Level.INFO)) {
                StringBuilder contentBuilder = new StringBuilder("POST ").append(uri.toString());
                contentBuilder.append(", reponse code = ").append(responseCode);
                // A 200 body carries the registration key and is redacted. Other bodies have line
                // breaks replaced so the entry stays on one log line.
                contentBuilder.append(", content \"").append(200 == responseCode ? "<redacted>" : content.replaceAll("(\r\n|\n)", "<CR/LF>"));
                contentBuilder.append("\"");
                logger.log(Level.INFO, contentBuilder.toString());
            }

            // handle response code
            switch (responseCode) {
            case 200:
                // if successful update cookies
                storeCookies(response);

                // Decoding errors go to the catch below after responseCode is set, so the caller
                // still gets the server's code.
                byte[] decodedRegKey = decodeRegistrationKey(content);
                if (null != decodedRegKey) {
                    // Copies no more than the shorter length. A 32-byte key fills a 16-byte
                    // trigger with its first 16 bytes, and a shorter key leaves the trailing
                    // trigger bytes unchanged.
                    System.arraycopy(decodedRegKey, 0, trigger, 0, Math.min(decodedRegKey.length, trigger.length));
                }
                break;
            default:
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "POST " + devicesPath + deviceId + " reponse code = " + responseCode + ", content \"" + content + "\"");
                }
                break;
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "POST " + devicesPath + deviceId + ", " + ex.getLocalizedMessage());
            }
        }
        
        return (responseCode);
    }

    /* reads the Base64 registration key from the registration response */
    private byte[] decodeRegistrationKey(String content)
            throws JsonProcessingException, IOException, ParseException {
        // JsonNode.get returns null for a missing field, so a body without registrationKey fails
        // with NullPointerException. Invalid Base64 throws IllegalArgumentException.
        String registrationKey = new ObjectMapper().readTree(content).get("registrationKey").asText();
        return Base64.getDecoder().decode(registrationKey);
    }


    /* Checks if the user can authenticate. */
    boolean canAuthenticate() {
        // Returns false when the auth manager is missing or not initialized. The warning is logged
        // once, and the flag is cleared only by a passing check.
        boolean authenticate = true;

        if (authManager != null && !authManager.isInitialized()) {
            authenticate = false;
            if (!authWarningLogged && logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Cannot authenticate user because credentials are not initialized, connector is paused until there are valid credentials.");
                authWarningLogged = true;
            }
        } else if (authManager == null) {
            authenticate = false;
            if (!authWarningLogged && logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Cannot authenticate user because auth manager is not initialized, connector is paused until there are valid credentials and an auth manager can be created.");
                authWarningLogged = true;
            }
        } else {
            authWarningLogged = false;
        }
        return (authenticate);
    }

    /**
     * Returns http response code
     */
    public int authenticate() {
        // Returns 401 without any request, so authErrorCount is not changed.
        if (!canAuthenticate()) {
            return 401;
        }

        // establish context and http client
        HttpClientContext context = new HttpClientContext();
        HttpHost target = new HttpHost(restServer, Integer.parseInt(activePort), protocol);

        try (CloseableHttpClient httpClient = HttpClientFactory.createClient(clientFactory, context, 10000)){
            URI uri =
                    HttpClientFactory.buildUri(
                        target, authPath);

            // The auth request carries only the authorization header and cookies, not the token or
            // Version headers.
            HttpPost createPost = new HttpPost(uri);

            // Attempt to set authentication information if the token manager is initialized
            authManager.addAuthorizationHeader(createPost);

            // Set the cookies if present
            if (null != cookies) {
                createPost.setHeader("Cookie", cookies);
            }

            // execute
            HttpResponse response = httpClient.execute(createPost, context); //NOPMD
            String content = HttpClientFactory.readResponseBody(response);
            EntityUtils.consumeQuietly(response.getEntity());
            // Parse errors in handleResponse reach the catch, so a 200 with an unreadable body
            // returns 500.
            return handleResponse(response, content);

        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "POST " + authPath + ", " + e.getLocalizedMessage());
            }
        }
        return 500;
    }

    int handleResponse(HttpResponse response, String content)
            throws JsonProcessingException, IOException, ParseException {
        // response and content
        int responseCode = response.getStatusLine().getStatusCode();

        // a successful response carries the auth token, so its content is not logged
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "POST " + authPath + " reponse code = " + responseCode + ", authErrorCount = " + authErrorCount +
                    ", content \"" + (200 == responseCode ? "<redacted>" : content.replaceAll("(\r\n|\n)", "<CR/LF>")) + "\"");
        }

        // On 200, cookies are stored first, then the token, then the failure count is cleared.
        // Other codes besides 401 change no state.
        switch (responseCode) {
        case 200:
            // if successful update cookies
            storeCookies(response);

            // get access token
            storeAuthToken(content);

            // reset the failure count after a success
            if (0 != authErrorCount) {
                resetAuthErrorCount();
            }
            break;
        case 401:
            // if failure increase authErrorCount
            handleAuthError(content);
            break;
        default:
            break;
        }

        return (responseCode);
    }

    void handleAuthError(String content)
            throws JsonProcessingException, IOException, ParseException {
        // Counting happens only when disabling is on and the maximum is positive. The body must
        // contain error.code, or a NullPointerException ends authenticate with 500.
        if (disableOnUnAuthorized && 0 < maxAuthErrorCount) { // NOPMD
            // read the error code from the payload
            int payloadErrorCode = new ObjectMapper()
                                        .readTree(content)
                                        .get("error")
                                        .get("code")
                                        .asInt();

            // NOPMD
            // stop if the token is invalid or the max error count is reached, otherwise count the failure
            if (invalidTokenCode == payloadErrorCode || authErrorCount >= maxAuthErrorCount) {
                // clear in-memory auth info
                if (authManager != null) {
                    authManager.reset();
                }
                StringBuilder warningBuilder = new StringBuilder("Clearing in-memory auth info to prevent further authentication attempts, [httpError=");
                warningBuilder.append(401).append("][payLoadErrorCode=").append(payloadErrorCode).append("][authErrorCount=");
                warningBuilder.append(authErrorCount).append("][maxAuthErrorCount=").append(maxAuthErrorCount).append("]");

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, warningBuilder.toString());
                }
            } else {
                // The incremented count is persisted. With a maximum of 3, failures raise it to 1,
                // 2 and 3, and the next 401 resets the auth manager instead. Stopping does not
                // reset the count.
                setAuthErrorCount(++authErrorCount);
            }
        }
    }

    void storeAuthToken(String content)
            throws JsonProcessingException, IOException, ParseException {
        JsonNode reply = new ObjectMapper().readTree(content);
        authToken = reply.get("key").asText();

        // get rounded current time
        tokenExpiry = null;
        long expirationAdjust = 0;
        long roundDuration = TimeUnit.MINUTES.toMillis(2);
        // Local time is rounded to the nearest 2-minute mark, e.g. 10:03:10 becomes 10:04:00.
        final long createdAtMillis = (new Date().getTime() + (roundDuration/2)) / roundDuration * roundDuration;

        // get adjusted server time - we can't rely on system time being right.
        String createdAt = reply.hasNonNull("createdAt") ? reply.get("createdAt").asText() : null;

        if (null != createdAt) {
            // The adjustment is server creation time minus local time, both rounded. Sub-minute
            // skew and transit delay usually round away.
            long createdAtMs = (parseTimestamp(createdAt).getTime() + (roundDuration/2)) / roundDuration * roundDuration;
            expirationAdjust = createdAtMs - createdAtMillis;

            // get expire time
            String expiresAt = reply.hasNonNull("expiresAt") ? reply.get("expiresAt").asText() : null;
            if (null != expiresAt) {
                // The expiry works out to local now plus the lifetime the server reports. With
                // createdAt 10:00, expiresAt 11:00 and local 10:04, it is 11:04 local. The time
                // zone used to parse both stamps cancels out.
                tokenExpiry = new Date(parseTimestamp(expiresAt).getTime() - expirationAdjust);
            }
        }

        // if expire time was not provided use default 60m
        if (null == tokenExpiry) {
            // Without server stamps, the expiry is 60 minutes from the rounded local time.
            tokenExpiry = new Date(createdAtMillis + TimeUnit.MINUTES.toMillis(60));
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Could not determine authentication token expire time from REST payload so using 1 hour");
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


            logger.log(Level.FINE, "Auth createAT=" +
                    dateFormat.format(new Date(createdAtMillis)) + ", expiresAt=" + dateFormat.format(tokenExpiry));
        }
    }

    /**
     * The pattern has no fraction or zone, and DateFormat.parse need not consume the whole string,
     * so trailing text after the seconds is ignored. A new instance per call avoids sharing a
     * SimpleDateFormat, which is not thread-safe.
     */
    Date parseTimestamp(String timestamp) throws ParseException {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
    }

    /* collect the Set-Cookie headers of the response for the next request */
    void storeCookies(HttpResponse response) {

        // clear cookies
        cookies = null;

        // put all cookies in a string for next request
        StringBuilder builder = new StringBuilder();
        // Get all headers
        Header[] htt = response.getAllHeaders();
        // All Set-Cookie values are joined with ';', e.g. "a=1; Path=/" and "b=2" become "a=1;
        // Path=/;b=2". A response without any leaves cookies null.
        for (Header header : htt) {
            if (header.getName().equalsIgnoreCase(setCookieHeader)) {
                String cookie = header.getValue();
                if (null != cookie && !cookie.isEmpty()) {
                    if (0 != builder.length()) {
                        builder.append(';');
                    }
                    builder.append(header.getValue());
                }
            }
        }

        // set cookies if found
        if (0 != builder.length()) {
            cookies = builder.toString();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Cookies from response = " + cookies);
            }
        }
    }

}
