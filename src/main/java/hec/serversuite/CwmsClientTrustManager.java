/*
 * Supplies an X509 trust manager from the platform's default trust manager factory, for use when
 * SSL contexts are built. The class holds no state and can't be instantiated.
 */
package hec.serversuite;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the CWMS servers: the JVM's default trust store, so javax.net.ssl.trustStore applies.
 */
public final class CwmsClientTrustManager {

    private CwmsClientTrustManager() {
        // Throwing here stops even reflective construction, so no instance ever exists.
        throw new AssertionError("Utility class");
    }

    public static X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store rather than an
        // empty one.
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // Reached only if the factory offers no X509 trust manager, so callers get a checked
        // exception instead of null.
        throw new KeyStoreException("No X509 trust manager in the default trust store");
    }
}
