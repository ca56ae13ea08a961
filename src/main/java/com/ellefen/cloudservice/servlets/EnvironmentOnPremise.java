/*
 * Holds on-premises connection settings read from the OnPremiseConnections XML element and uses
 * them to set up and tear down a socket factory loaded by reflection. parseAttributes overwrites
 * the field defaults from the element's attributes. initSocketFactory picks the factory class from
 * the environment's unbranded-drivers flag, instantiates it, and calls its initFactory with the
 * settings and an ExternalAuthUserLookup. destroySocketFactory later calls destroy on that same
 * instance. The lookup lets the factory turn an external user name into an internal one through a
 * database query.
 */
package com.ellefen.cloudservice.servlets;

import com.galletro.interfaces.AuthUserLookup;

import jakarta.servlet.ServletException;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Initializes, configures and provides access to objects needed for OnPremise Connections
 *
 */
public class EnvironmentOnPremise {

	/**
	 * Signature used to find initFactory. The order and types must match the params array built in
	 * initSocketFactory one for one, all fourteen of them, or getMethod throws
	 * NoSuchMethodException.
	 */
	private static Class[] initFactoryParamTypes = null;

	/////////////////////////////////////////////////////////////////////////////
	//
	//      A set of ivars.
	//
	/////////////////////////////////////////////////////////////////////////////
	private static final String TOPIC_ATTRIBUTE = "onPremiseConnectionTopic";
	String connectionTopic = "arn:aws:sns:us-east-1:000000000000:example-topic";
	private static final String EXTENDED_NOTIFICATION_ATTRIBUTE = "onPremiseExtendedNotification";
	/**
	 * The default already contains a real newline, and it never sets notificationEndpoint. Only a
	 * parsed attribute does that.
	 */
	String extendedNotification = "0.0.0.0\nlocalhost";
	private static final String RETRY_DELAY_SECONDS_ATTRIBUTE = "onPremiseConnectionRetryDelaySeconds";
	int retryDelaySeconds = 10;
	private static final String MAX_RETRIES_ATTRIBUTE = "onPremiseConnectionMaxRetries";
	int maxRetries = 5;
	private static final String MAX_THREADS_ATTRIBUTE = "onPremiseConnectionMaxThreads";
	int maxThreads = 50;
	private static final String HOST_PORT_ATTRIBUTE = "onPremiseHostPort";
	int hostPort = 40501;
	private static final String NEXT_REQUEST_TIMEOUT_ATTRIBUTE = "onPremiseNextRequestTimeoutSeconds";
	int nextRequestTimeoutSeconds = 120;
	private static final String USE_OPAS_ATTRIBUTE = "onPremiseUseOpas";
	/**
	 * When true, the factory is given -1 as its port instead of hostPort.
	 */
	boolean useOpas = true;
	private static final String USING_SSL_ATTRIBUTE = "onPremiseUsingSSL";
	boolean usingSsl = false;

	public boolean isUsingSsl() {
		return usingSsl;
	}

	public void setUsingSsl(boolean usingSsl) {
		this.usingSsl = usingSsl;
	}

	private static final String BAD_CIPHER_SUITES_ATTRIBUTE = "badCipherSuites";
	String badCipherSuites = null;
	private static final String BAD_PROTOCOLS_ATTRIBUTE = "badProtocols";
	String badProtocols = null;

	boolean d2cEnvironment = true;

	private static final String ELEMENT_NAME = "OnPremiseConnections";

	/**
	 * Static, so it is shared by every instance; the most recently parsed attribute wins. It stays
	 * null if no extended notification attribute was ever parsed.
	 */
	private static String notificationEndpoint;

	public static String getElementName() {
		return  ELEMENT_NAME ;
	}

	/**
	 * The key clients route on-premises requests by: the notification endpoint.
	 */
	public String getRoutingKey() {
		return notificationEndpoint;
	}

	public String getNotificationEndpoint() {
		return notificationEndpoint;
	}

