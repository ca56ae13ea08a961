/*
 * Creates or updates a user through the service's own admin REST API. provision runs a fixed
 * sequence of calls over one HTTP client: it looks up the tenant, its roles and its users, then
 * POSTs or PUTs the user, then PUTs its identity-provider link. Each call goes through send, which
 * adds Basic authentication and turns any non-2xx answer into an IOException. findId matches names
 * in the JSON lists the API returns. An instance keeps only the API URL, the header and a mapper,
 * so one can serve many calls.
 */
package com.ellefen.cloudservice.plugins.auth.pdc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Provisions the user of a PDC assertion through the admin API of this service (hdpUrl followed by
 * /api/admin), signed in as the PDC service account: the user of that name in the tenant the
 * assertion names is found, or made with a random password (it signs in through assertions only);
 * it gets the roles of the assertion that the tenant has (others are skipped) and becomes the
 * authentication service's user of that name (PUT /users/{id}/identityprovider), which is how
 * the sign-in through the service finds it.
 */
public class UserProvisioner {
    private final String apiUrl;
    private final String authorization;
    private final Logger logger;
    private final ObjectMapper mapper = new ObjectMapper();

    public UserProvisioner(String hdpUrl, String username, String password, Logger logger) {
        this.apiUrl = hdpUrl.replaceAll("/+$", "") + "/api/admin";
        // Built once and sent on every request as HTTP Basic: the name and password joined by a
        // colon, encoded in UTF-8 and then Base64.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.logger = logger;
    }

    /**
     * The id of the provisioned user. A tenant that does not exist, or an admin API call that
     * fails, throws.
     */
    public int provision(String username, String tenantName, String authServiceName, List<String> roles) throws IOException {
        // One client per provisioning, closed when the call ends, so no connection outlives it.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            long tenantId = findId(send(client, new HttpGet(apiUrl + "/tenants"), null).get("tenants"), "name", tenantName);
            if (tenantId < 0) {
                // Nothing is created or changed when the tenant is missing.
                throw new IOException("Tenant " + tenantName + " does not exist");
            }
            JsonNode tenantRoles = send(client, new HttpGet(apiUrl + "/roles?tenantid=" + tenantId), null).get("roles");
            ObjectNode user = mapper.createObjectNode();
            user.put("userName", username);
            user.put("tenantId", tenantId);
            ArrayNode roleIds = user.putArray("roles");
            // Roles are matched by exact name; a role the tenant lacks is logged and left out, so
            // the user gets only the roles that exist, possibly none.
            for (String role : roles) {
                long roleId = findId(tenantRoles, "name", role);
                if (roleId < 0) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Role {0} of tenant {1} does not exist", new Object[]{role, tenantName});
                    }
                } else {
                    roleIds.add(roleId);
                }
            }
            long userId = findId(send(client, new HttpGet(apiUrl + "/users?tenantid=" + tenantId), null).get("users"), "userName", username);
            if (userId < 0) {
                // 24 random bytes give a 32-character Base64 password that is never returned or
                // logged.
                byte[] secret = new byte[24];
                new SecureRandom().nextBytes(secret);
                user.put("password", Base64.getEncoder().encodeToString(secret));
                userId = send(client, new HttpPost(apiUrl + "/users"), user).get("id").asLong();
            } else {
                // An existing user is sent the same body with no password field, so no new
                // password goes with the update.
                send(client, new HttpPut(apiUrl + "/users/" + userId), user);
            }
            ObjectNode identity = mapper.createObjectNode();
            identity.put("authServiceName", authServiceName);
            identity.put("authUserName", username);
            // Runs for new and existing users alike, linking the name to the authentication
            // service each time.
            send(client, new HttpPut(apiUrl + "/users/" + userId + "/identityprovider"), identity);
            return (int) userId;
        }
    }

    /** The id of the element whose field has the value; -1 for none. */
    private static long findId(JsonNode list, String field, String value) {
        for (JsonNode element : list) {
            // Exact, case-sensitive comparison, and the first match wins; path gives empty text
            // for an element without the field, so such an element never matches a non-empty
            // value.
            if (value.equals(element.path(field).asText())) {
                return element.get("id").asLong();
            }
        }
        return -1;
    }

    /** The answer's JSON (an empty object for none); an answer other than 2xx throws. */
    private JsonNode send(CloseableHttpClient client, HttpRequestBase request, JsonNode body) throws IOException {
        request.setHeader("Authorization", authorization);
        request.setHeader("Accept", "application/json");
        // Only POST and PUT are given a body; every GET call passes null.
        if (body != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status outside 200-299 throws: 204 passes, while 404 and 500 throw with the
            // method, URI, status and answer text.
            if (status / 100 != 2) {
                throw new IOException(request.getMethod() + " " + request.getURI() + " answered " + status + ": " + text);
            }
            // An empty answer, such as a 204 without an entity, becomes an empty object so callers
            // can call get on it.
            return text.isEmpty() ? mapper.createObjectNode() : mapper.readTree(text);
        }
    }
}
