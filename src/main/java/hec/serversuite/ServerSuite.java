/*
 * Describes one connection to an authentication source as a set of RMI services: file manager, DSS
 * manager, scheduler and login server, plus a data access factory. Callers log in with a user name
 * and password or with the no-credential overload, then read state, profile and services, and
 * finally log off. The static getServerSuite finds a ServerSuiteBuilder under the source's lookup
 * path and hands construction to it.
 */
package hec.serversuite;

import hec.appInterface.FileOpener;
import hec.db.DataAccessFactory;
import hec.lang.LoginException;
import hec.security.UserProfile;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.ServerLoginState;
import hec.serversuite.logging.LogoutInfo;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import mil.army.welsatra.hec.rmi.csinterface.DSSManager;
import mil.army.welsatra.hec.rmi.csinterface.RMIScheduler;
import mil.army.welsatra.hec.rmi.csinterface.RmiFileManager;
import mil.army.welsatra.hec.rmi.csinterface.RmiLogin;

import rma.util.lookup.Lookups;

/**
 * A suite of common services offered by RMI servers:
 *  filemanager, dssmanager, scheduler, login
 */
public interface ServerSuite {
    /**
     * The lookup path comes from the source itself, so each source type can register its own
     * builder. A missing builder is reported as a ClientAuthenticationException naming the
     * source's description.
     */
    static ServerSuite getServerSuite(CwmsAuthenticationSource cwmsAuthenticationSource) throws ClientAuthenticationException {
        ServerSuiteBuilder lookup = Lookups.forPath(cwmsAuthenticationSource.getLookup()).lookup(ServerSuiteBuilder.class);
        if (lookup == null) {
            throw new ClientAuthenticationException("Application is unable to connect to data source of type: " + cwmsAuthenticationSource.getDescription());
        }
        return lookup.build(cwmsAuthenticationSource);
    }

    /**
     * Generic version of login for using plain old username and password
     *
     * @param username
     * @param password
     * @throws LoginException
     */
    void login(char[] username, char[] password, String appName) throws LoginException;

    /**
     * Method for cac card login
     *
     * @throws LoginException
     */
    void login(String appName) throws LoginException;

    /**
     * The Optional is empty when there is no logout information to report.
     */
    Optional<LogoutInfo> logoff() throws LoginException;

    void setLoginState(ServerLoginState state);

    CwmsAuthenticationSource getServer();

    UserProfile getUserProfile();

    ServerLoginState getState();

    String getCWMSHome();

    RmiFileManager getFileManager();

    FileOpener getRemoteFileOpener();

    RmiLogin getLoginServer();

    DataAccessFactory getDataAccessFactory() throws ClientAuthenticationException;

    DSSManager getDSSManager();

    RMIScheduler getScheduler();

    /**
     * Implementations that do not override this report no listener URLs. Each call returns a new
     * set, so callers may change it freely.
     */
    default Set<String> getLoginListenerUrls() {
        return new HashSet<>();
    }
}
