/*
 * Holds the property names used to look up connector settings in a Properties configuration, plus
 * two integer connection-type codes. Lookups in Properties are case-sensitive, so each constant
 * must match the configuration file's spelling exactly. The mixed casing among the keys, such as
 * "buildid" beside "BuildVersion", is therefore significant and must be kept as it is.
 */
package com.ellefen.opaccessor.shared;

public class ConfigKeys {
	
	
	// Configuration properties
	//   Proxy
	public final static String PROXY_HOST_KEY = "ProxyHost";
	public final static String PROXY_PORT_KEY = "ProxyPort";
	public final static String PROXY_USER_KEY = "ProxyUser";
	/**
	 * ProxySettings(Properties) reads this key only when PropertyPasswordEncryption.isWindows() is
	 * true. Otherwise it takes the password from the PROXY_PASSWORD environment variable.
	 */
	public final static String PROXY_PASSWORD_KEY = "ProxyPassword";
	/**
	 * The value is parsed as an integer and matches ProxySettings.AUTH_NONE (0), AUTH_BASIC (1) or
	 * AUTH_NTLM (2). A missing or non-numeric value reads as 0.
	 */
	public final static String PROXY_AUTH_KEY = "ProxyAuth";
	
	public final static String DEVICE_ID_KEY = "DeviceId";
	public final static String CLIENT_ID_KEY = "ClientID";
	public final static String AUTH_KEY = "Auth";
	public final static String AUTH_KEY_VALUE_KEY = "AuthKey";		
	public final static String REST_SERVER_KEY = "RestServer";
	public final static String REST_SERVICE_ENTRY_KEY = "RestServiceEntry";
	public final static String REST_PORT_KEY = "RestPort";
	public final static String REST_PORT_HTTP_KEY = "RestPortHttp";
	public final static String ON_PREMISE_SERVER_KEY = "OnPremiseServer";
	public final static String ON_PREMISE_PORT_KEY = "OnPremisePort";
	public final static String NOTIFICATION_CONNECTION_KEY = "NotificationConnection";
	public final static String BUILD_ID_KEY = "buildid";
	public final static String BUILD_VERSION_KEY = "BuildVersion";
	public final static String CONNECTOR_LABEL_KEY = "ConnectorLabel";
	public final static String UPDATES_ALLOWED_KEY = "UpdatesAllowed";
	public final static String KEEP_AWAKE_INTERVAL_TCP_KEY = "KeepAwakeIntervalTcp";
	public final static String CONNECT_FAILED_SLEEP_SECS_KEY = "ConnectFailedSleepSecs";
	public final static String CONNECT_MAX_ERROR_RETRIES_KEY = "ConnectMaxErrorRetries";
	public final static String CONNECT_TIMEOUT_SECS_TCP_KEY = "ConnectTimeoutSecsTcp";
	public final static String USE_ON_PREMISE_NOTIFICATION_EIP_KEY = "UseOnPremiseNotificationEIP";
	/**
	 * These three keys start lower-case, unlike most others, and must be written that way in the
	 * configuration.
	 */
	public final static String AUTH_ERROR_COUNT_KEY = "authErrorCount";
	public final static String MAX_AUTH_ERROR_COUNT_KEY = "maxAuthErrorCount";
	public final static String DISABLE_ON_UNAUTHORIZED_KEY = "disableOnUnAuthorized";
	public final static String LOGGING_KEY = "Logging";
	public final static String CONNECTION_TYPE_KEY = "ConnectionType";
	public final static int CONNECTION_TYPE_DIRECT = 1;
	public final static int CONNECTION_TYPE_PROXY = 2;
	
	public final static String TCP_SERVER_KEY = "TcpServer";
	public final static String TCP_PORT_KEY = "TcpPort";		
	public final static String TCP_PORT_SSL_KEY = "TcpPortSSL";
	
	public final static String UDP_SERVER_KEY = "UdpServer";
	public final static String UDP_PORT_KEY = "UdpPort";
	public final static String CLOUD_ACCESS_SERVICE_KEY = "CloudAccessService";
	public final static String CLOUD_CONNECTOR_SERVICE_KEY = "CloudConnectorService";
	public final static String ON_PREMISE_DAS_PORT_KEY = "OnPremiseDASPort";
	public final static String ON_PREMISE_DAS_KEY = "OnPremiseDAS";
	public final static String MAX_CONNECT_QUEUE_THREADS_KEY = "MaxConnectQueueThreads";
	public final static String CONNECTOR_VERSION_KEY = "ConnectorVersion";
	public final static String NOTIFICATION_ROUTING_KEY_KEY = "NotificationRoutingKey";
	public final static String LOAD_BALANCER_KEY = "LoadBalancer";
	public final static String APP_TITLE_KEY = "AppTitle";
	public final static String ICON_PATH_KEY = "IconPath";
	public final static String PRODUCT_NAME_KEY = "ProductName";
	public final static String ALLOW_DRIVER_PUSH_DOWN_KEY = "AllowDriverPushDown";
	
}
