package hec.serversuite.impl;

import hec.lang.LoginException;
import hec.serversuite.CwmsLoginDialogService;
import hec.serversuite.LoginHandler;
import hec.serversuite.ServerSuite;
import hec.serversuite.ServerSuiteBuilder;
import hec.serversuite.ServerSuiteFactory;
import hec.serversuite.ServerSuiteListener;
import hec.serversuite.ServerSuiteStatus;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.LocalAuthenticationSource;
import hec.serversuite.data.ServerLoginState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import rma.services.annotations.ServiceProvider;
import rma.util.lookup.Lookup;
import rma.util.lookup.Lookups;

@ServiceProvider(path = ServerSuiteFactory.LOOKUP_PATH, service = ServerSuiteFactory.class, position = 1)
public class ServerSuiteFactoryImpl implements ServerSuiteFactory {
    private static final Logger LOGGER = Logger.getLogger(ServerSuiteFactoryImpl.class.getName());

    private final List<ServerSuiteListener> _listeners;

    /**
     * Keyed by authentication source, so the source's equals and hashCode decide whether a cached
     * suite is reused.
     */
    private final Map<CwmsAuthenticationSource, ServerSuite> _serverSuiteMap;
    private ServerSuite _activeServerSuite;

    public ServerSuiteFactoryImpl() {
        _listeners = new ArrayList<>();
        _serverSuiteMap = new HashMap<>();
        LOGGER.log(Level.FINEST, "Default constructor used for ServiceProvider API");
    }

    @Override
    public ServerSuite getActiveServerSuite() {
        return _activeServerSuite;
    }

    @Override
    public void reset() {
        // Dropping the active suite from the cache forces the next login to this source to build a
        // new suite.
        if (_activeServerSuite != null && _activeServerSuite.getServer() != null) {
            _serverSuiteMap.remove(_activeServerSuite.getServer());
        }

        _activeServerSuite = null;
    }

    @Override
    public boolean isLoggedIn(CwmsAuthenticationSource cwmsAuthenticationSource) {
        ServerSuite serverSuite = getInstance(cwmsAuthenticationSource);
        // Only LOGGED_IN counts here. A suite in any other state, or one that is not cached, gives
        // false.
        return serverSuite != null && serverSuite.getState() == ServerLoginState.LOGGED_IN;
    }

    /**
     * Gets serverSuite instance for specified authentication source or creates one if it doesn't already exist
     *
     * @param cwmsAuthenticationSource - the authentication source
     * @return the existing or newly built server suite
     */
    private ServerSuite getOrCreateServerSuite(CwmsAuthenticationSource cwmsAuthenticationSource) throws LoginException {
        // A newly built suite is not cached here. Callers put it in the map only after login
        // succeeds.
        ServerSuite serverSuite = _serverSuiteMap.get(cwmsAuthenticationSource);
        if (serverSuite == null) {
            // A builder must be registered under the source's lookup path.
            serverSuite = Lookups.forPath(cwmsAuthenticationSource.getLookup())
                    .lookup(ServerSuiteBuilder.class)
                    .build(cwmsAuthenticationSource);
        }
        return serverSuite;
    }

    /**
     * Gets the server suite for specified authentication source
     *
     * @param cwmsAuthenticationSource - the authentication source
     * @return the server suite or null if doesn't exist
     */
    @Override
    public ServerSuite getInstance(CwmsAuthenticationSource cwmsAuthenticationSource) {
        ServerSuite serverSuite = null;
        if (cwmsAuthenticationSource != null) {
            serverSuite = _serverSuiteMap.get(cwmsAuthenticationSource);
        }
        return serverSuite;
    }

