/*
 * Talks to an OIDC provider over HTTP: it loads the provider's discovery document, then posts
 * tokens to the introspection endpoint named there. init must succeed before
 * getIntrospectionEndpointData, because the endpoint URL is read from the stored
 * oidcConfiguration. Both requests share one HttpClient per instance, read the whole response body
 * before checking the status so the body can be logged and carried in the error, and turn a
 * non-200 status or any exception into their own error code. setMethodParams chooses how client
 * credentials travel with the token.
 */
package com.ellefen.cloudservice.plugins.auth.oidc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class OIDCClient {

    //Auth details
    public static final String CLIENT_SECRET_POST = "client_secret_post";
    public static final String CLIENT_SECRET_BASIC = "client_secret_basic";
    public static final String NONE = "none";

    private static final String TOKEN = "token";
    private static final String WELL_KNOWN_OIDC_CONFIG_ENDPOINT_SUFFIX = "/.well-known/openid-configuration";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    /**
     * Built once per OIDCClient and reused by the discovery and introspection requests.
     */
    HttpClient client = HttpClientBuilder.create().build();
    ThreadLocalContext context;

    //Auth configuration details
    JsonNode oidcConfiguration;


    /**
     * No network call happens here; init loads the configuration.
     */
    public OIDCClient(ThreadLocalContext context) throws ServiceException {
        this.context = context;
    }

    /**
     * Initialize OIDCClient from the well-known OIDC configuration of the provider.
     * @param wellKnownEndpoint - Base url of the OIDC provider; the well-known configuration suffix is appended.
     * @return OIDCClient
     * @throws ServiceException
     */
    OIDCClient init(String wellKnownEndpoint) throws ServiceException{

        try {

            // The suffix is appended literally, so a base ending in a slash yields a doubled slash
            // before .well-known.
            String finalEndpointUrl = wellKnownEndpoint + WELL_KNOWN_OIDC_CONFIG_ENDPOINT_SUFFIX;
            HttpGet getConfig = new HttpGet(finalEndpointUrl);


            HttpResponse response = client.execute(getConfig);
            // InputStreamReader without a charset decodes with the platform default; closing the
            // reader also closes the entity stream.
            try(BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));) {

                StringBuilder sb = new StringBuilder();
                String output = "";

                // readLine drops line breaks, so the lines are joined without separators, which
                // JSON parsing tolerates.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                if (response.getStatusLine().getStatusCode() != 200) {
                    if(context.isConfig()){
                        context.beginMessage("Failed: HTTP error code : "
                            + response.getStatusLine().getStatusCode());
                        context.appendField("Error" , sb.toString());
                        context.logSevere();
                    }
                    // Thrown inside the outer try, so it is caught below and rethrown as a new
                    // error with this one's message.
                    throw context.createError(222209010, new Object[]{sb.toString()});
                }

                // Assigned only after a 200 response and a successful parse; a failed init leaves
                // the previous value in place.
                oidcConfiguration = JsonUtil.parse(sb.toString());
            }
            logMessage("OpenID Connect Provider Configuration initialized.");
        } catch (Exception e) {
            if(context.isConfig()){
                context.beginMessage("Errors in invoking well known configuration endpoint");
                context.appendField("Error" , e.getMessage());
                context.logSevere();
            }
            throw context.createError(222209010, new Object[]{e.getMessage()});
        }

        // Returns this so construction and init can be chained.
        return this;
    }

    /**
     * Get introspection endpoint JsonNode for the given JWT token.
     * @param jwtToken - JWT token for which metadata details are requested.
     * @return JsonNode JsonNode Instance referring to Metadata inspection endpoint of OIDC provider
     * @throws ServiceException in case of errors in fetching metadata
     */
    public JsonNode getIntrospectionEndpointData(String jwtToken, String authClientSecretLocation,
        String authClientId, String authClientSecret)
    throws ServiceException {
        String endpointUrl = null;
        try {

            // The URL comes from the discovery document stored by init, so init must have
            // succeeded first.
            if(!JsonUtil.isMissing(oidcConfiguration, "introspection_endpoint")){
                endpointUrl = JsonUtil.getString(oidcConfiguration, "introspection_endpoint");
            }
            logMessage("Calling introspection Endpoint: "+ endpointUrl);

            //Make request.
            HttpPost httpPost = new HttpPost(endpointUrl);
            // With NONE, or with an unmatched location, the request carries the token but no
            // credentials.
            setMethodParams(authClientSecretLocation, httpPost, jwtToken, authClientId, authClientSecret);
            HttpResponse httpResponse = client.execute(httpPost);
            try(BufferedReader br = new BufferedReader(
                new InputStreamReader((httpResponse.getEntity().getContent())));) {

                StringBuilder sb = new StringBuilder();
                String output = "";

                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                // As in init, the body is read before the status check so a rejection body can be
                // logged and returned in the error.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    if(context.isConfig()){
                        context.beginMessage("Failed: HTTP error code : "
                            + httpResponse.getStatusLine().getStatusCode());
                        context.appendField("Error" , sb.toString());
                        context.logSevere();
                    }
                    throw context.createError(222209009, new Object[]{sb.toString()});
                }

                // The parsed introspection response is returned to the caller, which interprets
                // its fields.
                return JsonUtil.parse(sb.toString());
            }
        } catch (Exception e) {
            if(context.isConfig()){
                context.beginMessage("Errors in invoking introspection endpoint");
                context.appendField("Error" , e.getMessage());
                context.logSevere();
            }
            throw context.createError(222209009, new Object[]{e.getMessage()});
        }
    }

    /**
     * Builds the message only when info logging is enabled.
     */
    public void logMessage(String message){
        if(context.isInfo()){
            context.beginMessage(message);
            context.logInfo();
        }
    }

    /**
     * Create Header, body parameters and set in the input http post methond
     * @param postMethod - http post method for which header and params are being set.
     * @throws UnsupportedEncodingException
     */
    private void setMethodParams(String authClientSecretLocation, HttpPost postMethod, String jwtToken,
        String clientId, String clientSecret) throws UnsupportedEncodingException {
        // The admin API takes the location in any case. A null location throws NullPointerException.
        switch (authClientSecretLocation.toLowerCase(Locale.ROOT)) {
        // Encodes "id:secret" with the default charset, e.g. id "c1" and secret "s1" give the
        // header value "Basic YzE6czE=".
        case CLIENT_SECRET_BASIC:
            String authString = clientId + ":" + clientSecret;
            byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            authStringEnc = "Basic " + authStringEnc;

            // The token travels as the form field "token"; only this branch adds the
            // Authorization, content-type and accept headers.
            List<BasicNameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair(TOKEN, jwtToken));
            postMethod.addHeader("Authorization", authStringEnc);
            postMethod.addHeader("content-type", "application/x-www-form-urlencoded");
            postMethod.addHeader("accept", "application/json");
            postMethod.setEntity(new UrlEncodedFormEntity(urlParameters));
            break;

        // Credentials go in the form body beside the token, and no Authorization header is set.
        case CLIENT_SECRET_POST:
            List<BasicNameValuePair> urlParams = new ArrayList<>();
            urlParams.add(new BasicNameValuePair(TOKEN, jwtToken));
            urlParams.add(new BasicNameValuePair(CLIENT_ID, clientId));
            urlParams.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));

            postMethod.setEntity(new UrlEncodedFormEntity(urlParams));
            break;

        case NONE:
        default:
            //send the token only, without client credentials.
            List<BasicNameValuePair> tokenParams = new ArrayList<>();
            tokenParams.add(new BasicNameValuePair(TOKEN, jwtToken));
            postMethod.setEntity(new UrlEncodedFormEntity(tokenParams));
            break;
        }
    }
}
