/*
 * STAND-IN for the notification server and the on-premises access endpoint, the two outside
 * servers that the on-premises connector (com.ellefen.opaccessor) and the configuration tool
 * (com.ellefen.ddcloud.opconfig) talk to, and the message queue that the cloud servers share
 * through the notification server. Written from NotificationClient, OpaTunnelTask,
 * ProtocolConstants, the tool's probes and the cloud service's TcpMessageQueueManager and
 * TcpV2MessageQueueManager; it is not the real server. It listens on loopback only.
 */
package com.ellefen.stubs;

import com.ellefen.cloudservice.servlets.messagequeue.json.ResponseJSON;
import com.ellefen.opaccessor.ProtocolConstants;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opc.OpcUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellefen.opc.OpcWebSocket;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Reads TcpPort, TcpPortSSL, UdpPort, OnPremisePort, OnPremiseServer and AuthKey from the
 * connector's properties. A port of 0 takes a free port, which is written back into the
 * properties. The SSL port is served only when javax.net.ssl.keyStore is set.
 * <ul>
 * <li>Notification session: takes the contact packet (magic, version and the 8-byte registration
 * prefix), answers with a heartbeat (4), then sends one type-7 payload, encrypted with the AuthKey
 * cipher, naming OnPremiseServer and a fresh routing key. Heartbeats from the connector are
 * answered, echoes of its own are taken. The configuration tool's probe (prefix of 5s) gets
 * reconnect (6). A "GET /connect/..." before the contact packet (NotificationRoutingKey) gets 200.</li>
 * <li>UDP: a datagram starting with the magic gets reconnect (6).</li>
 * <li>On-premises access endpoint: "GET /connect/{key}" with a key it handed out, or the
 * connector's "HTTP/1.1 200" greeting, gets 200 with a waiting count of 0, and the socket then
 * echoes what it reads (the tunnel). The tool's probe (host id of zeros) and unknown keys get 400
 * with a waiting count of 0.</li>
 * <li>Message queue, on the notification ports: a connection that opens with a JSON object is a
 * request of the cloud servers. A MessageJSON (TcpMessageQueueManager) posts its message text to
 * its topic and is answered by a ResponseJSON; a TCPRequest (TcpV2MessageQueueManager) posts,
 * gets the messages, pops one, lists, creates or deletes topics and is answered by a Response.
 * Topics and messages are kept in memory. A message posted to a topic waits for each server that
 * reads it (named by the StringMessage a read or a create carries), from that server's first read
 * or create on; one posted while no server reads the topic waits for the first.</li>
 * <li>A connect request with "Upgrade: websocket" (LoadBalancer=websocket) gets 101 on either
 * port, and the session or tunnel then runs in com.ellefen.opc frames.</li>
 * </ul>
 */
public class NotificationServerStandIn implements Closeable {

	static final byte HEARTBEAT = 4;
	static final byte RECONNECT = 6;
	static final byte EXTENDED = 7;
	static final int PREFIX_LENGTH = 8;
	static final String ZERO_HOST_ID = "00000000-0000-0000-0000-000000000000";

	private final Logger logger = Logger.getLogger(NotificationServerStandIn.class.getName());
	private final Properties props;
	private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
	private final List<Closeable> listeners = new ArrayList<>();
	/** The message queue: for each topic, the messages waiting for each reading server. */
	private final Map<String, Topic> topics = new HashMap<>();
	private final ObjectMapper mapper = new ObjectMapper();
	private volatile boolean closed;

