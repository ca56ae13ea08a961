/*
 * STAND-IN for the notification server and the on-premises access endpoint, the two outside
 * servers that the on-premises connector (com.ellefen.opaccessor) and the configuration tool
 * (com.ellefen.ddcloud.opconfig) talk to. Written from NotificationClient, OpaTunnelTask,
 * ProtocolConstants and the tool's probes; it is not the real server. It listens on loopback only.
 */
package com.ellefen.stubs;

import com.ellefen.opaccessor.ProtocolConstants;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opc.OpcUtils;
import com.ellefen.opc.OpcWebSocket;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
		if ('G' == first) {
			// a routed connection (NotificationRoutingKey) opens with a connect request
			String wsKey = OpcUtils.getHttpHeaderMap('G' + OpcUtils.readHttpHeaders(in)).get(OpcUtils.WS_KEY_HEADER);
			if (null != wsKey) {
				// issue 19: LoadBalancer=websocket; 101, then com.ellefen.opc frames both ways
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
			// issue 19: LoadBalancer=websocket; 101, then the tunnel echoes in com.ellefen.opc frames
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
