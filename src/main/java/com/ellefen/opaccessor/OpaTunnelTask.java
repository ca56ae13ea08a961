package com.ellefen.opaccessor;

import com.ellefen.opaccessor.ConnectionQueue.ConnectedSocket;
import com.ellefen.opaccessor.shared.ProxyConnector;
import com.ellefen.opaccessor.shared.ProxyHelper.Endpoint;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxySettings;
import com.ellefen.opc.OpcUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable that opens one connection to the on-premise server and either hands it to the
 * connection registry (tunnel mode) or performs the HTTP connect handshake itself. Instances are
 * pooled through ConnectionPool and reused after reset.
 */
public class OpaTunnelTask implements Runnable
{
    private int port;
    
    public int getPort2() {
        return this.port;
    }
    
    /**
     * Shared by every task and set by initialize, which must run before any task runs or any
     * request is built; until then logger and the templates are null.
     */
    private static Logger logger=null;
    private static ProxySettings settings;
    private static String onPremisePort;
    private static boolean useTunnelMode=true;
	private static String httpConnectResponse;
	private static String httpConnectRequestTemplate;
	private static ConnectionQueue channelRegistry;

	private static final Charset utf8 = Charset.forName("UTF-8");

	private SocketChannel socketChannel;
	
	private String onPremiseHost;
	private ConnectedSocket opaConnectedChannel;
	
    /**
     * Initialize static values for the task from the configuration object.
     */
    public static void initialize(Logger lg, Properties config, ConnectionQueue channelRegistry) {
        logger = lg;
        OpaTunnelTask.channelRegistry = channelRegistry;
        ConnectedSocket.setLogger(lg);
        
        settings = new ProxySettings(config);
        onPremisePort = config.getProperty("OnPremisePort");

        boolean isWindows = PropertyPasswordEncryption.isWindows();

        String clientId;

        if (isWindows)
        {
            clientId = config.getProperty("ClientID");
        }
        else
        {
            clientId = System.getenv("OP_USER");
        }

        // A missing or empty id is treated alike. The exception leaves logger, registry, settings
        // and port already assigned.
        if (clientId == null || clientId.isEmpty())
        {
            String msg = (isWindows) ? "CLIENT_ID property" : "OP_USER environment variable";
            throw new IllegalStateException(msg + " is not set");
        }
        
        String deviceId = config.getProperty("DeviceId");
        if (deviceId == null || deviceId.isEmpty())
        {
            throw new IllegalStateException("DEVICE_ID property is not set");
        }

        // Device id and client id are joined with no separator, for example "D1" and "C7" give
        // "D1C7". The HostId header below uses the same order, so keep the two in step.
        ConnectedSocket.setSessionId(deviceId + clientId);
        ConnectedSocket.setWebSockets(OnPremiseProperties.LoadBalancerMode.WEBSOCKET == OnPremiseProperties.loadBalancer);
        
        // Set back to true first, so re-initializing without a ConnectionType, or with a
        // non-numeric one, falls back to tunnel mode.
        useTunnelMode = true;
        String connType = config.getProperty("ConnectionType");
        if( null != connType ) {
        	int cType = 0;
        	try {
            	cType = Integer.parseInt(connType);
            	// Only bit 2 decides: 2, 3 or 6 select tunnel mode; 0, 1 or 4 select the
            	// handshake.
            	useTunnelMode = 2 == (2 & cType);        		
        	} catch (NumberFormatException nfe) {
        		if (logger.isLoggable(Level.SEVERE))
        		{
        			logger.severe("Invalid number format specified for ConnectionType=" + connType);
        		}
        	}
        }
        
        // The final empty CRLF ends the header section, so it must stay last for both the response
        // and the request template. A missing CloudConnectorService is written as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append("X-DataDirect-OPAS-Response:200").append("\r\n")   
          .append("opDataHostService:OPAccessor").append("\r\n")
          .append("opDasService:" + config.get("CloudConnectorService")).append("\r\n")
          .append("X-DataDirect-OPAS-HostId:").append(config.get("DeviceId")).append(clientId).append("\r\n")
          .append("\r\n");
         
        httpConnectResponse = "HTTP/1.1 200  OK\r\n" + sb.toString();
         
        // Construct the template for sending http header and request data to the on-premise host;
        // $ROUTING_KEY and $OPA_URL are replaced for each connection request.
        httpConnectRequestTemplate
        = "GET /connect/$ROUTING_KEY HTTP/1.1\r\n"
        + "Host:$OPA_URL\r\n"
        + "X-DataDirect-OPC-Host:$ROUTING_KEY\r\n"
        + "Upgrade: tunnel\r\n"
        + "Connection: Upgrade\r\n"
        + "Content-Type: text/html; charset=UTF-8\r\n"
        + "Content-Length: 0\r\n"
        + sb.toString();      
    }

    /**
     * Pool of reusable tunnel tasks.
     */
    public static class ConnectionPool
    {
        private ConnectionPool() {}

        private static ConcurrentLinkedQueue<OpaTunnelTask> idleConnections = new ConcurrentLinkedQueue<OpaTunnelTask>();

