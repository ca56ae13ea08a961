/*
 * Builds client TLS sockets for a database connection from a set of string connection properties.
 * getSocket may first open a proxy tunnel, then calls createSocket inside a privileged action.
 * createSocket gets its factory from getSocketFactory, which returns either the JVM default
 * factory (BCFIPS or BCFKS mode) or a fresh SSLContext from createSSLContext, built from the key
 * and trust stores found by getKeyStore, getTrustStore and the type helpers. Back in getSocket,
 * the protocols, cipher suites and handshake timeout are applied, and the handshake runs, with one
 * retry over all non-SSLv2 protocols after a first I/O failure. The server name is then checked
 * through verifyHostnameInCertificate, matchAgainstCertificate, matchAgainstPattern and
 * matchAgainstWildcardEnabledToken, and the negotiated protocol is stored in one static field
 * shared by every caller.
 */
package com.ellefen.util;

import com.ellefen.jdbcsnoop.SnoopSocket;
import com.ellefen.util.annotation.Mitigation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class, which cannot be instantiated, is responsible for creating a socket connection with the data source
 * that is encrypted by the SSL handshake.
 */
public class UtilSSLSocketCreator {

    /**
     * Handshake timeout in seconds, used when LOGINTIMEOUT is absent, blank or not a parseable
     * integer; getSocket multiplies it by 1000, so the default is 10000 ms.
     */
    public static final int DEFAULT_LOGINTIMEOUT_SECONDS = 10;

    /**
     * GeneralName tag numbers from X.509 as returned in the first element of each
     * getSubjectAlternativeNames entry: 2 is dNSName and 7 is iPAddress; matchAgainstCertificate
     * ignores every other tag.
     */
    private static final int ALTNAME_DNS = 2;
    private static final int ALTNAME_IP = 7;

    /**
     * Static and shared by all threads and connections: each successful getSocket overwrites it
     * with its own negotiated protocol, so it reflects whichever connection finished last and
     * stays null until one succeeds.
     */
    private static String cryptoProtocolVersionName = null;

    /**
     * Returns the name of the most recently-selected crypto protocol version.
     *
     * @return  The name of the crypto protocol version.
     */
    public static String getCryptoProtocolVersionName() {
        // Reads the shared static value, not a per-connection one; it only reflects this caller's
        // socket if no other getSocket call finished in between.
        return cryptoProtocolVersionName;
    }

