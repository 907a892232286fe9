package hec.serversuite;

import hec.appInterface.FileOpener;
import hec.db.DataAccessFactory;
import hec.lang.LoginException;
import hec.security.UserProfile;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.CwmsLoginUtil;
import hec.serversuite.data.ServerInfo;
import hec.serversuite.data.ServerLoginState;
import hec.serversuite.logging.LogoutInfo;

import java.awt.Image;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import mil.army.welsatra.hec.rmi.csinterface.ClientServerUtil;
import mil.army.welsatra.hec.rmi.csinterface.DSSManager;
import mil.army.welsatra.hec.rmi.csinterface.RMIScheduler;
import mil.army.welsatra.hec.rmi.csinterface.RmiFileManager;
import mil.army.welsatra.hec.rmi.csinterface.RmiLogin;

import rma.services.annotations.ServiceProvider;
import rma.util.lookup.Lookup;
import rma.util.lookup.Lookups;

/**
 * Static utility class for accessing CWMS login and data services.
 * <p>Use a CWMS login method to initialize the ServerSuite.
 */
public final class ServerSuiteUtil {

    /**
     * Logs only at FINE, from getDataAccessFactory when the active suite refuses access.
     */
    private static final Logger LOGGER = Logger.getLogger(ServerSuiteUtil.class.getName());
    private static Image image = null;
    /**
     * Cached after the first lookup that finds a factory. While none is registered it stays null,
     * so every call repeats the lookup.
     */
    private static ServerSuiteFactory factoryInstance = null;
    /**
     * Defaults to true. It is only stored and returned here.
     */
    private static boolean _displayExceptions = true;

    private ServerSuiteUtil() {
        throw new AssertionError("utility class");
    }

    /**
     * Returns the server suite factory implementation, Null if none is found
     *
     * @return the factory for server connection and authentication
     */
    public static synchronized ServerSuiteFactory getFactory() {
        // Synchronized so that concurrent first calls resolve and cache a single factory.
        if (factoryInstance != null) {
            return factoryInstance;
        }

        Lookup lookup = Lookups.forPath(ServerSuiteFactory.LOOKUP_PATH);
        Collection<? extends ServerSuiteFactory> factories =
                lookup.lookupAll(ServerSuiteFactory.class);

        if (!factories.isEmpty()) {
            // Only the first registered factory is used. If several are registered, lookup order
            // decides which one wins.
            factoryInstance = factories.iterator().next();
        }
        return factoryInstance;
    }

    /**
     * Logs in without a specific authentication source.
     *
     * @param appName       the application name
     * @param useLocal      true to use the local instance if available
     * @return {@link ServerSuite} the current instance of the server suite
     * @throws LoginException if the login fails
     */
    public static ServerSuite login(String appName, boolean useLocal) throws LoginException {
        // useLocal is passed as both useLocal and localOnCancel. A null source is handed to the
        // factory as is.
        return login(appName, null, useLocal, useLocal);
    }

