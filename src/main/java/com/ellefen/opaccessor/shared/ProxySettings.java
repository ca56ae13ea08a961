package com.ellefen.opaccessor.shared;

import java.util.Properties;

public class ProxySettings {
	
	/**
	 * Shared by all instances. It must be set before getPassword reads an encrypted, non-empty
	 * password.
	 */
	private static Credentials.Decryptor decryptor;
	public static void setDecryptor(Credentials.Decryptor decryptor) { ProxySettings.decryptor = decryptor; }
	
	public String getHost() { return host; }
	public String getPortText() { return portText; }

	public String getUser() { return user; }
	public String getDomain() { return domain; }

	public String getPassword() {
		return ( null != password && !password.isEmpty() && encrypted)
		? decryptor.decrypt(password)
		: password;
	}
	private String host;
	private String portText;
	/**
	 * Stays -1 while no valid port has been parsed.
	 */
	private int portNumber = -1;
	private int authType;
	private String user;
	private String domain;
	private String password;
	private boolean encrypted;
	
	public int getPortNumber() { return portNumber; }
	public int getAuthType() { return authType; }
	
	private boolean valid = false;
	public boolean isValid() { return valid; }
	/**
	 * True when no proxy host is set at all, meaning a direct connection, or when the port parsed
	 * successfully.
	 */
	public boolean isUsable() { return host == null || -1 != portNumber; }
	
	public final static int AUTH_NONE = 0;
	public final static int AUTH_BASIC = 1;
	public final static int AUTH_NTLM = 2;
	
	public ProxySettings(Properties settings) {
		// On non-Windows platforms the proxy password is taken from the PROXY_PASSWORD environment variable.
		boolean windows = PropertyPasswordEncryption.isWindows();
		String host = settings.getProperty(ConfigKeys.PROXY_HOST_KEY);
		String port = settings.getProperty(ConfigKeys.PROXY_PORT_KEY);
		String user = settings.getProperty(ConfigKeys.PROXY_USER_KEY);
		String password = windows
		? settings.getProperty(ConfigKeys.PROXY_PASSWORD_KEY)
		: System.getenv("PROXY_PASSWORD");
				
		int authType = parseIntOrZero(settings.getProperty(ConfigKeys.PROXY_AUTH_KEY));
		boolean hasHost = (null != host) && !host.isEmpty();
		boolean needAuth = (authType == AUTH_BASIC || authType == AUTH_NTLM);
		boolean hasUser = (null != user) && !user.isEmpty();
		// The check applies only off Windows, where the password comes from the environment, and
		// only when a host, an auth type and a user are all present.
		if( !windows && hasHost && needAuth && hasUser && ( null == password || password.isEmpty() ))
			throw new IllegalStateException("PROXY_PASSWORD environment variable is required when proxy authentication is enabled and a proxy user is specified");
		// The Windows flag doubles as the encrypted flag, so a property password counts as
		// encrypted while an environment password is plain.
		configure( host, port, user, password, authType, windows );
	}
	
	protected ProxySettings(
			String hostname,
			String portText,
			String user,
			String password,
			String authTypeText) {
		// An unparsable or null auth type falls back to 0, which is AUTH_NONE.
		int authType = 0;
		try { authType = Integer.parseInt(authTypeText); } catch (Exception e) {}
		configure(hostname, portText, user, password, authType, true);
	}

	public ProxySettings( Properties props, String password, boolean encrypted ) {
		
		String host = props.getProperty( ConfigKeys.PROXY_HOST_KEY);
		String port = props.getProperty( ConfigKeys.PROXY_PORT_KEY );
		String user = props.getProperty( ConfigKeys.PROXY_USER_KEY );
		int authType = parseIntOrZero(props.getProperty( ConfigKeys.PROXY_AUTH_KEY ));
		configure( host, port, user, password, authType, encrypted );
	}
	
	public ProxySettings( String hostname, String portText, String user, 
			String password, String authTypeText, boolean encrypted) {
		int authType = 0;
		try { authType = Integer.parseInt(authTypeText); } catch (Exception e) {}
		configure(hostname, portText, user, password, authType, encrypted);
	}
	
	private void configure(
			String host,
			String portText,
			String user,
			String password,
			int authType,
			boolean encrypted) {

		this.encrypted = encrypted;
		// Cleared first, so every early return below leaves the settings invalid.
		valid = false;
		if (null == user) user = ""; 
		if( null == password ) password = "";

		this.user = user;
		this.password = password;
		this.domain = "";
		this.authType = AUTH_NONE;

		this.host = host;
		// An empty host is normalised to null, which means no proxy; portNumber keeps whatever
		// value it had before.
		if( null == host || 0 == host.length() ) {
			this.host = null;
			return;
		}

		this.portText = portText;
		portNumber = parsePort(portText);
		if( -1 == portNumber ) return;

		this.authType = authType;

		// With no authentication, any user and password given are discarded.
		if( AUTH_NONE == authType ) {
			this.user = "";
			this.password = "";
		} else {
			// A user given as "DOMAIN\\user" is split into domain and user.
			String[] user_parts = user.split("\\\\", 3);
			if( 2 == user_parts.length ) {
				domain = user_parts[0];
				this.user = user_parts[1];
			} else {
				this.user = user;
				domain = "";
			}
			this.password = password;
		}
		valid = true;
	}

	private int parseIntOrZero(String text) {
		int value = 0;
		try{ value = Integer.parseInt(text); } catch (Exception e) {}
		return value;
	}

	/**
	 * For example, "8080" gives 8080, while "0" or "70000" give -1. "HTTPS" gives 443 and "http"
	 * gives 80. Null or other text raises NumberFormatException inside the try and yields -1
	 * unless it is one of those two names.
	 */
	static public int parsePort(String portText) {
		int port = -1;
		try{ 
            port = Integer.parseInt(portText); 
            if( port < 1 || port > 65535 ) port = -1;
		} catch( Exception e ) {
            if( "https".equalsIgnoreCase(portText) )
                port = 443;
            else if( "http".equalsIgnoreCase(portText) )
                port = 80;
		}
		return port;
	}
}
