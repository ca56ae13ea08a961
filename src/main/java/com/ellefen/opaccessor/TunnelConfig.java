/*
 * Reads tunnel settings from OnPremiseProperties once, in the constructor, with a string default
 * for each setting. Integer settings come through getIntProperty and are kept in protected fields.
 * The class also builds a minimal tunnel connect request from a routing key.
 */
package com.ellefen.opaccessor;

import java.util.logging.Logger;

public class TunnelConfig {
	protected Logger logger;
	protected OnPremiseProperties config;

	protected String tcpServer;
	/**
	 * Not read from props in the constructor, so it keeps this value unless other code assigns it.
	 */
	protected String notificationServer = "badnotification.example";
	protected String tcpPort;
	protected String defaultTcpPort = "11280";
	protected String tcpPortSsl;
	protected String defaultSslPort = "443";
	protected int keepAwakeIntervalTcp;
	protected String keepAwakeIntervalTcpDefault = "15";
	protected int connectFailedSleepSecs;
	protected String connectFailedSleepSecsDefault = "60";
	protected int notificationConnection;
	protected String notificationConnectionDefault = "6";
	protected final static int FLAG_ONE = 1;
	protected final static int FLAG_TWO = 2;
	protected final static int FLAG_FOUR = 4;
	
	
	protected int connectMaxErrorRetries;
	protected String connectMaxErrorRetriesDefault = "2";

	protected int connectTimeoutSecsTcp;
	protected String connectTimeoutSecsTcpDefault = "60";

	protected int keepAwakeSecs = 15;
	protected int useOnPremiseNotificationEip = 0;
	protected String useOnPremiseNotificationEipDefault = "0";
	String notificationRoutingKey;
	
	public TunnelConfig(OnPremiseProperties props, Logger logger) {
		
		this.logger = logger;
		this.config = props;
		
		// tcpServer has not been assigned yet, so the default passed here is null.
		tcpServer = props.getStringProperty("TcpServer", tcpServer);
		tcpPort = props.getStringProperty("TcpPort", defaultTcpPort);
		tcpPortSsl = props.getStringProperty("TcpPortSSL", defaultSslPort);
		notificationConnection = props.getIntProperty("NotificationConnection", notificationConnectionDefault);
		keepAwakeIntervalTcp = props.getIntProperty("KeepAwakeIntervalTcp", keepAwakeIntervalTcpDefault);
		connectFailedSleepSecs = props.getIntProperty("ConnectFailedSleepSecs", connectFailedSleepSecsDefault);
		connectMaxErrorRetries = props.getIntProperty("ConnectMaxErrorRetries", connectMaxErrorRetriesDefault);
		connectTimeoutSecsTcp = props.getIntProperty("ConnectTimeoutSecsTcp", connectTimeoutSecsTcpDefault);
		useOnPremiseNotificationEip = props.getIntProperty("UseOnPremiseNotificationEIP", useOnPremiseNotificationEipDefault);
		notificationRoutingKey = props.getStringProperty("NotificationRoutingKey", null);
		// An empty NotificationRoutingKey is treated like an absent one, so a null check alone
		// covers both cases.
		if ("".equals(notificationRoutingKey)) {
			notificationRoutingKey = null;
		}

	}
	
	/**
	 * Create a tunnel connect request for the given routing key.
	 */
	protected static String buildConnectRequest(String deviceId) {
		// For example, deviceId "abc" gives the line GET /connect/abc HTTP/1.1, one
		// X-DataDirect-OPC-Host header with abc, and the blank line that ends the headers. No Host
		// header is sent.
		String connectRequest = "GET /connect/" + deviceId + " HTTP/1.1" + "\r\n" +
		"X-DataDirect-OPC-Host" + ":" + deviceId + "\r\n" + "\r\n";
	  return connectRequest;  
  }
}