	public void parseAttributes(Environment ev, XMLStreamReader eventReader) throws XMLStreamException, ServiceException, ServletException {

		// Copied from the environment each time, so any earlier value is replaced.
		d2cEnvironment = ev.cloudMode;

		// All of these can be null
		for(int i=0, limit=eventReader.getAttributeCount(); i < limit; i++)  {
			// Names match without regard to case, and an unknown name aborts parsing through
			// invalidValue. A non-numeric value for an integer setting throws
			// NumberFormatException. parseBoolean gives false for anything but "true" in any case.
			String attrName   = eventReader.getAttributeName(i).getLocalPart();
			String attrValue  = eventReader.getAttributeValue(i);

			if(attrName.equalsIgnoreCase(TOPIC_ATTRIBUTE))
				connectionTopic = attrValue;
			else if(attrName.equalsIgnoreCase(EXTENDED_NOTIFICATION_ATTRIBUTE)) {
				extendedNotification = attrValue;
				// The regex splits on a literal backslash followed by n, not on a newline. For
				// example, "a\nb\nc" written with backslashes gives three parts, and the endpoint
				// is "c". With fewer than three parts the endpoint becomes the empty string.
				String notificationSplits[] = extendedNotification.split("\\\\n");
				notificationEndpoint = notificationSplits.length > 2 ? notificationSplits[2]: "";
			}
			else if(attrName.equalsIgnoreCase(RETRY_DELAY_SECONDS_ATTRIBUTE))
				retryDelaySeconds = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase(MAX_RETRIES_ATTRIBUTE))
				maxRetries = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase(MAX_THREADS_ATTRIBUTE))
				maxThreads = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase(HOST_PORT_ATTRIBUTE))
				hostPort = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase(NEXT_REQUEST_TIMEOUT_ATTRIBUTE))
				nextRequestTimeoutSeconds = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase(USE_OPAS_ATTRIBUTE))
				useOpas = Boolean.parseBoolean(attrValue);
			else if(attrName.equalsIgnoreCase(USING_SSL_ATTRIBUTE))
				usingSsl = Boolean.parseBoolean(attrValue);
			else if(attrName.equalsIgnoreCase(BAD_CIPHER_SUITES_ATTRIBUTE))
				badCipherSuites = attrValue;
			else if(attrName.equalsIgnoreCase(BAD_PROTOCOLS_ATTRIBUTE))
				badProtocols = attrValue;
			else
				throw BaseEnvironment.invalidValue("type", attrName);
		}
		// Consumes events up to the first END_ELEMENT, leaving the reader on it for the caller.
		for (int eventCode = eventReader.next(); eventCode != XMLStreamReader.END_ELEMENT; eventCode = eventReader.next() ) {
			//skip to the end of this element
		}
	}

	/*
	 *	Socket factory class names, chosen by driver branding.
	 */	
	static final String ddcloudopFactoryClassName = "com.ddcloudop.jdbc.ddcloud.DDCloudOpConnectionSocketFactory";
	static final String ellefenFactoryClassName = "com.ellefen.jdbc.ddcloud.DDCloudOpConnectionSocketFactory";
	static final String ddcloudopFactoryClassNameAlt = "com.ddcloudop.jdbc.ddcloud.DDCloudOpConnectionSocketFactory";
	/**
	 * Created by initSocketFactory and passed to destroy in destroySocketFactory. It stays null if
	 * initialization failed before newInstance.
	 */
	Object socketFactory;

	/**
	 * Given to the socket factory so it can map an external user name to an internal one. It uses
	 * the environment's external auth delimiter and connection manager.
	 */
	public static class ExternalAuthUserLookup implements AuthUserLookup {

		Environment environment;

		ExternalAuthUserLookup(Environment env) {
			environment = env;
		}

		@Override
		public String getExternalAuthDelimiter() {
			return environment.externalAuthSettings.getDelimiter();
		}

		@Override
		public String externalToInternalAuthUser(String task_authUser) {
			ThreadLocalContext tlc = Environment.getThreadLocalContext();
			ConnectionManager pm = environment.connectionManager;
			DbConnection dbc = null;

			try {
				String externalAuthDelimiter = environment.externalAuthSettings.getDelimiter();

				if( (externalAuthDelimiter != null) && !externalAuthDelimiter.isEmpty()) {

					String user = task_authUser;
					String source = "Internal";

					// deal with authSource
					int index = task_authUser.lastIndexOf(externalAuthDelimiter);
					// The split uses the last delimiter. With "@", "jdoe@ldap" gives user "jdoe"
					// and source "ldap". Without a delimiter, the source stays "Internal".
					if( index != -1 ) {
						user = task_authUser.substring(0, index);
						source = task_authUser.substring(index+externalAuthDelimiter.length(), task_authUser.length());
					}

					pm = environment.connectionManager;
					dbc = pm.acquire(tlc.runtime);

					PreparedStatement ps = dbc.prepareStatement(QueryType.SELECT_INTERNAL_AUTH_USER.ordinal());
					ps.setString(1,user);
					ps.setString(2,source);
					ResultSet rs = ps.executeQuery();

					// Only the first column of the first row is used. When no row matches, the
					// original name is kept.
					if(rs.next()) {
						task_authUser = rs.getString(1);
					}

				}
			} catch (SQLException e) {
				tlc.createError(222206095, e);
			} finally {
				// The connection is released in finally so that a query failure does not leak it;
				// a release failure is only recorded.
				if(dbc != null) {
					try {
						pm.release(dbc, tlc.runtime);
					} catch (ServiceException e) {
						tlc.createError(222206095, e);
					}
				}
			}
			return task_authUser;
		}
	}

	static {
		initFactoryParamTypes = new Class[]{
				java.lang.Object.class,
				java.lang.String.class,
				java.lang.String.class,
				java.lang.Integer.class,
				java.lang.Integer.class,
				java.lang.Integer.class,
				java.lang.Integer.class,
				java.lang.Integer.class,
				java.lang.Boolean.class,
				java.lang.Boolean.class,
				java.lang.String.class,
				java.lang.String.class,
				com.galletro.interfaces.AuthUserLookup.class,
				java.lang.Object.class
		};
	}

	/**
	 * Every failure, from class loading to the reflective call, is caught and logged at SEVERE, so
	 * the caller never sees an exception.
	 */
	void initSocketFactory(Environment environment, Object serviceName, Logger log) {
		Class<?> driverFactoryClass;
		final String me = log.getName();
		Method initMethod;
		String factoryClassName = null;

		try {
			// The unbranded-drivers flag picks between the two class names. destroySocketFactory
			// repeats the same choice so that it resolves the same class.
			if(environment.isUseUnbrandedDrivers()) {
				factoryClassName = ellefenFactoryClassName; 
			} else {
				factoryClassName = ddcloudopFactoryClassName;
			}

			driverFactoryClass = Class.forName(factoryClassName);

			if (log.isLoggable(Level.INFO)) {
				log.logp(Level.INFO, me, "OnPremiseConnection Driver Class", driverFactoryClass.getName());
				log.logp(Level.INFO, me, "OnPremiseConnection Topic", connectionTopic);
				log.logp(Level.INFO, me, "OnPremiseConnection Extended Notification", extendedNotification);
				log.logp(Level.INFO, me, "OnPremiseConnection Retry Delay Seconds", Integer.toString( retryDelaySeconds ));
				log.logp(Level.INFO, me, "OnPremiseConnection Max Retries", Integer.toString( maxRetries ));
				log.logp(Level.INFO, me, "OnPremiseConnection Max Threads", Integer.toString( maxThreads ));
				log.logp(Level.INFO, me, "OnPremiseConnection Host Port", Integer.toString( hostPort ));
				log.logp(Level.INFO, me, "onPremiseConnection Next Request Timeout Seconds", Integer.toString( nextRequestTimeoutSeconds ));
				log.logp(Level.INFO, me, "onPremiseConnection Force Use of OPAS", Boolean.toString(useOpas));
				log.logp(Level.INFO, me, "onPremiseConnection Using SSL connections", Boolean.toString(usingSsl));
				log.logp(Level.INFO, me, "onPremiseConnection Is D2C environment", Boolean.toString(d2cEnvironment));
				log.logp(Level.INFO, me, "onPremiseConnection Bad Cipher Suites", badCipherSuites);
				log.logp(Level.INFO, me, "onPremiseConnection Bad Protocols", badProtocols);				
			}

			// Requires a public no-argument constructor. The instance is kept so that destroy can
			// later be called on it.
			socketFactory = driverFactoryClass.newInstance();
			ExternalAuthUserLookup al = new ExternalAuthUserLookup(environment);

			// Method should be found public static void initFactory()
			initMethod = driverFactoryClass.getMethod("initFactory",
					initFactoryParamTypes);

			if (null != initMethod) {

				// int and boolean fields are autoboxed to match the Integer and Boolean parameter
				// types. Literal backslash-n pairs in the notification text become real newlines
				// before the text is passed on.
				Object[] params = {serviceName, 
						connectionTopic,
						extendedNotification.replace("\\n", "\n"),
						retryDelaySeconds,
						maxRetries,
						maxThreads,
						useOpas? -1: hostPort,
						nextRequestTimeoutSeconds,
						usingSsl,
						d2cEnvironment,
						badCipherSuites,
						badProtocols,
						al,
						environment
				};
				// The null receiver means initFactory must be static; an instance method would
				// throw NullPointerException here.
				initMethod.invoke(null,params);

				if (log.isLoggable(Level.INFO)) {
					log.logp(Level.INFO, me, "initializeOpConnectionSocketFactory", "factory initialized");
				}
			} else {
				log.logp(Level.SEVERE, me, "initializeOpConnectionSocketFactory", 
						"Could not find initFactory() in " + ddcloudopFactoryClassName);
			} // end if no method
		} catch (Exception e) {
			log.logp(Level.SEVERE, me, e.getClass().getName() + " " + (environment.isUseUnbrandedDrivers()? ellefenFactoryClassName: ddcloudopFactoryClassName),
					e.getMessage());
		}
	}

	/**
	 * Looks up a no-argument destroy on the same class chosen by the unbranded-drivers flag and
	 * invokes it on socketFactory. Failures are logged, not thrown.
	 */
	void destroySocketFactory(Environment environment, Logger log) {
		Class<?> driverFactoryClass = null;
		final String me = log.getName();
		Method destroyMethod = null;

		log.logp(Level.INFO, me, "OpConnectionSocketFactory", "calling destroy");

		try {
			driverFactoryClass = Class.forName(environment.isUseUnbrandedDrivers()
					? ellefenFactoryClassName: ddcloudopFactoryClassName);

			// Method should be found public static void destroy()
			destroyMethod = driverFactoryClass.getMethod("destroy");
			// For a static destroy, the receiver is ignored. For an instance method, a null
			// socketFactory makes this throw, and the caught error is only logged.
			destroyMethod.invoke(socketFactory);

			log.logp(Level.INFO, me, "OpConnectionSocketFactory", "factory destroyed");
		} catch (Exception e) {
			log.logp(Level.SEVERE, me, e.getClass().getName() + " " + ddcloudopFactoryClassName,
					e.getMessage());
		} 
	}
}
