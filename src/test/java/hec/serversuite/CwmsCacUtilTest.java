/*
 * Tests CwmsCacUtil's SSL context cache, its listing and choice of certificate aliases, the
 * alternate key store override and the RMI socket factories on both sides, using PKCS12 stores
 * made with keytool in a temp directory. The @BeforeAll step points the JVM key and trust store
 * properties at one store before any test runs, and every test relies on that. The alternate-store
 * and protocol properties are cleared in finally blocks so that later tests see the card store
 * again.
 */
package hec.serversuite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hec.serversuite.TestParts.Dialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStoreException;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The card's store holds alpha and beta and is also the trust store, so both ends trust each key.
 */
class CwmsCacUtilTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void stores() throws Exception {
        // Both keys go into one store that is used as both key store and trust store, so a
        // certificate presented from it is trusted by the other end.
        Path card = TestParts.keyStore(dir.resolve("card.p12"), "alpha", "beta");
        System.setProperty("javax.net.ssl.keyStore", card.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", card.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private static String presented(KeyManager keyManager) {
        // Asks for EC client aliases with no issuer filter; a key manager narrowed to one alias is
        // expected to offer exactly that one.
        String[] aliases = ((X509KeyManager) keyManager).getClientAliases("EC", null);
        assertEquals(1, aliases.length);
        return aliases[0];
    }

    @Test
    void sslContextIsReusedForNoOrTheSameAliasAndRebuiltForAnother() throws Exception {
        // The test expects a null alias to reuse the last context, the same alias to return the
        // identical object, and a different alias to build a new one.
        SSLContext alpha = CwmsCacUtil.getSslContext("alpha");
        assertSame(alpha, CwmsCacUtil.getSslContext(null));
        assertSame(alpha, CwmsCacUtil.getSslContext("alpha"));
        SSLContext beta = CwmsCacUtil.getSslContext("beta");
        assertNotSame(alpha, beta);

        // A failed build for an unknown alias must leave the cached beta context in place, as the
        // next assertion checks.
        assertThrows(ClientCacException.class, () -> CwmsCacUtil.getSslContext("unknown"));
        assertSame(beta, CwmsCacUtil.getSslContext(null));
    }

    @Test
    void cardAliasesAndTheChoiceOfOne() throws Exception {
        assertEquals(Set.of("alpha", "beta"), CwmsCacUtil.getCertificateAliases().get());
        assertEquals("beta", presented(CwmsCacUtil.getKeyManager("beta")));
        try {
            // With no alias given, the choice comes from the dialog service, which must be offered
            // every alias on the card; the choice is reset in finally so other tests get an empty
            // one.
            Dialog._chosenAlias = Optional.of("beta");
            assertEquals("beta", presented(CwmsCacUtil.getKeyManager(null)));
            assertEquals(Set.of("alpha", "beta"), Dialog._offeredAliases);
        } finally {
            Dialog._chosenAlias = Optional.empty();
        }
        // A blank alias with no dialog choice is expected to give alpha, while an unknown alias
        // fails with KeyStoreException rather than ClientCacException.
        assertEquals("alpha", presented(CwmsCacUtil.getKeyManager(" ")));
        assertThrows(KeyStoreException.class, () -> CwmsCacUtil.getKeyManager("unknown"));
    }

    @Test
    void theAlternateStoreWinsOverTheCard() throws Exception {
        Path alternate = TestParts.keyStore(dir.resolve("alternate.p12"), "other");
        // Setting the cwms-specific store properties makes that store replace the card entirely,
        // so even a request for alpha presents "other".
        System.setProperty("javax.net.ssl.cwms.keyStore", alternate.toString());
        System.setProperty("javax.net.ssl.cwms.keyStorePasswd", "changeit");
        System.setProperty("javax.net.ssl.cwms.keyStoreType", "PKCS12");
        try {
            assertEquals(Set.of("other"), CwmsCacUtil.getCertificateAliases().get());
            assertEquals("other", presented(CwmsCacUtil.getKeyManager("alpha")));
            assertEquals("other", presented(CwmsCacUtil.getKeyManager(null)));

            // A store file that doesn't exist is expected to give an empty alias set, while
            // building a socket factory from it fails with ClientCacException.
            System.setProperty("javax.net.ssl.cwms.keyStore", dir.resolve("missing.p12").toString());
            assertTrue(CwmsCacUtil.getCertificateAliases().get().isEmpty());
            assertThrows(ClientCacException.class, () -> CwmsCacUtil.getSslSocketFactory("missing"));
        } finally {
            System.clearProperty("javax.net.ssl.cwms.keyStore");
            System.clearProperty("javax.net.ssl.cwms.keyStorePasswd");
            System.clearProperty("javax.net.ssl.cwms.keyStoreType");
        }
    }

    @Test
    void clientRmiFactoryIsInstalledOnceAndKeepsLocalSocketsPlain() throws Exception {
        CwmsCacUtil.initRmiSocketFactory("alpha");
        RMISocketFactory installed = RMISocketFactory.getSocketFactory();
        assertInstanceOf(CwmsClientRmiSocketFactory.class, installed);
        // A second install with another alias must keep the first factory object in place.
        CwmsCacUtil.initRmiSocketFactory("beta");
        assertSame(installed, RMISocketFactory.getSocketFactory());

        // Port 0 picks a free port; under default settings, loopback sockets from the installed
        // factory are expected to be plain rather than TLS.
        try (ServerSocket server = installed.createServerSocket(0);
             Socket socket = installed.createSocket("localhost", server.getLocalPort())) {
            assertFalse(server instanceof SSLServerSocket);
            assertFalse(socket instanceof SSLSocket);
        }
    }

    @Test
    void serverRmiFactoryNeedsATrustedClientCertificate() throws Exception {
        // Limits server sockets to TLSv1.2, which getEnabledProtocols confirms below; the property
        // is cleared in finally.
        System.setProperty("cwms.servers.rmi.socket.protocols", "TLSv1.2");
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server presents beta and trusts the card store, which also holds alpha.
        serverContext.init(new KeyManager[] {CwmsCacUtil.getKeyManager("beta")},
                new TrustManager[] {CwmsClientTrustManager.getTrustManager()}, null);
        // A client context with no key manager presents no certificate, so the handshake must fail
        // because the server needs client auth.
        SSLContext noCertificate = SSLContext.getInstance("TLS");
        noCertificate.init(null, new TrustManager[] {CwmsClientTrustManager.getTrustManager()}, null);

        try (SSLServerSocket server = (SSLServerSocket) new CwmsServerRmiSocketFactory(serverContext).createServerSocket(0)) {
            assertTrue(server.getNeedClientAuth());
            assertArrayEquals(new String[] {"TLSv1.2"}, server.getEnabledProtocols());
            int port = server.getLocalPort();

            // Alpha's certificate from the card completes the handshake and the byte exchange.
            TestParts.handshake(server, () -> CwmsCacUtil.getSslSocketFactory("alpha").createSocket("localhost", port));
            assertThrows(IOException.class, () -> TestParts.handshake(server,
                    () -> noCertificate.getSocketFactory().createSocket("localhost", port)));
        } finally {
            System.clearProperty("cwms.servers.rmi.socket.protocols");
        }
    }
}