	public NotificationServerStandIn(Properties props) {
		this.props = props;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Use: NotificationServerStandIn <OnPremise.properties>");
			System.exit(2);
		}
		Properties p = new Properties();
		try (FileReader reader = new FileReader(args[0])) {
			p.load(reader);
		}
		new NotificationServerStandIn(p).start();
		System.out.println("Stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ": TcpPort="
				+ p.getProperty("TcpPort") + " TcpPortSSL=" + p.getProperty("TcpPortSSL") + " UdpPort="
				+ p.getProperty("UdpPort") + " OnPremisePort=" + p.getProperty("OnPremisePort"));
		Thread.currentThread().join(); // serves until the process is stopped
	}

	public void start() throws IOException {
		OnPremiseEncryption.init(props.getProperty("AuthKey"));
		InetAddress loopback = InetAddress.getLoopbackAddress();

		// Bound to loopback, so only clients on this machine reach it, whereas the outside
		// notification server that the connector talks to is reached over the network.
		ServerSocket tcp = new ServerSocket(port("TcpPort"), 50, loopback);
		props.setProperty("TcpPort", String.valueOf(tcp.getLocalPort()));
		accept(tcp, this::notificationSession);

		if (null != System.getProperty("javax.net.ssl.keyStore")) {
			ServerSocket ssl = SSLServerSocketFactory.getDefault().createServerSocket(port("TcpPortSSL"), 50, loopback);
			props.setProperty("TcpPortSSL", String.valueOf(ssl.getLocalPort()));
			accept(ssl, this::notificationSession);
		}

		if (null != props.getProperty("UdpPort")) {
			DatagramSocket udp = new DatagramSocket(port("UdpPort"), loopback);
			props.setProperty("UdpPort", String.valueOf(udp.getLocalPort()));
			listeners.add(udp);
			daemon(() -> answerUdp(udp));
		}

		ServerSocket opa = new ServerSocket(port("OnPremisePort"), 50, loopback);
		props.setProperty("OnPremisePort", String.valueOf(opa.getLocalPort()));
		accept(opa, this::accessEndpoint);
	}

	@Override
	public void close() {
		closed = true;
		for (Closeable c : listeners) {
			try {
				c.close();
			} catch (IOException ignore) {
			}
		}
	}

	private int port(String key) {
		return Integer.parseInt(props.getProperty(key, "0"));
	}

	private interface Handler {
		void handle(Socket s) throws Exception;
	}

	private void accept(ServerSocket server, Handler handler) {
		listeners.add(server);
		daemon(() -> {
			while (!closed) {
				try {
					Socket s = server.accept();
					daemon(() -> {
						try (Socket socket = s) {
							handler.handle(socket);
						} catch (Exception e) {
							if (!closed) {
								logger.log(Level.INFO, "Session ended: " + e);
							}
						}
					});
				} catch (IOException e) {
					if (!closed) {
						logger.log(Level.WARNING, "Accept failed: " + e);
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		t.start();
	}

	private void answerUdp(DatagramSocket udp) {
		byte[] buffer = new byte[64];
		while (!closed) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (startsWithMagic(Arrays.copyOf(packet.getData(), packet.getLength()))) {
					udp.send(new DatagramPacket(new byte[] { RECONNECT }, 1, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!closed) {
					logger.log(Level.WARNING, "UDP failed: " + e);
				}
			}
		}
	}

	private static boolean startsWithMagic(byte[] data) {
		byte[] magic = ProtocolConstants.MAGIC_WITH_VERSION;
		return data.length >= magic.length && Arrays.equals(Arrays.copyOf(data, magic.length), magic);
	}

	void notificationSession(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		DataInputStream data = new DataInputStream(in);

		int first = in.read();
		if ('{' == first) {
			messageRequest(new SequenceInputStream(new ByteArrayInputStream(new byte[] { '{' }), in), out);
			return;
		}
		if ('G' == first) {
			// a routed connection (NotificationRoutingKey) opens with a connect request
			String wsKey = OpcUtils.getHttpHeaderMap('G' + OpcUtils.readHttpHeaders(in)).get(OpcUtils.WS_KEY_HEADER);
			if (null != wsKey) {
				// LoadBalancer=websocket; 101, then com.ellefen.opc frames both ways
				out.write(OpcUtils.wsCreateNsResponseHeader(wsKey).getBytes(StandardCharsets.UTF_8));
				out.flush();
				Socket ws = new OpcWebSocket(socket, false);
				in = ws.getInputStream();
				out = ws.getOutputStream();
				data = new DataInputStream(in);
			} else {
				out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			first = in.read();
		}
		byte[] contact = new byte[ProtocolConstants.MAGIC_WITH_VERSION.length + PREFIX_LENGTH];
		if (-1 == first) {
			return;
		}
		contact[0] = (byte) first;
		data.readFully(contact, 1, contact.length - 1);
		if (!startsWithMagic(contact)) {
			logger.info("Contact packet without the magic header, closing");
			return;
		}
		byte[] prefix = Arrays.copyOfRange(contact, contact.length - PREFIX_LENGTH, contact.length);
		byte[] probe = new byte[PREFIX_LENGTH];
		Arrays.fill(probe, (byte) 5);
		if (Arrays.equals(prefix, probe)) {
			out.write(RECONNECT);
			out.flush();
			return;
		}

		int pendingEchoes = 1;
		out.write(HEARTBEAT);
		out.write(tunnelPayload(prefix));
		out.flush();

		for (int packet = in.read(); -1 != packet; packet = in.read()) {
			if (HEARTBEAT == packet) {
				if (pendingEchoes > 0) {
					pendingEchoes--;
				} else {
					out.write(HEARTBEAT);
					out.flush();
					pendingEchoes++;
				}
			} else {
				logger.info("Unexpected packet " + packet + " from the connector");
			}
		}
	}

	/**
	 * [7][length][type 0][encrypted "OPAS\n\n\n{endpoint}\n{routing key}"], length counting
	 * itself and the type byte.
	 */
	byte[] tunnelPayload(byte[] prefix) throws Exception {
		String routingKey = UUID.randomUUID().toString();
		issuedKeys.add(routingKey);
		String text = "OPAS\n\n\n" + props.getProperty("OnPremiseServer", "localhost") + "\n" + routingKey;
		byte[] encrypted = OnPremiseEncryption.encryptStringToBytes(text, prefix);
		byte[] packet = new byte[encrypted.length + 3];
		packet[0] = EXTENDED;
		packet[1] = (byte) (encrypted.length + 2);
		packet[2] = 0;
		System.arraycopy(encrypted, 0, packet, 3, encrypted.length);
		return packet;
	}

	/**
	 * One request of a cloud server's message queue manager and its answer.
	 */
	void messageRequest(InputStream in, OutputStream out) throws Exception {
		JsonNode request = mapper.readTree(mapper.getFactory().createParser(in));
		if (!request.has("operation")) {
			// TcpMessageQueueManager: {version, topic, key, message, timestamp}
			post(request.path("topic").textValue(), request.path("message").textValue());
			ResponseJSON.createSuccessResponse(null).write(out);
			out.flush();
			return;
		}
		String topic = request.path("topic").textValue();
		JsonNode contents = request.path("contents");
		// the reading server names itself with a StringMessage, as createTopic does
		String reader = contents.path("message").textValue();
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("success", true);
		switch (request.path("operation").asText()) {
			case "POST_MESSAGE" -> post(topic, mapper.writeValueAsString(contents));
			case "GET_MESSAGES" -> reply.put("messages", take(topic, reader, Integer.MAX_VALUE));
			case "POP_MESSAGE" -> reply.put("messages", take(topic, reader, 1));
			case "LIST_TOPICS" -> {
				synchronized (topics) {
					reply.put("topics", new ArrayList<>(topics.keySet()));
				}
			}
			case "CREATE_TOPIC" -> take(topic, reader, 0);
			case "DELETE_TOPIC" -> {
				synchronized (topics) {
					topics.remove(topic);
				}
			}
			default -> {
				reply.put("success", false);
				reply.put("errorMessage", "Unknown operation " + request.path("operation").asText());
			}
		}
		out.write(mapper.writeValueAsBytes(reply));
		out.flush();
	}

	private static final class Topic {
		/** What was posted while no server read the topic: the first reader gets it. */
		final Deque<String> unread = new ArrayDeque<>();
		final Map<String, Deque<String>> readers = new HashMap<>();
	}

	private void post(String topic, String message) {
		synchronized (topics) {
			Topic t = topics.computeIfAbsent(topic, name -> new Topic());
			if (t.readers.isEmpty()) {
				t.unread.add(message);
			}
			for (Deque<String> waiting : t.readers.values()) {
				waiting.add(message);
			}
		}
	}

	/** Takes up to max messages waiting for the reader, which from now on reads the topic. */
	private List<String> take(String topic, String reader, int max) {
		synchronized (topics) {
			Topic t = topics.computeIfAbsent(topic, name -> new Topic());
			Deque<String> waiting = t.readers.computeIfAbsent(reader, r -> t.readers.isEmpty() ? t.unread : new ArrayDeque<>());
			List<String> taken = new ArrayList<>();
			while (taken.size() < max && !waiting.isEmpty()) {
				taken.add(waiting.poll());
			}
			return taken;
		}
	}

	void accessEndpoint(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String headers = OpcUtils.readHttpHeaders(in);
		Map<String, String> map = OpcUtils.getHttpHeaderMap(headers);
		String firstLine = map.get(OpcUtils.HTTP_FIRST_LINE_KEY);
		String hostId = map.get(OpcUtils.HOST_ID_HEADER);

		boolean accepted;
		if (null == hostId || hostId.startsWith(ZERO_HOST_ID)) {
			accepted = false; // the configuration tool's probe
		} else if (firstLine.startsWith("GET /connect/")) {
			accepted = issuedKeys.remove(firstLine.split(" ")[1].substring("/connect/".length()));
		} else {
			accepted = firstLine.startsWith("HTTP/1.1 200");
		}

		String wsKey = map.get(OpcUtils.WS_KEY_HEADER);
		if (accepted && null != wsKey) {
			// LoadBalancer=websocket; 101, then the tunnel echoes in com.ellefen.opc frames
			out.write(OpcUtils.wsCreateOpaResponseHeader(wsKey, 0).getBytes(StandardCharsets.UTF_8));
			out.flush();
			Socket ws = new OpcWebSocket(socket, false);
			in = ws.getInputStream();
			out = ws.getOutputStream();
		} else {
			String status = accepted ? "HTTP/1.1 200 OK" : OpcUtils.BAD_REQUEST_LINE;
			out.write((status + "\r\n" + OpcUtils.WAITING_COUNT_HEADER + ": 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		if (!accepted) {
			return;
		}
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}
}
