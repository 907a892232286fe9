package hec.serversuite;

import hec.serversuite.data.CwmsAuthenticationSource;

import java.util.Optional;
import java.util.Set;

/**
 * CwmsCacUtil finds this through Lookup. If no implementation is registered, no dialog appears and
 * the first alias is used.
 */
public interface CwmsLoginDialogService {
    /**
     * Pops up dialog for choosing the correct alias from available.
     * @param aliases The available aliases
     * @return the selected alias.
     */
    Optional<String> chooseCertAlias(Set<String> aliases);

    void authenticateWithDialog(String appName, CwmsAuthenticationSource source, boolean useLocal, LoginHandler handler);

    void cacheSelectedCertAlias(String alias);

}
