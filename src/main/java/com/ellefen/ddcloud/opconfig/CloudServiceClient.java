package com.ellefen.ddcloud.opconfig;

import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.ProxyHelper;
import com.ellefen.opaccessor.shared.ProxySettings;
import com.ellefen.opc.OpcUtils;
import com.ellefen.opc.OpcWebSocket;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;

public class CloudServiceClient
{

    private static final String REST_PROTO_NAME = "RestProto";

    // Authentication token path
    private static final String AUTH_PATH = "/cloudservice/CloudSql/auth";

    private static final String DEVICES_PATH = "/cloudservice/CloudSql/devices";

    private static final String CONNECTORS_PATH = "/api/mgmt/connectors";

    // Device id used to request an OPA routing key.
    private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * This header carries the routing key in notification and OPA requests, and fetchOpaRoutingKey
     * reads it back from the device response.
     */
    private static final String HOST_HEADER = "X-DataDirect-OPC-Host";

    private static final String AUTH_TOKEN_HEADER = "X-DataDirect-Easyl-AuthToken";

    private static final String HOST_ID_HEADER = "X-DataDirect-OPAS-HostId";

    private static final String RESPONSE_HEADER = "X-DataDirect-OPAS-Response";

    public static final String CONNECTORS_API_PATH = "/api/mgmt/connectors";

    private static final String INCLUDE_GROUPS_QUERY = "?includeGroups=true";

    private static final String DETAILS_QUERY = "?details=true";

    private static final String GROUPS_KEY = "groups";

    private static final String IS_GROUP_MEMBER_KEY = "isGroupMember";

    private static final String CONNECTOR_GROUP_IDS_KEY = "connectorGroupIds";

    private static final String CONNECTOR_ID_KEY = "connectorID";

    private static final String AUTH_USER_KEY = "authUser";

    private static final String LABEL_KEY = "label";

    static MainFrame parentWindow;

    public static ServerSettings settings;

    /**
     * Whether the user id (owner) of this connector may be changed or reassigned. Both start
     * allowed: the group check and the cloud service decide when the change is sent.
     */
    public static class OwnerStatus
    {
        boolean changeOwner = true;

        boolean reassignOwner = true;

        public Exception lastError;

        public boolean canChangeOwner()
        {
            return changeOwner;
        }

        public boolean canReassignOwner()
        {
            return reassignOwner;
        }
    }

    public static final OwnerStatus ownerStatus = new OwnerStatus();

    public static String getZeroUuid()
    {
        return ZERO_UUID;
    }

    public static String getHostHeader()
    {
        return HOST_HEADER;
    }

    public static String getAuthTokenHeader()
    {
        return AUTH_TOKEN_HEADER;
    }

    public static String getHostIdHeader()
    {
        return HOST_ID_HEADER;
    }

    public static String getResponseHeader()
    {
        return RESPONSE_HEADER;
    }

    public static void setParentWindow(MainFrame window)
    {
        parentWindow = window;
    }

    /**
     * Returns the global ServerSettings object
     * 
     * @return ServerSettings object
     */
    public static ServerSettings getSettings()
    {
        return settings;
    }

    /**
     * Initializes the global ServerSettings object if it has not yet been created. If the
     * ServerSettings object has been created previously this method does nothing
     * 
     * @param baseDir
     *            If this is the first call to the method then baseDir is passed to the ServerSettings
     *            constructor as the same argument. For subsequent calls this argument is ignored.
     * 
     * @param cmdLine
     *            The same argument as ServerSettings constructor, but if ServerSettings object has already
     *            been created this argument is ignored.
     */
    public static void initSettings(String baseDir, boolean cmdLine)
    {
        if (settings == null)
            settings = new ServerSettings(baseDir, cmdLine);
    }

    /**
     * Reads all the data from the HTTP response InputStream. If an exception occurs while attempting
     * to read the data an ErrorCodeException is thrown, otherwise this method returns a String containing
     * the HTTP response content.
     * 
     * @param response
     *            The HTTP response that data is to be read from
     * 
     * @return A String containing the response content
     * 
     * @throws ErrorCodeException
     *             if an exception occurs while attempting to read the content
     */
    public static String readBody(HttpResponse response) throws ErrorCodeException
    {
        // This always decodes as UTF-8, whatever Content-Type the response declares.
        return readBodyWithCharset(response, "UTF-8");
    }

