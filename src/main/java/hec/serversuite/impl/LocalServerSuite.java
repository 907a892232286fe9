/*
 * Serves as the server suite for working without a network connection. Login, logoff and state
 * changes do nothing, the state is always LOCAL, the server is the shared local authentication
 * source, and every remote service getter returns null. A nested builder registered under the
 * local source's lookup path creates it.
 */
package hec.serversuite.impl;

import hec.appInterface.FileOpener;
import hec.db.DataAccessFactory;
import hec.lang.LoginException;
import hec.security.UserProfile;
import hec.serversuite.ClientAuthenticationException;
import hec.serversuite.ServerSuite;
import hec.serversuite.ServerSuiteBuilder;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.LocalAuthenticationSource;
import hec.serversuite.data.ServerLoginState;
import hec.serversuite.logging.LogoutInfo;

import java.util.Optional;

import mil.army.welsatra.hec.rmi.csinterface.DSSManager;
import mil.army.welsatra.hec.rmi.csinterface.RMIScheduler;
import mil.army.welsatra.hec.rmi.csinterface.RmiFileManager;
import mil.army.welsatra.hec.rmi.csinterface.RmiLogin;

import rma.services.annotations.ServiceProvider;

public class LocalServerSuite implements ServerSuite {

    @Override
    public void login(char[] userId, char[] passwd, String appName) throws LoginException {
        // NOP
    }

    @Override
    public void login(String appName) throws LoginException {
        // NOP
    }

    @Override
    public Optional<LogoutInfo> logoff() {
        return Optional.empty();
    }

    @Override
    public void setLoginState(ServerLoginState loginState) {
        // NOP
    }

    @Override
    public CwmsAuthenticationSource getServer() {
        return LocalAuthenticationSource.getInstance();
    }

    @Override
    public UserProfile getUserProfile() {
        return null;
    }

    @Override
    public ServerLoginState getState() {
        return ServerLoginState.LOCAL;
    }

    @Override
    public String getCWMSHome() {
        return null;
    }

    /**
     * Like the other service getters here, this returns null, so callers need a null check before
     * using file, login, data, DSS or scheduler services.
     */
    @Override
    public RmiFileManager getFileManager() {
        return null;
    }

    @Override
    public FileOpener getRemoteFileOpener() {
        return null;
    }

    @Override
    public RmiLogin getLoginServer() {
        return null;
    }

    @Override
    public DataAccessFactory getDataAccessFactory() {
        return null;
    }

    @Override
    public DSSManager getDSSManager() {
        return null;
    }

    @Override
    public RMIScheduler getScheduler() {
        return null;
    }

    /**
     * A lookup by the local source's getLookup path finds this builder; it ignores the source it
     * is given and returns a new suite on each call.
     */
    @ServiceProvider(service = ServerSuiteBuilder.class, path = LocalAuthenticationSource.LOOKUP_PATH)
    public static class LocalServerSuiteBuilder implements ServerSuiteBuilder {
        @Override
        public ServerSuite build(CwmsAuthenticationSource cwmsAuthenticationSource) throws ClientAuthenticationException {
            return new LocalServerSuite();
        }
    }

}
