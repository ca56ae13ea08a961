package com.ellefen.util;

import org.ietf.jgss.GSSCredential;

/**
 * Factory methods for creating connections and password ciphers.
 * <p>
 * When the class loader registry supplies a driver class, connections are
 * created through that class; otherwise a default connection is created.
 */
public class ConnectionFactory {
  static private String revision = "$Revision$";
  
    /**
     * Java version 1.4
     */
    static final double JAVA_VERSION_1_4= 1.4;
    /**
     * Java version 1.8
     */
    static final double JAVA_VERSION_1_8 = 1.8;
    /**
     * Guards the lazy lookup of wrapperClass, which both connection methods share. Once the
     * registry returns a class it is kept for the life of the class. While the registry returns
     * null, every call asks it again.
     */
    static Object lock = new Object();
    static Class wrapperClass = null;
    
    /**
     * Creates a connection using the arguments provided.
     * <p>
     * The driver class is looked up once and cached. If none is available a
     * default connection is returned.
     * 
     * @param connectionString a String describing the connection to be made
     * @param port the port value passed to the connection
     * @param term a String representing the terminal type
     * @return an AbstractTextCodec instance
     * @exception CodecException if a Codec error occurred
     * 
     */
	public static AbstractTextCodec createConnection(String connectionString, int port, String term) throws CodecException {
        // Only one thread runs the registry lookup at a time, so concurrent first calls cannot
        // each store a different result.
        synchronized (lock) {
            if (wrapperClass == null)
                wrapperClass = com.ellefen.classloader.ClassLoaderRegistry.getInstance().getDriverClass();
        }

        // A null driver class selects DefaultConnection, and the arguments are passed on unchanged
        // either way.
        if (wrapperClass == null)
            return new DefaultConnection(connectionString, port, term);
        else
            return new ClassLoaderConnection(wrapperClass, connectionString, port, term);
		
	}
	
    /**
     * Creates a connection using the arguments provided, including credentials.
     * <p>
     * The driver class is looked up once and cached. If none is available a
     * default connection is returned.
     *                                                                     
     * @param connectionString - a String describing the connection to be made
     * @param port - the port value passed to the connection
     * @param term - a String representing the terminal type
     * @param user - a String representing a user name
     * @param password - a String representing a password
     * @param flags - (optional) null for no flag; otherwise non-null String
     * @return an AbstractTextCodec instance
     * @exception CodecException if a Codec error occurred
     * 
     */
    public static AbstractTextCodec createConnectionWithCredentials(String connectionString, int port, String term, String user, String password, String flags)
						   throws CodecException {
        // Shares lock and wrapperClass with createConnection, so a class found by either method is
        // used by both.
        synchronized (lock) {
            if (wrapperClass == null)
                wrapperClass = com.ellefen.classloader.ClassLoaderRegistry.getInstance().getDriverClass();
        }

        if (wrapperClass == null)
            return new DefaultConnection(connectionString, port, term, user, password, flags);
        else
            return new ClassLoaderConnection(wrapperClass, connectionString, port, term, user, password, flags);

    }
    
	  /**
     * Creates a connection with a port value of 1 and no user name,
     * password or flags.
     *
     * @param host a String representing the host name for the connection
     * @param term a String representing the terminal type
     * @return an AbstractTextCodec instance
     * @exception CodecException if a Codec error occurred
     * 
     */
    public static AbstractTextCodec createDefaultConnection(String host, String term)
	throws CodecException {
	// The port is fixed at 1, and the null user, password and flags go straight through to the
	// chosen connection class.
	return createConnectionWithCredentials(host,1,term,null,null,null);
    }
  
    /**
     * Creates a legacy connection using the host and terminal type.
     * Requires Java 1.4 or later.
     *
     * @param host String with host name
     * @param term String with terminal type
     * @return a LegacyConnection instance
     * @exception CodecException if the Java version is too old
     * 
     */
    public static LegacyConnection createLegacyConnection(String host, String term)
	throws CodecException {
	// The version is compared as a double, so any version below 1.4 fails with error 1036.
	if (JavaVersion.getVersion()< JAVA_VERSION_1_4) {
	    throw new CodecException(1036);
	}
	return new LegacyConnection(host, term);
    }
  
    /**
     * Creates a legacy connection using the host and terminal type with
     * the flag set. Requires Java 1.4 or later.
     *
     * @param host a String representing the host name for the connection
     * @param term a String representing the terminal type
     * @return a LegacyConnection instance
     * @exception CodecException if the Java version is too old
     * 
     */
    public static LegacyConnection createLegacyConnectionWithFlag(String host, String term)
	throws CodecException {
	if (JavaVersion.getVersion()< JAVA_VERSION_1_4) {
	    throw new CodecException(1036);
	}
	return new LegacyConnection(host, term, true);
    }
  
	  /**
     * Creates a legacy connection that uses the given GSSAPI credential.
     * Requires Java 1.8 or later.
     *
     * @param host a String representing the host name for the connection
     * @param principal String with principal name
     * @param credential the GSSAPI credential for the connection
     * @return a Codec instance
     * @exception CodecException if the Java version is too old
     * 
     */
    public static Codec createKerberosConnection(String host, String principal, GSSCredential credential)
	throws CodecException 
    {
	// Needs 1.8, a higher floor than the other legacy connections, and a failure reports error
	// 1075 rather than 1036.
	if (JavaVersion.getVersion() < JAVA_VERSION_1_8) {
	    throw new CodecException(1075);
	}
	return new LegacyConnection(host, principal, credential);
    }
    
    /**
     * Creates a PasswordCipher object using the arguments provided.
     *
     * @param key a character array containing the password key
     * @param iv a character array containing the password initial Vector
     * @param transformation string naming the transformation (algorithm)
     * @param usePadding boolean indicating whether or not padding should be used
     * @return a PasswordCipher object
     * @exception CodecException if a Codec error occurred.
     * 
     */
    public static PasswordCipher createCipher(char [] key, char [] iv, String transformation, boolean usePadding)
	throws CodecException {
	return new PasswordCipher(key, iv, transformation, usePadding);
    }

    /**
     * Creates a PasswordCipher object without padding.
     *
     * @param key a character array containing the password key
     * @param iv a character array containing the password initial Vector
     * @param transformation string naming the transformation (algorithm)
     * @return a PasswordCipher object
     * @exception CodecException if a Codec error occurred.
     * 
     */
    public static PasswordCipher createCipher(char [] key, char [] iv, String transformation)
	throws CodecException {
	// Same as the four-argument form with usePadding set to false.
	return new PasswordCipher(key, iv, transformation, false);
    }

    /**
     * Creates a connection with a port value of 1, converting the character
     * array credentials to strings.
     * 
     * @param connectionString a String describing the connection to be made
     * @param term a String representing the terminal type
     * @param user a character array representing a user name
     * @param password a character array representing a password
     * @param flags a String containing any additional parameters
     * @return a Codec instance
     * @exception CodecException if a Codec error occurs
     * 
     */
    public static Codec createPasswordConnection(String connectionString, String term,
							     char [] user, char [] password,
							     String flags)
	throws CodecException {
	
	// new String(char[]) throws NullPointerException for a null user or password, so both arrays
	// are required here, even though createDefaultConnection passes null strings.
	return createConnectionWithCredentials(connectionString, 1, term, new String(user), new String(password), flags);

    }

}
