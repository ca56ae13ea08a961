/*
 * Wraps a GSS-API Kerberos initiator context for a client that authenticates to a server named by
 * a service principal. Construction gets credentials either from the native Windows login or from
 * a JAAS Subject, which may be the current one, a fresh login, or one built around an impersonated
 * credential. It then creates the context while acting as that Subject through callAsSubject.
 * evaluateChallenge passes server tokens to initSecContext until the context is established, then
 * sends the next server token to doFinalHandshake to negotiate the quality of protection; the
 * completed and finalHandshake flags carry that state between calls. getSecurityToken separately
 * drives initSecContext and copies the realm, user name and ticket keys from the Subject into
 * fields read by the getters, and cleanup releases the credential, context and login.
 */
package com.ellefen.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class UtilType4SecurityContext extends UtilSecurityContext {

    private static String footprint = "$Revision$";

    public static final int KERB_ETYPE_DES_CBC_CRC = 0x01;
    public static final int KERB_ETYPE_DES_CBC_MD5 = 0x03;
    public static final int KERB_ETYPE_DES3_CBC_SHA1_KD = 0x10;
    public static final int KERB_ETYPE_AES256_CTS_HMAC_SHA1_96 = 0x12;
    public static final int KERB_ETYPE_RC4_HMAC = 0x17;

    public static final byte QOP_PRIVACY_PROTECTION = 0x04;
    public static final byte QOP_INTEGRITY_ONLY_PROTECTION = 0x02;
    public static final byte QOP_NO_PROTECTION = 0x01;
    public static final byte QOP_DEFAULT_PROTECTION = 0x00;
    /**
     * Combines the three explicit levels: 0x04 | 0x02 | 0x01 = 0x07, a mask a caller can pass as
     * acceptableQoP to accept whatever the server offers.
     */
    public static final byte QOP_COMMON_PROTECTION_LEVELS = QOP_PRIVACY_PROTECTION | QOP_INTEGRITY_ONLY_PROTECTION | QOP_NO_PROTECTION;

    /**
     * Subject the GSS calls run as; in the native Windows path and the impersonation constructor
     * it starts as a new empty Subject.
     */
    private Subject subject;
    /**
     * Set only when the JAAS login path creates a login; cleanup logs it out when non-null.
     */
    UtilSecurityLogin securityLogin;

    /**
     * One GSSManager shared by every instance; names, credentials and contexts are created from
     * it.
     */
    private static GSSManager manager = GSSManager.getInstance();
    private GSSName serverName;
    private GSSCredential creds;
    private GSSContext context;
    /**
     * Filled by doFinalHandshake from the server's unwrapped token and the negotiated privacy
     * flag; null until the final handshake has run.
     */
    private MessageProp msgProp;

    /**
     * Largest message size wrap can take under the negotiated QoP within the server's buffer size;
     * zero until doFinalHandshake succeeds.
     */
    private int wrapSizeLimit;
    /**
     * One of QOP_PRIVACY_PROTECTION, QOP_INTEGRITY_ONLY_PROTECTION or QOP_NO_PROTECTION once
     * doFinalHandshake has chosen; zero before that.
     */
    private int negotiatedQoP;

    // SecurityToken related
    private static byte[] emptyToken = new byte[0]; // input token for the first initSecContext call
    /**
     * Holds the token given to getSecurityToken and, after the privileged action, the output of
     * initSecContext; null selects the first-call branch that also requests credential delegation.
     */
    private byte[] token = null;
    /**
     * Appended after the four QoP and buffer-size bytes of the final wrapped reply; null or empty
     * sends only those four bytes.
     */
    private byte[] finalHandshakeUsername = null;
    private byte[] m_sessionKeyForSecurityToken;
    private long m_sessionKeyType;
    private String m_realm;
    private String m_username;
    private byte[] m_ticketGrantingTicket = null; // TGT (byte[])
    private byte[] m_tgtSessionKey = null; // TGT SessionKey (byte[])
    private long m_tgtSessionKeyType;
    private long[] m_tgtTimes = null; // 0 = n/a, 1 = startTime, 2 = endTime, 3 = renewTill

    /**
     * Set once doFinalHandshake has produced its wrapped reply; evaluateChallenge refuses further
     * calls until resetHandShakeVariables clears it.
     */
    private boolean completed = false;
    /**
     * Set when initSecContext reports the context established, so the next evaluateChallenge call
     * goes to doFinalHandshake instead.
     */
    private boolean finalHandshake = false;

    public void setFinalHandshakeUsername(String username) {
        // The bytes come from the platform default charset; a null username throws
        // NullPointerException.
        this.finalHandshakeUsername = username.getBytes();
    }

    public byte[] getSessionKeyForSecurityToken() {
        // Returns the stored array itself, so a caller that changes it changes this object's key;
        // the same holds for the ticket-granting ticket, its key and its times. Null until
        // getSecurityToken finds a matching service ticket.
        return m_sessionKeyForSecurityToken;
    }

    public long getSessionKeyType() {
        return m_sessionKeyType;
    }

    public String getRealm() {
        return m_realm;
    }

    public String getUsername() {
        return m_username;
    }

    public byte[] getTicketGrantingTicket() {
        return m_ticketGrantingTicket;
    }

    public byte[] getTicketGrantingTicketKey() {
        return m_tgtSessionKey;
    }

    public long getTicketGrantingTicketKeyType() {
        return m_tgtSessionKeyType;
    }

    public long[] getTicketGrantingTicketTimes() {
        // Null until getSecurityToken sees a krbtgt ticket; slot 0 is never written and stays
        // zero.
        return m_tgtTimes;
    }

    /**
     * Picks between the native Windows login and a JAAS Subject. The native path is taken only on
     * Windows, in two cases. One is when ellefen.security.jgss.issue.login contains "false" (any
     * case). The other is when sun.security.jgss.native is true and sun.security.jgss.lib is unset
     * or names sspi_bridge.
     */
    public void UtilType4SecurityContextInit(String servicePrincipal, String configName, Boolean ignoreCurrentSubject) throws UtilException {
        try {
            Boolean issueNativeLogin = false;
            // On other systems issueNativeLogin stays false and the JAAS path below is used.
            if (System.getProperty("os.name").contains("Windows")) {
                String issueLogin = System.getProperty("ellefen.security.jgss.issue.login");
                if (null!= issueLogin && issueLogin.toLowerCase().contains("false"))
                    issueNativeLogin = true;
                else 
                {
                    boolean issueNativeGss = Boolean.getBoolean("sun.security.jgss.native");
                    if (issueNativeGss) 
                    {
                        String nativeGss = System.getProperty("sun.security.jgss.lib");
                        if (null== nativeGss || nativeGss.toLowerCase().contains("sspi_bridge"))
                        issueNativeLogin = true;
                    }
                }
            }
            if (issueNativeLogin) {
                // Keeps only the text before the first "@", so "abc@XYZ" becomes "abc" and a name
                // without "@" is kept whole; this replaces the servicePrincipalName field that the
                // JAAS path uses unchanged.
                servicePrincipalName = servicePrincipal.split("@",2)[0];
                // Realm and user name come from the environment and system properties here,
                // because the empty Subject created next holds no principals for getSecurityToken
                // to read them from.
                m_realm = System.getenv("USERDNSDOMAIN");
                m_username = System.getProperty("user.name");
                subject = new Subject();
                serverName = manager.createName(servicePrincipalName, GSSName.NT_HOSTBASED_SERVICE);
                // Passing no name asks the GSS provider for its default initiator credential.
                creds = manager.createCredential(GSSCredential.INITIATE_ONLY);
                Oid gssKerberosMech = new Oid("1.2.840.113554.1.2.2");
                context = manager.createContext(serverName, gssKerberosMech, creds, GSSContext.DEFAULT_LIFETIME);
                context.requestMutualAuth(true);
            }
            else {
                // Determine the subject to use for the security context.
                if (ignoreCurrentSubject) {
                    subject = null;
                } else {
                    // First: try to get the subject, doAs() will be called later..
                    subject = getCurrentSubject(null);
                }
                // With ignoreCurrentSubject false, a null current Subject leads to a JAAS login;
                // with it true, the login is tried first and the current Subject is only the
                // fallback in the catch below.
                if (subject == null) {
                    try {
                        securityLogin = new UtilSecurityLogin(configName);
                        subject = securityLogin.getSubject();
                        if (null != configName)
                            securityLogin.configName = configName;
                    } catch (UtilException ue) {
                        // Falls back to the caller's Subject only when it was skipped above; the
                        // login failure is passed in so a lookup failure on newer runtimes is
                        // attached to it as suppressed.
                        if (ignoreCurrentSubject)
                            subject = getCurrentSubject(ue);
                        // With no Subject from either source, the original login failure
                        // propagates.
                        if (null == subject)
                            throw ue;
                    }
                }
    
                // The action's result is discarded; it works by assigning serverName, creds and
                // context on this object, and it runs inside callAsSubject so the Subject's
                // Kerberos credentials are visible to the GSS provider.
                PrivilegedExceptionAction action = new PrivilegedExceptionAction<Subject>() {
    
                    public Subject run() throws GSSException {
                        // A null name type leaves the parsing of the name to the provider's
                        // default, unlike the host-based service type used in the native path.
                        serverName = manager.createName(servicePrincipalName, null);
                        creds = manager.createCredential(GSSCredential.INITIATE_ONLY);
                        Oid gssKerberosMech = new Oid("1.2.840.113554.1.2.2");
                        context = manager.createContext(serverName, gssKerberosMech, creds, GSSContext.DEFAULT_LIFETIME);
                        context.requestMutualAuth(true);
                        return null;
                    }
                };
                // Second: create the context as the chosen subject.
                callAsSubject(subject, action);
            }
        } catch (SecurityException se) {
            // GSS and security failures in the native path get the same code, 1026, that
            // callAsSubject uses.
            throw new UtilException(1026, se.getMessage());
        } catch (GSSException ge) {
            throw new UtilException(1026, ge.getMessage());
        }

    }

    /**
     * Same as the three-argument constructor with ignoreCurrentSubject false, so a Subject already
     * bound to the caller is preferred over a new login.
     */
    public UtilType4SecurityContext(String servicePrincipal, String configName) throws UtilException {
        super(servicePrincipal);
        UtilType4SecurityContextInit(servicePrincipal, configName, false);
    }

    public UtilType4SecurityContext(String servicePrincipal, String configName, Boolean ignoreCurrentSubject) throws UtilException {
        super(servicePrincipal);
        UtilType4SecurityContextInit(servicePrincipal, configName, ignoreCurrentSubject);
    }

    /**
     * Builds the context from a credential the caller already holds instead of a login; the empty
     * Subject receives only a KerberosPrincipal named after that credential, so getSecurityToken
     * can read the realm and user name from it.
     */
    public UtilType4SecurityContext(String servicePrincipal, String configName, GSSCredential impersonatedUserCredential) throws UtilException {
        super(servicePrincipal);
        try {
            subject = new Subject();

            PrivilegedExceptionAction action = new PrivilegedExceptionAction<Subject>() {

                public Subject run() throws GSSException {
                    serverName = manager.createName(servicePrincipalName, null);
                    Oid gssKerberosMech = new Oid("1.2.840.113554.1.2.2");
                    context = manager.createContext(serverName, gssKerberosMech, impersonatedUserCredential, GSSContext.DEFAULT_LIFETIME);
                    context.requestMutualAuth(true);
                    KerberosPrincipal principal = new KerberosPrincipal(impersonatedUserCredential.getName().toString());
                    subject.getPrincipals().add(principal);
                    return null;
                }
            };
            callAsSubject(subject, action);
        } catch (SecurityException se) {
            throw new UtilException(1026, se.getMessage());
        }
    }

    /**
     * Pass null first to start the exchange with credential delegation requested, then each server
     * reply; the returned bytes are the next token to send. Each call rescans the Subject, so
     * later calls can overwrite the realm, user name and keys found earlier.
     */
    public byte[] getSecurityToken(byte[] tkt) throws UtilException {

        // Use GSSContext to obtain the Kerberos session keys and credentials.

        // Note: token is updated in place by the privileged action below.
        token = tkt;

        PrivilegedExceptionAction action = new PrivilegedExceptionAction<byte[]>() {

            public byte[] run() throws GSSException {
                if (null == token) {
                    // Delegation has to be requested before the first initSecContext call, since
                    // the context's options are fixed once the exchange starts.
                    context.requestCredDeleg(true);
                    token = context.initSecContext(emptyToken, 0, emptyToken.length);
                } else {
                    token = context.initSecContext(token, 0, token.length);
                }

                Set set = subject.getPrincipals();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof KerberosPrincipal) {
                        KerberosPrincipal princ = (KerberosPrincipal) o;
                        // Get the realm part.
                        m_realm = princ.getRealm();
                        // Extract username from principal when it contains an @
                        String username = princ.getName();
                        int separator = username.indexOf('@');
                        // A principal name without "@" leaves m_username unchanged.
                        if (separator != -1)
                            m_username = username.substring(0, separator);
                    }
                }
                set = subject.getPrivateCredentials();
                iter = set.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();

                    if (o instanceof KerberosTicket) {
                        KerberosTicket ticket = (KerberosTicket) o;
                        String serverName = ticket.getServer().getName();
                        // Exact match: servicePrincipalName "abc" with realm "XYZ" accepts only a
                        // ticket for "abc@XYZ", where m_realm is the last value set by the
                        // principal loop above.
                        int cmp = serverName.compareTo(servicePrincipalName + "@" + m_realm);
                        if (cmp == 0) {
                            // found the service ticket for the realm.
                            // Extract SessionKey of SenderKey
                            m_sessionKeyForSecurityToken = ticket.getSessionKey().getEncoded();
                            m_sessionKeyType = ticket.getSessionKeyType();
                        } else if (serverName.startsWith(servicePrincipalName + "@")) {
                            if (null == m_realm)
                                m_realm = ticket.getServer().getRealm();
                            // found the ticket we want..
                            // Extract SessionKey of SenderKey
                            m_sessionKeyForSecurityToken = ticket.getSessionKey().getEncoded();
                            m_sessionKeyType = ticket.getSessionKeyType();
                        } else if (serverName.startsWith("krbtgt")) {
                            // found the ticket granting ticket.
                            m_tgtSessionKeyType = ticket.getSessionKeyType();
                            m_ticketGrantingTicket = ticket.getEncoded();
                            m_tgtSessionKey = ticket.getSessionKey().getEncoded();
                            m_tgtTimes = new long[4]; // 0 = n/a, 1 = startTime, 2 = endTime, 3 = renewTill
                            Date temp;
                            // Slot 1 is filled from the authentication time, slot 2 from the end
                            // time and slot 3 from the renew-till time; a time the ticket lacks
                            // stays zero.
                            temp = ticket.getAuthTime();
                            if (null != temp)
                                m_tgtTimes[1] = m_tgtTimes[1] = temp.getTime();
                            temp = ticket.getEndTime();
                            if (null != temp)
                                m_tgtTimes[2] = temp.getTime();
                            temp = ticket.getRenewTill();
                            if (null != temp)
                                m_tgtTimes[3] = temp.getTime();
                        }

                    }
                }
                return token;
            }
        };

        // The action's return value is dropped; the result comes back through the token field it
        // assigned.
        callAsSubject(subject, action);
        return token;
    }

    /**
     * Runs the action as the given Subject and turns any failure into a UtilException with code
     * 1026; the action's return value is dropped, so actions report their results through fields.
     */
    private <T> void callAsSubject(Subject subject, PrivilegedExceptionAction<T> action) throws UtilException {
        // Subject.callAs is reached by reflection, so the class still loads on runtimes that lack
        // it; those runtimes use Subject.doAs instead.
        if (UtilJDKVersionChecker.getJVMVersion() >= 25.0) {
            try {
                Callable<T> callable = new Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        return action.run();
                    }
                };
                Method method = Subject.class.getMethod("callAs", Subject.class, Callable.class);
                method.invoke(null, subject, callable);
            } catch (java.lang.reflect.InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                // Subject.callAs wraps checked exceptions from the callable in a
                // CompletionException, so one layer is removed to reach the GSSException thrown by
                // the action.
                if (cause instanceof CompletionException)
                    cause = cause.getCause();
                // A GSSException is kept as the cause so its codes stay available; other causes
                // contribute only their message.
                if (cause instanceof GSSException)
                    throw new UtilException((GSSException) cause, 1026, cause.getMessage());
                throw new UtilException(ite, 1026, cause!= null ? cause.getMessage() : ite.getMessage());
            } catch (Exception e) {
                throw new UtilException(e, 1026, e.getMessage());
            }
        } else {
            try {
                Subject.doAs(subject, action);
            } catch (PrivilegedActionException pae) {
                Throwable cause = pae.getCause();
                throw new UtilException(pae, 1026, (cause != null) ? cause.getMessage() : pae.getMessage());
            }
        }
    }

    /**
     * Returns the Subject bound to the calling code, or null when there is none; when ue is given,
     * a lookup failure on newer runtimes is added to it as suppressed instead of being thrown.
     */
    private static Subject getCurrentSubject(Exception ue) throws UtilException {
        if (UtilJDKVersionChecker.getJVMVersion() >= 25.0) {
            try {
                // Subject.current is also reached by reflection, and any failure here yields null
                // rather than an exception.
                Method method = Subject.class.getMethod("current");
                return (Subject) method.invoke(null);
            } catch (Exception e) {
                if (null!= ue)
                ue.addSuppressed(e);
                return null;
            }
        }
        // On older runtimes the Subject is read from the caller's access control context, which is
        // where Subject.doAs places it.
        AccessControlContext acc = AccessController.getContext();
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>() {
                public Subject run() {
                    return Subject.getSubject(AccessController.getContext());
                }
            }, acc);
        } catch (PrivilegedActionException pae) {
            Throwable cause = pae.getCause();
            throw new UtilException(pae, 1026, (cause != null) ? cause.getMessage() : pae.getMessage());
        }
    }

    /**
     * Releases the credential, then the context, then the login, trying each step even if an
     * earlier one failed, and throws at the end with the latest failure carrying the earlier ones.
     */
    public void cleanup() throws UtilException {

        UtilException thrown = null;
        try {
            if (null != creds) {
                creds.dispose();
            }
        } catch (GSSException ge1) {
            if (UtilJDKVersionChecker.getJVMVersion() >= (float) 1.5)
                thrown = new UtilException(1000, ge1.getMessage());
        }

        try {
            // Every constructor that returns normally has set context, so it is disposed
            // unconditionally.
            context.dispose();
        } catch (GSSException ge2) {
            if (UtilJDKVersionChecker.getJVMVersion() >= (float) 1.5)
                thrown = new UtilException(thrown, 1000, ge2.getMessage());
        }
        try {
            // Only a JAAS login created by this object is logged out; a Subject taken from the
            // caller is left alone.
            if (null != securityLogin)
                securityLogin.logout();
        } catch (UtilException le) {
            // If the 2 previous have thrown, simply add the logout in the stack as if
            // it were thrown at the same time to prevent suppressed exception.
            if (UtilJDKVersionChecker.getJVMVersion() >= (float) 1.5) {
                // The earlier credential or context failure becomes the cause of the logout
                // failure, so one exception reports all three steps.
                le.initCause(thrown);
                thrown = le;
            }
        }
        if (thrown != null)
            throw thrown;
    }

    public boolean isEstablished() {
        return context.isEstablished();
    }

    public boolean getMutualAuthState() {
        return context.getMutualAuthState();
    }

    /* Use the JAAS API to get a Kerberos Principal Name: user@REALM */
    public static String getPrincipalName(String configName) {

        Subject clientSubject;
        String clientname;

        // Returns the name of the first KerberosPrincipal found, preferring the caller's Subject
        // over a new login; any failure, a null Subject or a Subject without such a principal
        // yields the empty string.
        try {
            // If possible get the Subject from the current context.
            clientSubject = getCurrentSubject(null);

            // Obtain client principal if we failed to get the Subject from the current context.
            if (null == clientSubject)
                clientSubject = new UtilSecurityLogin(configName).getSubject(); 
                
            // Set iteration order decides which KerberosPrincipal is returned when there are
            // several.
            Set<Principal> set = clientSubject.getPrincipals();
            Iterator<Principal> iter = set.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof KerberosPrincipal) {
                    KerberosPrincipal princ = (KerberosPrincipal) o;
                    clientname = princ.getName();
                    return clientname;
                }
            }
        } catch (Exception e) {
            // Ignore failure here and simply return empty string when
            // the principal cannot be retrieved.
            // This method is a convenience from clients but the
            // authentication will still proceed later with all
            // error handling. So reporting the error here adds nothing.
        }
        return "";
    }

    /**
     * The caller passes in each server token and sends back each result until getCompletedStatus
     * is true; after that, calls throw until resetHandShakeVariables is called.
     */
    public byte[] evaluateChallenge(final byte[] serverChallenge, final int challengeLen, final int acceptableQoP) throws UtilException {

        if (completed) {
            throw new UtilException(1026, "Kerberos authentication already completed");
        }

        // finalHandshake will be true for the server response but
        //  false for the initial server contact
        if (finalHandshake) {
            return doFinalHandshake(serverChallenge, challengeLen, acceptableQoP);
        }

        byte[] kerbToken = null;
        try {

            // Each server token is consumed by the next initSecContext call.
            kerbToken = context.initSecContext(serverChallenge, 0, challengeLen);
            // finalHandshake stays false, so the server's reply to this token comes back into
            // initSecContext.
            if (context.isEstablished() == false) {
                // The caller sends this token and passes the server's reply back in.
                return kerbToken;
            }
            // From here on, the next server token is the wrapped QoP offer, so it goes to
            // doFinalHandshake rather than initSecContext.
            finalHandshake = true;
            // initSecContext returns null when it has nothing more to send; an empty array gives
            // the caller a non-null token either way.
            if (kerbToken == null) {
                kerbToken = new byte[0];
            }
        } catch (GSSException ge) {
            throw new UtilException(1026, ge.getMessage());
        }
        return kerbToken;
    }

    /**
     * Needs an established context; it unwraps the server's offer, picks a protection level, and
     * returns a wrapped reply holding that level, the echoed buffer size and the optional user
     * name.
     */
    public byte[] doFinalHandshake(final byte[] serverChallenge, final int challengeLen, final int acceptableQoP) throws UtilException {

        // The 1024-byte buffer holds the four header bytes plus finalHandshakeUsername, so that
        // name must not exceed 1020 bytes or the copy below throws.
        final byte[] secmech = new byte[1024];
        final byte[] secmechWithoutQoP = new byte[3];

        // An empty challenge returns an empty token without negotiating and leaves completed
        // false.
        if (challengeLen == 0)
            return new byte[0];

        // Negotiate QoP level: the server's wrapped token carries the offered
        // QoP mask in its first byte and the max buffer size in the next three.
        msgProp = new MessageProp(0, context.getConfState());
        byte[] acceptedToken = null;

        try {
            // unwrap also fills msgProp with the token's protection, and the same object is
            // adjusted and reused for wrap below; the unwrapped token must be at least four bytes
            // long or the reads below throw.
            acceptedToken = context.unwrap(serverChallenge, 0, challengeLen, msgProp);
        } catch (GSSException e) {
            throw new UtilException(1026, e.getMessage());
        }

        // Server's max security buffer size bytes
        secmechWithoutQoP[0] = acceptedToken[1];
        secmechWithoutQoP[1] = acceptedToken[2];
        secmechWithoutQoP[2] = acceptedToken[3];

        // Server's max security buffer size
        int securityBufferSize = (acceptedToken[1] & 0xff) << 16 | (acceptedToken[2] & 0xff) << 8 | acceptedToken[3] & 0xff;

        // Server's QoP
        byte qopRequired = acceptedToken[0];
        // Example: acceptableQoP 0x07 and a server offer of 0x06 give 0x06, which selects privacy
        // below; acceptableQoP 0x01 with the same offer gives 0 and throws.
        int acceptableAndOfferedQoP = acceptableQoP & qopRequired;

        if (acceptableAndOfferedQoP == 0)
            throw new UtilException(1026, "Error negotiating Quality of Protection (QOP Required: " + qopRequired + ")");

        // Client selects the best protection offered by the server and acceptable to the caller
        if ((acceptableAndOfferedQoP & QOP_PRIVACY_PROTECTION) != 0) {
            negotiatedQoP = QOP_PRIVACY_PROTECTION;
            msgProp.setPrivacy(true);
        } else if ((acceptableAndOfferedQoP & QOP_INTEGRITY_ONLY_PROTECTION) != 0) {
            negotiatedQoP = QOP_INTEGRITY_ONLY_PROTECTION;
            msgProp.setPrivacy(false);
        } else {
            negotiatedQoP = QOP_NO_PROTECTION;
            msgProp.setPrivacy(false);
        }

        // The chosen QoP bit is followed by the server's three buffer-size bytes, echoed
        // unchanged.
        secmech[0] = (byte) negotiatedQoP;
        secmech[1] = secmechWithoutQoP[0];
        secmech[2] = secmechWithoutQoP[1];
        secmech[3] = secmechWithoutQoP[2];

        int secmechLen = 4;
        if (null != finalHandshakeUsername && finalHandshakeUsername.length > 0) {
            System.arraycopy(finalHandshakeUsername, 0, secmech, 4, finalHandshakeUsername.length);
            secmechLen = 4 + finalHandshakeUsername.length;
        }
        byte[] finalToken = null;
        try {
            // The reply is wrapped with privacy set as chosen above, and the wrap size limit is
            // then derived from the negotiated QoP and the server's buffer size.
            finalToken = context.wrap(secmech, 0, secmechLen, msgProp);

            wrapSizeLimit = context.getWrapSizeLimit(negotiatedQoP, context.getConfState(), securityBufferSize);
        } catch (GSSException e) {
            throw new UtilException(1026, e.getMessage());
        }
        // Set only after wrapping succeeds; a failure above leaves finalHandshake true, so the
        // next call retries doFinalHandshake.
        completed = true;
        return finalToken;
    }

    /**
     * Clears both flags so the next evaluateChallenge call starts with initSecContext again; the
     * GSS context itself is not reset.
     */
    public void resetHandShakeVariables() {
        completed = false;
        finalHandshake = false;
    }

    public boolean getCompletedStatus() {
        return completed;
    }

    public GSSContext getGSSContext() {
        return this.context;
    }

    public GSSCredential getGSSCredential() {
        return this.creds;
    }

    public MessageProp getMsgProp() {
        return msgProp;
    }

    public int getWrapSizeLimit() {
        return wrapSizeLimit;
    }

    public int getNegotiatedQoP() {
        return negotiatedQoP;
    }

    /**
     * Uses a fresh MessageProp, leaving the negotiated msgProp untouched, and reads only the first
     * length bytes of token from offset 0.
     */
    public byte[] unwrap(byte[] token, int length) throws UtilException {
        try {
            return context.unwrap(token, 0, length, new MessageProp(0, true));
        } catch (GSSException e) {
            throw new UtilException(1026, e.getMessage());
        }
    }

}
