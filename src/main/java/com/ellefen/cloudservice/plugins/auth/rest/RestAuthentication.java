/*
 * Authenticates a user by sending one HTTP request built from an AuthDefinitionRest and judging
 * the reply. pluginAuthenticate builds the URI with substituted query values, picks the request
 * class from the method, attaches a substituted body for POST and PUT, and adds substituted
 * headers. It then runs the request through a client that is created lazily, once per definition,
 * and stored on that definition. Acceptance needs both the configured status code and the
 * configured JSON value at the pointer. A reply that is not JSON counts as a refusal, while any
 * other failure is logged and turned into a service error.
 */
package com.ellefen.cloudservice.plugins.auth.rest;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.plugins.auth.hdp.AuthPlugin;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.AuthConfig;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Checks a user against a REST service. The request is the definition's: its URL with the query
 * parameters added, its method, headers and, for POST and PUT, the body of its content type; in
 * the body and in the values of the query parameters and headers, ${user} and ${password} stand
 * for the user's name and password. The user is accepted when the answer has the ResponseCode and
 * its JSON has at ResponsePath (a JSON pointer such as /a/b/c) the value ResponseValue, written as
 * JSON ("\"OK\"" for the string OK, "true", "1").
 */
public class RestAuthentication extends AuthPlugin {

    /**
     * Placeholder replaced by the user name in query values, header values and the body.
     */
    public static final String USER = "${user}";
    public static final String PASSWORD = "${password}";

    public RestAuthentication(Environment environment, AuthConfig authConfig) throws ServiceException {
        super(environment, authConfig);
    }

    /**
     * The cast at the start of pluginAuthenticate relies on definitions for this plugin being of
     * this class.
     */
    @Override
    public Class<? extends AuthDefinition> getAuthDefinitionClass() {
        return AuthDefinitionRest.class;
    }

    @Override
    public boolean pluginAuthenticate(AuthDefinition authDefinition, String userName, String password, String dataSource,
                                      ThreadLocalContext context) throws ServiceException {
        AuthDefinitionRest rest = (AuthDefinitionRest) authDefinition;
        // A null password is substituted as the empty string, so the substitution always receives
        // a string for ${password}; the user name gets no such guard.
        String secret = password == null ? "" : password;
        try {
            URIBuilder uri = new URIBuilder(rest.url);
            if (rest.queryParams != null) {
                for (QueryParam p : rest.queryParams) {
                    // addParameter appends rather than replaces, so a name listed twice is sent
                    // twice; URIBuilder encodes the substituted value when the URI is built.
                    uri.addParameter(p.name, substitute(p.value, userName, secret));
                }
            }
            HttpRequestBase request;
            // The method is matched case-insensitively. An unknown method throws
            // IllegalArgumentException and a null method throws NullPointerException, and the
            // generic catch below turns either into error 222206058.
            switch (rest.method.toUpperCase()) {
            case "GET":
                request = new HttpGet(uri.build());
                break;
            case "DELETE":
                request = new HttpDelete(uri.build());
                break;
            case "POST":
            case "PUT":
                // POST and PUT share this case, so the method is tested again to pick the request
                // class.
                HttpEntityEnclosingRequestBase withBody = rest.method.equalsIgnoreCase("POST") ? new HttpPost(uri.build()) : new HttpPut(uri.build());
                // A content type that ContentType.parse cannot read fails the whole call through
                // the generic catch; the body also has its placeholders replaced.
                withBody.setEntity(new StringEntity(substitute(rest.postBody, userName, secret), ContentType.parse(rest.contentType)));
                request = withBody;
                break;
            default:
                throw new IllegalArgumentException("Method " + rest.method);
            }
            // Headers are added only after the request object exists, whatever the method.
            if (rest.httpHeaders != null) {
                for (HttpHeader h : rest.httpHeaders) {
                    request.addHeader(h.name, substitute(h.value, userName, secret));
                }
            }
            // One client for the service; without cookies, so no answer carries over to another user.
            synchronized (rest) {
                // Locking on the definition keeps two concurrent first calls from each building a
                // client; the client built here then serves every later call for this definition.
                if (rest.httpClient == null) {
                    rest.httpClient = HttpClients.custom().disableCookieManagement().build();
                }
            }
            // try-with-resources closes the response, which hands its connection back to the
            // shared client.
            try (CloseableHttpResponse response = rest.httpClient.execute(request)) {
                int code = response.getStatusLine().getStatusCode();
                // A reply without an entity is read as the empty string; UTF-8 is used only when
                // the reply names no charset.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // The status code is checked first, so a wrong code skips the JSON parse. The
                // value at the pointer is turned back into JSON text and compared exactly, so with
                // responsePath /status and the body {"status":"OK"}, the setting "\"OK\"" matches
                // while OK does not.
                boolean accepted = code == rest.responseCode && rest.responseValue.equals(JsonUtil.parse(body).at(rest.responsePath).toString());
                // Refusals are logged only when the context has CONFIG logging, and only the auth
                // service name and the status code are written.
                if (!accepted && context.isConfig()) {
                    context.beginMessage("REST authentication refused");
                    context.appendField("authService", authConfig.getName());
                    context.appendField("responseCode", code);
                    context.logConfig();
                }
                return accepted;
            }
        } catch (JsonException e) {
            // the answer is no JSON
            return false;
        } catch (Exception e) {
            // Anything other than a JSON failure is logged at INFO with the exception and rethrown
            // as error 222206058, rather than returning false. This includes a bad URL, an unknown
            // method or an I/O failure.
            context.beginMessage("RestAuthentication.pluginAuthenticate()");
            context.appendException("exception", e);
            context.logInfo();
            throw context.createError(222206058, e);
        }
    }

    /**
     * Replaces ${user} first and ${password} second, each in its own pass; the password pass runs
     * over the result of the user pass, so ${password} text arriving inside the user name is
     * replaced too.
     */
    private static String substitute(String text, String userName, String password) {
        return AuthDefinition.substituteEscapes(AuthDefinition.substituteEscapes(text, USER, userName), PASSWORD, password);
    }
}
