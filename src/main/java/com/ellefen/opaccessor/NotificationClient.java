package com.ellefen.opaccessor;

import com.ellefen.opaccessor.OnPremiseProperties.LoadBalancerMode;
import com.ellefen.opaccessor.shared.ProxySettings;
import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxyHelper;
import com.ellefen.opaccessor.shared.ProxyHelper.Endpoint;
import com.ellefen.opc.OpcUtils;
import com.ellefen.opc.OpcWebSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs on its own thread as the one live instance managed by startService. It registers with the
 * cloud, connects to the notification server for each enabled mode bit, answers heartbeats, and
 * hands connection ids from extended payloads to the static queue.
 */
public class NotificationClient extends TunnelConfig implements Credentials.Decryptor, Runnable {

	Socket connection;
	boolean contactFailed = false;


	// connection mode values
	static final int MODE_ONE = 1 << 0;
	static final int MODE_TWO = 1 << 1;
	static final int MODE_SSL = 1 << 2;
	/**
	 * This is MODE_ONE | MODE_TWO combined, not a bit of its own. retryContact tests only bits 1,
	 * 2 and 4.
	 */
	static final int MODE_THREE = 3;

	private Thread readerThread;
	private static final String THREAD_NAME_PREFIX = "NotificationService";
	private static int threadCounter = 0;

	private ProxySettings proxyConfig;
	private Endpoint primaryServer;
	private Endpoint secondaryServer;

	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	private static ConnectionQueue payloadHandler;
	private static NotificationClient instance;
	private static Thread currentThread;

	public static Thread getCurrentThread() {
		return currentThread;
	}

	private static Object lock = new Object();

	enum ContactResult {
		SUCCESS, ERROR, RECONNECT, TIMEOUT, UNEXECPTED
	}
	
