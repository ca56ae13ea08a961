/*
 * Holds the settings for REST-based authentication, parsed by init from a JSON string into public
 * fields. Scalar keys such as ResponseCode, URL and Method are required, while QueryParams and
 * HTTPHeaders are optional arrays of name/value objects. The service user and password are read
 * before the URL so their placeholders can be replaced in it. destroy closes an HTTP client
 * assigned elsewhere, and toString writes the fields back under the same key names that init
 * reads.
 */
package com.ellefen.cloudservice.plugins.auth.rest;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonSupport;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class AuthDefinitionRest extends AuthDefinition {

    public static final String RESPONSE_CODE = "ResponseCode";
    public static final String RESPONSE_PATH = "ResponsePath";
    public static final String RESPONSE_VALUE = "ResponseValue";
    public static final String URL = "URL";
    public static final String SERVICE_USER = "ServiceUser";
    public static final String SERVICE_PASSWORD = "ServicePassword";
    public static final String CONTENT_TYPE = "ContentType";
    public static final String METHOD = "Method";
    public static final String POST_BODY = "PostBody";
    public static final String QUERY_PARAMS = "QueryParams";
    public static final String HTTP_HEADERS = "HTTPHeaders";
    public static final String QUERY_PARAMETER = "QueryParameter";
    public static final String HEADER = "Header";
    public static final String VALUE = "Value";

    /**
     * Read with asInt, so a non-numeric value parses as 0.
     */
    public int responseCode;
    public String responsePath; // the "path" such as /a/b/c
    public String responseValue; // e.g. "\"OK\""
    public String url; // may contain ${serviceuser} and ${servicepassword}
    public String serviceUser;
    public String servicePassword;
    public String contentType; // e.g. "ContentType" : "application/json",
    public String method; // get/put/post/delete

    public QueryParam[] queryParams;
    public HttpHeader[] httpHeaders;
    public String postBody;
    /**
     * destroy closes this when it is set.
     */
    CloseableHttpClient httpClient;
    HttpClientContext httpContext;


    @Override
    public void init(ObjectMapper cmapper, String data, ThreadLocalContext context) throws ServiceException {

        try {

            // Passing the mapper as codec is what lets the parser's readTree build a tree below.
            JsonFactory factory = new JsonFactory(cmapper);

            JsonParser jp = factory.createParser(new ByteArrayInputStream(data.getBytes("UTF-8")));
            // Input that is not a JSON object fails this cast and is reported as the init error.
            ObjectNode objNode = jp.getCodec().readTree(jp);

            // get returns null for an absent key, so asText or asInt then throws
            // NullPointerException and the catch reports it; every scalar key here is therefore
            // mandatory.
            responseCode = objNode.get(RESPONSE_CODE).asInt();
            responsePath = objNode.get(RESPONSE_PATH).asText();
            responseValue = objNode.get(RESPONSE_VALUE).asText();

            // User and password must be set before the URL line, since substituteEscapes reads
            // these fields.
            serviceUser = objNode.get(SERVICE_USER).asText();
            servicePassword = objNode.get(SERVICE_PASSWORD).asText();

            url = substituteEscapes(objNode.get(URL).asText());

            contentType = objNode.get(CONTENT_TYPE).asText();
            method = objNode.get(METHOD).asText();
            postBody = objNode.get(POST_BODY).asText();

            // Each element needs both QueryParameter and Value keys, or the same
            // NullPointerException path applies.
            JsonNode queryParamNode = objNode.get(QUERY_PARAMS);
            if (queryParamNode != null) {
                Iterator<JsonNode> queryParams = queryParamNode.elements();
                ArrayList<QueryParam> extractedParams = new ArrayList<QueryParam>();
                while (queryParams.hasNext()) {
                    JsonNode n = queryParams.next();
                    QueryParam p = new QueryParam();
                    p.name = n.get(QUERY_PARAMETER).asText();
                    p.value = n.get(VALUE).asText();
                    extractedParams.add(p);
                }
                // toArray with a zero-length typed array returns a new QueryParam array sized to
                // the list, so an empty JSON array gives an empty array, not null.
                this.queryParams = new QueryParam[0];
                this.queryParams = extractedParams.toArray(this.queryParams);
            } else {
                // Inside this branch the name refers to the field, so an absent key leaves
                // queryParams null, which toString renders through nullStringBuilder.
                queryParams = null;
            }

            JsonNode httpNode = objNode.get(HTTP_HEADERS);
            if (httpNode != null) {
                Iterator<JsonNode> headers = httpNode.elements();
                ArrayList<HttpHeader> extractedHeaders = new ArrayList<HttpHeader>();
                while (headers.hasNext()) {
                    JsonNode n = headers.next();
                    HttpHeader hdr = new HttpHeader();
                    hdr.name = n.get(HEADER).asText();
                    hdr.value = n.get(VALUE).asText();
                    extractedHeaders.add(hdr);
                }
                // Same conversion as for query parameters: an empty array stays empty and an
                // absent key yields null.
                httpHeaders = new HttpHeader[0];
                httpHeaders = extractedHeaders.toArray(httpHeaders);
            } else {
                httpHeaders = null;
            }

        } catch (Exception ex) {
            // Logs at info level without first checking the logging level.
            context.beginMessage("AuthDefinitionRest.init()");
            context.appendException("exception", ex);
            context.logInfo();
            // The parse exception is wrapped into the service error, so the cause travels with it.
            throw context.createError(222206058, ex);
        }
    }

    /**
     * Does nothing when no client was assigned.
     */
    @Override
    public void destroy(ThreadLocalContext context) {
        // the client that RestAuthentication made for the service
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // The IOException is wrapped by createError but not thrown, so a close failure
                // does not propagate out of destroy.
                context.createError(222206058, e);
            }
        }
    }

    /**
     * Handles the user placeholder first, then passes that result to the password step, using the
     * fields set earlier in init.
     */
    public String substituteEscapes(String url)
    {
        String result;
        result = substituteEscapes(url, "${serviceuser}", serviceUser);
        result = substituteEscapes(result, "${servicepassword}", servicePassword);
        return result;
    }

    /**
     * A single entry with name "a" and value "1" gives [{"QueryParameter": "a", "Value": "1"}];
     * names and values are appended without quoting.
     */
    static StringBuilder toString(QueryParam[] queryParams)
    {
        if (queryParams == null) {
            // Returns the shared nullStringBuilder instead of building a new one.
            return nullStringBuilder;
        }
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < queryParams.length; i++) {
            QueryParam p = queryParams[i];
            // Puts a comma before every element but the first, so an empty array renders as [].
            result.append(i > 0 ? ",{\"" : "{\"")
                .append("QueryParameter")
                .append("\": \"")
                .append(p.name)
                .append("\", \"")
                .append("Value")
                .append("\": \"")
                .append(p.value)
                .append("\"}");
        }
        result.append(']');
        return result;
    }

    /**
     * Same layout as the query-parameter version, using the Header key in place of QueryParameter.
     */
    static StringBuilder toString(HttpHeader[] httpHeaders)
    {
        if (httpHeaders == null) {
            return nullStringBuilder;
        }
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < httpHeaders.length; i++) {
            HttpHeader h = httpHeaders[i];
            result.append(i > 0 ? ",{\"" : "{\"")
                .append("Header")
                .append("\": \"")
                .append(h.name)
                .append("\", \"")
                .append("Value")
                .append("\": \"")
                .append(h.value)
                .append("\"}");
        }
        result.append(']');
        return result;
    }

    /**
     * Uses the key names init reads; ResponseCode is written as quoted text, e.g. "200", which
     * asInt on re-reading parses back to 200.
     */
    @Override
    public String toString()
    {
        // 512 is only an initial capacity, and the builder grows past it for longer output.
        StringBuilder result = new StringBuilder(512);
        result.append("{" +
            "\"")
            .append("ResponseCode")
            .append("\": \"")
            .append(responseCode)
            .append("\"" +
                ",\"")
            .append("ResponsePath")
            .append("\": \"")
            .append(responsePath)
            .append("\"" +
                ",\"")
            .append("ResponseValue")
            .append("\": \"")
            .append(responseValue)
            .append("\"" +
                ",\"URL\": \"")
            .append(url)
            .append("\"" +
                ",\"")
            .append("ServiceUser")
            .append("\": ")
            .append(JsonSupport.quote(serviceUser))
            .append(",\"")
            .append("ServicePassword")
            .append("\": ")
            .append(JsonSupport.quote(servicePassword))
            .append(",\"ContentType\": ")
            .append(JsonSupport.quote(contentType))
            .append(",\"Method\": \"")
            .append(method)
            .append("\",")
            .append("\"").append("QueryParams").append("\": ")
            .append(toString(queryParams))
            .append(",")
            .append("\"").append("HTTPHeaders").append("\": ")
            .append(toString(httpHeaders))
            .append(",")
            .append("\"").append("PostBody").append("\": ")
            .append(JsonSupport.quote(postBody))
            .append('}');
        // User, password, content type and post body go through JsonSupport.quote, while path,
        // value, URL and method sit between literal quotes.
        return result.toString();
    }
}