    /**
     * Reads all the data from the HTTP response InputStream using charset. If an exception occurs while attempting
     * to read the data an ErrorCodeException is thrown, otherwise this method returns a String containing
     * the HTTP response content.
     * 
     * @param response
     *            The HTTP response that data is to be read from
     * @param charset
     *            The charset to use to read the data
     * 
     * @return A String containing the response content
     * 
     * @throws ErrorCodeException
     *             if an exception occurs while attempting to read the content
     */
    public static String readBodyWithCharset(HttpResponse response, String charset) throws ErrorCodeException
    {
        // Reading continues until read returns -1. The 4096 char buffer bounds each read, not the
        // body size. An IOException is reported under the ServerError name.
        InputStreamReader reader = null;
        char[] chars = new char[4096];
        int size = 0;
        StringBuilder builder = new StringBuilder();

        try
        {
            reader = new InputStreamReader(response.getEntity().getContent(), charset);

            while (size >= 0)
            {
                size = reader.read(chars);
                if (size > 0)
                    builder.append(chars, 0, size);
            }
            return builder.toString();
        }
        catch (IOException e)
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Error getting HTTP Content: " + e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    private static String defaultHost = "service.datadirectcloud.com";

    /**
     * The defaults apply only when neither the environment nor settings.properties supplies a
     * value. The port is kept as text so "http" and "https" are accepted too.
     */
    public static void setDefaultHost(String host)
    {
        defaultHost = host;
    }

    private static String defaultPort = "443";

    public static void setDefaultPort(String port)
    {
        defaultPort = port;
    }

    /**
     * Returns an {@code HttpHost} object for the Cloud Service. The host is returned based on the following priority:
     * first the environment variables {@code restHost}, {@code restPort}, {@code restProto},
     * then the property file, then the default host and port.
     * 
     * @param badPortErrorMessage
     *            If this is false there is no action taken if the port is invalid. If true an error
     *            message will be displayed it an invalid port value is detected.
     * 
     * @return The {@code HttpHost} object with host name, port number and protocol,
     *         or {@code null} if the port is invalid
     */
    public static HttpHost resolveHost(boolean badPortErrorMessage)
    {
        // Each field is looked up in this order: environment variable, then settings.properties,
        // then defaultHost/defaultPort. Environment variables are skipped in command-line mode.
        // settings must be initialised first. The protocol has no default value and is derived
        // below.
        String host = null;
        String port = null;
        String protocol = null;
        if (!OPConnectorConfig.isCommandLineMode())
        {
            host = System.getenv("restHost");
            port = System.getenv("restPort");
            protocol = System.getenv("restProto");
        }

        if (host == null) host = settings.properties.getProperty("RestServer");
        if (port == null) port = settings.properties.getProperty("RestPort");
        if (protocol == null) protocol = settings.properties.getProperty(REST_PROTO_NAME);

        if (host == null) host = defaultHost;
        if (port == null) port = defaultPort;

        if (protocol == null)
        {
            // Use https unless bit 1 of the connection type is clear and the port
            // neither ends in 443 nor is "https".
            int connectionType = Integer.parseInt(settings.properties.getProperty("ConnectionType", "3"));
            // With ConnectionType "2" (0x01 clear), port "8443" gives tail "443" and https, while
            // port "8080" gives http. With the default ConnectionType "3" the result is always
            // https. A non-integer ConnectionType throws NumberFormatException here, outside the
            // try below.
            int len = port.length();
            String portTail = len > 3 ? port.substring(len - 3, len) : port;
            protocol = (0 == (connectionType & 0x01) && !portTail.equals("443") && !port.equals("https")) ? "http" : "https";
        }

        // The port string could be "nnn", "http" or "https". Validate the port as a number
        // first, but if it fails to be an integer check if it's "http" or "https".
        // If the string is "http" the port is 8080, if it's "https" then
        // the port is 443.

        try
        {
            // The named ports override any protocol chosen above, so RestProto "https" with
            // RestPort "http" ends as http on 8080. Only a non-numeric port is rejected; a numeric
            // value is not range-checked here.
            Integer.parseInt(port);
        }
        catch (Throwable t)
        {
            // Not an integer - may be "http" or "https".
            if (port.equalsIgnoreCase("https"))
            {
                port = "443";
                protocol = "https";
            }
            else if (port.equalsIgnoreCase("http"))
            {
                port = "8080";
                protocol = "http";
            }
            else
            {
                if (badPortErrorMessage)
                {
                    JOptionPane.showMessageDialog(parentWindow, "Invalid port: " + port, "Error", JOptionPane.ERROR_MESSAGE);
                }
                // The dialog appears only when badPortErrorMessage is true. sendGetRequest and
                // sendPutRequest turn this null into an error message.
                return null;
            }
        }
        return new HttpHost(host, Integer.parseInt(port), protocol);
    }

    /**
     * Returns a string describing an HTTP status code.
     */
    public static String httpStatusName(int status)
    {
        // Every status not listed, including 404 and other 4xx codes, maps to "ServerError", so
        // callers that need the exact code keep the number themselves.
        switch (status)
        {
            case HttpStatus.SC_OK:
                return "OK";
            case HttpStatus.SC_UNAUTHORIZED:
                return "Unauthorized";
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                return "ProxyAuthRequired";
            default:
                return "ServerError";
        }
    }

    /**
     * Tests the user id and password credentials and returns the result. The
     * authorization process uses a connection to the Cloud Service.
     * 
     * @param credentials
     *            The user id and password to use for authorization. This cannot be {@code null}.
     * @param proxy
     *            The proxy settings.
     * 
     * @return "Authorized" if successful, otherwise a "ToolError" message or a server status name such as
     *         "Unauthorized"
     */
    public static String testAuthorization(Credentials credentials, ProxySettings proxy)
    {
        // This returns "Authorized", a name from httpStatusName, or "ToolError : " followed by a
        // message. The three-argument overload relies on the exact "Authorized" text. An invalid
        // port gives a null host, which fails in buildUri and comes back as a ToolError.
        String returnValue;
        HttpClientContext context = new HttpClientContext();
        CloseableHttpClient client = null;
        try
        {
            HttpHost host = resolveHost(true);
            client = createClient(credentials, proxy, context, host, 10000);
            URI uri = buildUri(host, AUTH_PATH);
            HttpPost post = new HttpPost(uri);
            addAuthHeader(credentials, post);
            HttpResponse response;
            try
            {
                response = client.execute(post, context);
            }
            catch (IOException ioe)
            {
                return "ToolError : " + ioe.getLocalizedMessage();
            }

            int status = response.getStatusLine().getStatusCode();
            // discard the body
            EntityUtils.consumeQuietly(response.getEntity());

            switch (status)
            {
                case HttpStatus.SC_OK:
                    returnValue = "Authorized";
                    break;

                default:
                // Not successful. Return the status name.
                {
                    returnValue = httpStatusName(status);
                }
            }
            return returnValue;
        }
        catch (Exception e)
        {
            return "ToolError : " + e.getLocalizedMessage();
        }
        finally
        {
            if (null != client)
            {
                try
                {
                    client.close();
                }
                catch (IOException ioe)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Builds and returns a connectivity report.
     *
     * @param credentials
     *            Authentication credentials
     * @param proxy
     *            ProxyServer definition
     * 
     * @return The status as a string.
     */
    public static String buildConnectionReport(Credentials credentials, ProxySettings proxy)
    {
        // The report runs in this order: proxy line, Cloud Service authorisation, notification
        // transports, On Premise Access Server, then the connector service. Every check appends
        // its text to the same builder.
        StringBuilder returnValue = new StringBuilder();
        StringBuilder attempts = new StringBuilder();
        boolean success = false;

        Properties p = settings.properties;

        if (proxy.isValid())
        {
            ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(proxy.getHost(), proxy.getPortText());
            returnValue.append("Proxy " + endpoint.message + "\n");
        }

        // If the environment variable SKIP_SSL is set to "true" use HTTP.
        String skipSSL = System.getenv("SKIP_SSL");
        // SKIP_SSL rewrites the shared settings.properties, not a copy, so every later resolveHost
        // call and transport check in this process uses plain HTTP and TCP. RestPortHttp must be
        // set, because Properties rejects a null value with a NullPointerException.
        // NotificationConnection 2 is NOTIFY_TCP alone.
        if (skipSSL != null && skipSSL.equalsIgnoreCase("true"))
        {
            String restPortHttp = p.getProperty("RestPortHttp");
            p.setProperty("ConnectionType", "0");
            p.setProperty(REST_PROTO_NAME, "http");
            p.setProperty("RestPort", restPortHttp);
            p.setProperty("NotificationConnection", Integer.toString(2));
            p.setProperty("TcpPort", restPortHttp);
            p.setProperty("OnPremisePort", restPortHttp);
        }

        boolean status = testAuthorization(credentials, proxy, returnValue);
        returnValue.append("\nConnected to Cloud Service: " + status + "\n");

        // If the notification methods are missing or invalid use all types.
        int notificationMethods;

        try
        {
            // "2" tests TCP only. "0" becomes 3, which tests UDP then TCP but not SSL. A missing
            // or non-numeric value becomes 7, which tests all three.
            notificationMethods = Integer.parseInt(p.getProperty("NotificationConnection"));
            if (notificationMethods == 0)
                notificationMethods = 3;
        }
        catch (Exception e)
        {
            notificationMethods = 7;
        }

        // Transports are tried in the order UDP, TCP, SSL, and the first success skips the rest.
        // With mask 7 and a working UDP server, TCP and SSL never appear in the report.
        if (0 != (notificationMethods & NOTIFY_UDP))
        {
            attempts.setLength(0);
            success = testUdpConnection(p, attempts);
            returnValue.append(attempts.toString());
        }

        if (!success && 0 != (notificationMethods & NOTIFY_TCP))
        {
            attempts.setLength(0);
            success = testTcpConnection(proxy, p, attempts);
            returnValue.append(attempts.toString());
        }

        if (!success && 0 != (notificationMethods & NOTIFY_SSL))
        {
            attempts.setLength(0);
            success = testSslConnection(proxy, p, attempts);
            returnValue.append(attempts.toString());
        }

        returnValue.append("\nConnected to Notification Server: " + success + "\n");

        returnValue.append("\nConnected to On Premise Access Server: " + testOnPremiseConnection(credentials, proxy, p, returnValue) + "\n");

        // The return value is discarded; only the text this check appends reaches the report.
        testCloudConnector(p, returnValue);

        return returnValue.toString();
    }

    /**
     * Returns the status of the attempted connection to the Cloud Service. The connection success or details about
     * the failure are added to the supplied StringBuilder. Note the status is based on trying to authenticate.
     * 
     * @param proxy
     *            ProxyServer definition
     * 
     * @param allAttempts
     *            StringBuilder
     * @return true if the connection was successful.
     */
    public static boolean testAuthorization(Credentials credentials, ProxySettings proxy, StringBuilder allAttempts)
    {
        boolean returnValue = false;

        // The port must resolve; a null host from resolveHost is dereferenced here without a
        // catch.
        HttpHost host = resolveHost(true);
        ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(host.getHostName(), Integer.toString(host.getPort()));
        allAttempts.append(endpoint.message);
        allAttempts.append(" ");
        allAttempts.append(host.getSchemeName().equals("https") ? "HTTPS" : "HTTP");

        String status = testAuthorization(credentials, proxy);

        if (status.equals("Authorized"))
        {
            allAttempts.append(" OK");
            returnValue = true;
        }
        else
        {
            allAttempts.append(" FAILED due to " + status);
        }
        return returnValue;
    }

    /**
     * Returns a true if the UDP server is available.
     * 
     * @param props
     *            Service configuration and settings
     * @param allAttempts
     *            StringBuilder
     * @return true if the connection was successful.
     */
    public static boolean testUdpConnection(Properties props, StringBuilder allAttempts)
    {
        // Any non-empty datagram within 10 seconds counts as success; unlike the TCP and SSL
        // checks, its content is not inspected. When endpoint.connected is false nothing is sent
        // and only the endpoint message is recorded.
        allAttempts.append("\n");
        boolean returnValue = false;
        ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(props.getProperty("UdpServer"), props.getProperty("UdpPort"));
        allAttempts.append(endpoint.message + " UDP");

        if (endpoint.connected)
        {
            try
            {
                byte[] buffer = new byte[16];
                DatagramSocket socket = new DatagramSocket();
                InetSocketAddress address = new InetSocketAddress(endpoint.host, endpoint.port);

                socket.setSoTimeout(10000); // 10 seconds

                socket.send(new DatagramPacket(PROBE_BYTES, PROBE_BYTES.length, address));

                // This will timeout with an exception if no response.
                DatagramPacket data = new DatagramPacket(buffer, buffer.length, address);
                socket.receive(data);

                int size = data.getLength();
                socket.close();
                if (size > 0)
                {
                    allAttempts.append(" OK");
                    returnValue = true;
                }
                else
                {
                    throw new RuntimeException("No data returned.");
                }
            }
            catch (Exception e)
            {
                allAttempts.append("  FAILED due to " + e.getLocalizedMessage());
            }
        }
        return returnValue;
    }

    /**
     * Returns a true if the TCP server is available.
     * 
     * @param proxy
     *            The proxy settings
     * @param props
     *            Service configuration and settings
     * @param allAttempts
     *            StringBuilder
     * 
     * @return true if the connection was successful.
     */
    public static boolean testTcpConnection(ProxySettings proxy, Properties props, StringBuilder allAttempts)
    {
        // This uses TcpServer and TcpPort, going through the proxy when it is valid.
        // try-with-resources closes the socket whatever verifyNotificationSocket does.
        allAttempts.append("\n");
        ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(props.getProperty("TcpServer"), props.getProperty("TcpPort"));
        allAttempts.append(endpoint.message + " TCP");

        if (endpoint.connected)
        {
            try (Socket socket = proxy.isValid() ? ProxyHelper.openProxySocket(endpoint, proxy) : ProxyHelper.tryConnect(endpoint))
            {
                verifyNotificationSocket(socket, props, allAttempts);
                return true;
            }
            catch (Exception e)
            {
                allAttempts.append("  FAILED due to " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a true if the SSL server is available.
     * 
     * @param proxy
     *            The proxy settings
     * @param props
     *            Service configuration and settings
     * @param allAttempts
     *            StringBuilder
     *            
     * @return true if the connection was successful.
     */
    public static boolean testSslConnection(ProxySettings proxy, Properties props, StringBuilder allAttempts)
    {
        // This uses the same host as the TCP check, but the port comes from TcpPortSSL.
        allAttempts.append("\n");
        ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(props.getProperty("TcpServer"), props.getProperty("TcpPortSSL"));
        allAttempts.append(endpoint.message + " SSL");

        if (endpoint.connected)
        {
            try (Socket socket = proxy.isValid() ? ProxyHelper.openSslViaProxy(endpoint, proxy) : ProxyHelper.openSslDirect(endpoint))
            {
                verifyNotificationSocket(socket, props, allAttempts);
                return true;
            }
            catch (Exception e)
            {
                allAttempts.append("  FAILED due to " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }

    /*
     * Sends the probe to a notification server and checks for the reconnect response.
     *
     * When a routing key is set, a connect request is sent first and status 200 or 101 is expected.
     * For a WebSocket load balancer the socket is then wrapped before the probe is sent.
     */
    public static void verifyNotificationSocket(Socket socket, Properties props, StringBuilder allAttempts) throws IOException
    {
        // NotificationRoutingKey must be present in props, since isEmpty is called on it; an empty
        // value means the probe goes straight onto the socket with no connect request. Success
        // needs a non-empty read whose first byte is 6. Only the first of up to 16 bytes is looked
        // at.
        byte[] buffer = new byte[16];
        OutputStream os = socket.getOutputStream();

        String routingKey = props.getProperty("NotificationRoutingKey");
        routingKey = routingKey.isEmpty() ? null : routingKey;
        boolean useRoute = null != routingKey;

        String response = null;
        if (useRoute)
        {
            os.write(buildNotificationRequest(props).getBytes("UTF-8"));
            os.flush();

            response = OpcUtils.readHttpResponseHeaders(socket);
            // The status code is the second space or tab separated token of the header block. For
            // "HTTP/1.1 101 Switching Protocols", chunks[1] is "101". 101 is accepted for a
            // WebSocket upgrade and 200 for a plain route.
            String[] chunks = response.split("[ \t]");

            // CR LF pairs become the visible text <CR><LF> so the headers fit on one line of the
            // report. The split above runs first so it sees the raw text.
            response = response.replaceAll("\r\n", "<CR><LF>");
            if (!(chunks.length >= 2 && (chunks[1].equals("200") || chunks[1].equals("101"))))
            {
                throw new IOException("Invalid HTTP reponse.\r\n" + response);
            }

            boolean isWebSocket = "websocket".equalsIgnoreCase(props.getProperty("LoadBalancer"));
            if (isWebSocket)
            {
                // Wrap the current socket so further traffic goes through the WebSocket.
                socket = new OpcWebSocket(socket, true);
                os = socket.getOutputStream();
            }
        }

        os.write(PROBE_BYTES);
        os.flush();
        // This is taken from socket after the possible reassignment above, so with a WebSocket
        // load balancer the reply is read through the wrapper.
        InputStream is = socket.getInputStream();

        if (is.read(buffer) <= 0)
            throw new RuntimeException("No data returned.");
        else if (6 != buffer[0])
            throw new RuntimeException("Not the expected reconnect response.");

        allAttempts.append(" OK");
        if (useRoute)
        {
            allAttempts.append("\r\n" + response);
        }
    }

    // Builds the request that opens a TCP or SSL connection to the notification host.
    // Supports direct or route based transports.
    // Returns the request string.
    public static String buildNotificationRequest(Properties props) 
    {
        // Callers should have a non-empty NotificationRoutingKey. An empty value turns into null,
        // and string concatenation then writes the text null into the request. For key abc the
        // plain request is "GET /connect/abc HTTP/1.1\r\nX-DataDirect-OPC-Host:abc\r\n\r\n".
        String routingKey = props.getProperty("NotificationRoutingKey");
        routingKey = routingKey.isEmpty() ? null : routingKey;
        boolean isWebSocket = "websocket".equalsIgnoreCase(props.getProperty("LoadBalancer"));

        if (isWebSocket)
        {
            return (OpcUtils.wsCreateNsClientRequest(props.getProperty("TcpServer"), routingKey));
        }
        else
        {
            return "GET /connect/" + routingKey + " HTTP/1.1\r\n" + HOST_HEADER + ":" + routingKey + "\r\n\r\n";
        }
    }

    /**
     * Returns true if the Cloud Connector service is running.
     * 
     * @param props
     *            Service configuration and settings
     * @param allAttempts
     *            StringBuilder
     *            
     * @return true if the service is running.
     */
    public static boolean testCloudConnector(Properties props, StringBuilder allAttempts)
    {
        allAttempts.append("\n");
        return checkServiceStatus("CloudConnectorService", props, allAttempts);
    }

    /**
     * Returns a true if the On Premise server is available.
     * 
     * Note that the returned message is different for different transport types.
     * 
     * @param cred
     *            Authentication credentials
     * @param proxy
     *            The proxy settings
     * @param props
     *            Service configuration and settings
     * @param allAttempts
     *            StringBuilder
     *            
     * @return true if the connection was successful.
     */
    public static boolean testOnPremiseConnection(Credentials cred, ProxySettings proxy, Properties props, StringBuilder allAttempts)
    {
        // The check passes only when the server answers 400 with x-datadirect-opas-waiting-count
        // equal to "0". Any other status or count is reported as a failure.
        allAttempts.append("\n");
        boolean returnValue = false;
        ProxyHelper.Endpoint endpoint = new ProxyHelper.Endpoint(props.getProperty("OnPremiseServer"), props.getProperty("OnPremisePort"));

        if (endpoint.connected)
        {
            // SSL if bit 2 of the connection type is set or the port ends in 443
            int connectionType = Integer.parseInt(props.getProperty("ConnectionType", "3"));
            String portstring = String.valueOf(endpoint.port);

            int len = portstring.length();
            // For port 8443 with ConnectionType 1, SSL is used. For port 8080 with ConnectionType
            // 1, TCP is used. The default ConnectionType 3 always gives SSL. Ports shorter than
            // three digits skip the suffix test.
            boolean isSSL = 0 != (connectionType & 0x02) || (len > 2 && portstring.substring(len - 3).equals("443"));

            allAttempts.append(endpoint.message + (isSSL ? " SSL" : " TCP"));

            try (Socket socket = isSSL ? (proxy.isValid() ? ProxyHelper.openSslViaProxy(endpoint, proxy) : ProxyHelper.openSslDirect(endpoint))
                    : (proxy.isValid() ? ProxyHelper.openProxySocket(endpoint, proxy) : ProxyHelper.tryConnect(endpoint)))
            {

                String request = buildOpaRequest(cred, proxy, props, endpoint.host);

                DataOutputStream os = new DataOutputStream(socket.getOutputStream());
                os.write(request.getBytes("UTF-8"));
                os.flush();

                String response = OpcUtils.readHttpResponseHeaders(socket);
                Map<String, String> headers = OpcUtils.getHttpHeaderMap(response);
                if (!"400".equals(headers.get("HTTPSTATUS")))
                {
                    throw new RuntimeException("Invalid response from OPA connection " + headers.get("HTTP_FIRST_LINE"));
                }
                else if (!"0".equals(headers.get("x-datadirect-opas-waiting-count")))
                {
                    throw new RuntimeException("A waiting count header was not included in the OPA connection response");
                }

                allAttempts.append(" OK");
                // The expected 400 status line is relabelled so a passing check does not show "Bad
                // Request".
                allAttempts.append("\r\n" + response.replaceAll("\r\n", "<CR><LF>").replaceAll("400 Bad Request", "Expected Status"));
                returnValue = true;
            }
            catch (Exception e)
            {
                allAttempts.append("  FAILED due to " + e.getLocalizedMessage());
            }
        }
        return returnValue;
    }

    // Builds a raw HTTP request to connect to the on premise server.
    // Supports direct or route based transports.
    // Returns the request string.
    public static String buildOpaRequest(Credentials cred, ProxySettings proxy, Properties props, String targetHost) throws Exception
    {
        // NotificationRoutingKey must be present in props. Its value only decides whether to route
        // and is then replaced by a key fetched from the Cloud Service, which costs two HTTP
        // requests. If the device response lacks the host header the fetched key is empty and the
        // plain path ends in "/connect/".
        String routingKey = props.getProperty("NotificationRoutingKey");
        routingKey = routingKey.isEmpty() ? null : routingKey;
        boolean useRoute = null != routingKey;
        boolean isWebSocket = "websocket".equalsIgnoreCase(props.getProperty("LoadBalancer"));

        String request;
        if (useRoute)
        {
            routingKey = fetchOpaRoutingKey(cred, proxy);

            if (isWebSocket)
            {
                request = OpcUtils.wsCreateOpaClientRequest(
                        props.getProperty("OnPremiseServer"),
                        routingKey,
                        getZeroUuid());
            }
            else
            {
                request = "GET /connect/" + routingKey + " HTTP/1.1\r\n"
                        + getHostHeader() + ":" + routingKey + "\r\n"
                        + getResponseHeader() + ":200\r\n"
                        + "Host:" + targetHost + "\r\n"
                        + getHostIdHeader() + ":" + getZeroUuid() + "\r\n\r\n";
            }
        }
        else
        {
            request = "HTTP/1.1 200  OK\r\n" + getHostIdHeader() + ":" + getZeroUuid() + "DDTECHTEST\r\n\r\n";
        }

        return request;
    }

    /**
     * @param serviceName
     *            The name of the service to check
     */
    public static boolean checkServiceStatus(String serviceName, Properties settings, StringBuilder allAttempts)
    {
        // Any service name other than "CloudConnectorService" returns true with nothing appended.
        // The Windows service name queried comes from the property of that same name.
        String status, serviceNameToCheck;
        boolean returnValue = true;

        // Only the Cloud Connector service is checked.
        if (serviceName.equals("CloudConnectorService"))
        {
            serviceNameToCheck = settings.getProperty("CloudConnectorService");
            status = queryServiceState(serviceNameToCheck);
            if (status.equals("RUNNING"))
            {
                allAttempts.append("The service \"" + serviceNameToCheck + "\" is running\n");
            }
            else if (status.equals("STOPPED"))
            {
                returnValue = false;
                allAttempts.append("The service \"" + serviceNameToCheck + "\" is stopped\n");
            }
            else
            {
                returnValue = false;
                allAttempts.append("Checking the service status of \"" + serviceNameToCheck + "\" FAILED due to: " + status + "\n");
            }
        }
        return returnValue;
    }

    /**
     * This runs "sc query" through cmd.exe, so it only works on Windows. Any text on standard
     * error is returned as the state, and checkServiceStatus reports it as the failure reason.
     * STOPPED is tested before RUNNING, so output holding both words reads as stopped. An
     * exception returns its message.
     */
    private static String queryServiceState(String serviceName)
    {
        try
        {
            // "sc query" prints the service state, for example "STATE : 4 RUNNING".
            String cmdLine = "cmd.exe /c sc query " + serviceName;

            Process process = Runtime.getRuntime().exec(cmdLine);

            StringBuilder builder = new StringBuilder();
            StringBuilder errorBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int size = 0;
            int errorSize = 0;
            Reader reader = new InputStreamReader(process.getInputStream());
            Reader errorReader = new InputStreamReader(process.getErrorStream());

            // Both streams are read in turn until each has reported end of stream. read keeps
            // returning -1 after that, so the stream that ends first does not stop the loop.
            while (size >= 0 || errorSize >= 0)
            {
                size = reader.read(buffer);
                if (size > 0)
                    builder.append(buffer, 0, size);
                errorSize = errorReader.read(buffer);
                if (errorSize > 0)
                    errorBuilder.append(buffer, 0, errorSize);
            }

            if (errorBuilder.length() > 0)
                return errorBuilder.toString();

            String processOutput = builder.toString();
            if (processOutput.contains("STOPPED"))
                return "STOPPED";
            if (processOutput.contains("RUNNING"))
                return "RUNNING";

            return "The specified service does not exist as an installed service.";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    // Probe sent to a notification server
    private static final byte[] PROBE_BYTES =
    {
            (byte) 0x56,
            (byte) 0x4b,
            (byte) 0x1e,
            (byte) 0x09,
            (byte) 0x01,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05,
            (byte) 0x05
    };

    static final String MANIFEST_VERSION_PREFIX = "Implementation-Version: ";

    static final int MANIFEST_VERSION_PREFIX_LENGTH = MANIFEST_VERSION_PREFIX.length();

    public static String getCloudServiceVersion()
    {
        String revNo = "0.0.0.0";
        File war = new File(settings.getBaseDir() + "OPDAS" + File.separatorChar + "server" + File.separatorChar + "apps" + File.separatorChar + "cloudservice.war");
        if (war.exists())
        {
            try
            {
                JarFile warJar = new JarFile(war);
                try
                {
                    revNo = warJar.getManifest().getMainAttributes().getValue("Implementation-Version");
                }
                finally
                {
                    warJar.close();
                }
            }
            catch (Exception ex)
            {
                // Ignore and keep the default version
            }
        }

        return revNo;
    }

    /**
     * Sends a GetRequest to the Cloud Service to determine whether a Connector is in a Connector Group and throws an
     * ErrorCodeException if the Connector is part of a group
     * 
     * @param cred
     *            The user credentials
     * @param proxy
     *            The proxy settings
     * @param connectorId
     *            The id of the Connector to check
     * 
     * @throws ErrorCodeException
     *             if an exception occurs or the Connector belongs to a group
     */
    public static void checkNotInConnectorGroup(Credentials cred, ProxySettings proxy, String connectorId) throws ErrorCodeException
    {
        // This returns normally only when the server answers 200 and isGroupMember is not "true".
        // A missing groups object, isGroupMember field or connectorGroupIds list surfaces as a
        // NullPointerException and is reported as a JSON parse error.
        HttpResponseInfo response = sendGetRequest(cred, proxy, CONNECTORS_API_PATH + "/" + connectorId + INCLUDE_GROUPS_QUERY);

        if (null != response.getErrorMessage())
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Error determining whether Connector with id " + connectorId
                    + " is a member of a Connector Group\n   Caused By: " + response.getErrorMessage());
        }

        String body = response.getRequestName();
        StatusLine statusLine = response.getResponse().getStatusLine();
        int status = statusLine.getStatusCode();

        if (status == HttpStatus.SC_OK)
        {
            try
            {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jn = mapper.readTree(body);
                JsonNode groups = jn.get(GROUPS_KEY);
                // asText followed by parseBoolean accepts true in any case. Any other text or
                // number is taken as not a member.
                boolean isInGroup = Boolean.parseBoolean(groups.get(IS_GROUP_MEMBER_KEY).asText());
                if (isInGroup)
                {

                    StringBuffer msgBuffer = new StringBuffer();
                    msgBuffer.append("The user id for this connector can not be changed because it belongs to the following groups:\n");

                    JsonNode groupIds = groups.get(CONNECTOR_GROUP_IDS_KEY);
                    for (JsonNode groupId : groupIds)
                    {
                        msgBuffer.append("   " + groupId.asText() + "\n");
                    }
                    msgBuffer.append("This connector must be removed from all groups before the user id can be changed");
                    throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), msgBuffer.toString());
                }
            }
            catch (NullPointerException ex)
            {
                throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Error deteriminge whether Connector with id " + connectorId
                        + " is a member of a Connector Group\n   Caused By:  Error parsing the returned JSON");
            }
            catch (Exception ex)
            {
                // The group-member ErrorCodeException is thrown inside this try, so it is passed
                // through unchanged instead of being wrapped a second time.
                if (ex instanceof ErrorCodeException) throw (ErrorCodeException) ex;
                throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Error deteriminge whether Connector with id " + connectorId
                        + " is a member of a Connector Group\n   Caused By: " + ex);

            }
            return;
        }
        if (status == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_UNAUTHORIZED), "Invalid user id or password");
        }
        throw new ErrorCodeException(httpStatusName(status), "Error deteriming whether Connector with id " + connectorId
                + " is a member of a Connector Group\n   Request returned Status: " + status + " Message: " + statusLine.getReasonPhrase());
    }

    private static void addAuthHeader(Credentials cred, HttpRequest request) throws Exception
    {
        // This builds basic authentication from the UTF-8 bytes of username:password. User "a"
        // with password "b" gives "Basic YTpi".
        String encodedPassword = base64Encode((cred.getUsername() + ':' + cred.getPassword()).getBytes("UTF-8"));
        request.setHeader("Authorization", "Basic " + encodedPassword);
    }

    /**
     * Perform base64 encoding on an array of bytes.
     * 
     * @param bytes
     *            The bytes to encode.
     * 
     * @return The string of base64 characters.
     * 
     * @throws UnsupportedEncodingException
     */
    public static String base64Encode(byte[] bytes) throws UnsupportedEncodingException
    {
        // For example, the bytes of "a:b" encode to "YTpi".
        return new String(Base64.encodeBase64(bytes), "UTF-8");
    }

    /**
     * Sends a GetRequest to the Cloud Service
     * 
     * @param cred
     *            The user credentials
     * @param proxy
     *            The proxy settings
     * @param relativeURI
     *            The URI to use to send the Get Request
     * @return the HttpResponseInfo containing the HttpResponse or the error message if something goes wrong
     */
    public static HttpResponseInfo sendGetRequest(Credentials cred, ProxySettings proxy, String relativeURI)
    {
        // Failures are returned inside HttpResponseInfo rather than thrown, so callers check
        // getErrorMessage before getResponse. The body is read in full before the finally block
        // closes the client.
        HttpClientContext context = new HttpClientContext();
        CloseableHttpClient client = null;

        try
        {
            HttpHost host = resolveHost(true);

            if (host == null)
            {
                return new HttpResponseInfo("Error receiving information from server\n   Caused By:  Error getting the connection");
            }

            CloseableHttpResponse response;
            try
            {
                client = createClient(cred, proxy, context, host, 10000);

                URI uri = buildUri(host, relativeURI);
                HttpGet httpGet = new HttpGet(uri);
                addAuthHeader(cred, httpGet);

                response = client.execute(httpGet, context);
            }
            catch (Exception e)
            {
                return new HttpResponseInfo("Error requesting information from the server\n   Caused By: " + e.getLocalizedMessage());
            }

            String body;
            try
            {
                body = readBody(response);
            }
            catch (ErrorCodeException ec)
            {
                return new HttpResponseInfo("Error reading server response content\n Caused By: " + ec.getLocalizedMessage());
            }

            return new HttpResponseInfo(response, body);

        }
        finally
        {
            if (null != client)
            {
                try
                {
                    client.close();
                }
                catch (IOException ioe)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Sends an HTTP PUT request with a JSON payload to the Cloud Service
     * 
     * @param cred
     *            The user credentials
     * @param proxy
     *            The proxy settings
     * @param relativeURI
     *            The URI to send the PUT request
     * @param payload
     *            The payload to add to the request
     * @return the HttpResponseInfo containing the HttpResponse or the error message if something goes wrong
     */
    public static HttpResponseInfo sendPutRequest(Credentials cred, ProxySettings proxy, String relativeURI, String payload)
    {
        // This follows the same error contract as sendGetRequest.
        CloseableHttpClient client = null;
        try
        {
            HttpClientContext context = new HttpClientContext();

            HttpHost host = resolveHost(true);

            if (host == null)
            {
                return new HttpResponseInfo("Error receiving information from server\n   Caused By:  Error getting the connection");
            }

            try
            {
                // Proxy clients here time out after 1000 ms, against 10000 ms for the other
                // requests.
                client = createClient(cred, proxy, context, host, 1000);

                URI uri = buildUri(host, relativeURI);
                HttpPut httpPut = new HttpPut(uri);
                httpPut.addHeader("Content-Type", "application/json");
                httpPut.addHeader("Accept", "application/json");

                addAuthHeader(cred, httpPut);

                StringEntity stringEntity;
                try
                {
                    stringEntity = new StringEntity(payload);
                }
                catch (UnsupportedEncodingException e1)
                {
                    return new HttpResponseInfo("Error sending information to the server\n   Caused By:  Unsupported payload encoding");
                }
                httpPut.setEntity(stringEntity);

                HttpResponse response;

                response = client.execute(httpPut, context);

                String body;
                try
                {
                    body = readBody(response);
                }
                catch (ErrorCodeException ec)
                {
                    return new HttpResponseInfo("Error reading server response content\n Caused By: " + ec.getLocalizedMessage());
                }

                return new HttpResponseInfo(response, body);

            }
            catch (Exception e)
            {
                return new HttpResponseInfo("Error sending request to server\n Caused By: " + e.getLocalizedMessage());
            }
        }
        finally
        {
            if (null != client)
            {
                try
                {
                    client.close();
                }
                catch (IOException ioe)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Sends a Get request for the details of all connectors and returns the information as a list of maps.
     * Each map contains the details of a single connector.
     * 
     * @param cred
     *            The user credentials
     * @return the list of connector details
     * @throws ErrorCodeException
     *             if an error occurs getting information from the server
     */
    public static List<Map<String, Object>> listConnectors(Credentials cred, ProxySettings proxy) throws ErrorCodeException
    {

        // A reply that is not a JSON array yields an empty list, not an error. convertValue turns
        // nested JSON arrays into lists, which getAuthUsers relies on when it casts authUser.
        HttpResponseInfo response = sendGetRequest(cred, proxy, CONNECTORS_API_PATH + DETAILS_QUERY);
        if (null != response.getErrorMessage())
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), response.getErrorMessage());
        }
        List<Map<String, Object>> connectors = new ArrayList<Map<String, Object>>();

        String body = response.getRequestName();
        StatusLine statusLine = response.getResponse().getStatusLine();
        int status = statusLine.getStatusCode();

        if (status == HttpStatus.SC_OK)
        {
            try
            {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jN = mapper.readTree(body);

                if (jN.isArray())
                {
                    for (JsonNode connJN : jN)
                    {
                        Map<String, Object> connMap = mapper.convertValue(connJN, Map.class);
                        connectors.add(connMap);
                    }
                }
            }
            catch (NullPointerException ex)
            {
                throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR),
                        "Error getting connector labels for user\n   Caused By:  Error parsing the returned JSON");
            }
            catch (Exception ex)
            {
                if (ex instanceof ErrorCodeException) throw (ErrorCodeException) ex;
                throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Error getting connector labels for user\n   Caused By: "
                        + ex.getLocalizedMessage());
            }
            return connectors;
        }
        if (status == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new ErrorCodeException(httpStatusName(status), "Error getting connector labels for user\n   Caused By: Invalid user id or password");
        }
        throw new ErrorCodeException(httpStatusName(status), "Error getting connector labels for user\n   Request returned Status: " + status + " Message: "
                + statusLine.getReasonPhrase());
    }

    /**
     * Checks whether a label is unique
     * 
     * @param cred
     *            The user credentials
     * @param label
     *            The label to check for uniqueness
     * @return {@code true} if the label is unique otherwise {@code false},
     * @throws ErrorCodeException
     *             if an error occurs getting information from the server
     */
    public static boolean isLabelUnique(Credentials cred, ProxySettings proxy, String label) throws ErrorCodeException
    {
        // The comparison ignores case and skips connectors without a label. Every connector is
        // compared, including one that already carries the label being checked.
        List<Map<String, Object>> connList = listConnectors(cred, proxy);
        for (Map<String, Object> cMap : connList)
        {
            String connLabel = (String) cMap.get(LABEL_KEY);
            if (null != connLabel && connLabel.equalsIgnoreCase(label))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the label for a connector
     * 
     * @param cred
     *            The user credentials
     * @param connectorId
     *            The id of the connector that you want to find the label for
     * @return the label for the connector with the specified id or {@code null} if the connector is not found or an
     *         ErrorCodeException occurs
     */
    public static String getConnectorLabel(Credentials cred, ProxySettings proxy, String connectorId) throws ErrorCodeException
    {
        // A server error is shown in a dialog and becomes null, so ErrorCodeException from
        // listConnectors is not passed on. Ids match ignoring case, and the first match wins.
        List<Map<String, Object>> connectors;
        try
        {
            connectors = listConnectors(cred, proxy);
        }
        catch (ErrorCodeException ec)
        {
            JOptionPane.showMessageDialog(parentWindow, ec.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        for (Map<String, Object> connector : connectors)
        {
            String id = (String) connector.get(CONNECTOR_ID_KEY);
            if (null != id && id.equalsIgnoreCase(connectorId))
            {
                return (String) connector.get(LABEL_KEY);
            }
        }
        return null;
    }

    /**
     * Retrieves the list of authorized users for a Connector
     * 
     * @param cred
     *            The user credentials
     * @param connectorId
     *            The id of the connector that you want to find the authUser for
     * @return the authorized users, or an empty list if there are none or the connector is not found
     * @throws ErrorCodeException
     *             if an error occurs getting information from the server
     */
    public static List<String> getAuthUsers(Credentials cred, ProxySettings proxy, String connectorId) throws ErrorCodeException
    {
        // Ids match ignoring case, and the first match wins. A missing authUser value becomes an
        // empty list.
        List<Map<String, Object>> connectors = listConnectors(cred, proxy);

        for (Map<String, Object> connector : connectors)
        {
            String id = (String) connector.get(CONNECTOR_ID_KEY);
            if (null != id && id.equalsIgnoreCase(connectorId))
            {
                List<String> authUsers = (List<String>) connector.get(AUTH_USER_KEY);
                if (null == authUsers)
                {
                    authUsers = new ArrayList<String>();
                }
                return authUsers;
            }

        }
        return new ArrayList<String>();

    }

    /**
     * Sets the label for a Connector
     * 
     * @param cred
     *            The user credentials
     * @param connectorId
     *            The id of the connector to update
     * @param newLabel
     *            The label to set
     * @throws ErrorCodeException
     *             if an error occurs getting information from the server or updating the label
     */
    public static void setConnectorLabel(Credentials cred, ProxySettings proxy, String connectorId, String newLabel) throws ErrorCodeException
    {
        // Building the payload lists all connectors, so a label change costs a GET and then a PUT.
        // Only a 200 reply counts as success.
        String relativeURI = CONNECTORS_API_PATH + "/" + connectorId;
        String payload = buildLabelPayload(cred, proxy, connectorId, newLabel);

        HttpResponseInfo response = sendPutRequest(cred, proxy, relativeURI, payload);
        if (null == response.getResponse())
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), response.getErrorMessage());
        }

        StatusLine statusLine = response.getResponse().getStatusLine();

        int status = statusLine.getStatusCode();
        if (status == HttpStatus.SC_OK)
        {
            return;
        }
        if (status == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new ErrorCodeException(httpStatusName(status), "Invalid user id or password");
        }
        throw new ErrorCodeException(httpStatusName(status), "Error setting connector label for user\n   Request returned Status: " + status + " Message: "
                + statusLine.getReasonPhrase());
    }

    /**
     * Builds the payload for the label change request for a connector
     * 
     * @param cred
     *            The user credentials
     * @param connectorId
     *            The id of the connector to build the label update for
     * @param label
     *            The label to set
     * @return the label change JSON payload
     * @throws ErrorCodeException
     *             if an error occurs getting information from the server
     */
    public static String buildLabelPayload(Credentials cred, ProxySettings proxy, String connectorId, String label) throws ErrorCodeException
    {

        List<String> authUsers = getAuthUsers(cred, proxy, connectorId);

        if (null == authUsers) authUsers = new ArrayList<String>();

        // The current authUser list is fetched and sent back with the new label. For label A"B
        // with users u1 and u2 the payload is {"label":"A\"B","authUser":["u1","u2"]}. With no
        // users the array is empty.
        StringBuilder sb = new StringBuilder("{\"label\":\"" + escapeJson(label) + "\"," + "\"authUser\":[");

        int authSize = authUsers.size();

        for (String authUser : authUsers)
        {
            sb.append('\"').append(escapeJson(authUser)).append('\"');
            // Counting down puts a comma after every user but the last. For two users the count
            // goes to 1 (comma) and then 0 (no comma).
            if (0 != --authSize)
            {
                sb.append(',');
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    // Escapes a value for use inside a JSON string literal; null stays null.
    private static String escapeJson(String value)
    {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes; callers write those themselves.
        return null == value ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /*
     * Client factories: a plain client with timeouts, a proxy client with basic
     * authentication and a proxy client with NTLM authentication.
     */

    public static CloseableHttpClient createPlainClient(HttpHost host, int timeout)
    {
        // The same timeout, in milliseconds, covers connecting, waiting for data and leasing a
        // pooled connection. host is not used.
        RequestConfig.Builder configBuilder = RequestConfig.custom();

        RequestConfig config = configBuilder.setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setStaleConnectionCheckEnabled(true)
                .build();

        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }

    public static CloseableHttpClient createClient(Credentials cred, ProxySettings proxy, HttpClientContext context, HttpHost host, int timeout) throws Exception
    {
        // The timeout applies only to proxy clients. Without a valid proxy the library default
        // client is returned. host is not used on any path. Proxy auth type 2 selects NTLM; every
        // other value selects basic authentication.
        if (proxy.isValid())
        {
            // Auth type 2 uses NTLM
            if (proxy.getAuthType() == 2)
            {
                return createNtlmClient(cred, proxy, context, host, timeout);
            }
            else
            {
                return createBasicAuthClient(cred, proxy, context, host, timeout);
            }
        }
        else
        {
            return HttpClients.createDefault();
        }
    }

    public static CloseableHttpClient createBasicAuthClient(Credentials cred, ProxySettings proxy, HttpClientContext context, HttpHost host, int timeout) throws Exception
    {

        // The credentials go only on the context, not the client, so requests must be executed
        // with the same context passed in here or the proxy receives no credentials. cred is not
        // used; the proxy's own user and password are.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        credentialsProvider.setCredentials(
                new AuthScope(proxy.getHost(), proxy.getPortNumber()),
                new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword()));
        context.setCredentialsProvider(credentialsProvider);

        RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setStaleConnectionCheckEnabled(true)
                .build();

        HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPortNumber());
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);

        return HttpClients.custom().setRoutePlanner(routePlanner).setDefaultRequestConfig(config).build();
    }

    public static CloseableHttpClient createNtlmClient(Credentials cred, ProxySettings proxy, HttpClientContext context, HttpHost host, int timeout) throws Exception
    {
        NTCredentials ntlmCredentials;

        // The workstation name is empty and the domain comes from the proxy settings. Unlike the
        // basic client, the credentials are set both on the context and as the client default.
        ntlmCredentials = new NTCredentials(proxy.getUser(), proxy.getPassword(), "", proxy.getDomain());

        org.apache.http.client.CredentialsProvider httpCredentials = new BasicCredentialsProvider();
        httpCredentials.setCredentials(
                new AuthScope(proxy.getHost(), proxy.getPortNumber()),
                ntlmCredentials);
        context.setCredentialsProvider(httpCredentials);

        RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setStaleConnectionCheckEnabled(true)
                .build();

        HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPortNumber());
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);

        return HttpClients.custom().setDefaultCredentialsProvider(httpCredentials).setRoutePlanner(routePlanner).setDefaultRequestConfig(config).build();
    }

    public static URI buildUri(HttpHost host, String relativeUri) throws URISyntaxException
    {
        URI raw = URI.create(host.getSchemeName() + "://" + host.getHostName() + relativeUri);
        return new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), host.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
    }

    public static String fetchAuthKey(Credentials cred, ProxySettings proxy) throws Exception
    {
        // This posts basic credentials to AUTH_PATH and returns the "key" field of the JSON reply.
        // A non-200 status throws, and a reply without "key" fails with a NullPointerException.
        HttpHost host = resolveHost(true);
        HttpResponse response;

        HttpClientContext context = new HttpClientContext();

        try (CloseableHttpClient client = createClient(cred, proxy, context, host, 10000))
        {
            URI uri = buildUri(host, AUTH_PATH);
            HttpPost httpPost = new HttpPost(uri);
            addAuthHeader(cred, httpPost);

            response = client.execute(httpPost, context);

            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
            {
                throw new Exception("POST auth failed to get authentication token");
            }

            String responseJson = readBody(response);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jn = mapper.readTree(responseJson);

            return jn.get("key").asText();
        }
    }

    public static String fetchOpaRoutingKey(Credentials cred, ProxySettings proxy) throws Exception
    {
        // This makes two round trips: an auth token first, then a POST for the zero device id
        // carrying both the basic credentials and the token. The routing key is the value of the
        // first X-DataDirect-OPC-Host response header, matched ignoring case. An empty string is
        // returned when no such header is present.
        String authKey = fetchAuthKey(cred, proxy);
        HttpHost host = resolveHost(true);

        HttpResponse response;
        HttpClientContext context = new HttpClientContext();

        try (CloseableHttpClient client = createClient(cred, proxy, context, host, 10000))
        {
            URI uri = buildUri(host, DEVICES_PATH + "/" + getZeroUuid());

            HttpPost httpPost = new HttpPost(uri);
            addAuthHeader(cred, httpPost);
            httpPost.setHeader(AUTH_TOKEN_HEADER, authKey);

            response = client.execute(httpPost, context);
            int status = response.getStatusLine().getStatusCode();
            // discard the body
            EntityUtils.consumeQuietly(response.getEntity());

            if (HttpStatus.SC_OK != status)
            {
                throw new Exception("POST device failed to get OPA routing key");
            }

            // Headers stay readable after the body has been consumed.
            for (Header header : response.getAllHeaders())
            {
                if (header.getName().equalsIgnoreCase(HOST_HEADER))
                {
                    return header.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Deletes a connector with the specified connectorId
     * 
     * @param cred
     *            The user credentials
     * @param connectorId
     *            The id of the connector that you want to delete
     * @return {@code true} if the connector was deleted or was not found
     * @throws ErrorCodeException
     *             if an error occurs deleting the connector
     */
    public static boolean deleteConnector(Credentials cred, ProxySettings proxy, String connectorId) throws ErrorCodeException
    {

        HttpResponse response;
        HttpClientContext context = new HttpClientContext();
        StatusLine statusLine;
        // A 404 counts as success, so deleting an already removed connector returns true. The
        // status line is captured inside the try because the client is closed when the block ends.
        // A null host from resolveHost fails in buildUri and is reported through the same catch.
        HttpHost host = resolveHost(true);

        try (CloseableHttpClient client = createClient(cred, proxy, context, host, 10000))
        {
            URI uri = buildUri(host, CONNECTORS_PATH + "/" + connectorId);
            HttpDelete httpDelete = new HttpDelete(uri);
            addAuthHeader(cred, httpDelete);
            response = client.execute(httpDelete, context);
            statusLine = response.getStatusLine();
        }
        catch (Exception e)
        {
            throw new ErrorCodeException(httpStatusName(HttpStatus.SC_INTERNAL_SERVER_ERROR), "Caused By: " + e.getLocalizedMessage());
        }

        int status = statusLine.getStatusCode();
        if (HttpStatus.SC_OK == status || HttpStatus.SC_NOT_FOUND == status)
        {
            return true;
        }
        if (status == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new ErrorCodeException(httpStatusName(status), "Caused By: Invalid user id or password");
        }
        throw new ErrorCodeException(httpStatusName(status), "Request returned Status: " + status + " Message: " + statusLine.getReasonPhrase());
    }

    /**
     * These are bit flags combined in the NotificationConnection property: 3 means UDP and TCP,
     * and 7 means all three.
     */
    public static final int NOTIFY_UDP = 1;

    public static final int NOTIFY_TCP = 2;

    public static final int NOTIFY_SSL = 4;
}
