// Stand-in for the maker's CacKeyManagerUtil, which no registry serves. The smart-card certificate
// store (a device) is not rebuilt: the card's store is the key store that the standard
// javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and javax.net.ssl.keyStoreType settings name.
package mil.army.welsatra.hec.cwms.http.client.auth;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public final class CacKeyManagerUtil {

    private CacKeyManagerUtil() {
    }

    /**
     * The aliases of the store's key entries, empty when no store is set or it can't be read.
     */
    public static Set<String> getCertificateAliases() {
        Set<String> aliases = new TreeSet<>();
        try {
            KeyStore keyStore = loadKeyStore();
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    aliases.add(alias);
                }
            }
        } catch (CacCertificateException | GeneralSecurityException e) {
            aliases.clear();
        }
        return aliases;
    }

    /**
     * A key manager that presents the key and chain of the alias alone.
     */
    public static KeyManager createKeyManager(String alias) throws CacCertificateException {
        KeyStore keyStore = loadKeyStore();
        try {
            if (alias == null || !keyStore.isKeyEntry(alias)) {
                throw new CacCertificateException("No certificate with alias: " + alias);
            }
            char[] password = getPassword();
            KeyStore single = KeyStore.getInstance(KeyStore.getDefaultType());
            single.load(null, null);
            single.setKeyEntry(alias, keyStore.getKey(alias, password), password, keyStore.getCertificateChain(alias));
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(single, password);
            return factory.getKeyManagers()[0];
        } catch (GeneralSecurityException | IOException e) {
            throw new CacCertificateException("Unable to read certificate with alias: " + alias, e);
        }
    }

    private static char[] getPassword() {
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        return password == null ? null : password.toCharArray();
    }

    private static KeyStore loadKeyStore() throws CacCertificateException {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null) {
            throw new CacCertificateException("No certificate store is set");
        }
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            keyStore.load(in, getPassword());
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new CacCertificateException("Unable to read the certificate store: " + file, e);
        }
    }
}
