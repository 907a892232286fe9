/*
 * Builds and caches the client SSLContext used for connections to CWMS servers, pairing a key
 * manager that holds the user's certificate with the trust manager from CwmsClientTrustManager.
 * Key material comes from a keystore file when the javax.net.ssl.cwms.keyStore system property is
 * set, and otherwise from CacKeyManagerUtil under an alias that is given, picked automatically or
 * chosen in a dialog. getSslSocketFactory and initRmiSocketFactory both go through getSslContext,
 * so they share one cached context and the alias it was built for. Alias listing and context
 * building lock on the class and share a cached alias set.
 */
package hec.serversuite;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.server.RMISocketFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mil.army.welsatra.hec.cwms.http.client.auth.CacCertificateException;
import mil.army.welsatra.hec.cwms.http.client.auth.CacKeyManagerUtil;

import rma.util.lookup.Lookup;

public final class CwmsCacUtil {
    public static final String SSL_CONTEXT_PROTOCOL_PROPERTY = "cwms.ssl.context.protocol";
    public static final String SSL_CONTEXT_PROTOCOL_DEFAULT = "TLS";
    private static final Logger LOGGER = Logger.getLogger(CwmsCacUtil.class.getName());
    /**
     * When this property is set, both key manager creation and alias listing read the keystore
     * file it names instead of using CacKeyManagerUtil.
     */
    private static final String ALT_KEY_STORE_KEY = "javax.net.ssl.cwms.keyStore";
    private static final String ALT_KEY_STORE_PASS = "javax.net.ssl.cwms.keyStorePasswd";
    private static final String ALT_KEY_STORE_TYPE = "javax.net.ssl.cwms.keyStoreType";
    /**
     * Written only by getSslContext, under the class lock.
     */
    private static SSLContext _sslContext;
    /**
     * Holds the alias passed to getSslContext, not the one getKeyManager may pick, so it stays
     * null after an automatic pick.
     */
    private static String _certificateAlias;
    /**
     * Sorted, so the fallback "first alias" is the alphabetically lowest. It is refilled only
     * while empty, so an empty result from CacKeyManagerUtil is queried again on the next call.
     */
    private static final Set<String> WINDOWS_CERTIFICATE_ALIASES = new TreeSet<>();

    private CwmsCacUtil() {
        throw new AssertionError("Utility class");
    }

    /**
     * @param certificateAlias Certificate Alias for certificate to include in SSLContext
     * @return the SSLContext for the provided certificate alias
     */
    public static synchronized SSLContext getSslContext(String certificateAlias) throws ClientCacException {

        // A context is rebuilt only when none exists or a non-null alias differs from the cached
        // one. A null alias reuses any existing context: after getSslContext("a"),
        // getSslContext(null) returns the context built for "a". After a first call with null, a
        // later call with "a" rebuilds even if "a" was the alias picked automatically.
        if((_sslContext == null) || (certificateAlias != null && !Objects.equals(_certificateAlias, certificateAlias))) {
            _sslContext = createSslContext(certificateAlias);
            _certificateAlias = certificateAlias;
        }
        return _sslContext;
    }

    private static SSLContext createSslContext(String certificateAlias) throws ClientCacException {
        try {
            // An unknown protocol name in the property raises NoSuchAlgorithmException, which is
            // wrapped below. Passing null as the random source to init makes JSSE use its default
            // SecureRandom.
            SSLContext sc = SSLContext.getInstance(System.getProperty(SSL_CONTEXT_PROTOCOL_PROPERTY, SSL_CONTEXT_PROTOCOL_DEFAULT));
            sc.init(new KeyManager[] { getKeyManager(certificateAlias) }, new TrustManager[] { CwmsClientTrustManager.getTrustManager() }, null);
            return sc;
        } catch (NoSuchAlgorithmException | CertificateException | KeyManagementException | IOException | KeyStoreException ex) {
            throw new ClientCacException("Error building SSLSocketFactory for CWMS servers with certificate alias: " + certificateAlias, ex);
        }
    }

    /**
     * Creates an SSLSocketFactory using a provided certificateAlias and
     * loading the keystore and truststore information.
     *
     * @param certificateAlias The alias to request from the keystore
     * @return the default SSLSocketFactory with the specified certificate alias
     * @throws ClientCacException if the SSLContext cannot be built
     */
    public static SSLSocketFactory getSslSocketFactory(String certificateAlias) throws ClientCacException {
        return getSslContext(certificateAlias).getSocketFactory();
    }

    /**
     * Method to set the RMI Socket factory
     *
     * @param certificateAlias - the alias to use for the certificate
     */
    public static void initRmiSocketFactory(String certificateAlias) throws ClientCacException {
        // The singleton's context is updated to the alias's context even when the JVM-wide factory
        // below is already installed.
        CwmsClientRmiSocketFactory instance = CwmsClientRmiSocketFactory.getInstance(certificateAlias);
        // RMISocketFactory.setSocketFactory may be called only once per JVM, so an already
        // installed factory, ours or another, is left in place.
        if (RMISocketFactory.getSocketFactory() == null) {
            try {
                RMISocketFactory.setSocketFactory(instance);
            } catch (RuntimeException | IOException ex) {
                throw new ClientCacException("Error building SSLSocketFactory for CWMS servers with certificate alias: " + certificateAlias, ex);
            }
        }
    }

