package com.ellefen.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Finds a socket to a server host that resolves to several addresses by connecting to all of them in parallel and
 * keeping the first connection that succeeds.
 */
public class UtilSocketAddressFinderForAG {

	/**
	 * Zero core threads, no upper bound and a SynchronousQueue mean each submitted task gets its
	 * own thread at once, with no queueing. Threads idle for 5 seconds are discarded.
	 */
	private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L,
			TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

	/**
	 * Addresses are probed all at once, so a host resolving to more than this many is rejected
	 * instead of opening that many connections.
	 */
	private static final int IPADDRESSLIMITFORAG = 64;

	private final Object socketAddressFinderlock = new Object();
	private final Object parentThreadLock = new Object();

	/**
	 * Volatile so the value can be read without a lock. It only moves from UNKNOWN to SUCCESS or
	 * FAILURE, and only under socketAddressFinderlock.
	 */
	private volatile Result result = Result.UNKNOWN;
	/**
	 * Both counters are guarded by socketAddressFinderlock.
	 */
	private int noOfSpawnedThreads = 0;
	private int noOfThreadsThatNotified = 0;

	private volatile Socket selectedSocket = null;

	private enum Result {
		UNKNOWN, SUCCESS, FAILURE
	};

	static final int MINTIMEOUTFORPARALLELCONNECTIONS = 1000;

	/**
	 * Find socket address using parallel connections method.
	 * 
	 * @param host
	 *            , server hostname.
	 * @param port
	 *            , port number trying to connect to.
	 * @param connectProperties
	 *            , Properties for socket.
	 * @return the found socket.
	 */
	public static Socket findSocketAddressByParallelLookingupForHosts(final String host, final int port,
			Properties connectProperties) throws UtilException {
		Socket socket = null;
		StringBuilder rootCause = new StringBuilder();

		// Get the overall login timeout, falling back to 15 seconds.
		String loginTimeoutString = (String) connectProperties.get("LOGINTIMEOUT");
		long loginTimeout = 15;
		try {
			loginTimeout = loginTimeoutString != null ? Long.parseLong(loginTimeoutString) : 15;
			if (loginTimeout <= 0) {
				loginTimeout = 15;
				// The fallback is written back so that updateSocketTimeoutAsLoginTimeout later
				// reads the same 15 seconds.
				connectProperties.setProperty("LOGINTIMEOUT", "15");
			}
		} catch (NumberFormatException e) {
			// Keep the default login timeout
		}

		/*
		 * The per-try socket timeout starts below MINTIMEOUTFORPARALLELCONNECTIONS and is doubled after each failed
		 * round until it exceeds half of the login timeout.
		 */
		long loginTimeoutInMillis = loginTimeout * 1000;
		// Halve until below the minimum. With a 15 second login timeout the slices tried are 937,
		// 937, 1874, 3748 and 7496 ms, about 15 seconds in total, before 14992 exceeds 7500 and
		// the loop ends.
		long timeoutSlice = loginTimeoutInMillis;
		while (timeoutSlice >= MINTIMEOUTFORPARALLELCONNECTIONS) {
			timeoutSlice = timeoutSlice / 2;
		}

		boolean atleastOnce = true;

		while (timeoutSlice <= loginTimeoutInMillis / 2) {
			InetAddress[] ipAddrs = null;
			try {
				// The host is resolved again every round, so changed DNS records are picked up
				// between attempts.
				ipAddrs = InetAddress.getAllByName(host);
				if (ipAddrs.length == 0) {
					String[] args = { host, String.valueOf(port),
							"DNS servers didn't return any IP address corresponding to designated server host." };
					throw new UtilException(1020, args);
				}

				if (ipAddrs.length > IPADDRESSLIMITFORAG) {
					String[] args = { host, String.valueOf(port),
							"DNS servers returned more than 64 IP addresses corresponding to designated server host. It is not supported." };
					throw new UtilException(1020, args);
				}
			} catch (UnknownHostException e) {
				// Special handling for UnknownHostException.
				throw new UtilException(1021, host);
			} catch (Exception e) {
				String[] args = { host, String.valueOf(port), e.getMessage() };
				throw new UtilException(1020, args);
			}

			try {
				if (isNIOAPISupported()) {
					// Proceed with Java NIO
					socket = findAvailableSocketInAG(ipAddrs, port, timeoutSlice, host, rootCause);
				} else {
					// Fallback to thread pooling
					LinkedList<Inet4Address> ipv4List = new LinkedList<Inet4Address>();
					LinkedList<Inet6Address> ipv6List = new LinkedList<Inet6Address>();

					for (InetAddress ip : ipAddrs) {
						if (ip instanceof Inet4Address)
							ipv4List.add((Inet4Address) ip);
						else if (ip instanceof Inet6Address)
							ipv6List.add((Inet6Address) ip);
					}

					// IPv4 addresses still go through the selector path. Only IPv6 addresses use
					// blocking sockets, and only when no IPv4 address connected.
					if (!ipv4List.isEmpty())
						socket = findAvailableSocketInAG(ipv4List.toArray(new Inet4Address[0]), port, timeoutSlice, host,
								rootCause);

					if (socket == null && !ipv6List.isEmpty()) {
						if (ipv6List.size() == 1) {
							// A single IPv6 address is connected on the calling thread, with no
							// pool thread.
							final Socket sock = new Socket();
							final InetSocketAddress address = new InetSocketAddress(((InetAddress) ipv6List.get(0)),
									port);
							try {
								final int timeoutSlice1 = (int) timeoutSlice;
								AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
									public Object run() throws Exception {
										sock.connect(address, timeoutSlice1);
										return null;
									}

								});
								socket = sock;
							} catch (Exception e) {
								try {
									sock.close();
								} catch (IOException e1) {
								}
							}
						} else
							socket = findAvailableSocketInAGForIPv6(ipv6List, port, timeoutSlice, host, rootCause);
					}
				}
			} catch (Exception e) {
				// Failures from every round build up in rootCause and end up in the final error
				// message.
				rootCause.append(" : " + e.getMessage());
			}

