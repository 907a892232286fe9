package hec.serversuite.data;

import java.util.List;

/**
 * Supplies and saves the authentication sources offered for login.
 */
public interface CwmsAuthenticationSourceProvider {

    List<CwmsAuthenticationSource> getCwmsAuthenticationSources();

    void saveCwmsAuthenticationSources(List<CwmsAuthenticationSource> sources);
}