    /**
     * Creates a KeyManager for the user certificates
     *
     * @param certificateAlias The alias to request from the key store
     * @return a keyManager containing the keystore
     */
    public static KeyManager getKeyManager(String certificateAlias) throws KeyStoreException {
        KeyManager keyManager;
        try {
            // The keystore branch ignores certificateAlias and offers every key in the file. The
            // same password, or null when the password property is absent, is used both to load
            // the store and to recover its keys.
            if (System.getProperty(ALT_KEY_STORE_KEY) != null) {
                String property = System.getProperty(ALT_KEY_STORE_PASS);
                char[] ksPasswd = null;
                if (property != null) {
                    ksPasswd = property.toCharArray();
                }
                KeyStore keyStore = getAlternateKeystore(ksPasswd);
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore, ksPasswd);
                // Only the first key manager from the factory is kept.
                keyManager = factory.getKeyManagers()[0];
            } else {
                // When no alias is given, pick one for the user:
                // 1. if there's only 1 cert, just use it.
                // 2. Otherwise, pop a dialog the user can choose from, falling back to the first alias.
                if (certificateAlias == null || certificateAlias.isBlank()) {
                    Set<String> aliases = getCertificateAliasesInternal();
                    if (aliases.size() == 1) {
                        certificateAlias = aliases.iterator().next();
                    } else if (!aliases.isEmpty()) { // if there's no aliases, just go with null;
                        // The dialog service decides among several aliases. If no service is
                        // registered or it returns empty, the first sorted alias is used:
                        // {"b","a"} gives "a". With no aliases at all, null is passed on.
                        certificateAlias = chooseAlias(aliases).orElseGet(() -> aliases.iterator().next());
                    }
                }
                keyManager = CacKeyManagerUtil.createKeyManager(certificateAlias);
            }
            return keyManager;
        } catch (IOException | NoSuchAlgorithmException | CertificateException | CacCertificateException | UnrecoverableKeyException e) {
            // The message shows the alias as resolved above, which may be the automatically chosen
            // one.
            throw  new KeyStoreException("Unable to initialize keystore with certificate alias: " + certificateAlias, e);
        }
    }

    private static Optional<String> chooseAlias(Set<String> aliases) {
        // An absent dialog service is not an error; it yields an empty choice.
        CwmsLoginDialogService lookup = Lookup.getDefault().lookup(CwmsLoginDialogService.class);
        if (lookup != null) {
            return lookup.chooseCertAlias(aliases);
        } else {
            return Optional.empty();
        }
    }

    private static KeyStore getAlternateKeystore(char[] ksPasswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        String ksType = System.getProperty(ALT_KEY_STORE_TYPE, "JKS");
        String ksFile = System.getProperty(ALT_KEY_STORE_KEY);
        KeyStore keyStore = KeyStore.getInstance(ksType);
        // A missing file raises FileNotFoundException, which callers wrap or log as an
        // IOException. The stream is closed whether or not loading succeeds.
        try ( FileInputStream fp = new FileInputStream(ksFile)) {
            keyStore.load(fp, ksPasswd);
        }
        return keyStore;
    }

    public static CompletableFuture<Set<String>> getCertificateAliases() {
        // Runs on CompletableFuture's default asynchronous executor. It still takes the class
        // lock, so it waits while a context is being built.
        return CompletableFuture.supplyAsync(CwmsCacUtil::getCertificateAliasesInternal);
    }

    /**
     * Static synchronized, so it shares the lock with getSslContext. The call from getKeyManager
     * inside getSslContext re-enters the lock the thread already holds.
     */
    private synchronized static Set<String> getCertificateAliasesInternal() {
        // The keystore file is read again on every call and is never cached.
        if (System.getProperty(ALT_KEY_STORE_KEY) != null) {
            return getAlternateKeystoreAliases();
        } else {
            if (WINDOWS_CERTIFICATE_ALIASES.isEmpty()) {
                WINDOWS_CERTIFICATE_ALIASES.addAll(CacKeyManagerUtil.getCertificateAliases());
            }
            // Returns the cache field itself rather than a copy.
            return WINDOWS_CERTIFICATE_ALIASES;
        }
    }

    private static Set<String> getAlternateKeystoreAliases() {
        Set<String> aliases = new TreeSet<>();
        try {
            String property = System.getProperty(ALT_KEY_STORE_PASS);
            char[] ksPasswd = null;
            if (property != null) {
                ksPasswd = property.toCharArray();
            }
            KeyStore keyStore = getAlternateKeystore(ksPasswd);
            Enumeration<String> bypassAlias = keyStore.aliases();
            while (bypassAlias.hasMoreElements()) {
                aliases.add(bypassAlias.nextElement());
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            // Failures are only logged, so callers get an empty or partial set, and getKeyManager
            // then goes on with a null alias.
            LOGGER.log(Level.WARNING, "Error reading alias information from CWMS client certificate", ex);
        }
        return aliases;
    }
}
