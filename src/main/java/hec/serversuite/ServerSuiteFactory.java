/*
 * Lets an application log in to an authentication source, keep track of the active ServerSuite,
 * and tell registered listeners about status changes.
 */
package hec.serversuite;

import hec.lang.LoginException;
import hec.serversuite.data.CwmsAuthenticationSource;

/**
 * Login entry points for an application. The shorter login overload takes no user name or
 * password.
 */
public interface ServerSuiteFactory {
    /**
     * Lookup path for registering and finding implementations of this interface.
     */
    String LOOKUP_PATH = "hec/login/ServerSuiteFactory";


    ServerSuite getActiveServerSuite();

    ServerSuite getInstance(CwmsAuthenticationSource source);

    /**
     * Unlike the shorter overload, this one takes a user name and a password as a char array.
     */
    ServerSuite login(String appName, CwmsAuthenticationSource source, boolean useLocal, boolean localOnCancel, boolean showLoginDialog, String userName, char[] password) throws LoginException;

    ServerSuite login(String appName, CwmsAuthenticationSource source, boolean useLocal, boolean localOnCancel, boolean showLoginDialog) throws LoginException;

    void addListener(ServerSuiteListener listener);

    void removeListener(ServerSuiteListener listener);

    void reset();

    boolean isLoggedIn(CwmsAuthenticationSource source);

    void notifyStatusChanged(ServerSuiteStatus status);

    /**
     * Logs in to a further source, in addition to the active suite.
     */
    ServerSuite loginSecondary(String appName, CwmsAuthenticationSource source) throws LoginException;
}