    // The connection will always succeed even if the server side
    // certificate is not verified.
    static TrustManager[] trustAllCerts = new TrustManager[] { 
    new X509TrustManager() {
        // Accepts any certificate chain without inspecting it and names no accepted issuers;
        // createSSLContext installs this array only when VALIDATESERVERCERTIFICATE is false, so no
        // chain check happens for such connections.
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return null; }
        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
    }};

    /**
     * Service type name passed to Provider.getService in getBestTLS to ask whether a provider
     * implements a given SSLContext protocol.
     */
    private static final String TLS_CONTEXT         = "SSLContext";     //$NON-NLS-1$

    /**
     * Fallback SSLContext protocol name returned by getBestTLS when no provider offers TLSv1.1,
     * TLSv1.2 or TLSv1.3 within the allowed set.
     */
    private static final String TLS_GENERIC         = "TLS";            //$NON-NLS-1$
    private static final String SSL_V2              = "SSLv2Hello";     //$NON-NLS-1$
    /**
     * getBestTLS compares these names case-insensitively against the CRYPTOPROTOCOLVERSION set and
     * queries providers with exactly these spellings.
     */
    private static final String TLS_V11             = "TLSv1.1";        //$NON-NLS-1$
    private static final String TLS_V12             = "TLSv1.2";        //$NON-NLS-1$
    private static final String TLS_V13             = "TLSv1.3";        //$NON-NLS-1$

    /**
     * Store type names that getKeyStoreType and getTrustStoreType return from a file extension;
     * BCFKS instead switches getSocketFactory to the JVM default factory.
     */
    static final String TRUST_STORE_TYPE_PKCS12 = "PKCS12";        //$NON-NLS-1$
    static final String TRUST_STORE_TYPE_SSO    = "SSO";           //$NON-NLS-1$
    static final String TRUST_STORE_TYPE_JKS    = "JKS";           //$NON-NLS-1$
    static final String TRUST_STORE_TYPE_BCFKS  = "BCFKS";         //$NON-NLS-1$

    /**
     * Substring searched for in the default SSL provider's info text; when present,
     * getSocketFactory treats the whole VM as running in this special mode.
     */
    static final String BCFIPS_SECURITY_PROVIDER = "(FIPS mode, crypto provider BCFIPS)";

    /**
     * A singleton should never be instantiated, so the constructor is private.
     */
    private UtilSSLSocketCreator() {
        // Never called, because every member is static.
        super();
    }

    /**
     * Load the DDPKI provider class if the environment meets the necessary requirements.
     * The provider is added with AccessController privileges.
     */
    static {
        // Registers DDPKIProvider once, when the class loads, and only if its requirements check
        // passes; any failure is swallowed so the class still loads and connections go on without
        // that provider.
        if (DDPKIProvider.meetsRequirements()) {
            try {
                // Runs under AccessController privileges so that calling code without the security
                // permission to add providers does not stop the class from loading.
                AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws Exception {
                        Security.addProvider(new DDPKIProvider());
                        return null;
                    }
                });
            } catch (Exception ignore) {    // It can throw ClassNotFoundException, SecurityException, etc.
                /* If the DDPKI provider failed to load, continue without it. */
            }
        }
    }

    /**
     * Creates the required SSL socket.
     *
     * @param  hostName         The host name to which the socket will be connected.
     * @param  portNumber       The host's port number to which the socket will be connected.
     * @param  socket           Null or a socket to be the underlying socket of the new one.
     * @param  autoCloseWrappedSocket If socket is specified, false if the underlying socket layer
     *                          is not to be closed when the new socket layer is closed and true otherwise.
     * @param  protocols        The protocol versions in the form expected by
     *                          {@link javax.net.ssl.SSLSocket#setEnabledProtocols}.
     * @param  props            A properties collection that may contain values
     *                          for CRYPTOPROTOCOLVERSION, ENABLECIPHERSUITES, HNICVERIFICATION, LOGINTIMEOUT,
     *                          and VALIDATESERVERCERTIFICATE.
     * @return  The anticipated communications socket.
     * @throws UtilException If an error occurs trying to create the socket.
     */
    public static final Socket getSocket(
            final String hostName,
            final int portNumber,
            final Socket socket,
            final boolean autoCloseWrappedSocket,
            final String[] protocols,
            final Properties props)
        throws UtilException {
        // Delegates to the full overload with no socket modifier.
        return getSocket(hostName, portNumber, socket, autoCloseWrappedSocket, protocols, props, null);
    }

    /**
     * Creates the required SSL socket.
     *
     * @param  hostName         The host name to which the socket will be connected.
     * @param  portNumber       The host's port number to which the socket will be connected.
     * @param  socket           Null or a socket to be the underlying socket of the new one.
     * @param  autoCloseWrappedSocket If socket is specified, false if the underlying socket layer
     *                          is not to be closed when the new socket layer is closed and true otherwise.
     * @param  protocols        The protocol versions in the form expected by
     *                          {@link javax.net.ssl.SSLSocket#setEnabledProtocols}.
     * @param  props            A properties collection that may contain values
     *                          for CRYPTOPROTOCOLVERSION, ENABLECIPHERSUITES, HNICVERIFICATION, LOGINTIMEOUT,
     *                          and VALIDATESERVERCERTIFICATE.
     * @param  modifier         A socket modifier that may modify the socket after creation and before use.
     * @return  The anticipated communications socket.
     * @throws UtilException If an error occurs trying to create the socket.
     */
    public static final Socket getSocket(
            final String hostName,
            final int portNumber,
            final Socket socket,
            final boolean autoCloseWrappedSocket,
            final String[] protocols,
            final Properties props,
            final UtilSSLSocketModifier modifier)
        throws UtilException {
        // Final copies let the anonymous PrivilegedExceptionAction below capture the arguments.
        final String fServerName = hostName;
        final int fPortNumber = portNumber;
        final Properties fConnectProps = props;

        // A proxy is consulted only when the caller supplies no socket; with a null proxy fSocket
        // stays null and createSocket opens a direct connection itself.
        UtilProxy proxy = null;
        Socket fSocket = socket;
        if (fSocket == null) {
            proxy = UtilProxy.create(hostName, portNumber, props);
            if (proxy != null) {
                // The proxied socket returned here becomes the layer that the SSL socket wraps in
                // place of a caller socket.
                fSocket = proxy.connect(null);
            }
        }
        /*
         * Now we need to wrap the existing socket in a new encrypted socket
         */
        final Socket fWrappedSocket = fSocket;
        // A socket through the proxy is made here, not given by the caller, so it closes with the SSL socket.
        final boolean fAutoCloseWrappedSocket = autoCloseWrappedSocket || proxy != null;

        // getConnectionProperty turns a missing or all-whitespace value into null, so validation
        // stays on unless the property holds a value that isFalse accepts.
        final String certVal = getConnectionProperty(props, "VALIDATESERVERCERTIFICATE");
        final boolean fValidateServerCertificate = (certVal != null && UtilStringFunctions.isFalse(certVal)) ? false : true;

        // saved holds the first handshake failure; a non-null value marks the second, retry pass
        // of the loop below.
        Socket sslSocket;
        UtilException saved = null;
        // Starts as the user's CRYPTOPROTOCOLVERSION list and is replaced on the retry pass by
        // every supported protocol except SSLv2 variants.
        String enabledProtocols = getConnectionProperty(props, "CRYPTOPROTOCOLVERSION");
        String[] allSupportedProtocols = null;
        // Runs at most twice: a success breaks out, and a failure either throws or, once, retries
        // with all supported protocols.
        while (true) {
            try {
                // Each pass builds a new SSL socket; on a retry with a caller or proxy socket it
                // layers over that same socket again, which is why a closed wrapped socket ends
                // the retry below.
                sslSocket = (Socket)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    public Object run()
                        throws UtilException {
                        return UtilSSLSocketCreator.createSocket(fServerName, fPortNumber, fWrappedSocket, fAutoCloseWrappedSocket, fValidateServerCertificate, fConnectProps);
                    }
                });

                // The modifier runs before client mode, protocols, cipher suites and timeout are
                // set, so those settings below override anything it changed in them.
                if (modifier != null) {
                    modifier.modify((SSLSocket)sslSocket);
                }

                ((SSLSocket)sslSocket).setUseClientMode(true);

                // Retry pass: the comma list is rebuilt from what this socket supports, dropping
                // every name whose upper-case form starts with SSLV2. For example, {SSLv2Hello,
                // TLSv1, TLSv1.2} gives "TLSv1,TLSv1.2"; if nothing remains, enabledProtocols
                // becomes null and the caller's protocols apply.
                if (null != saved) {
                    // If the connection could not be established then retry with all supported
                    // crypto protocol versions except SSLv2.
                    //
                    SSLSocket s = (SSLSocket)sslSocket;
                    // Kept in allSupportedProtocols so the restriction step below reuses it, and
                    // so a later failure sees it as non-null and stops retrying.
                    allSupportedProtocols = s.getSupportedProtocols();

                    StringBuilder sb = new StringBuilder(128);
                    for (int i = 0; i < allSupportedProtocols.length; i++) {
                        String p = allSupportedProtocols[i];
                        if (p.toUpperCase().startsWith("SSLV2") == false) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(p);
                        }
                    }
                    enabledProtocols = (sb.length() == 0) ? null : sb.toString();
                }

                // Restrict CRYPTOPROTOCOLVERSION values to supported values
                //
                boolean haveUsedDesiredProtocols = false;
                // Keeps only the requested names this socket supports, matched case-insensitively
                // and in request order, storing the socket's own spelling. For example, "tlsv1.2,
                // TLSv9" with TLSv1.2 supported enables just TLSv1.2; if none match, the
                // connection fails with error 1071 quoting the whole request.
                if (enabledProtocols != null) {
                    String[] desiredProtocolArray = enabledProtocols.split(",");
                    if (desiredProtocolArray.length > 0) {
                        SSLSocket s = (SSLSocket)sslSocket;

                        // On the first pass this is still null and is fetched now; on the retry
                        // pass it was filled above.
                        if (allSupportedProtocols == null) {
                            allSupportedProtocols = s.getSupportedProtocols();
                        }
                        ArrayList<String> enabledProtocolList = new ArrayList<String>();
                        for (int i = 0; i < desiredProtocolArray.length; i++) {
                            String desiredProtocol = desiredProtocolArray[i].trim();
                            for (int j = 0; j < allSupportedProtocols.length; j++) {
                                String availableProtocol = allSupportedProtocols[j];
                                if (desiredProtocol.equalsIgnoreCase(availableProtocol)) {
                                    enabledProtocolList.add(availableProtocol);
                                    break;
                                }
                            }
                        }
                        // Thrown as a UtilException rather than an IOException, so an unusable
                        // CRYPTOPROTOCOLVERSION is not retried.
                        if (enabledProtocolList.isEmpty()) {
                            throw new UtilException(1071, enabledProtocols);
                        } else {
                            String[] enabledProtocolArray = (String[])enabledProtocolList.toArray(new String[enabledProtocolList.size()]);
                            s.setEnabledProtocols(enabledProtocolArray);

                            // Do not override the protocols when CRYPTOPROTOCOLVERSION is specified
                            //
                            haveUsedDesiredProtocols = true;
                        }
                    }
                }

                // The caller's protocols array applies only when no CRYPTOPROTOCOLVERSION value
                // (or retry list) was applied; when both are absent the socket keeps its defaults.
                if (!haveUsedDesiredProtocols) {
                    if (protocols != null) {
                        ((SSLSocket)sslSocket).setEnabledProtocols(protocols);
                    }
                }

                // ENABLECIPHERSUITES "all" enables every supported suite; any other value is split
                // on commas without trimming, so spaces around names stay part of the names.
                String[] enabledCipherSuites = null;
                String enabledCipherSuitesStr = getConnectionProperty(props, "ENABLECIPHERSUITES");
                if (enabledCipherSuitesStr != null) {
                    if (enabledCipherSuitesStr.equalsIgnoreCase("all")) {
                        // Get all the supported cipher suites from the sslSocket.
                        enabledCipherSuites = ((SSLSocket)sslSocket).getSupportedCipherSuites();
                    } else {
                        // This should be a csv cipher suite so just set that value
                        enabledCipherSuites = enabledCipherSuitesStr.split(",");
                    }

                    // A list the socket rejects is ignored and the socket keeps its previously
                    // enabled suites; the handshake then succeeds or fails on those.
                    if (enabledCipherSuites != null && enabledCipherSuites.length > 0) {
                        try {
                            ((SSLSocket)sslSocket).setEnabledCipherSuites(enabledCipherSuites);
                        } catch (Exception ex) {
                            // Ignored; we may succeed or fail
                            // depending on which cipher suites were set by the
                            // user
                        }
                    }
                }

                // The handshake timeout in seconds comes from LOGINTIMEOUT, defaulting to 10, and
                // an unparseable value also leaves 10. Negative values become 0, and 0 is sent to
                // setSoTimeout as Integer.MAX_VALUE ms instead of 0. For example, "30" gives 30000
                // ms.
                String loginTimeOut = getConnectionProperty(props, "LOGINTIMEOUT");
                int timeout = DEFAULT_LOGINTIMEOUT_SECONDS;
                try {
                    if (loginTimeOut != null) {
                        timeout = Integer.parseInt(loginTimeOut);
                    }
                } catch (NumberFormatException nfe) {
                }
                if (timeout < 0) {
                    timeout = 0;
                }
                // Converted to milliseconds for setSoTimeout.
                int socketTimeoutInMillis = timeout * 1000;

                // Set the socket timeout to "infinity" instead of zero
                sslSocket.setSoTimeout(socketTimeoutInMillis > 0 ? socketTimeoutInMillis : Integer.MAX_VALUE);

                ((SSLSocket)sslSocket).startHandshake();

                // Ability to disable HNICVERIFICATION.
                boolean hnic = true;
                // HNICVERIFICATION can switch off only the host name check; the certificate chain
                // check in the trust managers still applies when validation is on.
                String hnicString = getConnectionProperty(props, "HNICVERIFICATION");
                if (UtilStringFunctions.isFalse(hnicString)) {
                    hnic = false;
                }
                // Verify server name in certificate matches connection URL hostname
                if (fValidateServerCertificate && hnic) {
                    // Runs only after the handshake, because the peer certificates come from the
                    // established session; a mismatch throws UtilException and is not retried.
                    verifyHostnameInCertificate(((SSLSocket)sslSocket).getSession(), hostName, props);
                }

                // Remember the negotiated protocol version name
                cryptoProtocolVersionName = ((SSLSocket)sslSocket).getSession().getProtocol();
                // Reset the socket timeout immediately after we're done
                sslSocket.setSoTimeout(0);
                // Leaves the loop holding a connected, handshaken socket.
                break;

            } catch (PrivilegedActionException pae) {
                // The privileged action only throws the UtilException from createSocket, so the
                // cast holds and socket-creation errors are never retried.
                throw (UtilException) pae.getException();
            } catch (IOException ioe) {
                // Only the first failure is kept, so the error reported after a failed retry
                // describes the original attempt with its host, port and message.
                if (null == saved) {
                    saved = new UtilException(ioe,
                                          1039,
                                          new String[] { fServerName,
                                                         Integer.toString(fPortNumber),
                                                         ioe.getMessage() });
                }
                // No retry when this was already the retry pass (allSupportedProtocols set) or
                // when a protocol list was given, because the user's choice is then not widened.
                if ((null != allSupportedProtocols) || ((null != enabledProtocols) && (enabledProtocols.length() > 0))) {
                    throw saved;
                }
                // Retry once with all supported protocol versions,
                // unless the wrapped socket layer has been closed
                if ((null != fWrappedSocket) && (fWrappedSocket.isClosed())) {
                    throw saved;
                }
            }
        }

        // Snoop wrapping happens only after a successful handshake and host check, so the returned
        // socket may be a wrapper rather than an SSLSocket.
        if (SnoopSocket.isSnoopEnabled(props)) {
            sslSocket = UtilSnoopIndirection.createSocket(sslSocket, props);
        }

        try {
            // Disables Nagle's algorithm on a best-effort basis; any failure is ignored and the
            // socket is still returned.
            sslSocket.setTcpNoDelay(true);
        } catch (Exception e) {
        }

        return sslSocket;
    }

    /**
     * Connection property naming the host expected in the certificate; the placeholder value below
     * means use the connection's server name.
     */
    private final static String HOSTNAMEINCERTIFICATE = "HOSTNAMEINCERTIFICATE";
    private final static String SERVER_NAME = "#SERVERNAME#";

    /**
     * Verifies the hostname from the connection string
     * with the server name in the certificate.
     *
     * @param session The SSLSession from which the certificate is retrieved.
     * @param serverName The server name from the jdbc connection string.
     * @param props  A properties collection that may contain HOSTNAMEINCERTIFICATE.
     *
     * @throws SSLPeerUnverifiedException
     * @throws UtilException Thrown when the Host name in the cert does not match.
     */
    public static void verifyHostnameInCertificate(SSLSession session, String serverName, Properties props)
            throws SSLPeerUnverifiedException, UtilException {
        // Whole value is passed on as one name: it is not split into several names here.
        String hostNames = null;

        // Look for HostNameInCertificate property
        hostNames = getConnectionProperty(props, HOSTNAMEINCERTIFICATE);
        // A missing or blank HOSTNAMEINCERTIFICATE, or the #SERVERNAME# placeholder in any case,
        // falls back to the host name used to connect.
        if (hostNames == null || hostNames.equalsIgnoreCase(SERVER_NAME)) {
            // Default
            hostNames = serverName;
        }
        // A null serverName with no property skips the check entirely.
        if (hostNames != null) {
            // Only the first peer certificate is checked, which in a JSSE session is the server's
            // own certificate, not an issuer.
            X509Certificate cert = (X509Certificate)session.getPeerCertificates()[0];
            matchAgainstCertificate(hostNames, cert);
        }
    }

    /**
     * Matches against patterns in the server certificate.
     *
     * @param   hostname Hostname from the connection string or HnicWildCard pattern from the connection string.
     * @param   cert Server certificate.
     * @throws UtilException Thrown when the Host name in the cert does not match.
     */
    private static boolean matchAgainstCertificate(String hostname, X509Certificate cert)
            throws UtilException {
        // Returns true or throws error 1045, listing the certificate names and the host: it never
        // returns false. Subject alternative names, when present, are the only names checked and
        // the common name is used only when there are none.
        boolean isCertHostNameValid = false;

        Collection<?> alternateNames = null;
        try {
            // A parsing failure leaves alternateNames null, so the certificate is treated as
            // having no alternative names and the common name is checked.
            alternateNames = cert.getSubjectAlternativeNames();
        }
        catch (CertificateParsingException cpe) {
            // Treated as if the certificate had no subject alternative names.
        }

        // If the certificate does not contain a SubjectAltName extension then
        // fall back to the CommonName field of the SubjectDN.
        if (alternateNames != null) {
            // Verify one of the alternative dns or alternative names matches
            for (Iterator itor = alternateNames.iterator(); itor.hasNext(); ) {
                // Each entry is a list whose first element is the Integer GeneralName tag and
                // whose second is the name, as getSubjectAlternativeNames defines; for DNS and IP
                // tags that name is a String.
                List altName = (List) itor.next();
                int type = ((Integer) altName.get(0)).intValue();
                String name = (String) altName.get(1);
                switch (type) {
                    case ALTNAME_DNS:
                        // DNS names go through the wildcard matcher, so "*.example.com" matches
                        // "db1.example.com".
                        isCertHostNameValid = matchAgainstPattern(hostname, name);
                        break;
                    case ALTNAME_IP:
                        // IP entries need an exact, case-insensitive text match with the host
                        // name, so connecting by host name never matches an IP entry.
                        isCertHostNameValid = hostname.equalsIgnoreCase(name);
                        break;
                    default:
                        // we ignore the other GeneralName types
                        break;
                }
                // Stops at the first matching entry; otherwise isCertHostNameValid holds the
                // result of the last DNS or IP entry checked.
                if (isCertHostNameValid)
                    break;
            }
            // An extension whose entries are all of other tags also fails here, without falling
            // back to the common name.
            if (!isCertHostNameValid) {
                String[] params = { alternateNames.toString(), hostname };
                throw new UtilException(1045, params);
            }
        } else {
            // Try the common name
            String commonName = getCommonName(cert);
            if (commonName != null) {
                isCertHostNameValid = matchAgainstPattern(hostname, commonName);
                if (!isCertHostNameValid) {
                    String[] params = new String[] { commonName, hostname };
                    throw new UtilException(1045, params);
                }
            }
        }
        
        return isCertHostNameValid;
    }

    /**
     * Matches a host name against a name from the server certificate that may contain a wildcard pattern.
     * The part after the first '.' must match exactly (ignoring case); wildcards are only honoured in the
     * first token and do not match periods.
     *
     * @param serverHostname Hostname from the connection string or HnicWildCard pattern from the connection string.
     * @param wildcardString Hostname from the server certificate, possibly containing a wildcard pattern.
     * @return true if matched, false otherwise.
     */
    static boolean matchAgainstPattern(String serverHostname, String wildcardString) {
        // Splits both names at their first '.', requires the parts from that dot onward to be
        // equal ignoring case, and matches the first labels with wildcard rules. For example, host
        // "db1.example.com" against certificate "*.example.com" compares ".example.com" to
        // ".example.com" and then "db1" to "*", which matches.
        boolean isCertHostNameValid = true;
                
        // Tokenize each string with "." as a delimiter
        String serverDomain, wildcardDomain;

        // Despite their names, serverDomain comes from the certificate name and wildcardDomain
        // from the host name; a name without a dot gets an empty suffix.
        int separatorIndex = wildcardString.indexOf(".");           
        if (separatorIndex == -1)   
            separatorIndex = wildcardString.length();       

        // Includes the leading dot, so "example.com" against "*.example.com" compares ".com" to
        // ".example.com" and fails.
        serverDomain = wildcardString.substring(separatorIndex);
        
        int hostSeparatorIndex = serverHostname.indexOf(".");
        if (hostSeparatorIndex == -1)  
            hostSeparatorIndex = serverHostname.length();
        wildcardDomain = serverHostname.substring(hostSeparatorIndex);
                
        // Make sure that the tokens after the first one match. 
        if (serverDomain.equalsIgnoreCase(wildcardDomain)) { 
            // Strip off the tokens from each string and check again
            String serverCertHost = wildcardString.substring(0, separatorIndex);
            // First labels only: everything before each name's first dot.
            String serverString = serverHostname.substring(0, hostSeparatorIndex);
            isCertHostNameValid = matchAgainstWildcardEnabledToken(serverString, serverCertHost);           
        } else {
            isCertHostNameValid = false;
        }
        return isCertHostNameValid;
    }

    /**
     * Matches token against wildcard enabled wildcardString
     * @param serverHostname Host name token from the connection.
     * @param wildcardString Host name token from the certificate, possibly containing the wildcard character
     * @return true if matched, false otherwise.
     */
    static boolean matchAgainstWildcardEnabledToken(String serverHostname, String wildcardString) {
        // Both tokens are lower-cased, so the match ignores case. Without '*' the tokens must be
        // equal; with '*', each literal piece before a wildcard must be found in order in the host
        // token, the first at position 0, and the piece after the last '*' must end the host
        // token.
        boolean isCertHostNameValid = true;
        serverHostname = serverHostname.toLowerCase();
        wildcardString = wildcardString.toLowerCase();
        String subString = ""; //$NON-NLS-1$
        boolean firstToken = true;

        // Check for wildcard entries with '*'
        int index;
        // No wildcard in the certificate token means an exact, lower-cased comparison.
        if ((index = wildcardString.indexOf("*")) == -1) {
            return wildcardString.equals(serverHostname);
        }

        // Walks the certificate token one '*' at a time, consuming the host token from the left.
        // For example, "db-prod1" against "db*1": piece "db" is found at 0, the host becomes
        // "-prod1", no '*' remains, and "-prod1" ends with "1", so it matches.
        while (index != -1) {
            // Grab the substring prior to the wildcard
            subString = wildcardString.substring(0, index);

            // Remove the substring and the wildcard from the wildcard string
            wildcardString = wildcardString.substring(index + 1);

            // Check if we still have a possible match
            if ((index = serverHostname.indexOf(subString)) == -1) {
            	// A required literal piece is missing from the rest of the host token.
            	return false;
            }

            // For the first token, this should be zero
            if (firstToken) {
                // The text before the first '*' must be a prefix, so "xdb1" does not match "db*";
                // with a leading '*' the piece is empty and is found at 0.
                if (index != 0) {
                	return false;                
                }
                // Later pieces may appear anywhere after the consumed part, so a '*' can stand for
                // any run of characters, including none.
                firstToken = false;
            }
            // Remove the leading piece before checking any more tokens
            serverHostname = serverHostname.substring(index + subString.length());
            // Finds the next wildcard in what remains of the certificate token; the loop ends when
            // none is left.
            index = wildcardString.indexOf("*");

    	}
        
        // Now check if the end points match
        isCertHostNameValid = serverHostname.endsWith(wildcardString);
        return isCertHostNameValid;
    }

    /**
     * Get the common name from the subject DN of the server certificate.
     *
     * @param cert Server certificate.
     *
     * @return The common name.
     * @throws UtilException Thrown when the common name segment is not found in the subject DN.
     */
    private static String getCommonName(X509Certificate cert) throws UtilException {
        // Takes the text after the first "CN=" in the subject distinguished name up to the next
        // comma or the end. For example, "CN=db.example.com,O=Org" gives "db.example.com".
        String commonName = null;

        // Retrieve DN
        Principal principal = cert.getSubjectX500Principal();
        // getName returns the distinguished name in its RFC 2253 string form, where attributes are
        // separated by commas and CN is upper case.
        String dn = principal.getName();
        // Initial DN search sequence in the subject DN string
        String cnString = "CN=";
        int index;

        // check if the search sequence does not exist
        if ((index = dn.indexOf(cnString)) == -1) {
            // check if lowercase search sequence does not exist
            if ((index = dn.indexOf(cnString.toLowerCase())) == -1) {
                // if still does not exist, the common name doesn't exist
                throw new UtilException(1044);
            } else  // else lowercase, replace with lowercase
                cnString = cnString.toLowerCase();
        }

        // A CN that is the last attribute has no following comma, so the value runs to the end of
        // the string.
        int endIndex = dn.indexOf(',', index);
        if (endIndex == -1) {
            endIndex = dn.length();
        }
        commonName = dn.substring(index + cnString.length(), endIndex);

        return commonName;
    }

    /**
     * Creates the required SSL socket.
     *
     * @param  hostName         The host name to which the socket will be connected.
     * @param  portNumber       The host's port number to which the socket will be connected.
     * @param  socket           Null or a socket to be the underlying socket of the new one.
     * @param  autoCloseWrappedSocket If socket is specified, false if the underlying socket layer
     *                          is not to be closed when the new socket layer is closed and true otherwise.
     * @param  validate         True if the certificate should be validated
     * @param  props            A properties collection that may contain values
     *                          for CREATESOCKETTIMEOUT, MULTISUBNETFAILOVER and a key store
     *                          connection property such as KEYSTORE
     * @return  The anticipated communications socket.
     * @throws UtilException If an error occurs trying to create the socket.
     */
    protected static final Socket createSocket(
                final String hostName,
                final int portNumber,
                Socket socket,
                final boolean autoCloseWrappedSocket,
                final boolean validate,
                final Properties props)
        throws UtilException {
        // Gets a new factory on every call, then either layers over the given socket or opens a
        // new connection, mapping every failure to a UtilException: 1021 for an unknown host, 1020
        // for a connect timeout or any other error.
        Socket createdSocket = null;

        try {
            // Throws if the key or trust stores cannot be loaded, or if key store options are set
            // in the special BCFIPS/BCFKS mode.
            SSLSocketFactory sslsocketfactory = getSocketFactory(validate, props);

            // CREATESOCKETTIMEOUT is read with props.get rather than getConnectionProperty, so
            // blank values are not filtered and a missing or unparseable value leaves 0, which
            // lets connect wait with no limit.
            String loginTimeOut = (String)props.get("CREATESOCKETTIMEOUT");
            int timeout = 0;
            try {
                if (loginTimeOut != null) {
                    timeout = Integer.parseInt(loginTimeOut);
                }
            } catch (NumberFormatException nfe) {
            }

            // With no socket to wrap, a new TCP connection is made here; otherwise the given
            // socket is layered below.
            if (socket == null) {
                // check for acknowledgment to failover across all ips returned for the server
                final String multiSubnetFailover = (String)props.get("MULTISUBNETFAILOVER");
                // Only the literal "true", in any case, turns on the parallel lookup across the
                // addresses found for the host.
                if ("true".equalsIgnoreCase(multiSubnetFailover)) {
                    // The found socket is layered with autoClose true, so it closes together with
                    // the SSL socket.
                    Socket foundSocket = UtilSocketAddressFinderForAG.findSocketAddressByParallelLookingupForHosts(hostName, portNumber, props);
                    // The found socket is made here, not given by the caller, so it closes with the SSL socket.
                    createdSocket = sslsocketfactory.createSocket(foundSocket, hostName, portNumber, true);
                } else {
                    // Created unconnected so the buffer sizes can be applied before connect.
                    createdSocket = sslsocketfactory.createSocket();

                    UtilSocketCreator.applySocketBufferSizeOptions(createdSocket, props,
                            UtilSocketCreator.getDefaultReceiveBufferSize(props), UtilSocketCreator.getDefaultSendBufferSize(props));

                    // The host name is resolved here, so an unknown host surfaces as
                    // UnknownHostException and becomes error 1021.
                    createdSocket.connect(new java.net.InetSocketAddress(hostName, portNumber), timeout);
                }
            } else {
                // autoCloseWrappedSocket decides whether closing the SSL layer also closes the
                // given socket.
                createdSocket = sslsocketfactory.createSocket(socket, hostName, portNumber, autoCloseWrappedSocket);
            }
        } catch (UnknownHostException uhe) {
            // Caught before the generic handler so an unresolvable host gets its own error code.
            throw new UtilException(uhe, 1021, new String[] { hostName });
        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException is caught before Exception so a connect timeout reports the
            // CreateSocketTimeout cause instead of the raw exception message.
            throw new UtilException(ste, 1020, new String[] {
                                                                    hostName,
                                                                    String.valueOf(portNumber),
                                                                    "the time designated by the CreateSocketTimeout connect option has elapsed" });
        } catch (Exception e) { // IOException, UnrecoverableKeyException, CertificateException, NoSuchProviderException
            throw new UtilException(e, 1020, new String[] {
                                                                    hostName,
                                                                    String.valueOf(portNumber),
                                                                    e.getMessage() });
        }
        return createdSocket;
    }

    /**
     * Creates an instance of the type of object used to store certificates.
     * The store type is deduced from the store name. If a provider name is given, the
     * instance is requested from that provider; if that fails, or no provider name is
     * given, the default provider list is used.
     * @param storeName
     *      The value of TRUSTSTORE or KEYSTORE to be used - whichever is present.
     * @param forcedProviderName
     *      The provider name forced by NONDEFAULTKEYSTOREPROVIDER, if any, or null.
     * @param trustStore
     *      True if the KeyStore is to be used as a TRUSTSTORE and false if used as a KEYSTORE.
     * @exception KeyStoreException
     *      If no provider supports the KeyStore type.
     * @exception NoSuchProviderException
     *      If an invalid provider name is specified in the connection properties.
     */
    protected static KeyStore createStore(String storeName, String forcedProviderName, boolean trustStore)
            throws KeyStoreException, NoSuchProviderException {
        // The type comes from the file name and the type system properties. A forced provider that
        // cannot supply that type falls back to the default provider list, so a wrong provider
        // name is not fatal; only a type that no provider supports makes getInstance throw.
        KeyStore ks;
        // trustStore selects which type helper and which type system property decide the store
        // type.
        String type = (trustStore) ? getTrustStoreType(storeName) : getKeyStoreType(storeName);

        // If ProviderName is non-empty then try to load the KeyStore from the named provider
        // otherwise the default provider list should be used.
        if (forcedProviderName != null) {
            try {
                ks = KeyStore.getInstance(type, forcedProviderName);
            } catch (Exception e) {
                // We will try and continue if the user has specified
                // an incorrect provider.  If there is a real error
                // then the keystore creation will fail.  This may
                // be due to not having a provider that supports the
                // keystore type.
                ks = KeyStore.getInstance(type);
            }
        }
        else
            ks = KeyStore.getInstance(type);
        // Returned unloaded; callers must call load on it before use.
        return ks;
    }

    /**
     * Obtains the provider name, if any, specified in the connection properties
     * to be used in reading the trust and/or key stores.
     * @param props
     *      A properties collection that may contain connection property values
     * @return
     *      Null if no forced provider was specified in the connection string.
     *      Otherwise, the provider name.
     */
    private static String getForcedProviderName(Properties props) {
        // getConnectionProperty turns a blank value into null, which createStore treats as no
        // forced provider.
        return getConnectionProperty(props, "NONDEFAULTKEYSTOREPROVIDER"); // note: no constant
    }

    /**
     * Creates a new SSL context.
     *
     * @param  validate         True if the certificate should be validated
     * @param  props            A properties collection that may contain values
     *                          for a key store connection property such
     *                          as KEYSTORE.
     * @return  A new SSL context.
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws NoSuchProviderException
     * @throws KeyManagementException
     */

    @Mitigation(
            effective = "2021-11-10",
            approver = "jsmith",
            veracode = "757:algorithm-downgrade")
    public static SSLContext createSSLContext(boolean validate, Properties props)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
                   UnrecoverableKeyException, NoSuchProviderException, KeyManagementException {

        /*
         * Java requires using key store properties in a specific fashion.
         * See the following for an explanation:
         *
         *     http://java.sun.com/j2se/1.4.2/docs/guide/security/jsse/JSSERefGuide.html
         *
         * longer link:
         * http://java.sun.com/j2se/1.4.2/docs/guide/security/jsse/JSSERefGuide.html#CustomizingStores
         */

        String keyStorePassword = null;
        // Loads the client key store when one is found and not "NONE", loads the trust store only
        // when validating, then initialises a context for the protocol from getBestTLS. The store
        // password falls back from KEYSTOREPASSWORD to TRUSTSTOREPASSWORD to the
        // javax.net.ssl.keyStorePassword system property; a null password is passed to load as
        // null.
        char[] keyStorePass = null;
        KeyManager[] keyManagers = null;
        KeyStore keyStore = null;

        // get the KeyStore property, just in case we need it
        String javaKeyStore = getKeyStore(props);
        // When present, this object supplies the store contents by name instead of a file on disk,
        // for both the key store and the trust store.
        UtilMemoryStore memstore = (UtilMemoryStore)props.get("__MEMORYSTORE");

        // if we have a KeyStore, load it up!
        if (javaKeyStore != null && !javaKeyStore.equalsIgnoreCase("NONE")) {

            keyStorePassword = getConnectionProperty(props, "KEYSTOREPASSWORD");
            if (keyStorePassword == null) {
                keyStorePassword = getConnectionProperty(props, "TRUSTSTOREPASSWORD");
                if (keyStorePassword == null) {
                    keyStorePassword = getSystemProperty("javax.net.ssl.keyStorePassword");
                }
            }

            keyStorePass = (keyStorePassword == null) ? null : keyStorePassword.toCharArray();

            // If the forced provider is the DDPKI provider, one failed load is retried with the
            // default provider list before giving up.
            String forcedProviderName = getForcedProviderName(props);
            boolean useProviderOrder = DDPKIProvider.getProviderName().equals(forcedProviderName);
            boolean defaultAttempted = false;

            for (;;) {

                // On the second pass defaultAttempted is true, so the forced provider is dropped
                // and the default provider list is used.
                keyStore = createStore(javaKeyStore, defaultAttempted ? null : forcedProviderName, false);

                InputStream in = null;

                try {
                    if (memstore != null) {

                        in = memstore.getAsInputStream(javaKeyStore);

                    } else {

                        // The store name is treated as a file path and read through a stream that
                        // the finally block closes.
                        File f = FileUtil.createFile(javaKeyStore);
                        in = new java.io.FileInputStream(f);
                    }

                    keyStore.load(in, keyStorePass);

                } catch (Exception exc) {

                    // Retries once with the default providers; continue still runs the finally
                    // block, so the first stream is closed.
                    if (useProviderOrder && ! defaultAttempted) {
                        defaultAttempted = true;
                        continue;
                    }
                    // A failed load is forgiven only when no KEYSTORE property or keyStore system
                    // property exists (so the path came from the trust store) and validation is
                    // off; the context then has no client keys.
                    if (getConnectionProperty(props, "KEYSTORE") == null && getSystemProperty("javax.net.ssl.keyStore") == null && !validate) {
                        /* The key store was only taken from the trust store and the
                         * certificate is not validated, so carry on without client keys.
                        */
                        keyStore = null;
                        break;
                    }
                    // Any other load failure reaches the caller, and createSocket reports it as
                    // error 1020.
                    throw exc;

                } finally {
                    if (in != null)
                        in.close();
                }
                // A successful load leaves the retry loop.
                break;
            }
            // Still null when no key store was found or a forgiven load failed, in which case
            // keyManagers stays null.
            if (keyStore != null) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // KEYPASSWORD, when set, unlocks the private keys; otherwise the store password is
                // used for them too.
                String keyPasswordStr = getConnectionProperty(props, "KEYPASSWORD");
                if (keyPasswordStr == null) {
                    keyManagerFactory.init(keyStore, keyStorePass);
                } else {
                    keyManagerFactory.init(keyStore, keyPasswordStr.toCharArray());
                }
                keyManagers = keyManagerFactory.getKeyManagers();
            }
        }

        /*
         * See where the trust store is located
         */

        String javaTrustStore = getTrustStore(props);
        // With validation on and a trust store found and not "NONE", trust managers are built from
        // it; with validation on and no store, trustManagers stays null and the platform's default
        // trust managers are used by init; with validation off, the accept-all managers apply.
        String trustStorePassword = null;
        char[] trustStorePass = null;
        TrustManager[] trustManagers = null;

        if (validate) {
            // if we validate and have a TrustStore, use it!
            if (javaTrustStore != null && !javaTrustStore.equalsIgnoreCase("NONE")) {

                // Unlike the key store, the trust store password never falls back to
                // KEYSTOREPASSWORD.
                trustStorePassword = getConnectionProperty(props, "TRUSTSTOREPASSWORD");
                if (trustStorePassword == null) {
                    trustStorePassword = getSystemProperty("javax.net.ssl.trustStorePassword");
                }

                trustStorePass = (trustStorePassword == null) ? null : trustStorePassword.toCharArray();

                String forcedProviderName = getForcedProviderName(props);
                boolean useProviderOrder = DDPKIProvider.getProviderName().equals(forcedProviderName);
                boolean defaultAttempted = false;

                for (;;) {

                    // Reuses the keyStore variable for the trust store; the key managers were
                    // already built from the key store above.
                    keyStore = createStore(javaTrustStore, defaultAttempted ? null : forcedProviderName, true);

                    InputStream in = null;

                    try {
                        if (memstore != null) {
                            in = memstore.getAsInputStream(javaTrustStore);
                        } else {
                            File f = FileUtil.createFile(javaTrustStore);
                            in = new java.io.FileInputStream(f);
                        }
                        keyStore.load(in, trustStorePass);

                    } catch (Exception exc) {
                        // Same single retry with the default providers as for the key store, but
                        // any other trust store load failure is always thrown, even though a
                        // missing key store is forgiven above.
                        if (useProviderOrder && ! defaultAttempted) {
                            defaultAttempted = true;
                            continue;
                        }
                        throw exc;

                    } finally {
                        if (in != null)
                            in.close();
                    }

                    TrustManagerFactory tMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tMF.init(keyStore);
                    trustManagers = tMF.getTrustManagers();
                    // The trust managers are built only after a successful load, then the loop
                    // ends.
                    break;
                }
            }
        } else {
            trustManagers = trustAllCerts;
        }

        // A new context is made on every call, with the protocol chosen from providers and
        // CRYPTOPROTOCOLVERSION by getBestTLS.
        SSLContext sc = SSLContext.getInstance(getBestTLS(props));
        String algorithm;
        // SECURERANDOMALGORITHM is read with props.get, so a blank value is not filtered out; when
        // absent, init gets a null source and uses its default random source.
        if ((algorithm = (String)props.get("SECURERANDOMALGORITHM")) != null) {
            sc.init(keyManagers,
                    trustManagers,
                    (SecureRandom)UtilRandomNumberGenerator.generateRandomInstance("SECURERANDOM", algorithm));
        }
        else
            // Use default random number generator
            sc.init(keyManagers,
                    trustManagers,
                    null);

        return sc;
    }

    /**
     * Decides which of the TLS protocol versions may be supported on this system.
     * @param props     Connection properties that may force the use
     *                  of certain protocol versions.
     * @return  The name of the most appropriate JSSE SSLContext protocol implementation
     *          to use in the environment.
     */
    private static String getBestTLS(Properties props) {
        // Picks the context protocol allowed by CRYPTOPROTOCOLVERSION, where an empty or missing
        // list allows all three versions. TLSv1.3 wins as soon as any provider offers it;
        // otherwise TLSv1.2, then TLSv1.1, then "TLS". For example, "TLSv1.2,TLSv1.1" with a
        // provider offering TLSv1.2 gives "TLSv1.2".
        String best;
        // The set compares case-insensitively, so "tlsv1.2" allows TLSv1.2.
        Set<String> setTLS = csvToSet(getConnectionProperty(props, "CRYPTOPROTOCOLVERSION"));
        boolean canV11 = setTLS.isEmpty() || setTLS.contains(TLS_V11);
        boolean canV12 = setTLS.isEmpty() || setTLS.contains(TLS_V12);
        boolean canV13 = setTLS.isEmpty() || setTLS.contains(TLS_V13);
        boolean v11Possible = false;
        boolean v12Possible = false;
        // Scans providers in preference order; a TLSv1.3 service ends the search at once, while
        // the lower versions are only noted so that 1.2 can still outrank 1.1 across providers.
        for (Provider provider : Security.getProviders()) {
            if (canV13 && provider.getService(TLS_CONTEXT, TLS_V13) != null) {
                return TLS_V13;
            }
            v12Possible = v12Possible || (canV12 && provider.getService(TLS_CONTEXT, TLS_V12) != null);
            v11Possible = v11Possible || (canV11 && provider.getService(TLS_CONTEXT, TLS_V11) != null);
        }
        if (v12Possible) {
            best = TLS_V12;
        } else if (v11Possible) {
            best = TLS_V11;
        } else {
            // Also chosen when CRYPTOPROTOCOLVERSION names only versions outside these three.
            best = TLS_GENERIC;
        }
        return best;
    }

    /**
     * Converts a comma-separated list of values to a collection
     * of unique values with blank values removed.
     * @param list  A comma-separated list of values.
     * @return  A collection of unique values in the list.
     */
    private static Set<String> csvToSet(String list) {
        // Case-insensitive ordering makes "TLSv1.2" and "tlsv1.2" one entry. A null list gives an
        // empty set, which getBestTLS reads as no restriction.
        Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (list != null) {
            int length = list.length();
            StringBuilder sb = new StringBuilder(length);
            // Runs one index past the end and treats it as a comma, so the last value is added
            // without a trailing comma.
            for (int i=0; i<=length; i++) {
                char ch = (i == length) ? ',' : list.charAt(i);
                if (ch == ',') {
                    // Empty pieces from ",," or a leading comma are skipped.
                    if (sb.length() > 0) {
                        set.add(sb.toString());
                        sb.setLength(0);
                    }
                } else {
                    // Control characters and spaces are dropped wherever they occur, including
                    // inside a value, so " TLS v1.2 " becomes "TLSv1.2".
                    if (ch > ' ') {
                        sb.append(ch);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Gets the SSL socket factory.
     *
     * @param  validate         True if the certificate should be validated
     * @param  props            A properties collection that contains a value
     *                          for a key store connection property such
     *                          as KEYSTORE.
     * @return  An SSL socket factory to create an encrypted socket.
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws UtilException             Thrown when key store connect options are set while the
     *                                   BCFIPS provider or a BCFKS store is in use.
     * @throws NoSuchProviderException
     */
    protected static final SSLSocketFactory getSocketFactory(boolean validate, Properties props)
            throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
                   CertificateException, IOException, UtilException, NoSuchProviderException {

        // The special mode is on when the default SSL provider's info contains the BCFIPS marker,
        // or when the resolved key store or trust store type is BCFKS; the checks stop at the
        // first hit.
        boolean specialBC = false;

        // A special security provider changes the logic for the entire VM.
        Provider first = getDefaultSSLProvider();
        
        if (null != first) {
        
            try {
                
                // Any failure while reading the provider info is ignored and leaves specialBC
                // false.
                String name = first.getInfo();
                if (null != name) {
                    
                    specialBC = name.contains(BCFIPS_SECURITY_PROVIDER);
                }
            }
            catch (Exception
                        ignore){
            }

        }

        if ( ! specialBC) {
        
            String javaKeyStore = getKeyStore(props);
        
            // getKeyStoreType needs a non-null name, so it is only called once a key store was
            // found.
            if (null != javaKeyStore
                    && getKeyStoreType(javaKeyStore).equals(TRUST_STORE_TYPE_BCFKS)) {
                specialBC = true;
            }

            if ( ! specialBC) {
 
                String javaTrustStore = getTrustStore(props);

                // The trust store is checked only when the key store check did not already turn
                // the mode on.
                if (null != javaTrustStore
                        && getTrustStoreType(javaTrustStore).equals(TRUST_STORE_TYPE_BCFKS)){
                    specialBC = true;
                }
            }
        }
        
        // In the special mode, setting any of the five key or trust store properties fails with
        // error 1073, because the JVM default factory cannot honour them.
        if (specialBC) {
        
            // User will be given a JVM default SSL socket factory.
            // User should have no connect options to control its secret keys.
            // If user has such options then it's an untenable attempt at control.

            for (String string : KEY_STORE_CONNECT_OPTIONS) {

                if (null != getConnectionProperty(props, string))
                    throw new UtilException(1073);
            }
        
            // The JVM default factory is returned here, so VALIDATESERVERCERTIFICATE and the other
            // context settings do not take part in its trust decisions.
            return (SSLSocketFactory)SSLSocketFactory.getDefault();
        
        } else {
        
            // Otherwise a new context is built from the stores and properties on every call.
            return createSSLContext(validate, props).getSocketFactory();
        }
    }

    /**
     * Gets the JVM default SSL provider if any.
     */
	private static Provider getDefaultSSLProvider() {
		
        // Asks for the platform's "Default" SSLContext only to learn which provider implements it.
        Provider ssl = null;
        
        try {
        		
	        SSLContext sc = SSLContext.getInstance("Default");        
	        ssl = sc.getProvider();
        }
		catch (
			NoSuchAlgorithmException
				exception) {
			
			// No default context means no provider to inspect, and getSocketFactory then skips the
			// BCFIPS check.
			ssl = null;
		}

		return ssl;
	}

    /**
     * This method implements the following algorithm in an attempt to detect the location of key store
     * to be used for SSL secrets.
     *
     * <ol>
     * <li>Return the value of the KEYSTORE connection property if one was set.</li>
     * <li>Otherwise, if the TRUSTSTORE connection property was set then return its value.</li>
     * <li>Otherwise, if the javax.net.ssl.keyStore system property has a value then return it.</li>
     * <li>Otherwise, return null.</li>
     * </ol>
     *
     * @param  props    A properties collection that may contain a
     *                  connection property value for the KEYSTORE.
     * @return  The value of the KEYSTORE connection property, if it was set.
     *          Otherwise, the value of the TRUSTSTORE connection property, if it was set.
     *          Otherwise, the value of the javax.net.ssl.keyStore system property,
     *          if it has a value. Otherwise, null is returned.
     */
    protected static final String getKeyStore(Properties props) {
        // Blank property values count as missing because getConnectionProperty returns null for
        // them, so the next source is tried.
        String store = getConnectionProperty(props, UtilSSLSocketCreator.KEYSTORE);
        if (store == null) {

            // if we didn't have a KeyStore, try the TrustStore
            store = getConnectionProperty(props, UtilSSLSocketCreator.TRUSTSTORE);
            if (store == null) {

                // still null? try the system settings
                store = getSystemProperty("javax.net.ssl.keyStore");
            }
        }

        return store;
    }

    /**
     * This method implements the following algorithm in an attempt to detect the location of a key store
     * to be used for trusted SSL authorities.
     *
     * <ol>
     * <li>Return the value of the TRUSTSTORE connection property if one was set.</li>
     * <li>Otherwise, if the javax.net.ssl.trustStore system property has a value then return it.</li>
     * <li>Otherwise, return null.</li>
     * </ol>
     *
     * @param  props    A properties collection that may contain a connection
     *                  property value for the trust store.
     * @return  The value of the TRUSTSTORE connection property, if it was set.
     *          Otherwise, if the javax.net.ssl.trustStore system property
     *          has a value then return it.  Otherwise, null is returned.
     */
    protected static final String getTrustStore(Properties props) {
        // No fallback to KEYSTORE: only TRUSTSTORE or the trustStore system property name a trust
        // store.
        String store = getConnectionProperty(props, UtilSSLSocketCreator.TRUSTSTORE);
        if (store == null)
            store = getSystemProperty("javax.net.ssl.trustStore");
        return store;
    }

    /**
     * This method implements the following algorithm in an attempt to detect the type of key store file
     * from the file name.
     *
     * <ol>
     * <li>Return the value of the javax.net.ssl.keyStoreType system property if one exists.</li>
     * <li>Otherwise, start with the default key store type; unless that is "BCFKS", use the extension
     *     to determine the type.
     *   <ul>
     *   <li>A key store file with the extension "jks" will be taken to be a "JKS" key store.</li>
     *   <li>A key store file with the extension "pfx" or "p12" will be taken to be a "PKCS12" key store.</li>
     *   <li>A key store file with the extension "sso" will be taken to be an "SSO" key store.</li>
     *   <li>Otherwise, the default key store type is returned.</li>
     *   </ul>
     * </li>
     * </ol>
     *
     * @param  fileName    A key store file name.
     * @return  The key store type, see above.
     */
    protected static final String getKeyStoreType(String fileName) {
        // The keyStoreType system property overrides the file name entirely. Otherwise the
        // platform default type is kept when it is BCFKS, and any other default is replaced by the
        // extension's type. For example, "certs/client.P12" gives PKCS12 and "client.pem" keeps
        // the default. fileName must be non-null.
        String type = getSystemProperty("javax.net.ssl.keyStoreType");
        if (type == null) {
            type = KeyStore.getDefaultType();
            if (!TRUST_STORE_TYPE_BCFKS.equalsIgnoreCase(type)) {
                String lcFileName = fileName.toLowerCase();
                if (lcFileName.endsWith(".jks")) {
                    type = TRUST_STORE_TYPE_JKS;
                } else if (lcFileName.endsWith(".pfx") || lcFileName.endsWith(".p12")) {
                    type = TRUST_STORE_TYPE_PKCS12;
                } else if (lcFileName.endsWith(".sso")) {
                    type = TRUST_STORE_TYPE_SSO;
                }
            }
        }
        return type;
    }

    /**
     * This method implements the following algorithm in an attempt to detect the type of trust store file
     * from the file name.
     *
     * <ol>
     * <li>Return the value of the javax.net.ssl.trustStoreType system property if one exists.</li>
     * <li>Otherwise, start with the default key store type; unless that is "BCFKS", use the extension
     *     to determine the type.
     *   <ul>
     *   <li>A trust store file with the extension "jks" will be taken to be a "JKS" trust store.</li>
     *   <li>A trust store file with the extension "sso" will be taken to be an "SSO" trust store.</li>
     *   <li>A trust store file with the extension "pfx" or "p12" will be taken to be a "PKCS12" trust store.</li>
     *   <li>Otherwise, the default key store type is returned.</li>
     *   </ul>
     * </li>
     * </ol>
     *
     * @param  fileName    A trust store file name.
     * @return  The trust store type, see above.
     */
    protected static final String getTrustStoreType(String fileName) {
        // Same rules as getKeyStoreType but read from the trustStoreType system property, taking
        // the text from the last '.' as the extension; a name with no dot keeps the default type.
        // fileName must be non-null.
        String type = getSystemProperty("javax.net.ssl.trustStoreType");
        if (type == null) {
            type = KeyStore.getDefaultType();
            if (!TRUST_STORE_TYPE_BCFKS.equalsIgnoreCase(type)) {
                int pos = fileName.lastIndexOf('.');
                if (pos != -1) {
                    String ext = fileName.substring(pos).toLowerCase();
                    if (ext.equals(".jks")) {
                        type = TRUST_STORE_TYPE_JKS;
                    } else if (ext.equals(".pfx") || ext.equals(".p12")) {
                        type = TRUST_STORE_TYPE_PKCS12;
                    } else if (ext.equals(".sso")) {
                        type = TRUST_STORE_TYPE_SSO;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Safely retrieve value of named property from system.
     * @param name      Name of property to acquire.
     * @return          Null, if property is unknown or whitespace.
     *                  Otherwise, the String value provided.
     */
    private static String getSystemProperty(String name) {
        String value = System.getProperty(name);
        // Values that are empty or only whitespace count as unset, so callers can fall back to the
        // next source.
        return (value == null || value.isEmpty() || value.trim().isEmpty()) ? null : value;
    }

    /**
     * Safely retrieve value of named property from connection.
     * @param props     JDBC connection properties.
     * @param name      Name of property to acquire.
     * @return          Null, if property is unknown or whitespace.
     *                  Otherwise, the String value provided.
     */
    private static String getConnectionProperty(Properties props, String name) {
        String value = props.getProperty(name);
        // Same blank-to-null rule as getSystemProperty; props must be non-null, since getProperty
        // is called on it directly.
        return (value == null || value.isEmpty() || value.trim().isEmpty()) ? null : value;
    }

    /**
     * The five properties refused in the BCFIPS/BCFKS mode of getSocketFactory; they are
     * compile-time constants, so referring to them before their declarations below is legal.
     */
    static final String[] KEY_STORE_CONNECT_OPTIONS = new String[] {
        UtilSSLSocketCreator.KEYSTORE, UtilSSLSocketCreator.KEYSTOREPASSWORD, UtilSSLSocketCreator.KEYPASSWORD,
        UtilSSLSocketCreator.TRUSTSTORE, UtilSSLSocketCreator.TRUSTSTOREPASSWORD
    };
        
    /**
     * Connection property names read through getConnectionProperty, so values that are blank count
     * as unset.
     */
    static final String KEYSTORE           = "KEYSTORE";
    static final String KEYSTOREPASSWORD    = "KEYSTOREPASSWORD";
    static final String KEYPASSWORD         = "KEYPASSWORD";
    static final String TRUSTSTORE          = "TRUSTSTORE";
    static final String TRUSTSTOREPASSWORD  = "TRUSTSTOREPASSWORD";
}