        private static int maxConnections = 50;

        /**
         * Lowering the limit closes no existing task; it only stops new ones from being created.
         */
        public static void setMaxConnections(int maxConnections)
        {
            ConnectionPool.maxConnections = maxConnections;
        }

        /**
         * The number of tasks created so far, increased whenever a new task is created.
         */
        static AtomicInteger connectionCount = new AtomicInteger();

        /**
         * Acquire a usable connection if the number of connections is not bigger than the maximum. 
         * Otherwise block until somebody returns a connection.
         * @return null if the waiting thread is interrupted.
         */
        public static OpaTunnelTask acquire(String onPremiseUrl, String routingKey) {
            // Idle tasks are reused first. Otherwise a slot is reserved by incrementing before the
            // check, so concurrent callers cannot both pass the limit. For example, at count 49
            // with limit 50, two racers get 49 and 50, and only the first creates a task. The
            // count never drops on release, so it bounds the total number of tasks ever created.
            OpaTunnelTask connection;
            while (true) {
                connection = idleConnections.poll();
                if (null != connection) {
                    connection.reset(onPremiseUrl, routingKey);
                    break;
                } else {
                    int currentConnectionCount = connectionCount.getAndIncrement();
                    if (currentConnectionCount < maxConnections) {
                        connection = new OpaTunnelTask(onPremiseUrl, routingKey, currentConnectionCount);
                        break;
                    } else {
                        connectionCount.getAndDecrement();
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored for the caller. connection is still
                            // null here, so acquire returns null.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            return connection;
        }

        /**
         * Release the connection to be reused.
         */
        public static void release(OpaTunnelTask connection) {
            // The task is queued as is; acquire calls reset before handing it out again.
            idleConnections.add(connection);
        }


    }
    
    public OpaTunnelTask(String onPremiseHost, String routingKey, int count) {
        this.onPremiseHost = onPremiseHost;
        this.opaConnectedChannel = new ConnectedSocket(null, onPremiseHost, routingKey);
    }
    
    /**
     * Drops the previous channel reference and creates a fresh ConnectedSocket, so a reused task
     * never carries the earlier connection. Nothing is closed here.
     */
    public void reset(String onPremiseHost, String routingKey) {
        this.onPremiseHost = onPremiseHost;
        this.socketChannel = null;
        this.opaConnectedChannel = new ConnectedSocket(null, onPremiseHost, routingKey);
    }
    
    /**
     * Opens a connection to the on-premise server and either hands it to the
     * connection queue (tunnel mode) or performs the host handshake, then
     * returns this task to the pool.
     */
    @Override
    public void run() {
        // Tunnel mode hands opaConnectedChannel to the registry, which owns the channel once it
        // accepts it. The task is released in every outcome, including a failed connect.
        if (connectToOnPremise()) {
            if (useTunnelMode) {
                if (!channelRegistry.addConnectedSocket(opaConnectedChannel)) {
                    try {
                        socketChannel.close();
                    } catch (IOException ioe) {}
                }
            } else {
                makeHostConnection();
            }
        }
        ConnectionPool.release(this);
    }

    /**
     * Opens the socket channel to the on-premise server, directly or through
     * the configured proxy, and attaches it to the connected channel.
     */
	private boolean connectToOnPremise() {
		Endpoint endPoint = new Endpoint(onPremiseHost, onPremisePort);
		if (endPoint.connected) {
			try {
				if (settings.isValid()) {
					socketChannel = ProxyConnector.openTunnel(endPoint, settings);				
				} else {
					socketChannel = ProxyConnector.connect(endPoint, 10000);
				}
				opaConnectedChannel.setSocketChannel(socketChannel);
				return true;
			} catch (Exception ex) {
				if( logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Could not connect to on-premise server " + endPoint.message + ", " + ex.getLocalizedMessage());
				}
				return false;
			}
		} else {
			if( logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Cannot connect to OPAS because server address information is not valid");
			}
			return false;
		}
	}

	/**
	 * Sends the connect request over the open channel, reads the response of
	 * the on-premise server and processes it.
	 */
	public void makeHostConnection() {
        // Starts true so every failure path closes the socket. Only a channel the registry
        // accepted stays open.
        boolean closeRemoteSocket = true;
		if( logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, logger.getName(), "makeHostConnection", "On-Premise host is responding to connection request.");
		}

		// Verify that we have a connected channel here.
		if (socketChannel.isConnected() == false) {
			if( logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "On-Premise socket is disconnected "
					+ "[remote-address="+socketChannel.socket().getRemoteSocketAddress().toString()+"]"
					+ "[remote-port="+socketChannel.socket().getPort()+"]");
			}
			return;
		}

		try {
			String httpConnectRequest = buildConnectRequest(opaConnectedChannel);
		
			// Send HTTP request to on-premise host
			opaConnectedChannel.getSocketChannel().write(ByteBuffer.wrap(httpConnectRequest.getBytes(utf8)));

			// Read response from on-premise server
			String response = OpcUtils.readHttpResponseHeaders(new ProxyConnector.ChannelSocket(socketChannel));
			if( logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "DAS Server returned HTTP "+response.replaceAll("(\r\n|\n)", "<CR/LF>"));
			}
			// A status other than 200 or 101 throws IOException, which is caught below and leads
			// to the socket being closed.
			closeRemoteSocket = !processHttpResponse(response, opaConnectedChannel, true);
			
		} catch (IOException ex) {
			if( logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "IOException reading HTTP header from remote connection "
				    + "[remote-socket="+socketChannel.socket().getRemoteSocketAddress().toString()+"]"
				    + "[exception=" + ex.getLocalizedMessage() + "]");
			}
		} finally {
		    if (closeRemoteSocket) {
		        if (!socketChannel.socket().isClosed()) {
    		    	try {
    			    	socketChannel.close();
    			    } catch( IOException ioe) {}
	    		}
		    }
		    // Only the task's reference is dropped; an accepted channel remains reachable through
		    // opaConnectedChannel.
		    socketChannel = null;
		}
	}

	/**
	 * Constructs HTTP tunnel connect request with routing id, and write it to
	 * the socket channel.  
	 */
	public static void writeConnectRequest(ConnectedSocket connectedChannel) throws IOException {
		// Depends on the templates built by initialize.
		String httpConnectRequest = buildConnectRequest(connectedChannel);
		connectedChannel.getSocketChannel().write(ByteBuffer.wrap(httpConnectRequest.getBytes(utf8)));
	}

	
	/** 
	 * Generate an HTTP request based on whether or not we are using a routing Id.
	 */
	public static String buildConnectRequest(ConnectedSocket connectedChannel) {
        String httpConnectRequest = null;
		if (ConnectedSocket.isWebSockets()) {
			httpConnectRequest = OpcUtils.wsCreateOpaClientRequest(connectedChannel.getUrl(), connectedChannel.getRoutingKey(), ConnectedSocket.getSessionId());	
		} else {
			// replace is literal and substitutes every occurrence, so the key fills both the path
			// and the OPC-Host header. A null URL throws NullPointerException. Without a routing
			// key, the accessor's own 200 response text is sent instead.
			if (null != connectedChannel.getRoutingKey()) {
				httpConnectRequest = httpConnectRequestTemplate.replace("$ROUTING_KEY", connectedChannel.getRoutingKey()).replace("$OPA_URL", connectedChannel.getUrl());
			} else {
			    httpConnectRequest = httpConnectResponse;
			}
		}
		return httpConnectRequest;
	}

	/**
	 * Attempts to interpret the HTTP response from the tunnel, and in the case
	 * of an HTTP 200 or 101 response, optionally puts the connection on the
	 * connected socket queue to be used by a client 
	 * @throws IOException if the status is missing or unexpected
	 */
	public static boolean processHttpResponse(String httpResponse, ConnectedSocket connectedChannel, boolean addToConnectedQueue) throws IOException {
        boolean useChannel=false;
        Map httpHeaders = OpcUtils.getHttpHeaderMap(httpResponse);
		
		String httpStatus = (String)httpHeaders.get("HTTPSTATUS");
		if (null!=httpStatus && (httpStatus.equals("200") || httpStatus.equals("101")))
		{
            // When true, the result is true only if the registry accepted the channel. When false,
            // the caller keeps the channel and any 200 or 101 returns true. The waiting count is
            // read in both cases.
            if (addToConnectedQueue) {
    			if( channelRegistry.addConnectedSocket(connectedChannel)) {
        			useChannel = true;
    				if( logger.isLoggable(Level.INFO)) {
    					logger.log(Level.INFO, "Socket connected to "+connectedChannel.getUrl()+ " was added to the connected socket blocking queue");
    				}
    			}
            } else {
    			useChannel = true;
            }
			readWaitingCount(connectedChannel, httpHeaders);
		} else {
			throw new IOException("HTTP Response from server OPA port was null or unexpected value, connection cannot be made.");
		}
		return useChannel;
	}

	/**
	 * read the waiting count from the HTTP headers and if greater than zero,
	 * enqueue another connection on behalf of the DAS client.
	 */
	private static void readWaitingCount(ConnectedSocket connectedChannel, Map<String,String> httpHeaders) {
		// The header is looked up in lower case. A missing or non-numeric value counts as 0. Any
		// positive count queues exactly one more connection, so 5 still yields a single enqueue.
		String waitingCountStr = (String)httpHeaders.get("x-datadirect-opas-waiting-count");
		int waitingCount = 0;
		try {
			waitingCount = null != waitingCountStr ? Integer.parseInt(waitingCountStr) : 0;
		} catch(NumberFormatException nfe) {
			if( logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO,
				    "Exception reading waiting count from server HTTP response header [remote-socket="+
				    connectedChannel.getSocketChannel().socket().getRemoteSocketAddress().toString() + "]" +
				    "[exception=" + nfe.toString() + "]");
			}
		}
		if( waitingCount > 0 ) {
			channelRegistry.enqueueConnection(connectedChannel.getUrl(), connectedChannel.getRoutingKey());
		}
	}
}
