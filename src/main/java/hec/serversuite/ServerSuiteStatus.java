package hec.serversuite;

import hec.serversuite.data.ServerLoginState;

/**
 * The new active server suite, with the previous suite's state and the new suite's state.
 */
public final class ServerSuiteStatus {
    private final ServerSuite _serverSuite;
    private final ServerLoginState _previousState;
    private final ServerLoginState _newState;

    public ServerSuiteStatus(ServerSuite serverSuite, ServerLoginState previousState, ServerLoginState newState) {
        _serverSuite = serverSuite;
        _previousState = previousState;
        _newState = newState;
    }

    public ServerSuite getServerSuite() {
        return _serverSuite;
    }

    public ServerLoginState getPreviousState() {
        return _previousState;
    }

    public ServerLoginState getNewState() {
        return _newState;
    }
}
