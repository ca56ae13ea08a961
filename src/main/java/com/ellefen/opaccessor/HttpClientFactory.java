package com.ellefen.opaccessor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;

import com.ellefen.opaccessor.shared.ProxySettings;

/**
 * The standard Apache Client Factory.
 */
public class HttpClientFactory {
    /**
     * Create a default client.
     */
    static public CloseableHttpClient createDefaultClient(int timeout) {
        // In HttpClient a timeout of 0 means wait indefinitely, and a negative value leaves the
        // system default.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setCookieSpec("standard").setStaleConnectionCheckEnabled(true).build();
        return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Create a client based on settings of the Client factory.
     * @param settings The Client factory.
     * @param context A client context where we can store credentials.
     * @return The Apache client.
     */
    static public CloseableHttpClient createClient(ProxySettings settings, HttpClientContext context, int timeout) {
        if(settings.isValid() ) {
            // Proxy auth type 2 selects NTLM; any other value falls back to Basic.
            if (settings.getAuthType() == 2) {
                return createNtlmClient(settings, context, timeout);
            } else {
                return createBasicAuthClient(settings, context, timeout);
            }
        } else {
            return HttpClientFactory.createDefaultClient(timeout);
        }
    }

    /**
     * Create a Basic authentication client. 
     * @param settings The Client factory.
     * @param context A client context where we can store credentials.
     * @return The Apache client.
     */
    static public CloseableHttpClient createBasicAuthClient(ProxySettings settings, HttpClientContext context, int timeout) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
            new AuthScope(settings.getHost(),settings.getPortNumber()), 
            new UsernamePasswordCredentials(settings.getUser(), settings.getPassword()));
        // The Basic client holds its credentials only in this context, so requests must be
        // executed with the same context for proxy authentication to work. The NTLM client also
        // registers them as the client default. context must not be null.
        context.setCredentialsProvider(credentialsProvider);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setCookieSpec("standard").setStaleConnectionCheckEnabled(true).build();
        HttpHost proxy = new HttpHost(settings.getHost(), settings.getPortNumber());
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

        return HttpClients.custom().setRoutePlanner(routePlanner).setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Create NTLM authentication client.
     * @param settings The client settings.
     * @param context The httpclient context where we can store credentials.
     * @return An Apache client.
     */
    static public CloseableHttpClient createNtlmClient(ProxySettings settings, HttpClientContext context, int timeout) {
        // Register as proxy too.
        NTCredentials ntCredentials = new NTCredentials(settings.getUser(), settings.getPassword(), "", settings.getDomain());
        // The workstation is left empty. The AuthScope limits the credentials to the proxy host
        // and port.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(settings.getHost(),settings.getPortNumber()), ntCredentials);
        context.setCredentialsProvider(credentialsProvider);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setCookieSpec("standard").setStaleConnectionCheckEnabled(true).build();
        HttpHost proxy = new HttpHost(settings.getHost(), settings.getPortNumber());
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

        return HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).setRoutePlanner(routePlanner).setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Read the response body from the http response with UTF-8 encoding (JSON standard).
     * @param response The response from which to pull the body.
     * @return A string representing the body.
     * @throws IOException is thrown when the entity isn't readable (network or protocol issues).
     */
    static public String readResponseBody(HttpResponse response) throws IOException {
        return readResponseBodyWithCharset(response, "UTF-8");
    }

    /**
     * Read the response body from the http response with a defined encoding.
     * @param response The response from which to pull the body.
     * @param charset The name of the charset used to decode the body.
     * @return A string representing the body.
     * @throws IOException is thrown when the entity isn't readable (network or protocol issues).
     */
    static public String readResponseBodyWithCharset(HttpResponse response, String charset) throws IOException {
        int currentCharCount=0;
        char cbuf[] = new char[4096];
        StringBuilder computedResponse = new StringBuilder();

        // Try-with-resources closes the entity stream. read returns -1 at the end, which ends the
        // loop. A response without an entity throws NullPointerException.
        try (InputStreamReader inputStreamReader = new InputStreamReader(response.getEntity().getContent(), charset)) {
            while (currentCharCount >= 0) { 
                currentCharCount = inputStreamReader.read(cbuf); 
                if (currentCharCount > 0) {
                    computedResponse.append(cbuf, 0, currentCharCount);
                }
            }
            return computedResponse.toString();
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Build an uri from the host's scheme, name and port and the given path.
     * @param host The target host used for connection.
     * @param path A full path.
     * @return an Uri with its components escaped.
     * @throws URISyntaxException when the parts cannot form a valid URI.
     */
    static public URI buildUri(HttpHost host, String path) throws URISyntaxException {
        URI u;
        try {
            u = URI.create(host.getSchemeName() + "://" + host.getHostName() + path);
        } catch (IllegalArgumentException e) {
            return new URI(host.getSchemeName(), null, host.getHostName(), host.getPort(), path, null, null);
        }
        return new URI(u.getScheme(), u.getUserInfo(), u.getHost(), host.getPort(),
                u.getPath(), u.getQuery(), u.getFragment());
    }
}