			if (socket != null) {
				updateSocketTimeoutAsLoginTimeout(socket, connectProperties);
				return socket;
			} else if (timeoutSlice >= MINTIMEOUTFORPARALLELCONNECTIONS) {
				timeoutSlice = timeoutSlice * 2;
			} else if (atleastOnce) {
				// We are here for the first time if timeoutSlice < MINTIMEOUTFORPARALLELCONNECTIONS.
				// We will retry with timeoutSlice * 2 in the next run.
				atleastOnce = false;
				// Repeats the round with the same slice, so the smallest slice is tried twice
				// before doubling starts.
				continue;
			} else
				timeoutSlice = timeoutSlice * 2;
		}

		String errMsg = "No active server instance found listening on the specified port number within the time designated in AlwaysOn Availability Group.";
		if (rootCause.length() > 0)
			errMsg += " Root cause " + rootCause.toString();

		String[] args = { host, String.valueOf(port), errMsg };
		throw new UtilException(1020, args);
	}

	private static Socket findAvailableSocketInAG(InetAddress[] ipAddress, final int portNumber, final long timeout,
			final String serverName, final StringBuilder rootCause) {
		Selector selector = null;
		SocketChannel selectedChannel = null;
		LinkedList<SocketChannel> channelList = new LinkedList<SocketChannel>();
		Socket returningSocket = null;
		InetSocketAddress returningSocketRemoteAddress = null;

		try {
			selector = Selector.open();
			for (final InetAddress inetAddr : ipAddress) {
				final SocketChannel sChannel = SocketChannel.open();
				// Listed before any call that can throw, so the finally block closes every opened
				// channel.
				channelList.add(sChannel);
				sChannel.configureBlocking(false);
				sChannel.register(selector, SelectionKey.OP_CONNECT);

				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						sChannel.connect(new InetSocketAddress(inetAddr, portNumber));
						return null;
					}
				});
			}

			long startTime = System.currentTimeMillis();
			long remainingTime = timeout;
			long endTime = startTime + timeout;
			int runningSocketCount = ipAddress.length;

			// Wait until a channel connects, all channels fail, or the timeout elapses.
			while (remainingTime > 0 && selectedChannel == null && runningSocketCount > 0) {
				// Returns 0 when the remaining time passes with no channel ready.
				if (selector.select(remainingTime) != 0) {
					// Real connection may throw exception here.
					// If successfully connected, it is guaranteed that the return value
					// of finishConnect is true.
					Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
					for (; iter.hasNext();) {
						SelectionKey key = iter.next();
						SocketChannel curChannel = (SocketChannel) key.channel();

						boolean connected = true;
						try {
							// Does not throw UnresolvedAddressException,
							// since we already constructed the socket address
							curChannel.finishConnect();
						} catch (IOException e) {
							connected = false;
						}

						// The first channel that finishes connecting wins. Any other ready keys in
						// this batch are ignored.
						if (connected) {
							selectedChannel = curChannel;
							break;
						} else {
							// connection failed;
							curChannel.close();

							// A failed key is cancelled and removed so it is not reported again.
							// The loop ends early once every channel has failed.
							key.cancel();
							iter.remove();

							--runningSocketCount;
						}
					}
				}
				remainingTime = endTime - System.currentTimeMillis();
			}

		} catch (Exception e) {
			rootCause.append(" : " + e.getMessage());
			if (selectedChannel != null) {
				try {
					if (selectedChannel.socket() != null)
						selectedChannel.socket().close();
				} catch (IOException e1) {
					/* Don't Log any error here. */
				}

				try {
					selectedChannel.close();
				} catch (IOException e1) {
					/* Do nothing */
				}
			}

		} finally {
			try {
				selector.close();
			} catch (IOException e) {
				/* Do nothing */
			}

			for (SocketChannel sc : channelList) {
				if (sc != selectedChannel) {
					try {
						if (sc.socket() != null)
							sc.socket().close();
					} catch (IOException e) {
						/* Don't log any error here. */
					}

					try {
						sc.close();
					} catch (IOException e) {
						/* Do nothing */
					}
				}
			}
		}

		/* Close socket channel and return socket */
		if (selectedChannel != null && selectedChannel.socket() != null) {
			// The probing channel is not returned. A second blocking connection, bounded by the same
			// timeout slice, is opened to the winning address and the probe is then closed, so the
			// server sees two connections.
			returningSocketRemoteAddress = (InetSocketAddress) selectedChannel.socket().getRemoteSocketAddress();
			try {
				returningSocket = new Socket();
				returningSocket.connect(returningSocketRemoteAddress, (int) timeout);
			} catch (Exception e) {
				returningSocket = null;
				rootCause.append(" : " + e.getMessage());
			}

			try {
				selectedChannel.socket().close();
			} catch (IOException e) {
				// Don't Log any error here.
			}

			try {
				selectedChannel.close();
			} catch (IOException e) {
				// Do nothing.
			}
		}
		// Null when no channel connected within the timeout.
		return returningSocket;
	}

	/*
	 * Connects to each IPv6 address with a blocking socket on a pooled thread and returns the first socket that
	 * connects successfully.
	 */
	private static Socket findAvailableSocketInAGForIPv6(LinkedList<Inet6Address> ipAddress, final int portNumber,
			final long timeout, final String serverName, final StringBuilder rootCause) {
		LinkedList<Socket> sockets = new LinkedList<Socket>();
		LinkedList<UtilIPv6SocketAddressFinderForAG> runnables = new LinkedList<UtilIPv6SocketAddressFinderForAG>();
		// A fresh instance per call keeps the counters and result separate between concurrent
		// lookups.
		UtilSocketAddressFinderForAG parentSocketAddressFinderForAG = new UtilSocketAddressFinderForAG();

		/*
		 * Create sockets for all the ip address and start running a thread to connect them. Wait up to the timeout
		 * slice while the endpoints are tried concurrently.
		 */
		try {
			// Set before any task runs, so updateResult always compares against the full count.
			parentSocketAddressFinderForAG.noOfSpawnedThreads = ipAddress.size();

			for (InetAddress ip : ipAddress) {
				Socket socket = new Socket();
				sockets.add(socket);
				InetSocketAddress addr = new InetSocketAddress(ip, portNumber);
				runnables.add(parentSocketAddressFinderForAG.new UtilIPv6SocketAddressFinderForAG(socket, addr, timeout,
						parentSocketAddressFinderForAG));
			}

			// The parent holds parentThreadLock from submission until wait() releases it. A worker
			// cannot notify before the parent waits, so no wakeup is lost. Locks are always taken
			// socketAddressFinderlock first, then parentThreadLock.
			synchronized (parentSocketAddressFinderForAG.parentThreadLock) {
				for (UtilIPv6SocketAddressFinderForAG runnable : runnables)
					threadPoolExecutor.execute(runnable);

				long startTime = System.currentTimeMillis();
				long remainingTime = timeout;
				long endTime = startTime + timeout;

				// Looping on the result also absorbs spurious wakeups.
				while (remainingTime > 0 && parentSocketAddressFinderForAG.result.equals(Result.UNKNOWN)) {
					parentSocketAddressFinderForAG.parentThreadLock.wait(remainingTime);
					remainingTime = endTime - System.currentTimeMillis();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			rootCause.append(" : " + e.getMessage());
		} catch (Exception e) {
			rootCause.append(" : " + e.getMessage());
		} finally {
			/*
			 * If none of the threads, getting executed in the thread pool, have not been able to update the result
			 * state of parentSocketAddressFinderForAG object and it is still in the UNKNOWN state after finish of wait
			 * loop, just mark it as FAILURE.
			 */
			if (parentSocketAddressFinderForAG.result.equals(Result.UNKNOWN)) {
				synchronized (parentSocketAddressFinderForAG.socketAddressFinderlock) {
					if (parentSocketAddressFinderForAG.result.equals(Result.UNKNOWN)) {
						parentSocketAddressFinderForAG.result = Result.FAILURE;
					}
				}
			}

			/* Close all the sockets other than 'selectedSocket' if they are not closed */
			for (Socket sock : sockets) {
				try {
					if (sock != parentSocketAddressFinderForAG.selectedSocket)
						sock.close();
				} catch (IOException e) {
				}
			}
		}

		return parentSocketAddressFinderForAG.selectedSocket;
	}

	@SuppressWarnings("unused")
	private final class UtilIPv6SocketAddressFinderForAG implements Runnable {

		private final Socket socket;
		private final UtilSocketAddressFinderForAG socketAddressFinder;
		private final InetSocketAddress inetSocketAddress;
		private final long loginTimeoutSlice;

		UtilIPv6SocketAddressFinderForAG(Socket socket, InetSocketAddress inetSocketAddress, long loginTimeoutSlice,
				UtilSocketAddressFinderForAG socketAddressFinder) {
			this.socket = socket;
			this.inetSocketAddress = inetSocketAddress;
			this.loginTimeoutSlice = loginTimeoutSlice;
			this.socketAddressFinder = socketAddressFinder;
		}

		public void run() {
			Exception ex = null;

			// Skips the connect when another worker or the parent has already decided the result.
			if (socketAddressFinder.result.equals(Result.UNKNOWN)) {
				try {
					AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							socket.connect(inetSocketAddress, (int) loginTimeoutSlice);
							return null;
						}
					});
				} catch (Exception e) {
					ex = e;
					try {
						socket.close();
					} catch (IOException ioe) {

					}
				}

				// Reported on both success and failure, so the count of notifying threads can
				// reach the spawned total.
				socketAddressFinder.updateResult(socket, ex);
			}
		}
	}

	private void updateResult(Socket socket, Exception e) {
		// Once decided, later reports return without locking and are not counted.
		if (result.equals(Result.UNKNOWN)) {
			synchronized (socketAddressFinderlock) {
				if (result.equals(Result.UNKNOWN) && e == null && selectedSocket == null) {
					// The first successful connection wins.
					selectedSocket = socket;
					result = Result.SUCCESS;
				}

				noOfThreadsThatNotified++;

				// Last thread tried to connect and could not get a connection. Inform the parent.
				if (noOfThreadsThatNotified >= noOfSpawnedThreads && result.equals(Result.UNKNOWN)) {
					result = Result.FAILURE;
				}

				if (!result.equals(Result.UNKNOWN)) {
					synchronized (parentThreadLock) {
						// Only the calling thread waits on this lock, so notify() is enough.
						parentThreadLock.notify();
					}
				}
			}
		}
	}

	// Sets the socket read timeout to the login timeout, falling back to 15 seconds.
	private static void updateSocketTimeoutAsLoginTimeout(Socket socket, Properties props) {
		// LOGINTIMEOUT is in seconds. For example "30" gives a 30000 ms read timeout.
		String timeoutString = (String) props.get("LOGINTIMEOUT");
		int timeout = 15;
		try {
			timeout = timeoutString != null ? Integer.parseInt(timeoutString) : 15;
			if (timeout <= 0) {
				timeout = 15;
			}
		} catch (NumberFormatException e) {
			// Keep the default login timeout
		}

		try {
			socket.setSoTimeout(timeout * 1000);
		} catch (Exception e) {
			/* Do nothing. Life will still be OK. */
		}
	}

	private static boolean isNIOAPISupported() {
		String vendor = getSystemProperty("java.vendor");
		// An unknown vendor makes the caller use blocking sockets for IPv6.
		if (vendor == null || vendor.trim().equals("")) {
			return false;
		}

		if ((vendor.contains("Oracle") || (vendor.contains("Sun")))) {
			return isNIOAPISupportedOnTargetOS_JRE(getSystemProperty("os.name"), getSystemProperty("java.version"));
		}

		/*
		 * Other vendors don't need any special processing. Switch ON by default and return true.
		 */
		return true;
	}

	/*
	 * Returns false where the NIO routines block the thread when a non-blocking socket connects. Java 6 on Windows
	 * has this issue, so NIO is not used there.
	 */
	private static boolean isNIOAPISupportedOnTargetOS_JRE(String os, String version) {
		if (os == null)
			return false;

		if (version == null)
			return false;

		// A substring match, so "1.6.0_45" on any Windows os.name disables the selector path.
		if (version.contains("1.6") && os.indexOf("Windows") != -1) {
			return false;
		}

		return true;
	}

	private static String getSystemProperty(final String key) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					return System.getProperty(key);
				}
			});
		} catch (Throwable th) {
			// Any failure, such as a denied permission, becomes null, which turns the NIO check
			// off.
			return null;
		}
	}
}