    /**
     * Initiates an authentication with the CWMS server.
     *
     * @param appName name of the application
     * @param cwmsAuthenticationSource credentials used to authenticate with the CWMS server
     * @param useLocal      true to authenticate locally
     * @return {@link ServerSuite} the current instance of the server suite
     * @throws LoginException if the login fails
     */
    public static ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource,
                                    boolean useLocal) throws LoginException {
        return login(appName, cwmsAuthenticationSource, useLocal, useLocal);
    }

    /**
     * Initiates an authentication with the CWMS server.
     *
     * @param appName name of the application
     * @param cwmsAuthenticationSource credentials used to authenticate with the CWMS server
     * @param useLocal      true to authenticate locally
     * @param localOnCancel true to use local on login dialog cancel
     * @return {@link ServerSuite} the current instance of the server suite
     * @throws LoginException if the login fails
     */
    public static ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource,
                                    boolean useLocal, boolean localOnCancel) throws LoginException {
        // The login dialog is enabled by default.
        return login(appName, cwmsAuthenticationSource, useLocal, localOnCancel, true);
    }

    /**
     * Initiates an authentication with the CWMS server
     * @param appName name of the application
     * @param cwmsAuthenticationSource credentials used to authenticate with the CWMS server
     * @param useLocal      true to authenticate locally
     * @param localOnCancel true to use local on login dialog cancel
     * @param bLoginDlg     true to use login dialog
     * @return {@link ServerSuite} the current instance of the server suite
     * @throws LoginException if the login fails
     */
    public static ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource,
                                    boolean useLocal, boolean localOnCancel, boolean bLoginDlg) throws LoginException {
        // A missing factory fails the login with an exception, whereas the getters below return
        // null.
        ServerSuiteFactory factory = getFactory();
        if (factory == null) {
            throw new LoginException("No Server Suite Factory implementation found at runtime. Unable to log into CWMS servers");
        }

        // If this source is already logged in, the existing instance is returned without
        // prompting, and the flags are ignored.
        if (!factory.isLoggedIn(cwmsAuthenticationSource)) {
            return factory.login(appName, cwmsAuthenticationSource, useLocal, localOnCancel, bLoginDlg);
        }

        return factory.getInstance(cwmsAuthenticationSource);
    }


    /**
     * Logs in with the given credentials, with no dialog and no local fallback. The credentials
     * are not used at all if this source is already logged in.
     */
    public static ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource, String userName, char[] password) throws LoginException {
        ServerSuiteFactory factory = getFactory();
        if (factory == null) {
            throw new LoginException("No Server Suite Factory implementation found at runtime. Unable to log into CWMS servers");
        }
        if (!factory.isLoggedIn(cwmsAuthenticationSource)) {
            return factory.login(appName, cwmsAuthenticationSource,false, false,false, userName, password);
        }

        return factory.getInstance(cwmsAuthenticationSource);
    }


    /**
     * Initiates an authentication with the CWMS server, allowing local authentication.
     * @param appName                  name of the application
     * @param cwmsAuthenticationSource credentials used to authenticate to the CWMS server
     * @return {@link ServerSuite} the current instance of the server suite
     * @throws LoginException if the login fails
     */
    public static ServerSuite login(String appName, CwmsAuthenticationSource cwmsAuthenticationSource)
            throws LoginException {
        // Local login is allowed here, and because useLocal is also passed as localOnCancel,
        // cancelling the dialog falls back to local too.
        return login(appName, cwmsAuthenticationSource, true);
    }

    /**
     * Logs off the active ServerSuite object.
     *
     * @return information about the logout, empty if nothing was logged off
     * @throws LoginException if the logoff fails
     */
    public static Optional<LogoutInfo> logoff() throws LoginException {
        // Stays empty when there is no factory or no active suite.
        Optional<LogoutInfo> retval = Optional.empty();
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                retval = ss.logoff();
                // The reset runs only after the suite's logoff returns. If logoff throws, the
                // factory is not reset.
                factory.reset();
            }
        }
        return retval;
    }

    /**
     * Checks if the active server suite is logged in.
     *
     * @return true if the user is logged in
     */
    public static boolean isConnected() {
        ServerLoginState state = getState();
        // ACL counts as connected along with LOGGED_IN. With no active suite the state is FAILED,
        // so this returns false.
        return state == ServerLoginState.LOGGED_IN || state == ServerLoginState.ACL;
    }

    /**
     * Gets working HOME
     *
     * @return home directory
     */
    public static String getCWMSHome() {
        // This and the getters below return null when there is no factory or no active suite, so
        // callers must check for null.
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                    return ss.getCWMSHome();
            }
        }

        return null;
    }

    /**
     * Gets user profile if logged in.
     *
     * @return user profile
     */
    public static UserProfile getUserProfile() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getUserProfile();
            }
        }
        return null;
    }

    /**
     * Returns the server for the active CWMS server suite.
     *
     * @return the active server
     */
    public static ServerInfo getServer() {
        // Null when no source is active or the source has no server info.
        return Optional.ofNullable(getCwmsAuthenticationSource())
                .map(CwmsAuthenticationSource::getServerInfo)
                .orElse(null);
    }

    public static CwmsAuthenticationSource getCwmsAuthenticationSource() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getServer();
            }
        }
        return null;
    }

    /**
     * Adds a new ServerSuite listener to listen to login event notifications.
     *
     * @param listener the listener to add
     */
    public static void addListener(ServerSuiteListener listener) {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            factory.addListener(listener);
        }
    }

    /**
     * Removes a registered login listener.
     *
     * @param listener listener to remove
     */
    public static void removeListener(ServerSuiteListener listener) {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            factory.removeListener(listener);
        }
    }

    /**
     * Returns the data access factory for the server suite instance.
     *
     * @return data access factory
     */
    public static DataAccessFactory getDataAccessFactory() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                try {
                    return ss.getDataAccessFactory();
                } catch (ClientAuthenticationException e) {
                    // An authentication failure is logged at FINE and treated like having no
                    // session: null is returned.
                    LOGGER.log(Level.FINE, "Unable to access CWMS DataAccessFactory", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Remote file manager.
     *
     * @return rmi file manager
     */
    public static RmiFileManager getFileManager() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getFileManager();
            }
        }
        return null;
    }

    /**
     * Remote job scheduler.
     *
     * @return the rmi scheduler.
     */
    public static RMIScheduler getScheduler() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getScheduler();
            }
        }
        return null;
    }

    /**
     * Remote file opener for files on the server.
     *
     * @return the remote file opener.
     */
    public static FileOpener getRemoteFileOpener() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getRemoteFileOpener();
            }
        }
        return null;
    }

    /**
     * Remote DSS manager for accessing remote DSSFiles and methods.
     *
     * @return DSS Manager.
     */
    public static DSSManager getDssManager() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getDSSManager();
            }
        }
        return null;
    }

    /**
     * The login server.
     *
     * @return the CWMS login server.
     */
    public static RmiLogin getLoginServer() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getLoginServer();
            }
        }
        return null;
    }

    /**
     * Returns the current state of the server suite and/or the logged in user.
     *
     * @return the state of the server suite and/or the user logged into the server suite
     */
    public static ServerLoginState getState() {
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            ServerSuite ss = factory.getActiveServerSuite();
            if (ss != null) {
                return ss.getState();
            }
        }
        // Returns FAILED rather than null when nothing is active.
        return ServerLoginState.FAILED;
    }

    /**
     * Sets the default image icon for use in option panes and message boxes.
     *
     * @param image image to show
     */
    public static void setIconImage(Image image) {
        // Static, so one image is shared by every caller in the JVM.
        ServerSuiteUtil.image = image;
    }

    /**
     * Gets the default message box icon image, set in setIconImage.
     *
     * @return option pane and message box image
     */
    public static Image getImageIcon() {
        return image;
    }

    /**
     * Gives access to the ServerSuite instance being used by this utility. When a parent controller needs an instance
     * of {@link ServerSuite} that was returned by a child controller this method should be used.
     *
     * @return the current instance of {@link ServerSuite}
     */
    public static ServerSuite getServerSuite() {
        ServerSuite serverSuite = null;
        ServerSuiteFactory factory = getFactory();
        if (factory != null) {
            serverSuite = factory.getActiveServerSuite();
        }
        return serverSuite;
    }

    /**
     * Set whether methods should show exception dialogs. Default is true.
     *
     * @param tf true or false
     */
    public static void setDisplayExceptions(boolean tf) {
        _displayExceptions = tf;
    }

    /**
     * Retrieve whether methods should show exception dialogs.
     *
     * @return true or false
     */
    public static boolean getDisplayExceptions() {
        return _displayExceptions;
    }

    // use this method when a second successful login is needed to log into a second server
    public static ServerSuite loginSecondary(String appName, CwmsAuthenticationSource cwmsAuthenticationSource)
            throws LoginException {
        ServerSuiteFactory factory = getFactory();
        if (factory == null) {
            // Unlike login, this throws a CwmsLoginException.
            throw new CwmsLoginException("No Server Suite Factory implementation found at runtime. Unable to log into CWMS servers");
        }

        // An existing session for this source is reused instead of starting a second login.
        if (!factory.isLoggedIn(cwmsAuthenticationSource)) {
            return factory.loginSecondary(appName, cwmsAuthenticationSource);
        }

        return factory.getInstance(cwmsAuthenticationSource);
    }

    /**
     * @param cwmsAuthenticationSource the cwms data source to check against preferences
     * @return the preference source with the same display name, or the input source if none matches
     */
    public static CwmsAuthenticationSource replaceWithPreferences(CwmsAuthenticationSource cwmsAuthenticationSource) {
        // Matches on display name, ignoring case, and the first match wins. A null argument throws
        // NullPointerException as soon as any preference server exists.
        return CwmsLoginUtil.buildPreferenceServers().stream()
                .filter(c -> c.getDisplayName().equalsIgnoreCase(cwmsAuthenticationSource.getDisplayName()))
                .findFirst()
                .orElse(cwmsAuthenticationSource);
    }

    /**
     * Service provider for ClientServerUtil
     */
    @ServiceProvider(service = ClientServerUtil.ClientServerService.class)
    public static final class ClientServerServiceImpl implements ClientServerUtil.ClientServerService {
        /**
         * Delegates to the static methods so that ClientServerUtil can reach them through service
         * lookup.
         */
        @Override
        public String getCWMSHome() {
            return ServerSuiteUtil.getCWMSHome();
        }

        @Override
        public DSSManager getDssManager() {
            return ServerSuiteUtil.getDssManager();
        }

        @Override
        public Set<String> getLoginListenerUrls() {
            // Yields a new mutable empty set, never null, when there is no active suite or it
            // returns null.
            return Optional.ofNullable(ServerSuiteUtil.getServerSuite())
                    .map(ServerSuite::getLoginListenerUrls)
                    .orElseGet(HashSet::new);
        }
    }
}
