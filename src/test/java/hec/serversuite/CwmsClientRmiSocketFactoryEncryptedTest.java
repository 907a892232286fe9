/*
 * Checks that, with encryption switched on for local sockets, the RMI factory installed with no
 * alias makes TLS server sockets, and that a loopback client from the same factory completes a
 * handshake that requires a client certificate.
 */
package hec.serversuite;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.server.RMISocketFactory;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own (pom.xml) with cwms.rmi.client.socketfactory.encrypt.localhost and
 * .encrypt.server set, and a card that holds a single certificate.
 */
class CwmsClientRmiSocketFactoryEncryptedTest {

    @Test
    void localSocketsAreEncryptedWithTheCardsOnlyCertificate(@TempDir Path dir) throws Exception {
        // The card holds only solo, so with the null alias passed below solo is the only
        // certificate the client can present.
        Path card = TestParts.keyStore(dir.resolve("card.p12"), "solo");
        System.setProperty("javax.net.ssl.keyStore", card.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", card.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        CwmsCacUtil.initRmiSocketFactory(null);
        RMISocketFactory installed = RMISocketFactory.getSocketFactory();
        try (ServerSocket server = installed.createServerSocket(0)) {
            // Requiring client auth makes the handshake prove that the client side presents a
            // trusted certificate too.
            assertInstanceOf(SSLServerSocket.class, server).setNeedClientAuth(true);
            TestParts.handshake(server, () -> installed.createSocket("localhost", server.getLocalPort()));
        }
    }
}
