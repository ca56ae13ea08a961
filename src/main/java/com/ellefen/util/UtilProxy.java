/*
 * Builds an HTTP proxy from the PROXYHOST and PROXYPORT options and turns a socket connected to
 * the proxy into a tunnel to the real host. create decides whether a proxy is used at all. connect
 * sends a CONNECT request, reads the reply header one byte at a time, and returns the same socket
 * on a 2xx status. On every failure inside connect the socket is closed before UtilException 1020
 * is thrown, so the caller owns the socket only after success.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * An HTTP proxy set by the connect options PROXYHOST and PROXYPORT. The socket is connected to the
 * proxy, and connect then asks the proxy with an HTTP CONNECT request for a tunnel to the real
 * host. Everything written after that reaches the real host unchanged, so a TLS handshake can run
 * inside the tunnel.
 */
public final class UtilProxy {

	public static final String PROXY_HOST = "PROXYHOST";

	public static final String PROXY_PORT = "PROXYPORT";

	private final String host;
	private final int port;
	private final String targetHost;
	private final int targetPort;
	private final Properties connectProperties;

	private UtilProxy(String host, int port, String targetHost, int targetPort, Properties connectProperties) {
		this.host = host;
		this.port = port;
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		this.connectProperties = connectProperties;
	}

	/**
	 * @param host
	 *            - the real host the tunnel leads to
	 * @param port
	 *            - the real host's port number
	 * @param connectProperties
	 *            - the connection properties
	 * @return the proxy, or null when PROXYHOST is not set
	 * @throws UtilException
	 *             if PROXYPORT is not a port number
	 */
	public static UtilProxy create(String host, int port, Properties connectProperties) throws UtilException {
		String proxyHost = connectProperties.getProperty(PROXY_HOST);
		// A missing, blank or whitespace-only PROXYHOST means no proxy rather than an error; the
		// host is trimmed before it is used.
		if (proxyHost == null || proxyHost.trim().isEmpty())
			return null;
		int proxyPort = UtilSocketCreator.getIntFromString(connectProperties.getProperty(PROXY_PORT), -1);
		// Any value outside 1 to 65535, including the -1 fallback, throws 1023 with the raw option
		// text.
		if (proxyPort <= 0 || proxyPort > 65535)
			throw new UtilException(1023, PROXY_PORT + "=" + connectProperties.getProperty(PROXY_PORT));
		return new UtilProxy(proxyHost.trim(), proxyPort, host, port, connectProperties);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Opens the tunnel to the real host.
	 * 
	 * @param socket
	 *            - a socket connected to the proxy, or null to have one connected here with the
	 *            CREATESOCKETTIMEOUT and socket options
	 * @return the socket, now leading to the real host
	 * @throws UtilException
	 *             if the proxy cannot be reached or refuses the tunnel; the socket is closed then
	 */
	public Socket connect(Socket socket) throws UtilException {
		// A socket made here uses 0 as the fallback timeout when CREATESOCKETTIMEOUT cannot be
		// read as a number.
		if (socket == null) {
			int timeout = UtilSocketCreator.getIntFromString(connectProperties.getProperty("CREATESOCKETTIMEOUT"), 0);
			socket = UtilSocketCreator.createSocket(host, port, timeout, connectProperties);
		}
		String reply;
		try {
			// An IPv6 address is written in brackets, as in a URL.
			String authority = (targetHost.indexOf(':') >= 0 ? "[" + targetHost + "]" : targetHost) + ":" + targetPort;
			String request = "CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();

			// The reply is read one byte at a time up to the blank line that ends its headers, so
			// nothing the real host sends after it is taken from the stream.
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				// Each byte becomes the char of the same value, which is enough for an ASCII
				// status line.
				head.append((char) c);
				int len = head.length();
				if (len >= 4 && head.charAt(len - 1) == '\n' && head.charAt(len - 2) == '\r'
						&& head.charAt(len - 3) == '\n' && head.charAt(len - 4) == '\r')
					break;
			}
			int eol = head.indexOf("\r\n");
			reply = eol < 0 ? head.toString() : head.substring(0, eol);
			// "HTTP/1.1 200 Connection established": any 2xx status opens the tunnel.
			String[] parts = reply.split(" ");
			// c == -1 means the stream ended before the blank line, which counts as a refusal even
			// when the status is 2xx. A reply such as "HTTP/1.1 407 Proxy Authentication Required"
			// fails on the leading '4'.
			if (c != -1 && parts.length > 1 && parts[0].startsWith("HTTP/") && parts[1].length() == 3
					&& parts[1].charAt(0) == '2')
				return socket;
		} catch (IOException e) {
			// The socket is closed even when the caller supplied it.
			close(socket);
			throw new UtilException(e, 1020, new String[] { targetHost, String.valueOf(targetPort),
					"proxy " + host + ":" + port + ": " + e.getMessage() });
		}
		close(socket);
		throw new UtilException(1020, new String[] { targetHost, String.valueOf(targetPort),
				"the proxy " + host + ":" + port + " refused the tunnel: " + reply });
	}

	/**
	 * Errors from close are dropped so that the first failure is the one reported.
	 */
	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// Ignore
		}
	}
}