    /**
     * Logs into the specified authentication source, either through the CWMS login dialog
     * or headless without credentials.
     *
     * @param appName                  - the name of the application to associate with this login
     * @param cwmsAuthenticationSource - the server to login to
     * @param useLocal                 - whether the local option is offered in the login dialog
     * @param localOnCancel            - whether to fall back to local when the dialog is canceled
     * @param showLoginDialog          - if login dialog is to be displayed
     * @return the active server suite after login
     * @throws LoginException if there is a login problem - including not performing login
     */
    @Override
    public ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource, boolean useLocal, boolean localOnCancel, boolean showLoginDialog) throws LoginException {
        return login(appName, cwmsAuthenticationSource, useLocal, localOnCancel, showLoginDialog, null, null);
    }

    /**
     * Logs into the specified authentication source, either through the CWMS login dialog
     * or headless with the given credentials.
     *
     * @param appName                  - the name of the application to associate with this login
     * @param cwmsAuthenticationSource - the server to login to
     * @param useLocal                 - whether the local option is offered in the login dialog
     * @param localOnCancel            - whether to fall back to local when the dialog is canceled
     * @param showLoginDialog          - if login dialog is to be displayed
     * @param userName                 - name of user login user (optional)
     * @param password                 - password of login user (optional)
     * @return the active server suite after login
     * @throws LoginException if there is a login problem - including not performing login
     */
    @Override
    public ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource, boolean useLocal, boolean localOnCancel, boolean showLoginDialog, String userName, char[] password) throws LoginException {
        // Remembered so that listeners are told about a change of active suite when login ends,
        // even if it throws.
        ServerSuite previousSuite = _activeServerSuite;
        try {
            ServerSuite retval;

            if (showLoginDialog) {
                // On this path the active suite and the cache are set by MyLoginHandler.
                retval = authenticateWithDialog(appName, cwmsAuthenticationSource, useLocal, localOnCancel);
            } else {
                // Without a dialog there is no way to choose a source or fall back to local, so a
                // null source is an error.
                if (cwmsAuthenticationSource == null) {
                    throw new LoginException("Authentication attempt headless was unsuccessful, no login dialog was prompted and local login is not supported");
                } else {
                    retval = logIntoAuthenticationSourceHeadless(appName, cwmsAuthenticationSource, userName, password);
                    // Reached only if login did not throw, so a failed headless login leaves the
                    // previous suite active.
                    _activeServerSuite = retval;
                    _serverSuiteMap.put(cwmsAuthenticationSource, retval);

                    LOGGER.log(Level.FINE, "Client application logged successfully in without prompting a login dialog.");
                }
            }
            return retval;
        } finally {
            // Fires only when the active suite changed from an existing one. The first login, with
            // no previous suite, sends no event.
            if (_activeServerSuite != null && previousSuite != null && _activeServerSuite != previousSuite) {
                ServerSuiteStatus serverStatus = new ServerSuiteStatus(_activeServerSuite, previousSuite.getState(), _activeServerSuite.getState());
                notifyStatusChanged(serverStatus);
            }
        }
    }

    /**
     * Shows the login dialog service, if one is available, to obtain credentials for the authentication source
     *
     * @param appName Name of the application
     * @param cwmsAuthenticationSource the authentication source
     * @return the active server suite after the dialog
     */
    private ServerSuite authenticateWithDialog(String appName, CwmsAuthenticationSource cwmsAuthenticationSource, boolean useLocal, boolean localOnCancel) {

        // With no dialog service registered nothing happens, and the current active suite,
        // possibly null, is returned.
        CwmsLoginDialogService cwmsLoginDialogService = Lookup.getDefault().lookup(CwmsLoginDialogService.class);
        if (cwmsLoginDialogService != null) {
            cwmsLoginDialogService.authenticateWithDialog(appName, cwmsAuthenticationSource, useLocal, new MyLoginHandler(appName, localOnCancel));
        }
        // Returns whatever suite the handler left active, which is the previous one if the user
        // cancelled without falling back.
        return _activeServerSuite;
    }

    /**
     * Logs into the specified server without a dialog.
     *
     * @param appName  - client application name
     * @param cwmsAuthenticationSource  - server to authenticate with
     * @param userName - userName to login as, may be null
     * @param password - password to login with, may be null
     * @return The created {@link ServerSuite}
     * @throws LoginException if there is a problem logging in
     */
    private ServerSuite logIntoAuthenticationSourceHeadless(String appName, CwmsAuthenticationSource cwmsAuthenticationSource, String userName, char[] password) throws LoginException {
        ServerSuite serverSuite = getOrCreateServerSuite(cwmsAuthenticationSource);
        // A null user name stays null rather than becoming an empty array.
        char[] user = Optional.ofNullable(userName).map(String::toCharArray).orElse(null);
        serverSuite.login(user, password, appName);
        return serverSuite;
    }

    @Override
    public void addListener(ServerSuiteListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(ServerSuiteListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public final void notifyStatusChanged(ServerSuiteStatus serverStatus) {
        // A null status is ignored.
        if (serverStatus != null) {
            for (ServerSuiteListener listener : _listeners) {
                listener.serverStateChanged(serverStatus);
            }
        }
    }

    @Override
    public synchronized ServerSuite loginSecondary(String appName, CwmsAuthenticationSource cwmsAuthenticationSource) throws LoginException {
        ServerSuite retval;
        // Sources that take a username and password go through the dialog, which also makes the
        // result the active suite. Other sources log in with the application name only.
        if (cwmsAuthenticationSource.isUsernamePasswordSupported()) {
            ServerSuite previousSuite = _activeServerSuite;
            retval = authenticateWithDialog(appName, cwmsAuthenticationSource, false, false);
            // A cancelled or failed dialog leaves the previous suite active, which for another
            // server is no result here.
            if (retval == null || (retval == previousSuite && !cwmsAuthenticationSource.equals(retval.getServer()))) {
                throw new LoginException("Could not login to server: " + cwmsAuthenticationSource + " using the CWMS login dialog");
            }
        } else {
            ServerSuite serverSuite = getOrCreateServerSuite(cwmsAuthenticationSource);
            serverSuite.login(appName);
            retval = serverSuite;
        }
        // Only a LOGGED_IN result is cached, but the suite is returned in any state.
        if (retval.getState() == ServerLoginState.LOGGED_IN) {
            _serverSuiteMap.put(cwmsAuthenticationSource, retval);
        }
        return retval;
    }

    private class MyLoginHandler implements LoginHandler {
        private final String _appName;
        private final boolean _localOnCancel;

        public MyLoginHandler(String appName, boolean localOnCancel) {
            _appName = appName;
            _localOnCancel = localOnCancel;
        }

        @Override
        public void login(CwmsAuthenticationSource selectedAuthenticationSource, String username, char[] password) throws LoginException {
            // Exception display is turned off for the login attempt and restored in finally, even
            // when login throws.
            boolean previous = ServerSuiteUtil.getDisplayExceptions();
            try {
                ServerSuiteUtil.setDisplayExceptions(false);
                ServerSuite selectedServerSuite = getOrCreateServerSuite(selectedAuthenticationSource);

                // Null out empty Strings and char arrays
                char[] name = username == null || username.isEmpty() ? null : username.toCharArray();
                char[] pass = password == null || password.length == 0 ? null : password;
                // The active suite and the cache change only if this call returns without
                // throwing.
                selectedServerSuite.login(name, pass, _appName);

                _activeServerSuite = selectedServerSuite;
                _serverSuiteMap.put(selectedAuthenticationSource, selectedServerSuite);

            } finally {
                ServerSuiteUtil.setDisplayExceptions(previous);
            }
        }

        @Override
        public void cancel() {
            if (_localOnCancel) {
                // Falls back to local only when nothing is active or the active login failed. A
                // working suite is kept.
                if (_activeServerSuite == null || _activeServerSuite.getState() == ServerLoginState.FAILED) {
                    try {
                        // user clicked cancel button on the dialog
                        _activeServerSuite = getOrCreateServerSuite(LocalAuthenticationSource.getInstance());
                        // LocalServerSuite ignores this call and always reports LOCAL. The local
                        // suite becomes active but is not cached.
                        _activeServerSuite.setLoginState(ServerLoginState.LOCAL);
                        LOGGER.log(Level.FINE, "Canceled login dialog and previous server suite authentication failed. Server Suite is now set to local local.");
                    } catch (LoginException e) {
                        LOGGER.log(Level.SEVERE, "Unable to login as local login state through canceling the login dialog", e);
                    }
                } else {
                    LOGGER.log(Level.FINE, "Canceled login dialog, previous server suite remains active");
                }
            } else {
                LOGGER.log(Level.FINE, "Canceled login dialog, previous server suite remains active");
            }

        }
    }

}
