package com.ellefen.opaccessor;

import com.ellefen.util.UtilNamedThreadFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ConnectionQueue helps keep OpAccessor communication with DAS running smoothly.
 * Connections are handled in the order they were requested, on a first come first serve basis. 
 * When connections complete their objects are saved in a BlockingQueue(). Another method is used to retrieve 
 * them, only returning the ConnectedSocket object.
 *
 */
public class ConnectionQueue implements Runnable {

    /**
     * An immutable pair queued by enqueueConnection and consumed by the worker loop.
     */
    private static class ConnectRequest {
    	protected final String url;
    	protected final String routingKey;

    	protected ConnectRequest(String url, String routingKey) {
    		this.url = url;
    		this.routingKey = routingKey;
    	}
    }

    private Logger logger;
    private Thread workerThread = null;
	private static final String THREAD_NAME = "ConnectionQueue";
	/**
	 * Cleared by shutdown. The worker checks it only after take returns or is interrupted.
	 */
	private boolean running = true;
	private ExecutorService executor;

	/**
	 * Create the queue and its executor
	 * 
	 */
    ConnectionQueue(Logger logger, Properties properties) {
		this.logger = logger;

        // Thread factory that gives a name to each thread
        executor = Executors.newCachedThreadPool(new UtilNamedThreadFactory(THREAD_NAME));

        // Prepare our connection pool and save connection parameters
		OpaTunnelTask.initialize(logger, properties, this);
	}

