/*
 * Base for server suites that keeps the login state, treats LOGGED_IN and ACL as authenticated,
 * and forwards status changes to the factory's listeners. It also owns a client check-in heartbeat
 * that subclasses start and stop.
 */
package hec.serversuite.impl;

import hec.serversuite.ServerSuite;
import hec.serversuite.ServerSuiteStatus;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.ServerLoginState;

import mil.army.welsatra.hec.rmi.csinterface.ClientCheckInServer;

public abstract class AbstractServerSuite implements ServerSuite {
    /**
     * A new suite starts LOGGED_OFF until setLoginState changes it.
     */
    private ServerLoginState _status = ServerLoginState.LOGGED_OFF;
    private ClientCheckInService _clientCheckInService;


    protected final void notifyStatusChanged(ServerSuiteStatus serverStatus) {
        ServerSuiteUtil.getFactory().notifyStatusChanged(serverStatus);
    }

    @Override
    public final void setLoginState(ServerLoginState loginState) {
        _status = loginState;
    }

    @Override
    public final ServerLoginState getState() {
        return _status;
    }

    protected boolean isAuthenticated() {
        return getState() == ServerLoginState.LOGGED_IN || getState() == ServerLoginState.ACL;
    }

    protected final void startClientCheckInService(ClientCheckInServer server, String userId) {
        // Each call builds a new service, and stopClientCheckInService acts only on the most
        // recent one.
        _clientCheckInService = new ClientCheckInServiceImpl(server);
        _clientCheckInService.startCheckInService(userId);
    }

    protected final void stopClientCheckInService() {
        if (_clientCheckInService != null) {
            _clientCheckInService.stopCheckInService();
        }
    }




}
