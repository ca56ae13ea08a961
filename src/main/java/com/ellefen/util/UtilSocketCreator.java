package com.ellefen.util;

import com.ellefen.jdbcsnoop.SnoopSocket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class UtilSocketCreator {

	private static final String SOCKET_RECEIVE_BUFFER_SIZE = "SOCKETRECEIVEBUFFERSIZE";

	public static final String SOCKET_SEND_BUFFER_SIZE = "SOCKETSENDBUFFERSIZE";

	public static final String SOCKET_DEFAULT_RECEIVE_BUFFER_SIZE = "SOCKETDEFAULTRECEIVEBUFFERSIZE";

	public static final String SOCKET_DEFAULT_SEND_BUFFER_SIZE = "SOCKETDEFAULTSENDBUFFERSIZE";

	private static String footprint = "$Revision$";

	/**
	 * Common utility method used to get a socket connected to a server, through a proxy if one is configured.
	 * 
	 * @param host
	 *            - the server host name
	 * @param port
	 *            - the server port number
	 * @param connectProperties
	 *            - the connection properties
	 * @return the connected socket
	 * @throws UtilException
	 */
	public final static Socket getSocket(String host, int port, Properties connectProperties) throws UtilException {
		Socket socket = null;
		// When a proxy is configured, the socket connects to the proxy. proxy.connect later opens
		// the path to the real host.
		UtilProxy proxy = UtilProxy.create(host, port, connectProperties);

		if (proxy != null) {
			host = proxy.getHost();
			port = proxy.getPort();
		}

		if (Boolean.parseBoolean(connectProperties.getProperty("isTLSTunnel")) == true) {
			// The TLS tunnel returns here, so the socket options, snooping and proxy.connect below
			// do not apply to it.
			return getSSLSocket(host, port, socket, false, null, connectProperties);
		}

		try {
			// Copy the parameters into final locals for use in the privileged action
			final String fServerName = host;
			final int fPortNumber = port;
			// The default 0 is passed to Socket.connect, where it means no connect timeout.
			final int socketTimeOutVal = getIntFromString((String) connectProperties.get("CREATESOCKETTIMEOUT"), 0);
			if ("true".equalsIgnoreCase((String) connectProperties.get("MULTISUBNETFAILOVER"))) {
				// This path does not go through createSocket, so the buffer size and keep-alive
				// options are not applied.
				socket = UtilSocketAddressFinderForAG.findSocketAddressByParallelLookingupForHosts(fServerName, fPortNumber, connectProperties);
			} else {
				socket = (Socket) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws UtilException {
						return createSocket(fServerName, fPortNumber, socketTimeOutVal, connectProperties);
					}
				});
			}

			if (SnoopSocket.isSnoopEnabled(connectProperties))
				socket = (Socket) UtilSnoopIndirection.createSocket(socket, connectProperties);
		} catch (PrivilegedActionException e) {
			// Only createSocket runs in the privileged action, and it throws only UtilException.
			throw (UtilException) e.getException();
		}

		try {
			socket.setTcpNoDelay(true);
		} catch (Exception e) {
			; /* Ignore this exception. Life will go on ! */
		}

		try {
			String tcpLingerString = (String) connectProperties.get("TCPSOCKETLINGER");
			if (tcpLingerString != null) {
				// A value of 0 or more enables linger for that many seconds, and a negative value
				// disables it. A non-number leaves the OS default.
				int tcpSocketLinger = Integer.parseInt(tcpLingerString);
				if (tcpSocketLinger >= 0)
					socket.setSoLinger(true, tcpSocketLinger);
				else
					socket.setSoLinger(false, 0);
			}
		} catch (Exception e) {
			; // Ignore exception and use OS default
		}

		if (proxy != null) {
			// Runs after the options are set, so the proxy handshake uses the configured socket.
			proxy.connect(socket);
		}

		return socket;
	}

	public final static Socket getSSLSocket(String host, int port, Properties connectProperties,
			UtilSSLSocketModifier modifier) throws UtilException {
		try {
			return UtilSSLSocketCreator.getSocket(host, port, null, false, null, connectProperties, modifier);
		} catch (NoClassDefFoundError e) {
			throw new UtilException(1043);
		}
	}

	public final static Socket getSSLSocket(String host, int port, Properties connectProperties) throws UtilException {
		return getSSLSocket(host, port, connectProperties, null);
	}

	public final static Socket getSSLSocket(String host, int port, Socket socket, boolean isDomainServer,
			String[] enabledCipherSuites, Properties connectProperties) throws UtilException {
		try {
			return UtilSSLSocketCreator.getSocket(host, port, socket, isDomainServer, enabledCipherSuites,
					connectProperties);
		} catch (NoClassDefFoundError e) {
			throw new UtilException(1043);
		}
	}

	public final static Socket createSocket(String host, int port, int soTimeOutVal, Properties connectProperties)
			throws UtilException {
		Socket socket = null;
		try {
			socket = new Socket();
			// Applied before connect because the receive buffer size affects the TCP window
			// negotiated during connection setup.
			applySocketBufferSizeOptions(socket, connectProperties, getDefaultReceiveBufferSize(connectProperties),
					getDefaultSendBufferSize(connectProperties));
			applyKeepAliveOptions(socket, connectProperties);
			socket.connect(new InetSocketAddress(host, port), soTimeOutVal);
			return socket;
		} catch (UnknownHostException e) {
			String[] args = new String[1];
			args[0] = host;
			throw new UtilException(1021, args);
		} catch (SocketTimeoutException e) {
			String[] args = { host, String.valueOf(port), "the time designated by the CreateSocketTimeout connect option has elapsed" };
			throw new UtilException(1020, args);
		} catch (Exception e) {
			String[] args = { host, String.valueOf(port), e.getMessage() };
			throw new UtilException(1020, args);
		}
	}

	/**
	 * Apply the two socket buffer size options to a socket.
	 * 
	 * The sizes are read from the Properties object, falling back to the given defaults. If 0 or incorrect values
	 * are set, the buffer size is not updated, i.e. OS default used.
	 */
	public static void applySocketBufferSizeOptions(final Socket socket, Properties props,
			final int defaultReceiveBufferSize, final int defaultSendBufferSize) {
		// Zero is danger area as some OSes use it as signal to use default value - so replace with explicit default
		// value.
		int customSendBuffSize = getIntFromString((String) props.get(SOCKET_SEND_BUFFER_SIZE), 0);
		// default for this one is zero, so apply as it is. Only check for +ve default
		if (customSendBuffSize < -1)
			customSendBuffSize = 0; // Anything less than -1 is Useless
		// With a default of 8192: absent or 0 gives 8192, -5 becomes 0 and then 8192, and -1
		// leaves the OS size even though a default exists.
		if (customSendBuffSize == 0 && defaultSendBufferSize > 0)
			customSendBuffSize = defaultSendBufferSize;

		if (customSendBuffSize > 0)
			try {
				socket.setSendBufferSize(customSendBuffSize);
			} catch (Exception e2) {
				// Ignore - keep default
			}

		// Zero is danger area as some OSes use it as signal to use default value - so replace with explicit default
		// value.
		int customReceiveBuffSize = getIntFromString((String) props.get(SOCKET_RECEIVE_BUFFER_SIZE), 0);
		// default for this one is zero, so apply as it is. Only check for +ve default
		if (customReceiveBuffSize < -1)
			customReceiveBuffSize = 0; // Anything less than -1 is Useless
		if (customReceiveBuffSize == 0 && defaultReceiveBufferSize > 0)
			customReceiveBuffSize = defaultReceiveBufferSize;

		if (customReceiveBuffSize > 0)
			try {
				socket.setReceiveBufferSize(customReceiveBuffSize);
			} catch (Exception e2) {
				// Ignore
			}
	}

	public static int getDefaultSendBufferSize(Properties props) {
		return getIntFromString(props.getProperty(SOCKET_DEFAULT_SEND_BUFFER_SIZE), 0);
	}

	/**
	 * Enable TCP keep-alive on a socket if it is requested in the Properties object.
	 */
	public static void applyKeepAliveOptions(final Socket socket, Properties props) {
		// KEEPALIVE takes precedence over TCPKEEPALIVE.
		Object value = props.get("KEEPALIVE");
		if (value == null){
			value = props.get("TCPKEEPALIVE");
		}
		Boolean customEnableKeepAlive = false;
		if (value != null) {
			try {
				customEnableKeepAlive = Boolean.parseBoolean(value.toString());
			} catch (NumberFormatException e) {
				// Ignore - keep default value
			}
		}

		// Only true changes the socket. False leaves the OS setting as it is.
		if (customEnableKeepAlive)
			try {
				socket.setKeepAlive(customEnableKeepAlive);
			} catch (Exception e2) {
				// Ignore
			}
	}

	public static int getDefaultReceiveBufferSize(Properties props) {
		return getIntFromString(props.getProperty(SOCKET_DEFAULT_RECEIVE_BUFFER_SIZE), 0);
	}

	/*
	 * Returns the integer value for the given string or def if the value represented by string is not valid
	 */
	public static int getIntFromString(String str, int def) {
		int val = def;

		if (str != null) {
			try {
				// For example null, "abc" or " 5" all return def, because parseInt does not trim.
				val = Integer.parseInt(str);
			} catch (Exception e) {
				// Ignore
			}
		}

		return val;
	}

}