    // Save connection requests for the thread to pick up in the worker thread when it is time
    private final BlockingQueue<ConnectRequest> waitingToConnect = new LinkedBlockingQueue<ConnectRequest>();
    // Add a connection request
    public void enqueueConnection(String url, String routingKey) {
    	try {
    		// The queue has no set capacity, so put does not wait for space. On interrupt, the
    		// request is dropped and the interrupt flag is restored.
    		waitingToConnect.put(new ConnectRequest(url, routingKey));
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Interrupted exception adding connections to waitingToConnect.put() BlockingQueue, shutdown in progress so connection will not be made");
			}
			Thread.currentThread().interrupt();
		}
    }

	/**
	 * Returns null when empty and does not remove the head.
	 */
	public ConnectRequest peekRequest() {
		return waitingToConnect.peek();
	}

    // After a connection request is fulfilled it is moved to the connectedSockets Queue to be picked up
    private final BlockingQueue<ConnectedSocket> connectedSockets = new LinkedBlockingQueue<ConnectedSocket>();
    /**
     * Returns false, dropping the socket, only when interrupted while adding.
     */
    public boolean addConnectedSocket(ConnectedSocket connectedSocket) {
    	try {
    		connectedSockets.put(connectedSocket);
    		return true;
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Interrupted exception adding connections to connectedSockets.put() BlockingQueue, shutdown in progress so connection will not be made");
			}
			Thread.currentThread().interrupt();
		}
    	return false;
    }

    // Retrieve a connected socket, waiting until one is available
    public ConnectedSocket takeConnectedSocket() throws InterruptedException {
    	ConnectedSocket connectedSocket = null;
    	try {
    		connectedSocket = connectedSockets.take();
    		// A socket with a null channel is the shutdown marker added by shutdown(). The taker
    		// gets InterruptedException instead. Each shutdown adds one marker, which wakes one
    		// taker.
    		if (connectedSocket.getSocketChannel() == null) {
    			throw new InterruptedException();
    		}
    		return connectedSocket;
		} catch (InterruptedException e) {
    	    if (logger.isLoggable(Level.INFO))
    	    	logger.log(Level.INFO, "Interrupted exception getting socket with connectedSockets.take() BlockingQueue, shutdown in progress");
    	    throw e;
		}
    }

	/**
	 * Stops the worker thread and the executor.
	 */
    public void shutdown() {
    	// The flag is cleared before the interrupt so the worker leaves its loop without logging
    	// an unexpected interrupt.
    	running = false;
    	// Wake a waiting taker by adding a socket without a channel
		addConnectedSocket(new ConnectedSocket(null, null, null));
		// workerThread is null until run() has started, and then there is nothing to interrupt.
		if (null != workerThread) {
			workerThread.interrupt();
		}
		executor.shutdown();
		try {
			// Waits up to 10 seconds for tunnel tasks to finish. Tasks still running after that
			// are left running.
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }

    /**
	 * Worker loop: takes connection requests and hands them to the executor.
	 */
	@Override
	public void run() {
		// The thread is recorded so shutdown() can interrupt a blocked take.
		workerThread = Thread.currentThread();
		workerThread.setName(THREAD_NAME);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "ConnectionQueue thread started");
		}

		boolean interrupted = false;
		// Wait until there is a connection request
		while (running) {
			try {
				connect(waitingToConnect.take());
			} catch (InterruptedException e) {
				if (running) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Unexpected Interrupted exception adding connections to waitingToConnect.take BlockingQueue, " + e.getLocalizedMessage());
					}
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "ConnectionQueue thread ending");
		}
		return;
	}

	/*
	 * Get a tunnel task for the request and run it on the executor
	 * @param connectRequest
	 */
	void connect(ConnectRequest connectRequest) {
		try {
			OpaTunnelTask task = OpaTunnelTask.ConnectionPool.acquire(connectRequest.url, connectRequest.routingKey);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Attempting to make a connection to the DAS on-premise port using url " + connectRequest.url + ", routing key " + connectRequest.routingKey
						   + ", connection pool object count " + OpaTunnelTask.ConnectionPool.connectionCount + ", OpasConnection objectId " + task.getPort2());
			}

			// Send it to the executor service
			if (running) {
				executor.execute(task);
			}
		} catch (RejectedExecutionException rex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "RejectedExecutionException calling Main.executorService.execute, " + rex.getMessage());
			}
		}
		return;
	}

	/**
	 * Class represents a successful connection. OPAccessor provides access to ports via a ConnectedSocket.
	 *
	 */
	public static class ConnectedSocket {
		private SocketChannel socketChannel;
		private String routingKey;
		private String url;
        private String host;
        /**
         * These static fields are shared by every ConnectedSocket instance, not kept per
         * connection.
         */
        private static boolean isWebSockets;
        private static String sessionId;
        private static Logger logger;
		
		/**
		 * Host is parsed only when url is non-null. Invalid syntax or a URI without a host leaves
		 * it null.
		 */
		public ConnectedSocket(SocketChannel socketChannel, String url, String routingKey) {
			super();
			this.socketChannel = socketChannel;
			this.routingKey = routingKey; 
			if (url != null) {

				this.url = url;
				this.host = extractHost(url);
			}
		}
	
		public SocketChannel getSocketChannel() {
			return socketChannel;
		}
	
		public void setSocketChannel(SocketChannel socketChannel) {
			this.socketChannel = socketChannel;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
			// Keeps host in step with url, including clearing it when url is null.
			this.host = (url != null) ? extractHost(url) : null;
		}
	
		public String getHost2() {
			return host;
		}
	
		public String getRoutingKey() {
			return routingKey;
		}
	
		public void setRoutingKey(String routingKey) {
			this.routingKey = routingKey;
		}

		public static boolean isWebSockets() {
			return isWebSockets;
		}

		public static void setWebSockets(boolean isWebSockets) {
			ConnectedSocket.isWebSockets = isWebSockets;
		}

		public static String getSessionId() {
			return sessionId;
		}

		public static void setSessionId(String sessionId) {
			ConnectedSocket.sessionId = sessionId;
		}

		public static Logger getLogger() {
			return logger;
		}

		public static void setLogger(Logger logger) {
			ConnectedSocket.logger = logger;
		}

        private String extractHost(String urlStr) {
            try {
                URI uri = new URI(urlStr);
                return uri.getHost();
            } catch (URISyntaxException e) {
                return null;
            }
        }
    }
}