	/**
	 * Launches a new instance of the Notification client on a new thread of
	 * execution. If the singleton was already started, then it is shutdown.
	 * 
	 * @param properties the configuration properties
	 * @param logger log file to be used by the instance
	 * @param connectionQueue connection queue to be used by the Notification client instance.
	 *            If null, the previous queue will be reused.
	 * @return the thread of execution the Notification client instance was
	 *         started on
	 */
	public static Thread startService(OnPremiseProperties properties, Logger logger, ConnectionQueue connectionQueue) {
		synchronized (lock) {
			// payloadHandler is static, so a null queue keeps the previous one. The first call
			// must pass a queue, or extended payloads have nowhere to go.
			if (null != connectionQueue) {
				payloadHandler = connectionQueue;
			}
			// The new instance is built before the old one is shut down. The old instance's
			// stopped flag makes its loops exit. When called from the old instance's own thread,
			// that caller returns right after this.
			NotificationClient previous = instance;
			instance = new NotificationClient(properties, logger);
			currentThread = new Thread(instance);
			if (null != previous) {
				previous.shutdownConnection();
				// wait for previous thread to complete if it was running
				if (null != previous.readerThread) {
					try {
						previous.readerThread.join();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			currentThread.setName(THREAD_NAME_PREFIX + String.valueOf(++threadCounter));
			currentThread.start();
		}
		return currentThread;
	}

	/**
	 * Only signals the instance and does not wait for its thread. The thread ends once its loops
	 * see stopped or its blocked read fails on the closed socket.
	 */
	public static void stopService() {
		synchronized (lock) {
			if (null != instance) {
				instance.shutdownConnection();
				instance = null;
				currentThread = null;
			}
		}
	}

	/**
	 * Set once and never cleared. Every loop in this class tests it, so a stopped instance cannot
	 * be restarted.
	 */
	private boolean stopped = false;

	/**
	 * Closing the socket unblocks a read() in processIncomingPackets. The resulting exception is
	 * then swallowed because stopped is already true.
	 */
	private void shutdownConnection() {
		stopped = true;

		if (null != readerThread) {
			try {
				readerThread.interrupt();
			} catch (Exception ignoreExc) {
			}
		}
		if (null != connection) {
			try {
				connection.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	static final byte[] HEARTBEAT_PACKET = { 4 };
	private static final int PREFIX_LENGTH = 8;
	private final byte contactBytes[] = new byte[PREFIX_LENGTH];
	/**
	 * Holds MAGIC_WITH_VERSION followed by the 8 prefix bytes. It is rebuilt on every contact
	 * attempt.
	 */
	private final byte contactPacket[] = new byte[ProtocolConstants.MAGIC_WITH_VERSION.length + PREFIX_LENGTH];

	static NotificationClient spareInstance;

	static final int LENGTH_FIELD = PREFIX_LENGTH;

	public NotificationClient(OnPremiseProperties notificationShared, Logger logger) {
		super(notificationShared, logger);
	}

	@Override
	public void run() {

		// isFileModified is also true when no load ever succeeded, so a fresh instance reloads in
		// that case.
		if (config.isFileModified()) {
			config.reload(); // reload the changed properties file
		}

		// retryContact returns when stopped, interrupted, after restarting the service or when a
		// round's last connection never got through. The sleep below applies only in that last case.
		while (!stopped) {
			initConnectionSettings();

			// Register with the cloud server in exchange for our base 8 byte
			// prefix
			// to be used for Notification server and all tunnel notifications
			CloudRegistrationClient registrationHandler = new CloudRegistrationClient(config, logger);
			OpaTunnelTask.initialize(logger, config, payloadHandler);

			retryContact(registrationHandler);

			if (!stopped && contactFailed) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Initial contact with notification server failed, "
							+ "sleep 1 minute to let server recover");
				}

				try {
					// give notification server some time to recover
					Thread.sleep(TimeUnit.SECONDS.toMillis(connectFailedSleepSecs));
				} catch (InterruptedException e) { // exit
					return;
				}
			}

		} // while retry previous attempt to connect failed and its not
			// requested to stop

		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "NotificationMonitor thread ending");
		}

	}

	/**
	 * Repeatedly registers with the cloud and connects to the notification
	 * server for each enabled connection mode, until stopped, the properties
	 * file changes or a round's last connection never gets through
	 */
	void retryContact(CloudRegistrationClient registrationHandler) {

		while (!stopped) {

			// i = 0..2 tests bits 1, 2 and 4 of notificationConnection. Higher bits are ignored,
			// and mode 4 selects the secondary (SSL) endpoint in openSocket.
			for (int i = 0; !stopped && i < 3; i++) {
				
				int val = 1 << i;
				if (0 == (notificationConnection & val)) {
					continue;
				}
				
				// Registration is repeated before every mode's connection, sleeping
				// connectFailedSleepSecs between failures. contactBytes passed here is what
				// sendInitialContact appends to the magic header.
				while (HttpURLConnection.HTTP_OK != registrationHandler
						.sendRequest(contactBytes)) {
					if (stopped) {
						return;
					}

					try {
						// give notification server some time to recover
						Thread.sleep(TimeUnit.SECONDS.toMillis(connectFailedSleepSecs));
					} catch (InterruptedException e) {
						// exit
						return;
					}

					if (config.isFileModified()) {
						// This stops this instance and starts a new one whose run() reloads the
						// file, so this thread must return at once.
						startService(config, logger, null);
						return;
					}
				}

				connectAndHandshake(val);

				if (config.isFileModified()) {
					// if properties file changed, reload the properties and
					// restart the client instance
					startService(config, logger, null);
					return;
				}

			}

			if (contactFailed) {
				// let run() pause before the next attempt
				return;
			}

		} // while not requested to stop
	}

	private void initConnectionSettings() {

		// register this instance as the password decrypter, then
		// initialize the server endpoints and proxy settings
		ProxySettings.setDecryptor(this);
		Credentials.setDecryptor(this);

		// Both endpoints use tcpServer. Only the port differs, tcpPort versus tcpPortSsl.
		primaryServer = new Endpoint(tcpServer, tcpPort);
		if (!primaryServer.connected && logger.isLoggable(Level.SEVERE)) {
			logger.info(primaryServer.message);
		}

		// validate we can parse the host for the optional ssl tunnel param
		secondaryServer = new Endpoint(tcpServer, tcpPortSsl);
		if (!secondaryServer.connected && logger.isLoggable(Level.SEVERE)) {
			logger.info(secondaryServer.message);
		}

		proxyConfig = new ProxySettings(config);
	}

	// Makes the TCP connection to the notification server, performs the
	// initial handshake and processes incoming packets, retrying up to 10 times
	private void connectAndHandshake(int mode) {
		// Only a SUCCESS reply clears this, so run() sleeps afterwards only if no attempt got
		// through.
		contactFailed = true;
		for (int i = 0; !stopped && contactFailed && i < 10
				&& !config.isFileModified(); i++) {

			// The field is assigned so shutdownConnection can close the socket from another
			// thread.
			try (Socket socket = (connection = openSocket(mode));
					InputStream is = socket.getInputStream();
					OutputStream os = socket.getOutputStream();) {
				inputStream = is;
				outputStream = os;

				ContactResult res = sendInitialContact();
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Initial contact with notification "
							+ "server attempt " + i + " result is " + res);
				}
				
				if (ContactResult.SUCCESS == res) {
					contactFailed = false; // succesful contact
					// Read timeout is keepAwakeIntervalTcp + 5 seconds, e.g. 30 -> 35000 ms. Each
					// timeout sends a heartbeat.
					connection.setSoTimeout((int) TimeUnit.SECONDS
							.toMillis(keepAwakeIntervalTcp + 5));
					processIncomingPackets();
				} else if (ContactResult.RECONNECT == res) {
					// server asked to reconnect, retry after a short pause
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore) {
						return;
					}
				} else {
					// just fail for something else
					return;
				}

			} catch (Exception unexpected) {
				if (!stopped) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Error communicating with Notification " + "Server"
								+ unexpected.getLocalizedMessage());
					}
					
					// A null connection means openSocket itself failed. Only then does the loop
					// pause; failures after connecting retry at once.
					if ( null == connection ) {
						try {
							// give notification server some time to recover
							Thread.sleep(TimeUnit.SECONDS.toMillis(connectFailedSleepSecs));
						} catch (InterruptedException exc) {
							// exit
							return;
						}
					}
				}
			}

			// clean up connection

			if (null != connection) {
				// connection may have been replaced by the web socket wrapper in
				// sendInitialContact, so it is closed here apart from the resource socket.
				if (!connection.isClosed()) {
					try {
						connection.close();
					} catch (IOException e) {
						if (!stopped && logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "Exception was caught closing socket", e);
						}
					}
				}

				// Reset so that, on the next attempt, the null check in the catch detects a failed
				// connect.
				connection = null;
				inputStream = null;
				outputStream = null;
			}
		}
	}

	void processIncomingPackets() throws IOException {

		// Integer division gives the number of consecutive silent timeouts allowed, e.g. 120 / 30
		// = 4. keepAwakeIntervalTcp must be non-zero. If it exceeds connectTimeoutSecsTcp,
		// maxRetry is 0 and the session ends at once.
		int maxRetry = connectTimeoutSecsTcp / keepAwakeIntervalTcp;
		int attempt = 0;

		// keepAwakeSecs is converted as minutes here, e.g. 60 -> 3,600,000 ms. Expiry is only
		// checked when a heartbeat arrives.
		long expireMillis = (new Date()).getTime() + TimeUnit.MINUTES.toMillis(keepAwakeSecs);

		// spin while waiting for read() to timeout regularly and send heartbeat
		while (!stopped && attempt < maxRetry &&
			!config.isFileModified() ) {
			try {

				int packetType = inputStream.read();
				
				if ( -1 == packetType ) {
					throw new IOException("End of file reading bytes " + "from Notification Server");
				}

				// 4 heartbeat (echoed), 5 disconnect, 6 reconnect, 7 extended payload. Only a
				// heartbeat resets attempt.
				switch (packetType) {

				case ProtocolConstants.PACKET_HEARTBEAT: // heartbeat
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Processing notification PACKET_HEARTBEAT");
					}
					outputStream.write(ProtocolConstants.PACKET_HEARTBEAT);
					outputStream.flush();

					// reset the retry attempts as received a beat (i.e. data on the channel)
					attempt = 0;
					
					// Returning ends the session normally. retryContact then re-registers and
					// reconnects.
					if ((new Date()).getTime() >= expireMillis) {
						// time to keep alive expired build a new connection
						return;
					}
					
					continue;

				case ProtocolConstants.PACKET_DISCONNECT: // disconnect
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Processing notification PACKET_DISCONNECT");
					}
					return;

				case ProtocolConstants.PACKET_RECONNECT: // reconnect
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Processing notification PACKET_RECONNECT");
					}
					// Reconnect restarts the whole service with a new instance, not just this
					// socket.
					startService(config, logger, null);
					return;

				case ProtocolConstants.PACKET_EXTENDED: // extended payload
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Processing notification PACKET_EXTENDED");
					}
					processExtendedPayload();
					continue;

				default:
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, "Processing notification " + "invalid packet type " + packetType);
					}
					continue;
				}

			} catch (SocketTimeoutException e) {

				// socket timeout means time for keep alive
				if (attempt++ < maxRetry) {
					// attempt counts consecutive timeouts. With maxRetry 4 the client sends four
					// heartbeats, and the while test ends the session after the fourth.
					outputStream.write(ProtocolConstants.PACKET_HEARTBEAT);
					outputStream.flush();
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Sent a heartbeat");
					}
				}
			}
		}
	}

	private Socket openSocket(int mode) throws Exception {

		Socket s = null;

		// Mode 4 uses the secondary endpoint over SSL. Modes 1 and 2 both use the primary endpoint
		// over plain TCP.
		Endpoint svr = MODE_SSL == mode ? secondaryServer : primaryServer;
		logConnectionAttempt(mode);
		try {
			if (proxyConfig.isValid()) {
				if (MODE_SSL == mode) {
					s = ProxyHelper.openSslViaProxy(secondaryServer, proxyConfig);
				} else {
					s = ProxyHelper.openProxySocket(primaryServer, proxyConfig);
				}

			} else {
				if (MODE_SSL == mode) {
					s = ProxyHelper.openSslDirect(secondaryServer);
				} else {
					s = new Socket();
					SocketAddress sockaddr = new InetSocketAddress(primaryServer.host, primaryServer.port);
					// This 10-second connect timeout applies only to the direct plain connection.
					s.connect(sockaddr, 10000);
				}
			}
		} catch (IOException unexpected) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.info("Error connecting to Notification Server " + svr.message + " due to : "
						+ unexpected.getLocalizedMessage());
			}
			// Rethrown so connectAndHandshake sees a null connection and pauses before the next
			// attempt.
			throw unexpected;
		}

		return s;

	}

	void logConnectionAttempt(int mode) {
		if (logger.isLoggable(Level.INFO)) {
			Endpoint ep = mode == MODE_SSL ? secondaryServer : primaryServer;
			StringBuilder sb = new StringBuilder();
			sb.append("Connecting to Notification Server ");
			sb.append("[server=").append(ep.message).append("]");
			sb.append("[usingProxy=").append(proxyConfig.isValid()).append("]");
			logger.info(sb.toString());
		}
	}

	/**
	 * Writes the initial contact packet (magic header followed by the 8 byte
	 * prefix) and waits up to 10 seconds for the reply
	 */
	private ContactResult sendInitialContact() {

		try {
			// Rebuilt on each attempt so the packet carries the prefix from the latest
			// registration.
			System.arraycopy(ProtocolConstants.MAGIC_WITH_VERSION, 0, contactPacket, 0, ProtocolConstants.MAGIC_WITH_VERSION.length);
			System.arraycopy(contactBytes, 0, contactPacket, ProtocolConstants.MAGIC_WITH_VERSION.length, contactBytes.length);

			// set the socket read timeout for the initial contact reply
			// time out is hard coded to 10 seconds
			connection.setSoTimeout((int) TimeUnit.SECONDS.toMillis(10));

			// Connect to tunnel using HTTP protocol
			// If the load balancer is set for web sockets we layer the web socket
			// payload on top of the HTTP connection and use web socket for
			// communication with the load balancer
			String httpConnectStatement = null;
			// With a load balancer, an HTTP request goes first and only status 200 or 101 is
			// accepted. loadBalancer is the static value last set by OnPremiseProperties.
			if (LoadBalancerMode.NONE != OnPremiseProperties.loadBalancer) {
				if (LoadBalancerMode.WEBSOCKET == OnPremiseProperties.loadBalancer) {
					httpConnectStatement = OpcUtils.wsCreateNsClientRequest(tcpServer, notificationRoutingKey);
				} else {
					httpConnectStatement = buildConnectRequest(notificationRoutingKey);
				}

				outputStream.write(httpConnectStatement.getBytes("UTF-8"));
				outputStream.flush();

				// check for valid reply from HTTP server
				String httpHeaders = OpcUtils.readHttpResponseHeaders(connection);
				Map<?, ?> headerMap = OpcUtils.getHttpHeaderMap(httpHeaders);

				String httpStatus = (String) headerMap.get("HTTPSTATUS");
				// A response without a status is rejected too.
				if (null == httpStatus || !(httpStatus.equals("200") || httpStatus.equals("101"))) {
					throw new IOException("Invalid HTTP reponse.\r\n" + httpHeaders);
				}

				if (LoadBalancerMode.WEBSOCKET == OnPremiseProperties.loadBalancer) {

					// The stream fields are switched to the wrapper, so the contact packet and all
					// later traffic go through it.
					connection = new OpcWebSocket(connection, true);

					inputStream = connection.getInputStream();
					outputStream = connection.getOutputStream();

				}
			}

			// write the initial contact payload
			outputStream.write(contactPacket);
			outputStream.flush();

			// waits for reply.. exception if timeout
			try {
				// No reply within 10 seconds gives TIMEOUT, which connectAndHandshake treats as
				// failure, not as a retry.
				return handleContactReply(inputStream.read(), outputStream);
			} catch (SocketTimeoutException e) {
				return ContactResult.TIMEOUT;
			}

		} catch (Exception unexpected) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.info("Failed sending initial contact due to : " + unexpected.getLocalizedMessage());
			}
			return ContactResult.ERROR;
		}

	}

	/**
	 * Only a heartbeat counts as success and is echoed. 6 asks for a retry, and anything else,
	 * including -1 at end of stream, ends the attempts.
	 */
	ContactResult handleContactReply(int reply, OutputStream os) throws IOException {

		switch (reply) {

		case ProtocolConstants.PACKET_HEARTBEAT: // heartbeat
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "SendInitialContact received reply " + "PACKET_HEARTBEAT");
			}
			os.write(ProtocolConstants.PACKET_HEARTBEAT);
			os.flush();
			return ContactResult.SUCCESS;

		case ProtocolConstants.PACKET_RECONNECT: // reconnect
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "SendInitialContact received reply " + "PACKET_RECONNECT");
			}
			return ContactResult.RECONNECT;

		default:
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "SendInitialContact received  unexpected " + "reply code " + reply);
			}
			return ContactResult.UNEXECPTED;
		}
	}

	/**
	 * Reads the extended payload, extracts and decrypts the contents
	 * 
	 * @throws IOException if unable to read next int from stream
	 */
	private void processExtendedPayload() throws IOException {

		// Layout after type 7 is [len][type][len - 2 encrypted bytes]. len counts its own byte and
		// the type byte, e.g. len 50 -> 48 encrypted bytes. End of stream (-1) fails the len < 2
		// test.
		int len = inputStream.read(); // length
		if (len < 2) {
			throw new IOException("Invalid extended payload length " + len + " from Notification Server");
		}
		if (0 == inputStream.read()) { // payload type

			byte[] encrypted = new byte[len - 2];
			readFully(encrypted);

			String payload = null;
			try {
				// On failure the payload is dropped but the session continues, because its bytes
				// were already consumed.
				payload = OnPremiseEncryption.decryptBytesToString(encrypted, PREFIX_LENGTH);
			} catch (Exception unexpected) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Failed to decrypt notification payload due to : " + unexpected.getLocalizedMessage());
				}
				return;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.info("Processing extended notification " + "payload, " + payload.replaceAll("\n", "<LF>"));
			}

			// Line 0 must be OPAS (any case) and line 3 is the required connection id. Line 4 is
			// optional and passed as null when absent; other first lines are ignored.
			String[] splittedData = payload.split("\n");
			if (splittedData[0].equalsIgnoreCase("OPAS")) {

				if (splittedData.length < 4 || splittedData[3].isEmpty()) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("Invalid payload was send from notification " + "server, "
								+ payload.replaceAll("\n", "<LF>"));
					}
					return; // no connection id
				}
				payloadHandler.enqueueConnection(splittedData[3], splittedData.length > 4 ? splittedData[4] : null);
			}

		} else {

			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Unexpected extended payload type other " + "than zero");
			}
		}
	}

	/**
	 * read() may return fewer bytes than asked, so this loops. End of stream mid-payload throws,
	 * and an empty buffer returns at once.
	 */
	private void readFully(byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int count = inputStream.read(buffer, offset, buffer.length - offset);
			if (count < 0) {
				throw new IOException("End of file reading bytes " + "from Notification Server");
			}
			offset += count;
		}
	}

	/**
	 * Returns null instead of throwing when the value cannot be decrypted.
	 */
	@Override
	public String decrypt(String passwordHash) {
		String password = null;

		try {
			password = PropertyPasswordEncryption.decrypt(passwordHash);
		} catch (Exception unexpected) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Failed to decrypt value : " + unexpected.getMessage());
			}
		}

		return password;
	}

}
