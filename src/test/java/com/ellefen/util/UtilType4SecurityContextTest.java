/*
 * Starts an in-process Kerberos KDC on a free loopback TCP port before all tests, creates a client
 * and a service principal, exports their keys to one keytab and writes a JAAS file with a login
 * entry for each. It then points the JVM's Kerberos and JAAS settings at these files. The first
 * test takes the client's initial token from UtilSecurityContextCreator and accepts it as the
 * service inside a JAAS login. It then feeds the service's reply back, so the context ends
 * established with mutual authentication. The second test asks for a ticket to a service the KDC
 * does not know. The KDC is stopped after all tests, but the system properties stay set.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos: a client logs in through JAAS against a KDC on loopback (Apache Kerby) and its token is
 * accepted by the service.
 */
class UtilType4SecurityContextTest {

    static final String REALM = "EXAMPLE.COM";
    static final String SERVICE = "ellefen/localhost";

    @TempDir
    static Path dir;
    static SimpleKdcServer kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so that the
        // KDC can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        // With UDP off, the KDC listens only on the TCP port chosen above, so clients reach it
        // over TCP alone.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        // The work directory, host, realm and port must be set before init, which writes the
        // krb5.conf in the work directory that the JVM is pointed at below.
        kdc.init();
        kdc.start();

        File keytab = dir.resolve("test.keytab").toFile();
        kdc.createPrincipal("client@" + REALM, "client-secret");
        kdc.createPrincipal(SERVICE + "@" + REALM, "service-secret");
        // Both principals' keys go into the same keytab, which both JAAS entries read.
        kdc.exportPrincipals(keytab);

        Path jaas = dir.resolve("jaas.conf");
        Files.writeString(jaas, entry("EllefenClient", "client@" + REALM, keytab, false)
                + entry("EllefenService", SERVICE + "@" + REALM, keytab, true));
        // These properties must be set before the first login. refresh makes JAAS reread its
        // configuration in case it was already loaded earlier in the JVM.
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
        System.setProperty("java.security.auth.login.config", jaas.toString());
        Configuration.getConfiguration().refresh();
    }

    static String entry(String name, String principal, File keytab, boolean acceptor) {
        return name + " {\n com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true"
                + " doNotPrompt=true isInitiator=" + !acceptor
                + " keyTab=\"" + keytab.getAbsolutePath() + "\" principal=\"" + principal + "\";\n};\n";
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    @Test
    void tokenFromKdcIsAccepted() throws Exception {
        UtilType4SecurityContext context = UtilSecurityContextCreator.createType4SecurityContext(SERVICE, "EllefenClient");
        // A null challenge asks for the first token, which makes the context fetch a service
        // ticket from the KDC.
        byte[] token = context.getSecurityToken(null);

        // 0x60 is the DER tag, application 0 and constructed, with which such a token begins.
        assertEquals(0x60, token[0] & 0xff); // GSS-API initial context token
        assertEquals(REALM, context.getRealm());
        assertEquals("client", context.getUsername());
        assertNotNull(context.getSessionKeyForSecurityToken());
        assertNotNull(context.getTicketGrantingTicket());

        // The service accepts the token; its reply completes mutual authentication.
        LoginContext service = new LoginContext("EllefenService");
        service.login();
        byte[] reply = Subject.doAs(service.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // A null credential makes the acceptor take the service key from the Subject that doAs
            // runs under.
            GSSContext acceptor = manager.createContext((GSSCredential) null);
            return acceptor.acceptSecContext(token, 0, token.length);
        });
        // The service's reply is the second leg of mutual authentication; without it,
        // isEstablished and getMutualAuthState would not be expected to hold.
        context.evaluateChallenge(reply, reply.length, UtilType4SecurityContext.QOP_COMMON_PROTECTION_LEVELS);
        assertTrue(context.isEstablished());
        assertTrue(context.getMutualAuthState());
        context.cleanup();
        service.logout();
    }

    @Test
    void unknownServiceFails() {
        // The KDC knows no such service, so the first token fails with 1026.
        UtilException e = assertThrows(UtilException.class,
                () -> UtilSecurityContextCreator.createType4SecurityContext("nobody/localhost", "EllefenClient").getSecurityToken(null));
        assertEquals(1026, e.getReason());
    }
}
