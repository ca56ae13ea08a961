/*
 * Runs throwaway servers on the loopback interface for the socket tests: listen binds a free port,
 * and echo or connectProxy attach a handler to a server socket. accept starts one daemon thread
 * that accepts until the server socket is closed, and gives each connection its own daemon thread,
 * which closes the socket when the handler returns or throws. pump copies bytes from one stream to
 * another until end of stream, flushing after each chunk, so the echo and both directions of the
 * proxy tunnel forward data as soon as it arrives. Because every thread is a daemon, no test has
 * to join them.
 */
package com.ellefen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test servers on the loopback address: an echo server and an HTTP CONNECT proxy. */
final class LoopbackServers {

	private LoopbackServers() {
	}

	static ServerSocket listen() throws IOException {
		// Port 0 lets the OS pick a free port, which callers read back with getLocalPort; the
		// backlog is 50.
		return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	/** Echoes every byte on every connection that the server socket (plain or TLS) accepts. */
	static ServerSocket echo(ServerSocket server) {
		accept(server, s -> pump(s.getInputStream(), s.getOutputStream()));
		return server;
	}

	/**
	 * The request lines the proxy received, each followed by "closed" once the client closes its
	 * side of the tunnel; 200 opens a tunnel, any other status is sent and the connection closed.
	 */
	static List<String> connectProxy(ServerSocket server, int status) {
		List<String> requests = new CopyOnWriteArrayList<>();
		accept(server, client -> {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads one byte at a time so that nothing past the blank line ending the request head
			// is consumed, since any later bytes belong to the tunnel.
			while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0)
					return;
				head.write(c);
			}
			String line = head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
			requests.add(line);
			OutputStream out = client.getOutputStream();
			if (status != 200) {
				out.write(("HTTP/1.1 " + status + " Refused\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				return;
			}
			// For "CONNECT localhost:5000 HTTP/1.1" the authority is "localhost:5000", and
			// lastIndexOf splits it into host "localhost" and port 5000.
			String authority = line.split(" ")[1];
			int colon = authority.lastIndexOf(':');
			try (Socket target = new Socket(authority.substring(0, colon), Integer.parseInt(authority.substring(colon + 1)))) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// The target-to-client direction runs on its own thread while this thread copies
				// client to target, so "closed" is recorded only after the client's side of the
				// stream ends.
				Thread back = new Thread(() -> {
					try {
						pump(target.getInputStream(), out);
					} catch (IOException e) {
						// the other side closed
					}
				});
				back.setDaemon(true);
				back.start();
				pump(in, target.getOutputStream());
				requests.add("closed");
			}
		});
		return requests;
	}

	interface Handler {
		void handle(Socket s) throws IOException;
	}

	private static void accept(ServerSocket server, Handler handler) {
		daemon(() -> {
			while (!server.isClosed()) {
				Socket s;
				try {
					s = server.accept();
				} catch (IOException e) {
					// accept throws once the server socket is closed, which ends this loop and its
					// thread.
					return;
				}
				daemon(() -> {
					try (s) {
						handler.handle(s);
					} catch (IOException e) {
						// the client went away or the handshake failed
					}
				});
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void pump(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
			out.flush();
		}
	}
}
