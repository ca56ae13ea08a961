/*
 * Connects to remote hosts either directly or through an HTTP proxy using plain java.net Sockets,
 * optionally adding TLS with host-name checking on top. Endpoint turns a host and port text into a
 * parsed port plus a status message. The build methods produce CONNECT request text, and
 * parseStatusLine turns the proxy's first reply line into an HttpResponse. For Basic or no
 * authentication, openProxySocket writes the request and checks for status 200. NTLM proxies are
 * handed to HttpClient's ProxyClient instead. connectTimeout is shared with the ProxyConnector
 * subclass.
 */
package com.ellefen.opaccessor.shared;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.client.ProxyClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class ProxyHelper {
	
	/**
	 * Milliseconds, so connects give up after 10 seconds.
	 */
	public final static int connectTimeout = 10000;

	/**
	 * Here "connected" only means the port text parsed; no network connection is made.
	 */
	public static class Endpoint  {
		public String host;
		public String portText;
		public int port;
		public String message;
		public boolean connected = false;
		
		public Endpoint( String host, String portText ) {
			// With a blank host, the constructor returns at once: host stays null, port stays 0,
			// connected stays false, and the port text is not examined.
			if( null == host || host.trim().isEmpty() ) {
				message = "Server hostname must not be null or empty";
				return;
			}
			this.host = host;
			// Accept "https" or "http" in place of a port number
            if( portText.equalsIgnoreCase("https") )
                portText = "443";
            else if( portText.equalsIgnoreCase("http") )
                portText = "80";
            this.portText = portText;
			// For example, host "proxy" with "8080" gives port 8080 and message "proxy, 8080".
			// With "abc", port becomes -1 and the message ends with the parse error. There is no
			// 1..65535 range check here, unlike ProxySettings.parsePort.
			if( tryParsePort() ) {
				message = host + ", " + port;
				connected = true;
			} else {
				message = host + "," + port + "  FAILED due to " + message;
			}
		}
		
		boolean tryParsePort() {
			try {
				port = Integer.parseInt(portText);
				return true;
			} catch (Exception e) {
				port = -1;
				message = e.getLocalizedMessage();
			}
			return false;
		}
		
	}
	
	public static String buildConnectRequest( Endpoint remote ) {
		
		// The port text is used verbatim, so "https" has already become "443" in the Endpoint
		// constructor.
		String line_0 = String.format( "CONNECT %s:%s HTTP/1.1", remote.host, remote.portText );
		String line_1 = "User-agent: ExampleAgent/1.0";
		String line_2 = "Proxy-Connection: Keep-Alive";
		String line_3 = String.format( "Host: %s", remote.host );
		// Each line ends in CRLF, but there is no blank line yet, so callers must add the final
		// CRLF that closes the header block.
		return String.format("%s\r\n%s\r\n%s\r\n%s\r\n", line_0, line_1, line_2, line_3 );
	}

	public static String buildProxyRequest( Endpoint remote, ProxySettings proxy) throws IOException {

		String request = buildConnectRequest( remote );

		String line_3 = "";
		// ProxySettings.configure turns a null user into "", so an empty user means no Basic
		// header is sent.
		if( ! proxy.getUser().isEmpty() ) {
			String auth = proxy.getUser() + ":" + proxy.getPassword();
			// For example, user "bob" with password "pw" gives "bob:pw", which encodes to
			// "Ym9iOnB3".
			auth = new String( Base64.encodeBase64(auth.getBytes("UTF-8")), "UTF-8" );
			line_3 = String.format("Proxy-Authorization: Basic %s\r\n", auth );
		}
		// The trailing CRLF is the blank line that ends the request headers.
		return String.format("%s%s\r\n", request, line_3 );
	}

	public static String buildNtlmRequest( Endpoint remote, ProxySettings proxy, String ntlm ) throws Exception {

		String firstLine = buildProxyRequest( remote, proxy );
		// Drops that closing blank line so the NTLM header can be appended before the request is
		// terminated again.
		firstLine = firstLine.substring( 0, firstLine.length() - 2 );
		String line = String.format("Proxy-Authorization: NTLM %s\r\n", ntlm );
		return String.format("%s%s\r\n", firstLine, line );
	}

	
	public static HttpResponse readResponse( BufferedReader reader ) throws IOException {
    	// Only the status line is consumed here; any further header lines stay unread in the
    	// reader.
    	String line = reader.readLine();
    	// Example "HTTP/1.1 200 Connection established"
    	return parseStatusLine( line );
	}
	
	public static HttpResponse parseStatusLine(String line) {
		StatusLine statusLine = null;

		// For example, "HTTP/1.1 200 Connection established" gives the groups HTTP, 1, 1, 200 and
		// "Connection established". The separator between the major and minor versions matches any
		// single character. A line with no reason phrase does not match and raises a
		// RuntimeException.
		String regEx = "(\\p{Alpha}+)/(\\d+).(\\d+) (\\d+) (.+)";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(line);
		if (!matcher.matches())
			throw new RuntimeException("Invalid HTTP response from server.");
		
		String protocol = matcher.group(1);
		String major = matcher.group(2);
		String minor = matcher.group(3);
		String statusCode = matcher.group(4);
		String reasonPhrase = matcher.group(5);
		ProtocolVersion protocolVersion = new ProtocolVersion(protocol, Integer.parseInt(major), Integer.parseInt(minor));
		statusLine = new BasicStatusLine(protocolVersion, Integer.parseInt(statusCode), reasonPhrase);
		return new BasicHttpResponse(statusLine);
	}
	
	public static Socket tryConnect( Endpoint remote ) throws IOException {

		Socket socket = new Socket();
		socket.connect( new InetSocketAddress(remote.host, remote.port), connectTimeout );
		return socket;
	}


	public static Socket openProxySocket(Endpoint remote, ProxySettings proxy ) throws Exception {

		if( ProxySettings.AUTH_NTLM == proxy.getAuthType() )
			return openNtlmTunnel( remote, proxy );

		Socket socket = new Socket();
		// Uses the port number already parsed by ProxySettings, so this connects to the proxy, not
		// to the remote host.
		socket.connect(new InetSocketAddress( proxy.getHost(), proxy.getPortNumber() ), connectTimeout );
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		BufferedReader inst = new BufferedReader( new InputStreamReader(socket.getInputStream()));

		String request = buildProxyRequest( remote, proxy );
		out.writeBytes(request);
		out.flush();

		HttpResponse response = readResponse( inst );
		StatusLine statusLine = response.getStatusLine();

		if( HttpStatus.SC_OK != statusLine.getStatusCode() )
			throw new HttpException(statusLine.getReasonPhrase());

		return socket;
	}
	
	public static Socket openSslViaProxy(Endpoint remote, ProxySettings proxy ) throws Exception {

		Socket socket = openProxySocket(remote, proxy );
		SSLContext sc = SSLContext.getInstance("TLS");
		// Null arguments select the default key managers, trust managers and random source.
		sc.init(null, null, null);

		SSLSocketFactory ssl_factory = sc.getSocketFactory();
		// With autoClose set to true, closing the TLS socket also closes the tunnelled socket
		// beneath it.
		SSLSocket ssl_socket = checkHostName((SSLSocket) ssl_factory.createSocket(socket, remote.host, remote.port, true));
		ssl_socket.startHandshake();
		return ssl_socket;
	}

	public static Socket openSslDirect(Endpoint remote ) throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
		
		SSLSocketFactory ssl_factory = sc.getSocketFactory();
		Socket plain = new Socket();
		plain.connect(new InetSocketAddress( remote.host, remote.port), connectTimeout);
		// The handshake is not started here; it runs on first I/O or on an explicit startHandshake
		// call.
		return checkHostName((SSLSocket) ssl_factory.createSocket(plain, remote.host, remote.port, true));
	}

	/**
	 * Makes the handshake check the server's certificate against the host name, as HTTPS does.
	 */
	private static SSLSocket checkHostName(SSLSocket socket) {
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}

	public static Socket openNtlmTunnel(Endpoint remote, ProxySettings proxy ) throws Exception {
        
        NTCredentials credentials = new NTCredentials(proxy.getUser(), proxy.getPassword(), "", proxy.getDomain());
        HttpHost remoteHost = new HttpHost( remote.host, remote.port, schemeForPort(remote.port) );
        // From this line on, remote refers to the proxy itself, parsed from the settings' port
        // text.
        remote = new Endpoint( proxy.getHost(), proxy.getPortText() );
        int port = proxy.getPortNumber();
        // The host and port come from the reparsed proxy endpoint, while the scheme follows the
        // settings' own port number.
        HttpHost proxyHost = new HttpHost( remote.host, remote.port, schemeForPort(port) );
        ProxyClient proxyClient = new ProxyClient();
        return proxyClient.tunnel( proxyHost, remoteHost, credentials);
	}

	public static String schemeForPort( int port ) {
		// Only ports 443 and 8443 map to "https"; every other port, including -1, maps to "http".
		return ((443 == port) || (8443 == port))
				? "https"
				: "http";
	}

}
